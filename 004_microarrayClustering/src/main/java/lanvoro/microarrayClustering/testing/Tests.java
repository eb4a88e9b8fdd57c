/*
 * Drivers for manual experiments with the structure learner: each method builds or loads a data
 * source, configures a StructuralEMLearner (structure score, structure search, cluster adjustment,
 * number of restarts), runs it, and logs or writes the results. The single-dataset drivers call
 * the learner directly, while the multi-dataset comparisons hand anonymous TestRig.Test
 * implementations to a TestRig, which builds a fresh learner for each test in each round and
 * collects statistics. The only state shared between methods is the CPU_COUNT constant and, for
 * methods that call RandomSource.setSeed, the global random seed. All file paths are relative to
 * the working directory.
 */
package lanvoro.microarrayClustering.testing;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import lanvoro.libbn.RandomSource;
import lanvoro.libbn.structures.DataSet;
import lanvoro.microarrayClustering.Analyzer;
import lanvoro.microarrayClustering.Main;
import lanvoro.microarrayClustering.Utilities;
import lanvoro.microarrayClustering.clusters.MapClusteringMethod;
import lanvoro.microarrayClustering.dataSources.ClusteredDataSource;
import lanvoro.microarrayClustering.dataSources.CombinedDataSource;
import lanvoro.microarrayClustering.dataSources.KnownDataSource;
import lanvoro.microarrayClustering.dataSources.RandomizingDataSource;
import lanvoro.microarrayClustering.dataSources.SyntheticDataSource;
import lanvoro.microarrayClustering.learner.LearnMethod;
import lanvoro.microarrayClustering.learner.LearnerResult;
import lanvoro.microarrayClustering.learner.StructuralEMLearner;
import lanvoro.microarrayClustering.motifSearch.MotifActiveSet;
import lanvoro.microarrayClustering.motifSearch.PromotorData;
import lanvoro.microarrayClustering.structureScores.BICScore;
import lanvoro.microarrayClustering.structureScores.CSScore;
import lanvoro.microarrayClustering.structureSearches.ClusterSearch;
import lanvoro.microarrayClustering.structureSearches.ExhaustiveSearch;
import lanvoro.microarrayClustering.structureSearches.GreedySearch;
import lanvoro.microarrayClustering.structures.MultiGroupStructure;
import lanvoro.microarrayClustering.structures.Structure;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;

public class Tests {
  private static final Logger log = Logger.getLogger(Tests.class);
  /**
   * Passed as the parallelism argument to every learner, ClusterSearch and GreedySearch built here
   * that takes one, so runs use a single CPU.
   */
  private static final int CPU_COUNT = 1;

