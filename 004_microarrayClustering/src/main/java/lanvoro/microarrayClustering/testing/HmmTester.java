/*
 * Test driver that learns promoter motif models for clustered expression data and checks where
 * they place motifs. main runs mixedDataTest, which loads a biological set (expression data, a
 * clustering and promoter sequences) and seeds initial parameter sets from a PositionEstimator. It
 * then trains several PmmMotifModel restarts as jobs in the global thread pool; runRestarts writes
 * each finished restart to a file and returns the one with the highest log-likelihood. Other
 * methods build synthetic data sets, run the structural EM learner, and score predicted motif
 * locations against known ones nucleotide by nucleotide. Static helpers seed motif observation
 * distributions from PSSM or consensus files.
 */
package lanvoro.microarrayClustering.testing;

import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.impl.SparseDoubleMatrix1D;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lanvoro.libbn.RandomSource;
import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.libbn.sufficientStats.ContinuousSS;
import lanvoro.libbn.sufficientStats.DiscreteSS;
import lanvoro.libbn.sufficientStats.SufficientStatistics;
import lanvoro.microarrayClustering.Analyzer;
import lanvoro.microarrayClustering.ConsistantAlphabetIndex;
import lanvoro.microarrayClustering.SequenceData;
import lanvoro.microarrayClustering.Utilities;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.dataSources.ClusteredDataSource;
import lanvoro.microarrayClustering.dataSources.KnownDataSource;
import lanvoro.microarrayClustering.dataSources.SyntheticDataSource;
import lanvoro.microarrayClustering.gui.PromoterModelPanel;
import lanvoro.microarrayClustering.learner.LearnerResult;
import lanvoro.microarrayClustering.learner.StructuralEMLearner;
import lanvoro.microarrayClustering.motifSearch.HmmMotifModel;
import lanvoro.microarrayClustering.motifSearch.InitialParameterSource;
import lanvoro.microarrayClustering.motifSearch.MotifModel;
import lanvoro.microarrayClustering.motifSearch.PositionEstimator;
import lanvoro.microarrayClustering.motifSearch.PromotorData;
import lanvoro.microarrayClustering.motifSearch.PromotorSource;
import lanvoro.microarrayClustering.motifSearch.SyntheticPromotorSource;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmMotifModel;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmState;
import lanvoro.microarrayClustering.motifSearch.pmm.PromoterMarkovModel;
import lanvoro.microarrayClustering.parallel.GlobalThreadPool;
import lanvoro.microarrayClustering.structureScores.BICScore;
import lanvoro.microarrayClustering.structureSearches.ClusterSearch;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.AlphabetIndex;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;

public class HmmTester {

  private static final Logger log = Logger.getLogger(HmmTester.class);


  /**
   * Parallelism count handed to both StructuralEMLearner and ClusterSearch in runLearner;
   * mixedDataTest sizes the global pool separately with setNumParallel(13).
   */
  private static final int CPU_COUNT = 8;

  /**
   * Set as a side effect by buildSynthPromotorData, so it refers to the source behind the most
   * recently built synthetic promoter set.
   */
  PromotorSource globalPromotorSource;

  /**
   * With exactly one argument, that argument becomes a prefix inserted before "run5-noback" in the
   * restart output file names; any other argument count uses an empty prefix.
   */
  public static void main(String [] args){
    HmmTester t = new HmmTester();
    if(args.length ==1)
      t.mixedDataTest(args[0]);
    else
      t.mixedDataTest();
  }
  /**
   * Noise and location stddev are set to zero, so the two motifs go into the length-100 promoters
   * without random displacement before the learner runs on 2 clusters and 2 groups.
   */
  public void testSynth(){
    int clusterCount = 2;
    int groupCount = 2;
    int numMotifs = 2;
    int promotorLength = 100;
    SyntheticDataSource source = buildSynthData(clusterCount, groupCount);
    SyntheticPromotorSource pDataSource = new SyntheticPromotorSource(numMotifs,
                    promotorLength, source.getClustering());
    pDataSource.setNoise(0.0);
    pDataSource.setLocationStddev(0.0);
    LearnerResult result = runLearner(source, pDataSource.getSequenceData(),
                    clusterCount, groupCount, numMotifs);
    Analyzer.displayResults(result, source);
    analyzeMotifModels(result.getMotifModels(), pDataSource, clusterCount);
    writeResult(result, source, "hmm-test");
  }


