package lanvoro.microarrayClustering.structures;

import org.apache.log4j.Logger;

public
class StructureFactory {
    private static final Logger log = Logger.getLogger(StructureFactory.class);

    /** Create a new instance of a structure, of the same type and size 
     * as s, with its initial group membership.  
     */
    public static
    Structure sameType(Structure s)
    {
        // The result has the constructor's starting membership, not that of s: every cluster
        // relevant, or members spread round-robin over the groups.
        if (s instanceof BinaryStructure)
            return new BinaryStructure(s.numMembers());
        else if (s instanceof MultiGroupStructure)
            return new MultiGroupStructure(s.numMembers(), s.numGroups());
        else{
            // Any other implementation gets null, so callers must check for it.
            log.error("unknown structure type: "+s.getClass());
            return null;
        }
    }
    public static
    Structure copyOf(Structure s)
    {
        if (s instanceof BinaryStructure)
            return new BinaryStructure((BinaryStructure)s);
        else if (s instanceof MultiGroupStructure)
            return new MultiGroupStructure((MultiGroupStructure)s);
        else{
            log.error("unknown structure type: "+s.getClass());
            return null;
        }
    }
} // class StructureFactory
