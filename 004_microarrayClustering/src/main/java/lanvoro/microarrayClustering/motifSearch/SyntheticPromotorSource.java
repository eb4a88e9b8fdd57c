package lanvoro.microarrayClustering.motifSearch;

import java.util.HashMap;
import java.util.Map;

import lanvoro.libbn.RandomSource;
import lanvoro.libbn.dataSources.Record;
import lanvoro.microarrayClustering.SymbolListGenerators.RandomSymbolGenerator;
import lanvoro.microarrayClustering.SymbolListGenerators.SymbolListGenerator;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;

import org.biojava.bio.seq.DNATools;

/**
 * Generates a promoter for every record of a clustering, cluster by cluster: a random background
 * with each of the cluster's motifs planted near the cluster's position for that motif.
 * <ul>
 * <li>noise: the probability that a promoter gets no motifs at all;</li>
 * <li>location standard deviation: spread of the planted position around the cluster's;</li>
 * <li>mutations: when on, each planted copy undergoes up to <code>mutationCount</code> changes, each
 * a substitution, insertion or deletion with the given probabilities.</li>
 * </ul>
 * The data are generated on the first call of {@link #getSequenceData()} and kept.
 */
public class SyntheticPromotorSource implements PromotorSource
{
  private static final int MOTIF_LENGTH=8;
  private static final int DEFAULT_LENGTH=1000;

  private final int numMotifs, length;
  private final Clustering clustering;
  private int[][] motifPositions;
  private double noise=0.0, locationStddev=0.0;
  private boolean mutateMotifs=false;
  private double substitution=0.05, insertion=0.05, deletion=0.05;
  private int mutationCount=1;
  private SymbolListGenerator generator=new RandomSymbolGenerator(DNATools.getDNA());
  private PromotorData data;
  private final Map<String, int[]> realPositions=new HashMap<String, int[]>();

  public SyntheticPromotorSource(int numMotifs, Clustering clustering)
  {
    this(numMotifs, DEFAULT_LENGTH, clustering);
  }

  /** Motif m is placed at (m+1)/(numMotifs+1) of the length in every cluster. */
  public SyntheticPromotorSource(int numMotifs, int length, Clustering clustering)
  {
    this(numMotifs, length, clustering, null);
  }

  /** @param motifPositions the start of each motif, [cluster][motif] */
  public SyntheticPromotorSource(int numMotifs, int length, Clustering clustering, int[][] motifPositions)
  {
    this.numMotifs=numMotifs;
    this.length=length;
    this.clustering=clustering;
    this.motifPositions=motifPositions;
  }

  public void setNoise(double noise)
  {
    this.noise=noise;
  }

  public void setLocationStddev(double locationStddev)
  {
    this.locationStddev=locationStddev;
  }

  public void setMutateMotifs(boolean mutateMotifs)
  {
    this.mutateMotifs=mutateMotifs;
  }

  public void setMutationProbabilities(double substitution, double insertion, double deletion)
  {
    this.substitution=substitution;
    this.insertion=insertion;
    this.deletion=deletion;
  }

  public void setMutationCount(int mutationCount)
  {
    this.mutationCount=mutationCount;
  }

  public void setSymbolGenerator(SymbolListGenerator generator)
  {
    this.generator=generator;
  }

  /** @return per key the {start, length} of the first motif planted (0-based), null for none */
  public Map<String, int[]> getRealMotifPositions()
  {
    getSequenceData();
    return realPositions;
  }

  public PromotorData getSequenceData()
  {
    if (data == null)
      data=generate();
    return data;
  }

  private PromotorData generate()
  {
    int records=0;
    for (Cluster cluster : clustering)
      records+=cluster.size();
    String[] names=new String[records], seqs=new String[records];
    int r=0, c=0;
    for (Cluster cluster : clustering)
    {
      String[] motifs=new String[numMotifs];
      for (int m=0; m < numMotifs; m++)
        motifs[m]=generator.genSymbols(MOTIF_LENGTH).seqString();
      for (Record rec : cluster)
      {
        names[r]=rec.getKey().toString();
        StringBuilder seq=new StringBuilder(generator.genSymbols(length).seqString());
        int[] first=null;
        if (RandomSource.nextDouble() >= noise)
          for (int m=0; m < numMotifs; m++)
          {
            String motif=mutateMotifs ? mutate(motifs[m]) : motifs[m];
            int centre=motifPositions != null ? motifPositions[c][m] : (m+1)*length/(numMotifs+1);
            int start=(int)Math.round(centre+locationStddev*RandomSource.nextGaussian());
            start=Math.max(0, Math.min(length-motif.length(), start));
            seq.replace(start, start+motif.length(), motif);
            if (first == null)
              first=new int[] { start, motif.length() };
          }
        realPositions.put(names[r], first);
        seqs[r++]=seq.toString();
      }
      c++;
    }
    return new PromotorData(generator.getAlphabet(), names, seqs);
  }

  private String mutate(String motif)
  {
    StringBuilder sb=new StringBuilder(motif);
    for (int i=0; i < mutationCount; i++)
    {
      double u=RandomSource.nextDouble();
      String symbol=generator.genSymbols(1).seqString();
      int pos=RandomSource.nextInt(sb.length());
      if (u < substitution)
        sb.replace(pos, pos+1, symbol);
      else if (u < substitution+insertion)
        sb.insert(pos, symbol);
      else if (u < substitution+insertion+deletion && sb.length() > 1)
        sb.deleteCharAt(pos);
    }
    return sb.toString();
  }
}
