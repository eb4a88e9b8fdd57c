/*
 * Finds links between clusters of sequences in two passes that share the hits directory. The first
 * pass runs one pool job per cluster that scans that cluster's location sets and writes a gzipped
 * hits file. Each line of that file names an outside sequence and the other clustered family whose
 * domain its profile overlaps. The second pass rereads those files and keeps pairs of families
 * that each list the other. It counts each pair once through an edge matrix shared by all jobs and
 * writes the pairs as a Graphviz graph. Domain coordinates must be loaded with setDomainCoords
 * before the first pass for domain overlap to be checked.
 */
package lanvoro.frag;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lanvoro.common.GraphViz;
import lanvoro.libbn.dataSources.Record;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.parallel.GlobalThreadPool;
import lanvoro.microarrayClustering.testing.HmmTester;

import org.apache.log4j.Logger;

public class CrossLinker implements Serializable {
    static final long serialVersionUID = 8L;
    private static final Logger log = 
            Logger.getLogger(CrossLinker.class);


    Clustering clustering;

    Map<String,Map<String,LocationSet> > allLocations;
    /**
     * Sequence key to the name of the cluster containing it; a sequence found in several clusters
     * keeps the last cluster iterated.
     */
    Map<String,String> seqIndex;
    /**
     * Cluster name to its position in clustering iteration order; used as the row and column in
     * EdgeManager and as the set of families that count as clustered in insideDomain.
     */
    Map<String, Integer> clusterIndex;

    /**
     * Names of families flagged as DUF; in the bidi graph they are filled grey, and a link with
     * exactly one DUF end counts as DUF-to-known.
     */
    Set<String> dufs;

    // location , parse states, domain coord classes
    Map<String,List<FamilyLocation>> domainCoords=null;

    /**
     * Passed with each cluster name to FragUtils.readAllLocations when hits are searched.
     */
    int numBlocks;

    /**
     * locationDir holds the location files and receives bidi.dot; hitDir is its hits subdirectory,
     * with one gzipped hits file per cluster name.
     */
    File locationDir, hitDir;
    Map<String,Hit> links=null;
    
    /**
     * Hits found for one cluster: each other family maps to the sequence names that linked to it,
     * in the order added, with duplicates kept.
     */
    private static final class Hit implements Serializable{
        static final long serialVersionUID = 9L;
        Map<String,List<String> > matches= new HashMap<String, List<String>>();

