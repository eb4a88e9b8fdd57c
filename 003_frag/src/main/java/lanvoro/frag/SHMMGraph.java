/*
 * Builds GraphViz dot text of the links between family sub-profiles and writes either the rendered
 * graph or the dot source to a file. The dot text is generated on the first write call and cached
 * in gv, so later changes to the links or clusterings are not shown. genGraph emits one two-headed
 * edge per link and records, per family index, which sub-profile ids occur. gvClanClusters then
 * walks each clan, maps member names to family indices, and nests a subgraph for each recorded
 * family inside its clan's subgraph. Families whose full name is in dufs are shaded grey.
 */
package lanvoro.frag;

import cern.colt.list.IntArrayList;
import cern.colt.map.OpenIntIntHashMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;

import lanvoro.common.GraphViz;
import lanvoro.libbn.dataSources.Record;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;

import org.apache.log4j.Logger;

/**
 * Write out a GraphViz graphs of links from an {@link SHMM}.
 */
public class SHMMGraph {
    private static final Logger log = Logger.getLogger(SHMMGraph.class);
   
    /**
     * Family indices in this clustering double as indices into the per-family arrays built in
     * genGraph.
     */
    Clustering clustering;
    Clustering clans;
    Set<Link> links;
    /**
     * Checked against full cluster names, not the base names used for nodes.
     */
    Set<String> dufs;
    GraphViz gv = null;

    public SHMMGraph(Clustering clustering, Set<Link> links, Clustering clans, Set<String> dufs){
        this.clustering = clustering;
        this.links = links;
        this.dufs = dufs;
        this.clans = clans;
    }
     
    public void writeGraph(File file){
        // Builds the dot text once and reuses it on later calls.
        if (gv == null)
            genGraph();
        // Renders the cached dot source through GraphViz and writes the image to the file.
        gv.writeGraphToFile(gv.getGraph(gv.getDotSource()), file);
    }

    public void writeSource(File file){
        if (gv == null)
            genGraph();
        BufferedWriter writer = null;
        // Write and close failures are only logged, so the caller gets no signal that the file is
        // missing or partial.
        try{
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(gv.getDotSource());
        }catch(IOException e){
            log.error("could not write dot source to " + file + ": " + e, e);
        }finally{
            try{
                if (writer != null)
                    writer.close();
            }catch(IOException e){
                log.error("falied to close " + file + ": " + e, e);
            }
        }
    }
    private void genGraph(){
        gv = new GraphViz();
        
        // One slot per family index. A slot stays null until some link touches that family, and
        // its map is used as a set of sub-profile ids.
        OpenIntIntHashMap[]shmmClusters = new OpenIntIntHashMap[clustering.size()];
        
        gv.addln(gv.start_graph());
        // concentrate=true lets GraphViz merge parallel edges.
        gv.addln("concentrate=true;");
        for (Link link : links) {
            // Node names are base family name, underscore and sub-profile id, the same scheme
            // gvCluster uses, so edges and cluster members refer to the same nodes.
            gv.addln(gvBiDiLink(link));

            addFamily(link.getSourceFamId(), link.getSourcePid(), shmmClusters);
            addFamily(link.getDestFamId(), link.getDestPid(), shmmClusters);
        }
        // Only families belonging to some clan get a cluster. Other families appear only as edge
        // endpoints.
        gv.addln(gvClanClusters(shmmClusters));
        
        gv.addln(gv.end_graph());
    }
    /**
     * Example: base names famX and famY with pids 3 and 1 give "famX_3 -> famY_1 [dir=both]".
     */
    final String gvBiDiLink(Link link){
        return FragUtils.familyBase(clustering.getCluster(link.getSourceFamId()).getName())
                        + "_" + link.getSourcePid()
                        + " -> "
               + FragUtils.familyBase(clustering.getCluster(link.getDestFamId()).getName())
                        + "_" + link.getDestPid()
                        + " [dir=both]";
    }

    final String gvCluster(int famId, OpenIntIntHashMap map){
        return gvCluster(famId, map, "");
    }

    /**
     * Key order comes from the hash map, not sorted. A single id becomes a plain node, and several
     * ids are labelled by id alone inside a subgraph labelled with the family name.
     */
    final String gvCluster(int famId, OpenIntIntHashMap map, String prefix){
        IntArrayList keys = map.keys();
        String familyName = FragUtils.familyBase(clustering.getCluster(famId).getName());
        boolean isDuf = dufs.contains(clustering.getCluster(famId).getName());
        
        // A family with no recorded ids contributes nothing.
        if (keys.size() == 0)
            return "";
        if (keys.size() == 1)
            return prefix + familyName + "_" + keys.getQuick(0) + " [" +
                    (isDuf ? "color=lightgrey, style=filled, " : "") + "];\n";
        else{
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < keys.size(); i++)
                sb.append(prefix + familyName + "_" + keys.getQuick(i) + " [label=\"" +
                          keys.getQuick(i) + "\"];\n");
            sb.append(prefix + "subgraph \"cluster_" + familyName + "\"  { label=\"" +
                      familyName + "\"; "
                      + (isDuf ? "color=lightgrey; style=filled; " : ""));
            // Lists the member nodes inside the subgraph braces. These entries get no prefix.
            for(int i = 0; i < keys.size(); i++)
                sb.append(familyName + "_" + keys.getQuick(i) + "; ");
            sb.append(prefix + "};\n");
            return sb.toString();
        }
    }

    /**
     * Each clan label reads "name k/n": k counts clan families with at least one linked
     * sub-profile, and n is the clan's size.
     */
    final String gvClanClusters(OpenIntIntHashMap[]shmmClusters){
        StringBuilder sb = new StringBuilder();
    
        for(Cluster clan : clans){
            String clanName = FragUtils.familyBase(clan.getName());
            sb.append("subgraph \"cluster_" + clanName + "\" { \n");
            int numFamilyMembers = 0;
            for(Record member : clan){// for every family in a clan
                // Clan member keys are matched against base family names, not full names.
                Integer famId = getFamilyId(member.getKey().toString());
                // Members with no matching family are skipped, and getFamilyId has already logged
                // them.
                if (famId < 0) // unknown family, already logged
                    continue;
                if (shmmClusters[famId] != null)
                    sb.append( gvCluster(famId, shmmClusters[famId], "\t"));
                if (shmmClusters[famId] != null && shmmClusters[famId].size() != 0)
                    numFamilyMembers++;
            }
            sb.append("\tlabel=\"" + clanName + " " + numFamilyMembers + "/" +
                      clan.size() + "\";\n");
            sb.append("};\n");
        }        
        return sb.toString();
    }

    private void addFamily(int famId, int spid, OpenIntIntHashMap []shmmClusters){
        if (shmmClusters[famId] == null)
            shmmClusters[famId] = new OpenIntIntHashMap();
        // The value is ignored. Putting the same id twice leaves one entry.
        shmmClusters[famId].put(spid, 1);
    }

    /**
     * Linear scan returning the first index whose base name equals the given name. When none
     * matches, it logs a warning (plus every family name at debug level) and returns -1.
     */
    private final int getFamilyId(String name){
        for(int i = 0; i < clustering.size(); i++){
            if (FragUtils.familyBase(clustering.getCluster(i).getName()).equals(name))
                return i;
        }
        log.warn("family not found: " + name);
        if (log.isDebugEnabled()){
            log.debug("possible families: ");
            for(int i = 0; i < clustering.size(); i++)
                log.debug(i + ": " + clustering.getCluster(i).getName());
        }
        return -1;
    }
}
