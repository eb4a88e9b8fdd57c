/*
 * Reports and scores a clustering result against a known truth. The display and write methods turn
 * a LearnerResult into a learned Clustering through MapClusteringMethod, then log or save it next
 * to the real clustering and structures. Learned cluster numbers need not match real ones, so
 * findClusterMapping tries every permutation of cluster labels. For each one it relabels the
 * learned structures with translateStructure and keeps the permutation with the lowest
 * generalStructureDist. The remaining static helpers compute edge error rates for binary
 * structures and the per-cluster spread of Gaussian distributions.
 */
package lanvoro.microarrayClustering;

import hep.aida.bin.StaticBin1D;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lanvoro.common.LogIndentor;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.libbn.structures.DataSet;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.clusters.MapClusteringMethod;
import lanvoro.microarrayClustering.dataSources.KnownDataSource;
import lanvoro.microarrayClustering.learner.LearnerResult;
import lanvoro.microarrayClustering.structures.BinaryStructure;
import lanvoro.microarrayClustering.structures.Structure;
import lanvoro.microarrayClustering.structures.StructureFactory;
import lanvoro.microarrayClustering.structures.StructureUtils;

import org.apache.log4j.Logger;

public class Analyzer{
    private static final Logger log =
            Logger.getLogger(Analyzer.class);

    /**
     * Holds one candidate relabeling and its two error parts, and score is their sum. The mapping
     * is copied because the recursive search keeps permuting the array it passes in.
     */
    public static class MappingScore{
        double score;
        double pm;
        double pf;
        int[] mapping;
        public MappingScore(double pm, double pf, int[] mapping){
            this.pm =pm;
            this.pf = pf;
            this.score = pm +pf;
            this.mapping = new int[mapping.length];
            System.arraycopy(mapping, 0, this.mapping,0, mapping.length);
        }
        public double getPercentMissing(){ return pm; }
        public double getPercentFalse(){ return pf; }
        public String toString(){return score + "";}
    }

    public static void displayResults(LearnerResult result,KnownDataSource source){
        displayResults(result, source.getData(), source.getStructure(), source.getClustering());
    }


    public static void displayResults(LearnerResult result, DataSet data,
            List<Structure> realStructure,
            Clustering real){

        Clustering learned = new MapClusteringMethod().buildClustering(data, result);
        List<Structure> learnedStructure = result.getStructure();

        log.info(result.toString());
        log.info("");

        // Real structures are logged here only when the mapping search below is skipped (ten or
        // more clusters, or no real structures); otherwise they are printed next to the translated
        // ones.
        if(result.getClusterCount() >= 10|| realStructure == null)
            log.info("real structures: " + realStructure);
        log.info("real clustering: \n" + real);
        log.info("learned clustering: \n" + learned);

        log.info("active set motifs: " + Arrays.toString( result.getMotifs()));

        // The clustering distance is only computed for data sets of at most 5000 items.
        if( data.size() <= 5000)
            log.info("distance: " + real.distance(learned));

        // The search scores clusterCount! mappings, so it is limited to fewer than ten clusters;
        // nine clusters already means 362880 mappings.
        if(result.getClusterCount() <10 && realStructure != null){
            MappingScore score =
                    findClusterMapping(result.getClusterCount(),realStructure, learnedStructure);
            log.info("structure diff: " + score.pm + " mapping: " + Arrays.toString(score.mapping));
            log.info("real structures: " + realStructure);
            log.info("translated:      " + translateStructure(score.mapping, learnedStructure));
        }
    }
    public static void writeResults(String filePrefix, LearnerResult result, DataSet data)
            throws IOException{
        new MapClusteringMethod().buildClustering(data, result).write(
                new FileOutputStream(filePrefix + "-learned.clstr"));
        result.write( filePrefix  );
    }
    /**
     * Writes the real and learned clusterings, the result files and the real structures, all named
     * from filePrefix. Only a failure while writing the real structure file is logged and
     * swallowed; other IOExceptions propagate.
     */
    public static void writeResults(String filePrefix,
            LearnerResult result,
            KnownDataSource source)
            throws IOException{
        source.getClustering().write( new FileOutputStream(filePrefix + "-real.clstr"));
        new MapClusteringMethod().buildClustering(source.getData(), result).write(
                new FileOutputStream(filePrefix + "-learned.clstr"));
        result.write( filePrefix );
        try{
            StructureUtils.write( new FileOutputStream(filePrefix + "-real.stctr"),
                    source.getData().getVariables(),
                    source.getStructure() );
        }catch(IOException e) { log.error(e.getMessage()); }
    }

