/*
 * Exploratory drivers for the frag scoring code, each reading profiles from hardcoded family_sets
 * paths and logging results at debug level rather than asserting them. testScoring scores one
 * sequence with a log-odds forward-backward pass over a HmmerModel and compares it with the
 * P7Trace alignment score from an Hmm read from the same file. speedTest times those two
 * approaches over the first sequences of a FASTA file. testPmmStates finds which PmmState indices
 * are reachable forward from initial states and backward from terminal states. testScoring repeats
 * removeEndLoops' steps inline.
 */
package lanvoro.frag;

import cern.colt.Timer;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.impl.SparseDoubleMatrix1D;

import edu.ucf.cs.hmm.visualizer.Hmm;
import edu.ucf.cs.hmm.visualizer.InvalidFormatException;
import edu.ucf.cs.hmm.visualizer.P7Trace;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import lanvoro.frag.models.HmmerIO;
import lanvoro.frag.models.HmmerModel;
import lanvoro.frag.transitionSets.HmmerTrans;
import lanvoro.libbn.markovModels.DefaultForwardBackward;
import lanvoro.libbn.markovModels.ForwardBackward;
import lanvoro.libbn.markovModels.LogOddsForwardBackward;
import lanvoro.libbn.markovModels.MarkovModelUtils;
import lanvoro.libbn.markovModels.ModelParameters;
import lanvoro.libbn.markovModels.SimpleModel;
import lanvoro.libbn.markovModels.SimpleTrans;
import lanvoro.libbn.markovModels.StateSequenceScore;
import lanvoro.libbn.markovModels.Transitions;
import lanvoro.libbn.sufficientStats.SufficientStatistics;
import lanvoro.microarrayClustering.SequenceData;
import lanvoro.microarrayClustering.dataSources.SyntheticDataSource;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmState;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.ProteinTools;

public class HmmerTests {
    private static final Logger log =
            Logger.getLogger( HmmerTests.class );


