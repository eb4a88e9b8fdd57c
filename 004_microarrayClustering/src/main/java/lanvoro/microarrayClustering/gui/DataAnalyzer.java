/*
 * Builds a Swing window that loads an observed data set with its original and learned clusterings
 * and learned distributions, then charts chosen clusters and variables in tabs. loadData reads the
 * files on a background thread, stores the data sources and LearnerResult in shared fields, and
 * hands control back to the Swing event thread, where loadLists fills the cluster and variable
 * lists. A change of selection in either list, or a switch of tab, calls updateChartDisplay, which
 * maps list rows to cluster positions with firstListedCluster and refreshes only the selected tab.
 * One SemProgress observer is shared by the Progress tab, the New job dialog and the learner
 * thread started from the popup menu, so reset, pause and resume act on whatever run reports to
 * it.
 */
package lanvoro.microarrayClustering.gui;

import hep.aida.bin.StaticBin1D;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.ITrace2D;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import lanvoro.libbn.structures.DataSet;
import lanvoro.libbn.structures.Variable;
import lanvoro.microarrayClustering.Analyzer;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.dataSources.ClusteredDataSource;
import lanvoro.microarrayClustering.dataSources.KnownDataSource;
import lanvoro.microarrayClustering.dataSources.SyntheticDataSource;
import lanvoro.microarrayClustering.learner.LearnerResult;
import lanvoro.microarrayClustering.learner.StructuralEMLearner;
import lanvoro.microarrayClustering.structureScores.BICScore;
import lanvoro.microarrayClustering.structureSearches.GreedySearch;

import org.apache.log4j.Logger;

/**
 * A tool for viewing data analysis results.  Mostly used for 
 * plotting distributions and other stats.
 *
 * About the Chart2D panels: Gui layout weirdness ocurrs when using multiple Chart2D
 * panels in the same window.  Most things seem to work, except in some cases like
 * Scatter and Bar charts on a second panel.  It seems a repaint (ensureSize) of 
 * these panels, after the were added brings everything back to normal.  That is 
 * why in updateScrollView, after setViewportView is called, these panels have 
 * SetPreferredSize called.
 */

public class DataAnalyzer extends javax.swing.JFrame {
    private static final Logger log=Logger.getLogger(DataAnalyzer.class);
    /**
     * Prints at most two decimals and drops trailing zeros, so 3.14159 becomes "3.14", 2.50
     * becomes "2.5" and 0.004 becomes "0".
     */
    private static final NumberFormat doubleFormat=new DecimalFormat("#.##");
    /**
     * Rebuilt by loadVarList and loadClusterList on each load. clusterModel rows can later gain a
     * "(mean, stddev)" suffix from viewLearnedMenuActionPerformed.
     */
    DefaultListModel variableModel,clusterModel;
    /**
     * Created as a modal dialog, which is why openMenu1ActionPerformed can read its answers right
     * after setVisible returns.
     */
    DataInputDialog inputDialog=new DataInputDialog(this,true);
    /**
     * The loader thread writes realDataSource and learnedDataSource. currentDataSource is set only
     * on the event thread by loadLists and names the source the lists and charts show.
     * realDataSource may be the same object as learnedDataSource when no original clustering file
     * exists.
     */
    KnownDataSource realDataSource,learnedDataSource,currentDataSource;
    /**
     * Learned distributions, structure and optional motif models from the last successful load.
     * The Distributions, Stddev, Histogram and Motif tabs and the learned-cluster stats read it.
     */
    LearnerResult distroInfo;
    /**
     * Its score chart is installed once in the Progress tab by setup, and updateChartDisplay tells
     * it which clusters and variables to follow.
     */
    SemProgress observer=new SemProgress();

