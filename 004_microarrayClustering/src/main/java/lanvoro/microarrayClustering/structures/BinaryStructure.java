/*
 * Represents a clustering as one bit per cluster: a set bit marks a cluster as relevant, and a
 * clear bit puts it in the default state. Through the Structure methods each cluster index i is
 * also a member. A relevant member i forms its own group i+1, while all cleared members share
 * Constants.DEFAULT_GROUP, so there are clusterCount+1 groups. Set-based helpers compare two
 * structures bit by bit, and enumerateAll builds every bit pattern for a given size. write and
 * read convert lists of structures to and from a tab-separated table of 0/1 columns.
 */
package lanvoro.microarrayClustering.structures;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import lanvoro.microarrayClustering.Constants;

import org.apache.log4j.Logger;

public final class BinaryStructure implements Structure{
    private static final Logger log = Logger.getLogger(Structure.class);
    /**
     * Bit i is set when cluster i is relevant; only indices below clusterCount are read by the
     * group methods.
     */
    BitSet labels;
    /**
     * Number of clusters, which is also the number of members; the BitSet itself does not record
     * this length.
     */
    int clusterCount;

    /**
     * Every cluster starts relevant, so each member sits alone in its own group.
     */
    public BinaryStructure(int clusterCount)
    {
        this.clusterCount = clusterCount;
        labels = new BitSet(clusterCount);
        labels.set(0, clusterCount);//set all
    }
    public BinaryStructure(BinaryStructure struct)
    {
        // Clones the bits so later changes to either structure do not affect the other.
        labels = (BitSet)struct.labels.clone();
        clusterCount = struct.clusterCount;
    }
    /**
     * The size is clusters.size()+defaultCount and only the listed indices are set, so clusters
     * [0,2] with defaultCount 2 give 4 clusters, with 0 and 2 relevant and 1 and 3 in the default
     * state.
     */
    public BinaryStructure(List<Integer> clusters, int defaultCount) {
        labels = new BitSet(clusters.size()+defaultCount);
        clusterCount = clusters.size()+defaultCount;
        for (Integer i : clusters)
            labels.set(i);
    }
    // === implement Structure ===
    public boolean isMember(int member, int group)
    {
        // A member is in the default group exactly when its bit is clear, and otherwise only in
        // group member+1; member 2 with its bit set belongs to group 3 and no other.
        if (group == Constants.DEFAULT_GROUP)
            return !isRelevant(member);

        return (isRelevant(member) && member+1 == group);
    }
    public int groupOf(int member)
    {
        if (isRelevant(member))
            return member+1;
        else
            return Constants.DEFAULT_GROUP;
    }
    public int[] groupMembers(int group)
    {
        if (group == Constants.DEFAULT_GROUP)
            return defaultClusters();

        // Group g maps back to member g-1, so a non-default group holds that one member when it is
        // relevant and is empty otherwise.
        if (isRelevant(group-1))
            return new int[] {group-1};
        else
            return new int[] {};
    }
    public int[] groupNonMembers(int group) {
        if (group == Constants.DEFAULT_GROUP)
            return relevantClusters();

        // every member except the one this group stands for; an empty group (its member in the
        // default state) leaves out no member
        int member = group-1;
        // With 4 members and member 1 relevant, the array starts as [0,1,2] and the step below
        // turns it into [0,3,2]; if the member is the last one, 3, the plain [0,1,2] already
        // leaves it out.
        int nonMembers[] = new int[isRelevant(member) ? numMembers()-1 : numMembers()];

        for (int i=0; i < nonMembers.length; i++)
            nonMembers[i] = i;
        // Overwriting the member's own slot with the last index keeps the array one shorter than
        // numMembers without shifting, so the result is not in ascending order.
        if (isRelevant(member) && member != numMembers()-1)
            nonMembers[member] = numMembers()-1;

        return nonMembers;
    }
    public int groupSize(int group) {
        if (group == Constants.DEFAULT_GROUP)
            return getDefaultClusterCount();

        if (isRelevant(group-1))
            return 1;
        else
            return 0;
    }
    public int numGroups()
    {
        return getClusterCount()+1;
    }
    public int numNonEmptyGroups()
    {
        // Counts each relevant cluster plus the default group when any cluster is cleared, which
        // is what getDimension computes.
        return getDimension();
    }
    public int numMembers() {
        return getClusterCount();
    }
    /**
     * Any target other than 0 makes the member relevant and 0 clears it; the target is not checked
     * against member+1.
     */
    public void changeGroup(int member, int to) {
        if (to != 0)
            useCluster(member);
        else
            removeCluster(member);
    }
    public 
    void changeGroup(int member, int from, int to) {
        // Only a move between group 0 and a nonzero group changes the bit; a move between two
        // nonzero groups leaves the structure unchanged.
        if (from == 0 && to != 0)
            useCluster(member);
        else if (from != 0 && to == 0)
            removeCluster(member);
    }
    public static BinaryStructure emptyStructure(int clusterCount)
    {
        BinaryStructure s = new BinaryStructure(clusterCount);
        // Clears the bits the constructor set, so every cluster starts in the default state.
        s.labels.clear(0,clusterCount);
        return s;
    }
    public boolean isRelevant(int i) 
    {
        return labels.get(i);
    }
    /** return the numbers of the clusters that are being used.
     */
    public int[] relevantClusters()
    {
        int[] clusters = new int[getRelevantClusterCount()];
        // nextSetBit walks the set bits in ascending order and returns -1 after the last, so
        // relevant indices are listed from lowest to highest.
        int i = labels.nextSetBit(0);
        int c = 0;
        while( c<clusters.length && i != -1){
            clusters[c] = i;
            i = labels.nextSetBit(i+1);
            c++;
        }
            
        return clusters;
    }
    /** return the numbers of the clusters that are set to the default state.
     */
    public int[] defaultClusters() 
    {
        int[] clusters = new int[getDefaultClusterCount()];
        // nextClearBit never returns -1, so this loop is bounded by getDefaultClusterCount()
        // instead of a sentinel.
        int i = labels.nextClearBit(0);

        for(int c=0; c<clusters.length; c++){
            clusters[c] = i;
            i = labels.nextClearBit(i+1);
        }
            
        return clusters;
    }

