/*
 * Parses a string with the alphabet's "token" tokenization into a SimpleSymbolList. A parse
 * failure becomes an IllegalArgumentException that names the alphabet and the input, so callers
 * need not handle BioException.
 */
package lanvoro.microarrayClustering;

import org.biojava.bio.BioException;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.SymbolList;

/**
 * A symbol list parsed from a string with the alphabet's "token" tokenization.
 */
public class StringSymbolList extends SimpleSymbolList
{
  public StringSymbolList(FiniteAlphabet alphabet, String symbols)
  {
    super(parse(alphabet, symbols));
  }

  /**
   * parse is static so it can run inside the super(...) argument, before the object exists.
   */
  private static SymbolList parse(FiniteAlphabet alphabet, String symbols)
  {
    try
    {
      return new SimpleSymbolList(alphabet.getTokenization("token"), symbols);
    }
    catch (BioException e)
    {
      throw new IllegalArgumentException("not a sequence of "+alphabet.getName()+": "+symbols, e);
    }
  }
}
