/*
 * Compares each family of a sequence clustering, one sub-profile at a time, against every family
 * of a second clustering by how often their per-sequence locations overlap. It writes one result
 * file per family. The constructor loads both clusterings, the second clustering's locations, the
 * sequence lengths and, when present, a coordinate cache. These fields, along with those set by
 * sample, are read by every job. compare submits one job per family to a shared thread pool; each
 * job reads or randomly generates the family's locations, builds a nine-value score array per
 * sub-profile and family pair, and writes it out. sample switches on sample mode and repeats
 * compare using random locations.
 */
package lanvoro.frag;

import cern.colt.Timer;
import cern.colt.list.DoubleArrayList;
import cern.jet.math.Arithmetic;

import hep.aida.bin.StaticBin1D;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import lanvoro.libbn.RandomSource;
import lanvoro.libbn.dataSources.Record;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.parallel.GlobalThreadPool;

import org.apache.log4j.Logger;

public class PrositeComparision {
    private static final Logger log = Logger.getLogger(PrositeComparision.class);

    /**
     * filter needs the common sequences to exceed half of either family's size, and the overlaps
     * to exceed 95% of the common sequences. overlapFrac is also the fraction used for the subset
     * probabilities.
     */
    private static final double intersectionFrac=0.5, overlapFrac=0.95;

    File rootDir, resultDir, prositeDir,lengthFile;
    Clustering clustering,prositeClustering;
    Map<String, Map<String,LocationSet>> prositeLocations;
    Map<String,Integer> sequenceLengths;
    /**
     * This is filled only by sample and read by getRandomLocations; it is keyed by family name and
     * holds one length per sub-profile.
     */
    Map<String,int[]> shmmLengths=null;
    double fragmentOverlapFrac;
    boolean sampleMode=false;
    int runId;
    /**
     * Both shmmCoords and cdm stay null unless the constructor finds the cache and domain-coords
     * files. A non-null shmmCoords makes readAllLocations use readCachedLocations.
     */
    int[][][][] shmmCoords=null;
    CoordDataManager cdm=null;
    /**
     * When set, these three limit a run to one family, one sub-profile or one second-clustering
     * family; null means all.
     */
    String singlePfamFamily=null;
    Integer singleSubProfile=null;
    String singlePrositeFamily=null;
    int numBlocks;

    public PrositeComparision(String prefix, String tag, String prositeClusterFile,
            String prositeLocationsDir,int numBlocks)
    {
        // This constructor uses a fragment overlap fraction of 0.5.
        this(prefix,tag,prositeClusterFile,prositeLocationsDir,numBlocks,.5);
    }
    public PrositeComparision(String prefix,String tag,String prositeClusterFile,
                              String prositeLocationsDir,int numBlocks,
                              double fragmentOverlapFrac)
    {
        this.numBlocks = numBlocks;
        this.fragmentOverlapFrac=fragmentOverlapFrac;
        rootDir = new File(prefix + ".d");
        resultDir = new File(rootDir,tag);

        lengthFile = new File(rootDir,prefix+".lengths");
        // The fraction goes into the directory name as a whole percent, so runs with different
        // fractions write to separate directories. For example, 0.5 gives sampled-prosite2-o50.
        prositeDir = new File(resultDir,"sampled-prosite2-o" +
                           (int)(fragmentOverlapFrac * 100));
        if(!prositeDir.exists())
            prositeDir.mkdirs();

        log.debug("rootDir: " + rootDir);
        log.debug("resultDir: " + resultDir);
        log.debug("prositeClusterFile: " + prositeClusterFile);
        log.debug("prositeDir: " + prositeDir);

        // Any IOException here is logged and the constructor returns early, leaving the fields
        // from the failing step onward unset; no exception reaches the caller.
        try {
            clustering = new Clustering(new FileInputStream(new File(rootDir,
                                                                     prefix + ".clstr")));
            prositeClustering = new Clustering(new FileInputStream(prositeClusterFile));
            
            prositeLocations = readClusterLocations(new File(prositeLocationsDir),
                                                    prositeClustering);
            readLengths();

            File locationCache = new File(resultDir,"shmm-cache");
            File domainCoords = new File(rootDir,prefix + ".domain-coords");
            if(locationCache.exists() && domainCoords.exists())
            {
                // The cache is loaded only when both files exist, because readCachedLocations
                // needs the coordinate manager's indexes to address it.
                shmmCoords = SHMMLinker.readShmmCoordCache(locationCache);
                cdm = new CoordDataManager(clustering,domainCoords);
            }
        }
        catch(IOException e)
        {
            log.error("could not read some file: " + e,e);

            return;
        }
        log.debug("done reading");

    }
    private void readLengths()
    {
        BufferedReader br=null;
        sequenceLengths = new HashMap<String,Integer>();

        try {
            br = new BufferedReader(new FileReader(lengthFile));

            String line;
            while((line = br.readLine()) != null)
            {
                // Each line is a key and a length separated by a tab, for example seq1<tab>250. A
                // repeated key keeps its last length. Read errors are logged, not thrown, and
                // whatever was read so far is kept.
                String[] tokens = line.split("\t");
                sequenceLengths.put(tokens[0],
                                    Integer.parseInt(tokens[1]));
            }
        } catch (IOException ex) {
            log.error("file error: " + ex,ex);
        } finally{
            if(br != null)
                try {
                    br.close();
                } catch (IOException ex) {
                    log.error("could not close file: " + ex,ex);
                }
        }
    }

