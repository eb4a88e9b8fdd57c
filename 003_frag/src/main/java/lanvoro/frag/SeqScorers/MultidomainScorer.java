/*
 * Aligns the sequence to each profile in turn with doAlign, keeps the match coordinates from each
 * trace, and sums the trace scores. Unlike the substring scorers, it adds no length-based penalty.
 * An empty profile array gives no locations and a negative infinity score.
 */
package lanvoro.frag.SeqScorers;

import edu.ucf.cs.hmm.visualizer.Hmm;
import edu.ucf.cs.hmm.visualizer.P7Trace;

import java.util.Arrays;

import lanvoro.frag.FragUtils;
import lanvoro.frag.LocationSet;

import org.apache.log4j.Logger;

public class MultidomainScorer implements SeqScorer{
    private static final Logger log = Logger.getLogger(MultidomainScorer.class);
    
    Hmm[] profiles;

    public MultidomainScorer(Hmm[] profiles){
        this.profiles = profiles;
    }

    public LocationSet score(String sequence){
        if (profiles.length == 0){
            log.warn("no profiles given");
            return new LocationSet(Double.NEGATIVE_INFINITY, new int[0][]);
        }

        double score = 0;
        double [] profileScores = new double[profiles.length];
        int [][]locations = new int[profiles.length][];

        for(int i = 0; i < profiles.length; i++){
            // A profile with one state or fewer is only warned about and is still aligned.
            if (profiles[i].M <= 1){
                log.warn("profile has only " + profiles[i].M + " states");
            }            
            P7Trace tr = profiles[i].doAlign(sequence);
            locations[i] = FragUtils.getMatchCoords(tr);
       
            // A start at or past the sequence end is logged with the state path dump. The location
            // is still kept and its score still counted.
            if (locations[i][0] >= sequence.length()){
                log.error("invalid location " + Arrays.toString(locations[i]) +
                      ", seq length is " + sequence.length()
                      + " profile " + i + ", length " + profiles[i].M);
                log.error(FragUtils.dumpStatePath(tr));
            }
          
            profileScores[i] = tr.score;
            score += profileScores[i];
        }

        
        return new LocationSet(score, locations);
    }

}
