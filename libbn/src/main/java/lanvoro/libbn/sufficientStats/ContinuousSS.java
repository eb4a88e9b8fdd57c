/*
 * Accumulates weighted moments of continuous observations (total weight, weighted sum, weighted
 * sum of squares), from which a mean and variance follow; add and addInPlace merge two
 * accumulators.
 */
package lanvoro.libbn.sufficientStats;

/**
 * Weighted sums of values: total weight, sum of w*x and of w*x^2.
 */
public class ContinuousSS implements SufficientStatistics<ContinuousSS>
{
  private double total, sum, squaredSum;

  public void addValue(double value)
  {
    addValue(value, 1);
  }

  public void addValue(double value, double weight)
  {
    total+=weight;
    sum+=weight*value;
    // For example, value 4 at weight 2 adds 2 to total, 8 to sum and 32 to squaredSum.
    squaredSum+=weight*value*value;
  }

  public SufficientStatistics<ContinuousSS> add(SufficientStatistics<ContinuousSS> other)
  {
    // Starts from an empty object, so neither operand is changed.
    ContinuousSS s=new ContinuousSS();
    s.addInPlace(this);
    s.addInPlace(other);
    return s;
  }

  public void addInPlace(SufficientStatistics<ContinuousSS> other)
  {
    // A different SufficientStatistics kind makes this cast throw ClassCastException.
    ContinuousSS o=(ContinuousSS)other;
    total+=o.total;
    sum+=o.sum;
    squaredSum+=o.squaredSum;
  }

  public void clear()
  {
    total=sum=squaredSum=0;
  }

  public double getTotal()
  {
    return total;
  }

  public double getSum()
  {
    return sum;
  }

  public double getSqauredSum()
  {
    return squaredSum;
  }

  public String toString()
  {
    return "n="+total+", sum="+sum+", sum2="+squaredSum;
  }
}