  private SyntheticDataSource buildSynthData(int clusterCount, int groupCount){
    // Default of 200 records for the synthetic expression data.
    return buildSynthData(clusterCount, groupCount, 200);
  }
  /**
   * Builds a synthetic source with M records and five continuous variables, distributed over the
   * given clusters and groups.
   */
  private SyntheticDataSource buildSynthData(int clusterCount, int groupCount, int M){
    int numCont = 5;
    int numDiscrete = 0;
    SyntheticDataSource source = new SyntheticDataSource(M, clusterCount, groupCount, numCont, numDiscrete);
    source.setDiscreteClassCount(4);
    return source;
  }
  private SequenceData buildSynthPromotorData(int numMotifs, int length,
          Clustering clustering, int[][] motifPositions){
    // Defaults: noise 0.1 and a location stddev of 100.
    return buildSynthPromotorData(numMotifs, length,
          clustering, motifPositions, 0.1,100);
  }
  /**
   * Motif mutation is switched on with three mutations and equal probabilities of 0.05 before the
   * sequences are drawn; the generating source is kept in globalPromotorSource.
   */
  private SequenceData buildSynthPromotorData(int numMotifs, int length,
          Clustering clustering, int[][] motifPositions, double noise, int stddev){
        SyntheticPromotorSource pDataSource = new SyntheticPromotorSource(
                numMotifs, length, clustering, motifPositions);
        pDataSource.setNoise(noise);
    pDataSource.setLocationStddev(stddev);
    pDataSource.setMutateMotifs(true);
    pDataSource.setMutationProbabilities(0.05,0.05,0.05);
    pDataSource.setMutationCount(3);
        globalPromotorSource = pDataSource;
    return pDataSource.getSequenceData();
  }
  private Object[] getSynthSet( int[][] motifPositions){
    // Default promoter length of 1000.
    return getSynthSet(motifPositions, 1000);
  }
  /**
   * Cluster count is the number of rows in motifPositions and motif count the length of the first
   * row, so {{100},{700}} gives two clusters with one motif each; the result is the two-element
   * array {expression source, promoter data} that callers cast by position.
   */
  private Object[] getSynthSet( int[][] motifPositions,
          int promoterLength){
    SequenceData pData = null;

    int clusterCount = motifPositions.length;
    int groupCount = 5;

    KnownDataSource source = buildSynthData(clusterCount,groupCount);
    pData = buildSynthPromotorData(motifPositions[0].length,
            promoterLength,
            source.getClustering(), motifPositions);
    return new Object[]{source,pData};
  }
  
  
  /**
   * Loads expression data, clustering and FASTA promoters from fixed relative paths; on an
   * IOException it logs and returns null instead of the {source, promoter data} array.
   */
  private Object[] getBioSet(){
      String dataFile = "ecrdb_tests/set2/all.ds";
      String clusterFile = "ecrdb_tests/set2/all.clstr";
      String promoterFile = "ecrdb_tests/set2/all.fasta";
      KnownDataSource source;
      PromotorData pData;
      try {
        source = new ClusteredDataSource("bio", dataFile, clusterFile);
        pData = new PromotorData(promoterFile);
      } catch (IOException e) {
        log.error("io error:  " + e,e);
        return null;
      }
      return new Object[]{source,pData};
  }
  /**
   * Runs the learner without motif search: numMotifs is 0 and the source supplies its own sequence
   * data.
   */
  private LearnerResult runLearner( KnownDataSource source,
          int clusterCount, int groupCount){
    return runLearner(source, source.getSequenceData(), clusterCount, groupCount, 0);
  }
  /**
   * Configures a BIC-scored cluster search with cluster adjustment turned off, attaches the
   * sequence data for motif search, performs one random restart and returns the learner's result.
   */
  private LearnerResult runLearner( KnownDataSource source,
          SequenceData pData,
          int clusterCount, int groupCount, int numMotifs){
    StructuralEMLearner seml = new StructuralEMLearner(source.getData(),
            clusterCount,groupCount, CPU_COUNT);
    seml.setStructureScore(new BICScore());
    seml.setStructureSearch(new ClusterSearch(clusterCount,groupCount, CPU_COUNT));
    seml.setAdjustClusters(false);
    seml.setMotifSearch(pData, numMotifs);
    seml.randomRestarts(1);

    LearnerResult result = seml.getResult();
    return result;
                    
  }
  /**
   * Cuts a 17-symbol window from each sequence, covering positions start through start+length-1 (1
   * to 17). It trains the model on these windows and then logs each window's log probability under
   * the trained model.
   */
  @SuppressWarnings("unused")
  private void trainHmm(HmmMotifModel hmm, SyntheticDataSource source){

    int numSequences = source.getData().size();

    PromotorData pData = source.getSequenceData();
    SymbolList [] sequences = new SymbolList[numSequences];
    log.debug(source.getStructure());
    int start=1;
    int length=17;
    for(int i=0;i<sequences.length;i++)
      sequences[i] = pData.getSubset(i,start,(start+length)-1);
    hmm.learn(sequences,start,length);

    for(int i=0;i<sequences.length;i++){
      double prob = hmm.getLogProbability(sequences[i], start, length, 1);
      String name = pData.getKeys().get(i);
      log.info("row  " + name + ": probability: " + prob);
    }

  }
  


