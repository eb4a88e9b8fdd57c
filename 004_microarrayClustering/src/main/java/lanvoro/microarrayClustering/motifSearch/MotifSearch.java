/*
 * Declares a search over a MotifActiveSet, guided by a Score that rates variable values, reports
 * dependency strength and can fix variables.
 */
package lanvoro.microarrayClustering.motifSearch;

public interface MotifSearch {
  public static interface Score {
    public double getScore(int variable, boolean value);
    public double getDependancyStrength(int variable);
    public void fixVariable(int variable);
  }
  
  public void search(Score score, MotifActiveSet motifs);
}
