/*
 * kmeans draws up to k distinct starting centres from the values without replacement. It then
 * alternates assigning each value to its nearest centre and replacing each non-empty cluster's
 * centre by its Mean. It stops when no assignment changes or after maxIters rounds. The restart
 * overload repeats this and keeps the lowest total distance to the cluster means, and the k-range
 * overload keeps the k with the lowest penalised score.
 */
package lanvoro.libbn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lanvoro.libbn.distance.Distance;

/**
 * k-means over any type with a distance and a mean; initial centres are drawn through
 * RandomSource.
 */
public class GeneralKMeans
{
  /**
   * @return the non-empty clusters after at most <code>maxIters</code> rounds
   */
  public static <T> List<Collection<T>> kmeans(Collection<T> values, Distance<T> d, Mean<T> mean, int k,
      int maxIters)
  {
    List<T> all=new ArrayList<T>(values);
    List<T> centres=new ArrayList<T>();
    List<T> pool=new ArrayList<T>(all);
    // With fewer values than k there are fewer centres: 2 values and k = 3 give 2 centres.
    for (int i=0; i < k && !pool.isEmpty(); i++)
      centres.add(pool.remove(RandomSource.nextInt(pool.size())));
    int[] assignment=new int[all.size()];
    // Starting at -1 makes every value count as moved in the first round.
    java.util.Arrays.fill(assignment, -1);
    List<List<T>> clusters=null;
    for (int iter=0; iter < maxIters; iter++)
    {
      boolean changed=false;
      clusters=new ArrayList<List<T>>();
      for (int c=0; c < centres.size(); c++)
        clusters.add(new ArrayList<T>());
      for (int i=0; i < all.size(); i++)
      {
        int best=nearest(all.get(i), centres, d);
        changed|=best != assignment[i];
        assignment[i]=best;
        clusters.get(best).add(all.get(i));
      }
      // Stops once no value moved; clusters then already hold the final assignment.
      if (!changed)
        break;
      for (int c=0; c < centres.size(); c++)
        if (!clusters.get(c).isEmpty())
          centres.set(c, mean.mean(clusters.get(c)));
    }
    List<Collection<T>> result=new ArrayList<Collection<T>>();
    // With maxIters 0 no round runs and the result is empty.
    if (clusters != null)
      for (List<T> c : clusters)
        if (!c.isEmpty())
          result.add(c);
    return result;
  }

  /** The best of <code>restarts</code> runs of {@link #kmeans}, by total distance to the means. */
  public static <T> List<Collection<T>> kmeansRestarts(Collection<T> values, Distance<T> d, Mean<T> mean, int k,
      int maxIters, int restarts)
  {
    List<Collection<T>> best=null;
    double bestCost=Double.POSITIVE_INFINITY;
    // A restart count of 0 or less still runs once.
    for (int r=0; r < Math.max(1, restarts); r++)
    {
      List<Collection<T>> clusters=kmeans(values, d, mean, k, maxIters);
      double c=cost(clusters, d, mean);
      if (best == null || c < bestCost)
      {
        best=clusters;
        bestCost=c;
      }
    }
    return best;
  }

  /**
   * Tries k = minK, minK+kStep, ... maxK, each with {@link #kmeansRestarts}, and keeps the k of
   * the best penalised score n ln(cost/n) + k ln(n).
   */
  public static <T> List<Collection<T>> kmeansRestarts(Collection<T> values, Distance<T> d, Mean<T> mean,
      int maxIters, int restarts, int minK, int maxK, int kStep)
  {
    int n=values.size();
    List<Collection<T>> best=null;
    double bestScore=Double.POSITIVE_INFINITY;
    // k never exceeds the number of values, and a step below 1 counts as 1; minK 2, maxK 10, kStep
    // 3 and 7 values try k = 2 and 5.
    for (int k=minK; k <= Math.min(maxK, n); k+=Math.max(1, kStep))
    {
      List<Collection<T>> clusters=kmeansRestarts(values, d, mean, k, maxIters, restarts);
      // The cost is floored so the log never sees 0, and empty clusters were dropped, so the
      // penalty counts clusters returned; n = 100, cost 50 and 3 clusters give 100·ln 0.5 + 3·ln
      // 100 ≈ -69.3 + 13.8 = -55.5.
      double score=n*Math.log(Math.max(cost(clusters, d, mean), Double.MIN_NORMAL)/n)+clusters.size()*Math.log(n);
      if (best == null || score < bestScore)
      {
        best=clusters;
        bestScore=score;
      }
    }
    return best;
  }

  private static <T> int nearest(T value, List<T> centres, Distance<T> d)
  {
    int best=0;
    double bestDistance=Double.POSITIVE_INFINITY;
    for (int c=0; c < centres.size(); c++)
    {
      double dist=d.distance(value, centres.get(c));
      // The strict comparison keeps the lowest index on ties.
      if (dist < bestDistance)
      {
        best=c;
        bestDistance=dist;
      }
    }
    return best;
  }

  private static <T> double cost(List<Collection<T>> clusters, Distance<T> d, Mean<T> mean)
  {
    double cost=0;
    for (Collection<T> c : clusters)
    {
      // Measures against a mean recomputed from each cluster's final members, not against the last
      // centre kmeans used.
      T centre=mean.mean(c);
      for (T value : c)
        cost+=d.distance(value, centre);
    }
    return cost;
  }
}
