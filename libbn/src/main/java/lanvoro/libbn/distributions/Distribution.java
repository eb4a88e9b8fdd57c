package lanvoro.libbn.distributions;

import lanvoro.libbn.sufficientStats.SufficientStatistics;

/**
 * A distribution of one variable, estimated from sufficient statistics. Its text form
 * (<code>toString</code>) is one line that <code>Utils.parseDistro</code> reads back.
 */
public abstract class Distribution<T extends SufficientStatistics>
{
  public abstract double getProbability(double value);

  /** Natural logarithm; -Infinity for probability 0. */
  public double getLogProbability(double value)
  {
    return Math.log(getProbability(value));
  }

  /** One draw, through RandomSource. */
  public abstract double getSample();

  /** Empty statistics of the type and size this distribution estimates from. */
  public abstract SufficientStatistics<T> getNewSS();

  /**
   * Re-estimates the parameters from the statistics now, keeping a copy of them for the
   * likelihoods; null means no data: the parameters stay.
   */
  public abstract void setSufficientStats(SufficientStatistics<T> stats);

  /** Log-likelihood of the data in the last statistics; 0 without any. */
  public abstract double getLogLikelihood();

  /** Log marginal likelihood of the data in the last statistics under a weak conjugate prior. */
  public abstract double getLogMarginalLikelihood();

  /** Number of free parameters. */
  public abstract int getDimension();
}
