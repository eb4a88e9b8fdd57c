/*
 * write passes a list to the first structure's own write, read looks at the start of the stream to
 * choose the reader for BinaryStructure or MultiGroupStructure, and randomBinaryStructure builds a
 * BinaryStructure with randomly cleared clusters.
 */
package lanvoro.microarrayClustering.structures;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import lanvoro.libbn.RandomSource;

import org.apache.log4j.Logger;

/** This class contains general methods that apply to all structure types.  This is usually just for reading and writting to streams, and for creating random structures.
 */
public
class StructureUtils {
    private static final Logger log = Logger.getLogger(StructureUtils.class);

    public static 
    void write(OutputStream os, List<? extends Object> titles, List<Structure> structs) throws IOException
    {
        if (structs == null || structs.size() == 0)
            throw new IOException("no data given");
        else
            structs.get(0).write(os, titles, structs);//the type of the first structure decides the output format
    }

    public static
    List<Structure> read(InputStream is) throws IOException
    {
        // The buffered stream supports mark and reset, so the six peeked bytes are read again by
        // the chosen reader and its header line stays whole.
        BufferedInputStream bis = new BufferedInputStream(is);
        byte[] buf = new byte[6];
        bis.mark(buf.length);
        bis.read(buf);
        bis.reset();
        String label = new String(buf);
        log.debug("structure lable: "+label);

        if (label==null || label.equals("")){
            log.warn("bad structure file");
            return null;
        }
        else if ("binary".startsWith(label))
            return BinaryStructure.read(bis);
        else if ("multiclass".startsWith(label))
            return MultiGroupStructure.read(bis);
        else{
            // Without a known label, the binary reader counts every header column as a cluster.
            log.warn("no structure format specified, guessing binary");
            return BinaryStructure.read(bis);
        }
    }
    public static 
    BinaryStructure randomBinaryStructure(int size)
    {
        // Starts with all clusters relevant and clears cluster i whenever RandomSource.nextInt(2)
        // returns a value below 1.
        BinaryStructure s = new BinaryStructure(size);
        for(int i=0; i < size; i++)
            if (RandomSource.nextInt(2) < 1) 
                s.removeCluster(i);
        
        return s;
    }
}
