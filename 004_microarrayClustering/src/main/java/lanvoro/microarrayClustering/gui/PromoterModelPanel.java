/*
 * Builds a Swing panel for one promoter Markov model: a vertical split with a stack of per-motif
 * sequence logos on top and an HTML text pane below. Each constructor stores its arguments, builds
 * the widgets in initComponents and then calls setup, which puts the logo stack in place and fills
 * the pane with sequences sampled from the model. setLocations later replaces that text with the
 * cluster's promoter sequences, predicted motif spans in red and known spans in blue. It builds
 * this text on a background thread and posts it back through the event queue. The static
 * highlightMatches also logs how many predictions overlap a known span and the mean start-position
 * error.
 */
package lanvoro.microarrayClustering.gui;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import lanvoro.libbn.dataSources.Record;
import lanvoro.microarrayClustering.Utilities;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.learner.LearnerResult;
import lanvoro.microarrayClustering.motifSearch.PromotorData;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmLearner;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmMotifModel;
import lanvoro.microarrayClustering.motifSearch.pmm.PromoterMarkovModel;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.jdesktop.layout.GroupLayout;

/**
 * ui for displaying a promoter markov model
 *
 */
public class PromoterModelPanel extends JPanel {

    private static final Logger log = Logger.getLogger(PromoterModelPanel.class);
    PromoterMarkovModel model;
    PromotorData pData;
    Cluster cluster;
    /**
     * Both maps are keyed by record key; each array holds a start offset at index 0 and a span
     * length at index 1, as highlightMatches and colorString read them.
     */
    Map<String, int[]> realLocations;
    Map<String, int[]> predictedLocations;
    private JTextPane highlightedText;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTextArea sampleTextArea;
    private JSplitPane splitPane;
    private JScrollPane textScroller;

    /**
     * Takes the model for the given cluster index from the first motif model of the result, which
     * is cast to PmmMotifModel. With no motif models it logs a warning and returns before
     * initComponents and setup run, so no widget is built.
     */
    public PromoterModelPanel(LearnerResult distroInfo, int cluster) {
        if (distroInfo.getMotifModels() == null || distroInfo.getMotifModels().length == 0) {
            log.warn("no promoter model info loaded");
            return;
        }
        model = ((PmmMotifModel) distroInfo.getMotifModels()[0]).getHmm(cluster);
        initComponents();
        setup();
    }

    public PromoterModelPanel(PromoterMarkovModel model) {
        this.model = model;
        initComponents();
        setup();
    }

    /**
     * Only this constructor sets pData and cluster, which setLocations and every highlightMatches
     * overload read.
     */
    public PromoterModelPanel(PromoterMarkovModel model, PromotorData pData, Cluster cluster) {
        this.model = model;
        this.pData = pData;
        this.cluster = cluster;
        initComponents();
        setup();
    }

