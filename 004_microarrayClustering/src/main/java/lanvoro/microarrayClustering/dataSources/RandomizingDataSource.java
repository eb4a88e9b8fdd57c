/*
 * Wraps another KnownDataSource and serves a noisy copy of its data. Each value of each record is
 * multiplied by a fresh random factor drawn uniformly or from a Gaussian, and the copy can be cut
 * short at a given number of records. The copy is built on the first getData call and cached, so
 * later calls return the same values. Clustering and sequence data are passed through from the
 * wrapped source.
 */
package lanvoro.microarrayClustering.dataSources;

import java.util.List;

import lanvoro.libbn.RandomSource;
import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.structures.DataSet;
import lanvoro.libbn.structures.Variable;
import lanvoro.microarrayClustering.SequenceData;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.structures.Structure;

import org.apache.log4j.Logger;

public class RandomizingDataSource implements KnownDataSource
{
    private static final Logger log = Logger.getLogger( RandomizingDataSource.class);
    public enum NoiseType { UNIFORM, GAUSSIAN};

    KnownDataSource dataSource;
    DataSet data = null;
    NoiseType noiseType;
    int numRecords;

    public RandomizingDataSource( KnownDataSource dataSource){
        this(dataSource, NoiseType.UNIFORM);
    }
    public RandomizingDataSource( KnownDataSource dataSource, NoiseType noiseType){
        // The default record count is read from the source's data, so the wrapped source's getData
        // runs during construction.
        this( dataSource, dataSource.getData().size(), noiseType);
    }
    public RandomizingDataSource( KnownDataSource dataSource, int numRecords,
                                  NoiseType noiseType){
        this.dataSource = dataSource;
        this.noiseType = noiseType;
        this.numRecords = numRecords;
    }
    public DataSet getData() {
        if( data == null)
            data = randomizeData( dataSource.getData());
        return data;
    }

    public Clustering getClustering() {
        return dataSource.getClustering();
    }

    public List<Structure> getStructure() {
        return null;
    }

    public SequenceData getSequenceData(){
        return dataSource.getSequenceData();
    }

    private DataSet randomizeData( DataSet ds){
        DataSet randomData = new DataSet(ds.size());
        List<Variable> variables = ds.getVariables();
        for(Variable var : variables)
            randomData.addVariable(var);
        for( Record rec : ds ){
            // The new record takes the old key's string form, keeping the name but not the key
            // object.
            Record record = randomData.getEmptyRecord(rec.getKey().toString());
            
            for( int v=0; v < variables.size(); v++){
                // Noise is multiplicative: a value of 5.0 with a factor of 0.4 becomes 2.0.
                // Discrete columns are multiplied in the same way.
                record.setValue( v, rec.getValue(v).doubleValue() * getRandNum());
            }
            randomData.addRecord( record);
            // Size is checked after adding, so with numRecords 3 copying stops right after the
            // third record. A non-empty source always yields at least one record.
            if( randomData.size() >= numRecords)
                break;
        }
        return randomData;
    }
    private double getRandNum() {
        switch( noiseType){
            case UNIFORM:
                return RandomSource.nextDouble();
            case GAUSSIAN:
                return RandomSource.nextGaussian();
            default:
                log.error("invalid noise type: " +noiseType);
                // A factor of 1.0 leaves each value unchanged.
                return 1.0;
        }
    }
}
