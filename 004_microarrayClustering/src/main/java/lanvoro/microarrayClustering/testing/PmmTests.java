/*
 * Runs a grid of synthetic motif-learning experiments. buildTestParameters expands the parameter
 * arrays into one ParameterSet per combination. runTest generates clustered data and promoters
 * with planted motifs for each set, then submits NUM_RESTARTS learning jobs to the global thread
 * pool. findBest keeps the highest-likelihood model along with score and time statistics.
 * analyzeResult adds the mean position error, and outputResult logs the row and advances the
 * shared testNumber.
 */
package lanvoro.microarrayClustering.testing;

import cern.colt.Timer;

import hep.aida.bin.StaticBin1D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.microarrayClustering.SequenceData;
import lanvoro.microarrayClustering.SymbolListGenerators.RandomSymbolGenerator;
import lanvoro.microarrayClustering.Utilities;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.dataSources.KnownDataSource;
import lanvoro.microarrayClustering.dataSources.SyntheticDataSource;
import lanvoro.microarrayClustering.motifSearch.PositionEstimator;
import lanvoro.microarrayClustering.motifSearch.SyntheticPromotorSource;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmMotifModel;
import lanvoro.microarrayClustering.motifSearch.pmm.PromoterMarkovModel;
import lanvoro.microarrayClustering.parallel.GlobalThreadPool;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.symbol.SymbolList;

public class PmmTests
{
   private final static Logger log=Logger.getLogger(PmmTests.class);
   /**
    * NUM_RESTARTS is the number of independent learning jobs for each parameter set; findBest
    * keeps the best of them.
    */
   private static final int NUM_RESTARTS=1, CPU_COUNT=1;
   
   String outputPrefix="pmm_tests/comp";
   /**
    * Each array is one axis of the grid. With these values that gives 1*1*2*1*1*3*1*1*2 = 12
    * parameter sets.
    */
   int
           [] numSamples={100},
              promoterLengths={100},
              locationSds={10},
              mutationCounts={3, 5, 10},
              motifStates={10},
              numMismatches={0, 1};
   
   double
           [] noiseLevels={0, 0.1};
   /**
    * Each inner array supplies three rates, passed in order to setMutationProbabilities.
    */
   double[][] mutationRateSets={
      { 0.05, 0.05, 0.05}
   };
   /**
    * The outer index is the cluster and the inner index is the motif; values are fractions of
    * promoter length. Here there are two clusters with one motif each, at 5% and 50%.
    */
   double[][][] 
           motifPositions={
         {{0.05},{0.5}}
   };
   /**
    * Counts tests whose results were logged; it labels each log entry.
    */
   int testNumber;
   
