/*
 * Pairs a string key with an integer cluster label and orders such pairs by label first, then by
 * key.
 */
package lanvoro.microarrayClustering;

import org.apache.log4j.Logger;

public class LabeledRecordKey implements Comparable<LabeledRecordKey>{
    String key;
    int cid;
    private static final Logger log = Logger.getLogger(LabeledRecordKey.class);
    public LabeledRecordKey(String key, int cid){
        this.key = key;
        this.cid = cid;
    }

    public String getKey(){
        return key;
    }
    public int getClusterLabel(){
        return cid;
    }

    @Override
    public String toString(){
        return key+"-"+cid;
    }

    /**
     * Example: ("b", 1) sorts before ("a", 2), and ("a", 2) before ("b", 2).
     */
    public int compareTo(LabeledRecordKey o){
        int cidOrder = new Integer(this.cid).compareTo(new Integer(o.cid));
        if(cidOrder == 0){
            return this.key.compareTo(o.key);
        }
        else return cidOrder;
    }
}