    public void testReadTime()
    {
        Timer t = new Timer();
        t.start();
        // Times a read of the last cluster's locations along the same path compareFamily uses
        // outside sample mode.
        readAllLocations(clustering.getCluster(clustering.size()-1));
        t.stop();
        log.debug(t);
    }
    public void sample(int numSamples)
    {
        log.info("generating " + numSamples + " samples");
        sampleMode=true;

        // Sub-profile lengths are read once, before the first sample, and reused by every run.
        shmmLengths = readShmmLengths();
        for(int i=0; i < numSamples; i++)
        {
            // Each sample gets a new runId, which goes into the suffix of its sample file names.
            runId = RandomSource.nextInt(100000);
            log.info("runId: " + runId);
            // invokeAll waits for all jobs, so the samples run one after another.
            compare();
        }
    }
    public void compare()
    {
        Collection<Callable<Object>> jobs = new LinkedList();

        for(final Cluster family:clustering)
        {
            if(singlePfamFamily != null &&
               !family.getName().equals(singlePfamFamily))
                continue;

            // compareFamily only builds the job; nothing runs until invokeAll.
            jobs.add(compareFamily(family));
        }
        
        try {
            // Exceptions thrown inside jobs are held in the returned futures, which are not
            // inspected, so one failed family does not stop the others.
            GlobalThreadPool.getPool().invokeAll(jobs);
        } catch (InterruptedException ex) {
            log.error("jobs interrupted: " + ex,ex);
        }
    }
    private Callable<Object> compareFamily(final Cluster family)
    {
        return new Callable<Object>(){
            public Object call() throws Exception {
                String threadName = Thread.currentThread().getName();
                
                // The worker thread takes the family's name so that log lines show the family; the
                // old name is restored in the finally block below.
                Thread.currentThread().setName(family.getName());
                Timer t = new Timer();
                File outputFile = new File(prositeDir,family.getName() + ".result");
                File doneFile =  new File(prositeDir,family.getName() + ".done");
                // Outside sample mode, a .done file from an earlier run makes the job skip the
                // family, so an interrupted run can be restarted.
                if(!sampleMode && doneFile.exists())
                {
                    log.debug("skipping " + family.getName());
                    return null;
                }

                Map<String, LocationSet> locations;
                try{
                    if(sampleMode)
                    {
                        locations = getRandomLocations(family);
                        // createTempFile puts random characters between the prefix and suffix, so
                        // repeated samples of one family never overwrite each other, for example
                        // fam-<random>_4711.sample.
                        outputFile = File.createTempFile(family.getName() + "-","_"+runId+".sample",prositeDir);
                    }
                    else
                    {
                        t.start();
                        locations = readAllLocations(family);
                        t.stop();
                        log.debug("starting " + family.getName() + ", time to read: " + t);
                    }
                }catch(Exception e){
                    log.error(e,e);
                    throw e;
                }

                // A family with no locations writes nothing and is not marked done; in sample
                // mode, that includes a family with no sub-profile lengths.
                if(locations.size() == 0)
                    return null;
                
                // The sub-profile count comes from whichever entry the map yields first. score
                // checks each member's own count and returns null if that count falls short.
                int numSubProfiles = locations.values().iterator().next().getProfileLocations().length;

                BufferedWriter writer=null;

                try{
                    writer = new BufferedWriter(new FileWriter(outputFile));
                    for(int i=0; i < numSubProfiles; i++)
                    {
                        if(singleSubProfile != null &&
                            i != singleSubProfile)
                                continue;

                        for(Cluster prositeFamily:prositeClustering)
                        {
                            if(singlePrositeFamily != null &&
                               !prositeFamily.getName().equals(singlePrositeFamily))
                                continue;

                            
                            // find score value of this comparison
                            double[] scores = score(family,locations,prositeFamily,i);
                            // Null scores, which mean some member had no location, never reach
                            // filter.
                            if(scores != null && filter(scores))
                            {
                                // Each line holds the family name, a dash, the sub-profile index,
                                // a tab, the second family's name, a tab, then the nine scores in
                                // brackets.
                                writer.append(family.getName() + "-" + i + "\t" + prositeFamily.getName() + "\t"
                                        + Arrays.toString(scores));
                                writer.newLine();
                                log.info(family.getName() + "-" + i + "\t" + prositeFamily.getName() + "\t"
                                        + Arrays.toString(scores));
                            }
                            else {
                                // Rejected and unscorable pairs are recorded only in real runs;
                                // Arrays.toString prints null for an unscorable pair.
                                if(!sampleMode)
                                {
                                    writer.append("FAILED "+family.getName() + "-" + i + "\t" + prositeFamily.getName() + "\t" +
                                                 Arrays.toString(scores));
                                    writer.newLine();
                                }
                            }
                        }
                    }
                    // Marked done only after every comparison was written without an exception, and
                    // only in a real run: a sample run does not stand for the family's results.
                    if(!sampleMode)
                        doneFile.createNewFile();
                }
                catch(IOException e)
                {
                    log.error("failed to write output for family " + family.getName() + ": " + e,e);
                }
                catch(Exception e)
                {
                    log.error("unknown error: " + e,e);
                }
                finally{
                    if(writer != null) writer.close();
                    Thread.currentThread().setName(threadName);
                }
                return null;
            }
        };
    }
    /**
     * Example: family size 10, second family size 8, 6 common and 6 overlaps. 6/10 exceeds 0.5 and
     * 6/6 exceeds 0.95, so the pair passes. With no common sequences, the ratios come out as 0 or
     * NaN in double arithmetic and the pair is rejected.
     */
    final boolean filter(double[] scores)
    {
        return (scores[6] / scores[4] > intersectionFrac ||
                scores[6] / scores[5] > intersectionFrac) &&
               (scores[3] / scores[6] > overlapFrac);
    }
    /**
     * @param family
     * @param locations
     * @param prositeFamily
     * @param subProfile
     * @return  <ul>
     * <li>0 - percent of pfam family that overlaps
     * <li>1 - percent of TL that overlaps
     * <li>2 - percent of common sequences (TL in pfam family) which overlap
     * <li>3 - number of overlaps
     * <li>4 - family.size
     * <li>5 - prositeFamily.size
     * <li>6 - number of common sequences (TL in pfam family)
     * <li>7 - probability of the best subset
     * <li>8 - intersection size of best subset
     * </ul>
     */
    private double[] score(Cluster family, Map<String,LocationSet> locations, Cluster prositeFamily,
                           int subProfile)
    {
        int numOverlaps=0;
        int numPrositesWithMatch=0;
        int familySize = family.size();
        double bestProb=-1;
        DoubleArrayList probList = new DoubleArrayList();
        StaticBin1D probBin = new StaticBin1D();

        for(Record rec: family)
        {
            String key = rec.getKey().toString();
            // Text before the first dot keys the second clustering, so P12345.2 becomes P12345.
            // Lengths and this family's locations use the full key.
            int i = key.indexOf('.');
            String trimmedKey = key;
            if(i != -1)
                    trimmedKey = key.substring(0,i);

            Integer length = sequenceLengths.get(key);
            if(length == null)
                length=400; // default when the sequence length is unknown

            LocationSet pfamLs = locations.get(key);
            // A single member without a location for this sub-profile makes the whole pair
            // unscorable.
            if(pfamLs == null || subProfile >= pfamLs.getProfileLocations().length ||
               pfamLs.getProfileLocations()[subProfile] == null)
            {
                log.error("no location found for pfam key " + key);
                return null;
            }
            LocationSet prositeLs = prositeLocations.get(prositeFamily.getName()).get(trimmedKey);
            if(subProfile >= pfamLs.getProfileLocations().length)
                log.error(family.getName() + " missing subprofile " + subProfile + ", only " +
                        pfamLs.getProfileLocations().length + " given");
            // A member counts as common only if the second family contains its trimmed key and has
            // at least one location for it; only that first location is compared.
            if(prositeFamily.contains(trimmedKey) && prositeLs != null &&
               prositeLs.getProfileLocations().length > 0 )
            {
                numPrositesWithMatch++;
                // An overlap is counted when FragUtils.overlaps accepts the two locations at
                // fragmentOverlapFrac.
                if(FragUtils.overlaps(prositeLs.getProfileLocations()[0],
                                      pfamLs.getProfileLocations()[subProfile],fragmentOverlapFrac))
                    numOverlaps++;

                // Element 1 of the second family's location serves as the fixed length, and
                // element 1 of this sub-profile's location as the variable length. Each common
                // member adds exactly one probability, so probList's size equals
                // numPrositesWithMatch.
                double prob = probFractionalOverlap(length,prositeLs.getProfileLocations()[0][1],
                                          pfamLs.getProfileLocations()[subProfile][1],fragmentOverlapFrac);
                probBin.add(prob);
                probList.add(prob);
            }
        }
        // bestSubSet returns the lowest chance probability over the sorted per-member
        // probabilities, plus the subset size where it occurs; these fill slots 7 and 8.
        double[] t = bestSubSet(numPrositesWithMatch,probList,overlapFrac);
        double totalProb = t[0];
        if(singlePfamFamily != null) {
        log.info(probBin);
        log.info(probList);
        }
        // The zero-size guards report 0 instead of dividing by zero.
        return new double[]{ (familySize==0)?0:numOverlaps / (double)familySize,
                             (prositeFamily.size()==0)?0:numOverlaps / (double)prositeFamily.size(),
                             (numPrositesWithMatch==0)?0:numOverlaps /
                                                        (double)numPrositesWithMatch,
                             numOverlaps, familySize, prositeFamily.size(),numPrositesWithMatch,
                              totalProb,t[1]};
    }

