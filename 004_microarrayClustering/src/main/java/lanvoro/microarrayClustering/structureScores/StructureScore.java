/*
 * Declares the scoring contract used by the searches: setup with the data, per-variable local
 * scores with or without a candidate structure, and global scores summed over all variables. clone
 * is redeclared public with a StructureScore result, so callers can copy a scorer without a cast.
 */
package lanvoro.microarrayClustering.structureScores;

import java.util.List;

import lanvoro.libbn.distributions.Distribution;
import lanvoro.microarrayClustering.DataNode;
import lanvoro.microarrayClustering.motifSearch.MotifModel;
import lanvoro.microarrayClustering.structures.Structure;

public interface StructureScore
extends Cloneable
{
  public abstract void setup(int dataSize, Distribution clusterDistro, DataNode[] dataNodes);
  public abstract void setup(int dataSize, Distribution clusterDistro, DataNode[] dataNodes, MotifModel[] motifModels);
  public abstract double localScore(int varIndex);
  public abstract double localScore(int varIndex,Structure structure);
  public abstract double globalScore();
  public abstract double globalScore(List<Structure> fullStructure);
  public StructureScore clone() throws CloneNotSupportedException;
}
