/*
 * Hands out one shared ConsistantAlphabetIndex for each FiniteAlphabet and caches it in a static
 * map, so repeated lookups with an equal alphabet return the same index object.
 */
package lanvoro.microarrayClustering;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.biojava.bio.symbol.AlphabetIndex;
import org.biojava.bio.symbol.FiniteAlphabet;

public class AlphabetIndecies {
    private static final Logger log =
            Logger.getLogger(AlphabetIndecies.class);

    private static Map<FiniteAlphabet, AlphabetIndex> index =
            new HashMap<FiniteAlphabet, AlphabetIndex>();
    private AlphabetIndecies(){}
    public static AlphabetIndex getIndex(FiniteAlphabet alphabet){
        AlphabetIndex ai = index.get(alphabet);
        // The first request for an alphabet builds and stores its index, and later calls with an
        // equal key skip construction.
        if( ai == null){
            ai = new ConsistantAlphabetIndex(alphabet);
            index.put(alphabet, ai);
        }
        return ai;
    }
}
