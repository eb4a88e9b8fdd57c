/*
 * Replacement of the outside hidden-Markov-model library (package be.ac.ulg.montefiore.run.jahmm),
 * which cannot be had: only what this project calls, written from its callers.
 */
package be.ac.ulg.montefiore.run.jahmm;

import java.util.EnumSet;
import java.util.List;

/**
 * Scaled forward-backward: alpha(t,.) sums to 1 at each t, the scale c(t) being the sum before
 * normalising, so ln P(O) = sum ln c(t); beta(t,.) is divided by c(t) as well, so that
 * alpha(t,i)*a(i,j)*b_j(o(t+1))*beta(t+1,j) is the posterior of the transition i to j at t.
 */
public class ForwardBackwardCalculator
{
  public static enum Computation { ALPHA, BETA }

  protected double[][] alpha;
  protected double[][] beta;
  protected double[] scale;
  protected double lnProbability;

  protected ForwardBackwardCalculator()
  {
  }

  public <O extends Observation> ForwardBackwardCalculator(List<? extends O> observations, Hmm<O> hmm,
      EnumSet<Computation> flags)
  {
    compute(observations, hmm, flags);
  }

  protected <O extends Observation> void compute(List<? extends O> observations, Hmm<O> hmm,
      EnumSet<Computation> flags)
  {
    int T=observations.size(), n=hmm.nbStates();
    if (T == 0)
      throw new IllegalArgumentException("empty observation sequence");
    alpha=new double[T][n];
    scale=new double[T];
    lnProbability=0;
    for (int t=0; t < T; t++)
    {
      O o=observations.get(t);
      for (int j=0; j < n; j++)
      {
        double sum=0;
        if (t == 0)
          sum=hmm.getPi(j);
        else
          for (int i=0; i < n; i++)
            sum+=alpha[t-1][i]*hmm.getAij(i, j);
        alpha[t][j]=sum*hmm.getOpdf(j).probability(o);
        scale[t]+=alpha[t][j];
      }
      for (int j=0; j < n; j++)
        alpha[t][j]/=scale[t];
      lnProbability+=Math.log(scale[t]);
    }
    if (!flags.contains(Computation.BETA))
      return;
    beta=new double[T][n];
    for (int i=0; i < n; i++)
      beta[T-1][i]=1/scale[T-1];
    for (int t=T-2; t >= 0; t--)
      for (int i=0; i < n; i++)
      {
        double sum=0;
        for (int j=0; j < n; j++)
          sum+=hmm.getAij(i, j)*hmm.getOpdf(j).probability(observations.get(t+1))*beta[t+1][j];
        beta[t][i]=sum/scale[t];
      }
  }

  public double alphaElement(int t, int i)
  {
    return alpha[t][i];
  }

  public double betaElement(int t, int i)
  {
    return beta[t][i];
  }

  public double lnProbability()
  {
    return lnProbability;
  }
}