   public PmmTests()
   {
      // Sets the pool width before any job is submitted.
      GlobalThreadPool.setNumParallel(2);
   }
   public static void main(String[] args)
   {
      PmmTests tests=new PmmTests();
      // Exactly two arguments override sample count and promoter length; otherwise the field
      // defaults stand. Non-integers make parseInt throw.
      if(args.length==2)
      {
         int samples=Integer.parseInt(args[0]);
         int pLength=Integer.parseInt(args[1]);
         tests.setSizes(samples, pLength);
      }
      tests.runAllTests();
   }
   public void setSizes(int samples, int pLength)
   {
      numSamples   =new int[]{samples};
      promoterLengths=new int[]{pLength};
   }
   private void analyzeResult(TestResult result)
   {
      ParameterSet ps=result.getParameterSet();
      double posError=positionError(result);
      result.setPositionError(posError);
   }
   /**
    * Mean absolute distance between each member sequence's planted position (first entry of its
    * real location array) and the model's most likely position. Sequences with no recorded
    * location or a predicted position of 0 are skipped. Example: real 50 with predictions 47 and
    * 55 gives (3+5)/2 = 4.0. If nothing is counted, the double division 0/0 yields NaN.
    */
   private double positionError(TestResult result)
   {
      ParameterSet ps=result.getParameterSet();
      SyntheticPromotorSource promoterSource=result.getPromoterSource();    
      SequenceData pData=promoterSource.getSequenceData();
      int[][] motifLocation=getRealPositions(ps.getMotifPositions(),ps.getPLength());
      
      Map<String,int[]> perSeqLocations=promoterSource.getRealMotifPositions();
      
      int[][] learnedLocations=new int[ps.getClusterCount()][ps.getMotifs()];
      int specificPosError=0;
      int count=0;
      PmmMotifModel mm=result.getPmm();
      
      int positionDistance=0;
      for(int c=0;c<ps.getClusterCount() ;c++)
      {
         PromoterMarkovModel pmm=mm.getHmm(c);
         int pos=0;
         for(int m=0;m<ps.getMotifs();m++)
         {
            Cluster cl=result.getClustering().getCluster(c);
            for(Record rec: cl)
            {
               int index=pData.indexOf(rec.getKey().toString());
               int[] location=perSeqLocations.get(rec.getKey().toString());
               if(location==null) //case where no motif m present in this sequence
                  continue;
               SymbolList seq=pData.getSequence(index);
               
               int seqPos=(int)mm.mostlikelyMotifPosition(c, m, seq)[0];
               if(seqPos==0) //case of no-match in this seq 
                  continue;
               log.debug(c+", "+index+", "+m+"  real pos: "+location[0]+", mlk pos: "+seqPos);
               specificPosError+=Math.abs(location[0]-seqPos);
               count++;
            }
         
            Distribution distro=pmm.getPositionDistro(m);
            // Learned positions are cumulative: each motif's Gaussian mean is added to the running
            // position, then 8 is added before the next motif. Means 5 and 40 therefore place the
            // second motif at 5+8+40 = 53.
            pos+=((Gaussian)distro).getMean();
            learnedLocations[c][m]=pos;
            positionDistance+=Math.abs( pos-motifLocation[c][m]);
            pos+=8;
         }
      }
      return (double)specificPosError/count;
      
   }
   /**
    * Converts fractional positions to indices by multiplying by length and truncating; 0.5 with
    * length 99 gives 49.
    */
   private int[][] getRealPositions(double[][] relativePositions, int length)
   {
      int[][] positions=new int[relativePositions.length][];
      for(int i=0; i < positions.length ; i ++)
      {
         positions[i]=new int[relativePositions[i].length];
         for(int j=0;j<positions[i].length;j++)
            positions[i][j]=(int)(length * relativePositions[i][j]);
      }
      return positions;
   }
   /**
    * Passes M, the cluster and group counts, five continuous and zero discrete variables; the
    * discrete class count is then set to 4.
    */
   private SyntheticDataSource buildSynthData(int clusterCount, int groupCount,int M)
   {
      int numCont=5,numDiscrete=0;
      SyntheticDataSource source= new SyntheticDataSource( M, clusterCount, groupCount, numCont, numDiscrete);
         source.setDiscreteClassCount(4);
         return source;
   }
   /**
    * Formats a bin as (mean, sd) followed by min and max.
    */
   private String statString(StaticBin1D bin)
   {
      return new StringBuilder().append("(").append(bin.mean()).append(",  ").
              append(bin.standardDeviation() ).append(") ").
              append("min: ").append(bin.min()).append("  max: ").append(bin.max()).toString();
   }
   public void runAllTests()
   {
      //get parameter sets
      List<ParameterSet> testParameters= buildTestParameters();
      
      //run each parameter set
      for(ParameterSet ps : testParameters)
         runTest(ps);
   }
   /**
    * One synthetic problem is built per parameter set and shared by all restarts, so restarts
    * differ only in the learning run.
    */
   private void runTest(final ParameterSet ps)
   {
      //initialize test problem
      Collection< Callable<Object>> jobs=new ArrayList(ps.getClusterCount());
      List< Future<Object>> results=null;
      // The group count is fixed at 5, and the sample count comes from the parameter set.
      final KnownDataSource source=buildSynthData(ps.getClusterCount(),5, ps.getSamples());
      final double[][] weights=Utilities.exactWeights(source.getData().size(), source.getClustering());
      final int[][] realMotifPositions=getRealPositions(ps.getMotifPositions(),ps.getPLength());
      
      SyntheticPromotorSource pDataSource=new SyntheticPromotorSource(
              ps.getMotifs(), ps.getPLength(), source.getClustering(), realMotifPositions);
      pDataSource.setSymbolGenerator(new RandomSymbolGenerator( ProteinTools.getAlphabet() ) );
      pDataSource.setNoise( ps.getNoiseLevel() );
      pDataSource.setLocationStddev( ps.getLocationSd() );
      pDataSource.setMutateMotifs( true );
      // Rates are read by index 0 to 2, so each rate set needs at least three entries.
      pDataSource.setMutationProbabilities(ps.getMutationRates()[0], ps.getMutationRates()[1], ps.getMutationRates()[2]);
      pDataSource.setMutationCount(ps.getMutations());
      
      // Fetched once before the jobs are built; every job captures this same reference.
      final SequenceData pData= pDataSource.getSequenceData();
      
      for(int i=0;i<NUM_RESTARTS;i++)
         jobs.add(new Callable<Object>()
         {

            public Object call() throws Exception
            {
               try
               {
                  Timer timer=new Timer();
                  
                  // PositionEstimator yields per-cluster, per-motif Gaussians, which the model
                  // constructor takes along with symbol frequencies and the maximum sequence
                  // length.
                  PositionEstimator estimator=new PositionEstimator(pData,source.getClustering(), ps.getMotifs());
                  estimator.setNumMismatches(ps.getMismatches());
                  estimator.setMotifLength(ps.getStates());
                  Gaussian[][] lengthDistros=estimator.getEstimates();
                  
                  PmmMotifModel mm=new PmmMotifModel(ps.getMotifs(), ps.getStates(), ps.getClusterCount(),
                          pData.symbolProbabilties(), lengthDistros, pData.getMaxLength());
         
                  // Only learnParallel is timed, not estimation or model construction.
                  timer.start();
                  mm.learnParallel(pData.getAllSequences(), weights);
                  timer.stop();
                  
                  //return the model, plus time taken
                  return new Object[]{mm,timer.seconds()};
               }
               catch(Exception e)
               {
                  PmmTests.log.error("error in test thread",e);
                  // Rethrowing makes the failure appear as an ExecutionException when findBest
                  // calls get().
                  throw e;
               }
            }
         });
      try
      {
         log.info("\n\nstarting test "+testNumber+"\n");
         // The timeout is GlobalThreadPool.timeout in the pool's time unit. Jobs unfinished by then
         // are cancelled by invokeAll.
         results=GlobalThreadPool.getPool().invokeAll(jobs, GlobalThreadPool.timeout, GlobalThreadPool.timeUnit);
         // Parameters, promoter source and clustering are attached after selection because
         // analyzeResult and toString need them.
         TestResult result=findBest(results);
         result.setParameterSet(ps);
         result.setPromoterSource(pDataSource);
         result.setClustering(source.getClustering());
                  
         analyzeResult(result);
         outputResult(result);
      }
      catch(InterruptedException e)
      {
         // In this case nothing is output and testNumber is not advanced.
         log.error("job failed: "+e,e);
      }
   }
   /**
    * Keeps the model with the highest getLogLikelihood(); the bestMm==null test lets the first
    * model win whatever its sign. Jobs that failed are logged and left out of both bins. If every
    * job fails, the result carries a null model.
    */
   private TestResult findBest(List<Future<Object>> results)
   {
      Float time;
      PmmMotifModel bestMm=null, mm;
      double bestScore=0, score;
      StaticBin1D timeBin=new StaticBin1D(),
                  scoreBin=new StaticBin1D();
      
      for(Future<Object> result: results)
         try
         {
            mm=(PmmMotifModel)((Object[])result.get())[0];
            score=mm.getLogLikelihood();
            scoreBin.add(score);
            if(bestMm==null || score>bestScore)
            {
               bestScore=score;
               bestMm=mm;
            }
            time=(Float)((Object[])result.get())[1];
            timeBin.add(time);
         }
         catch(InterruptedException e)
         {
            log.error("interrupted while fetching result",e);
         }
         catch(ExecutionException e)
         {
            log.error("execution error while fetching result",e);            
         }
      TestResult finalResult=new TestResult();
      finalResult.setPmm(bestMm);
      finalResult.setTimeBin(timeBin);
      finalResult.setScoreBin(scoreBin);
      return finalResult;
   }
   /**
    * toString supplies a header line and a value line, and testNumber is incremented after
    * logging.
    */
   private void outputResult(TestResult result)
   {
      //log the result
      log.warn(testNumber+": \n"+result);
      testNumber++;
   }
     
