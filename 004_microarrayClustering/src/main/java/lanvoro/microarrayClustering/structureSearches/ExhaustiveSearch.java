/*
 * Scores every combination of flipped clusters for one variable and keeps the best. The recursion
 * flips one cluster per level, so n clusters give 2^n scored structures; for example, n = 3 gives
 * 8. The best of these replaces the baseline only when it scores strictly higher.
 */
package lanvoro.microarrayClustering.structureSearches;

import lanvoro.common.LogIndentor;
import lanvoro.microarrayClustering.structureScores.StructureScore;
import lanvoro.microarrayClustering.structures.BinaryStructure;
import lanvoro.microarrayClustering.structures.Structure;
import lanvoro.microarrayClustering.structures.StructureUtils;

import org.apache.log4j.Logger;

public class ExhaustiveSearch
extends AbstractLocalSearch
{
  private static final Logger log=Logger.getLogger(ExhaustiveSearch.class);
  int clusterCount;
  public ExhaustiveSearch(int clusterCount)
  {
    this(clusterCount, 1);
  }
  public ExhaustiveSearch(int clusterCount, int numParallel)
  {
    super(numParallel);
    this.clusterCount=clusterCount;
  }
  public Structure localSearch(int varIndex,
                               Structure prevStructure,
                               StructureScore scorer)
  {
    // The baseline is the node's current score, taken without a structure argument and paired with
    // the previous structure.
    SearchResult best=new SearchResult(scorer.localScore(varIndex),
                                         prevStructure);
    double initialScore=best.score;
    // This local count, taken from the previous structure, shadows the field, which only
    // initialStructure uses.
    int clusterCount = prevStructure.numMembers();
    log.debug("initial score: "+best);
    SearchResult current;
    LogIndentor.addIndent();
    current=recursiveSearch(varIndex,
                            clusterCount-1, 
                            new BinaryStructure(clusterCount),
                            scorer);
    LogIndentor.removeIndent();
    if( current.score > best.score)
      best=current;

    if(log.isInfoEnabled())
      log.info("FINAL result for "+varIndex+": "+best+" diff: "+(best.score - initialScore));
    return best.structure;
  }

  private SearchResult recursiveSearch(int v,int index,
      BinaryStructure root,
      StructureScore scorer)
  {
    if(index == -1)
    {
      SearchResult r=new SearchResult(scorer.localScore(v,root),
                                      new BinaryStructure(root));
      log.debug(r);
      return r;
    }
    else
    {
      // Each branch gets its own copy, so flips made deeper down do not reach root; A keeps
      // cluster index unflipped, while B sees it flipped.
      SearchResult
        A = recursiveSearch(v,index-1,new BinaryStructure(root),scorer),
        B;
      root.flipCluster(index);
      B = recursiveSearch(v,index-1,new BinaryStructure(root),scorer);

      // On a tie B wins.
      return A.score > B.score? A: B;
    }
  }

  public Structure initialStructure()
  {
    return StructureUtils.randomBinaryStructure(clusterCount);
  }
}