  public static void main(String arg[]){
    Tests t = new Tests();
    // main calls only syntheticTesting; none of the other drivers are called from it.
    t.syntheticTesting();
  }
  ///////// tests ///////////////
  public void dataSetTest(){
    String dataFile = "small_test/small_dataset.ds";
    String prefix = "small_test/small";

    // Used below as both the cluster count and the group count of the learner.
    int clusterCount = 101;

    try{
      DataSet ds = new DataSet(new FileInputStream(dataFile));
      // The fourth argument is the number of CPUs, here 4 rather than CPU_COUNT.
      StructuralEMLearner seml = new StructuralEMLearner(ds,clusterCount,clusterCount,4);
      seml.randomRestarts(1);
      LearnerResult result = seml.getResult();
      log.info("structure: "+result.getStructure());
      log.info("cluster distro: "+result.getClusterDistro());
      log.info("distros: "+result.getDataDistros());
      // Results are written as files sharing the prefix, and the clustering built from them goes
      // to prefix + ".clstr" on the next line.
      result.write(prefix);
      new MapClusteringMethod().buildClustering(ds,result).write(new FileOutputStream(prefix+".clstr"));
    }catch(IOException e){
      log.error(e);
    }

  }
  public void mixedDataTest(){
    try{
      // Seeding RandomSource before anything else is built makes its later random draws repeat
      // from run to run.
      RandomSource.setSeed(80086);

      KnownDataSource mixedData = new ClusteredDataSource("small_test/small_dataset.ds",
              "small_test/bayes_l-learned.clstr");
      // The number of clusters in the loaded clustering file sets both the cluster count and the
      // group count for the run.
      int totalClusterCount = mixedData.getClustering().size();
      log.debug("total cluster count: "+totalClusterCount);
      Utilities.logData(mixedData.getData());

      singleRun("exp1/bio-temp2",mixedData,totalClusterCount,totalClusterCount);

    }catch(IOException e){
      log.error(e,e);
    }
  }
  private void genMixedData() throws IOException{
      String dataFile = "small_test/small_dataset.ds";
      String clusterFile = "small_test/standard.clstr";
      int clusterCount = 5;
      int M = 300;
      int numCont = 571;
      int numDiscrete = 0;

      RandomSource.setSeed(226);
      // Loads the real data set together with its reference clustering under the name "orig".
      KnownDataSource realData = new ClusteredDataSource("orig",dataFile,clusterFile);

      SyntheticDataSource synthData = new SyntheticDataSource(M,clusterCount,numCont,numDiscrete);
      // Large standard deviation for the synthetic continuous variables, so their spread is on a
      // scale comparable to real expression values.
      synthData.setContinousVarStddev(3000.0);

      KnownDataSource singlesData = new ClusteredDataSource("single","singles.ds","singles.clstr");
      KnownDataSource randomizedSingles = new RandomizingDataSource(singlesData,RandomizingDataSource.NoiseType.GAUSSIAN);

      // mix the bio data with synthetic data
      KnownDataSource mixedData = new CombinedDataSource(realData,synthData);
      mixedData = new CombinedDataSource(realData,randomizedSingles);
      // Writes the combined data and its clustering into the mixed directory; an IOException from
      // either write propagates to the caller.
      mixedData.getData().write(new FileOutputStream("mixed/rand_singles_data.ds"));
      mixedData.getClustering().write(new FileOutputStream("mixed/rand_singles_data.clstr"));
  }
  public void bioTesting(){
    try{
      int clusterCount = 10;

      DataSet bioData = new DataSet(new FileInputStream("small_test/small_dataset.ds"));
      Utilities.logData(bioData);
      
      // The return value is not used, so this call matters only for what it does to bioData before
      // the learner is built on it.
      Utilities.normalizeContData(bioData);


      StructuralEMLearner seml = new StructuralEMLearner(bioData,clusterCount,clusterCount,1);
      // Unlike singleRun, cluster adjustment is turned on here.
      seml.setAdjustClusters(true);
      seml.randomRestarts(50);

      LearnerResult result = seml.getResult();
      log.info(result);
      log.info(new MapClusteringMethod().buildClustering(bioData,result));
      // Results are written under the normalized_runs prefix; any IOException from reading or
      // writing is logged in the catch below.
      Analyzer.writeResults("normalized_runs/bio_sh-sc",result,bioData);


    }catch(IOException e){
      log.error(e,e);
    }

  }
  public void syntheticTesting(){
    int clusterCount = 5;
    int M = 2000;
    int numCont = 10;
    int numDiscrete = 0;
    int groupCount = 6;
    
    // 2000 records, 5 clusters, 6 groups, 10 continuous and no discrete variables.
    SyntheticDataSource source = new SyntheticDataSource(M, clusterCount,groupCount,numCont, numDiscrete);

    source.setDiscreteClassCount(4);

    // The name "temp" means singleRun also writes result files and temp.ds.
    singleRun("temp",source, clusterCount,groupCount);

  }
  public void distroAnalyze(){
    String prefix = "single_run";
    LearnerResult distros;

    try{
      // Reads a previously written learner result back from the files sharing this prefix; a read
      // failure is logged and nothing is printed.
      distros = new LearnerResult(prefix);

      Main.printClusterVariances(distros);
    }catch(IOException e){
      log.error("error reading distros: "+e);
    }
  }
  /** make single run */
  public void singleRun(KnownDataSource source,int clusterCount,int groupCount){
    // Defaults the output name, so results are always written under "single_run".
    singleRun("single_run",source,clusterCount,groupCount);
  }
  /**
   * A null name runs and displays the learner but skips every file write.
   */
  public void singleRun(String name,KnownDataSource source, int clusterCount,int groupCount){
    StructuralEMLearner seml = new StructuralEMLearner(source.getData(),clusterCount,groupCount,CPU_COUNT);
    seml.setStructureScore(new BICScore() );
    // The structure search is given the same cluster and group counts as the learner.
    seml.setStructureSearch(new ClusterSearch(clusterCount,groupCount,CPU_COUNT));
    seml.setAdjustClusters(false);
    // Five random restarts; getResult afterwards returns what the learner holds after them.
    seml.randomRestarts(5);
    LearnerResult result = seml.getResult();
    // Results are displayed before writing, so they are still shown if a write fails.
    Analyzer.displayResults(result,source);
    if(name != null){
      try{
        Analyzer.writeResults(name,result,source);
        // The data learned from is saved next to the results as name + ".ds", so the run can be
        // repeated on the same records.
        source.getData().write(new FileOutputStream(name+".ds"));
      }catch(IOException e){
        log.error("error writing results: "+e);
      }
    }
  }
    /**
     * Generate testCount sets of data using
     * the given generator, and try to just the model on this data.
     * If the generator is a SyntheticDataSource, then compute information
     * about the fit.
     */
  public void multiDatasetTest(SyntheticDataSource source,int clusterCount,int testCount){
    multiDatasetTest("test",source,clusterCount,testCount);
  }
  /**
   * clusterCount is final because the anonymous Test below captures it.
   */
  public void multiDatasetTest(String name,SyntheticDataSource source,final int clusterCount,int testCount){
    
    // With the three-argument TestRig constructor the third argument is the group count, so
    // learners built by this rig get a group count equal to CPU_COUNT.
    TestRig tester = new TestRig(source,clusterCount,CPU_COUNT);
    // Each round draws fresh data from the source, so the testCount rounds measure the learner
    // over testCount different datasets.
    tester.setRegenerateData(true);
    tester.addTest(name,new TestRig.Test() {
      public double run(StructuralEMLearner learner) {
        learner.setAdjustClusters(false);
        learner.setStructureScore(new BICScore());
        learner.setStructureSearch(
                new GreedySearch(clusterCount, CPU_COUNT)
                        .setStartingPoint(GreedySearch.StartingPoint.RANDOM)
                        .setQuickSearch(true));
        // The returned score is what TestRig records and divides by the best score of the round.
        return learner.randomRestarts(5);
      }
    });

    tester.runTests(testCount);
    log.info("\n"+tester.dumpResults());
  }
  public void motifSearchSpeedTest(KnownDataSource source, int clusterCount){
    DataSet data = source.getData();
    PromotorData pData = null;
    try{
      pData = new PromotorData("../motifs/psk_promotors.fasta");
    }catch(IOException e){
      log.error(e,e);
      return;
    }
    // Built once and reused, so each added motif goes into the same active set at index 0.
    MotifActiveSet activeSet = new MotifActiveSet(500,data,pData);
    int testNum = 10;// number of test cases per motif
    for(int len = 6; len < 10; len++){
      // test speed with motif of length len
      SymbolList testMotif = MotifActiveSet.genRandomMotif(len);
      // The timed span covers both random motif generation and addNewMotif for all testNum motifs.
      long startTime = System.currentTimeMillis();
      for(int i = 0; i < testNum; i++){
        testMotif = MotifActiveSet.genRandomMotif(len);
        activeSet.addNewMotif(0,testMotif);
      }
      long totalTime = System.currentTimeMillis() - startTime;
      // Average seconds per motif, e.g. 2500 ms over 10 motifs logs 0.25; lengths 6 to 9 are
      // measured.
      log.debug("len: "+len+ " avg time (s): "+(totalTime/1000.0)/testNum);
    }
  }

