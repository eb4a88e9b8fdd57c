/*
 * Shared contract for the scorers: turn one sequence into a LocationSet holding a score and one
 * location per profile.
 */
package lanvoro.frag.SeqScorers;

import lanvoro.frag.LocationSet;

public interface SeqScorer {
    public LocationSet score(String sequence);
}
