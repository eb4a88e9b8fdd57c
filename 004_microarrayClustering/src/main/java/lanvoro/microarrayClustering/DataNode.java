/*
 * Keeps, for one variable, one distribution per group of a dependency Structure, each fitted to
 * the summed sufficient statistics of that group's members. setDependencies must run before
 * setSufficientStats and the likelihood and dimension methods, because it sets the current
 * structure and allocates the arrays they use. Group distributions are shared into a per-member
 * array. A separate temporary array lets the likelihood overloads score a candidate structure
 * without disturbing the current fit. Empty groups hold null and add nothing to likelihoods.
 */
package lanvoro.microarrayClustering;

import java.util.Arrays;

import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.DistributionFactory;
import lanvoro.libbn.structures.Variable;
import lanvoro.libbn.sufficientStats.SufficientStatistics;
import lanvoro.microarrayClustering.structures.Structure;
import lanvoro.microarrayClustering.structures.StructureFactory;

import org.apache.log4j.Logger;

/**
 * This class encapsulates the per node information needed for tracking data values.
 * The member methods deal with calculating likelihoods and marginal likelihoods,
 * and also manage the Distribution objects.
 *
 */
public class DataNode <T extends SufficientStatistics>
        implements DataDistributionSet{

    private static final Logger log = Logger.getLogger(DataNode.class);

    //these are filled with references from the groupDistros array.
    //structuredDistros[m] =  groupDistros[ structure.groupOf(m) ]

    DistributionFactory distroFactory;
    Distribution<T>[] structuredDistros = null;

    /**
     * One distribution per group of the current structure; slots for empty groups are null.
     */
    Distribution<T>[] groupDistros = null;
    /**
     * Scratch distributions for scoring candidate structures, overwritten by each call that takes
     * a Structure argument.
     */
    Distribution<T>[] tempDistros = null;
    SufficientStatistics<T>[] stats = null; //one for each member

    Variable var;
    Structure currentDependencies = null;


    /**
     * Constructor for building the dataNode for the first time.
     *
     * @param var
     * @param distroFactory
     */
    public DataNode(Variable var,DistributionFactory distroFactory){
        this.var = var;
        this.distroFactory = distroFactory;
    }

    /**
     * Sets a new dependency structure and updates the group and
     * structured distributions from it.
     *
     * @param dependancies
     */
    public void setDependencies(Structure dependancies){

        log.info("old deps: " + currentDependencies +", new deps: " + dependancies);
        currentDependencies = dependancies;

        // Both arrays are sized only on the first call, so later structures must not have more
        // members or groups than the first one.
        if( structuredDistros == null ){ //first time being called.
            structuredDistros = new Distribution[ dependancies.numMembers()];
        }
        if( groupDistros == null ){ //first time being called.
            groupDistros = new Distribution[ dependancies.numGroups() ];
            tempDistros = new Distribution[ dependancies.numGroups() ];
            for(int i=0; i<groupDistros.length;i++){
                groupDistros[i] = distroFactory.buildDistribution();
                tempDistros[i] = distroFactory.buildDistribution();
            }
        }
        // Groups are refitted before members are pointed at them, so each member shares the
        // refreshed object of its group.
        updateGroupDistros(currentDependencies, groupDistros);
        updateStructuredDistros();
    }
    /**
     * Replaces the per-member statistics and refits the group distributions of the current
     * structure; a null array throws IllegalArgumentException.
     */
    public void setSufficientStats(SufficientStatistics<T>[] stats){
        if( stats == null)
            throw new IllegalArgumentException("stats list is null");
        if( log.isDebugEnabled() )
            log.debug("set new sufficient stats: " + Arrays.toString(stats));
        this.stats = stats;
        updateGroupDistros(currentDependencies,groupDistros);
    }
    public double logLikelihood(){
        return localLogLikelihood(groupDistros);
    }
    /**
     * Scores a candidate structure in tempDistros and leaves groupDistros untouched; the fit stays
     * there only until the next candidate is scored.
     */
    public double logLikelihood(Structure dependencies){
        updateGroupDistros(dependencies, tempDistros);
        return localLogLikelihood(tempDistros);
    }
    public double logMarginalLikelihood(){
        return localLogMarginalLikelihood(groupDistros);
    }
    public double logMarginalLikelihood(Structure dependencies){
        updateGroupDistros(dependencies, tempDistros);
        return localLogMarginalLikelihood(tempDistros);
    }
    
    public Distribution<T> getDistribution(int i){ return structuredDistros[i]; }
    public Distribution<T>[] getDistributions(){ return structuredDistros; }

    public int getDimension(){
        return getDimension(currentDependencies);
    }
    /**
     * Multiplies one distribution's dimension by the number of non-empty groups; for example,
     * dimension 2 with 3 non-empty groups gives 6. A structure with no members gives 0.
     */
    public int getDimension(Structure dependencies){
        if( structuredDistros.length > 0)
            return structuredDistros[0].getDimension() * dependencies.numNonEmptyGroups();
        else
            return 0;
    }
    public Structure getStructure(){
        return StructureFactory.copyOf(currentDependencies);
    }
    /**
     * Fits distros[g] to the summed statistics of group g's members, nulls empty groups and builds
     * a distribution when a group is non-empty and its slot is null. distros needs at least
     * structure.numGroups() slots.
     */
    private void updateGroupDistros(Structure structure, Distribution[] distros){
        log.debug("updating group distros: " + structure + "  " + Arrays.toString(distros) );
        for(int g=0; g < structure.numGroups(); g++){
            if(structure.groupSize(g) == 0){
                distros[g] = null;
            }else{
                if( distros[g] == null){
                    distros[g] = distroFactory.buildDistribution();
                }
                distros[g].setSufficientStats( sumStats( structure.groupMembers(g) ) );
            }
        }
    }
    private void updateStructuredDistros(){
        updateStructuredDistros(currentDependencies);
    }
    /**
     * Points each member's slot at its group's distribution, so members of one group share a
     * single object and refits of that object show through.
     */
    private void updateStructuredDistros(Structure structure){
        for(int g=0; g< groupDistros.length;g++){
            int[] members = structure.groupMembers(g);
            for(int m=0; m<members.length;m++)
                structuredDistros[ members[m] ] = groupDistros[g];
        }
    }
    /**
     * Returns null before stats are set or when no members are given. Otherwise it folds add over
     * the members' stats; for example, members {1, 3} give stats[1].add(stats[3]).
     */
    private SufficientStatistics<T> sumStats(int... members){
        if( stats == null || members.length == 0)
            return null;
        SufficientStatistics<T> sum =  stats[ members[0] ];
        for(int i=1; i< members.length; i++){
            sum = sum.add( stats[members[i] ]);
        }
        if( log.isDebugEnabled() )
            log.debug("stats sum for members " + Arrays.toString(members) + ": " + sum);
        return sum;
    }
    /**
     * Builds a standalone distribution over any subset of members; it is not stored in the node.
     */
    public Distribution summaryDistro(int... members){
        Distribution d = distroFactory.buildDistribution();
        d.setSufficientStats(sumStats(members));
        return d;
    }
    private double localLogLikelihood(Distribution[] distros) {
        double ll = 0;
        if( log.isDebugEnabled() ){
            log.debug("getting log likelihood for " + var + ", distros: " + Arrays.toString(distros) );
            log.debug("stats: " + Arrays.toString(stats));
        }
        // Null entries are empty groups and are skipped.
        for(Distribution d : distros){
            if( d != null)
                ll += d.getLogLikelihood();
        }
        if( log.isDebugEnabled() )
            log.debug("total ll for var " + var + ": " + ll);
        return ll;
    }
    private double localLogMarginalLikelihood(Distribution[] distros) {
        double mll = 0;
        if( log.isDebugEnabled() ){
            log.debug("getting log likelihood for " + var + ", distros: " + Arrays.toString(distros) );
            log.debug("stats: " + Arrays.toString(stats));
        }
        for(Distribution d : distros){
            if( d != null)
                mll += d.getLogMarginalLikelihood();
        }
        log.debug("total ll for var " + var + ": " + mll);
        return mll;
    }
    public String toString(){
        return toString(","); 
    }
    public String toString(String seperator){
        // Before any structure is set, it prints the raw group array and the null structure.
        if( currentDependencies == null)
            return var + " " + Arrays.toString(groupDistros) + " " + currentDependencies;

        StringBuilder sb = new StringBuilder();
        sb.append( var + "[");
        // Lists each member as its group number and that group's distribution, or as empty when
        // the group has no members.
        for(int m=0; m< currentDependencies.numMembers();m++){
            int g = currentDependencies.groupOf(m);
            if(currentDependencies.groupSize(g) == 0) 
                sb.append(g + ":empty");
            else
                sb.append(g + ":" + groupDistros[g]);
            if(m+1 < currentDependencies.numMembers())
                sb.append(seperator);
        }
        sb.append("]" + seperator + "  " + currentDependencies );
        return sb.toString();
    }
}
