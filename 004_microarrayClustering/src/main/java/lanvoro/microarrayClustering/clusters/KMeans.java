/*
 * Provides two k-means routines. The first reassigns a data node's distributions among the groups
 * of a Structure. Each pass it rebuilds each group's summary center and moves each distribution to
 * the center with the least KL divergence, until nothing moves or the pass limit is reached. The
 * second clusters plain numbers around given starting centers, using Gaussians refit from each
 * group's statistics, then returns the values split into one array per center.
 */
package lanvoro.microarrayClustering.clusters;

import java.util.Arrays;
import java.util.Collection;

import lanvoro.libbn.Utils;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.libbn.sufficientStats.ContinuousSS;
import lanvoro.libbn.sufficientStats.SufficientStatistics;
import lanvoro.microarrayClustering.DataNode;
import lanvoro.microarrayClustering.structures.Structure;

import org.apache.log4j.Logger;

public class KMeans
{
   private static final Logger log=Logger.getLogger(KMeans.class);
   
   /**
    * modifies s to reflect the new clustering
    */
   public static final Structure kmeans(DataNode dn, Structure s, int maxIters)
   {
      int numDistros=dn.getDistributions().length;
      Distribution[] clusterCenters=new Distribution[s.numGroups()];
      int numChanges=0;
      double best,divergence;
      int origCluster,bestCluster;
      boolean converged=false;

      // perform kmeans iterating over distributions
      for(int i=0;i<maxIters && !converged;i++)
      {
         converged=true;
         log.debug("--- kmeans iter "+i+"----- num changes: "+numChanges+"---------------"+s);
         // compute cluster centers
         for(int c=0;c<clusterCenters.length;c++)
         {
            // Centers are recomputed only here, so moves made later in the same pass still use the
            // old centers until the next pass.
            clusterCenters[c]=dn.summaryDistro(s.groupMembers(c));
         }
         log.debug("cluster centers: "+Arrays.toString(clusterCenters));
         bestCluster=-1;
         // assign clusters to distributions
         for(int d=0;d<numDistros;d++)
         {
            best=Double.POSITIVE_INFINITY;
            for(int c=0;c<clusterCenters.length;c++)
            {
               divergence=Utils.KLDivergence(dn.summaryDistro(d),clusterCenters[c]);
               // Strict less-than keeps the lower-indexed center on a tie.
               if(divergence < best)
               {
                  best=divergence;
                  bestCluster=c;
               }
            }
            // The structure is changed in place. numChanges keeps growing across passes and is
            // only logged.
            if((origCluster=s.groupOf(d)) != bestCluster)
            {
               log.debug("moving "+d+" from group "+origCluster+" to "+bestCluster);
               s.changeGroup(d,origCluster,bestCluster);
               converged=false;
               numChanges++;
            }
         }
      }
      return s;
   }

   /**
    * perform kmeans clustering on given values, with centers given.
    */
   public static final double[][] kmeans(Collection<Double> values,
           double[] centers, int maxIters)
   {
      Gaussian[] distros=new Gaussian[centers.length];
      ContinuousSS[] ss=new ContinuousSS[centers.length];
      // Starts as all zeros, so on the first pass values nearest cluster 0 do not count as
      // changes.
      int[] clustering=new int[values.size()];
      boolean converged=false;
      int bestCluster=-1;
      double bestDist;

      // cluster center distributions
      for(int i=0;i<distros.length;i++)
         distros[i]=new Gaussian(centers[i],10.0);

      for(int i=0;i<maxIters && !converged;i++)
      {
         log.debug("----- iter "+i+"  -------------------------");
         converged=true;
         // assign clusters to data, and record changes in 'clustering' array
         int valueIndex=0;
         for(Double value: values)
         {
            bestDist=Double.MAX_VALUE;
            for(int c=0;c<centers.length;c++)
            {
               // Distance is just the gap to each Gaussian's mean. With centers 0 and 10, the
               // value 5 is 5 from each, and the tie goes to cluster 0.
               double dist=Math.abs(value-distros[c].getMean());
               if( dist < bestDist)
               {
                  bestDist=dist;
                  bestCluster=c;
               }
            }
            if( clustering[valueIndex] != bestCluster)
            {
               converged=false;
               clustering[valueIndex]=bestCluster;
            }
            valueIndex++;
         }
         // The first pass never stops here, so the Gaussians are refit at least once from the
         // initial assignment.
         if( i>0 && converged)
            break;
         // compute distro statistics of each cluster
         for(int j=0;j<ss.length;j++)
            ss[j]=new ContinuousSS();
         valueIndex=0;
         for(Double value: values)
            ss[clustering[valueIndex++]].addValue(value.doubleValue());
         // update distributions
         for(int j=0;j<distros.length;j++)
         {
            distros[j].setSufficientStats((SufficientStatistics)ss[j]);
            log.debug(distros[j]);
         }
      }

      // convert clustered values into group arrays
      double[][] valueClusters=new double[centers.length][];
      int[] counters=new int[centers.length];//used for indexing

      Arrays.fill(counters,0);
      for(int i=0; i<valueClusters.length; i++)
      {
         // Each array is sized from its group's statistics total, which was computed from the same
         // assignment used to place the values below.
         valueClusters[i]=new double[(int)ss[i].getTotal()];
      }
      int i=0;
      for(Double value: values)
      {
         // counters holds the next free slot for each group, so values keep their input order
         // within a group. For example, values 1, 9, 2 with centers 0 and 10 fill group 0 as [1,
         // 2] and group 1 as [9].
         valueClusters[clustering[i]][counters[clustering[i]]++]=value;
         i++;
      }
      return valueClusters;
   }
}
