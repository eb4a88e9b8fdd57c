/*
 * Finds a clustering for one data node by running k-means from several starting points and keeping
 * the structure with the best local score. The first run starts from the previous structure and
 * later runs start from random structures of the same size. The previous structure is returned
 * unless some run scores strictly higher. setExtraInfo must supply the data nodes before any
 * search.
 */
package lanvoro.microarrayClustering.structureSearches;

import lanvoro.microarrayClustering.DataNode;
import lanvoro.microarrayClustering.clusters.KMeans;
import lanvoro.microarrayClustering.dataSources.SyntheticDataSource;
import lanvoro.microarrayClustering.structureScores.StructureScore;
import lanvoro.microarrayClustering.structures.Structure;
import lanvoro.microarrayClustering.structures.StructureFactory;

import org.apache.log4j.Logger;

public class ClusterSearch
extends AbstractLocalSearch
{
  private static final Logger log=Logger.getLogger(ClusterSearch.class);
  private static final int numRestarts=10;
  private static final int maxIters=10;
  int clusterCount, groupCount;
  DataNode[] dataNodes;
  public ClusterSearch(int clusterCount, int groupCount, int numParallel)
  {
    super(numParallel);
    this.clusterCount=clusterCount;
    this.groupCount = groupCount;
  }
  public void setExtraInfo(DataNode[] dataNodes)
  {
    this.dataNodes=dataNodes;
  }
  public Structure localSearch(int varIndex,
                               Structure prevStruct_orig,
                               StructureScore scorer)
  {
    // Working on a copy keeps the caller's structure out of KMeans.
    Structure prevStruct=StructureFactory.copyOf(prevStruct_orig);
    StructureFactory.copyOf(prevStruct);
    double initialScore = scorer.localScore(varIndex,prevStruct),
           bestScore=initialScore,
           currentScore;
    // A separate copy is kept because currentStructure is handed to KMeans and replaced in later
    // runs.
    Structure bestStructure=StructureFactory.copyOf(prevStruct);
    Structure currentStructure=prevStruct;
    if( log.isDebugEnabled())
      log.debug("initial score: "+bestScore+" "+bestStructure);

    // the first run starts from the previous structure, later runs from random ones
    for(int i=0;i < numRestarts;i++)
    {
      currentStructure = KMeans.kmeans(dataNodes[varIndex], 
                                            currentStructure,
                                            maxIters);
      currentScore = scorer.localScore(varIndex,currentStructure);
      if( currentScore > bestScore)
      {
        if(log.isDebugEnabled())
          log.debug("new best score: "+currentScore+" diff: "+(currentScore - initialScore)+"  "+currentStructure);
        bestScore=currentScore;
        bestStructure = StructureFactory.copyOf(currentStructure);
      }
      // Skips drawing a random start after the last run, whose result would never be used.
      if( i + 1 < numRestarts)
        currentStructure =
              SyntheticDataSource.randomStructure(prevStruct.numMembers(), 
                                            prevStruct.numGroups());
    }
    if(log.isDebugEnabled())
      log.debug("FINAL KMEANS SCORE: "+bestScore+"  "+bestStructure);
    return bestStructure;
  }

  public Structure initialStructure()
  {
    // clusterCount and groupCount matter only here; localSearch takes its sizes from the previous
    // structure.
    return SyntheticDataSource.randomStructure(clusterCount,groupCount);
  }
}