   /**
    * The nesting makes mismatches vary fastest and sample size slowest. Rate and position arrays
    * are stored by reference, so parameter sets share them with the fields.
    */
   private List<ParameterSet> buildTestParameters()
   {
      List<ParameterSet> tests=new LinkedList();
      ParameterSet ps;
      for(int sampleSize : this.numSamples)
         for(int promoterLength: this.promoterLengths)
            for(double noise: this.noiseLevels)
               for(int sd:this.locationSds)
                  for(double[][] positions : motifPositions)
                     for(int mutationCount: mutationCounts)
                        for(double[] mutationRates:mutationRateSets)
                           for(int states: motifStates)
                              for(int mismatches : numMismatches)
                              {
                                 ps=new ParameterSet();
                                 ps.setSamples(sampleSize);
                                 ps.setPLength(promoterLength);
                                 ps.setNoiseLevel(noise);
                                 ps.setLocationSd(sd);
                                 ps.setMutations(mutationCount);
                                 ps.setMutationRates(mutationRates);
                                 ps.setStates(states);
                                 ps.setMismatches(mismatches);
                                 ps.setMotifPositions(positions);
                                 tests.add(ps);
                              }
                                    
      return tests;
   }
   /**
    * Sums absolute differences over every column except the last in each row, truncating into the
    * int total. It then divides by row count and maxLength and multiplies by 100. Example: one row
    * {10,20,30} with means 12 and 18 gives error 4, and with maxLength 100 the result is 4.0.
    */
   private double positionError(int[][] lengths,Gaussian[][] estimates,int maxLength)
   {
      int error=0;
      int count=0;
      for(int i=0;i<lengths.length;i++)
         for(int j=0;j<lengths[i].length-1;j++)
         {
            error+=Math.abs(lengths[i][j]-estimates[i][j].getMean());
         }
      return (double)error/lengths.length/maxLength * 100;
   }
   /**
    * One grid point; the cluster and motif counts are derived from motifPositions, not stored.
    */
   private class ParameterSet
   {
      private int 
              samples,
              pLength,
              locationSd,
              mutations,
              states,
              mismatches;
      private double 
              noiseLevel ;
      private double[] mutationRates;
      private double[][] motifPositions;
      
