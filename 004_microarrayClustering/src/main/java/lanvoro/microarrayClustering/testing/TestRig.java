package lanvoro.microarrayClustering.testing;

import hep.aida.bin.StaticBin1D;

import java.util.LinkedList;
import java.util.List;

import lanvoro.microarrayClustering.Analyzer;
import lanvoro.microarrayClustering.clusters.MapClusteringMethod;
import lanvoro.microarrayClustering.dataSources.SyntheticDataSource;
import lanvoro.microarrayClustering.learner.LearnerResult;
import lanvoro.microarrayClustering.learner.StructuralEMLearner;

import org.apache.log4j.Logger;

/**
 * Run structure learning tests and compile numbers on the results.  Allows
 * the number of random restarts, and the like, to be varied for each test
 * performed.
 *
 */
public class TestRig {
  /**
   * One rig reuses a single source, so every test in a round learns from the same data set.
   */
  private static final Logger log = Logger.getLogger(TestRig.class);
  SyntheticDataSource source;
  int clusterCount, numParallel, groupCount;
  boolean regenerateData = false;
  List<TestInfo> tests = new LinkedList<TestInfo>();

  /**
   * Holds information about a particular test.
   */
  private static class TestInfo{
    String testName;
    Test test;
    /**
     * Each bin gathers one sample per round of runTests, so after n rounds a bin holds n values.
     * The false pos and false neg bins stay empty when clusterCount is above 8.
     */
    StaticBin1D scoreBin, scoreRatioBin, timeBin, clusterDistBin,structureFpBin,structureFnBin;
    public TestInfo(String name, Test test){
      testName = name;
      this.test = test;
      scoreBin = new StaticBin1D();
      scoreRatioBin = new StaticBin1D();
      timeBin = new StaticBin1D();
      clusterDistBin = new StaticBin1D();
      structureFnBin = new StaticBin1D();
      structureFpBin = new StaticBin1D();
    }
    public String toString() {
      return testName
              +"- time: "
              +statString(timeBin)+"\n\tscore: "
              +statString(scoreBin,false)+"\n\tscore ratio: "
              +statString(scoreRatioBin)+" \n\tcluster dist: "
              +statString(clusterDistBin)+"\n\tfalse pos: "
              +statString(structureFpBin)+"\n\tfalse neg: "
              +statString(structureFnBin);
    }
    private String statString(StaticBin1D bin){
      return statString(bin,true);
    }
    /**
     * Score shows its max instead of its min because runTests treats the highest score as the
     * best.
     */
    private String statString(StaticBin1D bin,boolean showMin){
        return "("+bin.mean()+",  "+bin.standardDeviation()+") "
                +  ( showMin ? "min: "+bin.min() : "max: "+bin.max());
    }
  }
  /**
   * An algorithm to learn a structure, that will be used by a TestRig.
   * Some method of interest is invoked on learner, and the score is returned.
   */
  public interface Test {
    /** Use the given StructuralEMLearner to learn a structure and return it's score */
    public double run(StructuralEMLearner learner);
  }

  /**
   * Make a new TestRig
   * @param source The SyntheticDataSource that we will create the data from.
   * @param clusterCount
   * @param groupCount
   * @see #addTest(java.lang.String, lanvoro.microarrayClustering.testing.TestRig.Test)
   * @see #runTests(int)
   */
  public TestRig(SyntheticDataSource source,int clusterCount,int groupCount){
    // Defaults to a single CPU.
    this(source,clusterCount,groupCount,1);
  }
  /**
   *
   * @param source The SyntheticDataSource that we will create the data from.
   * @param clusterCount
   * @param groupCount
   * @param numParallel The number of CPUs to use.
   */
  public TestRig(SyntheticDataSource source,int clusterCount, int groupCount,int numParallel) {
    this.source = source;
    this.clusterCount = clusterCount;
    this.groupCount = groupCount;
    this.numParallel = numParallel;
  }

  public void setRegenerateData(boolean b){
    regenerateData = b;
  }
  /** Register a new test case of some algorithm to test the structure
   * learning algorithm under.
   */
  public void addTest(String testName,Test test) {
    tests.add(new TestInfo(testName,test));
  }
  /**
   * Generate numTests numbers of data sets (from the given data source), and
   * then run each of the test cases on them, gather and record some statistics
   * about the results.
   * This structure learning is done on data generated from the given
   * SyntheticDataSource.  This can be done once, reused over and over, or this
   * structure learning can occur on new data generated for each test case.
   *
   * @see #setRegenerateData(boolean)
   */
  public void runTests(int numTests){
    // Scores are indexed by each test's position in the tests list. The array is sized when the
    // call starts, so tests must all be added before runTests is called.
    double[] scores = new double[tests.size()];
    double bestScore;
    long startTime,endTime;
    int i=0;

    for(int t=0; t < numTests;t++){
      log.debug("starting round "+t);
      // Reset every round, so the score ratios only compare tests that ran on the same data.
      bestScore = Double.NEGATIVE_INFINITY;
      // run each test and gather stats
      i = 0;
      for (TestInfo ti : tests) {
        // A fresh learner per test keeps one test's learned state from leaking into the next. All
        // tests in a round still share source's current data.
        StructuralEMLearner learner = getLearner();
        startTime = System.currentTimeMillis();
        scores[i] = ti.test.run(learner);
        endTime = System.currentTimeMillis();

        // Converts milliseconds to seconds, so 2500 ms is recorded as 2.5.
        ti.timeBin.add((endTime-startTime)/1000.0);
        ti.scoreBin.add(scores[i]);

        //get some stats about the actual cluster/structure
        LearnerResult result = learner.getResult();

        ti.clusterDistBin.add(source.getClustering().distance(
                new MapClusteringMethod().buildClustering(source.getData(), result)));

        // Structure mapping statistics are gathered only for up to 8 clusters. Above that, the
        // false pos and false neg bins get no samples.
        if(clusterCount <= 8){
          Analyzer.MappingScore mscore = Analyzer.findClusterMapping(
                  clusterCount, source.getStructure(), result.getStructure());
          ti.structureFnBin.add(mscore.getPercentMissing());
          ti.structureFpBin.add(mscore.getPercentFalse());
        }

        if(scores[i] > bestScore)
          bestScore = scores[i];
        log.trace("score["+i+"]="+scores[i]);
        i++;
      }
      log.trace("bestScore: "+bestScore);
      //compute score ratio's
      i = 0;
      for (TestInfo ti : tests) {
        // Each score is divided by the round's best score, so the best test records 1.0. If the
        // best is -100 and another test scores -120, that test records 1.2.
        ti.scoreRatioBin.add(scores[i++] / bestScore);
      }
      // Regeneration happens after the round, so the first round uses whatever data source held
      // when runTests was called.
      if(regenerateData){
        source.regenerate();
        source.getData(); // to make sure it gets regenerated    
      }
    }
  }

  /**
   * Return a String with stats about the data being collected.
   * Should called called after runTests().
   */
  public String dumpResults(){
    StringBuilder sb = new StringBuilder();
    // Gives one block per test, in the order the tests were added.
    for (TestInfo ti : tests)sb.append(ti+"\n");
    return sb.toString();
  }
  private StructuralEMLearner getLearner(){
    StructuralEMLearner learner = new StructuralEMLearner(source.getData(),clusterCount,groupCount,numParallel);
    return learner;
  }
}