        public void add(String family, String seqName) {
            List<String> list= matches.get(family);
            if(list==null) {
                list= new LinkedList<String>();
                matches.put(family,list);
            }
            list.add(seqName);
        }
        /**
         * One line per family: the family name, then each sequence name preceded by a tab.
         */
        public String toString()  {
            StringBuilder sb=new StringBuilder();
            for(Map.Entry<String,List<String> > family: matches.entrySet()) {
                sb.append(family.getKey());
                for( String seqName: family.getValue())
                    sb.append("\t"+seqName);
                sb.append("\n");
            }
            return sb.toString();
        }
    }
    /**
     * One domain from the coordinate file: its family name and the two coordinate numbers exactly
     * as read from the file.
     */
    class FamilyLocation {
        String familyName;
        int[] location;
        public FamilyLocation(String familyName, int[] location) {
            this.familyName = familyName;
            this.location = location;
        }
    }
    /**
     * One job's share of the bidi graph: its Graphviz lines, its link count and its DUF-to-known
     * count.
     */
    class BiDiResult {
        String graphFragment;
        int bidiCount, dufToKnown;
        public BiDiResult(String graphFragment, int bidiCount, int dufToKnown) {
            this.graphFragment = graphFragment;
            this.bidiCount = bidiCount;
            this.dufToKnown = dufToKnown;
        }
    }
    /**
     * Symmetric size-by-size record of family pairs already linked, shared by all bidi jobs;
     * memory grows with the square of the cluster count.
     */
    class EdgeManager {
        short[][] edgesSeen;
        Object[][] locks;
        public EdgeManager(int size) {
            edgesSeen = new short[size][size];
            locks = new Object[size][size];
            for(int i=0; i<size; i++) {
                for(int j=0; j<size; j++) {
                    locks[i][j]= new Object();
                }
            }
        }
        /**
         * Both orders share the lock at [min][max], so marking (3,7) and (7,3) both synchronise on
         * locks[3][7]; both cells are set so either order reads as seen.
         */
        public void markEdge(int i,int j) {
            Object lock=( (i<j) ? locks[i][j] : locks[j][i] );
            synchronized(lock) {
                short[] ss= edgesSeen[i];
                edgesSeen[j][i]=1;
                ss[j]=1;
            }
        }
        /**
         * Checks both cells under the same pair lock that markEdge uses.
         */
        public boolean isEdgeSeen(int i, int j) {
            Object lock=( (i<j) ? locks[i][j] : locks[j][i] );
            synchronized(lock) {
                return (edgesSeen[i][j]==1  || edgesSeen[j][i] == 1);
            }
            
        }
    }
    public CrossLinker(File directory, Clustering clustering,File dufFile) {
        this(directory,clustering,1,dufFile);
    }
    /**
     * Creates the hits directory when it is absent, then indexes every record and cluster before
     * reading the DUF names.
     */
    public CrossLinker(File directory, Clustering clustering, int numBlocks,File dufFile) {
        this.clustering=clustering;
        this.numBlocks = numBlocks;
        locationDir=directory;
        hitDir  = new File(locationDir,"hits");
        if(! hitDir.exists())
            hitDir.mkdirs();
        log.info("location dir: "+locationDir);
        log.info("hit dir: "+hitDir); 
        
        log.info("reading cluster members");
        seqIndex=new HashMap<String, String>();
        clusterIndex = new HashMap<String, Integer>();
        int i=0;
        for(Cluster c: clustering) {
            for(Record r: c)
                seqIndex.put(r.getKey().toString(),c.getName());
            clusterIndex.put(c.getName(), i++);
        }
        dufs=FragUtils.readDufs(dufFile);
    }

    /**
     * Must be called before findLinks for domain overlap to be tested; without it insideDomain
     * returns an empty, non-null name for every sequence scoring above 10.
     */
    public void setDomainCoords(File file) {
        domainCoords=parseDomainCoords(file);
    }
    
    /**
     * Full run: writes every cluster's hits file, logs per-family counts from links when present,
     * then builds the bidi graph from the files just written.
     */
    public void findLinks() {
        findLinks(clustering);
        dumpStats();
        findBiDiLinks();
    }
    /**
     * Blocks until every job ends. The futures are discarded, so a job's failure shows only in its
     * own log line, and its hits file may be partial. An interrupt is logged and the method
     * returns.
     */
    public void findLinks(Iterable<Cluster> clusters) {
        Collection< Callable<Hit> > jobs = new ArrayList< Callable<Hit> >(clustering.size());
        for(Cluster cluster:clusters) {
            jobs.add(findHits(cluster));
        }
        try {
            GlobalThreadPool.getPool().invokeAll(jobs);
        } catch (InterruptedException e) {
            log.error("interrupted: "+e,e);
        }
    }

