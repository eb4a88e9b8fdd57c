/*
 * Improves one variable's binary structure greedily. At each depth it tries flipping each
 * candidate cluster, moves to the best single flip even when that flip scores lower, and records
 * that cluster in fixedClusters. It returns the best structure seen, and the previous structure
 * and its score are the first entry to beat. startPoint chooses where the walk begins, RANDOM by
 * default, and quick mode stops at the first depth that does not beat the best so far.
 */
package lanvoro.microarrayClustering.structureSearches;

import lanvoro.common.LogIndentor;
import lanvoro.microarrayClustering.structureScores.StructureScore;
import lanvoro.microarrayClustering.structures.BinaryStructure;
import lanvoro.microarrayClustering.structures.Structure;
import lanvoro.microarrayClustering.structures.StructureUtils;

import org.apache.log4j.Logger;

public class GreedySearch 
extends AbstractLocalSearch
{
  private static final Logger log=Logger.getLogger(GreedySearch.class);
  public static enum StartingPoint{COMPLETE,EMPTY,RANDOM,PREVIOUS};
  boolean quickSearch=false;
  int clusterCount;
  StartingPoint startPoint;


  public GreedySearch( int clusterCount)
  {
    this ( clusterCount, 1);
  }
  public GreedySearch(int clusterCount, int numParallel)
  {
    super(numParallel);
    this.clusterCount=clusterCount;
    startPoint = StartingPoint.RANDOM;
  }
  public GreedySearch setQuickSearch(boolean b)
  {
    quickSearch=b;
    return this;
  }
  public boolean isQuick()
  {
    return quickSearch;
  }
  public GreedySearch setStartingPoint(StartingPoint startPoint)
  {
    this.startPoint = startPoint;
    return this;
  }
  public Structure localSearch(int v, Structure previousBestStructure, StructureScore scorer)
  {
    SearchResult localBest=null, current=null;
    Integer c;
    int bestCluster=0;

    // The walk may start away from the previous structure, but that structure still sets the score
    // to beat.
    BinaryStructure previousStructure = getInitialStructure(previousBestStructure);

    BinaryStructure fixedClusters = BinaryStructure.emptyStructure(clusterCount);
    SearchResult globalBest=new SearchResult(scorer.localScore(v,previousBestStructure),
                                              previousBestStructure);
    double initialScore = globalBest.score;
    if(log.isDebugEnabled())
      log.debug("inital score: "+globalBest);

    // Without quick mode the loop runs clusterCount depths and scores one structure per candidate
    // at each depth.
    for(int depth=0;depth < clusterCount; depth++)
    {
      localBest = null;
      BinaryStructure currentStructure =new BinaryStructure(previousStructure);

      if( log.isDebugEnabled())
        log.debug("depth "+depth+", previous struct: "+previousStructure);
      LogIndentor.addIndent();
      // Candidates come from fixedClusters, which is given each depth's chosen cluster before the
      // next depth.
      int[] clusters = fixedClusters.defaultClusters();
      for( int i : clusters)
      {
        c = i;
        currentStructure.flipCluster(c);
        // current holds currentStructure itself rather than a copy, so it changes when the flip is
        // undone.
        current = new SearchResult(scorer.localScore(v,currentStructure),currentStructure);
        if( log.isDebugEnabled() )
          log.debug("current: "+current);
        if( localBest==null || current.score > localBest.score)
        {
          if(localBest != null && log.isDebugEnabled())
            log.debug("new best LOCAL stucture: "+current+" diff: "+(current.score - localBest.score));
          // Copying captures the flipped structure before the flip below undoes it.
          localBest=new SearchResult(current);
          bestCluster=c;
        }
        currentStructure.flipCluster(c);// back to original state
      }
      LogIndentor.removeIndent();
      // The walk continues from this depth's best flip even when it is worse than globalBest.
      previousStructure = (BinaryStructure)localBest.structure;
      fixedClusters.useCluster(bestCluster);
      if(localBest.score > globalBest.score)
      {
        if(globalBest != null && log.isDebugEnabled())
          log.debug("new best GLOBAL stucture: "+localBest+" diff: "+(localBest.score - globalBest.score));
        globalBest = new SearchResult(localBest);
      }
      else
       if( quickSearch )
       {
          if( log.isDebugEnabled())
            log.debug("no improvement, stopping early");
          break;
       }
    }
    if(log.isInfoEnabled())
      log.info("FINAL result for "+v+": "+globalBest+" diff: "+(globalBest.score - initialScore));
    return globalBest.structure;
  }

  private BinaryStructure getInitialStructure(Structure prevStruct)
  {
    switch(startPoint)
    {
      case COMPLETE:
        return new BinaryStructure(clusterCount);
      case EMPTY:
        return BinaryStructure.emptyStructure(clusterCount);
      case RANDOM:
        return StructureUtils.randomBinaryStructure(clusterCount);
      case PREVIOUS:
        // PREVIOUS needs a BinaryStructure because the search flips clusters on it; other types
        // throw.
        if( !( prevStruct instanceof BinaryStructure))
          throw new UnsupportedOperationException("this search only works with a BinaryStructure object");
        return new BinaryStructure( (BinaryStructure) prevStruct);
      default:
        log.error("invalid StartPoint type: "+startPoint);
        return null;
    }
  }

  public Structure initialStructure()
  {
    return StructureUtils.randomBinaryStructure(clusterCount);
  }
}
