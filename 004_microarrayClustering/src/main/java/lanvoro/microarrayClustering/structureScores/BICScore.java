/*
 * Scores a clustering with the Bayesian information criterion, where each term is a log-likelihood
 * minus half the log of the data size times that term's parameter count. A global score adds the
 * cluster distribution's term, one term per data node, and one term per learned motif model when
 * models were supplied. One of the setup methods must run before any score, since setup supplies
 * the distribution, the nodes and the log size.
 */
package lanvoro.microarrayClustering.structureScores;

import java.util.List;

import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.sufficientStats.DiscreteSS;
import lanvoro.microarrayClustering.DataNode;
import lanvoro.microarrayClustering.motifSearch.MotifModel;
import lanvoro.microarrayClustering.structures.Structure;

import org.apache.log4j.Logger;

public class BICScore
implements StructureScore
{
  private static final Logger log = Logger.getLogger(BICScore.class);
  Distribution<DiscreteSS> clusterDistro;
  DataNode[] dataNodes;
  MotifModel[] motifModels;
  double logSize;

  public BICScore()
  {

  }
  public void setup(int dataSize,
                    Distribution clusterDistro,
                    DataNode[] dataNodes)
  {
    this.clusterDistro = clusterDistro;
    this.dataNodes = dataNodes;
    // Natural log of the data size; for example, 100 rows give about 4.605, so each parameter
    // costs about 2.30 in the score.
    logSize = Math.log(dataSize);
    // Clearing the models makes motifScore return 0 when this scorer is reused through the
    // three-argument setup.
    motifModels=null;
  }

  public void setup(int dataSize, Distribution clusterDistro, DataNode[] dataNodes, MotifModel[] motifModels)
  {
    this.clusterDistro = clusterDistro;
    this.dataNodes = dataNodes;
    logSize = Math.log(dataSize);
    this.motifModels = motifModels;
  }
  public double localScore(int varIndex)
  {
    double ll = dataNodes[varIndex].logLikelihood();
    int dimension = dataNodes[varIndex].getDimension();
    return bicScore(ll, dimension);
  }
  public double localScore(int varIndex,Structure structure)
  {
    double ll = dataNodes[varIndex].logLikelihood(structure);
    int dimension = dataNodes[varIndex].getDimension(structure);
    return bicScore(ll, dimension);
  }
  public double globalScore()
  {
    double score=0;
    score += bicScore(clusterDistro.getLogLikelihood(),
        clusterDistro.getDimension());
    for(int v=0;v < dataNodes.length;v++)
      score += localScore(v);

    score += motifScore();
    return score;
  }
  /**
   * The list is read by node index, so it needs an entry for every data node.
   */
  public double globalScore(List<Structure> fullStructure)
  {
    double score=0;
    score += bicScore(clusterDistro.getLogLikelihood(),
        clusterDistro.getDimension());

    for(int v=0;v < dataNodes.length;v++)
      score += localScore(v,fullStructure.get(v));

    score += motifScore();
    return score;
  }
  private double motifScore()
  {
    if( motifModels == null)
      return 0;

    double score=0;
    // A motif model counts only once it has learned: before that it has no likelihood.
    for(int i=0; i < motifModels.length; i++)
      try{
        // The try covers both calls, so a model that throws IllegalStateException from either call
        // adds nothing to the sum.
        score += bicScore(motifModels[i].getLogLikelihood(),
                      motifModels[i].getDimension());
      }catch(IllegalStateException notLearned){
      }
    log.debug("motif score: "+score);
    return score;
  }
  private double bicScore(double ll, int dim)
  {
    if(log.isDebugEnabled())
      log.debug("local dimension term: "+ 0.5 * logSize * dim);
    // Example: ll = -500, dim = 10 and logSize = 4.605 give -500 - 23.03 = -523.03.
    return ll - ( 0.5 * logSize * dim);
  }


  public StructureScore clone() throws CloneNotSupportedException
  {
    // The copy holds no data, and setup must be called on it before it can score.
    BICScore score = (BICScore) super.clone();
    score.clusterDistro = null;
    score.dataNodes = null;
    score.logSize=0.0;
    return score;
  }

}
