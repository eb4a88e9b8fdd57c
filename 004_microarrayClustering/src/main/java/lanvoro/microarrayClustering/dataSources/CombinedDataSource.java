/*
 * Merges several KnownDataSource objects into one. Their records are appended into a single data
 * set and their clusters into a single clustering, in the order the sources are given. The
 * constructor first checks that each later source's variables match the first source's by
 * position, type and, for discrete ones, cardinality. If they do not, it throws before anything is
 * built. Merging happens once, in the constructor, and the getters return the stored results.
 * Sequence data is not combined.
 */
package lanvoro.microarrayClustering.dataSources;

import java.util.List;

import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.structures.DataSet;
import lanvoro.libbn.structures.Variable;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.motifSearch.PromotorData;
import lanvoro.microarrayClustering.structures.Structure;

import org.apache.log4j.Logger;

public class CombinedDataSource implements KnownDataSource
{
    private static final Logger log = Logger.getLogger( CombinedDataSource.class);
    DataSet data;
    Clustering clustering;
    List<Structure> structures;
    public CombinedDataSource( KnownDataSource ...sources){
        // The check must pass first because combineData takes the variable list from sources[0]
        // only and then adds every source's records under it by column position.
        if( ! checkVariables( sources ))
            throw( new IllegalArgumentException("all data sources must have " +
                    "the same set of variables, and in the same order"));        
        data = combineData( sources);
        clustering = combineClusters( sources);
    }
    public Clustering getClustering() {
        return clustering;
    }

    public List<Structure> getStructure() {
        return structures;
    }

    public DataSet getData() {
        return data;
    }

    public PromotorData getSequenceData() {
        return null;
    }
    /**
     * With no sources this returns null, while combineClusters still builds an empty clustering.
     */
    private DataSet combineData( KnownDataSource ...sources){
        if( sources.length == 0)
            return null;

        // Record counts are summed so the merged DataSet can be sized in advance: sources of 40
        // and 60 records give a capacity of 100.
        int recordCount = 0;
        for( KnownDataSource source : sources )
            recordCount += source.getData().size();

        DataSet ds = new DataSet( recordCount);
        for( Variable var : sources[0].getData().getVariables())
            ds.addVariable( var);

        // Records are added as they are, source by source, so the merged order is the first
        // source's records, then the second's, and so on.
        for( KnownDataSource source : sources)
            for( Record rec : source.getData())
                ds.addRecord( rec);
        return ds;
    }
    private Clustering combineClusters( KnownDataSource ...sources){
        // The total cluster count sizes the merged clustering so every renumbered index below has
        // a slot.
        int clusterCount = 0;
        for( KnownDataSource source : sources )
            clusterCount += source.getClustering().size();
        Clustering cl = new Clustering( clusterCount);

        // c numbers clusters across all sources. Sources with 2 and 3 clusters give indices 0–1 to
        // the first source's clusters and 2–4 to the second's. Each member keeps its confidence
        // and each cluster keeps its name.
        int c = 0;
        for( KnownDataSource source : sources )
            for( Cluster cluster : source.getClustering()){
                for( int r=0; r < cluster.size(); r++)
                    cl.addMember( c, cluster.getRecord(r), cluster.getConfidence(r));
                cl.setClusterName(c, cluster.getName());
                c++;
            }
        return cl;
    }
    private List<Structure> combineStructures( KnownDataSource ...sources){
        throw( new UnsupportedOperationException());
    }
    /**checks to make sure all data sources use the same set of
     *  Variables, and in the same order.
     */
    private boolean checkVariables( KnownDataSource ...sources){
        List<Variable> variables = null;
        // The first source is the reference and each later one is compared to it. The first
        // mismatch is logged with its source index and ends the check with false. Zero or one
        // source passes.
        for( int i=0; i< sources.length; i++){
            if( i == 0)
                variables = sources[i].getData().getVariables();
            else {
                List<Variable> currentVars = sources[i].getData().getVariables();
                if( ! compareVarLists( variables, currentVars)){
                    log.error("variable mismatch at dataset " + i);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * compares two lists of VariableS
     * @return true if the VariableS are equal, false otherwise
     */
    private boolean compareVarLists( List<Variable> v1, List<Variable> v2){
        // Only the list length, each position's type and, for discrete variables, the cardinality
        // are compared. Variable names are not checked, so differently named variables in the same
        // order still match.
        if( v1.size() != v2.size()){
            log.error("variable size mismatch: " + v1.size() + " vs " + v2.size());
            return false;
        }
        for( int i=0; i< v1.size(); i++){
            if( ! v1.get(i).getVariableType().equals( v2.get(i).getVariableType())){ // types must be equal for comparision
                log.error("difference in variable lists at position " + i +
                        ": " + v1.get(i) + " vs " + v2.get(i) );
                return false;
            }
            if(v1.get(i).getVariableType() == Variable.VariableType.DISCRETE &&
                    v1.get(i).getCardinality() != v2.get(i).getCardinality()){
                log.error("variables differ in cardinality as position "
                        +i+": "+v1.get(i)+" vs "+v2.get(i));
                return false;
            }
        }
        return true;
    }
}