    /**
     * Reruns only the bidi pass, reading hits files already in hitDir.
     */
    public void filterLinks() {
        findBiDiLinks();
    }
    /**
     * Builds the job for one cluster. The filter writes one family-tab-sequence line per location
     * set whose sequence is outside the cluster, scores above 10 and lies inside another clustered
     * family's domain. It returns false for every set. The writer is closed in finally even when
     * reading throws, and the exception is rethrown.
     */
    private Callable<Hit> findHits(final Cluster cluster) {
        return new Callable<Hit>() {
            public Hit call() throws Exception {
                log.info("starting "+cluster.getName());
                final BufferedWriter writer= new BufferedWriter(new OutputStreamWriter(
                            new GZIPOutputStream(new FileOutputStream(new File(hitDir,cluster.getName()+".hits.gz")))));
                FragUtils.LocationFilter locFilter= new FragUtils.LocationFilter() {
                    public boolean accept(LocationSet ls) {
                        if(cluster.contains(ls.getName()))
                            return false;
                        try{
                            if( ls.getScore() > 10 ) {
                                String otherFamilyName=insideDomain(ls,cluster);
                                if(otherFamilyName!=null)
                                    writer.write(otherFamilyName+"\t"+ls.getName()+"\n");
                            }
                        } catch(IOException e) {
                            log.error(cluster.getName()+":  failed to write to file: "+e,e);
                        }
                        return false;
                    }
                };
                try {
                    FragUtils.readAllLocations(locationDir,cluster.getName(),CrossLinker.this.numBlocks,false,locFilter);
                } catch(Exception e) {
                    log.error("error in callable: "+e,e);
                    throw e;
                } finally {
                    writer.close();
                }
                return null;
            }
        };
    }
    /**
     * Results are read in submission order, so the graph lists clusters in clustering order; a job
     * that threw is logged and contributes nothing.
     */
    public void findBiDiLinks() {
        log.info("starting bidi link search");
        GraphViz gv=new GraphViz();
        gv.addln(gv.start_graph());
        int dufCount=0, bidiCount=0, dufToKnown=0;

        // ids of family's seen, to avoid making multiple network edges
        // between the same pair.
        EdgeManager edgeManager=new EdgeManager(clustering.size());
        log.info("----  bi-directional hits ---------------------");
        List<Future<BiDiResult> > answer= new ArrayList<Future<BiDiResult>>(clustering.size());
        int k=0;
        // One job per cluster. Progress is logged every 100 clusters.
        for(Cluster cluster: clustering) {
            answer.add(GlobalThreadPool.getPool().submit(findBiDiLinksJob(cluster, edgeManager)));
            if(k%100==0)
                log.info("k="+k);
            k++;
        }
        // The graph gets each job's links; it is written to bidi.dot in the location directory.
        for(Future<BiDiResult> future: answer) {
            try {
                BiDiResult result=future.get();
                gv.addln(result.graphFragment);
                bidiCount+=result.bidiCount;
                dufToKnown+=result.dufToKnown;
            } catch(Exception e) {
                log.error("bidi job failed: "+e,e);
            }
        }
        gv.addln(gv.end_graph());
        log.info(bidiCount+" bi-directional links, "+dufToKnown+" between a DUF and a known family");
        gv.writeGraphToFile(gv.getDotSource().getBytes(), new File(locationDir,"bidi.dot"));
    }

