/*
 * Keeps one jahmm hidden Markov model per cluster over DNA symbols encoded as integers, and
 * trains, scores and prints those models. Either constructor builds every cluster's model up
 * front. The motif constructor lays the states out as background blocks alternating with motif
 * blocks, and records each motif block's state range in updateRanges, which the learner and
 * extractMotifHmm use. The learn, learnParallel and observe methods turn a window of each sequence
 * into integer observations and update every cluster's model. They store the observations and
 * weights so getLogLikelihood can score them, caching the score until the next update.
 */
package lanvoro.microarrayClustering.motifSearch;

import be.ac.ulg.montefiore.run.jahmm.Hmm;
import be.ac.ulg.montefiore.run.jahmm.ObservationInteger;
import be.ac.ulg.montefiore.run.jahmm.OpdfInteger;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.UniVarCPT;
import lanvoro.microarrayClustering.ConsistantAlphabetIndex;
import lanvoro.microarrayClustering.dataSources.SyntheticDataSource;
import lanvoro.microarrayClustering.learner.HmmLearner;
import lanvoro.microarrayClustering.parallel.GlobalThreadPool;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.AlphabetIndex;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;

/**
 * Motif model built on jahmm.  It only does observations of integers rather than
 * floating point values.
 */
public class HmmMotifModel implements MotifModel{
    private static final Logger log = Logger.getLogger(HmmMotifModel.class);
    /**
     * Shared encoder from DNA symbols to observation integers; createObservations and
     * shortHmmString both rely on it, so emission indices and printed letters agree.
     */
    private static final AlphabetIndex alphaIndex = new ConsistantAlphabetIndex(DNATools.getDNA());
    /**
     * Iteration count for the first constructor's learner and for each parallel learner; the motif
     * constructor sets its own learner to 2.
     */
    private static final int numIterations = 3;

    int numStates;
    int clusterCount;
    int numMotifs;
    int numMotifStates;
    int numBackgroundStates;
    /**
     * One model per cluster, indexed by cluster number; learn and observe replace entries with the
     * learner's result.
     */
    Hmm<ObservationInteger>[] hmms;
    HmmLearner hmmLearner;
    /**
     * Built lazily by learnParallel, one per cluster, so no two jobs share a learner.
     */
    HmmLearner[] hmmLearners = null;
    /**
     * Set by every learn and observe call; getLogLikelihood scores these against the current
     * models.
     */
    ObservationInteger[][] cachedObservations;
    /**
     * Row c holds one weight per sequence for cluster c.
     */
    double[][] cachedWeights;
    double cachedLikelihood;
    /**
     * Cleared after each model update so getLogLikelihood recomputes instead of returning an
     * outdated value.
     */
    boolean cacheIsValid = false;
    /**
     * Stays null with the first constructor, so extractMotifHmm only works on models built by the
     * motif constructor.
     */
    int[][] updateRanges = null;
    int dimension;

