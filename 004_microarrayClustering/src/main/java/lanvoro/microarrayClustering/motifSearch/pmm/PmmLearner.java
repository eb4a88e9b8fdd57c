/*
 * Trains and queries a promoter Markov model over integer observation sequences, using scaled
 * forward-backward passes for expected counts and a log-space Viterbi pass for the best path. A
 * state is an int triple {position, section, motif state}: section 2b is background section b,
 * section 2m+1 is motif m, and non-motif sections use only motif state 0. loadAlpha and loadBeta
 * fill sparse alpha and beta tables whose true value is the stored entry times exp of a
 * per-position log scalar. gamma and xi turn these into posteriors, which the collect methods
 * accumulate and the update methods write back into the model inside learn and iterate. All tables
 * are reused instance fields, so calls on one instance must not overlap.
 */
package lanvoro.microarrayClustering.motifSearch.pmm;

import cern.colt.Timer;
import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.DoubleMatrix3D;
import cern.colt.matrix.doublealgo.Formatter;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.SparseDoubleMatrix3D;

import java.util.Arrays;

import lanvoro.libbn.sufficientStats.SufficientStatistics;
import lanvoro.microarrayClustering.StdFormatter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Holds the inference tables and the expected-count accumulators between calls; init sizes them on
 * first use from the PmmState counts.
 */
public class PmmLearner {
    private static final Logger log = Logger.getLogger(PmmLearner.class);
    private static final Logger timerLog =
            Logger.getLogger("timerLog");
    /**
     * Upper bound on EM rounds in learn; learn can stop early only from round 10 on, so with the
     * default of 5 all rounds always run.
     */
    int numIterations;

    /**
     * Forward messages indexed (position, section, motif state), each position scaled so its
     * entries sum to one, with the log of the removed factor in alphaScalars.
     */
    DoubleMatrix3D alpha = null;
    /**
     * Backward messages, laid out and scaled like alpha, with betaScalars.
     */
    DoubleMatrix3D beta = null;
    /**
     * Viterbi log scores, stored unscaled; an entry of zero marks a state not yet reached.
     */
    DoubleMatrix3D delta = null;
    /**
     * Natural-log scalar per position for alpha; after loadAlpha the last entry is the log of the
     * total forward mass of the sequence.
     */
    DoubleMatrix1D alphaScalars = null;
    DoubleMatrix1D betaScalars = null;
    DoubleMatrix1D deltaScalars = null;
    /**
     * Viterbi back-pointers: for each reached state, its own copy of the predecessor triple that
     * gave the best delta score.
     */
    int[][][][] psi;
    /**
     * Expected transitions inside each motif, indexed [motif][from motif state][to motif state],
     * summed over positions and weighted sequences.
     */
    double[][][] transitionCounts;
    /**
     * Expected transitions from each motif state into the following background section, indexed
     * [motif][motif state].
     */
    double[][] exitCounts;
    /**
     * Weighted observation statistics per motif and motif state, fed by state posteriors.
     */
    SufficientStatistics[][] observationStats;
    /**
     * Indexed by background number b (section 2b), so its length is numMotifs + 1; values added
     * are position counts or gaps.
     */
    SufficientStatistics[] positionStats;//one per background section

    /**
     * Scratch lists filled by getNonZeros; every pass overwrites them, so they hold only the most
     * recent slice.
     */
    IntArrayList sectionIndecies = new IntArrayList();
    IntArrayList motifStateIndecies = new IntArrayList();
    DoubleArrayList values = new DoubleArrayList();

    /**
     * Defaults to five EM rounds.
     */
    public PmmLearner() {
        this(5);
    }
    public PmmLearner(int numIterations) {
        this.numIterations = numIterations;
    }

    /**
     * Allocates tables sized by PmmState.getNumPositions(), so sequences must not be longer than
     * that. With a null model only the inference tables are built and the statistics arrays stay
     * null until iterate calls init with a model.
     */
    private void init(int numObservations, PromoterMarkovModel pmm) {
        int numSections = PmmState.getNumSections();
        int numMotifStates = PmmState.getNumMotifStates();

        alpha = new SparseDoubleMatrix3D(numObservations, numSections, numMotifStates);
        beta = new SparseDoubleMatrix3D(numObservations, numSections, numMotifStates);
        alphaScalars = new DenseDoubleMatrix1D(numObservations);
        betaScalars = new DenseDoubleMatrix1D(numObservations);
        delta = new SparseDoubleMatrix3D(numObservations, numSections, numMotifStates);
        deltaScalars = new DenseDoubleMatrix1D(numObservations);
        psi = new int[numObservations][numSections][numMotifStates][];

        if (pmm == null)
            return;

        int numMotifs = pmm.getNumMotifs();

        // Accumulator shapes follow the model's motif count, so a learner should be used with
        // models of a single motif count.
        transitionCounts =
                new double[numMotifs][numMotifStates][numMotifStates];
        exitCounts = new double[numMotifs][numMotifStates];
        observationStats = new SufficientStatistics[numMotifs][numMotifStates];
        positionStats = new SufficientStatistics[numMotifs + 1];

        for (int m = 0; m < numMotifs; m++) {
            for (int s = 0; s < numMotifStates; s++) {
                observationStats[m][s] =
                        pmm.getMotifObservationDistro(m, s).getNewSS();
            }
        }
        // One position statistics object per background section, 0 through numMotifs.
        for (int i = 0; i < positionStats.length; i++) {
            positionStats[i] = pmm.getPositionDistro(i).getNewSS();
        }
    }
    //overall ln p of observation sequence, with given pmm
    public double lnProbability(PromoterMarkovModel pmm, int[] observations) {
        // Lazily builds only the inference tables; an empty sequence returns 0, the log of
        // probability one.
        if (alpha == null)
            init(PmmState.getNumPositions(), null);

        if (observations.length == 0)
            return 0;
        
        
        // Only the forward pass is needed here; beta is cleared but not filled.
        initAlphaBeta();
        loadAlpha(pmm, observations);
        //compute final probability


        double p = -1;
        // loadAlpha normalizes the last position at the end, so its scalar is the log of the
        // summed forward mass over every state at that position.
        p = alphaScalars.get(observations.length - 1);

        return p;

    }
    public int[][] bestStateSequence(PromoterMarkovModel pmm, int[] observations) {
        // Lazily builds the inference tables if no earlier call did.
        if (delta == null)
            init(PmmState.getNumPositions(), null);

        // Zero is the not-reached marker in delta, so the table must be cleared before each
        // Viterbi pass.
        delta.assign(0);
        loadDelta(pmm, observations);


        // extract state sequence
        int[][] stateSeq = new int[observations.length][];
        // The traceback starts from the last background section, 2*numMotifs, state 0, at the last
        // position.
        int[] state = new int[]{observations.length - 1, 2 * pmm.getNumMotifs(), 0};
        // stateSeq is filled from the end, one slot per traceback step rather than per
        // observation, because one background state can cover several positions.
        int pos = observations.length - 1;

        //loop continues until pos hits zero, or the first background section is reached
        do {
            stateSeq[pos] = state;
            // Each step follows the stored predecessor, which may lie several positions earlier
            // than the current state.
            state = psi[state[0]][state[1]][state[2]];
        }
        while (--pos >= 0 && stateSeq[pos + 1][1] > 0);


        //copy to new array of the correct size.
        int[][] finalSequence = new int[stateSeq.length - pos - 1][];
        // Only the filled tail is kept. Example: length 10 and three traced states: slots 9, 8 and
        // 7 are filled, the loop stops with pos 6 once slot 7 holds section 0, and 10 - 6 - 1 = 3
        // entries are copied from index 7.
        System.arraycopy(stateSeq, pos + 1, finalSequence, 0, finalSequence.length);
        return finalSequence;
    }