    final double probOverlap(int totalLength,int fixedLength,int varLength)
    {
        // Example: total 100, fixed 20, variable 10 gives 90 positions and an overlap of 10 +
        // min(80, 18) = 28, so the result is 28/90, about 0.31.
        double totalPositions = (totalLength - varLength);
        double overlapPositions = (fixedLength - varLength) +
                                  Math.min(totalLength - fixedLength,
                                        2*varLength -2);
        return overlapPositions / totalPositions;
    }

    final double probFractionalOverlap(int totalLength, int fixedLength, int varLength,
                                        double overlapFraction)
    {
        // Divides the starts of a variable segment that share at least ceil(fraction × shorter
        // length) positions with the fixed one by all starts within the total. Example: 400, 20,
        // 10 and 0.5 give 391 starts and 30 - 2×5 + 1 = 21 overlapping ones, about 0.054. The
        // result is capped at 1.
        double totalPositions = (totalLength - varLength+1);
        double overlapPositions = (fixedLength + varLength) -
                2 * (Math.ceil(overlapFraction * Math.min(fixedLength,varLength))) +1;
        return Math.min(1,overlapPositions /totalPositions);
    }
    /**
     * @param intersectionSize
     * @return p^subSize times the sum from i=subSize to intersectionSize of
     *  (intersectionSize choose i), where p is the largest probability in
     *  probList and subSize is ceil(intersectionSize * fraction)
     */
    final double totalProb(int intersectionSize, DoubleArrayList probList, double fraction)
    {
        int subSize;
        double p;
        // An empty intersection gives 1 without touching the list.
        if(intersectionSize == 0)
            return 1;

        // The sort works in place, so the caller's list is reordered; afterwards the last element
        // is the largest probability.
        probList.sort();
        p = probList.get(probList.size() - 1);
        // Example: 4 common sequences and fraction 0.95 give subSize ceil(3.8) = 4, so b = C(4,4)
        // = 1 and the result is p^4.
        subSize = (int)Math.ceil(intersectionSize * fraction);
        double c = Math.pow(p,subSize);

        Timer t = new Timer();
        log.debug("starting binomial sum from " + subSize + " to " +
                intersectionSize + ", inclusive");
        double b=0;
        t.start();
        for(int i=subSize; i <= intersectionSize; i++)
            b += Arithmetic.binomial(intersectionSize, i);
        t.stop();
        log.debug("done, time: " + t);

        log.debug("intersection size: " + intersectionSize + ", p=" + p + ", fraction=" + fraction);
        log.debug("b=" + b + ", c=" + c + ", result: " + (b * c));
        return b * c;
    }
    /**
     * @param intersectionSize
     * @return the lowest subset probability over the sorted probabilities,
     *  and the subset size it was found at
     */
    private final double[] bestSubSet(int intersectionSize, DoubleArrayList probList,
                                      double fraction)
    {
        // With no common sequences the result is {1, 0}.
        if(intersectionSize == 0)
            return new double[]{1,intersectionSize};

        double bestProb=1;
        double bestIntersectionSize = intersectionSize;
        double currentProb;

        // After the ascending sort, p at step i is the largest of the i+1 smallest probabilities,
        // and it is scored with np = i+1.
        probList.sort();
        for(int i=0; i < probList.size(); i++)
        {
            // calc sum for this p
            currentProb = subSetProb(intersectionSize,i+1,probList.getQuick(i),fraction);
            // compare to previous best
            if(currentProb < bestProb)
            {
                // The strict comparison keeps the smallest subset size on ties. If no step falls
                // below 1, the result is 1 with the full intersection size.
                bestProb = currentProb;
                bestIntersectionSize = i+1;
            }
        }
        log.debug("best prob: " + bestProb + ", source p: " + probList.getQuick((int)bestIntersectionSize-1) +
                ", best intersection size: " + bestIntersectionSize + ", orig size: " + intersectionSize);
        return new double[]{bestProb, bestIntersectionSize};
    }
    /**
     * @param intersectionSize  size of common set
     * @param np    size of actual set for current working p value
     * @param fraction  fixed fraction of the size of the intersection
     * @return sum over subset sizes i of (np choose i) p^i
     */
    private final double subSetProb(int intersectionSize,int np,double p, double fraction )
    {
        double numSubsets=0;
        double result=0;
        // A subset may fall short of np by at most floor((1 - fraction) × intersectionSize)
        // members. Example: intersection 20 and fraction 0.95 allow 1, so np = 3 sums i = 2..3;
        // with p = 0.1, that is 3×0.01 + 0.001 = 0.031.
        int minSubsetSize = (int)(np - Math.floor((1-fraction) * intersectionSize));

        // Math.max keeps the start at 0 when the allowance exceeds np.
        for(int i=Math.max(0,minSubsetSize); i <= np; i++)
        {
            result += Math.exp(Math.log(Arithmetic.binomial(np, i)) +
                            i * Math.log(p));
        }
        return result;
    }
    private Map<String,LocationSet> getRandomLocations(Cluster family)
    {
        Map<String,LocationSet> locations = new HashMap<String, LocationSet>();

        int[] profileLengths = shmmLengths.get(family.getName());
        // A family without a .shmm-locations file yields an empty map, so its comparison writes
        // nothing.
        if(profileLengths == null)
            return locations;
        
        for(Record rec:family)
        {
            // Each member gets a random location set built from the family's sub-profile lengths,
            // keyed by its full record key, the same way real locations are keyed.
            LocationSet ls = FragUtils.genRandomLocationSet(profileLengths);
            ls.setName(rec.getKey().toString());
            locations.put(ls.getName(), ls);
        }
        return locations;
    }
     private Map<String,int[]> readShmmLengths()
    {
        Map<String,int[]> tempLengths = new HashMap<String,int[]>();
        // The try is the loop body, so a missing or unreadable file is logged and only that family
        // is left out.
        for(Cluster family:clustering)
        try {
            // <family>.shmm-locations as --cut writes it: one line "k start length" per
            // sub-profile. For example, "0 1 10" and "1 21 10" give {10, 10}.
            File lengthsFile = new File(resultDir,family.getName() + ".shmm-locations");
            List<String> lines = Files.readAllLines(lengthsFile.toPath());
            int[] lengths = new int[lines.size()];
            for(int i = 0; i < lengths.length;i++)
                lengths[i] = Integer.parseInt(lines.get(i).split("\\s+")[2]);
            tempLengths.put(family.getName(),lengths);
        } catch (IOException ex) {
            log.error(ex,ex);
        }
        return tempLengths;
    }