  private void mixedDataTest(){
      mixedDataTest("");
  }
  /**
   * Uses fixed settings: the biological set, one motif and 22 states. Exact per-cluster weights
   * come from the known clustering, and the estimator's parameter sets seed the restarts.
   */
  private void mixedDataTest(String topPrefix){
    int restarts = 5;

    boolean useBio = true;
    int [][] motifPositions = new int[][]{{100},{700}};
    Object [] setup = getBioSet();
    int numMotifs =1;

    int states = 22;
    String outputPrefix;
    outputPrefix = "ecrdb_tests/set2/restarts/" + topPrefix + "run5-noback";

    File coordFile = new File("ecrdb_tests/set2/all-revcom.motif_locations");
    File consensusFile = new File("ecrdb_tests/all.pssm");

      KnownDataSource source = (KnownDataSource) setup[0];
      PromotorData pData = (PromotorData) setup[1];

      // Pool size 13 bounds how many restart jobs train at the same time.
      GlobalThreadPool.setNumParallel(13);

    final int clusterCount = source.getClustering().size();

    double[][] weights = Utilities.exactWeights(pData, source.getClustering());

    // Background symbol probabilities measured on the data feed both the estimator's parameter
    // sets and every model built below.
    final double [] symbolProbs = pData.symbolProbabilties();
    PositionEstimator estimator = new PositionEstimator(pData, source.getClustering(), numMotifs);
    // Zero mismatches are allowed when the estimator locates motif positions to derive initial
    // parameters.
    estimator.setNumMismatches(0);
    final InitialParameterSource parameterSource =estimator.getParameterSource(states, symbolProbs);

    log.debug("max length: " + pData.getMaxLength());
    log.debug("symbol probs: " + java.util.Arrays.toString(symbolProbs));


      final Map<String, int[]> realLocations = Utilities.readLocations(coordFile);
      // Final copies so the anonymous model source below can capture these values.
      final int stateCount = states;
      final int motifCount = numMotifs;
      final double [][] finalWeights = weights;
    // Each restart job calls getModel once; every call takes the next parameter set, and once the
    // sets run out it returns null and that restart is skipped.
    runRestarts(outputPrefix, 5, new PmmMotifModelSource(){
        public PmmMotifModel getModel() {
            int set = parameterSource.next();
            // -1 means no parameter sets are left
            if(set == -1)
                return null;
            // Model dimensions come from the motif count, the state count, the cluster count and
            // the longest promoter.
            PmmMotifModel tempMM =
                    new PmmMotifModel(motifCount, stateCount, clusterCount, symbolProbs, pData.getMaxLength()
                    );
            // Each cluster's HMM is reset with that set's background distributions and one
            // observation distribution array per motif.
            for(int c=0;c<clusterCount;c++){
                Distribution [][] observationDistros =
                        new Distribution[motifCount][];
                for(int m=0;m<motifCount;m++)  
                    observationDistros[m] = parameterSource.getObservation(set, c, m);

                tempMM.reinitialize(c, parameterSource.getBackground(set, c),
                        observationDistros);
            }
            log.debug("init mm: ");
            for(int c=0;c<clusterCount;c++){
                log.debug(" cluster " + c + "\n" +tempMM.toString(c));
            }
            
            // Training runs inside the pool job, weighting each sequence's contribution to each
            // cluster by finalWeights.
            tempMM.learnParallel(pData.getAllSequences(), finalWeights);
            return tempMM;
        }
    });


  }
  /**
   * Supplier of one trained model per call, or null when it has nothing more to give.
   */
  interface PmmMotifModelSource{
    public PmmMotifModel getModel();
  }
  /**
   * Submits `restarts` jobs and waits for them with the pool's timeout. Results are handled in job
   * order, and any exception in a job is logged and turns that result into null. It returns the
   * highest-scoring model, or null if every job returned null.
   */
  private PmmMotifModel runRestarts(String prefix, int restarts,
          PmmMotifModelSource source){
    PmmMotifModel best = null;
    double bestScore = Double.NEGATIVE_INFINITY;

    List<Callable<PmmMotifModel>> jobs =
            new ArrayList<Callable<PmmMotifModel>>(restarts);
    List<Future<PmmMotifModel>> results = null;
    for(int i=0;i<restarts;i++)
        jobs.add(new Callable<PmmMotifModel>(){
          public PmmMotifModel call() {
              try{
                        PmmMotifModel mm = source.getModel();
                        double score = mm.getLogLikelihood();
                        return mm;
              } catch (Exception e) {
                  log.error(e,e);
              }
              return null;
          }
        });

    try {
      results = GlobalThreadPool.getPool().invokeAll(jobs,
             GlobalThreadPool.timeout, GlobalThreadPool.timeUnit);
      
      for(int i=0;i<restarts;i++){
        // Null results, from exhausted parameter sets or failed jobs, are skipped without being
        // saved or scored.
        PmmMotifModel current = results.get(i).get();
        if(current == null)
            continue;
        try {
          // Saved as prefix + "-r" + i + ".mm", e.g. ".../run5-noback-r2.mm" for the third
          // restart; a failed write is logged and the model is still scored.
          current.write(new FileOutputStream(prefix+"-r" + i + ".mm"));
        } catch (Exception e) {
          log.error("could not save restart "+i+": " + e,e);
        }
        // With a single restart the first non-null model is returned straight away.
        if(restarts == 1) // so score is never computed
            return current;
        double currentScore = current.getLogLikelihood();
        log.debug("restart "+i+" score: " + currentScore);
          // The best==null test makes the first scored model the initial best even if its score is
          // negative infinity; the strict comparison keeps the earlier restart on ties.
          if(best==null || currentScore > bestScore){
            best = current;
            bestScore = currentScore;
        }
      }
    } catch (InterruptedException e) {
      log.error("jobs interrupted: " + e,e);
    } catch (ExecutionException e) {
      log.error("execution error: " + e,e);
    }
    return best;
  }

