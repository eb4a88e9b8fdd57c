/*
 * Declares a per-state model over symbol lists: learn and learnParallel fit it from sequences
 * weighted by a responsibilities matrix, getLogProbability scores one sequence under a state,
 * reinitialize resets it from background and optional motif distributions, and write serialises
 * it.
 */
package lanvoro.microarrayClustering.motifSearch;

import java.io.IOException;
import java.io.OutputStream;

import lanvoro.libbn.distributions.Distribution;

import org.biojava.bio.symbol.SymbolList;

public interface MotifModel {
  public void learn(SymbolList[] sequences, double[][] responsibilities);
  public void learnParallel(SymbolList[] sequences, double[][] responsibilities);
  public double getLogProbability(SymbolList sequence, int state);
  public double getLogLikelihood();
  public int getDimension();
  public void reinitialize(int dimension, Distribution[] backgrounds);
  public void reinitialize(int dimension, Distribution[] backgrounds, Distribution[][] motifs);
  public String toString(int indent);
  public void write(OutputStream out) throws IOException;
}
