/*
 * Holds the mean and variance as plain fields. The setters and constructors change them directly,
 * while setSufficientStats re-estimates them from data. setSufficientStats also stores the
 * statistics that both likelihood methods read, so those methods score the last statistics passed
 * in at whatever the parameters are now. The variance floor is one static value read only during
 * estimation.
 */
package lanvoro.libbn.distributions;

import cern.jet.stat.Gamma;
import lanvoro.libbn.RandomSource;
import lanvoro.libbn.sufficientStats.ContinuousSS;
import lanvoro.libbn.sufficientStats.SufficientStatistics;

/**
 * Normal distribution, estimated by maximum likelihood with a floor on the variance. Text form:
 * <code>N(mean,variance)</code>.
 */
public class Gaussian extends Distribution<ContinuousSS>
{
  /**
   * This floor is shared by every Gaussian, so a change through setDefaultMinVariance affects all
   * later estimates.
   */
  private static double defaultMinVariance=1e-9;
  private double mean, variance;
  private ContinuousSS stats;

  /** Standard normal; callers set the parameters from statistics. */
  public Gaussian()
  {
    this(0, 1);
  }

  /**
   * The second argument is a standard deviation; for example, Gaussian(0, 2) has variance 4.
   */
  public Gaussian(double mean, double stddev)
  {
    this.mean=mean;
    this.variance=stddev*stddev;
  }

  /** Floor of every variance estimated from now on. */
  public static void setDefaultMinVariance(double minVariance)
  {
    defaultMinVariance=minVariance;
  }

  public double getMean()
  {
    return mean;
  }

  public void setMean(double mean)
  {
    this.mean=mean;
  }

  public double getVariance()
  {
    return variance;
  }

  public void setVariance(double variance)
  {
    this.variance=variance;
  }

  public double getProbability(double value)
  {
    return Math.exp(getLogProbability(value));
  }

  public double getLogProbability(double value)
  {
    double d=value-mean;
    return -0.5*Math.log(2*Math.PI*variance)-d*d/(2*variance);
  }

  public double getSample()
  {
    return mean+Math.sqrt(variance)*RandomSource.nextGaussian();
  }

  public SufficientStatistics<ContinuousSS> getNewSS()
  {
    return new ContinuousSS();
  }

  /** mean = sum/total, variance = max(sum2/total - mean^2, floor); no weight keeps the values. */
  public void setSufficientStats(SufficientStatistics<ContinuousSS> ss)
  {
    // A null argument clears the stored statistics, so getLogLikelihood and
    // getLogMarginalLikelihood then return 0.
    stats=ss == null ? null : (ContinuousSS)new ContinuousSS().add(ss);
    if (stats == null || stats.getTotal() <= 0)
      return;
    mean=stats.getSum()/stats.getTotal();
    // With values 1 and 3, total is 2, sum is 4 and the sum of squares is 10. That gives mean 2
    // and variance 10/2 − 4 = 1, which is above the floor.
    variance=Math.max(stats.getSqauredSum()/stats.getTotal()-mean*mean, defaultMinVariance);
  }

  public double getLogLikelihood()
  {
    if (stats == null)
      return 0;
    double n=stats.getTotal();
    // The sum of (x−mean)² is expanded as sum2 − 2·mean·sum + n·mean², so the statistics alone are
    // enough to compute it.
    return -n/2*Math.log(2*Math.PI*variance)-
        (stats.getSqauredSum()-2*mean*stats.getSum()+n*mean*mean)/(2*variance);
  }

  /** Normal-gamma prior with mean 0, one pseudo-observation, shape 1 and rate 1. */
  public double getLogMarginalLikelihood()
  {
    if (stats == null || stats.getTotal() <= 0)
      return 0;
    double n=stats.getTotal(), xbar=stats.getSum()/n;
    double k0=1, a0=1, b0=1, kn=k0+n, an=a0+n/2;
    // This is the posterior rate b_n. It is b0 plus half the within-sample squared deviation, plus
    // a shrinkage term for the distance of the sample mean from the prior mean 0.
    double bn=b0+0.5*(stats.getSqauredSum()-n*xbar*xbar)+k0*n*xbar*xbar/(2*kn);
    return Gamma.logGamma(an)-Gamma.logGamma(a0)+a0*Math.log(b0)-an*Math.log(bn)+
        0.5*(Math.log(k0)-Math.log(kn))-n/2*Math.log(2*Math.PI);
  }

  public int getDimension()
  {
    return 2;
  }

  public String toString()
  {
    return "N("+mean+","+variance+")";
  }
}