    /**
     * Starts the permutation search from the identity mapping, where learned cluster i maps to i;
     * with 3 clusters, for example, it evaluates 3! = 6 mappings.
     */
    public static MappingScore findClusterMapping(int clusterCount,
            List<Structure> realStruct,
            List<Structure> learnedStruct){
        int[] mapping = new int[ clusterCount];
        for(int i=0; i<mapping.length;i++)
            mapping[i] = i;
        MappingScore score = findClusterMapping(0,mapping,realStruct,learnedStruct);
        return score;
    }

    /**
     * Builds permutations by swapping: positions before pos are fixed, each later value is swapped
     * into pos in turn and the recursion fills the rest. When pos reaches the array length, the
     * full mapping is scored.
     */
    private static MappingScore findClusterMapping(int pos,int[] mapping,
            List<Structure> realStruct,
            List<Structure> learnedStruct){
        if(pos == mapping.length){
            log.debug(Arrays.toString(mapping));
            double[] score = scoreMapping(  mapping,realStruct,learnedStruct );
            return new MappingScore(score[0], score[1], mapping);
        }

        MappingScore best = null;
        LogIndentor.addIndent();
        for(int i = pos; i < mapping.length; i++){
            //swap two cluster numbers
            int temp = mapping[pos];
            mapping[pos] = mapping[i];
            mapping[i] = temp;

            MappingScore  current = findClusterMapping(pos+1,mapping,realStruct,learnedStruct);
            // Only a strictly lower score replaces best, so among equal scores the first
            // permutation visited wins.
            if( best == null || current.score < best.score ){
                log.debug("found new best: " + current.score + ", previous score: " + best );
                best = current;
            }

            //swap two cluster numbers back
            temp = mapping[i];
            mapping[i] = mapping[pos];
            mapping[pos] = temp;
        }
        LogIndentor.removeIndent();
        return best;
    }

    /**
     * Translates the foreign structures through the mapping and measures them against the native
     * ones. The false part is fixed at 0, so the pair is {distance, 0} and a MappingScore's score
     * equals the distance.
     */
    private static double[] scoreMapping(int[] mapping,
            List<Structure> nativeStruct,
            List<Structure> foreignStruct){
        double score = 0;
        List<Structure> translatedStruct = translateStructure(mapping,foreignStruct  );

        double pm = Analyzer.generalStructureDist(nativeStruct,translatedStruct);
        double pf = 0;

        score = pm+pf;
        log.debug("pm: " + pm + ", pf: " + pf + ", score: " + score);
        return new double[]{pm,pf};
    }

    /**
     * Builds a new structure of the same type for each foreign one and re-enters every member as
     * mapping[m] while keeping its group number g. The mapping is indexed by member number, so
     * each member index must be below its length.
     */
    private static List<Structure> translateStructure(int[] mapping, List<Structure> foreignStruct){
        List<Structure> translatedStruct = new ArrayList<Structure>( foreignStruct.size());
        log.trace("translating with mapping " + Arrays.toString(mapping));
        for(Structure s : foreignStruct){
            Structure struct = StructureFactory.sameType(s);
            log.trace("orig struct: " + s );

            for(int g = 0; g< s.numGroups(); g++){
                int[] members = s.groupMembers(g);
                for(Integer m : members)
                    struct.changeGroup(mapping[m], g);
            }

            log.trace("translated:  " + struct);
            translatedStruct.add(struct);
        }
        return translatedStruct;
    }