    /**
     * This method will return the single most likely position for a motif.
     * Looking at the viterbi sequence, the predicted motif will be the last
     * match/insert in the sequence.
     * 
     * @param motifStates  array specifing which motif states you want to get
     *                    guesses for. two elements are needed, corresponding to the
     *                    first ans last states.
     * @return the predicted start and end positions of the motif
     */
    public double[][] mostLikelyMotifPosition_m2(PromoterMarkovModel pmm, int motif, int[] observations, int... motifStates) {
        // Uses the Viterbi path; motifStates needs at least two elements, but only its length is
        // read.
        int[][] bestStateSeq = bestStateSequence(pmm, observations);
        double[][] result = new double[motifStates.length][];
        // Motif m lives in odd section 2m+1 of each state triple.
        int motifSection = (motif * 2) + 1;//used to index bestStateSeq
        int highestState = 0;
        
        for (int i=0; i<bestStateSeq.length; i++)
        {
            int[] state = bestStateSeq[i];
            // The motif is taken to start at the first path entry in motif state 0 of this motif's
            // section.
            if (state[1] == motifSection && state[2] == 0) {
                result[0] = new double[]{state[0], 0}; //only need pos for now
                
                // The inner loop runs on from the same index to the end of the path, so the outer
                // loop ends with it.
                for (; i<bestStateSeq.length; i++)
                {
                    state = bestStateSeq[i];
                    // Using >= makes a later entry with an equal motif state win, so the end is
                    // the last visit to the highest state reached.
                    if (state[1] == motifSection && state[2] >= highestState) {
                        highestState = state[2];
                        result[1] = new double[]{state[0], 0}; //only need pos for now
                    }
                }

            }
        }
        // The second slot of the end entry gets the Viterbi log score of the final background
        // section's state 0 at the last position. The path must enter motif state 0, or result[1]
        // stays null here.
        result[1][1] = delta.get(observations.length - 1, 2 * pmm.getNumMotifs(), 0);
        
        return result;
    }

