/*
 * Produces a SymbolList of a requested length over a fixed alphabet; an overload takes a
 * Distribution that implementations may use.
 */
package lanvoro.microarrayClustering.SymbolListGenerators;

import lanvoro.libbn.distributions.Distribution;

import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.SymbolList;

public interface SymbolListGenerator{
    public SymbolList genSymbols(int length);
    public SymbolList genSymbols(int length, Distribution distro);
    public FiniteAlphabet getAlphabet();

}
