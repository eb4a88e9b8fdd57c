/*
 * Revives low-probability clusters by making each one a copy of a sampled live cluster, as a step
 * that can be called again and again. init must run first, because it sets the variables, cluster
 * count and threshold and creates the UpdateTracker that refineClusters reads and updates. On each
 * active call, refinableClusters picks a target below minClusterProb and splitableDistribution
 * weights live clusters to pick its source. adjustClusterDistro then shares the source's
 * probability with the target, and adjustDataDistros copies group membership and jittered
 * parameters from source to target in every data node.
 */
package lanvoro.microarrayClustering.clusterRefinement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lanvoro.libbn.RandomSource;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.libbn.distributions.UniVarCPT;
import lanvoro.libbn.structures.Variable;
import lanvoro.libbn.sufficientStats.DiscreteSS;
import lanvoro.libbn.sufficientStats.SufficientStatistics;
import lanvoro.microarrayClustering.Constants;
import lanvoro.microarrayClustering.DataNode;
import lanvoro.microarrayClustering.structures.Structure;

import org.apache.log4j.Logger;

public class SplitRefiner implements ClusterRefiner {
    private static final Logger log=Logger.getLogger(SplitRefiner.class);
    /**
     * Scale in exp(p*sizeBias) for choosing sources: p=0.5 gives a weight of about 12.2 against
     * about 1.6 for p=0.1, so larger clusters are favoured.
     */
    private static final double sizeBias= 5;
    /**
     * Null until init creates it with clusterCount slots and the maxUpdates cap.
     */
    UpdateTracker updates=null;
    int clusterCount;
    int maxUpdates;
    int refinementCount;
    int frequency;
    /**
     * Threshold that separates dead clusters, which can be refined, from live ones, which can be
     * copied.
     */
    double minClusterProb;
    Variable[] variables;
    
