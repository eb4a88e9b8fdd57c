/*
 * Checks, each on a small hand-built case, the pieces the learning runs use: k-means assignment,
 * group membership, cluster revival, the synthetic data source, the global thread pool, motif
 * counting, and the promoter models' state predecessors, scoring, learning and decoding. Tests
 * that draw random numbers seed RandomSource first.
 */
package lanvoro.microarrayClustering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanvoro.libbn.RandomSource;
import lanvoro.libbn.distributions.UniVarCPT;
import lanvoro.libbn.structures.DataSet;
import lanvoro.libbn.structures.Variable;
import lanvoro.libbn.sufficientStats.DiscreteSS;
import lanvoro.microarrayClustering.clusterRefinement.SplitRefiner;
import lanvoro.microarrayClustering.clusters.KMeans;
import lanvoro.microarrayClustering.dataSources.SyntheticDataSource;
import lanvoro.microarrayClustering.motifSearch.MotifCounter;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmLearner;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmMotifModel;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmState;
import lanvoro.microarrayClustering.motifSearch.pmm.PromoterMarkovModel;
import lanvoro.microarrayClustering.parallel.GlobalThreadPool;
import lanvoro.microarrayClustering.structures.BinaryStructure;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.SymbolList;
import org.junit.Test;

/** The rules under the clustering and the motif models that the learning runs rest on. */
public class ModelRulesTest
{
  /**
   * Uniform probabilities over the four DNA symbols, used as the background of the motif models
   * below.
   */
  static final double[] even= { .25, .25, .25, .25 };

  @Test
  public void kMeansAssignsFractionalValuesToTheNearestCenter()
  {
    // From centres 0 and 1, 0.2 is nearer 0 and 0.9 is nearer 1, so each value ends alone in its
    // own cluster.
    double[][] clusters=KMeans.kmeans(Arrays.asList(0.2, 0.9), new double[] { 0.0, 1.0 }, 5);
    assertArrayEquals(new double[] { 0.2 }, clusters[0], 0);
    assertArrayEquals(new double[] { 0.9 }, clusters[1], 0);
  }

  @Test
  public void anEmptyGroupLeavesOutNoMember()
  {
    // clusters 0 and 2 relevant, cluster 1 in the default group: group 2 is empty
    BinaryStructure s=new BinaryStructure(Arrays.asList(0, 2), 1);
    // All three clusters are non-members of the empty group 2, while group 1 has two non-members.
    assertEquals(3, s.groupNonMembers(2).length);
    assertEquals(2, s.groupNonMembers(1).length);
  }

  @Test
  public void aDeadClusterIsRevivedAtMostMaxUpdatesTimes()
  {
    UniVarCPT clusters=new UniVarCPT(3, 0);
    // Counts of 50, 49 and 1 put cluster 2 at 1/100 = .01, under the .05 given to init.
    clusters.setSufficientStats(new DiscreteSS(new double[] { 50, 49, 1 }));
    SplitRefiner refiner=new SplitRefiner(1, 1);
    refiner.init(new Variable[0], 3, .05);
    refiner.refineClusters(clusters, new DataNode[0]);
    assertTrue(clusters.getProbability(2) > .05);
    // With the same counts a second time, the refiner leaves cluster 2 at .01.
    clusters.setSufficientStats(new DiscreteSS(new double[] { 50, 49, 1 }));
    refiner.refineClusters(clusters, new DataNode[0]);
    assertEquals(.01, clusters.getProbability(2), 1e-9);
  }

  @Test
  public void theSyntheticSourceFollowsItsSettings()
  {
    RandomSource.setSeed(3);
    // one discrete variable: one motif
    assertTrue(new SyntheticDataSource(20, 2, 1, 1).getData().size() > 0);

    SyntheticDataSource source=new SyntheticDataSource(100, 4, 1, 0);
    DataSet first=source.getData();
    // After a setting changes, getData returns a new data set rather than the one built before.
    source.setContinousVarMean(1000);
    assertNotSame(first, source.getData());
    // noise set after the first data: the last cluster takes its share
    source.setNoiseLevel(.5);
    // Half of the 100 records, give or take one, end up in cluster 3.
    assertEquals(50, source.getClustering().getCluster(3).size(), 1);
  }

  @Test
  public void theThreadPoolShrinks()
  {
    int before=GlobalThreadPool.getPool().getMaximumPoolSize();
    GlobalThreadPool.setNumParallel(8);
    GlobalThreadPool.setNumParallel(4);
    assertEquals(4, GlobalThreadPool.getPool().getMaximumPoolSize());
    assertEquals(4, GlobalThreadPool.getPool().getCorePoolSize());
    // The pool is global, so its earlier size is restored for the other tests.
    GlobalThreadPool.setNumParallel(before);
  }

