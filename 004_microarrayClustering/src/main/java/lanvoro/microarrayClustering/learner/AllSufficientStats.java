/*
 * Holds the sufficient statistics of a clustering model: one discrete tally over the clusters,
 * plus one statistic per variable and cluster, continuous or discrete by the variable's type.
 * Instances built with the same cluster count and variables can be summed with add.
 */
package lanvoro.microarrayClustering.learner;

import lanvoro.libbn.structures.Variable;
import lanvoro.libbn.sufficientStats.ContinuousSS;
import lanvoro.libbn.sufficientStats.DiscreteSS;
import lanvoro.libbn.sufficientStats.SufficientStatistics;

public class AllSufficientStats{
    /**
     * Indexed [variable][cluster].
     */
    public SufficientStatistics[][] evidenceStats;
    public SufficientStatistics<DiscreteSS> clusterStats;

    public AllSufficientStats(int clusterCount, Variable[] variables){
	initStats(clusterCount,variables);
    }
    //////////////////////////////////////////////////
    ///////////// private methods ///////////
    private void initStats(int clusterCount, Variable[] variables){
	clusterStats =
	    (SufficientStatistics)new DiscreteSS(clusterCount);
	evidenceStats = new SufficientStatistics[variables.length][];
	for(int v=0; v < variables.length; v++){
	    SufficientStatistics[] list = new SufficientStatistics[clusterCount];
	    switch( variables[v].getVariableType() ){
	    case CONTINUOUS:
		for(int i=0;i < clusterCount; i++)
		    list[i] = (SufficientStatistics)new ContinuousSS();
		break;
	    // Discrete statistics are sized by the variable's cardinality.
	    case DISCRETE:
		for(int i=0; i < clusterCount; i++)
		    list[i] = (SufficientStatistics)new DiscreteSS
			(variables[v].getCardinality());
		break;
	    }
	    evidenceStats[v] = list;
	}
    }
    //////////////////////////////////////////////////
    /////////////// public methods ///////////////
    public void add(AllSufficientStats stats){
	// Adds the other instance's statistics into this one, cell by cell. It walks this instance's
	// shape, so both instances must share variables and cluster count.
	clusterStats.addInPlace(stats.clusterStats);
	for(int v=0; v < evidenceStats.length; v++)
	    for(int c=0; c < evidenceStats[v].length; c++)
		evidenceStats[v][c].
		    addInPlace(stats.evidenceStats[v][c]);
    }    
    public String toString(){
	StringBuilder sb = new StringBuilder();
	sb.append("cluster stats: " + clusterStats +"\n");
	if(evidenceStats.length == 0) return( sb.toString());
	// Prints one line per cluster, with the cluster count taken from the first variable; with no
	// variables, only the cluster line is printed. Example: 2 variables and 3 clusters give 3
	// lines of 2 entries.
	for(int c=0; c < evidenceStats[0].length; c++){
	    sb.append("cluster " + c + "[");
	    for(int v=0; v < evidenceStats.length; v++)
		sb.append( evidenceStats[v][c] +",");
	    sb.append("]\n");
	}
	return( sb.toString());
    }   
}
