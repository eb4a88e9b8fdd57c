/*
 * Replacement of the outside hidden-Markov-model library (package be.ac.ulg.montefiore.run.jahmm),
 * which cannot be had: only what this project calls, written from its callers.
 */
package be.ac.ulg.montefiore.run.jahmm;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A hidden Markov model with discrete time: initial probabilities, a transition matrix and one
 * observation distribution per state.
 */
public class Hmm<O extends Observation>
{
  private final double[] pi;
  private final double[][] a;
  private final List<Opdf<O>> opdfs;

  public Hmm(double[] pi, double[][] a, List<? extends Opdf<O>> opdfs)
  {
    this.pi=pi.clone();
    this.a=new double[a.length][];
    for (int i=0; i < a.length; i++)
      this.a[i]=a[i].clone();
    this.opdfs=new ArrayList<Opdf<O>>(opdfs);
  }

  public int nbStates()
  {
    return pi.length;
  }

  public double getPi(int i)
  {
    return pi[i];
  }

  public void setPi(int i, double value)
  {
    pi[i]=value;
  }

  public double getAij(int i, int j)
  {
    return a[i][j];
  }

  public void setAij(int i, int j, double value)
  {
    a[i][j]=value;
  }

  public Opdf<O> getOpdf(int i)
  {
    return opdfs.get(i);
  }

  /**
   * @return ln P(observations | this model), by the scaled forward algorithm
   */
  public double lnProbability(List<? extends O> observations)
  {
    return new ForwardBackwardCalculator(observations, this,
        EnumSet.of(ForwardBackwardCalculator.Computation.ALPHA)).lnProbability();
  }
}