    /**
     * Mean length over 1000 sampled motifs, truncated by integer division: a total of 12345 gives
     * 12.
     */
    private int averageMotifLength(PromoterMarkovModel pmm, int motif) {
        int sum = 0;
        int count = 1000;
        for (int i=0;i<count;i++) 
            sum += pmm.sampleMotif(motif).length();
        
        return sum / count;
    }
    /**
     * Runs forward-backward once, then scans posteriors for each requested motif state; each
     * result row is {best position, posterior}.
     */
    public double[][] mostLikelyMotifPosition(PromoterMarkovModel pmm, int motif, int[] observations, int... states) {
        if (alpha == null)
            init(PmmState.getNumPositions(), null);

                
        loadAlphaBeta(pmm, observations);

        double[][] positions = new double[states.length][];
        for (int i=0; i<states.length;i++) {
            positions[i] = mostLikelySingleMotifPosition(pmm, motif, observations,states[i]);
        }
        return positions;
    }
    /**
     * Shortcut for motif state 0, returning its single {position, posterior} row.
     */
    public double[] mostLikelyMotifPosition(PromoterMarkovModel pmm, int motif, int[] observations) {
        return mostLikelyMotifPosition(pmm, motif, observations,0)[0];
    }
    /**
     * Picks the position with the largest posterior for the given motif state; the strict < keeps
     * the earliest position on ties.
     */
    private double[] mostLikelySingleMotifPosition(PromoterMarkovModel pmm, int motif, int[] observations, int state) {
        int[] k = new int[3];
        k[1] = (motif * 2) + 1;// motif section

        k[2] = state;
        int bestPos = -1;
        double bestProb = 0;

        for (int p = 0; p < observations.length; p++) {
            k[0] = p;
            double prob = gamma(k, observations.length);

            if (bestPos == -1 || bestProb < prob) {
                bestPos = p;
                bestProb = prob;
            }
        }

        // A best position of 0 triggers gammaDebug, which only writes at debug level.
        if (bestPos == 0) {//something went wrong.
            gammaDebug(observations.length);
        }
        // The score is a posterior probability, not a log.
        return new double[]{bestPos, bestProb};
    }
    /**
     * Posterior probability of each given state triple, from a fresh forward-backward pass;
     * triples must lie inside the table bounds.
     */
    public double[] stateScores(PromoterMarkovModel pmm, int[] observations, int[][] stateSeq) {
        double[] scores = new double[stateSeq.length];

        if (alpha == null)
            init(PmmState.getNumPositions(), null);
        loadAlphaBeta(pmm, observations);

        for (int i = 0; i < scores.length; i++) {
            scores[i] = gamma(stateSeq[i], observations.length);
        }
        return scores;
    }
    /**
     * EM driver: each round runs iterate over all sequences and compares log-likelihoods between
     * rounds.
     */
    public void learn(PromoterMarkovModel pmm, int[][] observations, double[] weights) {
        double currentLiklihood = 0;
        // Relative stopping margin: with a previous log-likelihood of -20000 the limit is |-20000
        // * 0.00005| = 1, so a change below 1 stops the loop.
        double convergenceMargin = 0.00005;
        // No early stop before round 10, whatever the change.
        int minIters = 10;
        Timer t1 = new Timer();
        Timer total = new Timer();

        log.info(dumpPositionDistros(pmm));
        for (int i = 0; i < numIterations; i++) {
            double prevLikelihood = currentLiklihood;
            t1.start();total.start();
            // The returned value is the log-likelihood under the parameters before this round's
            // update.
            currentLiklihood = iterate(pmm, observations, weights);
            
            t1.stop();total.stop();
            timerLog.info("iter " + i + " time: " + t1 + " average: " +
                    (total.seconds()/(i+1)));
            t1.reset();
            // Round 0 has no earlier value to compare against.
            if (i!=0)
            {
                double diff = currentLiklihood - prevLikelihood;
                double minDiff = Math.abs(prevLikelihood * convergenceMargin);
                if (i >= minIters && Math.abs(diff) < minDiff)
                {
                    log.info("stopping early after "+i+" iterations");
                    break;
                }
            }
        }
        log.info("FINAL pmm likelihood: " + currentLiklihood);

    }
    private int iterCount=0;
    static {
        // Info-level timing lines are suppressed at WARN, which also makes the slow-computation
        // check in iterate false.
        timerLog.setLevel(Level.WARN);
    }
    /**
     * One EM round: E-step over every sequence, then M-step into pmm; returns the summed
     * log-likelihoods from the E-step.
     */
    public double iterate(PromoterMarkovModel pmm, int[][] observations, double[] weights) {
        // lnProbability and the other query methods may have built alpha without statistics, so a
        // null transitionCounts also forces a full init with the model.
        if (alpha == null || transitionCounts == null)
            init(PmmState.getNumPositions(), pmm);
         
        // Accumulators start each round at zero, so counts from one round never carry into the
        // next.
        resetStats();



        Formatter f = new Formatter();//debug
        f.setPrintShape(false);

        int numMotifs = pmm.getNumMotifs();

        double lnLikelihood = 0;
        double previousLnLikelihood = 0;

        Timer obsTime = new Timer();
        double likelihoodSecs=0;
        double statsSecs=0;
        double alphaBetaSecs=0;

        int likelhoodCount = 0;
        int obsCount = 0;

        for (int i = 0; i < observations.length; i++) {
            
            // Empty sequences and zero weights add nothing and are skipped before any pass runs.
            if (observations[i].length==0 || weights[i] == 0) {

                continue;
            }
            obsCount++;


            //E-step
            //compute alpha, beta
            obsTime.start();
            // Forward-backward fills alpha, beta and their scalars for this sequence; the collect
            // calls below read them.
            loadAlphaBeta(pmm, observations[i]);
            obsTime.stop();
            alphaBetaSecs += obsTime.seconds();
            if (timerLog.isInfoEnabled() && obsTime.seconds() > 10) {//report slow computations
                timerLog.info(i+" ab time: "+obsTime.seconds()+ " avg: "+
                        (alphaBetaSecs/obsCount));
            }

            //update expected likelihood
            previousLnLikelihood += alphaScalars.get(observations[i].length - 1);

            //update sufficient statistics...
            obsTime.reset().start();         
            // Background section s and motif s are collected per motif, then the trailing
            // background section numMotifs after the loop.
            for (int s = 0; s < numMotifs; s++) {
                collectBackgroundStats(s, pmm, observations[i], weights[i]);
                collectMotifStats(s, pmm, observations[i], weights[i]);
            }
            collectBackgroundStats(numMotifs, pmm, observations[i], weights[i]);
                
            obsTime.stop();
            statsSecs += obsTime.seconds();
            obsTime.reset();
        }

        //M-step: update parameters
        for (int s = 0; s < numMotifs; s++) {
            // M-step: every sequence has contributed, so the pooled counts are turned into new
            // parameters.
            updateBackgroundParameters(s, pmm);
            updateMotifParameters(s, pmm);
           
        }
        // The last background section has no motif after it.
        updateBackgroundParameters(numMotifs, pmm);



        obsTime.reset().start();
        log.info(dumpPositionDistros(pmm)+"  prev likelihood: "+previousLnLikelihood);
        timerLog.info("alphabeta: " + alphaBetaSecs + ",  stats: " + statsSecs +
                ",  likelihood: " + likelihoodSecs);
        timerLog.info("avg alphabeta: " + (alphaBetaSecs / obsCount) +
                "  avg stats: " + (statsSecs / obsCount) + "  avg likelihood: " +
                (likelihoodSecs / likelhoodCount));
        iterCount++;
        // This value was computed before the M-step above changed the model.
        return previousLnLikelihood;
    }
    /**
     * Adds posterior-weighted observations per motif state and expected within-motif transitions
     * between consecutive positions.
     */
    private void collectMotifStats(int m, PromoterMarkovModel pmm, int[] observations, double weight) {
        int numMotifStates = PmmState.getNumMotifStates();
        int numObservations = observations.length;
        int section = (m * 2) + 1;
        int[] k = new int[3];
        int[] l = new int[3];        
        k[1] = section;
        l[1] = section;
        double xi, gammaInit;
        
        for (int pos = 0; pos < numObservations; pos++) {
            k[0] = pos;
            // The scalar part of gamma depends only on the position, so it is computed once and
            // reused for every motif state.
            gammaInit = initGamma(pos, numObservations);
            for (int i = 0; i < numMotifStates; i++) {
                k[2] = i;
                // Each observation counts with weight times the posterior of being in motif state
                // i at pos.
                observationStats[m][i].addValue(observations[pos],
                        weight * gamma(gammaInit, k));
            }
        }

        for (int i = 0; i < numMotifStates; i++) {
            k[2] = i;
            // Within a motif, transitions are only counted from pos to pos+1, never across a gap.
            for (int pos = 0; pos < numObservations - 1; pos++) {
                k[0] = pos;
                l[0] = pos + 1;
                // Exponent shared by every target state j at pos+1.
                xi = initXi(pos, l[0], observations);
                
                for (int j = 0; j < numMotifStates; j++) {
                    l[2] = j;
                    transitionCounts[m][i][j] +=
                            (weight * xi(xi,k,l,pmm,observations));    
                }

            }
        }
    }
    /**
     * Fills background statistics: section 0 records position counts, later sections record gaps
     * to each predecessor plus exit counts of the motif before them.
     */
    private void collectBackgroundStats(int b, PromoterMarkovModel pmm, int[] observations, double weight) {
        int numObservations = observations.length;
        int section = 2 * b;
        SufficientStatistics ss = positionStats[b];
        int[] k = new int[3];
        k[1] = section;
        k[2] = 0;

        // For section 0, each position adds pos+1 weighted by its posterior: posterior mass at pos
        // 4 adds the value 5.
        if (b == 0) {//first background section, transitions from start state
            for (int pos = 0; pos < numObservations; pos++) {
                k[0] = pos;
                double prob = gamma(k, numObservations);
                ss.addValue(pos + 1, weight * prob);
            }
        }
        else
        if (b == pmm.getNumMotifs()) {//last section, calculate xi for the final pos only.
            // Only the last position is used for the final section, so only predecessors of its
            // state there contribute.
            int pos = numObservations -1;
            k[0] = pos;
            // The exponent starts as beta scalar at pos minus the log of total forward mass; the
            // predecessor's alpha scalar is added per predecessor, since predecessors sit at
            // different positions.
            double xiInit = -alphaScalars.getQuick(observations.length-1);
            xiInit += betaScalars.getQuick(pos);
                // Each predecessor l to k gives the expected count of that transition.
                for (int[] l : PmmState.getPreviousStates(k)) {
                    double prob = xi(xiInit + alphaScalars.getQuick(l[0]), l, k, pmm, observations);
                    if (PmmState.isMotifSection(l))
                        exitCounts[PmmState.sectionIndex(l)][l[2]] += (weight * prob);
                    // Records the gap: a predecessor at 7 feeding pos 12 adds 5.
                    ss.addValue(pos - l[0], weight * prob);
                }
            
        }else {//a section in the middle.  compute xi for every pos
            // Middle sections can be entered at any position, so every position is scanned.
            for (int pos = 0; pos < numObservations; pos++) {
                k[0] = pos;
                double xiInit = -alphaScalars.getQuick(observations.length-1);
                xiInit += betaScalars.getQuick(pos);

                for (int[] l : PmmState.getPreviousStates(k)) {
                    double prob = xi(xiInit + alphaScalars.getQuick(l[0]), l, k, pmm, observations);
                    if (PmmState.isMotifSection(l))
                        exitCounts[PmmState.sectionIndex(l)][l[2]] += (weight *prob);
                    ss.addValue(pos - l[0], weight *prob);
                }
            }
        }
    }
    /**
     * Writes observation statistics, row-normalized transition probabilities and exit
     * probabilities of motif m into the model.
     */
    private void updateMotifParameters(int m, PromoterMarkovModel pmm) {
        int numMotifStates = PmmState.getNumMotifStates();
        DoubleMatrix2D transitions = pmm.getTransitionMatrix(m);
        DoubleMatrix1D exitProbs = pmm.getExitProbabilities(m);
        
        for (int i = 0; i < numMotifStates; i++) {
            // Each motif state's observation distribution takes its accumulated statistics.
            pmm.getMotifObservationDistro(m, i).setSufficientStats(observationStats[m][i]);
        }

        double[][] motifCounts = transitionCounts[m];
        for (int i = 0; i < numMotifStates; i++) {
            double sum = 0;
            double[] rowCounts = motifCounts[i];

            for (int j = 0; j < numMotifStates; j++) {
                sum += rowCounts[j];
            }

            // A row with no expected transitions keeps its previous probabilities.
            if (sum == 0) {
                log.info("zero sum transition row at " + i);
            }
            else {

                for (int j = 0; j < numMotifStates; j++) {
                    transitions.setQuick(i, j, rowCounts[j] / sum);
                }
            }
            // Exit probability uses the row total plus exits, while transitions are normalized
            // without exits. Example: counts 3 and 1 with 1 exit give transitions 0.75 and 0.25
            // and exit 1/5 = 0.2.
            double fullSum = sum + exitCounts[m][i];
            if (fullSum != 0) {
                // With zero transitions and zero exits the old exit probability is kept.
                exitProbs.setQuick(i, exitCounts[m][i] / fullSum);
            }
        }


    }
    /**
     * Background parameters are updated entirely by the model from the pooled statistics.
     */
    private void updateBackgroundParameters(int b, PromoterMarkovModel pmm) {
        pmm.updatePositionDistro(b, positionStats[b]);
    }
    private void initAlphaBeta() {
        //init alpha to 0
        alpha.assign(0);

        //init beta to 0
        beta.assign(0);

        // A scalar of negative infinity stands for no mass yet, so the first messageUpdate at a
        // position adopts the incoming scalar.
        alphaScalars.assign(Double.NEGATIVE_INFINITY);
        betaScalars.assign(Double.NEGATIVE_INFINITY);

    }
    /** Alpha and beta are stored as scaled values with a log scalar per position.
     */
    private void loadAlphaBeta(PromoterMarkovModel pmm, int[] observations) {
        // Both passes start from cleared tables; gamma and xi then need both filled.
        initAlphaBeta();

        loadAlpha(pmm, observations);
        loadBeta(pmm, observations);
    }
    private static void messageUpdate(DoubleMatrix3D messages,
            DoubleMatrix1D scalars, int[] to,
            double fromScale)
    {
        // Adds exp(fromScale) itself, used for initial states.
        messageUpdate(messages, scalars, to, fromScale, 1.0);
    }
    private static void messageUpdate(DoubleMatrix3D messages,
            DoubleMatrix1D scalars, int[] to,
            double fromScale, double fromValue)
    {
       // Adds fromValue*exp(fromScale) to the entry at to, keeping the larger of the two log
       // scalars for the whole position so no value overflows.
       int toPos=to[0];
        double toValue = messages.getQuick(toPos, to[1], to[2]);
        double toScalar = scalars.getQuick(toPos);
        double newValue;
        double scalarDiff = fromScale - toScalar;
        
        // Example of the larger-incoming branch: entry 0.5 at scalar -10, incoming 1 at -8: diff
        // 2, the position is scaled by exp(-2) to 0.0677, the scalar becomes -8, and the entry
        // becomes 1.0677, that is e^-8 + 0.5 e^-10.
        if (scalarDiff < 0) {// incoming scalar is smaller, so the incoming value
            //is scaled down to the current scalar
            newValue = toValue + (fromValue * Math.exp(scalarDiff));
        }
        else if (scalarDiff > 0) {//incoming scalar is larger: rescale the existing
            //values and adopt the incoming scalar
            rescale(messages, toPos, Math.exp(-scalarDiff));
        
            // Only at debug level is the rescaled position checked for infinite or NaN sums.
            if (log.isDebugEnabled()) {
                double sum = messages.viewSlice(toPos).zSum();
                if (Double.isInfinite(sum) || Double.isNaN(sum)) {
                log.debug("assigning "+fromScale+" to state "+to +
                          " scalar: "+toScalar);
                log.debug("scalar diff: "+scalarDiff +"  toValue: "+toValue);
                throw new IllegalStateException("bad renormalization: "+sum);
                }
            }
            // The scalar is shared by all states at the position, which is why the whole position
            // was rescaled before adopting it.
            scalars.setQuick(toPos, fromScale);
            // The entry must be reread because rescale has just changed it.
            toValue=messages.getQuick(toPos,to[1],to[2]);
            newValue = toValue + fromValue;
        }
        else {//equal scalars, just add the values
            newValue = toValue + fromValue;
        }
       // Sparse storage: writing zero leaves no entry, so untouched states stay invisible to
       // getNonZeros.
       messages.setQuick(toPos, to[1],to[2], newValue);
        
    }
    /**
     * Propagates one message: source value and source scalar plus log transition-and-emission phi
     * go into the target state.
     */
    private static void messageUpdate(DoubleMatrix3D messages,
            DoubleMatrix1D scalars,
            int[] from, int[] to, double phi)
     {
        // A log probability of negative infinity carries no mass.
        if (Double.isInfinite(phi) && phi<0)//zero probability, nothing to add
            return;
        
        int fromPos=from[0];
        double fromValue = messages.getQuick(fromPos, from[1], from[2]);
        // phi is folded into the scalar instead of the value, so it is never exponentiated on its
        // own.
        double fromScale = scalars.getQuick(fromPos) + phi;

        try {
        messageUpdate(messages,scalars,to,fromScale,fromValue);
        }catch (IllegalStateException e) {
            log.error("------------ "+from+"  -> "+to);
            log.error("from value: "+fromValue+", eta: "+scalars.getQuick(fromPos));
            log.error(" ln(phi)="+phi+" phi="+Math.exp(phi));
            throw e;
        }
  
    }
    /**
     * Multiplies every non-zero entry at pos by scalar; non-motif sections only have column 0
     * scanned.
     */
    private static final void rescale(DoubleMatrix3D messages, int pos, double scalar) {
        for (int i=0;i<messages.rows(); i++) {
            int numCol;
            if (PmmState.isMotifSection(i))
                numCol=messages.columns();
            else
                numCol=1;
            for (int j=0;j<numCol;j++)
            {
                double v = messages.getQuick(pos,i,j);
                if (v!=0)
                    messages.setQuick(pos,i,j,v*scalar);
            }
        }
    }
    /**
     * Sum of the entries at pos over the same cells that rescale visits.
     */
    private static final double positionSum(DoubleMatrix3D messages, int pos) {
        double sum=0;
        for (int i=0;i<messages.rows(); i++) {
            int numCol;
            if (PmmState.isMotifSection(i))
                numCol=messages.columns();
            else
                numCol=1;
            for (int j=0;j<numCol;j++)
            {
                sum += messages.getQuick(pos,i,j);
            }
        }
        return sum;
    }