      public ParameterSet(){}
      /**
       * Column names in the same order as toString writes the values.
       */
      public String titles()
      {
         return "samples\tp  length\t loc sd\t mutations\tstates\tmismatches\tnoise\tmutation rates\tpositions";
      }
      @Override
      public String toString()
      {
         return samples+"\t"+pLength+"\t"+locationSd+"\t"+mutations+"\t"+states+"\t"+mismatches+"\t"+noiseLevel+
                 "\t"+Arrays.toString(mutationRates)+"\t"+Arrays.deepToString(motifPositions);
      }
      public int getSamples()
      {
         return samples;
      }

      public void setSamples(int samples)
      {
         this.samples=samples;
      }

      public int getPLength()
      {
         return pLength;
      }

      public void setPLength(int pLength)
      {
         this.pLength=pLength;
      }

      public int getLocationSd()
      {
         return locationSd;
      }

      public void setLocationSd(int locationSd)
      {
         this.locationSd=locationSd;
      }

      public int getMutations()
      {
         return mutations;
      }

      public void setMutations(int mutations)
      {
         this.mutations=mutations;
      }

      public int getStates()
      {
         return states;
      }

      public void setStates(int states)
      {
         this.states=states;
      }

      public int getMotifs()
      {
         // Taken from the first cluster's row; 0 when there are no clusters.
         return (motifPositions.length==0 ? 0 : motifPositions[0].length);
      }

    

