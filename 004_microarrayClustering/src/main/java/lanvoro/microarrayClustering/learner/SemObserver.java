/*
 * Callback interface that receives the data set, notices before and after a cluster count is
 * adjusted, the final structures, the end of EM, and scores tagged with a context object.
 */
package lanvoro.microarrayClustering.learner;

import java.util.List;

import lanvoro.libbn.structures.DataSet;
import lanvoro.microarrayClustering.structures.Structure;

public interface SemObserver {
	public void setData(DataSet data);
	public void startAdjustingCluster(LearnerResult result,int clusterCount);
	public void endAdjustingCluster(LearnerResult result,int clusterCount);
	public void endStructureSearch(List<Structure> finalStructures);
	public void endEM(LearnerResult result);
	public void setScore(Object context,double score);
}
