/*
 * Contract for views plotting a set of clusters over chosen variable indices.
 */
package lanvoro.microarrayClustering.gui;

import java.util.Collection;

import lanvoro.microarrayClustering.clusters.Cluster;

public interface ClusterChart {
    
    void setClusters(Collection<Cluster> clusters);
    void setVariables(Collection<Integer> variables);
}
