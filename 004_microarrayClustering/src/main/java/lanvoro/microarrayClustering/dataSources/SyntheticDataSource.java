/*
 * Generates an artificial data set with a known answer: clusters of records whose variables are
 * drawn from per-group distributions, an optional noise cluster, and promoter sequences that carry
 * motif copies. Setters only change settings and raise dirty flags. getData then rebuilds, in
 * order, the distributions, the structures if none exist, and the data. The other getters call
 * getData first, so the clustering, structures and sequences stay in step with the data. Each
 * variable has a Structure mapping cluster index to group, and clusters in the same group draw
 * that variable from the same distribution.
 */
package lanvoro.microarrayClustering.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lanvoro.libbn.RandomSource;
import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.libbn.distributions.UniVarCPT;
import lanvoro.libbn.structures.DataSet;
import lanvoro.libbn.structures.Variable;
import lanvoro.libbn.sufficientStats.DiscreteSS;
import lanvoro.libbn.sufficientStats.SufficientStatistics;
import lanvoro.microarrayClustering.LabeledRecordKey;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.motifSearch.MotifActiveSet;
import lanvoro.microarrayClustering.motifSearch.PromotorData;
import lanvoro.microarrayClustering.structures.MultiGroupStructure;
import lanvoro.microarrayClustering.structures.Structure;

import org.apache.log4j.Logger;

public class SyntheticDataSource implements KnownDataSource
{
    private static final Logger log = Logger.getLogger( SyntheticDataSource.class);
    DataSet data = null;
    PromotorData pData=null;
    int numRecords;
    int numClusters;
    int numContinuous;
    int numDiscrete;
    int numNoiseRecords;
    int numGroups;
    /**
     * dataModified forces new data on the next getData call. distrosModified forces new
     * distributions, and generateDistributions in turn raises dataModified.
     */
    boolean dataModified;
    boolean distrosModified;
    boolean useNoise=false;
    /**
     * noisePercent sets the weight of the extra noise cluster in the size distribution. useNoise
     * is true whenever it is nonzero.
     */
    double noisePercent=0;
    int discreteClassCount=5;
    double contMean=10000;
    double contSd=100;

    Clustering clustering;
    List<Structure> structures;
    List<Variable> variables;    
    /**
     * For each variable there is a list with one distribution per group, indexed by the group
     * number a Structure returns.
     */
    List<List<Distribution<SufficientStatistics>>> distros;
    List<Distribution<SufficientStatistics>> defaultDistros;
    /**
     * Gives each cluster's fraction of numRecords in genRandSizes.
     */
    UniVarCPT sizeDistro;
    public SyntheticDataSource( int numRecords, int numClusters, int numGroups,
                  int numContinuous, int numDiscrete) {
        this.numRecords = numRecords;
        this.numClusters = numClusters;
        this.numGroups = numGroups;
        this.numContinuous = numContinuous;
        this.numDiscrete = numDiscrete;
        distrosModified = dataModified = true;
    }
    public SyntheticDataSource( int numRecords, int numClusters,
            int numContinuous, int numDiscrete) 
    {
        // The group count defaults to the cluster count, so each cluster can end up with its own
        // group.
        this(numRecords, numClusters, numClusters, numContinuous, numDiscrete);
    }
    public SyntheticDataSource( int numClusters,
            int numContinuous, int numDiscrete) 
    {
        // Starts with zero records, so every cluster size is 0 until setNumRecords is called.
        this(0, numClusters, numContinuous, numDiscrete);
    }
    public void regenerate(){
        distrosModified  = true;
        dataModified = true;
        // Clearing structures makes the next getData draw new random group assignments. Fixed
        // structures must be set again after this call.
        structures = null;
    }
    public void setNumRecords( int numRecords){
        dataModified = true;
        this.numRecords =numRecords;
    }
    public void setNoiseLevel( double p){
        // The size distribution depends on the noise level, so the distributions are rebuilt.
        distrosModified = dataModified=true;
        noisePercent = p;
        useNoise = noisePercent !=0;
    }
    public void setContinousVarMean(double contMean){
        distrosModified = true;
        this.contMean = contMean;
    }
    public void setContinousVarStddev( double contSd){
        distrosModified = true;
        this.contSd = contSd;
    }
    public void setDiscreteClassCount( int discreteClassCount){
        distrosModified = true;
        this.discreteClassCount = discreteClassCount;
    }
    
