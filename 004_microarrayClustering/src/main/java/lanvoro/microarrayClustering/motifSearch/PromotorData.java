package lanvoro.microarrayClustering.motifSearch;

import java.io.IOException;

import lanvoro.microarrayClustering.SequenceData;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.SymbolList;

/**
 * Promoter sequences (DNA), one per data record, with motif occurrence counts.
 */
public class PromotorData extends SequenceData
{
  public PromotorData(String fasta) throws IOException
  {
    super(fasta, DNATools.getDNA());
  }

  public PromotorData(String[] names, String[] seqs)
  {
    this(DNATools.getDNA(), names, seqs);
  }

  PromotorData(FiniteAlphabet alphabet, String[] names, String[] seqs)
  {
    super(alphabet, names, seqs);
  }

  /** Occurrences of the motif in each sequence, overlapping ones included, in index order. */
  public short[] numOccurances(SymbolList motif)
  {
    short[] counts=new short[size()];
    for (int i=0; i < counts.length; i++)
      counts[i]=numOccurances(i, motif);
    return counts;
  }

  public short numOccurances(int index, SymbolList motif)
  {
    String seq=getSequence(index).seqString(), m=motif.seqString();
    short count=0;
    if (m.isEmpty())
      return count;
    for (int pos=seq.indexOf(m); pos >= 0; pos=seq.indexOf(m, pos+1))
      count++;
    return count;
  }

  /** Symbols start..end (1-based, both included) of sequence <code>index</code>. */
  public SymbolList getSubset(int index, int start, int end)
  {
    return getSequence(index).subList(start, end);
  }
}
