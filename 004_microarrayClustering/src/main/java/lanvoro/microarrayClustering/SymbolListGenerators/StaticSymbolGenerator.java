/*
 * Hands out a fixed list of sequences in rotation, one per genSymbols call, each cut to at most
 * the requested length. The counter currentIndex holds the rotation position, and the distribution
 * overload ignores its distribution.
 */
package lanvoro.microarrayClustering.SymbolListGenerators;

import lanvoro.libbn.distributions.Distribution;
import lanvoro.microarrayClustering.StringSymbolList;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.SymbolList;

public class StaticSymbolGenerator implements SymbolListGenerator {
    private static final Logger log=Logger.getLogger(StaticSymbolGenerator.class);
    String[] sequences={"tgtctta","atggtcgccg","aagcaac","ccttcac","gaggaga",
            "tctaagg","tgacaag","atagaa","taggaagtctaac","actcccggcg"};
    FiniteAlphabet alphabet=DNATools.getDNA();
    int currentIndex=0;
    public StaticSymbolGenerator(){

    }
    public StaticSymbolGenerator(FiniteAlphabet alphabet, String... sequences){
        this.alphabet=alphabet;
        this.sequences=sequences;
    }
    public SymbolList genSymbols(int length) {
        // Folding the counter back once it passes 10000 stops it growing without bound and keeps
        // the rotation position: with 10 sequences, 10001 becomes 1.
        if(currentIndex>10000)
            currentIndex%=sequences.length;
        String seq=sequences[(currentIndex++)%sequences.length];

        return new StringSymbolList(alphabet,
                seq.substring(0, Math.min(length, seq.length())));
    }

    public SymbolList genSymbols(int length, Distribution distro) {
        return genSymbols(length);
    }

    public FiniteAlphabet getAlphabet() {
       return alphabet;
    }
}
