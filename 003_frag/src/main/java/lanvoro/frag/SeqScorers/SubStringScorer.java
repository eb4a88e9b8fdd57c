/*
 * Scores a sequence against several profiles, aligning each against its digitized sequence in one
 * shared work matrix. The total is the sum of trace scores, minus FragUtils.log2 of the sequence
 * length once per profile, plus a fixed offset once per profile. Each location holds the match
 * start, the second coordinate and the score times 1000, and an empty profile array yields an
 * empty set scored negative infinity.
 */
package lanvoro.frag.SeqScorers;

import edu.ucf.cs.hmm.visualizer.DPMatrix;
import edu.ucf.cs.hmm.visualizer.Hmm;
import edu.ucf.cs.hmm.visualizer.P7Trace;

import lanvoro.frag.FragUtils;
import lanvoro.frag.LocationSet;

import org.apache.log4j.Logger;

public class SubStringScorer implements SeqScorer{
    private static final Logger log = Logger.getLogger(SubStringScorer.class);
    
    Hmm[] profiles;
    DPMatrix workSpace = null;

    static final double[][]intervals = {{0,.5},{.5,1},{.33,.66}};
    int endLength;
    int startLength;

    public SubStringScorer(Hmm[] profiles){
        // Defaults: start length 14, end length 20.
        this(profiles, 14, 20);
    }
    public SubStringScorer(Hmm[] profiles, int startLength, int endLength){
        this.profiles = profiles;
        this.startLength = startLength;
        this.endLength = endLength;
        if (profiles.length > 0)
            workSpace = profiles[0].getNewPlan7Matrix();//reuse work space
    }

    public final LocationSet score(String sequence){
        if (profiles.length == 0){
            log.warn("no profiles given");
            return new LocationSet(Double.NEGATIVE_INFINITY, new int[0][]);
        }

        double score = 0;
        double [] profileScores = new double[profiles.length];
        int [][]locations = new int[profiles.length][];
        final double offset = 16.96072;
        for(int i = 0; i < profiles.length; i++){
            try{
            double []result = bestScore2(sequence, profiles[i]);
            profileScores[i] = result[2];
            // Coordinates come back as doubles and are cast back. The score is scaled by 1000 and
            // truncated.
            locations[i] = new int[]{(int)result[0], (int)result[1], (int)(result[2]*1000)};
            }catch(RuntimeException e){
                log.error("error on profile " + i, e);
                // Rethrown after logging which profile failed.
                throw e;
            }
            score += profileScores[i];
        }
        
        // add in additional location score
        double locationScore = -1 * profiles.length * FragUtils.log2(sequence.length());
        score += locationScore;
        // With two profiles, this adds 2×16.96072=33.92144.
        score += offset * profiles.length;
        
        return new LocationSet(score, locations);
    }

    /**
     * Packs the match coordinates and the trace score into one array so the caller gets all three
     * from a single alignment.
     */
    private double[] bestScore2(String sequence, Hmm profile){
        P7Trace wholeTr = profile.doAlign(profile.DigitizeSequence(sequence),
                                          workSpace);
        int[] wholeLocation = FragUtils.getMatchCoords(wholeTr);
       
        return new double[]{wholeLocation[0],
                            wholeLocation[1],
                            wholeTr.score};
    }

}