    public int getDefaultClusterCount()
    {
        return clusterCount - labels.cardinality();
    }
    public int getRelevantClusterCount()
    {
        return labels.cardinality();
    }
    public int getClusterCount() 
    {
        return clusterCount;
    }
    /** returns the dimension of the matrix this structure represents. 
     * If every cluster is relevant, the dimension is the number of 
     * clusters.  Otherwise, it is the number of relevant clusters plus 
     * one for the default group.
     */
    public int getDimension()
    {
        // For example, 5 clusters with 3 relevant give 3+1 = 4, while 5 of 5 relevant give 5
        // because the default group is empty.
        int numSet = labels.cardinality();
        return numSet + ((numSet==clusterCount)?0:1);
    }
    public void flipCluster(int i)
    {
        labels.flip(i);
    }
    public void useCluster(int i)
    {
        labels.set(i);
    }
    public void removeCluster(int i)
    {
        labels.clear(i);
    }

    public boolean equals(Object o)
    {
        if (this == o)
            return true; 

        if ( ! (o instanceof BinaryStructure))
            return false;

        // Only the bit patterns are compared; clusterCount takes no part in equality.
        return labels.equals(((BinaryStructure)o).labels);
    }

    public double distance(BinaryStructure s) {
        if (s.getClusterCount() != getClusterCount())
            throw new IllegalArgumentException(
              "structures must have the same number of clusters to compute "+
              "their distance");
        
        // The clone keeps this structure unchanged; XOR leaves set only clusters whose state
        // differs, so bits 0,1 against bits 0,2 leave bits 1,2 and a distance of 2.
        BitSet temp = (BitSet)labels.clone();
        temp.xor(s.labels);
        return temp.cardinality();
    }

