/*
 * Mutable working state that a learner updates while clustering: the cluster prior, one DataNode
 * per data variable holding per-cluster distributions and a dependency structure, optional motif
 * models or a motif active set, per-cluster per-item weights, and a cloned StructureScore prepared
 * for this data. Each constructor runs basicInit, which builds the distributions, installs the
 * initial structures and sets up the scorer; the motif constructor then adds motif models and
 * calls scorer setup again with them. It also counts resizes per cluster so a learner can avoid
 * resizing the same cluster twice in a row or past a fixed cap. LearnerResult reads this state
 * through its getters.
 */
package lanvoro.microarrayClustering.learner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.DistributionFactory;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.libbn.distributions.UniVarCPT;
import lanvoro.libbn.structures.DataSet;
import lanvoro.libbn.structures.Variable;
import lanvoro.libbn.sufficientStats.DiscreteSS;
import lanvoro.microarrayClustering.DataNode;
import lanvoro.microarrayClustering.dataSources.SyntheticDataSource;
import lanvoro.microarrayClustering.motifSearch.MotifActiveSet;
import lanvoro.microarrayClustering.motifSearch.MotifModel;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmMotifModel;
import lanvoro.microarrayClustering.structureScores.StructureScore;
import lanvoro.microarrayClustering.structures.Structure;

import org.apache.log4j.Logger;

/**
 * Holds state data needed by learners and used to construct LearnerResult objects.
 * 
 * 
 */
public class LearnerState
{

    private static final Logger log = Logger.getLogger(LearnerState.class);
    /**
     * Static and shared by every instance. priorMean is read when initDistros builds the mean
     * prior; priorStdDev is also read each time a continuous factory builds a Gaussian, so
     * changing it affects later builds as well.
     */
    private static double priorMean = 750;
    private static double priorStdDev = 2346;
    private static final int maxResizeCount = 10;
    private static final int numHmmStates = 8;
    private static final int numMotifStates = 8;
    private static final int numBackgroundStates = 8;
    Distribution<DiscreteSS> clusterDistro = null;
    DataNode[] dataNodes = null;
    MotifModel[] motifModels = null;
    double[] weights;
    int[] resizeCounts = null;
    /**
     * -1 means no cluster has been resized yet, so isUpdateable accepts any cluster still under
     * the cap.
     */
    int lastResizeCluster = -1;
    MotifActiveSet activeSet = null;
    /**
     * Indexed [cluster][data item]; allocated zero-filled and handed out by reference through
     * getClusterWeights.
     */
    double[][] clusterWeights = null;
    int clusterCount;
    StructureScore scorer;
    int dataSize;
    double finalScore = 0;
    /**
     * One structure per data node, refreshed from the nodes by getStructure.
     */
    List<Structure> dependencies;

    public LearnerState(DataSet data,
            int clusterCount,
            int groupCount, StructureScore templateScorer,
            List<Structure> initStructs)
    {
        basicInit(data, clusterCount, groupCount, templateScorer, initStructs);
    }

    public LearnerState(DataSet data,
            int clusterCount,
            int groupCount, StructureScore templateScorer,
            List<Structure> initStructs, int numMotifs, double[] symbolProbabilties, int maxLength)
    {
        basicInit(data, clusterCount, groupCount, templateScorer, initStructs);
        // Exactly one PmmMotifModel is built, sized for clusterCount clusters and numMotifStates
        // states.
        motifModels = new MotifModel[1];
        for (int i = 0; i < motifModels.length; i++)
        {
            motifModels[i] = new PmmMotifModel(numMotifs, numMotifStates,
                    clusterCount,
                    symbolProbabilties,
                    maxLength);
        }
        // set the scorer up again, now including the motif models
        scorer.setup(data.size(),clusterDistro,dataNodes,motifModels);
    }

    public LearnerState(DataSet data,
            int clusterCount,
            int groupCount,StructureScore templateScorer,
            List<Structure> initStructs,
            MotifActiveSet activeSet)
    {
        basicInit(data, clusterCount, groupCount,templateScorer, initStructs);
        this.activeSet = activeSet;
    }

