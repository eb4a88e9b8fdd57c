/*
 * Loads FASTA records into parallel lists of keys and BioJava symbol lists, with a map from key to
 * position so callers can go from a name to an index. Both the file constructors and the array
 * constructor add records only through add, which keeps the three collections in step. The window
 * constructor skips records before first and stops reading once first+count records have been
 * seen. symbolProbabilties counts every stored symbol into frequencies ordered by
 * AlphabetIndecies.
 */
package lanvoro.microarrayClustering;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.biojava.bio.BioException;
import org.biojava.bio.symbol.AlphabetIndex;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.SymbolList;

/**
 * Sequences read from a FASTA file, in file order, each under its key (the first word of its
 * header line). A sequence that the alphabet cannot parse is kept as an empty sequence.
 */
public class SequenceData
{
  private static final Logger log=Logger.getLogger(SequenceData.class);

  private final FiniteAlphabet alphabet;
  private final List<String> keys=new ArrayList<String>();
  private final List<SymbolList> sequences=new ArrayList<SymbolList>();
  /**
   * A repeated key keeps both entries in the lists, but the map then points to the later one.
   */
  private final Map<String, Integer> index=new HashMap<String, Integer>();

  public SequenceData(String fasta, FiniteAlphabet alphabet) throws IOException
  {
    this(fasta, alphabet, 0, Integer.MAX_VALUE);
  }

  /**
   * Only the records first..first+count-1 (0-based, in file order).
   */
  public SequenceData(String fasta, FiniteAlphabet alphabet, int first, int count) throws IOException
  {
    this.alphabet=alphabet;
    BufferedReader br=new BufferedReader(new FileReader(fasta));
    try
    {
      String line, key=null;
      StringBuilder seq=new StringBuilder();
      // The count of headers seen so far, -1 before the first; it is the 0-based number of the
      // record in progress.
      int record=-1;
      while ((line=br.readLine()) != null)
      {
        if (line.startsWith(">"))
        {
          // A record is stored only when the next header ends it, and only if it lies at or after
          // first.
          if (key != null && record >= first)
            add(key, seq.toString());
          record++;
          // The sum is taken in long so a count of Integer.MAX_VALUE cannot wrap: first=5 gives
          // 2147483652, where an int sum would turn negative and stop at the first header.
          if ((long)record >= (long)first+count)
            return;
          // The key is the first whitespace-separated word after '>', and the rest of the header
          // is dropped.
          String[] words=line.substring(1).trim().split("\\s+", 2);
          key=words[0];
          // Clearing here also drops any text that came before the first header.
          seq.setLength(0);
        }
        else
          seq.append(line.trim());
      }
      // The last record has no following header, so it is stored here at end of file, under the
      // same window rule.
      if (key != null && record >= first)
        add(key, seq.toString());
    }
    finally
    {
      // The reader is also closed on the early return from inside the loop.
      br.close();
    }
  }

  /** The given sequences, in the given order. */
  protected SequenceData(FiniteAlphabet alphabet, String[] names, String[] seqs)
  {
    this.alphabet=alphabet;
    for (int i=0; i < names.length; i++)
      add(names[i], seqs[i]);
  }

  private void add(String key, String seq)
  {
    SymbolList symbols;
    try
    {
      symbols=new SimpleSymbolList(alphabet.getTokenization("token"), seq);
    }
    catch (BioException e)
    {
      log.warn("sequence "+key+" cannot be read: "+e.getMessage());
      symbols=SymbolList.EMPTY_LIST;
    }
    // The position is taken before keys.add, so it equals the index the new entry receives.
    index.put(key, keys.size());
    keys.add(key);
    sequences.add(symbols);
  }

  public int size()
  {
    return sequences.size();
  }

  public SymbolList getSequence(int i)
  {
    return sequences.get(i);
  }

  /** @return the index of the sequence with this key, or -1 */
  public int indexOf(String key)
  {
    Integer i=index.get(key);
    return i == null ? -1 : i;
  }

  public List<String> getKeys()
  {
    // Callers get a read-only view of the key list.
    return Collections.unmodifiableList(keys);
  }

  public int getMaxLength()
  {
    int max=0;
    for (SymbolList s : sequences)
      max=Math.max(max, s.length());
    return max;
  }

  public FiniteAlphabet getAlphabet()
  {
    return alphabet;
  }

  public SymbolList[] getAllSequences()
  {
    return sequences.toArray(new SymbolList[sequences.size()]);
  }

  /**
   * @return the frequency of each symbol over all sequences, in the order of
   *         {@link AlphabetIndecies#getIndex}
   */
  public double[] symbolProbabilties()
  {
    AlphabetIndex alphaIndex=AlphabetIndecies.getIndex(alphabet);
    double[] counts=new double[alphabet.size()];
    double total=0;
    try
    {
      for (SymbolList s : sequences)
        for (int i=1; i <= s.length(); i++)
        {
          // Counts are placed in AlphabetIndecies order; a BioException from the lookup is
          // rethrown unchecked below.
          counts[alphaIndex.indexForSymbol(s.symbolAt(i))]++;
          total++;
        }
    }
    catch (BioException e)
    {
      throw new IllegalStateException(e);
    }
    for (int i=0; i < counts.length; i++)
      counts[i]=total > 0 ? counts[i]/total : 1.0/counts.length;
    return counts;
  }

  public String toString()
  {
    StringBuilder sb=new StringBuilder();
    for (int i=0; i < size(); i++)
      sb.append(">").append(keys.get(i)).append("\n").append(sequences.get(i).seqString()).append("\n");
    return sb.toString();
  }
}
