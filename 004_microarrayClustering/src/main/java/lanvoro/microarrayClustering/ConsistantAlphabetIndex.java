/*
 * Numbers the symbols of a finite alphabet 0 to size-1 by sorting them by name, so the numbering
 * depends only on symbol names and not on the alphabet's iteration order.
 */
package lanvoro.microarrayClustering;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.biojava.bio.symbol.AlphabetIndex;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.Symbol;
import org.biojava.utils.AbstractChangeable;

/**
 * This class is just like the SimpleAlphabetIndex, except that duplicate
 * alphabets will result in the same symbol->int mapping.
 *
 */
public class ConsistantAlphabetIndex
        extends AbstractChangeable
        implements AlphabetIndex{

    private static final Logger log =
            Logger.getLogger(ConsistantAlphabetIndex.class);

    FiniteAlphabet alpha;
    Symbol[] symbols;
    /**
     * Orders symbols by name. Both the sort and the lookups use it, so a symbol is found by its
     * name alone, and any symbol with a matching name gets that index.
     */
    Comparator<Symbol> symbolComp =
            new Comparator<Symbol>(){
        public int compare(Symbol o1, Symbol o2){
            return o1.getName().compareTo(o2.getName());
        }
    };

    public ConsistantAlphabetIndex(FiniteAlphabet alpha){
        this.alpha = alpha;
        symbols = new Symbol[alpha.size()];

        int count=0;
        for(Iterator i = alpha.iterator(); i.hasNext();)
            symbols[count++] = (Symbol)i.next();
        Arrays.sort(symbols,symbolComp);
    }


    public FiniteAlphabet getAlphabet(){ return alpha; }
    public int indexForSymbol(Symbol s)
            throws IllegalSymbolException{
        // A negative binarySearch result means no symbol with that name is in the sorted array.
        int index = Arrays.binarySearch(symbols,s,symbolComp);
        if(index >=0)
            return index;

        throw new IllegalSymbolException("symbol not found in index: " + s.getName());
    }
    public Symbol symbolForIndex(int i)
            throws IndexOutOfBoundsException{
       // An index outside 0 to size-1 raises ArrayIndexOutOfBoundsException.
       return symbols[i];
    }
}
