/*
 * Pairs a local score with the structure that earned it. The copy constructor copies the structure
 * through StructureFactory instead of sharing the reference.
 */
package lanvoro.microarrayClustering.structureSearches;

import lanvoro.microarrayClustering.structures.Structure;
import lanvoro.microarrayClustering.structures.StructureFactory;

public class SearchResult
{
  double score;
  Structure structure;

  public SearchResult(double score, Structure structure)
  {
    this.score=score;
    this.structure=structure;
  }
  public SearchResult(SearchResult sr)
  {
    this.score=sr.score;
    this.structure = StructureFactory.copyOf(sr.structure);
  }
  public String toString()
  {
    return "score: "+score+". struct: "+structure;
  }
}