    /**
     * 
     * @return a double array with the position sum in the first element, and the max value in the
     * second.
     */
    private static final double[] positionSumMax(DoubleMatrix3D messages, int pos) {
        // Max starts at negative infinity, so an all-zero position reports a max of 0.
        double sum=0;
        double max = Double.NEGATIVE_INFINITY;
        for (int i=0;i<messages.rows(); i++) {
            int numCol;
            if (PmmState.isMotifSection(i))
                numCol=messages.columns();
            else
                numCol=1;
            for (int j=0;j<numCol;j++)
            {
                double v = messages.getQuick(pos,i,j);
                sum += v;
                if (v>max)
                    max=v;
            }
        }
        return new double[]{sum,max};
    }
    /**
     * Entries below minValue become zero, others are scaled; zero entries are left alone.
     */
    private static final void rescaleAndTrim(DoubleMatrix3D messages,
            int pos, double scalar, double minValue) {
        for (int i=0;i<messages.rows(); i++) {
            int numCol;
            if (PmmState.isMotifSection(i))
                numCol=messages.columns();
            else
                numCol=1;
            for (int j=0;j<numCol;j++)
            {
                double v = messages.getQuick(pos,i,j);
                if (v!=0) {
                    if (v<minValue)
                        messages.setQuick(pos,i,j,0);
                    else
                        messages.setQuick(pos,i,j,v*scalar);
                }
            }
        }
    }
    /** Normalizes the messages at pos to sum to one, adding the log of the
     * old sum to the scalar of that position.
     */
    private static void messageNormalize(DoubleMatrix3D messages,
                                        DoubleMatrix1D scalars, int pos) {        
        // Example: entries 2 and 6 with scalar -3 sum to 8, become 0.25 and 0.75, and the scalar
        // becomes -3 + ln 8, about -0.92.
        double[] scaleMax = positionSumMax(messages,pos);
        double scale=scaleMax[0]; 
        
        // An all-zero position, such as one no state reaches, keeps its entries and scalar.
        if (scale==0) {
            return;
        }
        DoubleMatrix2D orig=null;
        if (log.isDebugEnabled())        
            orig = messages.viewSlice(pos).copy();

        // minValue is the max times zero, so only entries below zero would be trimmed; every
        // positive entry is scaled by 1/scale.
        rescaleAndTrim(messages,pos,1/scale,scaleMax[1]*0);
        double origV = scalars.getQuick(pos);
        double v = Math.log(scale) + scalars.getQuick(pos);
        scalars.setQuick(pos,v);
        if (log.isDebugEnabled()) {
            double newSum = messages.viewSlice(pos).zSum();
            if (Double.isInfinite(newSum) || Double.isNaN(newSum)) {
                log.warn("small scalar: " + v+" orig scalar: "+origV+
                        "  pos: "+pos+", scale: "+scale+" max: "+scaleMax[1] +" minvalue: "+scaleMax[1]*.1);
                log.warn("orig:     "+Arrays.deepToString(orig.toArray()));
                log.warn("scaled: "+Arrays.deepToString(messages.viewSlice(pos).toArray()));
                throw new IllegalStateException("infinite sum: " + newSum + " at pos " + pos+
                        "  scale: "+scale);
            }
        }
    }
    private void loadAlpha(PromoterMarkovModel pmm, int[] observations) {
         for (int[] ps : PmmState.getInitialStates()) {
            // Initial states whose position is past the sequence end are skipped.
            if (ps[0] < observations.length) {
                double pi = pmm.getInitialLogProb(ps);
                double obs = pmm.getObservationLogProb(observations, null, ps);
                double lnP = pi + obs;
                if (log.isTraceEnabled())
                    log.trace(lnP + "  pi: " + pi + ", obs: " + obs+ "  ps: "+ps);
                messageUpdate(alpha, alphaScalars, ps, lnP);
                
            }
        }       
        int[] fromState = new int[3];
        for (int pos = 1; pos < observations.length; pos++) {
            // Position pos-1 is normalized only when the loop reaches it, after all earlier
            // positions have sent their messages, and just before it is read.
            messageNormalize(alpha, alphaScalars, pos - 1);

            // Only reachable states at pos-1 are expanded, using the non-zero entries of that
            // slice.
            alpha.viewSlice(pos - 1).getNonZeros(sectionIndecies, motifStateIndecies, values);
            fromState[0] = pos - 1;
            
            for (int i = 0; i < values.size(); i++) {//for each non-zero state                
                fromState[1] = sectionIndecies.getQuick(i);
                fromState[2] = motifStateIndecies.getQuick(i);     
            
                // Targets may lie several positions ahead, so alpha at later positions grows
                // before the loop reaches them.
                for (int[] toState : PmmState.getNextStates(fromState, observations.length)) {//for each transitionable to state
                    double sumPart = pmm.getTransitionLogProb(fromState, toState) +
                                    pmm.getObservationLogProb(observations, fromState, toState);
                    // sumPart is ln T + ln b for this edge; messageUpdate folds in the source
                    // scalar.
                    messageUpdate(alpha, alphaScalars, fromState, toState, sumPart);
                }
            }
        }
        // The last position is normalized too, so its scalar holds the log of the total mass.
        messageNormalize(alpha,alphaScalars,observations.length-1);
    }
   
