/*
 * Splits an HMM profile into conserved segments and reports where a sequence aligns within each
 * segment. getSubProfiles reads the profile file and takes its per-position heights from
 * LogoPanel. It smooths them with a sliding window, keeps runs above the overall average that are
 * long enough, trims weak edges, and builds one trimmed copy of the profile per run. The cut
 * points are cached in finalCutPoints and guarded by regenerateData: the setters mark them stale,
 * getSubProfiles recomputes them, and getCutPoints refuses to answer while they are stale.
 * getProfileLocations, which score delegates to, aligns a sequence to the full profile and maps
 * each cut onto the alignment trace.
 */
package lanvoro.frag;

import edu.ucf.cs.hmm.visualizer.Hmm;
import edu.ucf.cs.hmm.visualizer.InvalidFormatException;
import edu.ucf.cs.hmm.visualizer.LogoPanel;
import edu.ucf.cs.hmm.visualizer.P7Trace;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lanvoro.common.ArrayAggregates;
import lanvoro.frag.SeqScorers.SeqScorer;

import org.apache.log4j.Logger;

public class FilterProfile implements SeqScorer {

    private static final Logger log =
            Logger.getLogger( FilterProfile.class );

    /**
     * Compared against smoothed heights that already have the profile average subtracted, so 0.0
     * means a window starts a run only when it is above the average. A value exactly equal to it
     * neither starts nor ends a run.
     */
    double threshold = 0.0;
    /**
     * Shortest run, in positions, that findCutPoints keeps as a cut. cleanUpEdges never trims a
     * cut below minLength + 1.
     */
    int minLength = 10;
    int smoothness;
    String filename;
    double[][] averageHeights;
    List<Hmm> subProfiles = null;
    int[][] finalCutPoints = null;
    /**
     * True until getSubProfiles has built subProfiles and finalCutPoints for the current minLength
     * and smoothness settings.
     */
    boolean regenerateData = true;