    /**
     * The list is copied into the held list, so later edits to the caller's list do not affect it.
     * Distributions are kept and only the data is redrawn.
     */
    public void setStructures( List<Structure> structs){
        dataModified = true;
        if( structures == null)
            structures = new ArrayList<Structure>(structs.size());
        else
            structures.clear();
        structures.addAll(structs);
    }
    public void setAllStructures( Structure struct){
        dataModified = true;
        if( structures == null)
            structures = new ArrayList<Structure>();
        else
            structures.clear();
        // One entry per variable, with the same Structure object shared in every slot.
        int c = numContinuous + numDiscrete;
        for( int i = 0; i< c; i++)
            structures.add( struct);
    }
    public DataSet getData() {
        // The order matters. generateDistributions builds the variables list that
        // generateStructures iterates, and it raises dataModified so the data is redrawn too.
        if(distrosModified) generateDistributions();
        if( structures == null)generateStructures();
        if(distrosModified || dataModified) data= generateData(numRecords);
        return data;
    }

    public PromotorData getSequenceData() {
        getData(); // update
        return pData;
    }
    
    public Clustering getClustering() {
        getData(); // update data, etc...
        return clustering;
    }

    public List<Structure> getStructure(){
        getData();
        return Collections.unmodifiableList( structures);
    }
    private void generateDistributions() {
        int numVars = numContinuous + numDiscrete;
        variables = new ArrayList<Variable>(numVars);
        distros = new ArrayList<List<Distribution<SufficientStatistics>>>(numVars);
        defaultDistros = new ArrayList<Distribution<SufficientStatistics>>(numVars);
        
        // With noise, the size distribution gets an extra last slot for the noise cluster, built
        // with noise level 10. Without noise, every cluster gets a random weight.
        if( useNoise)
            sizeDistro = createSizeDistro( numClusters, 10, noisePercent);
        else
            sizeDistro = createNoisyUniform( numClusters, 1.0);
        // Continuous variables come first and discrete ones after. generatePromotorData reads
        // motif counts from the columns at numContinuous onward.
        for(int i=0; i<numContinuous; i++)
            variables.add(new Variable("cv "+i, Variable.VariableType.CONTINUOUS));
        
        for(int i=0; i<numDiscrete; i++)
            variables.add(new Variable("motif-"+i,discreteClassCount));
       
        for(Variable var : variables){
            distros.add( createDistros( numGroups, var));
            if( var.getVariableType() == Variable.VariableType.DISCRETE)
                defaultDistros.add( createMotifDistro( var.getCardinality(), true));
            else
                defaultDistros.add( createDistro(var));
        }
        if( log.isDebugEnabled() )log.debug("new generated distros: \n" + printDistributions());
        
        distrosModified = false;
        dataModified = true; // new distributions force new data
    }

    private void generateStructures() {
        int numVars = numContinuous + numDiscrete;
        structures = new ArrayList<Structure>(numVars);
        
        // Each variable gets its own random assignment of the numClusters clusters to numGroups
        // groups.
        for(Variable var : variables)
            structures.add(randomStructure(numClusters, numGroups));
        if(log.isDebugEnabled())
            log.debug("new generated structures: \n"+printStructures());        
    }
    
