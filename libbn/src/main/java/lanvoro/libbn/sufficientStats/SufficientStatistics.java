package lanvoro.libbn.sufficientStats;

/**
 * Weighted summary of observed values, from which a distribution estimates its parameters.
 */
public interface SufficientStatistics<T extends SufficientStatistics>
{
  /** Adds one observation with the given weight. */
  void addValue(double value, double weight);

  /** @return a new object holding the sum of both; neither is changed */
  SufficientStatistics<T> add(SufficientStatistics<T> other);

  /** Adds the other's observations to these. */
  void addInPlace(SufficientStatistics<T> other);

  /** Forgets all observations. */
  void clear();
}