      public int getMismatches()
      {
         return mismatches;
      }

      public void setMismatches(int mismatches)
      {
         this.mismatches=mismatches;
      }

      public double getNoiseLevel()
      {
         return noiseLevel;
      }

      public void setNoiseLevel(double noiseLevel)
      {
         this.noiseLevel=noiseLevel;
      }

      public double[] getMutationRates()
      {
         return mutationRates;
      }

      public void setMutationRates(double[] mutationRates)
      {
         this.mutationRates=mutationRates;
      }

      public double[][] getMotifPositions()
      {
         return motifPositions;
      }

      public void setMotifPositions(double[][] motifPositions)
      {
         this.motifPositions=motifPositions;
      }

      public int getClusterCount()
      {
         // One row of motifPositions per cluster.
         return motifPositions.length;
      }



   }
   /**
    * Gathers the chosen model, its statistics and the context needed for analysis and logging.
    */
   private class TestResult
   {
      private PmmMotifModel pmm;
      private StaticBin1D timeBin, scoreBin;
      private ParameterSet ps;
      private SyntheticPromotorSource promoterSource;
      private Clustering clustering;
      private double positionError;
    
      public TestResult(){}
      @Override
      public String toString()
      {
         return "position_error\tposition_err_prcnt\tscore_mean\tscore_sd\tscore_min\tscore_max\t"+
                 ps.titles()+
                 "\ttime_mean\ttime_sd\ttime_min\ttime_max\t"+
                 "\n"+
                 positionError+"\t"+(positionError/ps.getPLength()*100)+"\t"+
                 scoreBin.mean()+"\t"+scoreBin.standardDeviation()+"\t"+ 
                 scoreBin.min()+"\t"+scoreBin.max()+"\t"+
                 ps+"\t"+
                 
                 timeBin.mean() +"\t"+timeBin.standardDeviation()+"\t"+
                 timeBin.min()+"\t"+  timeBin.max();
      }

      public PmmMotifModel getPmm()
      {
         return pmm;
      }

      public void setPmm(PmmMotifModel pmm)
      {
         this.pmm=pmm;
      }

      public StaticBin1D getTimeBin()
      {
         return timeBin;
      }

      public void setTimeBin(StaticBin1D timeBin)
      {
         this.timeBin=timeBin;
      }

      public StaticBin1D getScoreBin()
      {
         return scoreBin;
      }

      public void setScoreBin(StaticBin1D scoreBin)
      {
         this.scoreBin=scoreBin;
      }

      public ParameterSet getParameterSet()
      {
         return ps;
      }

      public void setParameterSet(ParameterSet ps)
      {
         this.ps=ps;
      }

      public Clustering getClustering()
      {
         return clustering;
      }

      public void setClustering(Clustering clustering)
      {
         this.clustering=clustering;
      }

      public SyntheticPromotorSource getPromoterSource()
      {
         return promoterSource;
      }

      public void setPromoterSource(SyntheticPromotorSource promoterSource)
      {
         this.promoterSource=promoterSource;
      }

      public double getPositionError()
      {
         return positionError;
      }

      public void setPositionError(double positionError)
      {
         this.positionError=positionError;
      }
      
   }
}
