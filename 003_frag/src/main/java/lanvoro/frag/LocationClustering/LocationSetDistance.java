/*
 * Measures how far apart two location sets are by summing, over locations at the same index, the
 * absolute difference of their starts plus the absolute difference of their ends, where an end is
 * start plus length. Sets with different location counts are infinitely far apart.
 */
package lanvoro.frag.LocationClustering;

import lanvoro.frag.LocationSet;
import lanvoro.libbn.distance.Distance;

import org.apache.log4j.Logger;

public class LocationSetDistance implements Distance<LocationSet>{
    private static final Logger log = Logger.getLogger(LocationSetDistance.class);

    public double distance(LocationSet setA, LocationSet setB){
        double diff = 0;
        int[][]locA = setA.getProfileLocations();
        int[][]locB = setB.getProfileLocations();
        
        if (locA.length != locB.length)
            return Double.POSITIVE_INFINITY;

        for(int i = 0; i < locA.length; i++){
            diff += Math.abs(locA[i][0] - locB[i][0]); // start
            // Example: A=[10,5] and B=[12,5] add 2 for the starts and |15-17|=2 for the ends,
            // giving 4.
            diff += Math.abs((locA[i][0] + locA[i][1]) - (locB[i][0] + locB[i][1])); // end
        }
        if (log.isTraceEnabled())
            log.trace("dist: " + diff +
                  "  A: " + setA +
                  ",  B: " + setB);
        return diff;
    }
   
}