    private DataSet generateData(int size) {
        DataSet data = new DataSet();

        clustering = new Clustering(numClusters);
        // When noise is on, the last cluster index is kept for noise records, so only
        // numClusters-1 clusters are sampled from the distributions.
        int lastCluster = useNoise ? numClusters -1 : numClusters;
        double min=Double.POSITIVE_INFINITY,
               max=Double.NEGATIVE_INFINITY;

        // gen rnds and push them into the clusters
        int[] clusterSizes = genRandSizes( size);
        for( Variable var : variables)
            data.addVariable(var);
        for( int c=0; c< lastCluster; c++){
            for( int r=0; r<clusterSizes[c]; r++ ){
                // r restarts in each cluster, so the cluster number in the key is what tells rec0
                // of cluster 0 apart from rec0 of cluster 1.
                Record record = data.getEmptyRecord(new LabeledRecordKey("rec"+r, c));
                for( int v=0; v< variables.size(); v++){
                    // If variable v's structure maps cluster 2 to group 1, then cluster 2's
                    // records take v from distros.get(v).get(1), the same distribution as any
                    // other cluster in group 1.
                    int group = structures.get( v ).groupOf( c);

                    Distribution<SufficientStatistics> distro = distros.get(v).get(group);
                    double value =distro.getSample();
                    // min and max run over the sampled values of all variables, discrete included,
                    // and give the range for continuous noise values.
                    if(value < min) min=value;
                    if(value > max) max=value;

                    record.setValue( v, value);
                }
                data.addRecord( record);
                clustering.addMember( c, record, 1.0);
            }
            clustering.setClusterName( c, "synth-"+c);
        }

        // add the noise records
        if( useNoise ){
            for( int r=0; r< clusterSizes[ lastCluster]; r++){
                Record record = data.getEmptyRecord(new LabeledRecordKey("noise"+r, lastCluster));
                for( int v=0; v< variables.size(); v++){
                    record.setValue(v, getNoiseValue( variables.get(v), min,max));
                }
                data.addRecord(record);
                clustering.addMember( lastCluster, record, 1.0);
            }
            clustering.setClusterName(lastCluster, "synth noise");
        }
        // Sequences are built only when discrete variables exist. Otherwise pData keeps whatever
        // it held before.
        if(numDiscrete != 0) pData = generatePromotorData( data);
        dataModified=false;
        return data;
    }
    /**
     * we asume that there are some number of columns in data that are discrete,
     *  and come after some number of columns with continuous values in them.
     */
    private PromotorData generatePromotorData( DataSet data) {
        // Both arrays are filled in record iteration order, so names[i] and promotors[i] describe
        // the same record.
        String[] names = new String[ data.size()];
        String[] promotors = new String[ data.size()];
        //create motifs for each discrete column
        String[] motifs = new String[numDiscrete];
        motifs[0] = "gaggaga";
        if( motifs.length > 1) motifs[1] = "tctaagg";
        // Beyond the two fixed motifs, extra ones are random, with length 7 plus a random offset.
        for( int i=2; i < motifs.length; i++)
            motifs[i] = MotifActiveSet.genRandomMotif( 7 + RandomSource.nextInt( 5)).seqString();
        log.info("synth motifs: "+ Arrays.toString( motifs));
        int i=0;
        for( Record rec : data ){
            names[i] = rec.getKey().toString();
            StringBuilder sb = new StringBuilder();
            for( int j = 0; j < numDiscrete; j++){
                // The discrete value is a copy count. A value of 2 in column j puts motif j into
                // the sequence twice, each copy followed by 10 random bases.
                int motifCount = rec.getValue( numContinuous + j).intValue();
                String motif = motifs[j];
                for( int c=0; c < motifCount; c++){
                    sb.append( motif);
                    sb.append(MotifActiveSet.genRandomMotif(10).seqString()); // put some space between motifs
                }
            }
            // Short sequences are padded with random bases up to 300 characters. Longer ones are
            // kept as they are.
            if( sb.length() < 300)
                sb.append(MotifActiveSet.genRandomMotif(300-sb.length()).seqString());
            promotors[i] = sb.toString();
            if( log.isTraceEnabled())log.trace(names[i]+"  "+promotors[i]);
            i++;
        }
        return( new PromotorData( names, promotors));
    }
    private List<Distribution<SufficientStatistics>> createDistros(int num, Variable var) {
        List<Distribution<SufficientStatistics>> distros =
            new ArrayList<Distribution<SufficientStatistics>>(num);

        if( var.getVariableType() == Variable.VariableType.DISCRETE){

            int v = variables.indexOf(var) - numContinuous;
            for( int i=0; i < num; i++)
                distros.add( createMotifDistro( var.getCardinality(), (RandomSource.nextDouble()) > .3));
        }else {
            for(int i=0; i< num; i++)
                distros.add( createDistro( var));
        }
        log.debug( distros);
        return distros;
    }
   private Distribution createDistro(Variable var){
        switch(var.getVariableType()){
            case DISCRETE:
                return createCPT( var.getCardinality());
            case CONTINUOUS:
                // The mean is a random fraction of contMean plus contSd, and the deviation a
                // random fraction of contSd. With the defaults 10000 and 100, draws of 0.5 give
                // mean 5100 and deviation 50.
                return new Gaussian(
                        RandomSource.nextDouble() *contMean + contSd,
                        RandomSource.nextDouble() * contSd);
            default:
                return null;
        }
    }
   private Distribution createMotifDistro( int numValues, boolean biasEmpty){
       if( biasEmpty)
           return createCPT( numValues, 0, 0);
       else
           return createCPT( numValues, 0, RandomSource.nextInt( numValues-1) +1);
       
   }
    public static UniVarCPT createCPT(int numValues){
        return createCPT(numValues,0);
    }
    public static UniVarCPT createCPT(int numValues, double prior){
        return createCPT (numValues, prior, RandomSource.nextInt(numValues) );
    }
    public static UniVarCPT createCPT(int numValues, double prior, int bias){
        UniVarCPT cpt = new UniVarCPT(numValues, prior);
        DiscreteSS ss = new DiscreteSS(numValues);
        // The bias value gets a count of 100 while each other value gets a random count scaled by
        // 1, so most of the mass goes to the bias value.
        for(int i=0; i< numValues; i++)
            if( i==bias){
                ss.addValue(i, 100);
            }else {
                ss.addValue(i, RandomSource.nextDouble()*1);
            }
        if(log.isTraceEnabled())log.trace("generated ss: "+ss);
        cpt.setSufficientStats(ss);
        return cpt;
    }
    public static UniVarCPT createNoisyUniform( int numValues, double noiseLevel){
        DiscreteSS ss = new DiscreteSS(numValues);
        for( int i=0; i< numValues; i++)
            ss.addValue(i, RandomSource.nextDouble() *noiseLevel);
        if( log.isDebugEnabled())log.debug("noisy uniform: generated ss: "+ss);
        UniVarCPT cpt = new UniVarCPT(numValues);
        cpt.setSufficientStats( ss);
        return cpt;
    }
    private UniVarCPT createSizeDistro( int numValues, double noiseLevel, double noisePercent){
        // Base probabilities for the real clusters come from a noisy uniform over numValues-1
        // values. Its statistics are then replaced by ones with numValues slots, the last being
        // the noise cluster.
        UniVarCPT cpt = createNoisyUniform( numValues -1, noiseLevel);
        DiscreteSS ss = new DiscreteSS(numValues);        
        for( int i=0; i< numValues -1; i++){
            // Each real cluster gives up an even share of noisePercent. With numValues 5 and
            // noisePercent 0.2, each of the four loses 0.05, and the noise slot gets 2000. If the
            // four probabilities sum to 1, the weights total 8000 + 2000, so noise takes 20%.
            double v = cpt.getProbability(i) -  (noisePercent/(numValues -1));
            ss.addValue( i, v*10000);
        }
        ss.addValue( numValues-1, noisePercent*10000);
        log.debug("size ss: "+ ss);
        cpt.setSufficientStats(ss);
        log.debug("size distro: "+ cpt );
        return cpt;
    }
    public static Structure randomStructure(int size, int groupCount){
        Structure s = new MultiGroupStructure(size,groupCount);
        // Each cluster index from 0 to size-1 gets a random group.
        for(int i=0; i<size; i++)
            s.changeGroup(i,RandomSource.nextInt(groupCount));
        return s;
    }


    private int[] genRandSizes( int numRecords){
        int[] sizes = new int[ numClusters];

        for (int i = 0; i < sizes.length; i++)
            sizes[i] = (int) (sizeDistro.getProbability(i) * numRecords);
        log.info("random sizes: "+Arrays.toString(sizes));
        return sizes;
    }
    private double getNoiseValue(Variable v, double min, double max)
    {
        switch(v.getVariableType()){
            case DISCRETE:
                // Discrete noise is a random category. Continuous noise is spread across the
                // observed min–max range.
                return RandomSource.nextInt( v.getCardinality());
            case CONTINUOUS:
                return RandomSource.nextDouble()*(max-min)+min;
            default:
                return 0;
        }
    }
    private String printStructures(){
        StringBuilder sb = new StringBuilder();
        for(Structure s : structures)
            sb.append(s+"\n");
        return sb.toString();
    }
    private String printDistributions(){
        StringBuilder sb = new StringBuilder();
        for(List<Distribution<SufficientStatistics>> d : distros)
            sb.append(d+"\n");
        return sb.toString();
    }
}
