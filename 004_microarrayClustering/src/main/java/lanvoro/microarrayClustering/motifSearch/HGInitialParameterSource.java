/*
 * Supplies starting parameters for motif searches from a fixed number of stored sets, each holding
 * per-cluster background distributions and motif strings. Callers register sets with addSet, then
 * call next to claim set indices until it returns -1, and ask getBackground and getObservation
 * about the claimed set. getObservation turns one motif string into a row of per-state
 * distributions, placing the motif between jittered copies of the base distribution. That base
 * distribution comes from setBaseObservationDistro, which must be called before getObservation.
 */
package lanvoro.microarrayClustering.motifSearch;

import lanvoro.libbn.RandomSource;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.UniVarCPT;
import lanvoro.libbn.sufficientStats.DiscreteSS;
import lanvoro.libbn.sufficientStats.SufficientStatistics;
import lanvoro.microarrayClustering.ConsistantAlphabetIndex;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.AlphabetIndex;
import org.biojava.bio.symbol.IllegalSymbolException;

public class HGInitialParameterSource implements InitialParameterSource{
    private static final Logger log = Logger.getLogger(HGInitialParameterSource.class);
    /**
     * Indexed [set][cluster]; only the first setCount slots are ever filled.
     */
    Distribution[][][] backgroundDistros;
    String[][][] motifs;
    /**
     * Starts at -1 so the first call to next hands out set 0.
     */
    int currentSet;
    int setCount;
    final int numStates;
    double[] probs;
    /**
     *
     * @param maxSets -  maximum number of motif and background distribution sets
     *                   to associate the given motifs with.  The actual number
     *                   may be less, as some sets may not have a motif.
     */
    public HGInitialParameterSource(int maxSets, int numStates) {
        this.numStates = numStates;
        backgroundDistros = new Distribution[maxSets][][];
        motifs = new String[maxSets][][];
        currentSet = -1;
        setCount = 0;
    }
    public void setBaseObservationDistro(double[] probs){
        this.probs = probs;
    }
    /**
     * Each call takes the next free slot; once maxSets sets are stored, the next call throws.
     */
    public void addSet(Distribution[][] background,String[][] observations) {
        if(setCount >= motifs.length)
            throw(new IllegalStateException("max number of sets reached: " + motifs.length));
        backgroundDistros[setCount] = background;
        motifs[setCount] = observations;
        setCount += 1;
    }
    /**
     * Synchronized so concurrent callers each claim a distinct set; after the sets run out,
     * currentSet keeps growing and every call returns -1.
     */
    public synchronized int next(){
        currentSet += 1;
        if(currentSet< setCount)
            return currentSet;
        else
            return -1;
    }
    public Distribution[] getBackground(int set,int cluster){
        return backgroundDistros[set][cluster];
    }
    public Distribution[] getObservation(int set,int cluster,int motif){
        Distribution[] distro = new Distribution[numStates];
        AlphabetIndex alphaIndex = new ConsistantAlphabetIndex(DNATools.getDNA());
        String motifStr = motifs[set][cluster][motif];
        double maxBias = 5;
        double bias = 0.5;
        /*
         * distro = [jitter] [motif] [jitter]
         */
        int start = numStates < motifStr.length() ? 0 : (numStates - motifStr.length()) / 2;

        // start centres the motif: with 10 states and a 6-letter motif, start is 2, so states 0-1
        // and 8-9 are jittered and states 2-7 carry the motif. A motif longer than numStates
        // starts at 0 and is cut to numStates letters.
        log.debug("start: " + start + ", numStates: " + numStates + ", motif length: " + motifStr.length());
        int i;
        for(i=0; i< start; i++)
            distro[i] = jitterDistro(probs);
        for(i=start; i < numStates && (i - start) < motifStr.length() ;i ++) {
                try{
                // For example, a draw of 0.4 gives 5*(0.4*0.5+0.5)=3.5, and createCPT then gets
                // 3.5*0.5=1.75 as its prior.
                double val = maxBias * ( (RandomSource.nextDouble() * bias) + (1- bias));
                // A non-DNA character is logged, and this state gets a jitter state's distribution.
                int index = alphaIndex.indexForSymbol(DNATools.forSymbol(motifs[set][cluster][motif].charAt(i - start)));
                // Four values match the DNA alphabet's size, and index picks the value that
                // receives the large count.
                distro[i] = createCPT(4, val * bias, index);
            }catch(IllegalSymbolException e){
                log.error(e,e);
                distro[i] = jitterDistro(probs);
            }

        };
        // i carries on from where the motif loop stopped, so only the states after the motif get
        // jitter.
        for(i=i; i<numStates; i++)
            distro[i] = jitterDistro(probs);

        return distro;
    }
    /**
     * probs must already be set through setBaseObservationDistro. One random entry of a copy is
     * raised by up to 0.1, so the shared array, which other restarts read, keeps its base values.
     */
    private UniVarCPT jitterDistro(double[] probs){
            int index = RandomSource.nextInt(probs.length);
            double value = RandomSource.nextDouble() * 0.1;
            double[] jittered = probs.clone();
            jittered[index] += value;
            return new UniVarCPT(new DiscreteSS(jittered));
    }
    private UniVarCPT createCPT(int numValues,double prior,int bias){
        UniVarCPT cpt = new UniVarCPT(numValues,prior);
        DiscreteSS ss = new DiscreteSS(numValues);
        // The chosen index gets a count of 10 against random counts for every other value.
        for(int i=0;i<numValues;i++)
            if(i == bias)
                ss.addValue(i,10);
            else
                ss.addValue(i,RandomSource.nextDouble());

        if(log.isTraceEnabled())
            log.trace("generated ss: " + ss);
        cpt.setSufficientStats((SufficientStatistics)ss);
        return cpt;
    }
}
