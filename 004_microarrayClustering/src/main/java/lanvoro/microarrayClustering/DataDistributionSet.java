/*
 * Exposes one array of distributions, which Analyzer reads by cluster index.
 */
package lanvoro.microarrayClustering;

import lanvoro.libbn.distributions.Distribution;

public interface DataDistributionSet {
     Distribution[] getDistributions();
}
