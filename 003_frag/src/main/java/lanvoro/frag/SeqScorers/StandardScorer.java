/*
 * Aligns the sequence to a single profile and returns the trace score with one location, the match
 * coordinates of that alignment.
 */
package lanvoro.frag.SeqScorers;

import edu.ucf.cs.hmm.visualizer.Hmm;
import edu.ucf.cs.hmm.visualizer.P7Trace;

import lanvoro.frag.FragUtils;
import lanvoro.frag.LocationSet;

import org.apache.log4j.Logger;

public class StandardScorer implements SeqScorer{
    private static final Logger log = Logger.getLogger(StandardScorer.class);

    Hmm profile;
    public StandardScorer(Hmm profile){
        this.profile = profile;
    }

    public LocationSet score(String seq) {
        P7Trace tr = profile.doAlign(seq);
        int[] location = FragUtils.getMatchCoords(tr);
        return new LocationSet(tr.score, new int[][]{location});
    }

}
