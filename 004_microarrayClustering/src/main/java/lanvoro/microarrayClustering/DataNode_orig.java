/*
 * Keeps one distribution per cluster for a single variable and lets a Structure pool some
 * clusters: the clusters in group 0 share a default distribution whose sufficient statistics are
 * the sum of theirs. setDependencies chooses the pooled clusters, re-pools their statistics and
 * rebuilds the per-cluster view returned by getDistributions. setSufficientStats pushes new
 * per-cluster statistics into each distribution and re-pools the default. Likelihood scores add
 * one term per unpooled cluster plus one term for the default distribution when group 0 is
 * non-empty, and the Structure-taking overloads score another structure without changing the
 * current one.
 */
package lanvoro.microarrayClustering;

import java.util.Arrays;

import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.structures.Variable;
import lanvoro.libbn.sufficientStats.SufficientStatistics;
import lanvoro.microarrayClustering.structures.Structure;
import lanvoro.microarrayClustering.structures.StructureFactory;

import org.apache.log4j.Logger;

public class DataNode_orig<T extends SufficientStatistics> implements DataDistributionSet {
    private static final Logger log = Logger.getLogger(DataNode_orig.class);
    Variable var;
    /**
     * One distribution per cluster, indexed by cluster number; index i here lines up with stats[i]
     * and with cluster i in a Structure.
     */
    Distribution<T>[] distributions;
    /**
     * Same length as distributions, but entries of clusters in group 0 point at
     * defaultDistribution instead of their own distribution.
     */
    Distribution<T>[] structuredDistros;
    /**
     * Shared distribution for all clusters in group 0 of the current structure; its statistics are
     * the summed statistics of those clusters.
     */
    Distribution<T> defaultDistribution;
    /**
     * Last array passed to setSufficientStats; while it is null, getDefaultStats returns null.
     */
    SufficientStatistics<T>[] stats;
    /**
     * Pooled statistics for currentDefaultClusters, kept so the what-if likelihood methods can put
     * them back on defaultDistribution afterwards.
     */
    SufficientStatistics<T> defaultStats = null;

    Structure currentDependencies = null;
    /**
     * Cached members of group 0 of currentDependencies, read by setSufficientStats and
     * updateStructuredDistros.
     */
    int[] currentDefaultClusters = null;

    /**
     * structuredDistros starts as a reference copy of distributions, so nothing is pooled until
     * setDependencies is called.
     */
    public DataNode_orig(Variable var, Distribution<T>[] distributions, Distribution<T> defaultDistribution) {
        this.var = var;
        this.distributions = distributions;
        this.defaultDistribution = defaultDistribution;
        structuredDistros = new Distribution[distributions.length];
        for (int i = 0; i < distributions.length; i++) {
            structuredDistros[i] = distributions[i];
        }
    }

    /**
     * Order matters: the group-0 members are cached first, then pooled, then handed to the default
     * distribution, and only then is the per-cluster view rebuilt from the cached members; if no
     * statistics have been set yet, the default distribution receives null.
     */
    public void setDependencies(Structure dependancies) {
        log.info("old deps: "+currentDependencies+", new deps: "+dependancies);
        currentDependencies = dependancies;
        currentDefaultClusters = currentDependencies.groupMembers(0);
        defaultStats = getDefaultStats(currentDefaultClusters);
        defaultDistribution.setSufficientStats(defaultStats);
        updateStructuredDistros();
    }

    /**
     * Precondition: setDependencies has already set currentDefaultClusters, since re-pooling reads
     * its length; stats must have no more entries than distributions, because each stats[i] is
     * given to distributions[i].
     */
    public void setSufficientStats(SufficientStatistics<T>[] stats) {
        if (stats == null) {
            throw new IllegalArgumentException("stats list is null");
        }
        if (log.isDebugEnabled()) {
            log.debug("set new sufficient stats: " + Arrays.toString(stats));
        }
        this.stats = stats;
        for (int i = 0; i < stats.length; i++) {
                distributions[i].setSufficientStats(stats[i]);
         }
        defaultStats = getDefaultStats(currentDefaultClusters);
        defaultDistribution.setSufficientStats(defaultStats);
    }

    public double logLikelihood() {
        return localLogLikelihood(currentDependencies);
    }

    /**
     * Scores a candidate structure by temporarily giving the default distribution the pooled
     * statistics of that structure's group 0, then restoring the current pooled statistics so
     * later calls see the current structure again.
     */
    public double logLikelihood(Structure dependencies) {
        SufficientStatistics<T> ds = null;
        if (dependencies.groupSize(0) != 0) {
            ds = getDefaultStats(dependencies);
            defaultDistribution.setSufficientStats(ds);
        }
        double ll = localLogLikelihood(dependencies);
        if(ds != null){ //reset default distros default stats
            defaultDistribution.setSufficientStats(defaultStats);
        }
        return ll;
    }

    public double logMarginalLikelihood() {
        return localLogMarginalLikelihood(currentDependencies);
    }

    public double logMarginalLikelihood(Structure dependencies) {
        SufficientStatistics<T> ds = null;
        if (dependencies.groupSize(0) != 0) {
            ds = getDefaultStats(dependencies);
            defaultDistribution.setSufficientStats(ds);
        }
        double mll = localLogMarginalLikelihood(dependencies);
        if(ds != null){ //reset default distros default stats
            defaultDistribution.setSufficientStats(defaultStats);
        }
        return mll;
    }

