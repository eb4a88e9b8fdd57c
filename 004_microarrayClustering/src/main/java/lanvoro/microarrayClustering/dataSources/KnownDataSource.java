package lanvoro.microarrayClustering.dataSources;

import java.util.List;

import lanvoro.libbn.dataSources.DataSource;
import lanvoro.microarrayClustering.SequenceData;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.structures.Structure;

/**Similar to a DataSource (and extends that interface) but provides access to
 * additional information that the synthetic data generator knows.
 * 
 */
public interface KnownDataSource extends DataSource
{
    Clustering getClustering();
    List<Structure> getStructure();
    /**
     * ClusteredDataSource and CombinedDataSource return null here, so callers must allow for null.
     */
    SequenceData getSequenceData();
}
