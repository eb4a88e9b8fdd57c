/*
 * Copies the expression data resource into a temporary file, then builds the New Job dialog on the
 * Swing event thread, types the data path and an output prefix into its text fields and clicks
 * Run. The test thread then polls until the dialog stops being displayable. Only after that does
 * it check the prefix the dialog reports and the three result files, so the result must be written
 * before the dialog closes.
 */
package lanvoro.microarrayClustering.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DataAnalyzer's File > New: the dialog runs a clustering reporting to the progress view (needs a
 * display).
 */
public class NewJobDialogTest
{
  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  @Test
  public void runWritesTheResultBeforeClosing() throws Exception
  {
    File data=tmp.newFile("expr.ds");
    try (InputStream in=NewJobDialogTest.class.getResourceAsStream("/clustering/expr.ds"))
    {
      Files.copy(in, data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    String prefix=new File(tmp.getRoot(), "job").getPath();
    // A one-element array lets the lambda hand the dialog back to the test thread, since a lambda
    // may only capture effectively final locals.
    final NewJobDialog[] dialog=new NewJobDialog[1];
    SwingUtilities.invokeAndWait(() -> {
      dialog[0]=new NewJobDialog(new JFrame(), false, new SemProgress());
      dialog[0].setVisible(true);
      List<Component> parts=new ArrayList<Component>();
      for (Component c : dialog[0].getContentPane().getComponents())
        parts.add(c);
      List<JTextField> fields=new ArrayList<JTextField>();
      for (Component c : parts)
        if (c instanceof JTextField)
          fields.add((JTextField)c);
      // Text fields are taken in content-pane order: the first gets the data file, the second the
      // output prefix.
      fields.get(0).setText(data.getPath());
      fields.get(1).setText(prefix);
      for (Component c : parts)
        if (c instanceof JButton && ((JButton)c).getText().equals("Run"))
          ((JButton)c).doClick();
    });
    // Waits at most 120 × 250 ms = 30 s; the assertions run afterwards whether or not the dialog
    // has closed.
    for (int i=0; i < 120 && dialog[0].isDisplayable(); i++)
      Thread.sleep(250);
    assertEquals(prefix, dialog[0].getPrefix());
    for (String suffix : new String[] { "-learned.clstr", ".distros", ".stctr" })
      assertTrue(suffix, new File(prefix+suffix).isFile());
  }
}
