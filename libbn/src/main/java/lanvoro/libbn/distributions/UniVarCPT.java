package lanvoro.libbn.distributions;

import cern.jet.stat.Gamma;
import lanvoro.libbn.RandomSource;
import lanvoro.libbn.sufficientStats.DiscreteSS;
import lanvoro.libbn.sufficientStats.SufficientStatistics;

/**
 * Distribution of a discrete variable with values 0..k-1, estimated with a Dirichlet prior that
 * adds <code>prior</code> to every count. Text form: <code>CPT(prior)[p0,...,pk-1]</code>.
 */
public class UniVarCPT extends Distribution<DiscreteSS>
{
  private double[] p;
  private final double prior;
  private DiscreteSS stats;

  /** Uniform, prior 1. */
  public UniVarCPT(int k)
  {
    this(k, 1.0);
  }

  /** Uniform, with the given prior. */
  public UniVarCPT(int k, double prior)
  {
    this.prior=prior;
    p=new double[k];
    java.util.Arrays.fill(p, 1.0/k);
  }

  /** The normalised counts, prior 0. */
  public UniVarCPT(DiscreteSS counts)
  {
    this(counts.getClassCount(), 0);
    setSufficientStats(counts);
  }

  public UniVarCPT(UniVarCPT other)
  {
    p=other.p.clone();
    prior=other.prior;
    stats=other.stats == null ? null : (DiscreteSS)new DiscreteSS(p.length).add(other.stats);
  }

  /** The probabilities as given, prior <code>prior</code>. */
  public UniVarCPT(double[] p, double prior)
  {
    this.p=p.clone();
    this.prior=prior;
  }

  public double getProbability(double value)
  {
    return p[(int)value];
  }

  public double getSample()
  {
    double u=RandomSource.nextDouble();
    for (int i=0; i < p.length; i++)
    {
      u-=p[i];
      if (u < 0)
        return i;
    }
    return p.length-1;
  }

  public SufficientStatistics<DiscreteSS> getNewSS()
  {
    return new DiscreteSS(p.length);
  }

  /** p_i = (n_i+prior)/(n+k*prior), k taken from the statistics; a zero denominator keeps p. */
  public void setSufficientStats(SufficientStatistics<DiscreteSS> ss)
  {
    if (ss == null)
    {
      stats=null;
      return;
    }
    DiscreteSS counts=(DiscreteSS)ss;
    int k=counts.getClassCount();
    stats=(DiscreteSS)new DiscreteSS(k).add(counts);
    double denominator=counts.getSum()+k*prior;
    if (denominator <= 0)
      return;
    p=new double[k];
    for (int i=0; i < k; i++)
      p[i]=(counts.getCount(i)+prior)/denominator;
  }

  public double getLogLikelihood()
  {
    double ll=0;
    if (stats != null)
      for (int i=0; i < p.length; i++)
        if (stats.getCount(i) != 0)
          ll+=stats.getCount(i)*Math.log(p[i]);
    return ll;
  }

  /** Dirichlet-multinomial, every pseudo-count the prior (1 where the prior is 0). */
  public double getLogMarginalLikelihood()
  {
    if (stats == null)
      return 0;
    double a=prior > 0 ? prior : 1, n=stats.getSum(), k=p.length;
    double ml=Gamma.logGamma(k*a)-Gamma.logGamma(k*a+n);
    for (int i=0; i < p.length; i++)
      ml+=Gamma.logGamma(a+stats.getCount(i))-Gamma.logGamma(a);
    return ml;
  }

  public int getDimension()
  {
    return p.length-1;
  }

  public int getCardinality()
  {
    return p.length;
  }

  public String toString()
  {
    StringBuilder sb=new StringBuilder("CPT(").append(prior).append(")[");
    for (int i=0; i < p.length; i++)
      sb.append(i > 0 ? "," : "").append(p[i]);
    return sb.append("]").toString();
  }
}
