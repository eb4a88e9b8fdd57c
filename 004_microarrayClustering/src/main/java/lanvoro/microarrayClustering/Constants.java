package lanvoro.microarrayClustering;

/**
 * Holds shared constant values only; it is never instantiated for state.
 */
public class Constants {
    /**
     * This is the group number to use for tracking data that is in the
     * same cluster as the current dataNode
     */
    public static final int DEFAULT_GROUP = 0;
}