    private void basicInit(DataSet data, int clusterCount, int groupCount,StructureScore templateScorer, List<Structure> initStructs)
    {
        this.clusterCount = clusterCount;
        // One resize counter per cluster, all starting at zero.
        resizeCounts = new int[clusterCount];
        Arrays.fill(resizeCounts, 0);
        dataSize = data.size();
        clusterWeights = new double[clusterCount][data.size()];

        // Order matters: initDistros creates dataNodes, which updateStructure and the subList
        // below both read.
        initDistros(data, clusterCount);
        // initStructs needs at least one structure per variable; entry v goes to data node v and
        // any extra entries are ignored.
        updateStructure(initStructs);
        // Copying keeps getStructure from rewriting the caller's list; one entry per data node.
        dependencies = new ArrayList<Structure>(initStructs.subList(0, dataNodes.length));
        try
        {
            // The template is cloned and only the clone is set up with this data's size, cluster
            // prior and nodes.
            scorer = templateScorer.clone();
            scorer.setup(data.size(),clusterDistro, dataNodes);
        }
        catch (CloneNotSupportedException e)
        {
            log.error("could not create score object. StructureScore objects" +
                    "must be Cloneable",e);
            // On failure getScorer returns null.
            scorer = null;
        }
    }

    public static void setPriorMean(double mean)
    {
        priorMean = mean;
    }

    public static void setPriorVar(double var)
    {
        // Takes a variance and stores its square root, e.g. 4.0 becomes a standard deviation of
        // 2.0.
        priorStdDev = Math.sqrt(var);
    }

    public double getFinalScore()
    {
        return finalScore;
    }
    protected void setFinalScore(double score)
    {
        finalScore = score;
    }

    public Distribution<DiscreteSS> getClusterDistro()
    {
        return clusterDistro;
    }

    public DataNode[] getDataNodes()
    {
        return dataNodes;
    }
    public DataNode getDataNode(int i)
    {
        return dataNodes[i];
    }
    public int getNumMotifModels()
    {
        // 0 unless the motif constructor built models.
        return motifModels == null ? 0 : motifModels.length;
    }
    public MotifModel getMotifModel(int i)
    {
        return motifModels[i];
    }
    public MotifModel[] getMotifModels()
    {
        return motifModels;
    }

    public double[][] getClusterWeights()
    {
        return clusterWeights;
    }

    public List<Structure> getStructure()
    {
        // Overwrites each entry with the node's current structure and returns the internal list,
        // so callers share it.
        for (int i = 0; i < dependencies.size(); i++)
        {
            dependencies.set(i, dataNodes[i].getStructure());
        }
        return dependencies;
    }

    public void setStructure(List<Structure> dependencies)
    {
        // Needs at least one structure per data node; the internal list only picks these up on the
        // next getStructure call.
        for (int i = 0; i < dataNodes.length; i++)
        {
            dataNodes[i].setDependencies(dependencies.get(i));
        }
    }
    public StructureScore getScorer()
    {
        return scorer;
    }

    public MotifActiveSet getActiveSet()
    {
        return activeSet;
    }

    public void setWeights(double[] weights)
    {
        this.weights = weights;
    }

    public double[] getWeights()
    {
        // Lazily defaults to a weight of 1.0 for each of dataSize items; that array is kept and
        // returned by reference afterwards.
        if (weights == null)
        {
            weights = new double[dataSize];
            Arrays.fill(weights, 1.0);
        }
        return weights;
    }

    public int getClusterCount()
    {
        return clusterCount;
    }

    public boolean isUpdateable(int c)
    {
        // A cluster may be updated unless it was the last one resized or has had maxResizeCount
        // resizes. After updatedCluster(2), cluster 2 is refused until another cluster is updated;
        // once resizeCounts[2] reaches 10 it is refused for good.
        return (c != lastResizeCluster && resizeCounts[c] < maxResizeCount);
    }

