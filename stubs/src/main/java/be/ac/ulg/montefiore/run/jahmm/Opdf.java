/*
 * Replacement of the outside hidden-Markov-model library (package be.ac.ulg.montefiore.run.jahmm),
 * which cannot be had: only what this project calls, written from its callers.
 */
package be.ac.ulg.montefiore.run.jahmm;

import java.util.Collection;

/**
 * Observation probability distribution of one state.
 */
public interface Opdf<O extends Observation>
{
  double probability(O o);

  /**
   * Weighted maximum-likelihood estimate from the observations; weights pair with them in order.
   */
  void fit(Collection<? extends O> observations, double[] weights);
}
