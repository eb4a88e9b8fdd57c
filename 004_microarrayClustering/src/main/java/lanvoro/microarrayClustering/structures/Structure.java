package lanvoro.microarrayClustering.structures;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/** This class defines the API for defining cluster structures.  
*/
public interface Structure
{
    /** returns true if member is a member of group, false otherwise
     */
    boolean isMember(int member, int group);
    /** returns the group that the given member belongs to.
     */
    int groupOf(int member);
    int[] groupMembers(int group);
    int[] groupNonMembers(int group);
    int groupSize(int group);
    int numGroups();
    int numNonEmptyGroups();
    int numMembers();
    /**
     * This form looks up the member's current group itself; the three-argument form relies on the
     * from the caller passes.
     */
    void changeGroup(int member, int to);
    void changeGroup(int member, int from, int to);
    
    /** Write the given set of structs to the given OutputStream.
     */
    void write(OutputStream os, List<? extends Object> titles, 
      List<Structure> structs)
      throws IOException;
    
}