    /**
     * The second familyName and sequenceFile assignments replace the first, so the med100 files
     * are the ones read below.
     */
    public void testScoring() {
        String familyName = "family_sets/487.d/487_profiles-SS-l8s8/PF00487.15-0.profile";
        String sequenceFile = "family_sets/487.d/487.fasta";

        familyName = "family_sets/med100.d/med100_profiles-bm1-l8s8/PF00960.9-3.profile";
        sequenceFile = "family_sets/med100.d/med100.fasta";

        HmmerModel hm = null;
        Transitions trans =null;
        Hmm otherMethod = new Hmm();

        // Reads six profiles named with suffixes -0.profile to -5.profile. A failure there only
        // logs and yields null, so this method continues either way.
        readProfiles("family_sets/487.d/487_profiles-SS-l8s8/PF00487.15",6);
        SequenceData sData;
        try {
            // The same file is loaded twice: as a HmmerModel for forward-backward scoring and,
            // below, as an Hmm for the P7Trace alignment.
            hm = HmmerIO.read( new FileInputStream(familyName) );
            trans = new HmmerTrans( hm.numSubStates());

            otherMethod.read( new BufferedReader(new FileReader(familyName)));
            sData = new SequenceData(sequenceFile, ProteinTools.getTAlphabet());

        } catch ( IOException e) {
            log.error("failed to open file " + familyName +": " + e,e);
            return;
        }catch (InvalidFormatException e) {
            log.error(e,e);
            return;
        }

        // These two blocks give cTrans and then nTrans the same sufficient statistics: weight 1.0
        // on value 0.0 and weight 0.0 on value 1.0. This matches removeEndLoops.
        SufficientStatistics ss = hm.cTrans.getNewSS();
        ss.addValue(0.0, 1.0);
        ss.addValue(1.0, 0.0);
        hm.cTrans.setSufficientStats(ss);

        ss = hm.nTrans.getNewSS();
        ss.addValue(0.0, 1.0);
        ss.addValue(1.0, 0.0);
        hm.nTrans.setSufficientStats(ss);


        log.debug("num model positions: " + hm.numPositions());
        log.debug("num model sections: " + hm.numSections());
        log.debug("num model sub states: " + hm.numSubStates());
        log.debug( hm );
        // The model pass and a null-model pass with SimpleTrans are combined in
        // LogOddsForwardBackward, so bestScore is a log-odds score.
        ForwardBackward fb = new DefaultForwardBackward( hm,trans);
        ForwardBackward nullFb = new DefaultForwardBackward( hm.getNullModel(),new SimpleTrans());
        ForwardBackward lofb = new LogOddsForwardBackward(fb,nullFb);
        double avgScore=0 ;
        double otherMethodScore = 0;
        double otherMethodSSscore = 0;
        double bestScore;

        String seqId = "Q77JM0.1";
        // Looks up the sequence by id in the FASTA data. The next line overrides it with a short
        // literal sequence.
        String seqString = sData.getSequence( sData.indexOf(seqId) ).seqString();
        // test sequence with only main matches:
        seqString = "gtpvgtvdcktapgac";

        int[] observation = FragUtils.createObservation( seqString );
        log.debug("observation: " + Arrays.toString(observation));
        // The best state sequence is kept both for its score and for the location range logged at
        // the end.
        StateSequenceScore seqScore = lofb.bestStateSequence(observation );
        bestScore = seqScore.getScore();
        lofb.stateSeqScore(observation, seqScore.getStateSequence());
        int[][] sampleSeq = new int[][] { {0,0,0,0},{1,1,0,0},{1,2,0,0},{1,4,1,0},{2,4,2,0},{3,4,3,0},{4,4,4,0},{5,4,5,0},{6,4,6,0},{7,4,7,0},{8,4,8,0},{9,5,0,0},{9,8,0,0} };
        sampleSeq = new int[][] { {0,0,0,0},{1,1,0,0},{1,2,0,0},{1,4,1,0},{2,4,2,0},{3,4,3,0},{4,4,4,0},{5,4,5,0},{6,4,6,0},{7,4,7,0},{8,4,8,0},{9,5,0,0},
            {9,6,0},
                {10,6,0},
                {11,6,0},
                {12,6,0},
                {13,6,0},
                {14,6,0},
                {15,6,0},
                {16,6,0},
                {17,6,0},
                {18,6,0},
                {19,6,0},
                {20,6,0},
                {21,6,0},
                {22,6,0},
                {23,6,0},
                {24,6,0},
                {25,6,0},
                {26,6,0},
                {27,6,0},
                {28,8,0,0}};
        // just peaks
               sampleSeq = new int[][] {{1,1,0,0},{1,2,0,0},{1,4,1,0},{2,4,2,0},{3,4,3,0},{4,4,4,0},{5,4,5,0},{6,4,6,0},{7,4,7,0},{8,4,8,0},{9,5,0,0},{9,8,0,0}};
        
        // The Hmm alignment runs on the same literal sequence, so the two scores can be compared.
        P7Trace trace = otherMethod.doAlign(seqString);
        otherMethodScore=trace.score;
        log.debug("HMM path: "+FragUtils.dumpStatePath(trace));
        // The trace score goes through base2toE before being logged next to bestScore, putting
        // both on the same scale for the difference computed below.
        log.debug("avg score: "+avgScore +", best: " + bestScore +", other method score; " +MarkovModelUtils.base2toE(otherMethodScore)
                + "  other method SS score: " + MarkovModelUtils.base2toE(otherMethodSSscore));
        log.debug("location: " + Arrays.toString(MarkovModelUtils.extractRange(seqScore.getStateSequence())));
        log.debug("diff: " + Math.abs(MarkovModelUtils.base2toE(otherMethodScore) - bestScore) +" ss diff: "+ Math.abs(MarkovModelUtils.base2toE(otherMethodSSscore) - bestScore));
    }