    /**
     * Builds the synthetic set with motifs at 10,30 and 65,90, then loads a saved model from
     * synth-test.mm and logs each cluster's HMM; a failed load is logged and ends the method.
     */
    public void postRunAnalysis(){
        boolean useBio = false;
        int [][] motifPositions = new int[][]{{10,30},{65,90}};
    int numMotifs = motifPositions[0].length;
    Object [] setup;
    String outputFile;
    if(useBio){
      setup = getBioSet();
      numMotifs=2;
        outputFile = "datf_motif_test/set3.mm";
    }else{
      setup = getSynthSet(motifPositions);
        outputFile = "synth-test.mm";
    }
    KnownDataSource source = (KnownDataSource) setup[0];
    PromotorData pData = (PromotorData) setup[1];

        PmmMotifModel mm;
        try {
            mm = new PmmMotifModel(new FileInputStream(outputFile));
        } catch (Exception e) {
            log.error(e,e);
            return;
        }
        log.debug("init mm: ");
        for(int c=0;c<mm.getClusterCount();c++){
            log.debug(" cluster " + c + "\n" +mm.toString(c));
        }
    }
  /**
   * Builds a synthetic set of two clusters with two motifs each, derives the correct lengths from
   * the planted positions, and logs the estimator's Gaussians together with their percentage
   * error.
   */
  public void positionEstimatorTest(){
    int [][] motifPositions = new int[][]{{10,20},{30,80}};
    int numMotifs = motifPositions[0].length;
    Object [] setup;
    boolean useBio = false;
    if(useBio){
      setup = getBioSet();
      numMotifs=2;
    }else{
      setup = getSynthSet(motifPositions);
    }
    KnownDataSource source = (KnownDataSource) setup[0];
    PromotorData pData = (PromotorData) setup[1];

    int[][] lengths = Utilities.buildLengthArray(motifPositions, 7, pData.getMaxLength());
    log.debug("correct lengths: " + java.util.Arrays.deepToString(lengths));
    PositionEstimator estimator = new PositionEstimator(pData, source.getClustering(), numMotifs);
    estimator.setNumMismatches(0);
    Gaussian[][] estimates = estimator.getEstimates();
    log.debug("estimates: ");
    for(int i=0;i<estimates.length;i++)
      log.debug(java.util.Arrays.toString(estimates[i]));
    log.debug("error: " + positionError(lengths, estimates, pData.getMaxLength())+"%");
  }
  /**
   * Sums |lengths[c][m] - estimated mean| over every column but the last, then divides by the
   * cluster count and by maxLength and scales to percent. The compound assignment truncates each
   * sum back to int, so adding 2.6 to 0 stores 2. Example: a total of 12 over 2 clusters with
   * maxLength 100 gives 12/2/100*100 = 6%.
   */
  private double positionError(int[][] lengths, Gaussian[][] estimates, int maxLength){
    int error=0;
    int count=0;
    for(int c = 0;c<lengths.length;c++){
      for(int m=0;m<lengths[c].length-1;m++){
        error+=Math.abs(lengths[c][m] - estimates[c][m].getMean());
      }
    }
    return (error/(double)lengths.length)/maxLength * 100;
  }
  /**
   * Mean absolute gap between the estimator's means and each cluster HMM's position distribution
   * means, skipping the last column. The cast requires those distributions to be Gaussian, and
   * with no compared entries the result is 0/0.0, i.e. NaN.
   */
  private double positionError(Gaussian[][] estimates, PmmMotifModel mm){
    int error=0;
    int count=0;
    for(int c = 0;c<estimates.length;c++){
      for(int m=0;m<estimates[c].length-1;m++){
        log.debug(estimates[c][m] + "   " + mm.getHmm(c).getPositionDistro(m));
        error+=Math.abs(estimates[c][m].getMean() -
                        ((Gaussian)mm.getHmm(c).getPositionDistro(m)).getMean());
        count++;
      }
    }
    return error/(double)count;
  }