    /**
     * Uses a smoothing window of 3 positions.
     */
    public FilterProfile(String filename) {
        this(filename, 3);
    }
    public FilterProfile(String filename, int smoothness) {
        this.filename = filename;
        this.smoothness = smoothness;
    }
    /**
     * Rejects zero and negative lengths. Any accepted value forces the next lookup to rebuild the
     * cuts.
     */
    public void setMinLength(int minLength) {
        if ( minLength > 0) {
            this.minLength = minLength;
            regenerateData = true;
        } else {
            throw new IllegalArgumentException("minLength must be positive: " + minLength);
        }
    }
    /**
     * No range check is made here; the value becomes the window width used in
     * findCutPoints_smooth.
     */
    public void setSmoothing(int smoothing) {
        this.smoothness = smoothing;
        regenerateData = true;
    }
    /**
     * When the cache is current, returns the same list object as the previous call.
     */
    public List<Hmm> getSubProfiles() {
        if ( ! regenerateData )
            return subProfiles;
        // The file is read once for heights and then again for every cut, because cutHmm deletes
        // states from the profile it is given.
        subProfiles = new LinkedList<Hmm>();
        Hmm profile;
        profile = readHmm(filename);
        double[] heights = LogoPanel.getHeights(profile);
        finalCutPoints = findCutPoints_smooth(heights, smoothness);
        for ( int[] cutPoint: finalCutPoints) {
            profile = readHmm(filename);
            cutHmm(profile,cutPoint);
            subProfiles.add(profile);
        }
        regenerateData = false;
        return subProfiles;
    }
    /**
     * Returns a copy, so a caller changing the returned arrays does not alter the cuts that
     * getProfileLocations maps onto traces.
     */
    public int[][] getCutPoints() {
        if( regenerateData ) {
            throw new IllegalStateException("must generate sub profiles first");
        }
        int[][] copy = new int[finalCutPoints.length][2];
        for ( int i = 0; i < copy.length; i++) {
            copy[i][0] = finalCutPoints[i][0];
            copy[i][1] = finalCutPoints[i][1];
        }
        return copy;
    }
    /**
     * SeqScorer entry point.
     */
    public LocationSet score(String sequence) {
        return getProfileLocations(sequence);
    }
    /**
     * Returns one {start, length} pair per cut, in finalCutPoints order, which is also the order
     * of getSubProfiles. A cut with no match or insert state in its range gets {-1, -1}.
     */
    public LocationSet getProfileLocations(String sequence) {
        if (regenerateData)
            getSubProfiles();
        // The alignment runs against the full, uncut profile; the cuts are applied afterwards as
        // offsets into its trace.
        Hmm profile = readHmm(filename);
        // One row per cut, because getSubProfiles adds exactly one sub-profile per cut point.
        int[][] coords = new int[this.subProfiles.size()][];
        int beginPos = -1;
        P7Trace tr = profile.doAlign(sequence);
        if (log.isTraceEnabled())
            log.trace(FragUtils.dumpStatePath(tr));
        for (int i=0; i < tr.statetype.length; i++) {
            // state type 6 is the begin (B) state
            if (tr.statetype[i] == 6) {
                beginPos = i;
                break;
            }
        }
        if ( beginPos == -1 )
            throw new IllegalStateException("no begin state (B) found");
        log.trace("begin pos: "+beginPos + "   num cuts: " +finalCutPoints.length);


        int cutIndex = -1;
        // For each cut, step through states in trace, looking for the
        // first match or insert state, the location is the left coord of the first 
        // match or insert state, and the length is the left coord of the last
        // state minus the left coord of the first state.
        // if no match or insert states in trace, location and length should be -1.

        for (int[] cut : finalCutPoints) {
            cutIndex++;
            // A cut is scanned over trace indices beginPos + cut[0] up to, but not including,
            // beginPos + cut[1].
            int[] location = {-1,-1};
            // search for first match or insert (state types 1 and 3); a short trace ends the cut
            int cutEnd = Math.min(beginPos + cut[1], tr.statetype.length);
            for (int s = beginPos +cut[0]; s < cutEnd; s++) {
                if (tr.statetype[s] == 1 || tr.statetype[s] == 3)  {
                    // tr.pos is decremented here to give a zero-based start.
                    location[0] = tr.pos[s] - 1;
                    break;
                }
            }
            if ( location[0] != -1 ) {
                // search for last match or insert state.  We've already ensured
                // that there is at least one match or insert, so we don't have to 
                // check those bounds
                
                    for ( int e = cutEnd -1; e >= beginPos + cut[0]; e--) {
                        if (tr.statetype[e] == 1 || tr.statetype[e] == 3)  {
                            // This yields an inclusive span length. For example, a first match at
                            // pos 11 and a last at pos 20 give start 10 and length 20 - 10 = 10.
                            location[1] = tr.pos[e] - location[0];
                            break;
                        }
                    }
                log.trace(" found cut " + Arrays.toString(cut) +" at " + Arrays.toString(location));
                coords[cutIndex] = location;
            } else {
                log.trace("no match or insert found for cut " + Arrays.toString(cut));
                coords[cutIndex] = new int[] {-1,-1};
            }
        }
        // The alignment score from the trace is carried unchanged alongside the per-cut
        // coordinates.
        return new LocationSet(tr.score,coords);
    }
    /**
     * Scans for maximal runs with values above threshold, as half-open {start, end} pairs. The end
     * is widened by width - 1 because each smoothed value averages width raw positions. For
     * example, with width 3, a run from 2 that drops at 14 is 12 long; that is at least minLength
     * 10, so it gives {2, 16}.
     */
    private int[][] findCutPoints(double[] heights, int width) {
        ArrayList<int[]> cutPoints = new ArrayList<int[]>();
        int start = -1;
        boolean inCut = false;
        for ( int i = 0; i < heights.length; i++) {
            if ( inCut && heights[i] < threshold) {
                int end = i;
                inCut = false;
                if ( end - start >= minLength)
                    cutPoints.add( new int[] {start,end +(width - 1)});
            } else if ( ! inCut && heights[i] > threshold ) {
                start = i;
                inCut = true;
            }
        }
        // A run still open at the end of the array is closed at the array length, without the
        // width extension.
        if ( inCut && heights.length - start >= minLength )
            cutPoints.add( new int[] {start,heights.length} );
        return cutPoints.toArray(new int[0][]);
    }
    /**
     * diag[i] is the mean of heights[i .. i + smoothness - 1] minus the overall mean. Only i below
     * heights.length - smoothness is filled; the last smoothness entries stay 0.0. For example,
     * with 20 heights and smoothness 3, diag[0..16] are computed and diag[17..19] stay zero.
     */
    private int[][] findCutPoints_smooth(double[] heights, int smoothness) {
        double [] diag = new double[heights.length];
        double sum = 0;
        double total_average = ArrayAggregates.avg(heights);
        // The bound on heights.length stops the first window from reading past a profile shorter
        // than the window.
        for ( int j=0; j < smoothness && j < heights.length; j++) {
            sum += heights[j];
        }
        diag[0] = (sum / smoothness) - total_average;
        for ( int i = 1; i < heights.length - smoothness; i++) {
            sum -= heights[i-1];
            sum += heights[i + smoothness -1];
            diag[i] = (sum / smoothness) - total_average;
        }
        // The tail of zeros can neither start nor end a run. So any run ends at an index of at
        // most heights.length - smoothness - 1, and its widened end stays at or below
        // heights.length - 2, keeping cleanUpEdges inside the raw heights.
        return cleanUpEdges(heights,findCutPoints(diag,smoothness));
    }
    /**
     * Works on the raw heights, not the smoothed ones, and changes the cut arrays in place.
     */
    private int[][] cleanUpEdges(double[] heights,int[][] cutPoints) {
        double noiseCutoff = 0.5;
        for(int[] cut : cutPoints) {
            // step 1: find max
            double max = 0;
            // Max starts at 0, so a cut whose raw heights are all non-positive keeps max 0, and
            // neither trim loop moves.
            for ( int i=cut[0]; i < cut[1]; i++) {
                if ( heights[i] > max )
                    max = heights[i];
            }
            // Drops leading positions below half the cut's peak, one at a time from the left. It
            // stops once the cut is minLength + 1 wide.
            while ( heights[cut[0]] < noiseCutoff * max && (cut[1]-cut[0] > minLength +1) )
                cut[0]++;
            // Same trim from the right; cut[1] is exclusive, so cut[1] - 1 is the last position
            // inside the cut.
            while ( heights[cut[1]-1] < noiseCutoff * max && (cut[1]-cut[0] > minLength +1) )
                cut[1]--;
        }
        return cutPoints;
    }
    /**
     * Calls deleteState at position 1 cutPoint[0] - 1 times, then deletes position length + 1
     * until M equals length = cutPoint[1] - cutPoint[0]. For example, {5, 17} does 4 front
     * deletions, then trims until M is 12.
     */
    public static void cutHmm(Hmm profile, int[] cutPoint) {
        // Saved before any deletion and written back at the end, so begin[1] of the trimmed
        // profile holds the original profile's value.
        double bm = profile.begin[1];
        // first delete positions before cut point
        for ( int i = 1; i < cutPoint[0]; i++) {
            profile.deleteState(1, null);
        }
        // now delete positions after the cut
        while (profile.M > cutPoint[1] - cutPoint[0] ) {
            profile.deleteState(cutPoint[1] - cutPoint[0] +1, null);
        }
        // fix begin probabilities
        profile.begin[1] = bm;
    }
    /**
     * Changes the given profile in place and returns it. Each position from 1 to M outside every
     * cut gets the null-model emissions, and every such position except the last also gets a copy
     * of position 1's transition row.
     */
    private Hmm zeroProfile(Hmm profile, int[][] cutPoints) {
        // we'll replace emission and transition probabilities with
        // uniform values over the positions that are not in cut points
        double [] background = profile.nullModel;
        double [] uniformTransitions = new double[7];
        uniformTransitions = profile.t[1];
        int removed = 0;
        for ( int i=1; i <= profile.M; i++) {
            if ( ! insideCut(i,cutPoints) ) {
                // found position to remove
                removed++;
                profile.mat[i] = background.clone();
                if ( i < profile.M ) {
                    profile.t[i] = uniformTransitions.clone();
                }
            }
        }
        // nseq ends up holding the count of positions that were overwritten.
        profile.nseq = removed;
        return profile;
    }
    /**
     * Cuts are half-open, so pos 5 is inside {2, 6} but not inside {2, 5}. With no cuts the result
     * is false.
     */
    public static final boolean insideCut(int pos, int[]... cuts) {
        for ( int[] cut : cuts ) {
            if ( pos >= cut[0] && pos < cut[1] )
                return true;
        }
        return false;
    }
    /**
     * Entry [i][j] for j >= i is the mean of heights[i..j] minus the overall mean; entries below
     * the diagonal stay 0. For example, heights {1, 2, 3} give [0][2] = 2 - 2 = 0 and [1][2] = 2.5
     * - 2 = 0.5. The matrix needs n * n doubles.
     */
    private double[][] computeAverageHeights(double [] heights) {
        double[][] averages = new double[heights.length][heights.length];
        double sum;
        double totalAverage = ArrayAggregates.avg(heights);
        log.debug("total average: " + totalAverage);
        log.debug(Arrays.toString(heights));
        for (int i = 0; i < averages.length; i++) {
            sum = 0;
            for (int j = i; j < averages.length; j++) {
                sum += heights[j];
                averages[i][j] = (sum / (j-i +1)) - totalAverage;
            }
        }
        return averages;
    }
    /**
     * Read errors are logged and thrown on as IllegalArgumentException, so no caller goes on with
     * an empty profile.
     */
    private Hmm readHmm(String filename) {
        Hmm profile = new Hmm();
        // The specific catches come before the general Exception one so each failure keeps its own
        // log message.
        try {
            profile.read(filename);
        } catch (InvalidFormatException e) {
            log.error("bad file format: " + e,e);
            throw new IllegalArgumentException("bad profile " + filename, e);
        } catch (IOException e) {
            log.error("could not read hmm from file " + filename + ": " + e,e);
            throw new IllegalArgumentException("could not read profile " + filename, e);
        } catch (Exception e) {
            log.error("failed to load " +filename + ": " + e, e);
            throw new IllegalArgumentException("failed to load profile " + filename, e);
        }
        return profile;
    }
    /**
     * The average length divides in double, so an empty cutPoints array logs NaN rather than
     * throwing. numStates is the denominator for the fraction of positions covered.
     */
    private void writeStats(int[][] cutPoints, int numStates) {
        int numPositions = 0;
        for ( int[] cutPoint : cutPoints) {
            numPositions += (cutPoint[1] - cutPoint[0]);
        }
        log.info(filename + ":  num profiles: "
                + cutPoints.length
                +", avg length: "+((double)numPositions/cutPoints.length)
                +", total positions: " + numPositions
                + " percent: " + ((double)numPositions / numStates));
    }
    /**
     * Formats heights[cut[0]] up to heights[cut[1] - 1] with at most two decimals. Each value is
     * followed by a space, including the last.
     */
    private String cutToString(double[] heights, int[] cut) {
        DecimalFormat df = new DecimalFormat("#.##");
        StringBuilder sb = new StringBuilder();
        for (int i = cut[0]; i < cut[1]; i++) {
            sb.append(df.format(heights[i]) + " ");
        }
        return sb.toString();
    }
    /**
     * Writes one line per row, tab-separated, to a file named averageHeights in the working
     * directory. An IOException is only logged.
     */
    private void writeAverages(double[][] averages) {
        try {
            BufferedWriter br = new BufferedWriter(new FileWriter("averageHeights"));
            for( double[] row : averages) {
                for (int i=0; i < row.length; i++) {
                    br.write("" + row[i]);
                    if ( i+1 < row.length)
                        br.write("\t");
                }
                br.newLine();
            }
            br.close();
        } catch (IOException e) {
            log.error(e,e);
        }
    }
}