    /**
     * Uses the profile from the SS directory, unlike testScoring's bm1 profile.
     */
    public void speedTest() {
        String familyName = "family_sets/med100.d/med100_profiles-SS-l8s8/PF00960.9-3.profile";
        String sequenceFile = "family_sets/med100.d/med100.fasta";

        HmmerModel hm = null;
        Transitions trans =null;
        Hmm otherMethod = new Hmm();

        SequenceData sData;
        try {
            hm = HmmerIO.read( new FileInputStream(familyName) );
            trans = new HmmerTrans( hm.numSubStates());

            otherMethod.read( new BufferedReader(new FileReader(familyName)));
            sData = new SequenceData(sequenceFile, ProteinTools.getTAlphabet());

        } catch ( IOException e) {
            log.error("failed to open file " + familyName +": " + e,e);
            return;
        }catch (InvalidFormatException e) {
            log.error(e,e);
            return;
        }
        // Here the plain DefaultForwardBackward is timed, without the null model or the log-odds
        // wrapper.
        ForwardBackward fb = new DefaultForwardBackward( hm,trans);

        int[] observation ;
        StateSequenceScore seqScore;
           // Each Timer is started and stopped around one call per sequence and accumulates, so
           // the logged values are totals over all sequences scored.
           Timer fbTimer = new Timer();
           Timer otherTimer = new Timer();
        // Scores at most 50 sequences, or all of them if the file holds fewer.
        for ( int i=0; i < 50 && i < sData.size(); i++) {
            String seqString = sData.getSequence( i ).seqString();
            observation = FragUtils.createObservation( seqString );
            fbTimer.start();
            seqScore = fb.bestStateSequence(observation );
            fbTimer.stop();
            otherTimer.start();
            P7Trace trace = otherMethod.doAlign(seqString);
            otherTimer.stop();
        }
        log.debug("A: "+fbTimer +", B: " +otherTimer);

    }
    /**
     * Changes hm in place: cTrans and nTrans each get new sufficient statistics with weight 1.0 on
     * value 0.0 and weight 0.0 on value 1.0.
     */
    private void removeEndLoops(HmmerModel hm) {
        SufficientStatistics ss = hm.cTrans.getNewSS();
        ss.addValue(0.0, 1.0);
        ss.addValue(1.0, 0.0);
        hm.cTrans.setSufficientStats(ss);

        ss = hm.nTrans.getNewSS();
        ss.addValue(0.0, 1.0);
        ss.addValue(1.0, 0.0);
        hm.nTrans.setSufficientStats(ss);
    }
    /**
     * Loads files named prefix-0.profile through prefix-(number - 1).profile. Any exception while
     * reading one logs and returns null, not a partly filled array.
     */
    private Hmm[] readProfiles(String prefix, int number) {
        try {
            Hmm[] profiles = new Hmm[number];
            for (int i =0; i < number; i++) {
                profiles[i] = new Hmm();
                profiles[i].read(prefix + "-" + i +".profile");
            }
            return profiles;
        } catch ( Exception e) {
            log.error(e,e);
        }
        return null;
    }
    public void testPmmStates() {
        String familyName = "family_sets/hard-PF01037.12-7.profile";


        ModelParameters hm = null;
        Transitions trans =null;
        int numObservations = 5;

        try {
            // The model read here is replaced on the next line by a SimpleModel over a 20-entry
            // CPT. The read only decides whether an IOException ends the method early.
            hm = HmmerIO.read( new FileInputStream(familyName) );
            hm = new SimpleModel(SyntheticDataSource.createCPT(20), 0.9);
            trans = new SimpleTrans();
        } catch ( IOException e) {
            log.error("failed to open file " + familyName +": " + e,e);
            return;
        }

        
        // Must run before any PmmState is built or getNumStates is called, because it fixes the
        // size of the state index space used by all the arrays below.
        PmmState.setMaxValues( numObservations+1,hm.numSections(),hm.numSubStates());
        
        // Indexed by state index, then by the state tuple's fourth element. That element must be 0
        // or 1, and each slot holds the last tuple stored for it.
        int[][][] fStateStorage = new int[ PmmState.getNumStates() ][2][];
        int[][][] bStateStorage = new int[ PmmState.getNumStates() ][2][];
        DoubleMatrix1D forwardStates = new SparseDoubleMatrix1D( PmmState.getNumStates() );
        DoubleMatrix1D backwardStates = new SparseDoubleMatrix1D( PmmState.getNumStates() );
        // get some states to start looking for all initial and terminal states
        for (int[] l : trans.getInitialStates(numObservations)) {
            int index = new PmmState(l).getIndex();
            forwardStates.set(index,1);
            fStateStorage[index][l[3]] = l;
        }
        for (int[] l : trans.getTerminalStates(numObservations) ) {
            int index = new PmmState(l).getIndex();
            backwardStates.set(index,1);
            bStateStorage[index][l[3]] = l;
        }
        log.debug( Arrays.deepToString(fStateStorage) );
        log.debug("got initial states");
        log.debug(forwardStates);

        int lastSize;
        IntArrayList indecies = new IntArrayList();
        // Expands the forward set to a fixed point. Each pass takes a snapshot of the nonzero
        // indices, adds every next state of both stored tuples, and repeats while the count grew.
        // For example, counts 10, 14, 14 stop after the third pass.
        do {
            lastSize = forwardStates.cardinality();
            forwardStates.getNonZeros(indecies,null);
            for (int i=0; i < indecies.size(); i++ ) {
                if ( (fStateStorage[indecies.get(i)][0]) != null) {
                    // get all next states
                    for ( int[] l : trans.getNextStates( fStateStorage[indecies.get(i)][0],numObservations )) {
                        PmmState nextState = new PmmState( l );
                        forwardStates.set( nextState.getIndex(),1);
                        fStateStorage[nextState.getIndex()][l[3]] = l;
                    }
                }
                if ( (fStateStorage[indecies.get(i)][1]) != null) {
                    for ( int[] l : trans.getNextStates( fStateStorage[indecies.get(i)][1],numObservations )) {
                        PmmState nextState = new PmmState( l );
                        forwardStates.set( nextState.getIndex(),1);
                        fStateStorage[nextState.getIndex()][l[3]] = l;
                    }
                }
            }
        }while ( lastSize < forwardStates.cardinality() );
        log.debug("number of forward states: " + forwardStates.cardinality());
        // The same fixed-point expansion over predecessor states, growing the set reachable
        // backward from the terminal states.
        do {
            lastSize = backwardStates.cardinality();
            backwardStates.getNonZeros(indecies,null);
            for (int i=0; i < indecies.size(); i++ ) {
                if ( (bStateStorage[indecies.get(i)][0]) != null) {
                    for ( int[] l : trans.getPreviousStates( bStateStorage[indecies.get(i)][0] )) {
                        int index = new PmmState( l ).getIndex();
                        backwardStates.set( index,1);
                        bStateStorage[index][l[3]] = l;
                    }
                }
                if ( (bStateStorage[indecies.get(i)][1]) != null) {
                    for ( int[] l : trans.getPreviousStates( bStateStorage[indecies.get(i)][1] )) {
                        int index = new PmmState( l ).getIndex();
                        backwardStates.set( index,1);
                        bStateStorage[index][l[3]] = l;
                    }
                }
            }
        }while ( lastSize < backwardStates.cardinality() );
        log.debug("number of backward states: " + backwardStates.cardinality());

        
        // Rows 0 to 2 hold the motif state, section and position decoded from each index. They
        // serve as column labels for the reachability vectors logged next.
        DoubleMatrix2D titles = new DenseDoubleMatrix2D(3,PmmState.getNumStates());
        for (int i=0; i < PmmState.getNumStates(); i++) {
            PmmState state = new PmmState(i);
            titles.set(0,i,state.getMotifState());
            titles.set(1,i,state.getSection());
            titles.set(2,i,state.getPosition());
        }
        log.debug(titles);
        log.debug(DoubleFactory2D.dense.appendRows(titles, DoubleFactory2D.dense.make(forwardStates.toArray(),1)));
        log.debug(DoubleFactory2D.dense.appendRows(DoubleFactory2D.dense.make(backwardStates.toArray(),1),titles));
        // Logs whether every state reachable from the start is also able to reach a terminal
        // state, and the reverse, by comparing the two 0/1 vectors.
        log.debug("equal ? " + forwardStates.equals(backwardStates));
    }
}