  /**
   * Cluster order in the iteration must match the model's HMM indices, because clusterId simply
   * counts up. Motif 0's most likely span, from state 0 to the last motif state, is stored per key
   * as {start, inclusive length, temp2[1][1]}. For example, a start of 40 and an end of 55 give
   * length 55 - 40 + 1 = 16.
   */
  public static Map<String,int[]> getPredictedLocations( PmmMotifModel model,
          PromotorData pData, Clustering clustering){
    int clusterId = 0;
    Map<String,int[]> locations = new HashMap<String,int[]>();
    int printouts =0;
    for(Cluster cluster:clustering){
        
        int numStates = model.getHmm(clusterId).getNumMotifStates();
        printouts =0;
      for(Record rec:cluster){
          int [] location = new int[3];
          String key = rec.getKey().toString();

          SymbolList sequence = pData.getSequence(pData.indexOf(key));
          double [][] temp2 = model.mostLikelyMotifPosition_m2(clusterId, 0, sequence,
                  0, numStates-1);
          location[0] = (int)temp2[0][0];
          location[1] = (int)(temp2[1][0] - temp2[0][0] + 1);
          location[2] = (int)temp2[1][1];
          locations.put(key, location);
      }
      clusterId ++;
    }
    return locations;
  }
  /**
   * Scores the model's own predicted locations against the known ones.
   */
  public static void nucleotideError(PmmMotifModel model, PromotorData pData,
          Clustering clustering, Map<String, int[]> realLocations){
    nucleotideError(pData, clustering, realLocations,
            getPredictedLocations(model, pData, clustering));
  }
  /**
   * Intervals are treated as start to start+length. Records with at least one of the two locations
   * count toward numLocations, but only those with both locations that overlap add TP/FP/FN counts
   * and per-sequence sensitivity, specificity and performance ratios. Each cluster's sums are
   * averaged over numLocations, and the overall figures average these cluster means over the
   * cluster count.
   */
  public static void nucleotideError(PromotorData pData, Clustering clustering,
          Map<String,int[]> realLocations, Map<String, int[]> predictedLocations){
    int numSequences = pData.size();
    int [] falsePos = new int[numSequences];
    int [] falseNeg = new int[numSequences];
    int [] truePos = new int[numSequences];
    int clusterId=0;
    int numClustersWithOverlap=0;
    double numOverlaps=0;
    double sensitivity=0, specificity=0, pc=0;
    double clusterSensitivity=0, clusterSpecificity=0, clusterPc=0;
    boolean hasOverlap=false;
    for(Cluster cluster:clustering){
        clusterPc = 0;
        clusterSpecificity =0;
        clusterSensitivity=0;
        double clusterOverlaps=0;
        int numLocations=0;
      
        for(Record rec:cluster){
            String key = rec.getKey().toString();
            int seqIndex = pData.indexOf(key);
            int [] realLocation = realLocations.get(key);
            int [] predictedLocation = predictedLocations.get(key);
            
            if(realLocation == null && predictedLocation == null)
                continue;
            numLocations++;
            
            if(realLocation==null || predictedLocation==null)
                continue;
            int s1 = realLocation[0];
            int e1 = realLocation[0] + realLocation[1];
            int s2 = predictedLocation[0];
            int e2 = predictedLocation[0] + predictedLocation[1];
            
           if(!overlaps(s1,e1,s2,e2)){
            continue;
          }
          hasOverlap=true;


          clusterOverlaps++;
        

          // Prediction starts at or before the real site: true positives run from the real start
          // to the earlier end, and the predicted prefix is false positive. Example: real 10–20
          // and predicted 5–15 give TP 5 and FP 5, and then FN 5 below; the resulting sensitivity
          // is 0.5, specificity 0.5 and performance 5/15.
          if(s2 <= s1 && s1<=e2){
            truePos[seqIndex] += Math.min(e1,e2) - s1;
            falsePos[seqIndex] += s1-s2;
          }
          else if(s1 <= s2 && s2<=e1){
            truePos[seqIndex] += Math.min(e1,e2) - s2;
            falseNeg[seqIndex] += s2-s1;
          }
          // Ends are compared: a prediction running past the real end adds false positives, and a
          // real tail left uncovered adds false negatives.
          int temp = e2 - e1;
          if(temp > 0)
            falsePos[seqIndex] += temp;
          else
            falseNeg[seqIndex] += -1 * temp;
            
          // Each ratio is added only when its denominator is non-zero, so empty counts add nothing
          // rather than NaN.
          if(truePos[seqIndex]+falseNeg[seqIndex] != 0){
              clusterSensitivity += (double)truePos[seqIndex] /
                                    (truePos[seqIndex]+falseNeg[seqIndex]);
          }
          if(truePos[seqIndex]+falsePos[seqIndex] != 0){
            clusterSpecificity +=
                    (double)truePos[seqIndex] / (truePos[seqIndex]+falsePos[seqIndex]);
          }
          if(truePos[seqIndex]+falsePos[seqIndex]+falseNeg[seqIndex] !=0){
            clusterPc +=
                    (double)truePos[seqIndex] / (truePos[seqIndex] + falsePos[seqIndex] +
                    falseNeg[seqIndex]);
          }
        
      }
      log.info(cluster.getName());
      logNucleotideStats(clusterSensitivity, clusterSpecificity,
              clusterPc, numLocations, clusterOverlaps);
      // A cluster with no real or predicted locations has numLocations 0, and 0.0/0 puts NaN into
      // these overall sums.
      sensitivity += clusterSensitivity/numLocations;

      specificity += clusterSpecificity/numLocations;
      pc += clusterPc/numLocations;
      numOverlaps += clusterOverlaps/ numLocations;
      // hasOverlap is reset for each cluster, so mSr is the fraction of clusters with at least one
      // overlapping prediction.
      if(hasOverlap){
          numClustersWithOverlap++;
          hasOverlap=false;
      }
      clusterId++;
    }
    logNucleotideStats(sensitivity, specificity, pc, clustering.size(), numOverlaps);
    log.info("mSr: " + (double)numClustersWithOverlap / clustering.size() +
            "   num clusters: " +clustering.size());
  }
  /**
   * Closed-interval test: true when either start lies inside the other interval, endpoints
   * included. Touching intervals therefore count, e.g. a real site 10–20 and a prediction 20–25
   * overlap with a true-positive count of 0.
   */
  public static final boolean overlaps(int s1, int e1, int s2, int e2){
      return (s2 <= s1 && s1<=e2) || (s1 <= s2 && s2<=e1);
  }
  /**
   * Each sum is divided by numSequences; callers pass either a cluster's location count or the
   * number of clusters.
   */
  public static final void logNucleotideStats(double sensitivity, double specificity,
          double pc, int numSequences, double numOverlaps){
    log.info("nucleotide accuracy: ");
    log.info("sensitivity: " + sensitivity/numSequences);
    log.info("specificity: " + specificity/numSequences);
    log.info("performance: " + pc/numSequences);
    log.info("binding site / motif accuracy: ");
    log.info("sensitvity / specificity: " + numOverlaps/numSequences +"  numSequences: " + numSequences);
  }


  

