/*
 * Adds to a whole-structure search the per-variable search step and a way to build one starting
 * structure.
 */
package lanvoro.microarrayClustering.structureSearches;

import lanvoro.microarrayClustering.structureScores.StructureScore;
import lanvoro.microarrayClustering.structures.Structure;

public interface LocalStructureSearch extends StructureSearch
{

  Structure localSearch(int varIndex, Structure prevStruct, StructureScore scorer);

  Structure initialStructure();

}