    private void loadBeta(PromoterMarkovModel pmm, int[] observations) {
        //init final messages
        int length = observations.length - 1;
        for (int[] ps : PmmState.getTerminalStates()) {
            // Terminal states at the last position start with value 1 and scalar 0, which is log
            // 1.
            beta.setQuick(length, ps[1], ps[2], 1);
        }

        betaScalars.setQuick(observations.length - 1, 0);
        //propigate partial messages backwards
        int[] toState = new int[3];
        for (int pos = observations.length - 2; pos >= 0; pos--) {
            // Same order as in loadAlpha, mirrored: pos+1 is normalized before its non-zero states
            // are expanded backward.
            messageNormalize(beta, betaScalars, pos + 1);
            beta.viewSlice(pos + 1).getNonZeros(sectionIndecies, motifStateIndecies, values);
            toState[0] = pos + 1;
            for (int i = 0; i < values.size(); i++) {
                toState[1] = sectionIndecies.getQuick(i);
                toState[2] = motifStateIndecies.getQuick(i);

                for (int[] fromState : PmmState.getPreviousStates(toState)) {
                    double sumPart = pmm.getTransitionLogProb(fromState, toState) +
                            pmm.getObservationLogProb(observations, fromState, toState);
                    // Arguments are swapped on purpose: the message goes from the later state
                    // toState into its predecessor fromState.
                    messageUpdate(beta, betaScalars, toState, fromState, sumPart);
                }
            }
        }
        // Position 0 is normalized last, so every beta position has its own scalar.
        messageNormalize(beta,betaScalars,0);
    }