  public void motifMutateSpeedTest(KnownDataSource source){
    DataSet data = source.getData();
    PromotorData pData = null;
    try{
      pData = new PromotorData("../motifs/psk_promotors.fasta");
    }catch(IOException e){
      log.error(e,e);
      return;
    }
    MotifActiveSet activeSet = new MotifActiveSet(1,data,pData);
    int testNum = 10; // number of test cases per motif
    long startTime, sum = 0, sum2=0;
    SymbolList extension = MotifActiveSet.genRandomMotif(1); // add this to end of testMotif
    // Lengths run from 6 through 10 inclusive, one more than in motifSearchSpeedTest.
    for(int len = 6; len <= 10; len++){
      // test speed with motif of length len
      sum2 = 0; sum = 0;
      for(int i = 0; i < testNum; i++){
        SymbolList testMotif = MotifActiveSet.genRandomMotif(len);
        // Motif generation happens before the clock starts, so only addNewMotif is timed into sum2
        // and only extendMotif into sum.
        startTime = System.currentTimeMillis();
        activeSet.addNewMotif(0,testMotif);
        sum2 += System.currentTimeMillis() - startTime;
        startTime = System.currentTimeMillis();
        // Each extension adds the same single random symbol, chosen once before the loop, on the
        // left of motif 0.
        activeSet.extendMotif(0,MotifActiveSet.ExtendDirection.LEFT,extension);
        sum += System.currentTimeMillis() - startTime;
      }
      // Averages stay in milliseconds here and are turned into seconds at logging; "avg time" is
      // the extension and "avg time2" is the addition.
      double totalTime = (double)sum/testNum, total2 = (double)sum2/testNum;
      log.debug("len: "+len+ " avg time (s): "+(totalTime/1000.0) +" avg time2 : "+(total2/1000.0));
    }
  }

