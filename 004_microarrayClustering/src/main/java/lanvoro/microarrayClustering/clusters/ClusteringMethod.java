/*
 * Contract for building a Clustering from a data set and learned distributions.
 */
package lanvoro.microarrayClustering.clusters;

import lanvoro.libbn.structures.DataSet;
import lanvoro.microarrayClustering.learner.LearnerResult;

public interface ClusteringMethod
{
   Clustering buildClustering(DataSet data, LearnerResult distros);
}
