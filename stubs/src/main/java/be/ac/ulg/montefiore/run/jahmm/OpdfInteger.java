/*
 * Replacement of the outside hidden-Markov-model library (package be.ac.ulg.montefiore.run.jahmm),
 * which cannot be had: only what this project calls, written from its callers.
 */
package be.ac.ulg.montefiore.run.jahmm;

import java.util.Collection;

/**
 * Discrete distribution over the integers 0..n-1.
 */
public class OpdfInteger implements Opdf<ObservationInteger>
{
  private final double[] probabilities;

  public OpdfInteger(double[] probabilities)
  {
    this.probabilities=probabilities.clone();
  }

  public double probability(ObservationInteger o)
  {
    return probabilities[o.value];
  }

  public void fit(Collection<? extends ObservationInteger> observations, double[] weights)
  {
    double[] sums=new double[probabilities.length];
    double total=0;
    int i=0;
    for (ObservationInteger o : observations)
    {
      sums[o.value]+=weights[i];
      total+=weights[i++];
    }
    if (total == 0)
      return;
    for (int k=0; k < sums.length; k++)
      probabilities[k]=sums[k]/total;
  }
}
