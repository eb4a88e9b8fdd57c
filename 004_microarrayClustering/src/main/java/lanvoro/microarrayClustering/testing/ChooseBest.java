/*
 * Picks motif models for the clustered promoter data set chosen by useBio and reports how well the
 * result places known motifs. The constructor loads the clustering, the promoter sequences, their
 * observation arrays and the exact cluster weights into fields that every other method reads. main
 * passes the model files named on the command line to assembleBest. assembleBest builds one model
 * by keeping, for each cluster, the HMM with the highest log-likelihood among those files. main
 * then scores that model against the recorded motif locations and writes it to
 * best-combination.mm.
 */
package lanvoro.microarrayClustering.testing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import lanvoro.microarrayClustering.Utilities;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.motifSearch.PromotorData;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmMotifModel;

import org.apache.log4j.Logger;

public class ChooseBest
{
   public final static Logger log=Logger.getLogger(ChooseBest.class);
   String workingDir="/home/researcher/projects/clustering/probe_set_clustering/bayesian_methods/data/single_runs";
   /**
    * Switches between the two data set layouts; the reverse-complement suffix goes on the
    * locations file in one layout and on the FASTA file in the other.
    */
   boolean useBio=true;
   
   String baseDir;
   File locationsFile, clusterFile,promoterFile;
   Clustering clustering;
   PromotorData pData;
   int[][] observations;
   double[][] weights;


   public ChooseBest()
   {
      if(useBio)
      {
         baseDir=workingDir+"/ecrdb_tests/set2";
         locationsFile=new File(baseDir+"/all-revcom.motif_locations");
         promoterFile =new File(baseDir+"/all.fasta");
      }
      else
      {
         baseDir=workingDir+"/ecrdb_tests/synth2";
         locationsFile=new File(baseDir+"/all.motif_locations");
         promoterFile =new File(baseDir+"/all-revcom.fasta");
      }
      // Both layouts use the same cluster file name.
      clusterFile  =new File(baseDir+"/all.clstr");
      
      // The order matters: exactWeights needs both pData and clustering, and observations are
      // built from the sequences pData has loaded.
      try
      {
         clustering=new Clustering(new FileInputStream(clusterFile));
         pData=new PromotorData(promoterFile.getPath());
         observations=PmmMotifModel.createObservations(pData.getAllSequences());
         weights= Utilities.exactWeights(pData, clustering);
      }
      catch(IOException e)
      {
         // Fields not yet assigned stay null, so main checks clustering and pData before using the
         // object.
         log.error(e,e);
      }
      
      
   }
   public static void main(String[] args)
   {
      ChooseBest cb=new ChooseBest();
      // Without the clustering and the promoters there is nothing to score.
      if(cb.clustering==null || cb.pData==null)
         System.exit(1);
      
      // Each argument is read as the path of a saved PmmMotifModel.
      PmmMotifModel mm=cb.assembleBest(args);
      if(mm==null)
      {
         log.error("no model read from the arguments");
         System.exit(1);
      }
      cb.scoreModel(mm);
      try
      {
         // Relative path, so the file lands in the process's working directory.
         mm.write( new FileOutputStream("best-combination.mm"));
      }
      catch(IOException e)
      {
         log.error("could not write final result to best.mm: "+e,e);
      }
   }
   /**
    * Real locations come from locationsFile and predicted ones from the model, both keyed by
    * sequence name; HmmTester compares them per nucleotide.
    */
   private void scoreModel(PmmMotifModel mm)
   {
      Map<String,int[]> realLocations=Utilities.readLocations(locationsFile);
      Map<String,int[]> predictedLocations=HmmTester.getPredictedLocations(mm, pData, clustering);
      HmmTester.nucleotideError(pData, clustering, realLocations, predictedLocations);
   }
   /**
    * Chooses a whole model instead of mixing clusters: each readable file is scored on all
    * observations and the highest total log-likelihood wins. The best==null test lets the first
    * readable model win even with a negative score, which bestScore=0 alone would block. For
    * example, scores -500 then -450 keep the second. Unreadable files are skipped, and the method
    * returns null if none can be read.
    */
   private PmmMotifModel getBest(String[] files)
   {
      PmmMotifModel best=null,current;
      double bestScore=0,currentScore;
      
      for(String filename: files)
      {
         try
         {
            current=new PmmMotifModel(new FileInputStream(filename));
            currentScore=current.getLogLikelihood(observations, weights);
            log.info(filename+": "+currentScore);
         }
         catch(IOException e)
         {
            log.error("could not read file "+filename+", skipping it.  "+e);
            continue;
         }
         if(best==null || currentScore>bestScore)
         {
            bestScore=currentScore;
            best=current;
         }
      }
      return best;
   }
   private PmmMotifModel assembleBest(String[] files)
   {
      // No files give no model, and main exits with an error.
      if(files.length==0)
         return null;
      
      PmmMotifModel mixedModel=null;
      int numClusters=clustering.size();
      double [] bestScores=new double[numClusters];
      
      try
      {
         // The first file is the base model; its per-cluster scores are the bar that later files
         // must beat.
         mixedModel=new PmmMotifModel(new FileInputStream(files[0]));
         for(int c=0;c<numClusters;c++)
            bestScores[c]=mixedModel.getLogLikelihood(c, observations, weights);
         log.debug("initial cluster scores: "+Arrays.toString(bestScores));
         // The try wraps the whole loop, so a file that cannot be read ends the search and returns
         // the model as assembled so far.
         for(int i=1;i<files.length;i++)
         {
            PmmMotifModel mm=new PmmMotifModel(new FileInputStream(files[i]));
            for(int c=0;c<numClusters;c++)
            {
               double score=mm.getLogLikelihood(c, observations, weights);
               // The comparison is strict, so a tie keeps the earlier file's HMM. Example: scores
               // -120, -110 and -115 for cluster 0 across three files keep the second file's HMM.
               if(score>bestScores[c])
               {
                  log.debug("found better score for cluster "+c+": "+score);
                  bestScores[c]=score;
                  // Only cluster c's HMM in the base model is replaced; the other clusters keep
                  // whatever they held.
                  mixedModel.setHmm(c, mm.getHmm(c));
               }
            }
         }
      }
   
      catch(IOException e)
      {
         log.error(e,e);
      }
      log.debug("final mixed model: "+mixedModel);
      return mixedModel;
   }
}
