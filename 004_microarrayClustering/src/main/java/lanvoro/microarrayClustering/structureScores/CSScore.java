/*
 * Scores a clustering by summing log marginal likelihoods: the cluster distribution's value plus
 * one value per data node. Each node is scored either in its current state or under a given list
 * of structures. The data size and motif models passed to setup are ignored.
 */
package lanvoro.microarrayClustering.structureScores;

import java.util.List;

import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.sufficientStats.DiscreteSS;
import lanvoro.microarrayClustering.DataNode;
import lanvoro.microarrayClustering.motifSearch.MotifModel;
import lanvoro.microarrayClustering.structures.Structure;

import org.apache.log4j.Logger;

public class CSScore
implements StructureScore
{
  private static final Logger log = Logger.getLogger(CSScore.class);
  Distribution<DiscreteSS> clusterDistro;
  DataNode[] dataNodes;

  public CSScore()
  {
  }
  public void setup(int dataSize, Distribution clusterDistro, DataNode[] dataNodes)
  {
    this.clusterDistro = clusterDistro;
    this.dataNodes = dataNodes;
  }
  public void setup(int dataSize, Distribution clusterDistro, DataNode[] dataNodes, MotifModel[] motifModels)
  {
    this.clusterDistro = clusterDistro;
    this.dataNodes = dataNodes;
  }
  public double localScore(int varIndex)
  {
    return dataNodes[varIndex].logMarginalLikelihood();
  }
  public double localScore(int varIndex,Structure structure)
  {
    return dataNodes[varIndex].logMarginalLikelihood(structure);
  }
  public double globalScore()
  {
    double score=clusterDistro.getLogMarginalLikelihood();
    for(int v=0;v < dataNodes.length;v++)
      score += localScore(v);
    return score;
  }
  public double globalScore(List<Structure> fullStructure)
  {
    // The structure list is read by node index, so it needs at least as many entries as there are
    // data nodes.
    double score=clusterDistro.getLogMarginalLikelihood();

    for(int v=0;v < dataNodes.length;v++)
      score += localScore(v,fullStructure.get(v));

    return score;
  }

  public StructureScore clone() throws CloneNotSupportedException
  {
    CSScore score = (CSScore) super.clone();
    // The copy drops both references and must be set up again before scoring.
    score.clusterDistro = null;
    score.dataNodes = null;
    return score;
  }

}
