/*
 * Pairs a data set with a clustering of its records that is read from a cluster file, so that
 * clustering code can be given existing data together with a known grouping. The data and
 * clustering come from file paths, from a loaded DataSet plus a cluster file, or as ready-made
 * objects. The getters return these stored references, and no structures or sequence data are
 * kept.
 */
package lanvoro.microarrayClustering.dataSources;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import lanvoro.libbn.structures.DataSet;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.motifSearch.PromotorData;
import lanvoro.microarrayClustering.structures.Structure;

public class ClusteredDataSource implements KnownDataSource
{
    DataSet data = null;
    Clustering clustering = null;


    public ClusteredDataSource( DataSet data, String clusterFile) throws IOException {
        this.data = data;
        // The data set is passed in along with the stream, so it must be loaded before the cluster
        // file is read. The file-path constructors get this order by delegating here.
        clustering = new Clustering( new FileInputStream(clusterFile), data);
    }
    public ClusteredDataSource( String dataFile, String clusterFile) throws IOException {
        this( new DataSet( new FileInputStream(dataFile)), clusterFile);
    }
    /** calls other consturctor, and then renames all clusters by prefixing it with the given prefix
     * with a dash as a separator
     */
    public ClusteredDataSource( String clusterPrefix, String dataFile, String clusterFile) throws IOException {
        this(dataFile, clusterFile);
        // Renaming happens after the full clustering is built, so every cluster read from the file
        // gets the prefix.
        for( Cluster cluster : clustering)
            cluster.setName( clusterPrefix + "-" + cluster.getName());
    }
    public ClusteredDataSource(DataSet data, Clustering clustering){
        this.data = data;
        this.clustering = clustering;
    }
    public Clustering getClustering() {
        return clustering;
    }

    public List<Structure> getStructure() {
        return null;
    }

    public DataSet getData()
    {
        return data;
    }

    public PromotorData getSequenceData() {
        return null;
    }
}
