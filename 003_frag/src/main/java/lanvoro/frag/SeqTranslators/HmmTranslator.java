/*
 * Turns a biojava symbol list into the int array that the HMM code expects: it upper-cases the
 * sequence string and replaces each letter with its index in a fixed alphabet.
 */
package lanvoro.frag.SeqTranslators;

import lanvoro.microarrayClustering.SeqTranslator;

import org.apache.log4j.Logger;
import org.biojava.bio.symbol.SymbolList;

public class HmmTranslator implements SeqTranslator<int[]>{
  private final static Logger log = Logger.getLogger(HmmTranslator.class);

  private static final String alphabet = "ACDEFGHIKLMNPQRSTVWYUBZX";


  public int[] translate(SymbolList seq) {
    return DigitizeSequence(seq.seqString());
  }
  /**
   * Convert the alphabetic string <em>seq</em> to an int array.
   */
  public int[] DigitizeSequence(String seq) {
    seq = seq.toUpperCase();
    int[] dsq = new int[seq.length() + 2];

    // Both ends get alphabet.length() (24) as a marker, so "ac" becomes [24, 0, 1, 24], and any
    // letter outside the alphabet becomes -1.
    dsq[0] = dsq[seq.length() + 1] = alphabet.length();
    for(int i = 1; i <= seq.length(); i++)
      dsq[i] = alphabet.indexOf(seq.charAt(i - 1));
    return dsq;
  }

}