  /**
   * For each cluster it gathers two samples from the records that have a known location: the motif
   * start and the distance from the motif end to the sequence end. A 500-long sequence with
   * location {120, 20} adds 120 and 360. Each cluster gets two Gaussians fitted from these
   * statistics, and the sequence length is looked up even for records without a location.
   */
  public static Gaussian[][] getInitFromFile(File file, Clustering clustering,
          PromotorData pData){
    Map<String,int[]> coords = Utilities.readLocations(file);
    Gaussian[][] initDistros = new Gaussian[clustering.size()][2];
    int clusterId=0;
    double maxSd = 50;
    for(Cluster cluster:clustering){
      ContinuousSS b1 = new ContinuousSS();
      ContinuousSS b2 = new ContinuousSS();
      for(Record rec:cluster){
        String key = rec.getKey().toString();
        int length = pData.getSequence(pData.indexOf(key)).length();
        int[] location = coords.get(key);
        if(location == null)
          continue;
        b1.addValue(location[0]);
        b2.addValue(length - (location[0] + location[1]));
      }
      initDistros[clusterId][0] = new Gaussian();
      initDistros[clusterId][1] = new Gaussian();
      initDistros[clusterId][0].setSufficientStats((SufficientStatistics)b1);
      initDistros[clusterId][1].setSufficientStats((SufficientStatistics)b2);
      clusterId++;
    }
    return initDistros;
  }