  // test how the algorithm performs on increasingly noisy data
  public void noiseTest(SyntheticDataSource source, int clusterCount){

    // Fifty regenerated datasets per noise level.
    final int testCount = 50;
    double[] noiseLevels = {0,.1,.3,.5};
    String name = "noise-";
    for(int i=0; i < noiseLevels.length;i++){
      // The noise level is set on the shared source before each rig is built, so the source keeps
      // the last level, 0.5, after the method returns.
      source.setNoiseLevel(noiseLevels[i]);
      TestRig tester = new TestRig(source,clusterCount,CPU_COUNT);
      tester.setRegenerateData(true);
      // The test name works out to "noise-_no-resize" at every level, so the logged blocks differ
      // only by their order.
      tester.addTest(name+"_no-resize",new TestRig.Test() {
        public double run(StructuralEMLearner learner) {
          learner.setAdjustClusters(false);
          learner.setStructureScore(new BICScore());
          learner.setStructureSearch(
                  new GreedySearch(clusterCount, CPU_COUNT)
                          .setStartingPoint(GreedySearch.StartingPoint.RANDOM)
                          .setQuickSearch(true));
          return learner.randomRestarts(10);
        }
      });
      tester.runTests(testCount);
      log.info("\n"+tester.dumpResults());

    }
  }


