/*
 * Defines a search over a list of structures, one per variable, judged by a scorer, plus creation
 * of a starting list of a given length.
 */
package lanvoro.microarrayClustering.structureSearches;

import java.util.List;

import lanvoro.microarrayClustering.structureScores.StructureScore;
import lanvoro.microarrayClustering.structures.Structure;

public interface StructureSearch
{

  List<Structure> search(List<Structure> fullStructure,
                                StructureScore scorer);

  List<Structure> initialStructure(int numStructures);

}