    /**
     * Returns this so a caller can build and fill the panel in one expression. The placeholder
     * text is set on the calling thread, but the HTML is built on a new thread and handed to the
     * pane only inside invokeLater, so the pane is updated from the event thread. Calling it again
     * starts another thread, and whichever posts its result last sets the text.
     */
    public PromoterModelPanel setLocations(final Map<String, int[]> realLocations, final Map<String, int[]> predictedLocations) {
        this.realLocations = realLocations;
        this.predictedLocations = predictedLocations;
        highlightedText.setText("generating...");
        new Thread() {

            public void run() {
                final String text = highlightMatches(realLocations, predictedLocations);
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        highlightedText.setText(text);
                        // Moves the caret to the start so the view opens at the first row.
                        highlightedText.setCaretPosition(0);
                    }
                });

            }
        }.start();
        return this;
    }

    /**
     * Must run after initComponents, because it rearranges the split pane built there: the logo
     * stack goes on top only when a model exists, and the text scroller moves to the bottom. The
     * pane switches to HTML so the font tags from colorString render, and it uses a 6-point font.
     */
    private void setup() {
        if (model != null) {
            splitPane.setTopComponent(buildMotifLogo(model));
        }
        splitPane.setBottomComponent(jScrollPane1);
        highlightedText.setContentType("text/html");
        highlightedText.setFont(highlightedText.getFont().deriveFont(6f));
        
        // Until setLocations supplies highlighted text, the pane shows 20 sequences sampled from
        // the model, if there is one.
        if (model != null)
            highlightedText.setText(createSamples(20));
        
    }

    /**
     * Lays out one horizontal row per motif, with one logo per motif state in it, and stacks the
     * rows vertically. Each row is capped at 30 pixels per state, so a motif with 12 states is at
     * most 360 pixels wide. Any exception is logged, and the rows built so far are still returned.
     */
    private JPanel buildMotifLogo(PromoterMarkovModel model) {

        JPanel backPanel = new JPanel();
        backPanel.setLayout(new BoxLayout(backPanel, BoxLayout.Y_AXIS));

        try {
            for (int m = 0; m < model.getNumMotifs(); m++) {
                JPanel logoPanel = new JPanel();
                logoPanel.setLayout(new BoxLayout(logoPanel, BoxLayout.X_AXIS));
                logoPanel.setMaximumSize(new Dimension(30 * model.getNumMotifStates(),10000));
                backPanel.add(logoPanel);

                for (int state = 0; state < model.getNumMotifStates(); state++) {
                    logoPanel.add(Utilities.makeLogo(model.getMotifObservationDistro(m, state), DNATools.getDNA(), Utilities.colorLogoStyle));
                }
            }

        } catch (IllegalSymbolException e) {
            log.error("bad symbol: " + e, e);
        } catch (Exception e) {
            log.error(e, e);
        }

        return backPanel;
    }

    /**
     * Concatenates count draws from model.sample(), one per line.
     */
    private String createSamples(int count){
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < count;i++){
            sb.append(model.sample() + "\n");
        }
        return sb.toString();
    }
    /**
     * Delegates with an empty map of known locations, so every row comes out with only its red
     * predicted span.
     */
    private String highlightMatches() {
        return highlightMatches(new HashMap<String, int[]>());
    }

    /**
     * Predicts one location for each record of the cluster. It looks the record key up in pData
     * and runs mostLikelyMotifPosition for motif 0 over the sequence's observations. It keeps the
     * first returned value, truncated to an int, as the start, and the model's motif state count
     * as the length. A returned 37.0 with 12 motif states gives {37, 12}.
     */
    private String highlightMatches(Map<String, int[]> realLocations) {
        Map<String, int[]> locations = new HashMap<String, int[]>();
        String key;
        int[] location;
        PmmLearner learner = new PmmLearner();
        for (Record rec : cluster) {
            key = rec.getKey().toString();
            SymbolList seq = pData.getSequence(pData.indexOf(key));
            double[] temp = learner.mostLikelyMotifPosition(model, 0, PmmMotifModel.createObservations(seq));
            location = new int[2];
            location[0] = (int) temp[0];
            location[1] = model.getNumMotifStates();
            locations.put(key, location);
        }
        return highlightMatches(realLocations, locations);
    }

    private String highlightMatches(Map<String, int[]> realLocations,
            Map<String, int[]> predictedLocations) {
        return highlightMatches(pData, cluster, realLocations, predictedLocations);
    }

    /**
     * Emits an HTML table with one or two rows per record of the cluster, and skips records
     * without a predicted location. When a known location exists, a row with the key and sequence
     * index shows the known span in blue, followed by its length. The prediction row follows, with
     * the index and the predicted span in red.
     */
    public static String highlightMatches(PromotorData pData, Cluster cluster,
            Map<String, int[]> realLocations,
            Map<String, int[]> predictedLocations) {
        StringBuilder sb = new StringBuilder();
        String key;
        int index, numOverlaps = 0, s1, p1, s2, p2, sumOfDiffs = 0;
        int[] realPosition = null, position;
        SymbolList seq;
        sb.append("<html><table><font size='2'>");
        for (Record rec : cluster) {
            key = rec.getKey().toString();

            realPosition = realLocations.get(key);
            position = predictedLocations.get(key);
            if (position == null) {
                continue;
            }

            index = pData.indexOf(key);
            seq = pData.getSequence(index);
        
            if (realPosition != null) {

                sb.append("<tr>" +
                        "  <td nowrap>" + key + " " + index + "</td>" + "<td nowrap>");
                sb.append(colorString(seq.seqString(), realPosition[0], realPosition[1], "Blue"));
                sb.append(realPosition[1]);
                sb.append("</td></tr>");


                /* find overlap */
                s1 = position[0];
                // Spans are treated as closed intervals from start to start+length, so touching
                // ends count as overlap. A prediction of {10, 5} covers 10..15, a known span of
                // {15, 8} covers 15..23, and 15 <= 15 makes it count.
                p1 = position[0] + position[1];
                s2 = realPosition[0];
                p2 = realPosition[0] + realPosition[1];

                if ((s2 <= s1 && s1 <= p2) || (s1 <= s2 && s2 <= p1)) {
                    numOverlaps++;
                }
                // Only records with both a known and a predicted location add to the overlap count
                // and the summed absolute start difference.
                sumOfDiffs += Math.abs(realPosition[0] - position[0]);
            }

            sb.append("<tr>" +
                    "  <td>" + index + "</td><td nowrap>");
            sb.append(colorString(seq.seqString(), position[0], position[1], "Red"));
            sb.append("</td></tr>");
        }
        sb.append("</font></table><html>");
        // Both figures divide by the full cluster size, which includes skipped records and records
        // without a known location. For example, 3 overlaps and a difference sum of 40 over 8
        // records log 37.5% and an L1 error of 5.0.
        log.info("overlaps: " + numOverlaps + "  " +
                ((float) numOverlaps / cluster.size() * 100f) + "%" + "  L1 error: " + (float) sumOfDiffs / cluster.size());
        return sb.toString();
    }

    /**
     * Wraps the substring from start to start+length in a font tag of the given color and leaves
     * the rest unchanged. A negative start returns the string unmarked. A span past the end is
     * clipped to the string length, so start 95 with length 10 on a 100-letter string colors
     * letters 95 to 99.
     */
    private static String colorString(String string, int start, int length, String color) {
        StringBuilder sb = new StringBuilder();
        if (start < 0) {
            sb.append(string);
        } else {
            if (start > 0) {
                sb.append(string.substring(0, start));
            }
            sb.append("<font color='" + color + "'>");
            sb.append(string.substring(start, (start + length <= string.length() ? start + length : string.length())));
            sb.append("</font>");
            if (start + length < string.length()) {
                sb.append(string.substring(start + length, string.length()));
            }
        }
        return sb.toString();
    }

    /**
     * The split pane splits vertically with its divider 10 pixels from the top. It holds a
     * placeholder panel on the right and the text scroller on top until setup rearranges them. The
     * panel itself holds the split pane inside the default container gaps and lets it grow in both
     * directions.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        textScroller = new JScrollPane();
        sampleTextArea = new JTextArea();
        splitPane = new JSplitPane();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        highlightedText = new JTextPane();

        sampleTextArea.setColumns(20);
        sampleTextArea.setRows(5);
        textScroller.setViewportView(sampleTextArea);

        splitPane.setDividerLocation(10);
        splitPane.setDividerSize(5);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setOneTouchExpandable(true);
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 374, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 260, Short.MAX_VALUE)
        );
        splitPane.setRightComponent(jPanel1);

        jScrollPane1.setViewportView(highlightedText);

        splitPane.setTopComponent(jScrollPane1);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(splitPane, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(splitPane, GroupLayout.DEFAULT_SIZE, 276, Short.MAX_VALUE)
                .addContainerGap())
        );
    }//GEN-END:initComponents
}