  @Test
  public void motifCountsFollowTheLabelsOfTheTree() throws Exception
  {
    SymbolList a=DNATools.createDNA("acgtacgtac"), b=DNATools.createDNA("ttacgtacaa");
    MotifCounter counter=new MotifCounter(DNATools.getDNA(), new org.biojava.bio.symbol.Symbol[][][] {
        { symbols(a) }, { symbols(b) } });
    Map<Integer, Integer> twice=new HashMap<Integer, Integer>();
    twice.put(0, 2);
    twice.put(1, 1);
    // Maps sequence index to count. acgtac starts at positions 1 and 5 of a, where the two copies
    // overlap, and at position 3 of b.
    assertEquals(twice, counter.numOccurances(DNATools.createDNA("acgtac")));
    // cgtacg occurs only in a, so the map has one entry.
    assertEquals(1, counter.numOccurances(DNATools.createDNA("cgtacg")).size());
    assertTrue(counter.numOccurances(DNATools.createDNA("gggggg")).isEmpty());
  }

  static org.biojava.bio.symbol.Symbol[] symbols(SymbolList list)
  {
    List<org.biojava.bio.symbol.Symbol> s=new ArrayList<org.biojava.bio.symbol.Symbol>();
    // BioJava symbol lists count from 1, so the loop runs from 1 to length inclusive.
    for (int i=1; i <= list.length(); i++)
      s.add(list.symbolAt(i));
    return s.toArray(new org.biojava.bio.symbol.Symbol[0]);
  }

  @Test
  public void aBackgroundStateFollowsTheLowestPositionOfTheMotifBefore()
  {
    PmmState.setMaxValues(10, 5, 3);
    boolean found=false;
    // Every state returned for {1, 2, 0} has 0 as its first component, and {0, 1, 0} must be among
    // them.
    for (int[] state : PmmState.getPreviousStates(new int[] { 1, 2, 0 }))
    {
      assertTrue(Arrays.toString(state), state[0] < 1);
      found|=Arrays.equals(new int[] { 0, 1, 0 }, state);
    }
    assertTrue(found);
  }

  @Test
  public void theMotifLearnerRunsAfterScoringAndTracesBackFromTheLastBackground() throws Exception
  {
    RandomSource.setSeed(5);
    int[][] obs=PmmMotifModel.createObservations(new SymbolList[] { DNATools.createDNA("acgtttgacaggatcgatgcaaatcg"),
        DNATools.createDNA("ttgacagcgcgatatcgtagctacgtg") });
    PromoterMarkovModel one=new PmmMotifModel(1, 4, 1, even, 30).getHmm(0);
    PmmLearner learner=new PmmLearner();
    // A scoring call on the first observation comes before iterate runs on both observations, each
    // weighted 1.
    learner.lnProbability(one, obs[0]);
    assertTrue(learner.iterate(one, obs, new double[] { 1, 1 }) < 0);

    PromoterMarkovModel two=new PmmMotifModel(2, 4, 1, even, 30).getHmm(0);
    int[][] path=new PmmLearner().bestStateSequence(two, obs[0]);
    // In the two-motif model's best path, the second component of the last step must be 4.
    assertEquals(4, path[path.length-1][1]);
  }

  @Test(expected=IllegalArgumentException.class)
  public void anAmbiguousSymbolIsNoObservation() throws Exception
  {
    // 'n' is not one of the four bases, so it cannot become an observation.
    PmmMotifModel.createObservations(new SymbolList[] { DNATools.createDNA("acgnt") });
  }

  @Test
  public void newBackgroundProbabilitiesScoreTheSameArrayAgain()
  {
    PromoterMarkovModel pmm=new PmmMotifModel(1, 4, 1, even, 30).getHmm(0);
    int[] obs= { 0, 1, 2, 3 };
    // Positions 0 to 3 inclusive cover four symbols at .25 each, giving 4 ln .25.
    assertEquals(4*Math.log(.25), pmm.getObservationLogProb(obs, 0, 3), 1e-9);
    pmm.setBackgroundProbabilities(new double[] { .7, .1, .1, .1 });
    // With the new background, the same array scores ln .7 for symbol 0 plus ln .1 for each of the
    // other three, so the change shows without rebuilding the model.
    assertEquals(Math.log(.7)+3*Math.log(.1), pmm.getObservationLogProb(obs, 0, 3), 1e-9);
  }
}