    /**
     * For cluster A, each family B named in A's hits file has its own file reread. If B's hits
     * name A and the pair is not yet marked, the pair is marked and emitted as one two-way edge,
     * with grey node lines for any DUF end.
     */
    private Callable<BiDiResult> findBiDiLinksJob(final Cluster cluster, final EdgeManager edgeManager) {
        return new Callable<BiDiResult>() {
            public BiDiResult call() throws Exception {
                log.debug("starting bidi search for "+ cluster.getName());
                double overlap=0;
                int dufCount=0, bidiCount=0, dufToKnown=0;
                StringBuilder sb=new StringBuilder();
                String clusterName=cluster.getName();
                Hit topFamilyHit=readHit(clusterName);
                Integer index2=clusterIndex.get(clusterName);
                for(Map.Entry<String,List<String> > hit: topFamilyHit.matches.entrySet()) {
                    // for every family which "topFamily" hits, see if that second family hits
                    // top family. if so, we have bidirectional links.
                    Integer index=clusterIndex.get(hit.getKey());
                    Hit otherFamilyHit=readHit(hit.getKey());
                    if(otherFamilyHit==null) {
                        log.error(hit.getKey()+" not found in links");
                        continue;
                    }
                    if(otherFamilyHit.matches.containsKey(clusterName) && !edgeManager.isEdgeSeen(index,index2)) {
                        edgeManager.markEdge(index, index2);
                        bidiCount++;
                        String d1=(dufs.contains(clusterName))?" DUF ":"";
                        String d2=(dufs.contains(hit.getKey()))?" DUF ":"";
                        if(! d1.equals("") || ! d2.equals(""))
                            dufCount++;
                        // True when exactly one end is a DUF: a DUF A with a known B counts, while
                        // both DUF or neither does not.
                        if((! d1.equals("") && d2.equals("")) || (d1.equals("") && ! d2.equals("")))
                            dufToKnown++;
                        if(! d1.equals("") )
                            sb.append(gvPfam(clusterName)+" [fillcolor=gray70, style=filled]\n");
                        if(! d2.equals("") )
                            sb.append(gvPfam(hit.getKey())+" [fillcolor=gray70, style=filled]\n");

                        sb.append(pfamLink(clusterName,hit.getKey())+"\n");
                        log.info(clusterName+d1+"<->"+d2+hit.getKey());
                    }
                }
                return new BiDiResult(sb.toString(),bidiCount,dufToKnown);
            }
        };
    }
    /**
     * Never returns null. A missing or unreadable file yields an empty or partial Hit, and the
     * first line without exactly two tab fields stops reading, keeping the lines before it.
     */
    private Hit readHit(String familyName) {
        BufferedReader br=null;
        Hit hit = new Hit();
        try  {
            br= new BufferedReader( new InputStreamReader(new GZIPInputStream(new FileInputStream(new File(hitDir,familyName+".hits.gz")))));
            String line;
            while((line=br.readLine())!=null) {
                String[] tokens=line.split("\t");
                if(tokens.length!=2) {
                    log.error("invalid line in "+familyName+":  "+line);
                    break;
                }
                hit.add(tokens[0],tokens[1]);
            }
        } catch(IOException e) {
        } finally {
            try{
                if(br!=null) br.close();
            }catch(IOException e) {
                log.error("failed to close file for "+familyName+": "+e,e);
            }
        }
        return hit;
    }
    /**
     * Two-way Graphviz edge between the two trimmed names.
     */
    private static final String pfamLink(String f1, String f2) {
        return gvPfam(f1)+" -> "+gvPfam(f2)+" [dir=both]";
    }
    /**
     * Drops the last dot and everything after it, so "ABC.7" becomes "ABC"; a name without a dot
     * is unchanged.
     */
    private static final String gvPfam(String s) {
        final int dotIndex=s.lastIndexOf(".");
        if(dotIndex!=-1) return s.substring(0,dotIndex);
        else return s;
    }
    /**
     * Same test the hits filter applies: score above 10 and a domain overlap.
     */
    private boolean isHit(LocationSet ls, Cluster cluster) {
        return (ls.getScore()>10) && (insideDomain(ls,cluster)!=null);
    }
    /**
     * Reports whether kept profile matches appear out of order. Profiles whose third field is
     * -1000 or less are dropped, then the result is true if any start exceeds the next one; starts
     * 5, 40, 30 give true at 40 > 30. Scores below 10 give false, while exactly 10 is still
     * tested.
     */
    private boolean sigReordering(LocationSet ls) {
        if( ls.getScore() < 10 )
            return false;


        int[][] profileLocations= ls.getProfileLocations();
        // filter profiles with no domain sub-matches
        int l=0;
        int[][] temp= new int[profileLocations.length][];
        for(int i=0; i< profileLocations.length;i++)
            if( profileLocations[i][2] > -1000)
                temp[l++]=profileLocations[i];

        // look for rearrainged positions
        for(int i=1; i<l; i++)
            if(temp[i-1][0] > temp[i][0]) {
                return true;
            }
        return false;
    }