    public void updatedCluster(int c)
    {
        // Must follow each resize so isUpdateable sees the new count and the last cluster.
        resizeCounts[c]++;
        if (log.isInfoEnabled())
        {
            log.info("last resize: " + lastResizeCluster + ", resize counts: " + Arrays.toString(resizeCounts));
        }
        lastResizeCluster = c;
    }

    /**
     * @param data
     * builds the cluster distribution and one data node per variable;
     * discrete variables start from noisy uniform distributions from {@link SyntheticDataSource}.
     */
    private void initDistros(DataSet data, int clusterCount)
    {
        List<Variable> variables = data.getVariables();
        // Prior over the clusterCount cluster values.
        clusterDistro = new UniVarCPT(clusterCount);

        dataNodes = new DataNode[variables.size()];
        // Shared mean prior: each continuous factory call samples a fresh mean from it and uses
        // priorStdDev as the spread.
        final Gaussian meanDistro = new Gaussian(priorMean, priorStdDev);

        for (int v = 0; v < variables.size(); v++)
        {
            Variable var =variables.get(v);

            DataNode node;
            DistributionFactory df;
            
            switch( var.getVariableType())
            {
                case CONTINUOUS :

                    // each dataNode gets its own factory, with means drawn from the prior.
                    df = new DistributionFactory()
                    {
                        public Distribution buildDistribution()
                        {
                            return new Gaussian(meanDistro.getSample(), priorStdDev);
                        }
                    };
                    node = new DataNode<>(var,df);
                    break;
                case DISCRETE :
                    final int cardinality = var.getCardinality();
                    df = new DistributionFactory()
                    {
                        public Distribution buildDistribution()
                        {
                            return SyntheticDataSource.createNoisyUniform(cardinality, 0.1);
                        }
                    };
                    node = new DataNode<DiscreteSS>(var,df);
                    break;
                default:
                    log.error("unknown variable type for var "+var+", not initializing it");
                    // The slot for this variable is left null.
                    continue;
            }
            dataNodes[v] = node;
        }
        
        if (log.isDebugEnabled())
        {
            // toString walks every node, so it is built only when debug logging is on.
            log.debug("init distros:\n" +this);
        }
    }

    /**
     * @param varCount
     * @param clusterCount
     * @param groupCount
     * @return
     * generates a random structure for each variable.
     */
    private List<Structure> buildInitDependencies(int varCount, int clusterCount,
                                                  int groupCount)
    {

        List<Structure> structs = new ArrayList<Structure>(varCount);
        for (int i = 0; i < varCount; i++)
        {
            structs.add(SyntheticDataSource.randomStructure(clusterCount, groupCount));
        }
        if (log.isDebugEnabled())
        {
            log.debug("init deps: " + structs);
        }
        return structs;
    }

    /**
     * @param dependencies
     * copies the given structures into dataNodes.
     */
    private void updateStructure(List<Structure> dependencies)
    {
        
        for (int v = 0; v < dataNodes.length; v++)
        {
            dataNodes[v].setDependencies(dependencies.get(v));
        }
    }


    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("P(C): " + clusterDistro.toString() + "\n");
        for (DataNode dn : dataNodes)
        {
            sb.append(dn + "\n");
        }
        return sb.toString();
    }

    public String toStringTransposed()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("P(C): " + clusterDistro.toString() + "\n");
        // With no data nodes only the cluster prior is printed.
        if (dataNodes.length == 0)
        {
            return sb.toString();
        }
        for (int c = 0; c < clusterCount; c++)
        {
            sb.append("clstr " + c + " ");
            for (int v = 0; v < dataNodes.length; v++)
            {
                // Each entry is the group this variable's structure assigns to cluster c, then its
                // distribution for c; every row ends with a trailing comma.
                int g = dataNodes[v].getStructure().groupOf(c);
                sb.append(g + ":" + dataNodes[v].getDistribution(c) + ",");
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
