/*
 * Represents a clustering in which every member belongs to one of a fixed number of groups,
 * keeping one bit vector per group over all members. A new structure spreads the members
 * round-robin over the groups. changeGroup moves a member by clearing its bit in the old group and
 * setting it in the new one, which keeps the member in a single group as long as the given from
 * group is its current one. groupOf scans the groups in order, while membership lists are read
 * straight from one group's bits, and write and read turn lists of structures into a tab-separated
 * table of group numbers and back.
 */
package lanvoro.microarrayClustering.structures;

import cern.colt.bitvector.BitVector;
import cern.colt.function.IntProcedure;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public 
class MultiGroupStructure implements Structure {
    private static final Logger log = Logger.getLogger(MultiGroupStructure.class);

    /**
     * Members are numbered 0..memberCount-1 and groups 0..groupCount-1.
     */
    int memberCount;
    int groupCount;
    /**
     * groups[g] has bit m set when member m is in group g; each vector is memberCount bits long.
     */
    BitVector[] groups;

    public MultiGroupStructure(int memberCount, int groupCount)
    {
        this.memberCount = memberCount;
        this.groupCount = groupCount;

        groups = new BitVector[groupCount];
        initMembership();
    }
    public MultiGroupStructure(MultiGroupStructure mgs){    
        memberCount = mgs.memberCount;
        groupCount  = mgs.groupCount;
        groups = new BitVector[groupCount];
        // Copies each vector so the new structure can change without touching mgs.
        for (int i=0; i < groups.length; i++)
            groups[i] = mgs.groups[i].copy();
    }  
    // === Structure methods ===
    public boolean isMember(int member, int group)
    {
        return groups[group].get(member);
    }
    public int groupOf(int member)
    {
        // Returns the lowest-numbered group holding the member, or -1 after logging when no group
        // holds it.
        for(int g=0; g < groups.length; g++)
            if (isMember(member, g))
                return g;

        log.error("member "+member+" is not contained in any group.  ");
        if (log.isInfoEnabled())
            for(int g=0; g < groups.length; g++)
                log.info("group "+g+": "+Arrays.toString(groupMembers(g)));
        return -1;
    }
    public int[] groupMembers(int group)
    {
        return membersInState(group,true);
    }
    public int[] groupNonMembers(int group)
    {
        return membersInState(group,false);
    }
    private int[] membersInState(int group, final boolean state)
    {
        // The array is sized from the group's cardinality before filling, and the callback writes
        // matching indices in ascending order through its own counter; for 5 members with group
        // {0,2,4}, state false gives [1,3].
        final int[] members = new int[state ? groupSize(group) : numMembers()-groupSize(group)];
        groups[group].forEachIndexFromToInState(0,numMembers()-1, state, 
          new IntProcedure() {int i=0; public boolean apply(int m) {members[i++] = m; return true;} });
        log.debug((state?"":"non-")+"members of group "+group+": "+Arrays.toString(members));
        return members;
    }
    public int groupSize(int group)
    {
        return groups[group].cardinality();
    }
    public int numGroups()
    {
        return groupCount;
    }
    public int numNonEmptyGroups()
    {
        int num = 0;
        for(BitVector bv : groups)
            if (bv.cardinality() != 0)
                num++;
        return num;
    }
    public int numMembers()
    {
        return memberCount;
    }
    public void changeGroup(int member, int to)
    {
        // Looks up the current group first, so the member's old bit is cleared before the new one
        // is set.
        changeGroup(member, groupOf(member), to);
    }
    public void changeGroup(int member, int from, int to)
    {
        // from must be the member's current group: clearing an unset bit does nothing, and the
        // member would then also keep its old group. With from equal to to the member stays where
        // it is.
        groups[from].clear(member);
        groups[to].set(member);
    }    
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (! (o instanceof MultiGroupStructure))
            return false;
        MultiGroupStructure mgs = (MultiGroupStructure)o;
        // Structures of different size or group count are unequal before any bits are compared.
        if ((numMembers() != mgs.numMembers()) || (numGroups() != mgs.numGroups()))
            return false;

        for(int g=0; g < numGroups(); g++)
            if (groups[g].equals(mgs.groups[g]) == false)
                return false;
        return true;
    }
    // === end Structure methods ===

    public void write(OutputStream os, List<? extends Object> titles, 
      List<Structure> structs)
      throws IOException
    {
        if (structs == null || structs.size() == 0)
            throw new IOException("no data given");
        
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os));

        int numMembers = structs.get(0).numMembers();
        // Header: the format label, the group count, then member indices from 0; read takes the
        // member count from the columns after the first two.
        out.append("multiclass\t"+structs.get(0).numGroups());
        for(int m=0; m < numMembers; m++)
            out.append("\t"+m);
        out.append("\n");
        
        for (int i=0; i<structs.size(); i++){
            out.append(titles.get(i).toString());
            for(int m=0; m< numMembers ; m++)
                out.append("\t"+structs.get(i).groupOf(m));
            out.newLine();
        }
        out.close();
    }

    public static
    List<Structure> read(InputStream is) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        List<Structure> structs = new ArrayList<Structure>();
        String[] tokens = in.readLine().split("\t");
        if (!tokens[0].equals("multiclass"))
            throw new IOException("this does not look like a multiclass structure file");
        
        int numMembers  = tokens.length-2;
        int numGroups = Integer.parseInt(tokens[1]); 

        String line;
        while ((line = in.readLine()) != null) {
            tokens = line.split("\t");
            // Each row begins from the round-robin layout, and every value moves its member
            // through changeGroup(m, value); members without a column keep their round-robin
            // group, and the title in column 0 is dropped.
            MultiGroupStructure s = new MultiGroupStructure(numMembers, numGroups);
            for(int m=0; m<tokens.length-1; m++){
                int value = Integer.parseInt(tokens[m+1]);
                // A value of numGroups or more ends the whole read with an IOException.
                if (value >= numGroups)
                    throw new IOException(" invalid group value: "+value+", number of groups: "+numGroups);
                s.changeGroup(m, value);
            } // for m
            structs.add(s);
        } // while line
        return structs;
    }
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Stctr(");
        // Lists each member's group separated by commas, e.g. Stctr(0,1,0) for three members.
        for(int m=0; m< numMembers(); m++){
            sb.append(groupOf(m));
            if (m+1 < numMembers())
                sb.append(",");
        }
        sb.append(")");
        return sb.toString();
    }
	/* distributes the members among all of the groups in round-robin order
	 */
    private void initMembership()
	{
		// Member m lands in group m % groupCount: 5 members over 2 groups give group 0 {0,2,4} and
		// group 1 {1,3}.
		for(int g=0; g < groups.length; g++)
			groups[g] = new BitVector(numMembers());

        int g = 0;
		for(int m=0; m < numMembers(); m++){
			groups[g % groups.length].set(m);
            g++;
        }
	}
} // class MultiGroupStructure