    private void loadDelta( PromoterMarkovModel pmm, int[] observations) {        
        // Log-space Viterbi: each state keeps the best log score over its predecessors, with no
        // scaling needed.
        for (int[] ps : PmmState.getInitialStates()) {
            if (ps[0] < observations.length) {
                 double pi = pmm.getInitialLogProb(ps);
                 double obs = pmm.getObservationLogProb(observations, null, ps);
                 double lnP=pi+obs;
                 if (log.isTraceEnabled())   
                    log.trace(lnP + "  pi: " + pi + ", obs: " + obs+ "  ps: "+ps);
                // The start score is stored directly as a log.
                delta.set(ps[0],ps[1], ps[2],lnP);
                // Start states get {0,0,0} as their predecessor.
                setPsi(ps,new int[]{0,0,0});
                
            }
        }

        int[] fromState=new int[3];
        for (int pos = 1; pos < observations.length; pos++) {
            // Zero marks unreached states, so getNonZeros lists exactly the states reached at
            // pos-1.
            delta.viewSlice(pos - 1).getNonZeros(sectionIndecies, motifStateIndecies, values);
            fromState[0] = pos-1;
            for (int i = 0; i < values.size(); i++) {//for each non-zero state
                fromState[1] = sectionIndecies.getQuick(i);
                fromState[2] = motifStateIndecies.getQuick(i);
                
                

                for (int[] toState : PmmState.getNextStates(fromState, observations.length)) {//for each transitionable to state
                    double value =
                            pmm.getTransitionLogProb(fromState, toState) + pmm.getObservationLogProb(observations, fromState, toState)+
                             delta.getQuick(fromState[0], fromState[1], fromState[2]);

                    double toValue = delta.getQuick(toState[0], toState[1], toState[2]);
                    // An empty entry is taken on the first arrival; after that only a strictly
                    // higher score replaces it, so the first of equal scores wins.
                    if (toValue ==0 || //if toValue is zero, or of a lower probability.
                        (value > toValue)) {//new maximum                        
                        delta.set(toState[0], toState[1], toState[2],value);
                        // The back-pointer is stored together with the new best score.
                        setPsi(toState,fromState);
                    }
                }
            }
        }
    }
    final void setPsi(int[] index, int[] value) {
        // A copy is stored because loadDelta reuses one fromState array for every source state.
        psi[index[0]][index[1]][index[2]] =
                (value == null ? null : value.clone());
    }
    //xi stuff
    private final double initXi(int posK, int posL, int[] observations) {
        // Log of alpha scalar at posK plus beta scalar at posL, minus the log of total forward
        // mass; shared by all states at those positions.
        double scalarExp = alphaScalars.getQuick(posK);
        scalarExp += betaScalars.getQuick(posL);
        scalarExp -= alphaScalars.getQuick(observations.length -1);//divide by sequence likelihood
        return scalarExp;
    }
    /**
     * Expected count of the k to l transition: alpha[k] * T(k,l) * b(k,l) * beta[l] / P, with
     * every scalar and log factor in one exponent.
     */
    private final double xi(double scalarExp, int[] k, int[] l, PromoterMarkovModel pmm, int[] observations) {           
        scalarExp += pmm.getTransitionLogProb(k,l); //ln T(k,l)
        scalarExp += pmm.getObservationLogProb(observations,k,l);//ln b(k,l)   
        double d = alpha.getQuick(k[0], k[1], k[2]) * beta.getQuick(l[0], l[1], l[2]);
        // The exponential is skipped for a zero product, so a zero stays zero even if the exponent
        // overflows to infinity, where 0 * infinity would give NaN.
        if (d!=0)
        d *= Math.exp(scalarExp);
        if (log.isDebugEnabled() && (Double.isNaN(d) || Double.isInfinite(d))) {
            log.debug("alpha=:  "+alpha.getQuick(k[0], k[1], k[2]));
            log.debug("lnT(k,l)=:  "+pmm.getTransitionLogProb(k,l)); 
            log.debug("k="+Arrays.toString(k)+",   l="+Arrays.toString(l));
            log.debug("ln b(k,l)=:  "+pmm.getObservationLogProb(observations,k,l));
            log.debug("beta=:  "+beta.getQuick(l[0], l[1], l[2]));          
            log.debug("scalarExp: " +scalarExp+" alpha eta: "+
                        alphaScalars.getQuick(k[0])+" beta eta: "+
                        betaScalars.getQuick(l[0]));
            throw new IllegalArgumentException("bad xi value");
        }
           
        return d;
    }
    /**
     * Same as the overload above, but computes the scalar part itself.
     */
    private final double xi(int[] k, int[] l, PromoterMarkovModel pmm, int[] observations) {           
        double scalarExp = 0;
        scalarExp += alphaScalars.getQuick(k[0]);
        scalarExp += betaScalars.getQuick(l[0]);
        scalarExp -= alphaScalars.getQuick(observations.length -1);//divide by sequence likelihood
    
        scalarExp += pmm.getTransitionLogProb(k,l); //ln T(k,l)
        scalarExp += pmm.getObservationLogProb(observations,k,l);//ln b(k,l)   
        double d = alpha.getQuick(k[0], k[1], k[2]) * beta.getQuick(l[0], l[1], l[2]);
        if (d!=0)
        d *= Math.exp(scalarExp);
        if (log.isDebugEnabled() && (Double.isNaN(d) || Double.isInfinite(d))) {
            log.debug("alpha=:  "+alpha.getQuick(k[0], k[1], k[2]));
            log.debug("lnT(k,l)=:  "+pmm.getTransitionLogProb(k,l)); 
            log.debug("k="+Arrays.toString(k)+",   l="+Arrays.toString(l));
            log.debug("ln b(k,l)=:  "+pmm.getObservationLogProb(observations,k,l));
            log.debug("beta=:  "+beta.getQuick(l[0], l[1], l[2]));          
            log.debug("scalarExp: " +scalarExp+" alpha eta: "+
                        alphaScalars.getQuick(k[0])+" beta eta: "+
                        betaScalars.getQuick(l[0]));
            throw new IllegalArgumentException("bad xi value");
        }
           
        return d;
    }

