/*
 * Opens a frame for browsing a multi-cluster promoter motif model: a cluster list on the left and,
 * on the right, the selected cluster's model shown as sequence logos or as motif transitions.
 * Three inputs load independently, at start-up from fixed files or later from the File menu: the
 * motif model, the promoter sequences and a clustering. Loading the model or the clustering
 * rebuilds the list. Loading sequences or rebuilding the list restarts background prediction of
 * motif locations once all three inputs are present. Selecting a list entry or a View menu item
 * calls updateView, which chooses a panel for the current view from whatever inputs are loaded.
 */
package lanvoro.microarrayClustering.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lanvoro.libbn.distributions.Distribution;
import lanvoro.microarrayClustering.ConsistantAlphabetIndex;
import lanvoro.microarrayClustering.Utilities;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.motifSearch.PromotorData;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmMotifModel;
import lanvoro.microarrayClustering.motifSearch.pmm.PromoterMarkovModel;
import lanvoro.microarrayClustering.testing.HmmTester;

import org.apache.log4j.Logger;
import org.biojava.bio.dist.SimpleDistribution;
import org.biojava.bio.gui.DistributionLogo;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.AlphabetIndex;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.jdesktop.layout.GroupLayout;

/**
 * gui for viewing motif models
 */
public class PromotorModelView extends JFrame {
    private static Logger log = Logger.getLogger(PromotorModelView.class);

    PmmMotifModel pmm;
    Clustering clustering=null;
    PromotorData pData = null;
    DefaultListModel clusterListModel;
    enum ViewType {LOGO, TRANSITION}
    /**
     * Kept between calls so that a new list selection redraws the same kind of view the user last
     * chose.
     */
    ViewType currentView = ViewType.LOGO;
    /**
     * Known motif locations keyed by record key. The map starts empty, so if the start-up read
     * fails, the panels and the error measure still get a map.
     */
    Map<String, int[]> realLocations = new HashMap<String, int[]>();
    /**
     * Stays null until a background prediction finishes; updateView uses null to fall back to the
     * model-only panel.
     */
    Map<String, int[]> predictedLocations;

