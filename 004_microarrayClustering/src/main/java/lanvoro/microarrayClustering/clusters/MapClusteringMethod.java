/*
 * Assigns each record to the cluster with the highest score. The score is the cluster's prior log
 * probability plus the log probability of each of the record's values under that cluster's
 * distribution for the variable. The prior terms are cached on first use and reused by later calls
 * on the same instance. Each record's stored confidence is its evidence log sum under the chosen
 * cluster without the prior. Cluster names get a prefix.
 */
package lanvoro.microarrayClustering.clusters;

import java.util.Arrays;

import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.structures.DataSet;
import lanvoro.microarrayClustering.DataDistributionSet;
import lanvoro.microarrayClustering.learner.LearnerResult;
import lanvoro.microarrayClustering.learner.ProbabilitySet;

import org.apache.log4j.Logger;

public class MapClusteringMethod implements ClusteringMethod
{
   private static final Logger log=Logger.getLogger(MapClusteringMethod.class);

   double[] clusterLogs=null;
   String clusterPrefix;
   
   public MapClusteringMethod()
   {
      this("map");
   }
   public MapClusteringMethod(String clusterPrefix)
   {
      this.clusterPrefix=clusterPrefix;
   }

   public Clustering buildClustering(DataSet data, LearnerResult distros)
   {
      log.debug(" computeing clustering --------------------------------------------");
      Clustering clustering=new Clustering(distros.getClusterCount());
      // The probability set is used only for info logging of each record.
      ProbabilitySet ps=new ProbabilitySet(distros.getClusterCount(),
                                           distros.getClusterDistro(),
                                           distros.getDataDistros());
      double[] logs;
      double bestProb,jointProb;
      int bestCluster;

      for( Record r: data )
      {
         // add r to the cluster with the highest log probability
         bestCluster=0;
         bestProb=Double.NEGATIVE_INFINITY;

         ps.setRecord(r);
         if( log.isInfoEnabled() )
            log.info(r.getKey()+" ps:      "+ps);

         logs=getLogProbabilities(r,distros.getClusterCount(),
                                    distros.getClusterDistro(),
                                    distros.getDataDistros());
         for(int i=0;i<distros.getClusterCount();i++)
         {
            jointProb=logs[i];
            // Strict greater-than keeps the lower index on ties. If every score is negative
            // infinity, the record goes to cluster 0.
            if( jointProb > bestProb)
            {
               bestProb=jointProb;
               bestCluster=i;
            }
         }
         clustering.addMember(bestCluster, r,
                 getSampleProb(r, bestCluster, distros.getDataDistros()));
      }
      // rename clusters to include given prefix
      for(Cluster cluster: clustering)
         cluster.setName(clusterPrefix+"-"+cluster.getName());
      
      return clustering;
   }
   private double[] getLogProbabilities(Record r, int clusterCount, 
                                      Distribution clusterDistro,
                                      DataDistributionSet[] evidenceDistros)
   {
      if( clusterLogs==null)
      {
         // Filled once per instance and reused by every later call, whatever prior is passed then.
         clusterLogs=new double[clusterCount];
         for(int c=0;c<clusterLogs.length;c++)
            clusterLogs[c]=clusterDistro.getLogProbability(c);
         if( log.isInfoEnabled())
            log.info("cluster logs: "+Arrays.toString(clusterLogs));
      }

      double[] logs=new double[clusterCount];
      System.arraycopy(clusterLogs,0,logs,0,logs.length);

      for(int v=0;v<evidenceDistros.length;v++)
      {
         DataDistributionSet dn=evidenceDistros[v];
         // Value v of the record is scored against variable v's distributions, one per cluster.
         // For example, prior logs of -0.7 each and evidence sums of -3 and -5 give logs of -3.7
         // and -5.7, which picks cluster 0.
         double value=r.getValue(v).doubleValue();
         Distribution[] distros=dn.getDistributions();
         for(int c=0;c<clusterCount;c++)
            logs[c]+=distros[c].getLogProbability(value);
      }
      if( log.isInfoEnabled())
         log.info(r.getKey() +"    logs: "+Arrays.toString(logs));

      return logs;
   }

   private double getSampleProb(Record r, int cluster, DataDistributionSet[] evidenceDistros)
   {
      double prob=0;
      for(int v=0;v<evidenceDistros.length;v++)
      {
         Distribution[] distros=evidenceDistros[v].getDistributions();
         double value=r.getValue(v).doubleValue();
         // The same evidence sum as in the scoring step, but without the prior term.
         prob+=distros[cluster].getLogProbability(value);
      }
      return prob;
   }

   
}