    private Map<String, LocationSet> readAllLocations(final Cluster family)
    {
        // When the cache is loaded, locations come from memory instead of the per-block files.
        if(shmmCoords != null)
            return readCachedLocations(family);

        return FragUtils.readAllLocations(resultDir,family.getName(),
                                          numBlocks,
                                          true,
                                          new FragUtils.LocationFilter(){
            public boolean accept(LocationSet ls) {
                // Only location sets whose name is a member of the family are kept.
                return family.contains(ls.getName());
            } });
    }
    private Map<String,LocationSet> readCachedLocations(Cluster family)
    {
        log.debug("using cached locations for " + family.getName());
        Map<String,LocationSet> locations = new HashMap<String,LocationSet>();
        // The family index, together with each sequence index, picks which of that sequence's
        // cached coordinate sets belongs to this family.
        int famId = cdm.getFamilyIndex(family.getName());
        for(Record rec:family)
        {
            int seqId = cdm.getSeqIndex(rec.getKey().toString());
            LocationSet ls;
            // A sequence with no cached coordinates gets one missing (null) location.
            if(shmmCoords[seqId] == null)
                ls = new LocationSet(0,new int[][]{null});
            else
                ls =  new LocationSet(0,shmmCoords[seqId][cdm.getFamilySubIndex(seqId,famId)]);

            // Each set has score 0 and is keyed by the full record key, which is how score looks
            // it up.
            locations.put(rec.getKey().toString(),ls);
        }
        return locations;
    }
    private static Map<String,LocationSet> readAllLocations(File resultDir, Cluster family,
            int numBlocks, boolean excludeScore)
    {
        Map<String, LocationSet> allLocations = new HashMap();
        String familyName = family.getName();

        for(int i=0; i < numBlocks; i++)
        {
            // Block files follow the pattern b<i>/locations/<family>-b<i>.locations.gz, so
            // numBlocks 2 reads b0 and b1. A key found in several blocks keeps the last block's
            // set.
            Map<String,LocationSet> temp = readLocations3(new File(resultDir,
                "b" + i + "/locations/" + familyName + "-b"+ i +".locations.gz"), excludeScore,
                    family);
            allLocations.putAll(temp);
        }

        return allLocations;
    }
    private static Map<String,LocationSet> readLocations3(File file, boolean excludeScore, Cluster cluster)
    {
        Map<String,LocationSet> locations = new HashMap();
        BufferedReader in=null;

        try {
            // Gzip is chosen from the file name alone.
            if(file.getName().endsWith(".gz"))
                in = new BufferedReader(new InputStreamReader(
                                        new GZIPInputStream(new FileInputStream(file))));
            else
                in = new BufferedReader(new FileReader(file));

            LocationSet ls;
            while(true)
            {
                ls = new LocationSet();
                // read returns false at the end of input, which ends the loop.
                if(!ls.read(in, excludeScore))
                    break;
                // Sets for sequences outside the cluster are read and then dropped.
                if(cluster.contains(ls.getName()))
                    locations.put(ls.getName(),ls);
            }
        } catch (IOException e) {
            log.error("could not read locations: " + e + " filename: " + file,e);
            // On a read error the result is null rather than a partial map.
            return null;
        }finally{
            try {
                if(in != null)
                    in.close();
            } catch (IOException e1) {
                log.error("could not close " + file + ":  " + e1,e1);
            }
        }
        return locations;
    }
    private static Map<String, Map<String, LocationSet>> readClusterLocations(File dir, Clustering clusters)
    {
        Map<String, Map<String,LocationSet>> clusterLocations = new HashMap();

        for(Cluster family:clusters)
        {
            // Each family's locations come from a file named after the family inside dir. The
            // outer map is keyed by family name, which score uses to look them up.
            Map<String, LocationSet> familyLocations = FragUtils.readLocations2(
                    new File(dir,family.getName()),true);
            log.trace("read family " + family.getName() + ", members: " + familyLocations.size());
            clusterLocations.put(family.getName(), familyLocations);
        }
        log.debug("number of families: " + clusterLocations.size());
        return clusterLocations;
    }
}