    /**
     * Builds the widgets, then reads a clustering, a sequence file and known locations from fixed
     * files under one base directory. An IOException from any of these reads is logged, and the
     * reads after it are skipped. loadPmm runs last, so its list rebuild and prediction see
     * whatever was loaded.
     */
    public PromotorModelView() {
        initComponents();
        fileChooser.setCurrentDirectory(new File("."));
        
        String base = "/home/researcher/projects/clustering/probe_set_clustering/bayesian_methods/data/single_runs/ecrdb_tests";
        File file = new File(base+"/set2/restarts/run4-best-combination.mm");
        
        File locationsFile = new File(base+"/set2/all-revcom.motif_locations");
        File fastaFile;
        fastaFile = new File(base+"/meme_test/meme-single.motif_locations");
        try {
            clustering = new Clustering(new FileInputStream(new File(base+"/set2/all.clstr")));
            pData = new PromotorData(base+"/set2/all.fasta");
            realLocations = Utilities.readLocations(locationsFile);
        } catch (IOException e) {
            log.error(e);
        }


        loadPmm(file);
    }
    /**
     * Predictions are computed off the event thread, once model, sequences and clustering are
     * loaded. Until predictedLocations is set, the logo view shows only the model without
     * highlighted sequences.
     */
    private void predictLocations() {
        // Cleared first so that, while new predictions are pending, updateView shows the
        // model-only panel instead of results computed from the previous inputs.
        predictedLocations = null;
        if (pmm == null || pData == null || clustering == null)
            return;
        // The thread assigns predictedLocations when it finishes, but nothing redraws the view
        // then; the highlighted panel appears on the next selection or View menu choice.
        new Thread(){
            @Override
            public void run(){
                log.info("generating location predictions... ");
                predictedLocations = HmmTester.getPredictedLocations(pmm, pData, clustering);
                HmmTester.nucleotideError(pData, clustering, realLocations, predictedLocations);
                log.info("done");
            }
        }.start();
    }
    /**
     * The frame ends the JVM when closed. The cluster list starts with placeholder items, and the
     * right side of the horizontal split holds a placeholder panel. On this split, updateView's
     * setBottomComponent calls replace that right side.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        fileChooser = new JFileChooser();
        splitPane = new JSplitPane();
        jScrollPane1 = new JScrollPane();
        clusterList = new JList();
        jPanel1 = new JPanel();
        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu();
        openMenu = new JMenuItem();
        seqMenu = new JMenuItem();
        clusterMenu = new JMenuItem();
        exitMenu = new JMenuItem();
        jMenu2 = new JMenu();
        logoMenu = new JMenuItem();
        transitionsMenu = new JMenuItem();

        //======== this ========
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());

        //======== splitPane ========
        {
            splitPane.setDividerLocation(100);

            //======== jScrollPane1 ========
            {
                jScrollPane1.setPreferredSize(new Dimension(50, 131));

                //---- clusterList ----
                clusterList.setModel(new AbstractListModel() {
                    // Placeholder entries. loadList, which the constructor reaches through
                    // loadPmm, replaces them with ClusterEntry rows before the frame is shown.
                    String[] strings = {
                        "Item 1",
                        "Item 2",
                        "Item 3",
                        "Item 4",
                        "Item 5"
                    };
                    public int getSize() { return strings.length; }
                    public Object getElementAt(int i) { return strings[i]; }
                });
                clusterList.addListSelectionListener(new ListSelectionListener() {
                    // Forwards every selection change; clusterListValueChanged drops the
                    // intermediate ones.
                    public void valueChanged(ListSelectionEvent e) {
                        clusterListValueChanged(e);
                    }
                });
                jScrollPane1.setViewportView(clusterList);
            }
            splitPane.setLeftComponent(jScrollPane1);

            GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
            jPanel1.setLayout(jPanel1Layout);
            jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                .add(0, 409, Short.MAX_VALUE)
            );
            jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                .add(0, 347, Short.MAX_VALUE)
            );
            splitPane.setRightComponent(jPanel1);
        }
        // Lets the split pane take all extra space in both directions.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        contentPane.add(splitPane, gridBagConstraints);

        //======== jMenu1 ========
        {
            jMenu1.setText("File");

            //---- openMenu ----
            openMenu.setText("Open");
            openMenu.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    openMenuActionPerformed(e);
                }
            });
            jMenu1.add(openMenu);

            //---- seqMenu ----
            seqMenu.setText("Sequences");
            seqMenu.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    seqMenuActionPerformed(e);
                }
            });
            jMenu1.add(seqMenu);

            //---- clusterMenu ----
            clusterMenu.setText("Clustering");
            clusterMenu.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    clusterMenuActionPerformed(e);
                }
            });
            jMenu1.add(clusterMenu);

            //---- exitMenu ----
            exitMenu.setText("Exit");
            exitMenu.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    exitMenuActionPerformed(e);
                }
            });
            jMenu1.add(exitMenu);
        }
        jMenuBar1.add(jMenu1);

        //======== jMenu2 ========
        {
            jMenu2.setText("View");

            //---- logoMenu ----
            logoMenu.setText("Logos");
            logoMenu.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    logoMenuActionPerformed(e);
                }
            });
            jMenu2.add(logoMenu);

            //---- transitionsMenu ----
            transitionsMenu.setText("Transitions");
            transitionsMenu.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    transitionsMenuActionPerformed(e);
                }
            });
            jMenu2.add(transitionsMenu);
        }
        jMenuBar1.add(jMenu2);
        setJMenuBar(jMenuBar1);
        pack();
    }

    /**
     * A cancelled dialog keeps the current model; otherwise the chosen file replaces it and the
     * list is rebuilt.
     */
    private void openMenuActionPerformed(ActionEvent evt) {
        if(fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        loadPmm(fileChooser.getSelectedFile());
    }

    private void clusterListValueChanged(ListSelectionEvent evt) {
        // Ignores events fired while a selection is still changing, so the view is rebuilt once
        // per final selection.
        if(evt.getValueIsAdjusting())
            return;
        updateView(currentView);
    }

    private void exitMenuActionPerformed(ActionEvent evt) {
        // Ends the JVM directly, as closing the frame does through EXIT_ON_CLOSE.
        System.exit(0);
    }

    private void logoMenuActionPerformed(ActionEvent evt) {
        updateView(ViewType.LOGO);
    }

    private void transitionsMenuActionPerformed(ActionEvent evt) {
        updateView(ViewType.TRANSITION);
    }

    /**
     * A failed read logs the error and keeps the previous sequences, and predictions are still
     * restarted from the current inputs.
     */
    private void seqMenuActionPerformed(ActionEvent evt) {
        if(fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        try {
            pData = new PromotorData(fileChooser.getSelectedFile().getAbsolutePath());
        } catch (IOException ex) {
            log.error(ex);
        }
        predictLocations();
    }

    /**
     * A failed read keeps the previous clustering; the list is rebuilt either way.
     */
    private void clusterMenuActionPerformed(ActionEvent evt) {
        if(fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        try {
            clustering = new Clustering(new FileInputStream(fileChooser.getSelectedFile()));
        } catch (IOException e) {
            log.error(e);
        }
        // the list shows the clusters of the clustering
        loadList();
    }

    /**
     * Records the chosen view even when nothing is selected or no model is loaded, so the next
     * selection draws that view.
     */
    private void updateView(ViewType view) {
        currentView = view;
        ClusterEntry ce = (ClusterEntry) clusterList.getSelectedValue();
        if (ce == null) {
            return;
        }
        Integer value = ce.number;
        // with no model loaded there is nothing to show
        if (value == null || pmm == null) {
            return;
        }
        // The clustering can list more clusters than the model holds; those clusters have no
        // model, and only the full panel below shows them.
        PromoterMarkovModel hmm = value < pmm.getClusterCount() ? pmm.getHmm(value) : null;

        switch (currentView) {
            case LOGO:
                // The full panel needs sequences, clustering and predictions.
                if(pData != null && clustering != null && predictedLocations != null){
                    // One cluster number selects both the model's cluster and the clustering's
                    // cluster. setLocations starts the panel's highlighting thread before the
                    // panel is shown.
                    splitPane.setBottomComponent(new PromoterModelPanel(hmm,pData, clustering.getCluster(value)).setLocations(realLocations, predictedLocations));
                }else if (hmm != null){
                    // Logs the cluster's name together with the model's text form for that
                    // cluster; the name is null for entries built from the model alone.
                    log.info(ce.name + "\n" + pmm.toString(value));
                    splitPane.setBottomComponent(new PromoterModelPanel(hmm));
                    
                }

                break;
            case TRANSITION:
                // The transition view needs only the model, so a cluster beyond the model's count
                // leaves the current right-hand panel in place.
                if (hmm != null)
                    splitPane.setBottomComponent(new MotifTransitionPanel(hmm));
                break;
        }
    }
    /**
     * A load failure keeps the previous model (null on the first load) and still rebuilds the
     * list.
     */
    private void loadPmm(File file) {
        try {
            pmm = new PmmMotifModel(new FileInputStream(file));
        } catch (Exception e) {
            log.error(e, e);
        }
        loadList();
    }
    /**
     * A loaded clustering takes precedence, and its clusters are listed by name; only without one
     * are the model's clusters listed by number. Installing a new list model clears the selection,
     * so the right side keeps its last panel until the user picks again.
     */
    private void loadList() {
        clusterListModel = new DefaultListModel();
        if (clustering != null) {
            // an empty cluster 0 is not counted by size(): the rows then start at cluster 1
            int first = DataAnalyzer.firstListedCluster(clustering);
            // For example, with first = 1 and four clusters, the rows cover clusters 1 to 4.
            for (int c = first; c < first + clustering.size(); c++) {
                clusterListModel.addElement(new ClusterEntry(clustering.getCluster(c).getName(), c));
            }
        }else if (pmm != null){
            for (int c = 0; c < pmm.getClusterCount(); c++) {
                clusterListModel.addElement(new ClusterEntry(c));
            }
        }

        clusterList.setModel(clusterListModel);
        // Runs after every list rebuild, so a new model or clustering restarts predictions.
        predictLocations();
    }


    /**
     * Draws one row of DistributionLogo widgets per motif, with one logo per motif state. Each
     * state's probabilities are copied into a SimpleDistribution over DNA, and the
     * ConsistantAlphabetIndex gives the symbol that receives probability i. Errors are logged, and
     * the rows built so far are returned.
     */
    private JComponent buildMotifLogo(PromoterMarkovModel model) {
        AlphabetIndex index = new ConsistantAlphabetIndex(DNATools.getDNA());
        JPanel backPanel = new JPanel();
        backPanel.setLayout(new BoxLayout(backPanel, BoxLayout.Y_AXIS));
        try {
            for (int m = 0; m < model.getNumMotifs(); m++) {
                JPanel logoPanel = new JPanel();
                logoPanel.setLayout(new BoxLayout(logoPanel, BoxLayout.X_AXIS));
                backPanel.add(logoPanel);
                
                for (int state = 0; state < model.getNumMotifStates(); state++) {
                    
                    SimpleDistribution logoDistro = new SimpleDistribution(DNATools.getDNA());
                    Distribution weights = model.getMotifObservationDistro(m, state);
                    for (int i = 0; i < DNATools.getDNA().size(); i++) {
                        logoDistro.setWeight(index.symbolForIndex(i), weights.getProbability(i));
                    }
                    DistributionLogo logo = new DistributionLogo(); // Create a DistributionLogo
                    logo.setDistribution(logoDistro); // Set the current distribution
                    logoPanel.add(logo);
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
     * Creates and shows the frame on the event dispatch thread, where Swing components must be
     * built.
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new PromotorModelView().setVisible(true);
            }
        });
    }

    /**
     * One list row. Its number picks the cluster in both the model and the clustering inside
     * updateView, and the row displays the cluster name when there is one, otherwise the number.
     */
    class ClusterEntry{
        String name=null;
        Integer number;
        public ClusterEntry(Integer number){
            this.number = number;
        }
        public ClusterEntry(String name, Integer number){
            this.name = name;
            this.number = number;
        }
        @Override
        public String toString(){
            return (name == null? number.toString() : name);
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JFileChooser fileChooser;
    private JList clusterList;
    private JMenu jMenu1;
    private JMenu jMenu2;
    private JMenuBar jMenuBar1;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JSplitPane splitPane;
    private JMenuItem openMenu;
    private JMenuItem exitMenu;
    private JMenuItem logoMenu;
    private JMenuItem transitionsMenu;
    private JMenuItem seqMenu;
    private JMenuItem clusterMenu;
    // End of variables declaration//GEN-END:variables
}
