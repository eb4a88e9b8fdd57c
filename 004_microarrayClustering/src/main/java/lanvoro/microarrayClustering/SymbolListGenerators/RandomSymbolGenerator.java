/*
 * Builds random symbol lists over a BioJava FiniteAlphabet. Each symbol is mapped to the first
 * character of its default tokenization, characters are drawn by index from a Distribution, and
 * the resulting string is wrapped in a StringSymbolList. The constructor fills the token table
 * once, and every genSymbols call reads it.
 */
package lanvoro.microarrayClustering.SymbolListGenerators;

import java.util.Iterator;

import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.UniVarCPT;
import lanvoro.microarrayClustering.ConsistantAlphabetIndex;
import lanvoro.microarrayClustering.StringSymbolList;

import org.apache.log4j.Logger;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.AlphabetIndex;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

public class RandomSymbolGenerator  implements SymbolListGenerator {
    private static final Logger log= Logger.getLogger(RandomSymbolGenerator.class);
    FiniteAlphabet alphabet;
    char[] tokens;
    public RandomSymbolGenerator(FiniteAlphabet alphabet){
        this.alphabet=alphabet;
        // tokens is indexed by the position ConsistantAlphabetIndex gives each symbol, so a sample
        // k picks tokens[k]; only the first character of a longer token is kept.
        tokens=new char[alphabet.size()];
        try {
            SymbolTokenization st= alphabet.getTokenization("default");
            AlphabetIndex alphaIndex = new ConsistantAlphabetIndex(alphabet);
            for(Iterator itr=alphabet.iterator(); itr.hasNext();){
                Symbol symbol=(Symbol)itr.next();
                tokens[alphaIndex.indexForSymbol(symbol)]=st.tokenizeSymbol(symbol).charAt(0);
            }
        } catch (BioException e) {
            // Unfilled tokens would make invalid sequences, so the generator is not built.
            log.error("failed to process alphabet: "+e,e);
            throw new IllegalArgumentException("alphabet without usable tokens: "+alphabet.getName(), e);
        }
    }

    public SymbolList genSymbols(int length) {
        // The default source is a UniVarCPT sized to the alphabet.
        return genSymbols(length, new UniVarCPT(tokens.length,1.0));
    }

    public SymbolList genSymbols(int length, Distribution distro) {
        StringBuilder sb=new StringBuilder(length);
        // Each sample is cast to int and used as an index, so the distribution must yield values
        // from 0 to tokens.length-1; length 0 gives an empty list.
        for(int i=0; i<length; i++)
            sb.append( tokens[(int)distro.getSample()]);
        return new StringSymbolList(alphabet, sb.toString());
    }
    public FiniteAlphabet getAlphabet(){
        return alphabet;
    }
}