    //gamma stuff
    private final double initGamma(int posK, int obsLength) {
        // Log of alpha and beta scalars at posK minus the log of total forward mass; shared by
        // every state at posK.
        double scalarExp = alphaScalars.getQuick(posK);
        scalarExp += betaScalars.getQuick(posK);        
        scalarExp -= alphaScalars.getQuick(obsLength -1);//divide by sequence likelihood
        
        return scalarExp;
    }
    /**
     * Posterior of state k: the alpha and beta entries times exp of the precomputed exponent.
     */
    private final double gamma(double scalarExp, int[] k) {
        double d = alpha.getQuick(k[0], k[1], k[2]) * beta.getQuick(k[0], k[1], k[2]);

        if (d!=0)
            d *= Math.exp(scalarExp);
        if (log.isDebugEnabled() && (Double.isNaN(d) || Double.isInfinite(d))) {
                log.debug("alpha: " + alpha.get(k[0], k[1], k[2]));
                log.debug("beta: " + beta.get(k[0], k[1], k[2]));
                log.debug("scalarExp: " + scalarExp+" alpha eta: "+alphaScalars.get(k[0]) +" beta eta: "+betaScalars.get(k[0]));
            }
        return d;
    }
    /**
     * Full posterior of state k, computing the scalar part itself: alpha * beta * exp(alpha scalar
     * + beta scalar - ln P).
     */
    private final double gamma(int[] k, int obsLength) {
        double scalarExp = 0;
        scalarExp += alphaScalars.getQuick(k[0]);
        scalarExp += betaScalars.getQuick(k[0]);        
        scalarExp -= alphaScalars.getQuick(obsLength -1);//divide by sequence likelihood
        
        double d = alpha.getQuick(k[0], k[1], k[2]) * beta.getQuick(k[0], k[1], k[2]);

        if (d!=0)
            d *= Math.exp(scalarExp);
        if (log.isDebugEnabled() && (Double.isNaN(d) || Double.isInfinite(d))) {
                log.debug("alpha: " + alpha.get(k[0], k[1], k[2]));
                log.debug("beta: " + beta.get(k[0], k[1], k[2]));
                log.debug("scalarExp: " + scalarExp+" alpha eta: "+alphaScalars.get(k[0]) +" beta eta: "+betaScalars.get(k[0]));
            }
        return d;
    }
    /**
     * Log of the posterior of state k; a zero alpha or beta entry gives negative infinity.
     */
    private final double lnGamma(int[] k, int obsLength) {
        double scalarExp = 0;
        scalarExp += alphaScalars.getQuick(k[0]);
        scalarExp += betaScalars.getQuick(k[0]);        
        scalarExp -= alphaScalars.getQuick(obsLength -1);//divide by sequence likelihood
        scalarExp += Math.log(alpha.getQuick(k[0], k[1], k[2]));
        scalarExp += Math.log(beta.getQuick(k[0], k[1], k[2]));

        double d = scalarExp;

        if (log.isDebugEnabled() && (Double.isNaN(d) || Double.isInfinite(d))) {
                log.debug("alpha: " + alpha.get(k[0], k[1], k[2]));
                log.debug("beta: " + beta.get(k[0], k[1], k[2]));
                log.debug("scalarExp: " + scalarExp+" alpha eta: "+alphaScalars.get(k[0]) +" beta eta: "+betaScalars.get(k[0]));
        }
        return d;
    }
    private void resetStats() {
        // Before init has run with a model there are no accumulators to clear.
        if (observationStats == null || positionStats == null) {
            return;
        }



        // Zeroes transition and exit counts for each motif.
        for (int i = 0; i < transitionCounts.length; i++) {
            for (int j = 0; j < transitionCounts[i].length; j++) {
                Arrays.fill(transitionCounts[i][j], 0);

            }
            Arrays.fill(exitCounts[i], 0);
        }
        for (int i = 0; i < observationStats.length; i++) {
            for (int j = 0; j < observationStats[i].length; j++) {
                observationStats[i][j].clear();
            }
        }
        for (int i = 0; i < positionStats.length; i++) {
            positionStats[i].clear();
        }
    }
    /**
     * Text dump of all accumulators for logging.
     */
    private String dumpStats() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        for (int i = 0; i < transitionCounts.length; i++) {
            sb.append("motif " + i + "\n");
            for (int j = 0; j < transitionCounts[i].length; j++) {
                sb.append(Arrays.toString(transitionCounts[i][j]) + "\n");

            }
            sb.append("exit counts: " + Arrays.toString(exitCounts[i]) + "\n");
        }
        sb.append("observations: \n");
        for (int i = 0; i < observationStats.length; i++) {
            sb.append(Arrays.toString(observationStats[i]) + "\n");
        }
        sb.append("positions\n");
        sb.append(Arrays.toString(positionStats) + "\n");
        return sb.toString();

    }
    /**
     * Text dump of scalars, unscaled messages and posteriors for one sequence length.
     */
    private String dumpAlphaBeta(int numObservations) {

        StringBuilder sb = new StringBuilder();
        Formatter f = new StdFormatter("%g");
        sb.append("\n");
        sb.append("alpha scalars: " + f.toString(alphaScalars) + "\n");
        sb.append("beta scalars: " + f.toString(betaScalars) + "\n");
        sb.append("\n\n");
        sb.append("denormalized alpha: "+dumpMessages(denormalize(alpha, alphaScalars),f)+"\n");
        sb.append("denormalized beta: "+dumpMessages(denormalize(beta, betaScalars),f)+"\n");
        sb.append("gamma: "+dumpMessages(allGamma(numObservations),f)+"\n");

        return sb.toString();
    }
    private String dumpMessages(DoubleMatrix3D messages, Formatter f) {
        StringBuilder sb = new StringBuilder();
        f.setPrintShape(false);
        f.setMinColumnWidth(14);
        sb.append("\n");
        for (int i = 0; i < messages.rows(); i++) {
            // Even rows print only motif state 0 across positions; odd rows print every motif
            // state.
            if (i % 2 == 0) {
                sb.append(f.toString(messages.viewRow(i).viewDice().viewRow(0)) + "\n");
            }
            else {
                sb.append(f.toString(messages.viewRow(i).viewDice()) + "\n");
            }
            sb.append("-------------------\n");
        }
        sb.append("\n\n");
        return sb.toString();
    }
    /**
     * Posterior for every cell of the table, built from state triples.
     */
    private DoubleMatrix3D allGamma(int numObservations) {

        DoubleMatrix3D gammaMatrix = alpha.like();
        for (int p = 0; p < alpha.slices(); p++) {
            for (int t = 0; t < alpha.rows(); t++) {
                for (int k = 0; k < alpha.columns(); k++) {

                    gammaMatrix.setQuick(p, t, k,
                            gamma(new PmmState(p, t, k).getValues(), numObservations));                    
                }
            }
        }        
        return gammaMatrix;
    }
    /**
     * Recovers true message values as entry times exp(scalar); very small scalars underflow to
     * zero.
     */
    private DoubleMatrix3D denormalize(DoubleMatrix3D messages, DoubleMatrix1D scalars) {
        DoubleMatrix3D m = messages.like();
        for (int p = 0; p < messages.slices(); p++) {
            for (int t = 0; t < messages.rows(); t++) {
                for (int k = 0; k < messages.columns(); k++) {

                    m.setQuick(p, t, k,
                            messages.getQuick(p, t, k) * Math.exp(scalars.getQuick(p)));

                }
            }
        }
        return m;
    }

    /**
     * Position distributions of all numMotifs + 1 background sections, joined for logging.
     */
    private String dumpPositionDistros(PromoterMarkovModel pmm) {
        StringBuilder sb = new StringBuilder();

        for (int i =0;i<pmm.getNumMotifs()+1;i++) {
            sb.append(pmm.getPositionDistro(i) + "  ");
        }
        return sb.toString();
    }

    /**
     * Debug view of state-0 posteriors per section, marking each section's argmax position with #
     * in place of its value.
     */
    private void gammaDebug(int numObservations)
    {
        StringBuilder sb = new StringBuilder();
        DoubleMatrix3D s = allGamma(numObservations);
        // Steps through even sections only and stops before the last section row.
        for (int section=0;section<alpha.rows()-1;section+=2)
        {
            DoubleMatrix1D g = s.viewRow(section).viewColumn(0);
            int maxPos=-1;
            double maxValue=Double.NEGATIVE_INFINITY;
            for (int i=0;i<g.size();i++)
            {
                // The strict > keeps the earliest position on ties.
                if (g.get(i) > maxValue) {
                    maxValue = g.get(i);
                    maxPos=i;
                }
            }
            for (int i=0;i<g.size(); i++)
            {
                if (i==maxPos)
                    sb.append("#"+i);
                else
                    sb.append(" "+g.get(i));
            }
            sb.append("|     |");
        }
        log.debug(sb);
    }
}