    /**
     * Returns the first family, in file order of the sequence's domains, whose domain overlaps a
     * profile match. A profile's end is its start plus its second field minus one, so start 10 and
     * 5 end at 14. The family must differ from the cluster and be clustered. With no coordinates
     * loaded it returns an empty name; for a sequence absent from the coordinates it logs and
     * returns null.
     */
    private String insideDomain(LocationSet ls, Cluster cluster) {
        if(domainCoords==null)
            return "";
        int[][] profileLocations = ls.getProfileLocations();
                
        List<FamilyLocation> locationList=domainCoords.get(ls.getName());
        if(locationList==null){
            log.error("could not find domain coord for seq "+ls.getName()+", cluster "+cluster.getName());
            return null;
        }
        
        // for each domain of this sequence, check to see if the profile
        // overlaps it (i.e. has a hit inside another pfam).
        for(FamilyLocation fl: locationList) {
            final int[] domainCoord=fl.location;
            for(int i=0; i< profileLocations.length;i++){
                if( profileLocations[i][2] > -1000  &&  // filter out profiles with no domain sub-matches
                        ! fl.familyName.equals(cluster.getName()) && // hit is another pfam
                        clusterIndex.containsKey(fl.familyName)) {// hit is to a clustered pfam family
                    final int s=profileLocations[i][0],e = s+profileLocations[i][1]-1;

                    if( HmmTester.overlaps(s,e,domainCoord[0],domainCoord[1])) {
                        return fl.familyName;
                    }

                }
            }
        }
        return  null;

    }

    
    /**
     * Lists only families with at least one hit.
     */
    public String toString() {
        if(links==null)
            return "no links";
        StringBuilder sb=new StringBuilder();
        for(Map.Entry<String,Hit>  entry : links.entrySet())
            if(!entry.getValue().matches.isEmpty())
                sb.append("-----"+entry.getKey()+"---------\n"+entry.getValue());
        return sb.toString();
    }
    /**
     * Logs the number of families hit for each entry; does nothing while links is null.
     */
    private void dumpStats() {
        if(links==null)
            return;
        for(Map.Entry<String,Hit> link: links.entrySet())
            if(link.getValue().matches.size()!= 0)
                log.info(link.getKey()+" num hits: "+link.getValue().matches.size());
    }
    /**
     * Lines are family, sequence, start, end, tab-separated; domains are grouped by sequence in
     * file order, with repeats kept. A line with fewer than four fields is skipped, a non-numeric
     * coordinate throws out of the method, and an IOException is logged and returns what was read
     * so far.
     */
    private Map<String,List<FamilyLocation>> parseDomainCoords(File file) {
        Map<String,List<FamilyLocation>> coords=new HashMap<String, List<FamilyLocation>>();
        String line=null;

        try {
            BufferedReader br=new BufferedReader(new FileReader(file));

            while( (line=br.readLine())!=null ){
                String[] tokens= line.split("\t");
                if(tokens.length<4) {
                    log.error("bad line: "+line);
                    continue;
                }
                List<FamilyLocation> locationList=coords.get(tokens[1]);
                if(locationList==null) {
                    locationList = new LinkedList<FamilyLocation>();
                    coords.put(tokens[1], locationList);
                }
                locationList.add(new FamilyLocation(tokens[0],new int[] {Integer.parseInt(tokens[2]),Integer.parseInt(tokens[3])}));
            }
        } catch (IOException e) {
            log.error("io error: "+e+" line: "+line,e);
        }
        return coords;
    }

    /**
     * Writes links with Java serialization to the named file in locationDir; a failure is only
     * logged.
     */
    private void saveLinks(String filename) {
        File file=new File(locationDir,filename);
        try {
            ObjectOutputStream oos= new ObjectOutputStream( new FileOutputStream(file) );
            oos.writeObject(links);
        } catch (IOException e) {
            log.error("failed to save links: "+e, e);
        }
    }

    /**
     * Returns the deserialized map, or null after logging when reading or class lookup fails. The
     * cast is unchecked, so a file holding other types fails only when its entries are used.
     */
    private Map<String,Hit> loadLinks(File file) {
        Map<String,Hit> temp;
        try {
            ObjectInputStream ois=new ObjectInputStream(new FileInputStream(file));
            temp= (Map<String,Hit> ) ois.readObject();
            return temp;
        } catch (IOException e) {
            log.error("failed to load links: "+e,e);
        } catch (ClassNotFoundException e) {
            log.error("unknown object in serialzed file: "+e,e);
        }
        if(links==null)
                log.error("links is null");
        return null;
    }
}
