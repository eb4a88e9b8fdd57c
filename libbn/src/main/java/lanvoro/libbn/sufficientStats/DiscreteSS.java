/*
 * Accumulates weighted counts per class index; add and addInPlace merge two count vectors element
 * by element, and getSum gives the total weight.
 */
package lanvoro.libbn.sufficientStats;

import java.util.Arrays;

/**
 * Weighted counts of the values 0..k-1.
 */
public class DiscreteSS implements SufficientStatistics<DiscreteSS>
{
  private final double[] counts;

  public DiscreteSS(int k)
  {
    counts=new double[k];
  }

  public DiscreteSS(double[] counts)
  {
    // Clones the array, so later additions never change the caller's array.
    this.counts=counts.clone();
  }

  public void addValue(double value, double weight)
  {
    // The value is truncated to its class index; an index outside 0..k-1 throws.
    counts[(int)value]+=weight;
  }

  public SufficientStatistics<DiscreteSS> add(SufficientStatistics<DiscreteSS> other)
  {
    DiscreteSS sum=new DiscreteSS(counts);
    sum.addInPlace(other);
    return sum;
  }

  public void addInPlace(SufficientStatistics<DiscreteSS> other)
  {
    double[] o=((DiscreteSS)other).counts;
    // Loops over this vector's length, so the other must have at least as many classes.
    for (int i=0; i < counts.length; i++)
      counts[i]+=o[i];
  }

  public void clear()
  {
    Arrays.fill(counts, 0);
  }

  public double getCount(int i)
  {
    return counts[i];
  }

  public double getSum()
  {
    double sum=0;
    for (double c : counts)
      sum+=c;
    return sum;
  }

  public int getClassCount()
  {
    return counts.length;
  }

  public String toString()
  {
    return Arrays.toString(counts);
  }
}
