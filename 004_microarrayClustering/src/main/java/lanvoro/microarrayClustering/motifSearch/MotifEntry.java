/*
 * Holds one motif's symbol list, which setMotif replaces and toString prints as its sequence
 * string. getMotif returns the stored list itself, so edits made through it change this entry. A
 * map from id to Location ranges is created on the first getPositions call.
 */
package lanvoro.microarrayClustering.motifSearch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.biojava.bio.symbol.SymbolList;

// responsible for storing the pattern for one motif
public class MotifEntry {
  private static final Logger log = Logger.getLogger(MotifEntry.class);
  SymbolList motif;
  Map<Integer, List<Location>> positions=null;
  private static class Location {
    public int start, end;
    public Location(int s, int e) {start=s;end=e;}
  }
  public MotifEntry(SymbolList motif) {
    this.motif=motif;
  }
  private Map<Integer, List<Location>> getPositions() {
    if(positions == null)
      positions = new HashMap<Integer, List<Location>>();
    return positions;
  }
  public SymbolList getMotif() { return motif; }
  public void setMotif(SymbolList sl) { motif=sl; }
  public String toString() {
    return motif.seqString();
  }
}