    public SplitRefiner(){
        this(Integer.MAX_VALUE, 1);
    }
    public SplitRefiner(int maxUpdates){
        this(maxUpdates, 1);
    }
    public SplitRefiner(int maxUpdates, int frequency){
        this.maxUpdates=maxUpdates;
        this.frequency=frequency;
        refinementCount=0;
    }
    public void init(Variable[] variables, int clusterCount, double minClusterProb) {
        this.variables=variables;
        this.clusterCount=clusterCount;
        this.minClusterProb=minClusterProb;
        updates=new UpdateTracker(clusterCount, maxUpdates);
    }
    public void refineClusters(Distribution clusterDistro, DataNode[] dataNodes) {
        refinementCount++;
        // Runs on calls 1, 1+frequency, 1+2*frequency and so on; with frequency 3 that is calls 1,
        // 4 and 7.
        if( (refinementCount-1)%frequency!=0)
            return;// time out
        log.debug("refinement starts");
        log.debug("init cluster distro: "+clusterDistro);
        int[] toRefine=refinableClusters(clusterDistro);
        if(toRefine.length==0)
            return; // no clusters to refine
        // Sampling with replacement fills every slot, so toSplit has the same length as toRefine
        // and toSplit[i] is the source for toRefine[i].
        int[] toSplit=sampleDistribution(splitableDistribution(clusterDistro),toRefine.length, true);
        log.info("refining: "+ Arrays.toString(toRefine)+", splitting: "+ Arrays.toString(toSplit));
        // Marking a target makes it lastUpdated, so the next refinement cannot pick it, and the
        // mark counts toward its maxUpdates limit.
        for(int i=0; i<toRefine.length; i++)
            updates.setUpdated(toRefine[i]);
        log.debug("init cluster distro: "+clusterDistro);
        adjustClusterDistro(clusterDistro,toRefine,toSplit);
        adjustDataDistros(dataNodes, toRefine, toSplit);
    }
    private void adjustClusterDistro(Distribution clusterDistro, int[] toRefine, int[] toSplit){
        // Each source's new probability is the mean of its own and its targets' probabilities, and
        // each target takes the same value, so their total mass is kept: a source at 0.4 and a
        // target at 0.02 both become 0.21.
        double[] sums=new double[clusterCount];
        int[] counts=new int[clusterCount];
        Arrays.fill(sums,0);
        Arrays.fill(counts,1);
        for(int i=0; i<clusterCount; i++)
            sums[i]=clusterDistro.getProbability(i);
        for(int i=0; i<toRefine.length; i++){
            sums[toSplit[i]]+=clusterDistro.getProbability(toRefine[i]);
            counts[toSplit[i]]++; // 1 src and one or more destinations
        }
        SufficientStatistics ss=new DiscreteSS(clusterCount);
        log.debug("adjust cluster- sums:    "+Arrays.toString(sums));
        log.debug("adjust cluster- counts: "+Arrays.toString(counts));
        // probs is the same array as sums; this works because each entry is read once before it is
        // overwritten.
        double[] probs=sums;
        for(int i=0; i<sums.length; i++)
            probs[i]=sums[i]/counts[i];

        for(int i=0; i<toRefine.length; i++)
            probs[toRefine[i]]=probs[toSplit[i]];

        // Probabilities are scaled by 100000 and loaded as counts into a DiscreteSS, which then
        // replaces the cluster distribution's statistics.
        for(int i=0; i<clusterCount; i++)
            ss.addValue(i,probs[i]*100000);
        log.debug("adjust cluster- ss: "+ss);
        clusterDistro.setSufficientStats(ss);
        log.debug("new cluster distro: "+clusterDistro);
    }
    private void adjustDataDistros(DataNode[] dataNodes, int[] toRefine, int[] toSplit){
        // dataNodes[v] is paired with variables[v], so variables needs at least as many entries as
        // dataNodes; a node of unknown type is left unchanged.
        for(int v=0; v<dataNodes.length; v++){
            switch(variables[v].getVariableType()){
                case DISCRETE:
                    // copy conditional probability structure from toSplit to toRefine
                    for(int i=0; i<toRefine.length && i<toSplit.length; i++)
                        copyDiscreteParameters(dataNodes[v],variables[v].getCardinality(),
                                               toSplit[i],toRefine[i]);
                    break;
                case CONTINUOUS:
                    // copy plus jitter mean and var
                     for(int i=0; i<toRefine.length && i<toSplit.length; i++)
                        copyContinuousParameters(dataNodes[v], toSplit[i],toRefine[i]);
                    break;
                default:
                    log.error("unknown variable type: "+variables[v].getVariableType()+
                            ", not adjusting");
                    break;
            }
        }
    }
    /**
     * sample count integers from sizeDistro, without replacement.
     * If allowReplacement is set, any remaining slots are then
     * filled by sampling with replacement.
     */
    private int[] sampleDistribution(Distribution sizeDistro, int count, boolean allowReplacement){
        int[] samples=new int[count]; // default to zero

        boolean isNew=false;
        int sampleCount = 0;
        // Makes at most 2*count draws and rejects values already taken, so a distribution with few
        // likely values can leave slots empty: count 3 with draws 2,2,5,2,2,2 yields only [2,5].
        for(int i=0; i<samples.length*2 && sampleCount < samples.length; i++){
            int sample=(int) sizeDistro.getSample();
            isNew=true;
            for(int j=0; j<sampleCount; j++)
                if(samples[j]==sample){
                    isNew=false;
                    break;
                }
            if(isNew)
                samples[sampleCount++]=sample;
        }
        if(allowReplacement){
            if(sampleCount<samples.length)
                log.warn(sampleCount+" samples without replacement, now sampling with replacement");
            // The remaining slots get plain draws, which may repeat earlier values.
            for(int i=sampleCount; i<samples.length;i++)
                samples[i]=(int)sizeDistro.getSample();
            
            return samples;
        }else{
            // The result is trimmed to the distinct values found; with count 1 the first draw is
            // always accepted.
            int[] temp=new int[sampleCount];
            System.arraycopy(samples,0,temp,0,temp.length);
            return temp;
        }
    }