  /**
   * Expects whitespace-separated entries, each a name, a column count, a sequence count and then
   * four integer counts per column. Entries are keyed as "bio-" + name to match cluster names, and
   * a repeated name replaces the earlier entry. Only IOException is caught.
   */
  public static void getInitObservationsFromPssmFile(File file, Clustering clustering, PmmMotifModel mm){

    // Holds one parsed entry, with counts given per column across the four bases.
    class Pssm{
        int length;
        int numSeqs;
        double [][] counts;
    }
    Map<String,Pssm> data = new HashMap<String,Pssm>();
    try {
        Scanner scanner = new Scanner(file);
        while(scanner.hasNext()){
            Pssm pssm = new Pssm();
            // read the name;
            String clusterName = "bio-" + scanner.next();
            pssm.length = scanner.nextInt();
            pssm.numSeqs = scanner.nextInt();
            pssm.counts = new double[pssm.length][4];
            for(int i=0;i<pssm.counts.length;i++){
                for(int j=0;j<pssm.counts[i].length;j++)
                    pssm.counts[i][j] = scanner.nextInt();
            }
            data.put(clusterName,pssm);
        }
    } catch (IOException e) {
      log.error("could not read consenus file " + file + ": " + e,e);
      return;
    }
    int cid=0;
    for(Cluster cluster:clustering){
        Pssm pssm = data.get(cluster.getName());
        if(pssm == null){
            log.debug("cluster " + cluster.getName() + " not found");
            continue;
        }

        PromoterMarkovModel pmm = mm.getHmm(cid);
        // A PSSM shorter than the motif state count is centred: 22 states and 16 columns give
        // start 3, so columns 0–15 fill states 3–18. A longer PSSM starts at state 0 and is cut
        // off at the state count.
        int start = pssm.length < pmm.getNumMotifStates() ?
                (pmm.getNumMotifStates() - pssm.length)/2 :
                0;
        log.debug("cluster " + cluster.getName() + " start: " + start +
          ", length: " + pssm.length);
        // Every motif of the cluster gets the same PSSM columns: column s-start goes to state s.
        for(int m=0;m<pmm.getNumMotifs();m++){
            for(int s=start;s<pmm.getNumMotifStates() && s-start < pssm.length ;s++){
                // The counts of one column become the state's sufficient statistics; adding 1 to
                // every class keeps any base from getting zero probability, so {0,5,3,2} becomes
                // {1,6,4,3}.
                DiscreteSS ss = new DiscreteSS(pssm.counts[s-start]);
                // add some smoothing value
                for(int i=0;i<ss.getClassCount(); i++)
                    ss.addValue(i,1);
                    
                pmm.getMotifObservationDistro(m, s).setSufficientStats((
                        SufficientStatistics) ss);
            }
        }
       log.debug(mm.toString(cid));
        cid++;
    }



  }
  /**
   * Reads pairs of tokens (name, consensus) keyed as "bio-" + name. Character s of a consensus
   * sets motif state s for every motif of the matching cluster, stopping at the shorter of the
   * consensus and the state count. Characters with no distribution leave that state unchanged.
   */
  public static void getInitObservationsFromConsensusFile(File file, Clustering clustering,
  PmmMotifModel mm){
    DiscreteSS ss;
    Map<String, String> consensusStrings = new HashMap<String, String>();
    try {
        Scanner scanner = new Scanner(file);
        while (scanner.hasNext()) {
            String clusterName = "bio-" + scanner.next();
            String consensus = scanner.next();
            log.debug(clusterName + "  " + consensus);
            consensusStrings.put(clusterName, consensus);
        }
    } catch (IOException e) {
        log.error("could not read consenus file " + file + ": " + e, e);
        return ;
    }

    int cid=0;
    for(Cluster cluster:clustering){
        String consensus = consensusStrings.get(cluster.getName());
        if(consensus == null){
            log.debug("cluster " + cluster.getName() + " not found");
            continue;
        }
        log.debug(cluster.getName() + "  " + consensus);
        PromoterMarkovModel pmm = mm.getHmm(cid);
        for(int m=0;m<pmm.getNumMotifs();m++){
            for(int s=0;s<pmm.getNumMotifStates() && s<consensus.length();s++){

                ss = buildBiasedObsDistro(consensus.charAt(s));
                if(ss != null) 
                    pmm.getMotifObservationDistro(m, s).setSufficientStats((SufficientStatistics) ss);
            }
        }
        log.debug(mm.toString(cid));
        cid++;
    }

  }
  /**
   * Returns null for '.' and '-' and for characters that DNATools rejects. Otherwise the consensus
   * base gets a count of 10 and each other class a random count in [0,1), so the consensus base
   * always holds more than 10/13 (about 77%) of the mass. The class order comes from
   * ConsistantAlphabetIndex.
   */
  public static DiscreteSS buildBiasedObsDistro(char ch){
    if(ch == '.' || ch == '-')
        return null;
    DiscreteSS ss = new DiscreteSS(4);
    AlphabetIndex ai = new ConsistantAlphabetIndex(DNATools.getDNA());
    int index;
    try {
      index = ai.indexForSymbol(DNATools.forSymbol(ch));
    } catch (IllegalSymbolException e) {
        log.error("bad symbol",e);
        return null;
    }
    for(int i=0;i<ss.getClassCount();i++){
        if(i == index)
            ss.addValue(i,10);
        else
            ss.addValue(i,RandomSource.nextDouble());
    }
    return ss;

  }

  

  /**
   * Generates promoters with two motifs for five synthetic clusters and logs them for inspection.
   */
  public void testPromotorSource(){
    int clusterCount=5;
    int groupCount = 5;
    SyntheticDataSource dataSource =buildSynthData(clusterCount,groupCount);
    SyntheticPromotorSource pSource = new SyntheticPromotorSource(2,
            dataSource.getClustering());
    pSource.setMutateMotifs(true);

    SequenceData pData = pSource.getSequenceData();
    log.debug(pData);
  }
  /**
   * Logs each cluster's part of every motif model.
   */
  private void analyzeMotifModels(MotifModel [] models, SyntheticPromotorSource pDataSource,
          int clusterCount){
    for(MotifModel mm:models){
        for(int c=0;c<clusterCount;c++)
            log.debug("hmm: " + mm.toString(c));
    }
    
  }


