package lanvoro.frag;

import cern.colt.map.OpenIntIntHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lanvoro.libbn.dataSources.Record;
import lanvoro.microarrayClustering.clusters.Clustering;

import org.apache.log4j.Logger;

/**
 * Gives each sequence and family name a dense int id from a Clustering, records which families
 * each sequence belongs to, and optionally stores one {start,length} domain coordinate per
 * (sequence, family) pair.
 */
public class CoordDataManager {
    private static final Logger log = 
            Logger.getLogger(CoordDataManager.class);

    
    int[][][] domainCoords=null;
    
    /* A table of all the hidden states (i.e. families) for all sequences.
     * The first index is indexed by the seqIndex map.
     */
    //TODO: use short[][]
    int [][] seqFamilies;

    Map<String, Integer> seqIndex, familyIndex;

    private final int numSequences, numFamilies;


    /* This maps each (sequence, family) pair to the position of its domain
     * coordinate in domainCoords[seqId]. It is split over several maps in order
     * to avoid integer overflow problems on seqIndex*numFamilies.
     *
     * Since it seems there is no OpenLongIntHashMap implenetation in colt, the
     * number of maps used is the size of all possible (seq,family) pairings,
     * divided by Integer.MAX_VALUE.  maxMapSize holds the number of keys
     * captured by each map.
     */
    OpenIntIntHashMap[] familyMap=null;
    final int maxMapSize;
    final int numMaps;

    public CoordDataManager(final Clustering clustering) {
        this(clustering,null);
    }
    public CoordDataManager(final Clustering clustering, File domainCoordsFile) {
        numFamilies= clustering.size();
        seqIndex= new HashMap<String,Integer>();
        familyIndex=new HashMap<String,Integer>();
        
        // Sequence ids are handed out in first-seen order across clusters, so a sequence that is
        // in several clusters keeps the id from its first cluster.
        int seqId=0;
        for(int i=0;i<clustering.size();i++){
            for(Record r: clustering.getCluster(i))
                if(! seqIndex.containsKey(r.getKey().toString()))
                    seqIndex.put(r.getKey().toString(),seqId++);
            // A family can be looked up both by its full name and by FragUtils.familyBase of that
            // name. Both keys map to the same cluster position.
            familyIndex.put(clustering.getCluster(i).getName(),i);
            familyIndex.put(FragUtils.familyBase(clustering.getCluster(i).getName()),i);
        }
        numSequences=seqIndex.size();

        // This must run after numSequences is set, because it sizes seqFamilies from it.
        loadSeqFamilyIndex(clustering);

        // For example, 200,000 sequences times 12,000 families is 2.4e9 pairs, which is more than
        // Integer.MAX_VALUE (2,147,483,647), so 2 maps are used.
        numMaps=(int)Math.ceil((double)numFamilies*seqIndex.size()/Integer.MAX_VALUE);
        // Continuing the example, 200,000 / 2 * 12,000 = 1.2e9 keys per map. Each key is stored
        // relative to its map's base, so it always fits in an int.
        maxMapSize=(int)Math.ceil((double)seqIndex.size()/numMaps * numFamilies);
        log.debug("number of sequences: "+numSequences+", numMaps: "+numMaps+", maxMapSize: "+maxMapSize+", max int size: "+Integer.MAX_VALUE);

        // This comes last because parseDomainCoords calls setFamilySubIndex, which needs numMaps
        // and maxMapSize.
        if(domainCoordsFile!=null)
            parseDomainCoords(domainCoordsFile);
    }

    /* convert a Clustering object, which maps families->sequences, to
     * an index which maps sequences->families.
     */
   private void loadSeqFamilyIndex(Clustering clustering) {
        // create seq->family index
        seqFamilies = new int[numSequences][];
        log.debug("building seq -> family mapping");
        // Each sequence's family list follows cluster order, so the ids are ascending. A sequence
        // listed twice in one cluster gets that family twice.
        for(int i=0;i<clustering.size();i++)
            for(Record r: clustering.getCluster(i)) {
                int seqId=getSeqIndex(r.getKey().toString());
                if(seqFamilies[seqId]==null) {
                    seqFamilies[seqId]=new int[1];
                    seqFamilies[seqId][0]=i;
                }
                else
                    seqFamilies[seqId]=addInt(seqFamilies[seqId],i);
            }       
    }

    public int numSequences() {return numSequences;}
    public int numFamilies() {return numFamilies;}
    /**
     * The map is returned as a read-only view, so callers cannot change the id assignment.
     */
    public Map<String,Integer> getSeqIndex(){
        return Collections.unmodifiableMap(seqIndex);}
    public Map<String,Integer> getFamilyIndex(){
        return Collections.unmodifiableMap(familyIndex);}

    /**
     * The internal array is returned as is, not a copy.
     */
    public final int[] getFamilies(int seqId) {return seqFamilies[seqId];}