    private Distribution splitableDistribution(Distribution clusterDistro){
        UniVarCPT sizeDistro=new UniVarCPT(clusterCount,0);
        SufficientStatistics ss=new DiscreteSS(clusterCount);

        log.debug("clusterDistro: "+clusterDistro);
        for(int i=0; i<clusterCount; i++){
            double p=clusterDistro.getProbability(i);
            if(p<minClusterProb)
                ss.addValue(i,0); // can't split a dead cluster
            else
                ss.addValue(i,Math.exp(p*sizeBias));
        }
        log.debug("size ss: "+ss);
        sizeDistro.setSufficientStats(ss);
        log.debug("splitable size distro: "+sizeDistro);
        return sizeDistro;
    }
    private Distribution refinableDistribution(Distribution clusterDistro){
        UniVarCPT sizeDistro=new UniVarCPT(clusterCount,0);
        DiscreteSS ss=new DiscreteSS(clusterCount);
        // Dividing by 5 keeps the weights of dead clusters near 1, from exp(0)=1 up to
        // exp(minClusterProb/5), so the choice among them is close to even.
        double bias=5;
        log.debug("clusterDistro: "+clusterDistro);
        for(int i=0; i<clusterCount; i++){
            double p=clusterDistro.getProbability(i);
            if(p>=minClusterProb || !updates.isUpdatable(i))
                ss.addValue(i,0); // can't refine a live cluster, nor one updated too often
            else
                ss.addValue(i,Math.exp(p/bias)); // bias dead clusters a little
        }
        log.debug("size ss: "+ss);
        // A zero sum means no dead cluster is eligible; null tells refinableClusters to refine
        // nothing.
        if(ss.getSum()==0)
            return null;
        sizeDistro.setSufficientStats(ss);
        log.debug("refinable size distro: "+sizeDistro);
        return sizeDistro;
    }
    /**
     * return an array of clusters to be refined.  This is done
     * by sampling from those that have low prob.
     */
    private int[] refinableClusters(Distribution clusterDistro){
        List<Integer> list=new ArrayList<Integer>(clusterCount);
        Distribution sizeDistro=refinableDistribution(clusterDistro);
        int maxCount=1;
        if(sizeDistro==null)
            return new int[0];
        return sampleDistribution(sizeDistro, maxCount, false);    
    }
    /**
     * If either distribution is not a UniVarCPT, an error is logged and nothing changes, not even
     * the structure.
     */
    private void copyDiscreteParameters(DataNode dataNode, int cardinality, int src, int dest){
        if( ! (dataNode.getDistribution(src) instanceof UniVarCPT) ||
            ! (dataNode.getDistribution(dest) instanceof UniVarCPT)){
            log.error("either cluser "+src+" cluster "+dest+" is not UniVarCPT");
            return;
        }
        // The group is copied before the default-group check, so a target joins its source's group
        // even when no parameters are copied.
        copyStructure(dataNode, src,dest);
        if(  dataNode.getStructure().isMember(src,Constants.DEFAULT_GROUP))
            return;
        DiscreteSS ss = new DiscreteSS(cardinality);
        UniVarCPT srcDistro=(UniVarCPT)dataNode.getDistribution(src);
        // Each target count is the source probability plus RandomSource.nextDouble()*0.01, times
        // 10000: 0.3 with a draw of 0.4 gives (0.3+0.004)*10000=3040.
        for(int i=0; i<cardinality; i++){
            double t=RandomSource.nextDouble()*.01;
            ss.addValue(i, (srcDistro.getProbability(i)+t) *10000);
        }
        UniVarCPT destDistro=(UniVarCPT)dataNode.getDistribution(dest);
        destDistro.setSufficientStats(ss);
        if(log.isTraceEnabled() )
            log.trace("src: "+srcDistro+", dest: "+destDistro );
    }
    private void copyContinuousParameters(DataNode dataNode, int src, int dest){
        if( ! (dataNode.getDistribution(src) instanceof Gaussian) ||
            ! (dataNode.getDistribution(dest) instanceof Gaussian)){
            log.error("either cluser "+src+" cluster "+dest+" is not gaussian");
            return;
        }
        copyStructure(dataNode, src,dest);
        if(  dataNode.getStructure().isMember(src,Constants.DEFAULT_GROUP))
            return;

        Gaussian srcDistro=(Gaussian)dataNode.getDistribution(src);
        // The jitter bound is 1 until the variance passes 100000 and then grows with it, for
        // example to 10 at a variance of 1e6, before scaling by nextDouble.
        double t=Math.max(1,srcDistro.getVariance()*.00001);
        t *= RandomSource.nextDouble();
        if(log.isTraceEnabled() )
            log.trace("jittering by "+t);
        Gaussian destDistro=(Gaussian)dataNode.getDistribution(dest);
        // Only the mean is shifted; the variance is copied exactly.
        destDistro.setMean(srcDistro.getMean()+t );
        destDistro.setVariance(srcDistro.getVariance());
         if(log.isTraceEnabled() )
            log.trace("src: "+srcDistro+", dest: "+destDistro);
    }
    /**
     * copy dependency structure for dataNode
     */
    private void copyStructure(DataNode dataNode,int src, int dest){
        Structure struct=dataNode.getStructure();
        // Moves dest into src's group on the Structure object returned by getStructure, then
        // passes that same object back through setDependencies.
        struct.changeGroup(dest,struct.groupOf(src));
        dataNode.setDependencies(struct);
    }

}