    public HmmMotifModel(int numStates,int clusterCount,double[] symbolProbabilties){
        this.numStates = numStates;
        this.clusterCount = clusterCount;
        // Counts free parameters: per cluster, the initial vector, the transition matrix and one
        // emission row per state; 3 states, 4 symbols and 2 clusters give 2*(3+9+12)=48.
        dimension = clusterCount * (numStates + (numStates * numStates) + (numStates * symbolProbabilties.length));
        log.debug("motifModel dimension: " + dimension);
        hmms = new Hmm[clusterCount];
        for(int i=0;i < hmms.length;i++){
            // Each cluster gets a noisy start vector, transitions with an absorbing last state,
            // and every state emitting with symbolProbabilties.
            hmms[i] = new Hmm(initPi(),initTransitions(),initObservationDistros(symbolProbabilties));
        }
        hmmLearner = new HmmLearner();
        hmmLearner.setNbIterations(numIterations);
    }
    /**
     * @param numMotifStates - number of states used for each motif
     */
    public HmmMotifModel(int numMotifs,int numMotifStates,int numBackgroundStates,int clusterCount,double[] symbolProbabilties){
        this(numMotifs,numMotifStates,numBackgroundStates,clusterCount,symbolProbabilties,null);
    }
    public HmmMotifModel(int numMotifs,int numMotifStates,int numBackgroundStates,int clusterCount,double[] symbolProbabilties,int[][] positionEstimates){
        this.numMotifs = numMotifs;
        this.numMotifStates = numMotifStates;
        this.numBackgroundStates = numBackgroundStates;
        this.clusterCount = clusterCount;
        // Motifs sit between background blocks, so there is one more background block than motifs:
        // 2 motifs of 4 states with 3-state backgrounds give 2*4+3*3=17 states.
        numStates = (numMotifs * numMotifStates) + ((numMotifs +1) * numBackgroundStates);
        dimension = clusterCount * (numStates + (numStates * numStates) + (numStates * symbolProbabilties.length));
        log.debug("motifModel dimension: " + dimension);
        initUpdateRanges(numMotifs,numMotifStates,numBackgroundStates);
        hmms = new Hmm[clusterCount];
        for(int i=0;i < hmms.length;i++){
            // Every cluster starts in state 0, the start of the first background block, and its
            // transitions use that cluster's row of positionEstimates.
            hmms[i] = new Hmm(initPiFirstState(),
                    initTransitions(numMotifs,numMotifStates,numBackgroundStates,positionEstimates[i]),
                    initObservationDistros(symbolProbabilties));
            log.debug("cluster " + i + ": \n" + shortHmmString(hmms[i]));
        }
        hmmLearner = new HmmLearner();
        hmmLearner.setNbIterations(2);
    }
    public void reinitialize(int cluster, Distribution[] lengthEstimates) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void reinitialize(int cluster,Distribution[] lengthEstimates,Distribution[][] observationEstimates) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    /**
     * learn from the entire sequence
     * @param sequences
     * @param weights
     */
    public void learn(SymbolList[] sequences, double[][] weights) {
        // Start 1 is the first position of a BioJava SymbolList, and length 10000 caps how much of
        // each sequence is used.
        learn(sequences,1,10000,weights);
    }
    /**
     * learn from a sub-sequence
     * @param sequences
     * @param start - index of first learning target
     * @param length
     * @param weights
     */
    public void learn(SymbolList[] sequences, int start,int length, double[][] weights) {
        log.trace("learning start=" + start + ", length=" + length);
        ObservationInteger[][] observations = createObservations(sequences,start,length);
        cachedObservations = observations;
        cachedWeights = weights;
        // Iterates over weights.length, so weights needs a row per cluster and each row one entry
        // per sequence.
        for(int c=0;c<weights.length;c++)
            hmms[c] = hmmLearner.learn(hmms[c], observations, weights[c],updateRanges);
        cacheIsValid = false;
    }
    public void learnParallel(SymbolList[] sequences, double[][] weights) {
        learnParallel(sequences,1,10000,weights);
    }
    public void learnParallel(SymbolList[] sequences, int start,int length, double[][] weights) {
        log.trace("learning start=" + start + ", length=" + length);
        final ObservationInteger[][] observations = createObservations(sequences,start,length);
        cachedObservations = observations;
        cachedWeights = weights;
        cacheIsValid = false;
        // Learners are rebuilt only when their count differs from clusterCount, so repeated calls
        // reuse them.
        if(hmmLearners == null || hmmLearners.length != clusterCount){
            hmmLearners = new HmmLearner[clusterCount];
            for(int i=0;i<hmmLearners.length;i++){
                hmmLearners[i] = new HmmLearner();
                hmmLearners[i].setNbIterations(numIterations);
            }
        }
        Collection<Callable<Object> > jobs = new ArrayList<Callable<Object> >(clusterCount);
        for(int c=0;c<clusterCount;c++){
            final int index = c;
            jobs.add(new Callable<Object>(){
                public Object call()throws Exception{
                    // Each job uses only its own cluster's learner, model and weight row, while
                    // all jobs read the same observations array.
                    hmmLearners[index].learn(hmms[index], observations, weights[index],updateRanges);
                    return null;
                }
            });
        }
        try{
            // Waits on the pool for the jobs up to a timeout given in GlobalThreadPool.timeUnit;
            // an interruption is only logged, so the method returns normally.
            GlobalThreadPool.getPool().invokeAll(jobs, 20 * 60 * 1440, GlobalThreadPool.timeUnit);
        }catch(InterruptedException e){
            log.error("hmm learning interrupted: " + e,e);
        }
    }
    public void learn(SymbolList[] sequences, int start,int length) {
            log.debug("observing ");
            ObservationInteger[][] observations = createObservations(sequences,start,length);
            // cachedWeights is left as set by an earlier weighted call, and getLogLikelihood keeps
            // multiplying by it.
            cachedObservations = observations;
            for(int c=0;c<clusterCount;c++)
                hmms[c] = hmmLearner.learn(hmms[c], observations);
            cacheIsValid = false;
            log.debug(Arrays.toString(hmms));
    }
    public void observe(SymbolList[] sequences,int start,int length, double[][] weights) {
        log.trace("learning start=" + start + ", length=" + length);
        ObservationInteger[][] observations = createObservations(sequences,start,length);
        cachedObservations = observations;
        cachedWeights = weights;
        double sum = 0;
        // The count is only logged, and only when there is a cluster 3.
        for(int i=0;weights.length > 3 && i<weights[3].length;i++)
            if(weights[3][i] == 0)
                sum +=1;
        log.debug("cluster 3 num zeros: " + sum);
        
        for(int c=0;c<weights.length;c++)
            hmms[c] = hmmLearner.iterate(hmms[c], observations, weights[c],updateRanges);
        cacheIsValid = false;
    }
    public double getLogLikelihood() {
        if(cacheIsValid)
            return cachedLikelihood;
        // Scoring needs the observations stored by a previous learn, learnParallel or observe
        // call.
        if(cachedObservations == null)
            throw(new IllegalStateException("learn method has not been called yet"));
        double p = 0;
        for(int c=0;c<clusterCount;c++){
            int o =0;
            for(ObservationInteger[] obs: cachedObservations){
                // Each sequence's log probability under cluster c is scaled by its weight for that
                // cluster: log probabilities -10 and -20 with weights 1 and 0.5 add -20 to the
                // total.
                double temp = hmms[c].lnProbability(Arrays.asList(obs));
                temp *= cachedWeights[c][o];
                p+=temp;
                o++;
            }
        }
        cachedLikelihood = p;
        cacheIsValid = true;
        return p;
    }
    public double getLogLikelihood(SymbolList[] sequences,int start,int length,int cluster) {
        double p = 0;
        ObservationInteger[][] observations = createObservations(sequences,start,length);
        // Unweighted and uncached: sequences are scored only under the given cluster, and the
        // stored observations and cached likelihood are untouched.
        for(ObservationInteger[] obs: observations)
            p += hmms[cluster].lnProbability(Arrays.asList(obs));
        return p;
    }
    public double getLogProbability(SymbolList sequence,int cluster){
        // Scores the whole sequence, from position 1 to its length.
        return getLogProbability(sequence,1,sequence.length(),cluster);
    }
    public double getLogProbability(SymbolList sequence,int start,int length,int cluster){
        double p = 0;
        ObservationInteger[] observation =
                createObservations(new SymbolList[]{sequence},start,length)[0];
        p = hmms[cluster].lnProbability(Arrays.asList(observation));
        return p;
    }
    public int getDimension() {
        return dimension;
    }
    public Hmm getHmm(int c){
        return hmms[c];
    }
    /**
     * an hmm to use for recognition with one of the trained motifs
     */
    public Hmm<ObservationInteger> extractMotifHmm(int cluster,int m){
        // Range ends are exclusive, so a motif range [3,7) gives a 4-state model whose state 0 is
        // state 3 of the cluster model.
        int width = updateRanges[m][1] - updateRanges[m][0];
        double[] pi = new double[width];
        double[][] transitions = new double[width][width];
        OpdfInteger[] opdfs = new OpdfInteger[width];
        Arrays.fill(pi, 0);
        pi[0] = 1.0; // start state for motif has probabilty 1.0
        int k=0;
        // Only transitions among the motif's own states are copied; probability that led to states
        // outside the block is dropped.
        for(int i=updateRanges[m][0]; i < updateRanges[m][1];i++){
            int l=0;
            for(int j=updateRanges[m][0]; j < updateRanges[m][1];j++)
                transitions[k][l++] = hmms[cluster].getAij(i, j);
            k+=1;
        }
        // Make the last state an absorbing state
        Arrays.fill(transitions[width - 1],0);
        transitions[width -1][width - 1] = 1.0;

        k=0;
        for(int i=updateRanges[m][0]; i < updateRanges[m][1];i++)
            opdfs[k++] = (OpdfInteger) hmms[cluster].getOpdf(i);
        return new Hmm(pi,transitions,Arrays.asList(opdfs));
    }
    /**
     * Positions start..start+length-1, cut at the sequence's end, go into slots 0..length-1. For
     * example, start 3 with length 10 on a sequence of 8 fills slots 0-5 from positions 3-8.
     */
    private ObservationInteger[][] createObservations(SymbolList[] sequence,int start,int length){
        ObservationInteger[][] observations = new ObservationInteger[sequence.length][];
        try{
            for(int i=0; i<sequence.length;i++){
                // The + 1 counts position start itself in BioJava's 1-based numbering.
                int maxLength = Math.min(length, sequence[i].length() - start + 1);
                observations[i] = new ObservationInteger[maxLength];
                for(int j=start, s=0 ; s < maxLength; j++,s++)
                    observations[i][s]= new ObservationInteger(alphaIndex.indexForSymbol(sequence[i].symbolAt(j)));
            }
        }catch(IllegalSymbolException e){
            log.error("bad symbol: " + e);
        }
        return observations;
    }

