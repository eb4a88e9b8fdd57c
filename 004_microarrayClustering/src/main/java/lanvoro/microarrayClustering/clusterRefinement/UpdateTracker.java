package lanvoro.microarrayClustering.clusterRefinement;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * track how many times, not how often a collection of something is updated.
 *
 * Use this class as a wrapper around some kind of index,
  * so that one can track how many times an element has been
  * updated/selected/etc, and limit how often something can
  * be updated, to force rotation elsewhere.
 */
public class UpdateTracker {
    private static final Logger log=Logger.getLogger(UpdateTracker.class);
    int[] updateCounts;
    /**
     * -1 means nothing has been updated yet, so every index starts out updatable.
     */
    int lastUpdated=-1;
    int maxUpdates;
    public UpdateTracker(int size, int maxUpdates){
        this.maxUpdates=maxUpdates;
        updateCounts=new int[size];
        Arrays.fill(updateCounts, 0);
    }
    /**
     * mark that this index has been updated.
     */
    public void setUpdated(int i){
        // An index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
        updateCounts[i]++;
        lastUpdated=i;
    }
    /**
     * check if i can be updated in next iteration
     */
    public boolean isUpdatable(int i){
        // An index can't be chosen twice in a row, and never again once it reaches maxUpdates.
        return (i != lastUpdated && updateCounts[i]<maxUpdates);
    }
}
