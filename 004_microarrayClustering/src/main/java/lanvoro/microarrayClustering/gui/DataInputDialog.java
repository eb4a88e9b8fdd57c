/*
 * Swing dialog that collects five file paths: a data set, plus four result files for the original
 * clustering, distributions, learned clustering and learned structure. The four result paths are
 * either picked one by one with Browse buttons or, by default, built from a single prefix when OK
 * is pressed. Two radio buttons switch which controls are enabled, through flipEntryMode. All
 * Browse handlers share one file chooser that starts in the working directory, and the constructor
 * preloads relative default paths. A caller shows the dialog, then, after OK or Cancel has
 * disposed it, checks accepted() and reads the paths through the getters.
 */
package lanvoro.microarrayClustering.gui;

import java.io.File;

/**
 * With modal set to true, setVisible(true) blocks the caller until OK or Cancel disposes the
 * window, after which the getters hold the chosen values.
 */
public class DataInputDialog extends javax.swing.JDialog {

    /**
     * Only OK sets this true and only Cancel sets it false. It starts false, so closing the window
     * with its title-bar button before any OK reports the dialog as not accepted.
     */
    boolean accepted=false;

    
    /** Creates new form DataInputDialog */
    public DataInputDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Must come first because it creates every component the following lines use. The enabled
        // states it sets assume prefix mode is the default.
        initComponents();
        // Starts the shared chooser in the process working directory, the same base against which
        // the relative paths preloaded by loadTestingValues resolve.
        fileChooser.setCurrentDirectory( new File(".") );
        // Runs after initComponents so the text fields exist. The prefix field itself is left
        // empty here.
        loadTestingValues();
    }
    /**
     * Result names use the same suffix scheme as okBMouseReleased, e.g.
     * "normalized_runs/bio_sh-sc" gives "normalized_runs/bio_sh-sc-real.clstr". In the default
     * prefix mode OK overwrites all four result fields, so these four defaults only survive if the
     * user switches to file mode.
     */
    private void loadTestingValues(){
        String dataPrefix="normalized_runs/small_shifted-scaled",
               resultPrefix="normalized_runs/bio_sh-sc";
        // The data set row is active in both modes, so this value is kept unless the user edits or
        // browses over it.
        dataSetFile.setText(dataPrefix+".ds");
        origClstrFile.setText(resultPrefix+"-real.clstr");
        distroFile.setText(resultPrefix+".distros");
        learnedClstrFile.setText(resultPrefix+"-learned.clstr");
        learnedStctrFile.setText(resultPrefix+".stctr");

    }    
    /**
     * Each getter returns the field's text at call time, so values are final only once OK has run.
     * In prefix mode, that is when the four result names are rebuilt.
     */
    public String getDataSetFile(){
        return dataSetFile.getText();
    }
    public String getOriginalClusteringFile(){
        return origClstrFile.getText();
    }
    public String getDistributionFile(){
        return distroFile.getText();
    }
    /**
     * After OK in prefix mode this is the prefix followed by "-learned.clstr".
     */
    public String getLearnedClusteing(){
        return learnedClstrFile.getText();
    }
    public String getLearnedStructure(){
        return learnedStctrFile.getText();
    }
    /**
     * Returns the flag set by the OK and Cancel handlers; read it after the dialog has been
     * disposed.
     */
    public boolean accepted(){
        return accepted;
    }
    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        // Every component is created before any is laid out. They are kept in fields because the
        // handlers, getters and flipEntryMode reach them later.
        fileChooser = new javax.swing.JFileChooser();
        buttonGroup = new javax.swing.ButtonGroup();
        jLabel1 = new javax.swing.JLabel();
        dataSetFile = new javax.swing.JTextField();
        dataSetB = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        origClstrFile = new javax.swing.JTextField();
        origClstrB = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        distroFile = new javax.swing.JTextField();
        distroB = new javax.swing.JButton();
        jLabel4 = new javax.swing.JLabel();
        learnedClstrFile = new javax.swing.JTextField();
        learnedClstrB = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        learnedStctrFile = new javax.swing.JTextField();
        learnedStctrB = new javax.swing.JButton();
        okB = new javax.swing.JButton();
        cancelB = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();
        prefixText = new javax.swing.JTextField();
        prefixRadio = new javax.swing.JRadioButton();
        fileRadio = new javax.swing.JRadioButton();
        prefixB = new javax.swing.JButton();

        // Grid plan: column 0 holds labels, columns 1–2 the text fields (gridwidth 2), column 3
        // the Browse buttons and column 4 the mode radios. Rows are 0 data set, 2 prefix, 3 to 6
        // the four result files, and 7 OK and Cancel.
        getContentPane().setLayout(new java.awt.GridBagLayout());

        // Closing through the window button disposes the dialog without touching accepted.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        jLabel1.setText("Data Set");
        // No gridx or gridy is set, so both stay RELATIVE: the label takes the first cell of row
        // 0, and dataSetFile, added the same way next, lands right after it.
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 2, 2);
        getContentPane().add(jLabel1, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // Text fields get weightx 0.5 against 0.1 for the buttons, so most extra width on resize
        // goes to the path fields.
        gridBagConstraints1.weightx = 0.5;
        gridBagConstraints1.insets = new java.awt.Insets(4, 2, 2, 2);
        getContentPane().add(dataSetFile, gridBagConstraints1);

        dataSetB.setText("Browse");
        dataSetB.setMaximumSize(new java.awt.Dimension(80, 20));
        dataSetB.setMinimumSize(new java.awt.Dimension(80, 20));
        dataSetB.setPreferredSize(new java.awt.Dimension(80, 20));
        // The Browse buttons use a mouse-release listener instead of an action listener. Their
        // handlers run on a release that began with a press on the button, and not when the button
        // is activated from the keyboard.
        dataSetB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                dataSetBMouseReleased(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.weightx = 0.1;
        gridBagConstraints1.insets = new java.awt.Insets(4, 2, 2, 4);
        getContentPane().add(dataSetB, gridBagConstraints1);

        jLabel2.setText("Original Clustering");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 4, 2, 2);
        getContentPane().add(jLabel2, gridBagConstraints1);

        // Result fields and buttons start disabled to match prefixRadio being selected further
        // down. flipEntryMode is not called at construction, so these initial states must be kept
        // in step with that default.
        origClstrFile.setEnabled(false);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 0.5;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 2);
        getContentPane().add(origClstrFile, gridBagConstraints1);

        origClstrB.setText("Browse");
        origClstrB.setEnabled(false);
        origClstrB.setMaximumSize(new java.awt.Dimension(80, 20));
        origClstrB.setMinimumSize(new java.awt.Dimension(80, 20));
        origClstrB.setPreferredSize(new java.awt.Dimension(80, 20));
        origClstrB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                origClstrBMouseReleased(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.weightx = 0.1;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 4);
        getContentPane().add(origClstrB, gridBagConstraints1);

        jLabel3.setText("Distributions");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 4, 2, 2);
        getContentPane().add(jLabel3, gridBagConstraints1);

        distroFile.setEnabled(false);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 0.5;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 2);
        getContentPane().add(distroFile, gridBagConstraints1);

        distroB.setText("Browse");
        distroB.setEnabled(false);
        distroB.setMaximumSize(new java.awt.Dimension(80, 20));
        distroB.setMinimumSize(new java.awt.Dimension(80, 20));
        distroB.setPreferredSize(new java.awt.Dimension(80, 20));
        distroB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                distroBMouseReleased(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.weightx = 0.1;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 4);
        getContentPane().add(distroB, gridBagConstraints1);

        jLabel4.setText("Learned Clustering");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 4, 2, 2);
        getContentPane().add(jLabel4, gridBagConstraints1);

        learnedClstrFile.setEnabled(false);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 0.5;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 2);
        getContentPane().add(learnedClstrFile, gridBagConstraints1);

        learnedClstrB.setText("Browse");
        learnedClstrB.setEnabled(false);
        learnedClstrB.setMaximumSize(new java.awt.Dimension(80, 20));
        learnedClstrB.setMinimumSize(new java.awt.Dimension(80, 20));
        learnedClstrB.setPreferredSize(new java.awt.Dimension(80, 20));
        learnedClstrB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                learnedClstrBMouseReleased(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.weightx = 0.1;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 4);
        getContentPane().add(learnedClstrB, gridBagConstraints1);

        jLabel5.setText("Learned Structure");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 6;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 4, 4, 2);
        getContentPane().add(jLabel5, gridBagConstraints1);

        learnedStctrFile.setEnabled(false);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 6;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 0.5;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 4, 2);
        getContentPane().add(learnedStctrFile, gridBagConstraints1);

        learnedStctrB.setText("Browse");
        learnedStctrB.setEnabled(false);
        learnedStctrB.setMaximumSize(new java.awt.Dimension(80, 20));
        learnedStctrB.setMinimumSize(new java.awt.Dimension(80, 20));
        learnedStctrB.setPreferredSize(new java.awt.Dimension(80, 20));
        learnedStctrB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                learnedStctrBMouseReleased(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 6;
        gridBagConstraints1.weightx = 0.1;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 4, 4);
        getContentPane().add(learnedStctrB, gridBagConstraints1);

        okB.setText("OK");
        okB.setMaximumSize(new java.awt.Dimension(80, 20));
        okB.setMinimumSize(new java.awt.Dimension(80, 20));
        okB.setPreferredSize(new java.awt.Dimension(88, 20));
        okB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                okBMouseReleased(evt);
            }
        });

        // OK sits in column 1 anchored east and Cancel in column 2 anchored west, so the pair
        // meets in the middle of the span the text fields cover.
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 7;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints1.weightx = 0.1;
        gridBagConstraints1.insets = new java.awt.Insets(4, 0, 0, 3);
        getContentPane().add(okB, gridBagConstraints1);

        cancelB.setText("Cancel");
        cancelB.setMaximumSize(new java.awt.Dimension(80, 20));
        cancelB.setMinimumSize(new java.awt.Dimension(80, 20));
        cancelB.setPreferredSize(new java.awt.Dimension(88, 20));
        cancelB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                cancelBMouseReleased(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 7;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 0.1;
        gridBagConstraints1.insets = new java.awt.Insets(4, 3, 0, 0);
        getContentPane().add(cancelB, gridBagConstraints1);

        jLabel6.setText("Prefix");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        // Larger top and bottom insets (13 and 10) on the prefix row set it apart from the data
        // set row above and the per-file rows below.
        gridBagConstraints1.insets = new java.awt.Insets(13, 4, 10, 2);
        getContentPane().add(jLabel6, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 0.5;
        gridBagConstraints1.insets = new java.awt.Insets(13, 2, 10, 2);
        getContentPane().add(prefixText, gridBagConstraints1);

        // Putting both radios in one ButtonGroup means selecting one deselects the other. That is
        // why every handler can read prefixRadio alone to learn the mode.
        buttonGroup.add(prefixRadio);
        // Prefix mode is the default, matching the disabled result rows and the enabled prefix
        // controls.
        prefixRadio.setSelected(true);
        prefixRadio.setText("By prefix");
        prefixRadio.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        prefixRadio.setMargin(new java.awt.Insets(0, 0, 0, 0));
        prefixRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                prefixRadioActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 4;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        getContentPane().add(prefixRadio, gridBagConstraints1);

        buttonGroup.add(fileRadio);
        fileRadio.setText("By file");
        fileRadio.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        fileRadio.setMargin(new java.awt.Insets(0, 0, 0, 0));
        fileRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fileRadioActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 4;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        getContentPane().add(fileRadio, gridBagConstraints1);

        prefixB.setText("Browse");
        prefixB.setMaximumSize(new java.awt.Dimension(80, 20));
        prefixB.setMinimumSize(new java.awt.Dimension(80, 20));
        prefixB.setPreferredSize(new java.awt.Dimension(80, 20));
        // Unlike the other Browse buttons this one uses an action listener, which a disabled
        // button does not fire, so its handler needs no enabled check.
        prefixB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                prefixBActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.weightx = 0.1;
        gridBagConstraints1.insets = new java.awt.Insets(13, 2, 10, 4);
        getContentPane().add(prefixB, gridBagConstraints1);

        // Sizes the dialog to the preferred sizes of its components.
        pack();
    }// </editor-fold>

    /**
     * Picks any file and keeps its path up to the last dot as the prefix. For example,
     * "/x/bio.stctr" becomes "/x/bio" and "/x/a.tar.gz" becomes "/x/a.tar". A file name with no dot
     * is used whole, e.g. "/x.d/bio". Cancelling the chooser leaves the prefix unchanged.
     */
    private void prefixBActionPerformed(java.awt.event.ActionEvent evt) {
        int result=fileChooser.showOpenDialog(this);
        if(result != fileChooser.APPROVE_OPTION)
            return;
        
        // Taken as an absolute path, so the prefix stays valid whatever the working directory is.
        String prefix=fileChooser.getSelectedFile().getAbsolutePath();
        // With no dot, lastIndexOf gives -1, which is never greater than the separator index
        // (itself at least -1), so the name is kept whole.
        int dotIndex=prefix.lastIndexOf('.');
        // only a dot in the file name itself, not one in a directory name
        if(dotIndex > prefix.lastIndexOf(java.io.File.separatorChar))
            prefix=prefix.substring(0,dotIndex);
        // Only the prefix text changes here; the four result fields are built from it when OK is
        // pressed.
        prefixText.setText(prefix);
    }

    /**
     * Both radios pass prefixRadio's state. When fileRadio is chosen the group has deselected
     * prefixRadio, so this passes false.
     */
    private void fileRadioActionPerformed(java.awt.event.ActionEvent evt) {
        flipEntryMode(prefixRadio.isSelected());
    }

    private void prefixRadioActionPerformed(java.awt.event.ActionEvent evt) {
        flipEntryMode(prefixRadio.isSelected());
    }

    /**
     * true means prefix mode: the prefix field and its Browse button are on, and all four result
     * fields and their Browse buttons are off. false inverts every one. The data set row is left
     * alone because both modes use it.
     */
    private void flipEntryMode(boolean state){
        prefixB.setEnabled(state);
        prefixText.setEnabled(state);
        
        origClstrFile.setEnabled(! state);
        origClstrB.setEnabled(! state);
        distroFile.setEnabled(! state);
        distroB.setEnabled(! state);
        learnedClstrB.setEnabled(! state);
        learnedClstrFile.setEnabled(! state);
        learnedStctrB.setEnabled(! state);
        learnedStctrFile.setEnabled(! state);
    }
    private void cancelBMouseReleased(java.awt.event.MouseEvent evt) {
        // Cancel only records rejection; the field texts stay as they are.
        accepted=false;
        dispose();
    }                                       

    private void okBMouseReleased(java.awt.event.MouseEvent evt) {                                  
        // With a modal dialog the caller resumes only after dispose below, by which point both
        // this flag and the rewritten fields are in place.
        accepted=true;
        // In prefix mode the four names are rebuilt from the prefix, replacing whatever the fields
        // held. For example, "/x/bio" gives "/x/bio-real.clstr", "/x/bio.distros",
        // "/x/bio-learned.clstr" and "/x/bio.stctr". The data set field is not derived and keeps
        // its own value.
        if(prefixRadio.isSelected()){
            String resultPrefix=prefixText.getText();
            origClstrFile.setText(resultPrefix+"-real.clstr");
            distroFile.setText(resultPrefix+".distros");
            learnedClstrFile.setText(resultPrefix+"-learned.clstr");
            learnedStctrFile.setText(resultPrefix+".stctr");
        }
        dispose();
    }                                 

    private void learnedStctrBMouseReleased(java.awt.event.MouseEvent evt) {                                            
        // mouse events reach a greyed-out button too
        if(! evt.getComponent().isEnabled())
            return;
        // The chooser is shared, so it opens wherever the last browse from any row left it.
        // Cancelling the chooser leaves the field unchanged.
        int result=fileChooser.showOpenDialog(this);
        if(result == fileChooser.APPROVE_OPTION){
            // The absolute path replaces the field's text, including a preloaded relative one.
            learnedStctrFile.setText(fileChooser.getSelectedFile().getAbsolutePath());

        }
    }                                           

    private void learnedClstrBMouseReleased(java.awt.event.MouseEvent evt) {                                            
        // mouse events reach a greyed-out button too
        if(! evt.getComponent().isEnabled())
            return;
        // Same pattern as the structure row: the chooser is shared and cancelling keeps the
        // current text.
        int result=fileChooser.showOpenDialog(this);
        if(result == fileChooser.APPROVE_OPTION){
            learnedClstrFile.setText(fileChooser.getSelectedFile().getAbsolutePath());

        }
    }                                           

    private void distroBMouseReleased(java.awt.event.MouseEvent evt) {                                      
        // mouse events reach a greyed-out button too
        if(! evt.getComponent().isEnabled())
            return;
        // Runs only in file mode, since the enabled check above returns early in prefix mode.
        int result=fileChooser.showOpenDialog(this);
        if(result == fileChooser.APPROVE_OPTION){
            distroFile.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }                                     

    private void origClstrBMouseReleased(java.awt.event.MouseEvent evt) {                                         
        // mouse events reach a greyed-out button too
        if(! evt.getComponent().isEnabled())
            return;
        // Picks the original clustering file; a cancelled chooser leaves the field as it was.
        int result=fileChooser.showOpenDialog(this);
        if(result == fileChooser.APPROVE_OPTION){
            origClstrFile.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }                                        

    /**
     * No enabled check is needed: flipEntryMode never touches dataSetB, so it stays enabled in
     * both modes.
     */
    private void dataSetBMouseReleased(java.awt.event.MouseEvent evt) {                                       
        int result=fileChooser.showOpenDialog(this);
        if(result == fileChooser.APPROVE_OPTION){
            // The absolute path replaces the preloaded relative data set path.
            dataSetFile.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }                                      
        
    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Standalone launch: the dialog is built on the event dispatch thread, modal, and owned by
        // a new JFrame that is never shown.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new DataInputDialog(new javax.swing.JFrame(), true).setVisible(true);
            }
        });
    }
    
    // Variables declaration
    private javax.swing.ButtonGroup buttonGroup;
    private javax.swing.JButton cancelB;
    private javax.swing.JButton dataSetB;
    private javax.swing.JTextField dataSetFile;
    private javax.swing.JButton distroB;
    private javax.swing.JTextField distroFile;
    /**
     * One chooser instance serves all six Browse handlers, so its current directory carries over
     * between them.
     */
    private javax.swing.JFileChooser fileChooser;
    private javax.swing.JRadioButton fileRadio;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JButton learnedClstrB;
    private javax.swing.JTextField learnedClstrFile;
    private javax.swing.JButton learnedStctrB;
    private javax.swing.JTextField learnedStctrFile;
    private javax.swing.JButton okB;
    private javax.swing.JButton origClstrB;
    /**
     * Editable only in file mode; in prefix mode OK fills it from prefixText.
     */
    private javax.swing.JTextField origClstrFile;
    private javax.swing.JButton prefixB;
    /**
     * Its selected state alone decides the mode, both for flipEntryMode and for okBMouseReleased.
     */
    private javax.swing.JRadioButton prefixRadio;
    /**
     * Used only in prefix mode. It starts empty, and OK reads it as the base of all four result
     * names.
     */
    private javax.swing.JTextField prefixText;
    // End of variables declaration
    
}