    /**
     * An unknown name is logged and gives -1. Callers that index arrays with the result need the
     * name to be present.
     */
    public final int getSeqIndex(String seqName){
        Integer tempInt= seqIndex.get(seqName);
        if(tempInt==null){
            log.error("index not found for sequence key "+seqName);
            return -1;
        }
        return tempInt.intValue();
    }
    public final int getFamilyIndex(String famName){
        Integer tempInt= familyIndex.get(famName);
        if(tempInt==null){
            log.error("index not found for family key "+famName);
            return -1;
        }
        return tempInt.intValue();
    }

    /**
     * Each line is tab-separated: family, sequence, start, end. Lines with fewer than four fields
     * are skipped, and so are repeats of a pair, whose first domain is kept. Every named family and
     * sequence must exist in the clustering.
     */
    private void parseDomainCoords(File file) {
        domainCoords	= new int[seqFamilies.length][][];
        short[] famIndecies= new short[seqFamilies.length];
        Set<Long> pairs= new HashSet<Long>();
        String line=null;

        try {
            BufferedReader br=new BufferedReader(new FileReader(file));

            while( (line=br.readLine())!=null ) {
                String[] tokens= line.split("\t");
                if(tokens.length<4) {
                    log.error("bad line: "+line);
                    continue;
                }
                int famId= getFamilyIndex(tokens[0]);
                int seqId= getSeqIndex(tokens[1]);
                // a sequence or family outside the clustering has no slot
                if(famId == -1 || seqId == -1)
                    continue;
                // The end is inclusive, so start 10 and end 20 give a length of 11.
                int start= Integer.parseInt(tokens[2]), length= Integer.parseInt(tokens[3])-start+1;
                // A pair holds one domain: a repeated domain of the family on the sequence is skipped.
                if(!pairs.add((long)seqId*numFamilies+famId)) {
                    log.warn("repeated domain skipped: "+line);
                    continue;
                }

                // Slots are filled in file order. A sequence may have at most as many lines as it
                // has families, because its row is sized to that count. The short counter limits
                // this to 32767.
                if(domainCoords[seqId] == null) {
                    domainCoords[seqId]	= new int[seqFamilies[seqId].length][];
                    famIndecies[seqId]	= 0;
                }

                // This is diagnostic output for one fixed pair. It does not change what is stored.
                if(seqId==103174 && famId==3991) {
                    log.debug("103174  "+famIndecies[103174]+" "+Arrays.toString(seqFamilies[103174]));
                    log.debug("map value: "+getFamilySubIndex(102174,3991));
                    log.debug("setting "+famIndecies[seqId]+" at "+((long)seqId*numFamilies+famId));
                }
                setFamilySubIndex(seqId,famId,famIndecies[seqId]);
                domainCoords[seqId][famIndecies[seqId]] = new int[] {start,length};

                famIndecies[seqId]++;
            }
        } catch (IOException e) {
            // On a read error, the entries parsed so far are kept.
            log.error("io error: "+e+" line: "+line,e);
        }

    }

    /* Return the {start,length} of a domain
     */
    public final int[] getDomainCoord(int seqId, int famId) {
        int subIndex= getFamilySubIndex(seqId,famId);
        return domainCoords[seqId][subIndex];
    }
    
   /**
    * For example, with 12,000 families, seqId 150,000 and famId 5 give key 1,800,000,005. With
    * maxMapSize 1.2e9 this is map 1, local key 600,000,005. Colt returns 0 for an absent key, so
    * an unset pair reads as slot 0. This needs coordinates to have been loaded, because familyMap
    * is created only by the first set.
    */
   public final int getFamilySubIndex(int seqId, int famId) {
        // get the key for the family map
       long mapKey= (long)seqId * numFamilies + (long)famId;

        // find index of family map
       int mapIndex= (int)( (double)mapKey / maxMapSize  );
       
        // get the value from that map.
       return familyMap[mapIndex].get((int)(mapKey-((long)mapIndex*maxMapSize)));
    }

    /* Set the index of the family "sub-table" for the given sequence-family
     * combination.
     */
    final void setFamilySubIndex(int seqId, int famId, int value) {
        // The maps are allocated lazily on the first store.
        if(familyMap==null) {
            familyMap= new OpenIntIntHashMap[numMaps];
            for(int i=0;i<familyMap.length;i++)
                familyMap[i]= new OpenIntIntHashMap();
        }

        long mapKey= (long)seqId * numFamilies + (long)famId;

        int mapIndex= (int)( (double)mapKey / maxMapSize  );
        
        if(seqId==103174 && famId==3991)
            log.debug("mapKey: "+mapKey+", mapIndex: "+mapIndex+", final key: "+(mapKey-((long)mapIndex*maxMapSize)));
        familyMap[mapIndex].put((int)(mapKey-((long)mapIndex*maxMapSize)),value);

    }

    /**
     * Returns a copy of t with i appended.
     */
    private final int[] addInt(int t[], int i) {
	int[] tp= new int[t.length+1];
	System.arraycopy(t,0,tp,0,t.length);
	tp[tp.length-1]=i;
	return tp;
    }

}