    /** How many clusters in the trueStruct were missed by this structure.  
     */
    public double falseNegativeCount(BinaryStructure trueStruct)
    {
        // Keeps clusters relevant in trueStruct but not here; for true bits {0,1} and these bits
        // {0,2} the count is 1 (cluster 1).
        BitSet temp = (BitSet)trueStruct.labels.clone();
        temp.andNot(labels);
        return temp.cardinality();
    }
    public double falsePositiveCount(BinaryStructure trueStruct)
    {
        // Keeps clusters relevant here but not in trueStruct; with the same example the count is 1
        // (cluster 2).
        BitSet temp = (BitSet)labels.clone();
        temp.andNot(trueStruct.labels);
        return temp.cardinality();
    }
    /** returns all structures with given number of clusters.
     */
    public static Collection<BinaryStructure> enumerateAll(int size) {
        // Starts from the all-relevant structure and branches on each index from the highest down,
        // so size n yields 2^n structures, the first one all relevant.
        return enumerateAll(size-1, new BinaryStructure(size));
    }
    /* recursive function for enumerateAll 
     */
    private 
    static Collection<BinaryStructure> enumerateAll(
      int index, BinaryStructure root) 
    {
        Collection<BinaryStructure> structs = new LinkedList<BinaryStructure>();
        // At index -1 every bit has been decided, and the structure passed in is added as it is.
        if (index == -1){
            log.trace("adding "+root);
            structs.add(root);
            return structs;
        }
        
        // Recurses first on a copy with this bit unchanged, then flips the bit on root and
        // recurses on a second copy; the copies keep the first branch from seeing the flip. Size 2
        // gives {0,1}, {1}, {0}, {} in that order.
        structs.addAll(enumerateAll(index-1, new BinaryStructure(root)));

        root.flipCluster(index);
        structs.addAll(enumerateAll(index-1, new BinaryStructure(root)));

        return structs;
    }
    public void write(OutputStream os, List<? extends Object> titles, 
      List<Structure> structs)
      throws IOException
    {
        if (structs == null || structs.size() == 0)
            throw new IOException("no data given");
        
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os));

        // Every row uses the first structure's cluster count, and each structure is cast to
        // BinaryStructure to read its bits; titles needs an entry for each structure.
        int clusterCount  = structs.get(0).numMembers();
        out.append("binary");
        for(int i=1; i<=clusterCount; i++)
            out.append("\t"+i);
        out.newLine();
        
        for (int i=0; i<structs.size(); i++){
            out.append(titles.get(i).toString());
            for(int c=0; c< clusterCount ; c++)
                out.append("\t"+(((BinaryStructure)structs.get(i)).labels.get(c)?1:0));
            out.newLine();
        }
        // Closing the writer also closes os.
        out.close();
    }

    public static 
    List<Structure> read(InputStream is) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        List<Structure> structs = new ArrayList<Structure>();
        String[] tokens = in.readLine().split("\t");
        int clusterCount;
        // A header without the label is taken to have one column per cluster, with no label column
        // in front.
        if (tokens[0].equals("binary")){            
            clusterCount = tokens.length-1;
        }else{
            clusterCount = tokens.length;
        }

        String line;
        while ((line = in.readLine()) != null) {
            tokens = line.split("\t");
            // Each row starts all relevant, so clusters with no column in a row stay relevant, and
            // an invalid value is logged and leaves its cluster relevant.
            BinaryStructure s = new BinaryStructure(clusterCount);
            // Column 0 holds the row title and is skipped; column c maps to cluster c-1, and
            // titles are not returned.
            for(int c=1; c<tokens.length; c++){
                int value = Integer.parseInt(tokens[c]);
                if (value == 1)
                    s.useCluster(c-1);
                else if (value == 0)
                    s.removeCluster(c-1);
                else
                    log.error("invalid value in structure file: "+value+
                      ". must be binary");
            } // for c
            structs.add(s);
        } // while line
            
        return structs;
    }
    public String toString()
    {
        return "Stctr("+getDefaultClusterCount()+", "+labels+")";
    }

} // class BinaryStructure