    public String toString(){
        StringBuilder sb = new StringBuilder();
        for(int c=0;c<clusterCount;c++){
            // Lists only cluster headers; toString(int) gives a cluster's parameters.
            sb.append("cluster " + c +"\n");
        }
        return sb.toString();
    }
    public String toString(int cluster){
        return shortHmmString(hmms[cluster]);
    }
    private double[] initPi(){
        double[] pi = new double[numStates];
        // One probability per state is read from SyntheticDataSource.createNoisyUniform with noise
        // setting 0.1.
        UniVarCPT distro = SyntheticDataSource.createNoisyUniform(numStates, 0.1);
            for(int i=0;i<pi.length;i++)
                pi[i] = distro.getProbability(i);
        return pi;
    }
    private double[] initPiFirstState() {
        double[] pi = new double[numStates];
        Arrays.fill(pi, 0);
        pi[0] = 1.0;
        return pi;
    }
    private double[][] initTransitions() {
        double[][] transitions = new double[numStates][numStates];
        for(int i=0;i<transitions.length;i++){
            UniVarCPT distro = SyntheticDataSource.createCPT(numStates, 10, i);
            for(int j=0;j<transitions[i].length;j++)
                transitions[i][j] = distro.getProbability(j);
        }

        // Make the last state an absorbing state
        Arrays.fill(transitions[numStates - 1],0);
        // The last row is overwritten after the loop, so whatever the draw put there is discarded.
        transitions[numStates-1][numStates - 1] = 1.0;
        return transitions;

    }
    private double[][] initTransitionsLowerZero() {
        double[][] transitions = new double[numStates][numStates];
        for(int i=0;i<transitions.length;i++){
            // Row i spreads its mass over states i to N-1 only, so no state moves to a
            // lower-numbered one; the row's distribution has N - i values.
            UniVarCPT distro = SyntheticDataSource.createNoisyUniform(numStates -i, 1.0);
            Arrays.fill(transitions[i],0);
            for(int j=i;j<transitions[i].length;j++)
                transitions[i][j] = distro.getProbability(j - i);
        }
        return transitions;

    }
    /**
     * Builds a left-to-right transition matrix of alternating background and motif state blocks.
     */
    private double[][] initTransitions(int numMotifs,int numMotifStates,int numBackgroundStates,int[] positionEstimates) {
        double[][] transitions = new double[numStates][numStates];
        UniVarCPT distro;
        int i,j,k,currentMotif = 0;
        for(i=0;i<numStates;i++){
            // relPos is the position within one background-plus-motif block: with 3 background and
            // 4 motif states, states 0-2 and 7-9 are background and 3-6 are motif.
            int relPos = (i % (numMotifStates + numBackgroundStates));
            if(relPos < numBackgroundStates){
                // i am in background
                int numStatesLeft = numBackgroundStates - relPos -1;
                // The self-loop makes the expected time in a background block match the position
                // estimate: 3 states and an estimate of 30 give 0.9 to stay and 0.1 to move on, so
                // 10 steps per state and 30 in all.
                double notP = 1.0 - (double)numBackgroundStates / (double)positionEstimates[currentMotif];
                transitions[i][i] = notP;
                if(i+1 < numStates)
                    transitions[i][i+1] = 1.0 - notP;
            }else{
                // currentMotif advances at each motif's first state, so the first background block
                // reads index 0 and the block after the k-th motif reads index k; a row therefore
                // needs numMotifs + 1 entries.
                if(relPos == numBackgroundStates)
                    currentMotif ++;
                int numStatesLeft = numMotifStates - (relPos - numBackgroundStates) - 1;

                // Motif states keep 1 - numMotifStates/10 for themselves: with 4 motif states, 0.6
                // stays and 0.4 moves forward.
                double notP = 1.0 - (numMotifStates / 10.0);
                transitions[i][i] = notP;
                double p = 1.0 - notP;

                if(numStatesLeft > 0){
                    if(log.isTraceEnabled())
                        log.trace("i=" + i + ", relPos: " + relPos + " numStatesLeft: " + numStatesLeft
                                + " background: " + numBackgroundStates + ", motif: " + numMotifStates);

                    // The forward mass p is split over all later states of the same motif block,
                    // so a state can skip ahead; for the first of 4 motif states it is spread over
                    // the next 3.
                    distro = SyntheticDataSource.createCPT(numStatesLeft, 2, 0);
                    for(j=i+1,k=0;k<numStatesLeft;k++,j++)
                        transitions[i][j] = distro.getProbability(k) * p;
                }else{
                    // The last motif state hands p to the next block's first background state.
                    if(i+1 < numStates)
                        transitions[i][i+1] = p;
                }
            }
        }

        // Make the last state an absorbing state
        Arrays.fill(transitions[numStates - 1],0);
        // Overwrites whatever the last background row held, so the final state always keeps its
        // place.
        transitions[numStates - 1][numStates - 1] = 1.0;
        return transitions;
    }
    private List<OpdfInteger> initObservationDistros(double[] probs){
        List<OpdfInteger> distros = new ArrayList<OpdfInteger>(numStates);
        for(int i=0; i< numStates;i++)
            distros.add(new OpdfInteger(probs));
        return distros;
    }
    /**
     * finds the [start, end) borders in the hmm state space for each motif.
     */
    private void initUpdateRanges(int numMotifs,int numMotifStates,int numBackgroundStates){
        updateRanges = new int[numMotifs][2];
        int i,s=numBackgroundStates;
        for(i=0;i<numMotifs;i++){
            // Ranges skip the leading background block: 3 background and 4 motif states with 2
            // motifs give [3,7) and [10,14).
            updateRanges[i][0] = s;
            updateRanges[i][1] = s + numMotifStates;
            log.debug("range " + i + ": " + Arrays.toString(updateRanges[i]));
            s +=  numMotifStates + numBackgroundStates;
        }
    }
    public static String shortHmmString(Hmm hmm){
        NumberFormat nf = new DecimalFormat("#.##");
        NumberFormat indexFormat = new DecimalFormat("00");
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for(int i=0;i<hmm.nbStates();i++){
            sb.append(nf.format(hmm.getPi(i)));
            if(i+1 < hmm.nbStates())
                sb.append(",");
        }
        sb.append("]\n");
        for(int i=0;i<hmm.nbStates();i++){
            // Each transition row is labelled with a two-digit state number.
            sb.append(indexFormat.format(i) + " |");
            for(int j=0;j<hmm.nbStates();j++){
                sb.append(nf.format(hmm.getAij(i, j)));
                if((j+1) < hmm.nbStates())
                    sb.append(",");
            }
            sb.append("|\n");
        }
        nf = new DecimalFormat("#.00");
        try{
            // Prints four rows, one per DNA letter, mapping indices 0-3 back to letters through
            // alphaIndex.
            for(int i=0; i < 4;i++){
                ObservationInteger oi = new ObservationInteger(i);
                sb.append(DNATools.dnaToken(alphaIndex.symbolForIndex(i)) + " ");
                for(int j=0;j<hmm.nbStates();j++){
                    sb.append(nf.format(hmm.getOpdf(j).probability(oi)));
                    if (j+1 < hmm.nbStates())
                        sb.append(" | ");
                }
                sb.append("\n");
            }
        }catch(IllegalSymbolException illegalSymbolException){
            log.error(illegalSymbolException);
        }
        return sb.toString();
    }
    public void write(OutputStream os) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
