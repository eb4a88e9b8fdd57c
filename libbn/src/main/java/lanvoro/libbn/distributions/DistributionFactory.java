package lanvoro.libbn.distributions;

/**
 * Builds a new distribution each time it is asked.
 */
public interface DistributionFactory
{
  Distribution buildDistribution();
}