    public static double structuresDist(List<Structure> structs1, List<Structure> structs2){
         throw new UnsupportedOperationException();
    }
    /**
     * Sums the per-position distances of two structure lists of equal length; lists of different
     * length throw IllegalArgumentException.
     */
    public static double generalStructureDist(List<Structure> s1, List<Structure> s2){
        if(s1.size() != s2.size()) throw new IllegalArgumentException("strucure list sizes don't match: " + s1.size() + ", " + s2.size());
        double score = 0;
        for(int i=0; i< s1.size(); i++){
            double t = generalStructureDist(s1.get(i), s2.get(i));
            score += t;
        }
        return score;
    }

    /**
     * Counts ordered member pairs (m1, m2) where the two structures disagree on whether m2 is a
     * member of the group that holds m1. The member count is taken from s1 alone, so s2 must have
     * at least as many members.
     */
    public static double generalStructureDist(Structure s1, Structure s2){
        double score = 0;
        int numMembers = s1.numMembers();
        for(int m1 = 0; m1 <numMembers ; m1++){
            for(int m2 = 0; m2 < numMembers ; m2++){
                int g1 = s1.groupOf(m1);
                int g2 = s2.groupOf(m1);

                if( (s1.isMember(m2, g1) && !s2.isMember(m2, g2)) ||
                        (!s1.isMember(m2, g1) && s2.isMember(m2, g2))){
                    score ++;
            }}}
        return score;
    }
    /**
     * Divides the total false negatives of the learned structures by the total relevant cluster
     * count of the real ones. Every structure must be a BinaryStructure, and a zero denominator
     * yields NaN or Infinity.
     */
    public static double percentMissed(List<Structure> realStructs, List<Structure> structs){
        double falseNegCount = 0;
        double numTrueEdges = 0;
        for(int i=0; i< realStructs.size(); i++){
            falseNegCount += ((BinaryStructure)structs.get(i)).falseNegativeCount( (BinaryStructure)realStructs.get(i) );
            numTrueEdges += ((BinaryStructure)realStructs.get(i)).getRelevantClusterCount();
        }
        return falseNegCount / numTrueEdges;
    }
    /**
     * Works like percentMissed but counts false positives and divides by the learned structures'
     * relevant cluster count.
     */
    public static double percentFalse(List<Structure> realStructs, List<Structure> structs){
        double falsePosCount = 0.0;
        double numLearnedEdges = 0.0;
        for(int i=0; i< realStructs.size(); i++){
            falsePosCount += ((BinaryStructure)structs.get(i)).falsePositiveCount( (BinaryStructure)realStructs.get(i) );
            numLearnedEdges += ((BinaryStructure)structs.get(i)).getRelevantClusterCount();
        }
        return falsePosCount / numLearnedEdges;
    }

    /**
     * Returns one bin per cluster holding the square root of the variance of that cluster's
     * distribution for each variable whose distribution is Gaussian. Other distribution types are
     * skipped, so a bin can stay empty.
     */
    public static StaticBin1D[] clusterVarienceStats(LearnerResult distros){
        DataDistributionSet[] dataDistros = distros.getDataDistros();
        StaticBin1D[] bins = new StaticBin1D[ distros.getClusterCount() ];
        for(int c=0; c<distros.getClusterCount();c++){
            bins[c] = new StaticBin1D();
            for(int v=0;v < dataDistros.length; v++){
                Distribution distro = dataDistros[v].getDistributions()[c];
                if(distro instanceof Gaussian){
                    bins[c].add( Math.sqrt( ((Gaussian)distro).getVariance() ));
                }
            }
        }
        return bins;
    }

}
