package lanvoro.common;

/**
 * Aggregates over whole arrays.
 */
public class ArrayAggregates
{
  public static double sum(double[] values)
  {
    double sum=0;
    for (double v : values)
      sum+=v;
    return sum;
  }

  public static int sum(int[] values)
  {
    int sum=0;
    for (int v : values)
      sum+=v;
    return sum;
  }

  public static double avg(double[] values)
  {
    return sum(values)/values.length;
  }

  public static double min(double[] values)
  {
    double min=Double.POSITIVE_INFINITY;
    for (double v : values)
      min=Math.min(min, v);
    return min;
  }

  /**
   * Moving average over windows of <code>width</code> values; the result has one value per
   * complete window, so it is <code>width-1</code> shorter than the input.
   */
  public static double[] smooth(int width, double[] values)
  {
    double[] smoothed=new double[Math.max(0, values.length-width+1)];
    for (int i=0; i < smoothed.length; i++)
    {
      double sum=0;
      for (int j=i; j < i+width; j++)
        sum+=values[j];
      smoothed[i]=sum/width;
    }
    return smoothed;
  }
}
