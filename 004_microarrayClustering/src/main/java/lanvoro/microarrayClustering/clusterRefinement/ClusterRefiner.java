package lanvoro.microarrayClustering.clusterRefinement;

import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.structures.Variable;
import lanvoro.microarrayClustering.DataNode;

/**
 * define a general interface for something which can refine
 * cluster data and parameters.
 */
public interface ClusterRefiner {
    /**
     * Must run before refineClusters; clusters whose probability is below minClusterProb count as
     * dead.
     */
    public void init(Variable[] variables, int clusterCount, double minClusterProb);
    public void refineClusters(Distribution clusterDistro, DataNode[] dataNodes);
}