    /**
     * Requires a structure from setDependencies; members of the Constants.DEFAULT_GROUP group get
     * the shared default distribution, all others their own.
     */
    public Distribution<T> getDistribution(int i) {
          if (!currentDependencies.isMember(i, Constants.DEFAULT_GROUP)) {
              return distributions[i];
          }
          return defaultDistribution;
    }
    public Distribution<T> getDefaultDistribution() {
        return defaultDistribution;
    }

    @Override
    public Distribution<T>[] getDistributions() {
        return structuredDistros;
    }

    public int getDimension() {
          return getDimension(currentDependencies);
    }

    /**
     * Parameter count is the size of one distribution times the number of non-empty groups, e.g.
     * dimension 2 with 3 non-empty groups gives 6.
     */
    public int getDimension(Structure dependencies) {
          if (distributions.length > 0) {
              // kDimensions, number of states, etc.
              return distributions[0].getDimension()*dependencies.numNonEmptyGroups();
          }
          return 0;
    }

    public Structure getStructure() {
        // Hands out the result of StructureFactory.copyOf rather than the held reference.
        return StructureFactory.copyOf(currentDependencies);
    }

    /**
     * All entries are reset first so a cluster that has left group 0 gets its own distribution
     * back; then every current group-0 member is pointed at the shared default.
     */
    private void updateStructuredDistros() {
        for (int i = 0; i < distributions.length; i++) {
            structuredDistros[i] = distributions[i];
        }
        for (int i = 0; i < currentDefaultClusters.length; i++) {
            structuredDistros[currentDefaultClusters[i]] = defaultDistribution;
        }
    }

    private SufficientStatistics<T> getDefaultStats(Structure dependencies) {
        return getDefaultStats(dependencies.groupMembers(0));
    }

    /**
     * Sums the member statistics in list order, e.g. members {1, 4} give stats[1].add(stats[4]);
     * an empty member list gives null.
     */
    private SufficientStatistics<T> getDefaultStats(int[] defaultClusters) {
         if (stats == null) {
            return null;
        }//NPEs if i don't check
        SufficientStatistics<T> defaultStats = null;
        if (defaultClusters.length == 0) {
            return null;
        }
        // Starting from the first member's statistics means no zero element is needed; each add
        // result replaces the running total.
        defaultStats = stats[defaultClusters[0]];

        for(int i = 1; i < defaultClusters.length; i++) {
            defaultStats = defaultStats.add(stats[defaultClusters[i]]);
        }
        if(log.isInfoEnabled()){
            log.info("new default stats: "+defaultStats);
        }
        return defaultStats;
    }

    private double localLogLikelihood(Structure dependencies) {
        double ll = 0;
        if (log.isDebugEnabled()) {
            log.debug("getting log likelihood for " + var + ", distros: " +
                      Arrays.toString(distributions));
            log.debug("stats: " +Arrays.toString(stats));
        }

        // Each cluster outside group 0 contributes its own log likelihood.
        int[] nonMembers = dependencies.groupNonMembers(0);
        for (int i : nonMembers) {
            double t  = distributions[i].getLogLikelihood();;
            ll += t;
        }
        // The default distribution is counted once however many clusters are pooled into it.
        if (dependencies.groupSize(0) != 0) {
            double t =  defaultDistribution.getLogLikelihood();
            ll += t;
        }
        if (log.isDebugEnabled()) {
            log.debug("total ll for var " + var + ": " + ll);
        }
        return ll;
    }

    private double localLogMarginalLikelihood(Structure dependencies) {
        double mll = 0;
        if (log.isDebugEnabled()) {
            log.debug("getting log likelihood for " + var + ", distros: " +
                      Arrays.toString(distributions));
            log.debug("stats: " +Arrays.toString(stats));
        }

        // Same summation as localLogLikelihood, but with marginal likelihoods.
        int[] nonMembers = dependencies.groupNonMembers(0);
        for (int i : nonMembers) {
            double t  = distributions[i].getLogMarginalLikelihood();

            log.trace("ll for cluster "+i+": "+t);
            mll += t;
        }
        if (dependencies.groupSize(0) != 0) {
            double t =  defaultDistribution.getLogMarginalLikelihood();
            log.trace("ll for default cluster: "+t);
            mll += t;
        }
        log.debug("total ll for var " + var + ": " + mll);
        return mll;
    }

    @Override
    public String toString() {
        return toString(",");
    }

    /**
     * With a structure set, pooled clusters print as "default" and the shared default distribution
     * and structure are appended once at the end.
     */
    public String toString(String seperator) {
        if (currentDependencies == null) {
            return var + " " + Arrays.toString(distributions) + " " + currentDependencies;
        }
        else {
            StringBuilder sb = new StringBuilder();
            sb.append(var + "[");
            for (int i = 0; i < distributions.length; i++) {
                if (!currentDependencies.isMember(i, Constants.DEFAULT_GROUP)) {
                    sb.append(distributions[i]);
                } else {
                    sb.append("default");
                }
                if (i + 1 < distributions.length) {
                    sb.append(seperator);
                }
            }
            sb.append("]"+seperator+" default: "+defaultDistribution+", "+currentDependencies);
            return sb.toString();
        }
    }
}
