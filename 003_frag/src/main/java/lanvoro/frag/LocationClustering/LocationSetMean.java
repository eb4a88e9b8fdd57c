/*
 * Combines a collection of location sets into one representative set in one of two ways. mean
 * averages each location's start and length, and mean2 takes the smallest interval covering every
 * set's location at that index. Both size the result from the first set's location count and pair
 * locations by position, so every set is expected to have that same count. Both return null for an
 * empty collection, and otherwise return a set scored negative infinity.
 */
package lanvoro.frag.LocationClustering;

import java.util.Arrays;
import java.util.Collection;

import lanvoro.frag.LocationSet;
import lanvoro.libbn.Mean;

import org.apache.log4j.Logger;

public class LocationSetMean implements Mean<LocationSet>{
    private static final Logger log = Logger.getLogger(LocationSetMean.class);


    public LocationSet mean(Collection<LocationSet> values){
        if (values.size() == 0){
            // can not find mean of list with no values
            log.debug(" no values given, returning null LocationSet");
            return null;
        }
        // Rows stay null until the first set fills them, so the size here fixes how many locations
        // the result has.
        int[][]avgLocations = new int [values.iterator().next().getProfileLocations().length][];
        for(LocationSet ls : values){
            if (log.isTraceEnabled())
                log.trace(ls);
            int i = 0;
            for(int[]location : ls.getProfileLocations()){
                // The first set's arrays are cloned, so the sums below never modify the input
                // sets.
                if (avgLocations[i] == null)
                    avgLocations[i] = location.clone();
                else{
                    avgLocations[i][0] += location[0];
                    avgLocations[i][1] += location[1];
                }               
                i++;
            }
        }

        for(int j = 0; j < avgLocations.length; j++){
            // Only the first two entries are summed and divided. Any further entry, such as the
            // scaled score the scorers add, keeps the first set's value. Integer division
            // truncates: starts 10 and 13 from two sets average to 23/2=11.
            avgLocations[j][0] /= values.size(); // average of start
            avgLocations[j][1] /= values.size(); // average of length
        }
        if (log.isTraceEnabled())
            log.trace("average: " + Arrays.deepToString(avgLocations));
        return new LocationSet(Double.NEGATIVE_INFINITY, avgLocations);
    }
    public LocationSet mean2(Collection<LocationSet> values){
        if (values.size() == 0){
            // can not find mean of list with no values
            log.debug(" no values given, returning null LocationSet");
            return null;
        }
        int[][]unionLocations = new int [values.iterator().next().getProfileLocations().length][];
        for(LocationSet ls : values){
            if (log.isTraceEnabled())
                log.trace(ls);
            int i = 0;
            for(int[]location : ls.getProfileLocations()){
                // Example union: [10,5] (end 15) with [8,4] (end 12) moves the start to 8 and
                // grows the length to 7, keeping end 15. Then [14,6] (end 20) sets the length to
                // 20-8=12.
                if (unionLocations[i] == null)
                    unionLocations[i] = location.clone();
                else{                    
                    // calculate union
                    if (unionLocations[i][0] > location[0]){
                        // the length grows by the shift, so the old end stays
                        unionLocations[i][1] += unionLocations[i][0] - location[0];
                        unionLocations[i][0] = location[0]; // new start
                    }
                    
                    // new length, base on full length
                    if (unionLocations[i][0] + unionLocations[i][1] <
                        location[0] + location[1])                        
                        unionLocations[i][1] = (location[0] + location[1]) -
                                unionLocations[i][0];
                }               
                i++;
            }
        }
        if (log.isTraceEnabled())
            log.trace("union: " + Arrays.deepToString(unionLocations));
        return new LocationSet(Double.NEGATIVE_INFINITY, unionLocations);
    }
}