  /**
   * Generate noisy synthetic datasets with different properties (size, clusterCount)
   */
  public void basicSynthTests(){
    int clusterCount = 5;
    final int numCont = 40;
    final int numDiscrete = 10;
    final int numSamples = 10; // number of different cluster amounts tests
    final int[] dataSizes = {500, 1000, 5000};
    int[] clusterCounts = {5,10,20,30,50};
    // clusterCount takes the values 5, 10, ..., 50 as i runs from 1 to numSamples.
    for(int i=1; i <= numSamples;i++){
      clusterCount = 5 * i;
      SyntheticDataSource source = new SyntheticDataSource(clusterCount,numCont, numDiscrete);
      source.setDiscreteClassCount(4);
      source.setNoiseLevel(.1);
      // try different datasets sizes
      for(int j=0;j < dataSizes.length;j++){
        // The same source is resized for each data size, giving three multiDatasetTest calls per
        // cluster count and 30 in all.
        source.setNumRecords(dataSizes[j]);
        // Names runs like "15x1000" (clusters x records) and uses 10 regenerated datasets per run.
        multiDatasetTest(clusterCount+"x"+dataSizes[j],source, clusterCount, 10);
        }

    }
  }
  /** compare the learning algorithms */
  public void compareLearningAlgorithms(SyntheticDataSource source, int clusterCount, int groupCount){
    // Data regeneration is not enabled, so all 50 rounds reuse the same dataset and differences
    // come from the learning methods alone.
    TestRig tester = new TestRig(source,clusterCount,groupCount);
    tester.addTest("single sem", new TestRig.Test() {
      public double run(StructuralEMLearner learner) {
        // One structural EM pass with no restarts, the baseline the other three tests are compared
        // with.
        return learner.learnStructure();
      }
    });
    tester.addTest("random restarts", new TestRig.Test() {
      public double run(StructuralEMLearner learner) {
        return learner.randomRestarts(5);
      }
    });
    tester.addTest("random re-weighting", new TestRig.Test() {
      public double run(StructuralEMLearner learner) {
        return learner.randomReWeighting();
      }
    });
    tester.addTest("random restarts with re-weighting ", new TestRig.Test() {
      public double run(StructuralEMLearner learner) {
        // Five restarts, each using the re-weighting learn method.
        return learner.randomRestarts(5,LearnMethod.REWEIGHTING);
      }
    });
    tester.runTests(50);
    log.debug("\n"+tester.dumpResults());
  }
  /** compare all search algorithms using the BIC score, standard learning algorithm */
  public void compareSearchAlgorithms(SyntheticDataSource source,final int clusterCount,final int groupCount){
    TestRig tester = new TestRig(source,clusterCount,groupCount);
    // Regeneration is on, so the two searches are compared on a new dataset in each of the 20
    // rounds.
    tester.setRegenerateData(true);
    final int numRestarts = 5;
    tester.addTest("quick RANDOM",new TestRig.Test() {
      public double run(StructuralEMLearner learner) {
        learner.setStructureScore(new BICScore());
        learner.setStructureSearch(
                new GreedySearch(clusterCount).setStartingPoint(GreedySearch.StartingPoint.RANDOM).setQuickSearch(true));
        learner.setAdjustClusters(false);
        return learner.randomRestarts(5);
      }
    });
    tester.addTest("cluster search",new TestRig.Test() {
      public double run(StructuralEMLearner learner) {
        learner.setStructureScore(new BICScore());
        learner.setStructureSearch(null);
        learner.setAdjustClusters(false);
        return learner.randomRestarts(5);
      }
    });
    tester.runTests(20);
    log.debug("\n"+tester.dumpResults());
  }
  /** compare all score metrics using the exhaustive structure search , standard learning algorithm */
  public void compareScores(SyntheticDataSource source,final int clusterCount,final int groupCount){
    // Without regeneration all 100 rounds use one dataset, and both scores are run with exhaustive
    // search so only the score differs.
    TestRig tester = new TestRig(source,clusterCount,groupCount);
    final int numRestarts = 5;
    tester.addTest("BIC ",new TestRig.Test() {
      public double run(StructuralEMLearner learner) {
        learner.setStructureScore(new BICScore());
        learner.setStructureSearch(new ExhaustiveSearch(clusterCount));
        return learner.randomRestarts(5);
      }
    });
    tester.addTest("CS ",new TestRig.Test() {
      public double run(StructuralEMLearner learner) {
        learner.setStructureScore(new CSScore());
        learner.setStructureSearch(new ExhaustiveSearch(clusterCount));
        return learner.randomRestarts(5);
      }
    });
    tester.runTests(100);
    log.debug(tester.dumpResults());

  }
  public void promoterDataTest(KnownDataSource source){
    // The cast throws ClassCastException if the source's sequence data is not PromotorData.
    PromotorData pData = (PromotorData)source.getSequenceData();
    DataSet ds = source.getData();
    MotifActiveSet motifSet = new MotifActiveSet(1,source.getData(),(PromotorData)source.getSequenceData());
    try{
      SymbolList testMotif = DNATools.createDNA("cttgt");
      SymbolList extendedMotif = DNATools.createDNA("cttgtc");
      motifSet.addNewMotif(0,testMotif);
      log.debug("counts: "+Arrays.toString(pData.numOccurances(testMotif)));
      // Extending motif 0 on the right with c turns cttgt into cttgtc, the same sequence as
      // extendedMotif, whose counts are logged next.
      motifSet.extendMotif(0, MotifActiveSet.ExtendDirection.RIGHT, DNATools.c());
      testMotif = DNATools.createDNA("cttgt");

      log.debug("counts: "+Arrays.toString(pData.numOccurances(extendedMotif)));
      // Logs the data-set column linked to motif 0, so it can be checked against the counts above.
      log.debug("data set: "+Utilities.dataColToString(ds,motifSet.getDataIndex(0)));


      log.debug("last value: "+pData.numOccurances(4996, extendedMotif));
    }catch(IllegalSymbolException e){
      // IllegalSymbolException from DNA creation is logged and the method returns normally.
      log.error(e,e);
    }

  }

  /**
   * Builds a 5-member, 3-group structure, logs membership both ways, moves each member to group 0
   * one at a time logging after each move, then logs membership both ways again.
   */
  public void structureTest(){
    int cc = 5, gc = 3;
    Structure s = new MultiGroupStructure(cc,gc);
    log.debug("init structure: "+s);
    for(int i = 0; i < gc; i++)
      log.debug("members of group "+i+": "+Arrays.toString(s.groupMembers(i)));
    for(int i = 0; i < cc; i++)
      log.debug("group of member "+i+": "+s.groupOf(i));
    for(int i = 0; i < cc; i++){
      s.changeGroup(i, 0);
      log.debug("moved "+i+" to 0: "+s);
      
    }
    for(int i = 0; i < gc; i++)
      log.debug("members of group "+i+": "+Arrays.toString(s.groupMembers(i)));
    for(int i = 0; i < cc; i++)
      log.debug("group of member "+i+": "+s.groupOf(i));
    
  }
}
