/*
 * Converts a biojava SymbolList into a value of type T.
 */
package lanvoro.microarrayClustering;

import org.biojava.bio.symbol.SymbolList;

public interface SeqTranslator<T> {

    public T translate(SymbolList sequence);
}
