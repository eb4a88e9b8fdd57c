/*
 * Scores a sequence against every profile HMM, using a forward-backward object per profile to find
 * the best state path and where that profile lands. The total sums each profile's best-path score,
 * then subtracts, once per profile, FragUtils.log2 of the sequence length. Each location is the
 * two range values from the path plus the score times 1000. An empty profile array or a sequence
 * that yields no observations gives an empty set scored negative infinity.
 */
package lanvoro.frag.SeqScorers;

import lanvoro.frag.FragUtils;
import lanvoro.frag.LocationSet;
import lanvoro.libbn.markovModels.DefaultForwardBackward;
import lanvoro.libbn.markovModels.ForwardBackward;
import lanvoro.libbn.markovModels.HiddenMarkovModel;
import lanvoro.libbn.markovModels.MarkovModelUtils;
import lanvoro.libbn.markovModels.StateSequenceScore;

import org.apache.log4j.Logger;

public class FastSubStringScorer implements SeqScorer{
    private static final Logger log = Logger.getLogger(FastSubStringScorer.class);
    
    HiddenMarkovModel[] profiles;
    ForwardBackward[] fbs;

    public FastSubStringScorer(HiddenMarkovModel[] profiles){
        this.profiles = profiles;

        // Built once per profile here and reused on every score call.
        fbs = new ForwardBackward[profiles.length];
        for(int i = 0; i < fbs.length; i++)
            fbs[i] = new DefaultForwardBackward(profiles[i]);
    }

    public LocationSet score(String seq){
        if (profiles.length == 0){
            log.warn("no profiles given");
            return new LocationSet(Double.NEGATIVE_INFINITY, new int[0][]);
        }

        double score = 0;
        double profileScores[] = new double[profiles.length];
        int[][]locations = new int[profiles.length][];
        int[]observations = FragUtils.createObservation(seq);
        
        // A null observation array ends scoring of this sequence. The log message ties this case
        // to wildcards.
        if (observations == null){// skip any strange sequences
            log.warn("skipping sequence with wildcards");
            return new LocationSet(Double.NEGATIVE_INFINITY, new int[0][]);
        }

        for(int i = 0; i < profiles.length; i++){
            try{
            StateSequenceScore seqScore = fbs[i].bestStateSequence(observations);

            // Reduces the best state path to a range whose first two values become the location.
            int location [] = MarkovModelUtils.extractRange(seqScore.getStateSequence());
            
            profileScores[i] = seqScore.getScore();
            // The score is scaled by 1000 and truncated to an int, so -12.3456 is stored as
            // -12345.
            locations[i] = new int[]{location[0], location[1], (int)(seqScore.getScore()*1000)};
            }catch(RuntimeException e){
                log.error("error on profile " + i + ",  sequence length: " + seq.length(), e);
                // Rethrown after logging the profile index and sequence length, so the caller
                // still sees the failure.
                throw e;
            }
            score += profileScores[i];
        }
        // add in additional location score
        double locationScore = -1 * profiles.length * FragUtils.log2(seq.length());
        score += locationScore;
     
        return new LocationSet(score, locations);
    }
}
