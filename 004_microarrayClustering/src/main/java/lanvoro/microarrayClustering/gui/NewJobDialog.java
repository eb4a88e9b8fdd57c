/*
 * Collects a data file, an output prefix and four counts, then runs Main.runClustering on a worker
 * thread named "clustering". Both buttons are disabled during the run. When runClustering returns,
 * the result check and dispose are posted back to the event thread, so prefix is set only there. A
 * caller shows the dialog and afterwards reads getPrefix and getDataFilename.
 */
package lanvoro.microarrayClustering.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import lanvoro.microarrayClustering.Main;
import lanvoro.microarrayClustering.learner.SemObserver;

/**
 * Sets up a clustering run (data set, output prefix, and the counts that Main takes as options),
 * runs it reporting to the given observer, and closes once the run has written
 * <code>prefix-learned.clstr</code>, <code>prefix.distros</code> and <code>prefix.stctr</code>.
 * Cancel leaves the prefix null.
 */
public class NewJobDialog extends javax.swing.JDialog
{
  private final SemObserver observer;
  /**
   * Set only on the event thread after a run has left its -learned.clstr file; null otherwise.
   */
  private String prefix=null;
  private final JTextField dataSetFile=new JTextField(30);
  private final JTextField prefixText=new JTextField(30);
  /**
   * Each spinner starts at its first value and steps by 1 within its limits: 1 to 1000 for the
   * counts, 1 to 256 for threads.
   */
  private final JSpinner clusters=new JSpinner(new SpinnerNumberModel(3, 1, 1000, 1));
  private final JSpinner groups=new JSpinner(new SpinnerNumberModel(3, 1, 1000, 1));
  private final JSpinner restarts=new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
  private final JSpinner threads=new JSpinner(new SpinnerNumberModel(4, 1, 256, 1));
  private final JButton okB=new JButton("Run");
  private final JButton cancelB=new JButton("Cancel");
  private final JLabel status=new JLabel(" ");

  public NewJobDialog(java.awt.Frame parent, boolean modal, SemObserver observer)
  {
    super(parent, "New clustering", modal);
    this.observer=observer;
    initComponents();
  }

  private void initComponents()
  {
    // Closing the window disposes it without setting prefix, just as Cancel does.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    getContentPane().setLayout(new GridBagLayout());
    JButton dataSetB=new JButton("Browse");
    dataSetB.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        // The chooser opens in the process's working directory.
        JFileChooser chooser=new JFileChooser(new File("."));
        if (chooser.showOpenDialog(NewJobDialog.this) == JFileChooser.APPROVE_OPTION)
          dataSetFile.setText(chooser.getSelectedFile().getPath());
      }
    });
    // Each row has its label in column 0, the field in column 1 and an optional button in column
    // 2.
    addRow(0, "Data set", dataSetFile, dataSetB);
    addRow(1, "Output prefix", prefixText, null);
    addRow(2, "Clusters", clusters, null);
    addRow(3, "Groups", groups, null);
    addRow(4, "Restarts", restarts, null);
    addRow(5, "Threads", threads, null);
    okB.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        run();
      }
    });
    cancelB.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        dispose();
      }
    });
    GridBagConstraints c=new GridBagConstraints();
    // Run sits right-aligned in column 1 and Cancel left-aligned in column 2 under the fields; the
    // status label spans all three columns on row 7.
    c.gridy=6;
    c.gridx=1;
    c.anchor=GridBagConstraints.EAST;
    c.insets=new Insets(4, 0, 0, 3);
    getContentPane().add(okB, c);
    c.gridx=2;
    c.anchor=GridBagConstraints.WEST;
    getContentPane().add(cancelB, c);
    c.gridy=7;
    c.gridx=0;
    c.gridwidth=3;
    getContentPane().add(status, c);
    pack();
  }

  private void addRow(int row, String label, java.awt.Component field, JButton button)
  {
    GridBagConstraints c=new GridBagConstraints();
    c.gridy=row;
    c.insets=new Insets(2, 4, 2, 4);
    c.anchor=GridBagConstraints.EAST;
    getContentPane().add(new JLabel(label), c);
    c.gridx=1;
    c.anchor=GridBagConstraints.WEST;
    // The field and any button stretch to the width of their column.
    c.fill=GridBagConstraints.HORIZONTAL;
    getContentPane().add(field, c);
    if (button != null)
    {
      c.gridx=2;
      getContentPane().add(button, c);
    }
  }

  /** Runs the clustering off the event thread; the dialog closes when it has finished. */
  private void run()
  {
    final String data=dataSetFile.getText().trim(), out=prefixText.getText().trim();
    // Input is checked before any thread starts; on failure the dialog stays open for correction.
    if (data.isEmpty() || out.isEmpty() || !new File(data).isFile())
    {
      JOptionPane.showMessageDialog(this, "give an existing data set file and an output prefix");
      return;
    }
    // With both buttons off, a second run cannot start and Cancel cannot close the dialog during a
    // run.
    okB.setEnabled(false);
    cancelB.setEnabled(false);
    status.setText("running...");
    // Spinner values are read here on the event thread, before the worker starts.
    final int k=(Integer)clusters.getValue(), g=(Integer)groups.getValue(), r=(Integer)restarts.getValue(),
        t=(Integer)threads.getValue();
    new Thread(new Runnable()
    {
      public void run()
      {
        // The counts go in the order clusters, groups, threads, restarts; the remaining arguments
        // are fixed.
        Main.runClustering(data, out, k, g, t, r, false, false, false, 0, null, observer);
        // Swing calls and the write to prefix are handed back to the event thread.
        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // Success is judged only by whether prefix-learned.clstr exists.
            if (new File(out+"-learned.clstr").isFile())
              prefix=out;
            else
              JOptionPane.showMessageDialog(NewJobDialog.this, "the clustering failed, see the log");
            // The dialog closes either way, which lets a modal setVisible return to the caller.
            dispose();
          }
        });
      }
    }, "clustering").start();
  }

  /** @return the prefix of the files the run wrote, or null when there was none */
  public String getPrefix()
  {
    // Meant to be read after the dialog has closed; a run still in progress leaves it null.
    return prefix;
  }

  public String getDataFilename()
  {
    // Reads the field as it stands, so it returns the text even after Cancel.
    return dataSetFile.getText().trim();
  }
}