  /**
   * Sets PmmState's static limits, which are global and shared by every later PmmState user, and
   * builds a 2-motif PromoterMarkovModel to print transition probabilities. It marks states
   * reachable from the initial states and states that can reach a terminal state in two indicator
   * vectors, then logs both next to each index's motif state, section and position.
   */
  public void testPmmStates(){
      PmmState.setMaxValues(10, 5,3);
      DoubleMatrix1D forwardStates = new SparseDoubleMatrix1D(
              PmmState.getNumStates());
      DoubleMatrix1D backwardStates = new SparseDoubleMatrix1D(
              PmmState.getNumStates());
      for(int [] l:PmmState.getInitialStates())
          forwardStates.set(new PmmState(l).getIndex(), 1);
      for(int [] l:PmmState.getTerminalStates())
          backwardStates.set(new PmmState(l).getIndex(), 1);
      
      IntArrayList indecies = new IntArrayList();
      PromoterMarkovModel pmm = new PromoterMarkovModel(2,3,10);
      log.info(PmmMotifModel.shortHmmString(pmm));
      int lastSize;
      // grow the set of states reachable from the initial states until it stops changing
      do{
          // Stops once a pass adds no state. The set only grows and is bounded by getNumStates, so
          // the loop always ends.
          lastSize = forwardStates.cardinality();
          // Refills indecies with the current members; states added while iterating are expanded
          // in the next pass.
          forwardStates.getNonZeros(indecies, null);
          for(int i=0;i<indecies.size();i++){
              {
                  PmmState k = new PmmState(indecies.get(i));
                  for(int [] l:k.getNextStates(PmmState.getNumPositions())){
                      PmmState j = new PmmState(l);
                        forwardStates.set(j.getIndex(),1);
                        log.info(k + " -> " + j + "   " +pmm.getTransitionProb(k.getValues(), j.getValues()));
                  }
              }
          }
          
      }while(lastSize < forwardStates.cardinality());
      log.debug("number of forward states: " + forwardStates.cardinality());
      // same for the states that can reach a terminal state
      do{
        // Backward pass over predecessors until no new state is added.
        lastSize = backwardStates.cardinality();
        backwardStates.getNonZeros(indecies, null);
        for(int i=0;i<indecies.size();i++){
            for(int [] l:new PmmState(indecies.get(i)).getPreviousStates())
                backwardStates.set(new PmmState(l).getIndex(),1);
        }
      }while(lastSize < backwardStates.cardinality());
      log.debug("number of backward states: " + backwardStates.cardinality());

    int i=0;
    DoubleMatrix2D titles = new DenseDoubleMatrix2D(3, PmmState.getNumStates());
      for(i=0;i<PmmState.getNumStates();i++){
        PmmState k = new PmmState(i);
          titles.set(0,i,k.getMotifState());
          titles.set(1,i,k.getSection());
          titles.set(2,i,k.getPosition());
      }
      log.debug(titles);
      log.debug(
              DoubleFactory2D.dense.appendRows(titles,DoubleFactory2D.dense.make(forwardStates.toArray(),1)));
      log.debug(
              DoubleFactory2D.dense.appendRows(DoubleFactory2D.dense.make(backwardStates.toArray(),1),titles));

      // Shows whether the forward and backward sets coincide.
      log.debug("equal ? " + forwardStates.equals(backwardStates));
  }

  public void comprehensiveTest(){
    PmmTests pt= new PmmTests();
    pt.runAllTests();
  }
  @SuppressWarnings("unused")
  private void testParameterSource( PositionEstimator estimator,
          int clusterCount, int numMotifs, int numStates){
    // Walks every parameter set until next() returns -1, using uniform background probabilities of
    // 0.25 per base, and logs backgrounds and per-motif observations for each cluster.
    InitialParameterSource parameters = estimator.getParameterSource(numStates, new double[]{0.25,0.25,0.25,0.25});
    int setNum;
    Distribution [] backgrounds;
    Distribution [] observations;
    while( (setNum = parameters.next()) != -1){
      log.debug("set " + setNum);
      for(int c=0;c<clusterCount;c++){
        backgrounds = parameters.getBackground(setNum, c);
        log.debug("\tcluster " + c +"  " + java.util.Arrays.toString(backgrounds));
        for(int m=0;m<numMotifs;m++){
          observations = parameters.getObservation(setNum, c, m);
          for(Distribution dist:observations)
            log.debug("\t\t" + dist);
          log.debug("");
        }
      }
    }
  }
  @SuppressWarnings("unused")
  private Gaussian[][] copy(Gaussian[][] distros){
    Gaussian [][] copy = new Gaussian[distros.length][];
    for(int i=0;i<distros.length;i++){
      copy[i] = new Gaussian[distros[i].length];
      for(int j=0;j<distros[i].length;j++){
        copy[i][j] = new Gaussian(distros[i][j].getMean(), Math.sqrt(distros[i][j].getVariance()));
      }
    }
    return copy;
  }
/**
 * Writes one highlighted fragment per cluster to comparision.html in the working directory; the
 * writer is closed in finally even if a write fails.
 */
private void writeMatchHighlights(PromotorData pData, Clustering clustering,
        Map<String,int[]> real, Map<String,int[]> predicted){
    BufferedWriter bw= null;
    try{
    File file = new File("comparision.html");
    bw = new BufferedWriter(new FileWriter(file));
    
    for(Cluster cluster:clustering){
      bw.write(PromoterModelPanel.highlightMatches(pData, cluster, real, predicted));
    }
  } catch (IOException e) {
    log.error("could not write comparisions: "+e);
  }finally{
    if(bw != null)
      try {
        bw.close();
      } catch (IOException e) {
        log.error("could not close file: "+e);
      }
  }
}
/**
 * A null name writes nothing; otherwise the results go through Analyzer and the data set is
 * written to name + ".ds", with IOExceptions logged.
 */
private void writeResult(LearnerResult result, KnownDataSource source, String name){
  try {
    if(name != null){
      Analyzer.writeResults(name,result, source);
      source.getData().write(new FileOutputStream(name + ".ds"));
    }
  } catch (IOException e) {
    log.error("error writing results: " +e);
  }
}
}