    /** Creates new form DataAnalyzer */
    public DataAnalyzer() {
        // setup needs the components that initComponents creates, so the two calls must stay in
        // this order.
        initComponents();
        setup();
        fileChooser.setCurrentDirectory(new File("."));
        // Runs one load with whatever values the input dialog holds before it has ever been shown.
        // With a null motif file, loadData looks for a .mm file beside the distributions.
        loadData(
            inputDialog.getDataSetFile(),
            inputDialog.getOriginalClusteringFile(),
            inputDialog.getDistributionFile(),
            inputDialog.getLearnedStructure(),
            inputDialog.getLearnedClusteing(),
            null
        );
       
    }
    private void setup(){
        // The two setModel calls below replace the five placeholder items that initComponents puts
        // in each list.
        inputDialog.setSize(700,250);
        variableList.setModel(new DefaultListModel());
        clusterList.setModel(new DefaultListModel());
        // A fixed cell height lets getPreferredScrollableViewportSize in loadClusterList work out
        // the list height as rows times 16 pixels.
        clusterList.setFixedCellHeight(16);
        progressScrollPane.setViewportView(observer.getScoreChart());
    }
    /**
     * Loads data from files and creates data sources for the gui to use.
     * This method staets a new thread, and places the data on the Swing 
     * Event Queue when done.
     * @param dataFile a file with the observed data to use
     * @param clusterFile a file with the original cluster names assigned to each 
     * observation.
     * @param learnedDistroFile a file with the learned distroInfo data (produced by
     * {@link LearnerResult#saveDistros}
     * @param learnedStructureFile a file with the learned structure 
     * (produced by {@link LearnerResult#saveDistros}
     * @param learnedClusterFile a file with the learned cluster assigments.n
     * @param motifDistroFile a file with the learned motif distributions.
     */
    private void loadData(final String dataFile,final String clusterFile,
        final String learnedDistroFile,final String learnedStructureFile,
        final String learnedClusterFile,final String motifDistroFile){
        // Runs on the calling thread, normally the event thread, so the wait cursor shows at once.
        // Only the reading below moves to the loader thread.
        log.debug("learned distro file: "+learnedDistroFile);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        final Component parent=this;
        // Reading files off the event thread keeps the window responsive. The fields are assigned
        // here, but the Swing lists are touched only through invokeLater.
        Thread loader=new Thread(new Runnable(){ public void run(){
            try{
                DataSet data=new DataSet(new FileInputStream(dataFile));
                // The learned source is built first because the original clustering falls back to
                // it when its file is missing.
                learnedDataSource=new ClusteredDataSource(data,learnedClusterFile);
                // A run with motif models wrote them beside the distributions, as <prefix>.mm.
                File motifFile=new File(learnedDistroFile.replaceFirst("\\.distros$","")+".mm");
                // An explicit motifDistroFile wins. Otherwise the .mm file is used only if it
                // exists, so "run1.distros" leads to "run1.mm", while a name without the .distros
                // suffix such as "run1.txt" leads to "run1.txt.mm".
                distroInfo=new LearnerResult(learnedDistroFile,learnedStructureFile,
                    motifDistroFile==null && motifFile.exists() ? motifFile.getPath() : motifDistroFile);

                // With no original clustering, realDataSource and learnedDataSource are one
                // object, and View Original shows the learned clusters.
                if(new File(clusterFile).exists())
                    realDataSource=new ClusteredDataSource(data,clusterFile);
                else
                    // we don't have a original cluster file, just use the learned one 
                    // instead
                    realDataSource=learnedDataSource;
                // loadLists changes JList models and selections, so it must run on the event
                // thread.
                SwingUtilities.invokeLater(new Runnable(){ public void run(){
                    loadLists(learnedDataSource);
                }});
            }catch(IOException e){
                log.error("failed to load data: "+e);
                // The dialog is posted to the event thread because this catch block runs on the
                // loader thread. Tabs in the message are widened to two spaces.
                SwingUtilities.invokeLater(new Runnable(){ public void run(){
                    JOptionPane.showMessageDialog(null,"Could not load data: "+
                        e.getMessage().replaceAll("\t","  "),"Error",JOptionPane.ERROR_MESSAGE);
                }});
                // Leaves the previous sources and lists in place. The finally block below still
                // runs and restores the cursor.
                return;
            }finally{
                // Runs after success, after the IOException return, and after any unchecked
                // exception, so the wait cursor set above is always cleared.
                SwingUtilities.invokeLater(new Runnable(){ public void run(){
                    parent.setCursor(Cursor.getDefaultCursor());
                }});
            }
        }});
        // loadData returns at once. Callers must not expect the fields to be filled when it
        // returns.
        loader.start();
    }
    /**
     * Loads the specified data set into the lists in the left panel.
     * @param source
     */
    private void loadLists(KnownDataSource source){
        // Set before any selection change, because selecting list rows fires the listeners that
        // call updateChartDisplay, which reads currentDataSource.
        currentDataSource=source;
        loadVarList(source);
        loadClusterList(source);
        // all vars selected by default, first cluster selected
        variableList.setSelectionInterval(0,variableModel.size()-1);
        clusterList.setSelectedIndex(0);
     }
    private void loadVarList(KnownDataSource source){ 
        // A fresh model each time, rather than clearing the old one, so the old contents are
        // dropped along with it.
        variableModel=new DefaultListModel();
        int v=0;
        for(Variable var : source.getData().getVariables()){
            // Labels are numbered from 0 in the data set's variable order, so a selected row index
            // is the variable index passed to the chart builders.
            variableModel.addElement(v+". "+var.getName() );
            v++;
        }
        log.debug("added "+variableModel.size()+" elements to variable list");
        variableList.setModel( variableModel );
        // Setting the visible row count to the full size and then copying the scrollable viewport
        // size into the preferred size makes the list tall enough for every row. This replaces the
        // fixed 100 by 1000 size from initComponents.
        variableList.setVisibleRowCount(variableModel.size());
        variableList.setPreferredSize(variableList.getPreferredScrollableViewportSize());
    }
    private void loadClusterList(KnownDataSource source){ 
        clusterModel=new DefaultListModel();
        // Built from the clustering's iterator, which skips an empty cluster 0, so rows can be
        // offset from cluster positions by firstListedCluster. Labels look like "Cluster A (12)",
        // with the name and the member count.
        for(Cluster cluster : source.getClustering())
            clusterModel.addElement("Cluster "+cluster.getName()+" ("+cluster.size()+")");
        log.debug("added "+clusterModel.size()+" elements to cluster list");
        clusterList.setModel( clusterModel );
        clusterList.setVisibleRowCount(clusterModel.size());
        clusterList.setPreferredSize(clusterList.getPreferredScrollableViewportSize());
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {

        fileChooser = new javax.swing.JFileChooser();
        popup = new javax.swing.JPopupMenu();
        startLearnerMenuI = new javax.swing.JMenuItem();
        pauseMenuI = new javax.swing.JMenuItem();
        resumeMenuI = new javax.swing.JMenuItem();
        topSplitPane = new javax.swing.JSplitPane();
        listSplitPane = new javax.swing.JSplitPane();
        varListScroller = new javax.swing.JScrollPane();
        variableList = new javax.swing.JList();
        clusterListScroller = new javax.swing.JScrollPane();
        clusterList = new javax.swing.JList();
        tabbedPane = new javax.swing.JTabbedPane();
        dataScrollPane = new javax.swing.JScrollPane();
        histScrollPane = new javax.swing.JScrollPane();
        distroScrollPane = new javax.swing.JScrollPane();
        distroSdScrollPane = new javax.swing.JScrollPane();
        progressScrollPane = new javax.swing.JScrollPane();
        dataPlotScrollPane = new javax.swing.JScrollPane();
        motifPane = new javax.swing.JPanel();
        jMenuBar2 = new javax.swing.JMenuBar();
        fileMenu = new javax.swing.JMenu();
        newMenu = new javax.swing.JMenuItem();
        openMenu1 = new javax.swing.JMenuItem();
        savePlotMenu1 = new javax.swing.JMenuItem();
        exitMenu = new javax.swing.JMenuItem();
        clusterMenu = new javax.swing.JMenu();
        viewOrigMenu = new javax.swing.JMenuItem();
        viewLearnedMenu = new javax.swing.JMenuItem();

        // The three popup items are reachable by right click on the tab pane and on every scroll
        // pane that gets this popup below.
        startLearnerMenuI.setText("Start Learner");
        startLearnerMenuI.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startLearnerMenuIActionPerformed(evt);
            }
        });
        popup.add(startLearnerMenuI);

        pauseMenuI.setMnemonic('P');
        pauseMenuI.setText("Pause");
        pauseMenuI.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pauseMenuIActionPerformed(evt);
            }
        });
        popup.add(pauseMenuI);

        resumeMenuI.setMnemonic('R');
        resumeMenuI.setText("Resume");
        resumeMenuI.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                resumeMenuIActionPerformed(evt);
            }
        });
        popup.add(resumeMenuI);

        // Closing the window ends the whole program, including any learner thread still running.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        getContentPane().setLayout(new java.awt.GridBagLayout());

        topSplitPane.setDividerSize(2);
        // Gives about a tenth of any extra width to the list side and the rest to the charts.
        topSplitPane.setResizeWeight(0.1);
        topSplitPane.setPreferredSize(new java.awt.Dimension(1000, 500));

        listSplitPane.setDividerSize(2);
        listSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        listSplitPane.setPreferredSize(new java.awt.Dimension(220, 404));

        varListScroller.setAutoscrolls(true);
        varListScroller.setPreferredSize(new java.awt.Dimension(100, 200));

        // Placeholder content only. setup and loadVarList replace this model.
        variableList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        variableList.setPreferredSize(new java.awt.Dimension(100, 1000));
        // Fires on every selection change. The handler ignores the events sent while a drag is
        // still adjusting.
        variableList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                variableListValueChanged(evt);
            }
        });
        varListScroller.setViewportView(variableList);

        listSplitPane.setRightComponent(varListScroller);

        clusterListScroller.setPreferredSize(new java.awt.Dimension(118, 200));

        clusterList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        clusterList.setAutoscrolls(false);
        clusterList.setMaximumSize(new java.awt.Dimension(100, 2000));
        clusterList.setPreferredSize(new java.awt.Dimension(100, 1000));
        clusterList.setVisibleRowCount(10);
        clusterList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                clusterListValueChanged(evt);
            }
        });
        clusterListScroller.setViewportView(clusterList);

        listSplitPane.setLeftComponent(clusterListScroller);

        topSplitPane.setLeftComponent(listSplitPane);

        tabbedPane.setComponentPopupMenu(popup);
        tabbedPane.setInheritsPopupMenu(true);
        // A tab switch redraws the newly selected tab from the current list selections.
        tabbedPane.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                tabbedPaneStateChanged(evt);
            }
        });

        dataScrollPane.setComponentPopupMenu(popup);
        // Tabs are added in a fixed order, giving indices 0 Data, 1 Histograms, 2 Distributions, 3
        // Distribution Stddev, 4 Progress, 5 Confidence and 6 Motifs. The switches in
        // savePlotMenu1ActionPerformed and updateChartDisplay, and the setSelectedIndex(4) calls,
        // depend on this order.
        tabbedPane.addTab("Data", dataScrollPane);

        histScrollPane.setComponentPopupMenu(popup);
        tabbedPane.addTab("Histograms", histScrollPane);

        distroScrollPane.setComponentPopupMenu(popup);
        tabbedPane.addTab("Distributions", distroScrollPane);

        distroSdScrollPane.setComponentPopupMenu(popup);
        tabbedPane.addTab("Distribution Stddev", distroSdScrollPane);

        progressScrollPane.setComponentPopupMenu(popup);
        progressScrollPane.setDoubleBuffered(true);
        tabbedPane.addTab("Progress", progressScrollPane);

        dataPlotScrollPane.setComponentPopupMenu(popup);
        dataPlotScrollPane.setDoubleBuffered(true);
        tabbedPane.addTab("Confidence", dataPlotScrollPane);
        // Index 6 holds a plain panel. updateChartDisplay replaces it with a motif panel, and it
        // has no chart to save.
        tabbedPane.addTab("Motifs", motifPane);

        topSplitPane.setRightComponent(tabbedPane);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(topSplitPane, gridBagConstraints);

        fileMenu.setText("File");

        newMenu.setText("New");
        newMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                newMenuActionPerformed(evt);
            }
        });

        fileMenu.add(newMenu);

        openMenu1.setText("Open");
        openMenu1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openMenu1ActionPerformed(evt);
            }
        });

        fileMenu.add(openMenu1);

        savePlotMenu1.setText("Save plot");
        savePlotMenu1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                savePlotMenu1ActionPerformed(evt);
            }
        });

        fileMenu.add(savePlotMenu1);

        exitMenu.setText("Exit");
        exitMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitMenuActionPerformed(evt);
            }
        });

        fileMenu.add(exitMenu);

        jMenuBar2.add(fileMenu);

        clusterMenu.setText("Clustering");

        viewOrigMenu.setText("View Original Clustering");
        viewOrigMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                viewOrigMenuActionPerformed(evt);
            }
        });

        clusterMenu.add(viewOrigMenu);

        viewLearnedMenu.setText("View Learned Clustering");
        viewLearnedMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                viewLearnedMenuActionPerformed(evt);
            }
        });

        clusterMenu.add(viewLearnedMenu);

        jMenuBar2.add(clusterMenu);

        setJMenuBar(jMenuBar2);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void newMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_newMenuActionPerformed
        // Clears the shared observer and shows the Progress tab before the dialog opens, so a new
        // job reports into an empty chart.
        observer.reset();
        tabbedPane.setSelectedIndex(4);        
        // The dialog is built modal, and its prefix is read right after setVisible returns. A null
        // or empty prefix means the job was cancelled and nothing is loaded.
        NewJobDialog newJob=new NewJobDialog(new JFrame(),true,observer);
        newJob.setVisible(true);
        String prefix=newJob.getPrefix();
        log.debug("data file: "+newJob.getDataFilename()+", prefix: "+prefix);
        if(prefix==null || prefix.equals("")) return;
        // Every file name comes from the prefix. For prefix "run1" it reads "run1-learned.clstr",
        // "run1.distros" and "run1.stctr", and the learned clustering file also serves as the
        // original clustering.
        loadData(newJob.getDataFilename(),prefix+"-learned.clstr",
            prefix+".distros",prefix+".stctr",
            prefix+"-learned.clstr",null
        );     
    }//GEN-LAST:event_newMenuActionPerformed

    private void resumeMenuIActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_resumeMenuIActionPerformed
        // resume and pause act on the shared observer, so they affect whatever learner currently
        // reports to it.
        observer.resume();
    }//GEN-LAST:event_resumeMenuIActionPerformed

    private void pauseMenuIActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pauseMenuIActionPerformed
        observer.pause();
    }//GEN-LAST:event_pauseMenuIActionPerformed

    private void startLearnerMenuIActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_startLearnerMenuIActionPerformed
        // Shows the Progress tab first, so the observer's score chart is visible while the learner
        // thread runs.
        tabbedPane.setSelectedIndex(4);
        startLearner();

    }//GEN-LAST:event_startLearnerMenuIActionPerformed

    private void exitMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exitMenuActionPerformed
        System.exit(0);
    }//GEN-LAST:event_exitMenuActionPerformed

    private void savePlotMenu1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_savePlotMenu1ActionPerformed
        // Returns without saving if the chooser is cancelled. The chosen file is written as PNG
        // whatever its extension.
        if(fileChooser.showSaveDialog(this)!=JFileChooser.APPROVE_OPTION)
            return;
        Chart2D chart;

        int tabIndex=tabbedPane.getSelectedIndex();
        Component chartCom;
        // Maps the selected tab to the scroll pane holding its chart, following the addTab order
        // in initComponents.
        switch(tabIndex){
            case 0:
                chartCom=dataScrollPane.getViewport().getView();
                break;
            case 1:
                chartCom=histScrollPane.getViewport().getView();
                break;
            case 2: 
                chartCom=distroScrollPane.getViewport().getView();
                break;
            case 3:
                chartCom=distroSdScrollPane.getViewport().getView();
                break;
            case 4:
                chartCom=progressScrollPane.getViewport().getView();
                break;
            case 5:
                chartCom=dataPlotScrollPane.getViewport().getView();
                break;
            case 6:
                return; // there is no plot to save
            default:
                log.error("invalid tab index: "+tabIndex);
                return;
        }
        // Expects the viewport view to be a Chart2D, as placed there by updateScrollView or, for
        // the Progress tab, by setup.
        chart=(Chart2D)chartCom;
        // plot to file
        BufferedImage image=chart.snapShot();
        try{
            ImageIO.write(image,"PNG",fileChooser.getSelectedFile());
        }catch(IOException e){
            log.error("could not write plot: "+e);
            // Reports the failure in a dialog and leaves the window as it was.
            JOptionPane.showMessageDialog(null,"could not save plot: "+
                e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_savePlotMenu1ActionPerformed

    private void openMenu1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openMenu1ActionPerformed
        // inputDialog is modal, so accepted() and the getters are read only after the user closes
        // it.
        inputDialog.setVisible(true); // must block
        if( ! inputDialog.accepted() )
            return;
        loadData(
            inputDialog.getDataSetFile(),
            inputDialog.getOriginalClusteringFile(),
            inputDialog.getDistributionFile(),
            inputDialog.getLearnedStructure(),
            inputDialog.getLearnedClusteing(),
            null
        );
    }//GEN-LAST:event_openMenu1ActionPerformed

    private void viewLearnedMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_viewLearnedMenuActionPerformed
        // Shows the learned clustering first, so clusterModel holds the learned labels that the
        // loop below extends.
        loadLists(learnedDataSource);          // show the learned data
        // append some stats about the distroInfo and each cluster
        StaticBin1D[] bins=Analyzer.clusterVarienceStats(distroInfo);
        String text;
        int first=firstListedCluster(learnedDataSource.getClustering());
        // Row i shows cluster i+first, and the loop stops at whichever of the stats or the rows
        // runs out first. For example, with an empty cluster 0, first is 1, so for 21 bins and 20
        // rows it labels rows 0 to 19 with bins 1 to 20. Each row gains " (mean, stddev)", with
        // the stddev taken as the square root of the bin's variance.
        for(int i=0;i+first<bins.length && i<clusterModel.size();i++){
            text=(String)clusterModel.getElementAt(i);
            text+=" ("+doubleFormat.format(bins[i+first].mean())+", "+
                doubleFormat.format(Math.sqrt(bins[i+first].variance()))+")";
            clusterModel.set(i,text);
        }
    }//GEN-LAST:event_viewLearnedMenuActionPerformed

    private void viewOrigMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_viewOrigMenuActionPerformed
        // Shows the original clustering, which is the learned one when no original file was found.
        loadLists(realDataSource);
    }//GEN-LAST:event_viewOrigMenuActionPerformed

    private void tabbedPaneStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_tabbedPaneStateChanged
        updateChartDisplay();
    }//GEN-LAST:event_tabbedPaneStateChanged

    private void variableListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_variableListValueChanged
        // Skipping adjusting events redraws once per finished selection instead of on every drag
        // step.
        if(evt.getValueIsAdjusting()) return;
        updateChartDisplay();
    }//GEN-LAST:event_variableListValueChanged

    private void clusterListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_clusterListValueChanged
        if(evt.getValueIsAdjusting()) return;
        updateChartDisplay();
    }//GEN-LAST:event_clusterListValueChanged
    private void updateChartDisplay(){
        // nothing is loaded yet
        if(currentDataSource==null) return;
        // Cluster indices start as list rows and are shifted in place below into cluster
        // positions, and every tab case uses the shifted values.
        int[] clusterIndices=clusterList.getSelectedIndices();
        Collection<Cluster> selectedClusters=new ArrayList(clusterIndices.length);
        // list rows to cluster positions
        int first=firstListedCluster(currentDataSource.getClustering());
        // With an empty cluster 0, first is 1, so rows {0, 2} become clusters {1, 3}. Otherwise
        // the indices are unchanged.
        for(int i=0;i<clusterIndices.length;i++)
            clusterIndices[i]+=first;
        // build a list of selected clusters
        for(int i=0;i<clusterIndices.length;i++)
            selectedClusters.add(currentDataSource.getClustering().getCluster(clusterIndices[i]));
        
        int[] varIndices=variableList.getSelectedIndices();
        // update the currently selcted tab
        int tabIndex=tabbedPane.getSelectedIndex();
        // Only the visible tab is rebuilt. Hidden tabs keep their old chart until they are
        // selected, because the tab change listener calls this method again.
        switch(tabIndex){
            case 0: 
                updateScrollView(dataScrollPane,Charts.asChart(
                    Charts.clusteredDataChart(selectedClusters,varIndices))
                );
                break;
            case 1:
                updateScrollView(histScrollPane,
                    getHistogramChart(selectedClusters,varIndices,clusterIndices)
                );
                break;
            case 2:
                updateScrollView(distroScrollPane,
                    Charts.asChart(Charts.distroTraces(distroInfo,clusterIndices,varIndices)));
                break;
            case 3:
                updateScrollView(distroSdScrollPane,
                    Charts.asChart(Charts.distroStddevChart(distroInfo,clusterIndices,varIndices)));
                break;
            case 4:
                // The Progress chart is not rebuilt. The observer is told which clusters and
                // variables to follow in its own score chart.
                observer.setClusters(clusterIndices);
                observer.setVariables(varIndices);
                break;
            case 5:
                updateScrollView(dataPlotScrollPane,
                    Charts.asChart(Charts.confidenceTraces(selectedClusters,varIndices))
                );
                break;
            case 6:  // motif panel
                // The Motifs tab needs at least one selected cluster. It shows only the first
                // selected cluster and replaces the tab's component each time.
                if(clusterIndices.length==0) return;
                tabbedPane.setComponentAt(6,new PromoterModelPanel(distroInfo,
                clusterIndices[0]));                
                break;
            default:  // there are no charts for this tab
                break;
        }

    }
    /**
     * The lists skip an empty cluster 0, as the clustering's iterator does: row i is then cluster
     * i+1.
     */
    static int firstListedCluster(Clustering clustering){
        // Returns 1 only when the clustering is non-empty and cluster 0 has no members, and 0
        // otherwise, including for an empty clustering.
        return clustering.size()>0 && clustering.getCluster(0).size()==0 ? 1 : 0;
    }
    /**
     * A convenience method to set the contexts of one of the scroll panes
     * when a new chart is displayed.  This method also makes sure the chart
     * remains at its previous relitave scroll location.
     */
    private void updateScrollView(JScrollPane scrollPane,JComponent component){
        // Saves the old horizontal offset before the view is replaced, so the new chart opens at
        // the same spot. The vertical position is taken from the new viewport.
        int currentPos=scrollPane.getHorizontalScrollBar().getValue();

        scrollPane.setViewportView(component);

        JViewport port=scrollPane.getViewport();
        Point point=new Point(currentPos,(int)port.getViewPosition().getY());

        scrollPane.getViewport().setViewPosition(point);      
        // Each new chart is given the same 2000 by 500 preferred size after it is placed in the
        // viewport.
        component.setPreferredSize(new Dimension(2000,500)); // prevent alignment problems of multiple chart2D comps
    }
    /**
     * blend seperate traces into a each view port,
     */
    private Chart2D getHistogramChart(Collection<Cluster> clusters,int[] v,int[] c){
        // c holds cluster positions and v variable indices, as prepared by updateChartDisplay.
        // Line traces of the learned distributions form the chart, and the data histograms are
        // then added as bars over them.
        ITrace2D[] distroTraces=Charts.distroLineTraces(distroInfo,c,v);
        ITrace2D[] histTraces=Charts.histogramChart(clusters,v);
        Chart2D chart=Charts.asChart(distroTraces);                 
        Charts.makeBars(chart,histTraces);
        Charts.addTraces(chart,histTraces);
        return chart;
    }
    private void startLearner(){
        // Runs on its own thread so the event thread stays free to draw the progress that the
        // learner sends to the shared observer.
        Thread learner=new Thread(new Runnable(){ public void run(){
            // Fixed settings: synthetic data with 20 clusters, 5 continuous and no discrete
            // variables, a stddev of 1000.0, and a greedy search started from a random point.
            // Changing them means editing this code.
            int clusterCount=20;
            int M=1000;
            int numCont=5;
            int numDiscrete=0;
            int groupCount=20;
            SyntheticDataSource synth=new SyntheticDataSource(M,clusterCount,numCont,numDiscrete);
            synth.setContinousVarStddev(1000.0);
            KnownDataSource source=synth;
            // The learner is given the true cluster count of the synthetic source.
            StructuralEMLearner seml=new StructuralEMLearner(source.getData(),
                source.getClustering().size(),groupCount,4);
            seml.setStructureScore( new BICScore() );
            seml.setStructureSearch(
                (new GreedySearch(clusterCount)).setQuickSearch(true)
                .setStartingPoint(GreedySearch.StartingPoint.RANDOM)
            );
            // A single restart keeps one run. Its result goes to Analyzer.displayResults and is
            // not loaded into this window's lists.
            seml.setAdjustClusters(false);
            seml.setObserver(observer);
            seml.randomRestarts(1);
            LearnerResult result = seml.getResult();
            Analyzer.displayResults(result,source);

      }});
      learner.start(); 
    
    }
    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // The window is created and shown on the Swing event thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new DataAnalyzer().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JList clusterList;
    private javax.swing.JScrollPane clusterListScroller;
    private javax.swing.JMenu clusterMenu;
    private javax.swing.JScrollPane dataPlotScrollPane;
    private javax.swing.JScrollPane dataScrollPane;
    private javax.swing.JScrollPane distroScrollPane;
    private javax.swing.JScrollPane distroSdScrollPane;
    private javax.swing.JMenuItem exitMenu;
    private javax.swing.JFileChooser fileChooser;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JScrollPane histScrollPane;
    private javax.swing.JMenuBar jMenuBar2;
    private javax.swing.JSplitPane listSplitPane;
    private javax.swing.JPanel motifPane;
    private javax.swing.JMenuItem newMenu;
    private javax.swing.JMenuItem openMenu1;
    private javax.swing.JMenuItem pauseMenuI;
    private javax.swing.JPopupMenu popup;
    private javax.swing.JScrollPane progressScrollPane;
    private javax.swing.JMenuItem resumeMenuI;
    private javax.swing.JMenuItem savePlotMenu1;
    private javax.swing.JMenuItem startLearnerMenuI;
    private javax.swing.JTabbedPane tabbedPane;
    private javax.swing.JSplitPane topSplitPane;
    private javax.swing.JScrollPane varListScroller;
    private javax.swing.JList variableList;
    private javax.swing.JMenuItem viewLearnedMenu;
    private javax.swing.JMenuItem viewOrigMenu;
    // End of variables declaration//GEN-END:variables
    
}
