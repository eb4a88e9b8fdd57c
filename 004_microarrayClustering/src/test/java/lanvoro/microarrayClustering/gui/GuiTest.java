/*
 * Opens the GUI's windows and dialogs, drives them through their menus and buttons by reading
 * private fields with reflection, and checks their lists, charts and derived file names. It needs
 * a display. The class setup runs one seeded command-line learning with a one-motif model under
 * normalized_runs/bio_sh-sc and writes a file of real labels, and the window tests read these
 * files. Most Swing calls go through invokeAndWait, so they have finished on the event thread
 * before the next check.
 */
package lanvoro.microarrayClustering.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.ITrace2D;
import info.monitorenter.gui.chart.ITracePoint2D;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import lanvoro.libbn.RandomSource;
import lanvoro.libbn.structures.DataSet;
import lanvoro.microarrayClustering.Main;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.learner.LearnerResult;
import lanvoro.microarrayClustering.motifSearch.PromotorData;
import lanvoro.microarrayClustering.motifSearch.pmm.PromoterMarkovModel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The windows (need a display) and the builders of their charts and panels, in the working
 * directory that surefire gives this module: a clustering with motif models of the test data is
 * learned there first, under DataAnalyzer's default names.
 */
public class GuiTest
{
  /**
   * Prefix of the learned run, from which the other file names are built.
   */
  static final String run="normalized_runs/bio_sh-sc";

  @BeforeClass
  public static void learn() throws Exception
  {
    new File("normalized_runs").mkdirs();
    copy("expr.ds", "normalized_runs/small_shifted-scaled.ds");
    copy("promoters.fasta", "promoters.fasta");
    RandomSource.setSeed(1);
    Main.main(new String[] { "-p", run, "-d", "normalized_runs/small_shifted-scaled.ds", "-c", "3", "-g", "3", "-t", "1",
        "-s", "3", "-m", "1", "-b", "promoters.fasta" });
    // the real labels 1..3 leave cluster 0 empty
    List<String> real=new ArrayList<String>();
    // The 15 record lines after the header give the keys. Each key's second character plus one is
    // its label, so g2_3 gets label 3.
    for (String line : Files.readAllLines(new File("normalized_runs/small_shifted-scaled.ds").toPath()).subList(1, 16))
      real.add(line.substring(0, 4)+"\t"+(line.charAt(1)-'0'+1));
    Files.write(new File(run+"-real.clstr").toPath(), real);
  }

  static void copy(String resource, String to) throws Exception
  {
    try (InputStream in=GuiTest.class.getResourceAsStream("/clustering/"+resource))
    {
      Files.copy(in, new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static Object field(Object o, String name) throws Exception
  {
    // getDeclaredField looks only at the object's own class, not its superclasses. setAccessible
    // lets private fields be read.
    Field f=o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static void click(Object window, String menuItem) throws Exception
  {
    JMenuItem item=(JMenuItem)field(window, menuItem);
    // The click runs on the event thread, and invokeAndWait returns only after the button's
    // listeners have run.
    SwingUtilities.invokeAndWait(() -> item.doClick());
  }

  static <T> T find(Component c, Class<T> type)
  {
    // Searches depth-first: returns the component itself if it matches, otherwise the first match
    // among its children in order, or null if there is none.
    if (type.isInstance(c))
      return type.cast(c);
    if (c instanceof Container)
      for (Component child : ((Container)c).getComponents())
      {
        T found=find(child, type);
        if (found != null)
          return found;
      }
    return null;
  }

  @Test
  public void dataAnalyzerChartsTheListedClusterAndShowsTheMotifModel() throws Exception
  {
    DataAnalyzer[] da=new DataAnalyzer[1];
    SwingUtilities.invokeAndWait(() -> (da[0]=new DataAnalyzer()).setVisible(true));
    JList clusters=(JList)field(da[0], "clusterList");
    // Waits up to 100 times 100 ms for the cluster list to fill before using it.
    for (int i=0; i < 100 && clusters.getModel().getSize() == 0; i++)
      Thread.sleep(100);
    click(da[0], "viewOrigMenu");
    assertEquals("Cluster 1 (5)", clusters.getModel().getElementAt(0));
    // the Data tab of the first row: cluster 1's means of t0, t1, t2
    Chart2D chart=(Chart2D)((JScrollPane)field(da[0], "dataScrollPane")).getViewport().getView();
    ITrace2D trace=chart.getTraces().first();
    assertEquals("1", trace.getName());
    assertEquals(3, trace.getSize());
    // the y-range makes room for the standard-deviation bars above the highest mean
    double highestMean=Double.NEGATIVE_INFINITY;
    for (Iterator<ITracePoint2D> points=trace.iterator(); points.hasNext();)
      highestMean=Math.max(highestMean, points.next().getY());
    assertTrue(trace.getMaxY() > highestMean);

    click(da[0], "viewLearnedMenu");
    JTabbedPane tabs=(JTabbedPane)field(da[0], "tabbedPane");
    // Tab 6 holds the promoter model panel.
    SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(6));
    PromoterModelPanel motifs=(PromoterModelPanel)tabs.getComponentAt(6);
    assertTrue("the model of run.mm is shown", motifs.getComponentCount() > 0);
    SwingUtilities.invokeAndWait(() -> da[0].dispose());
  }

  @Test
  public void dataInputDialogBuildsTheNamesFromThePrefix() throws Exception
  {
    DataInputDialog dialog=new DataInputDialog(new JFrame(), false);
    SwingUtilities.invokeAndWait(() -> {
      dialog.setVisible(true);
      try
      {
        ((javax.swing.JTextField)field(dialog, "prefixText")).setText("runs/bio");
        javax.swing.JButton ok=(javax.swing.JButton)field(dialog, "okB");
        // Only a mouse release is dispatched, so whatever accepts the dialog must respond to that
        // event.
        ok.dispatchEvent(new java.awt.event.MouseEvent(ok, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    });
    assertTrue(dialog.accepted());
    // The distribution and learned-clustering names are the prefix plus .distros and
    // -learned.clstr. The data set name keeps its default and does not follow the prefix.
    assertEquals("runs/bio.distros", dialog.getDistributionFile());
    assertEquals("runs/bio-learned.clstr", dialog.getLearnedClusteing());
    assertEquals("normalized_runs/small_shifted-scaled.ds", dialog.getDataSetFile());
  }

  @Test
  public void dataInputDialogKeepsADotInAFolderName() throws Exception
  {
    DataInputDialog dialog=new DataInputDialog(new JFrame(), false);
    // The chooser thread starts before the click, because the browse action's chooser blocks the
    // invokeAndWait call until it closes.
    choose((JFileChooser)field(dialog, "fileChooser"), "runs.d/bio");
    javax.swing.JButton browse=(javax.swing.JButton)field(dialog, "prefixB");
    SwingUtilities.invokeAndWait(() -> browse.doClick());
    // The dot in runs.d must not be taken for an extension: the chosen path comes back whole, made
    // absolute.
    assertEquals(new File("runs.d/bio").getAbsolutePath(), ((javax.swing.JTextField)field(dialog, "prefixText")).getText());
    SwingUtilities.invokeAndWait(() -> dialog.dispose());
  }

  @Test
  public void clusteringUIChartsEachCluster() throws Exception
  {
    // without its files the window opens empty
    new File("mixed/mixed_data.ds").delete();
    // Creating and disposing the window must not fail while mixed/mixed_data.ds is missing.
    SwingUtilities.invokeAndWait(() -> new ClusteringUI().dispose());
    new File("mixed").mkdirs();
    Files.copy(new File("normalized_runs/small_shifted-scaled.ds").toPath(), new File("mixed/mixed_data.ds").toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    // ClusteringUI reads these fixed names from the working directory: the data under mixed/ and
    // the learned clustering as single_run-learned.clstr.
    Files.copy(new File(run+"-learned.clstr").toPath(), new File("single_run-learned.clstr").toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    ClusteringUI[] ui=new ClusteringUI[1];
    SwingUtilities.invokeAndWait(() -> ui[0]=new ClusteringUI());
    Chart2D chart=find(ui[0].getContentPane(), Chart2D.class);
    // One trace per learned cluster, each with three points, one per variable.
    assertEquals(3, chart.getTraces().size());
    for (ITrace2D trace : chart.getTraces())
      assertEquals(3, trace.getSize());
    assertTrue("the distribution chart is shown", find(ui[0].getContentPane(), org.jfree.chart.ChartPanel.class) != null);
    SwingUtilities.invokeAndWait(() -> ui[0].dispose());
  }

  /** Chooses the file in the chooser once it shows. */
  static void choose(JFileChooser chooser, String file)
  {
    // Polls every 100 ms until the chooser is on screen, then selects and approves the file on the
    // event thread. This closes the chooser and frees the blocked caller.
    new Thread(() -> {
      try
      {
        while (!chooser.isShowing())
          Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> {
          chooser.setSelectedFile(new File(file));
          chooser.approveSelection();
        });
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }).start();
  }

  @Test
  public void promotorModelViewOpensAModelAndShowsItsTransitions() throws Exception
  {
    PromotorModelView[] view=new PromotorModelView[1];
    SwingUtilities.invokeAndWait(() -> (view[0]=new PromotorModelView()).setVisible(true));
    JFileChooser chooser=(JFileChooser)field(view[0], "fileChooser");
    JList clusters=(JList)field(view[0], "clusterList");
    // a clustering before any model (the default files are not here): its rows show nothing yet
    choose(chooser, run+"-real.clstr");
    click(view[0], "clusterMenu");
    SwingUtilities.invokeAndWait(() -> clusters.setSelectedIndex(0));
    // The model is opened with cluster 0 selected, and the list then shows three clusters.
    choose(chooser, run+".mm");
    click(view[0], "openMenu");
    assertEquals(3, clusters.getModel().getSize());
    // a clustering whose cluster 0 is empty lists its three clusters
    choose(chooser, run+"-real.clstr");
    click(view[0], "clusterMenu");
    assertEquals(3, clusters.getModel().getSize());
    // The third row is named by its label, 3, from the real clustering.
    assertEquals("3", clusters.getModel().getElementAt(2).toString());
    SwingUtilities.invokeAndWait(() -> clusters.setSelectedIndex(1));
    click(view[0], "transitionsMenu");
    JSplitPane split=(JSplitPane)field(view[0], "splitPane");
    assertTrue(split.getBottomComponent() instanceof MotifTransitionPanel);
    // cluster 3 has no model (the model holds clusters 0 to 2): the view stays
    SwingUtilities.invokeAndWait(() -> clusters.setSelectedIndex(2));
    assertTrue(split.getBottomComponent() instanceof MotifTransitionPanel);
    SwingUtilities.invokeAndWait(() -> view[0].dispose());
  }
  @Test
  public void histogramChartTakesCurvesAndBarsOfTheSameClusters() throws Exception
  {
    // Distributions and structure of the learned run, with the third argument left null.
    LearnerResult result=new LearnerResult(run+".distros", run+".stctr", null);
    Clustering clustering=new Clustering(new FileInputStream(run+"-learned.clstr"),
        new DataSet(new FileInputStream("normalized_runs/small_shifted-scaled.ds")));
    int[] variables= { 0, 1, 2 };
    // every variable of cluster 0 sits in the default group, so its curves fill "defaults"
    // and the spare slot is cluster 0's trace again
    Chart2D chart=Charts.asChart(Charts.distroLineTraces(result, new int[] { 0, 1 }, variables));
    // Bars for the same clusters 0 and 1 and the same three variables as the curves.
    ITrace2D[] bars=Charts.histogramChart(Arrays.asList(clustering.getCluster(0), clustering.getCluster(1)), variables);
    Charts.makeBars(chart, bars);
    Charts.addTraces(chart, bars);
    for (ITrace2D bar : bars)
    {
      assertSame(chart, bar.getRenderer());
      // Each bar trace holds 100 points per variable, so 300 for three variables.
      assertEquals(3*100, bar.getSize());
    }
    // After makeBars and addTraces, every trace of the chart, curves included, has the chart as
    // its renderer.
    for (ITrace2D trace : chart.getTraces())
      assertSame(chart, trace.getRenderer());
  }

  @Test
  public void pauseHoldsTheLearnerAtItsNextScore() throws Exception
  {
    SemProgress progress=new SemProgress();
    // Paused before the score arrives, so setScore holds the learner thread.
    progress.pause();
    Thread learner=new Thread(() -> progress.setScore("run", -10));
    learner.start();
    // After 700 ms the thread must still be waiting. After resume it finishes, and its score
    // becomes the chart's only point.
    learner.join(700);
    assertTrue(learner.isAlive());
    progress.resume();
    learner.join(2000);
    assertEquals(1, progress.getScoreChart().getTraces().first().getSize());
  }

  @Test
  public void motifPanelsShowEachMotifAndMarkThePrediction() throws Exception
  {
    // more motifs than states per motif
    MotifTransitionPanel transitions=new MotifTransitionPanel(new PromoterMarkovModel(3, 2, 20));
    // Three tabs, one for each of the three motifs.
    assertEquals(3, find(transitions, JTabbedPane.class).getTabCount());

    PromotorData promoters=new PromotorData(new String[] { "a", "b" }, new String[] { "ccttacagga", "ggggtttt" });
    Cluster cluster=new Clustering(new java.io.ByteArrayInputStream("a\tx\nb\tx\n".getBytes())).getCluster(0);
    Map<String, int[]> real=new HashMap<String, int[]>();
    // Real match of a: start 2 (0-based) and length 8, so characters 2 to 9, ttacagga, are marked
    // blue.
    real.put("a", new int[] { 2, 8 });
    Map<String, int[]> predicted=new HashMap<String, int[]>();
    // Predicted match of a: start 4 and length 3, so aca is marked red.
    predicted.put("a", new int[] { 4, 3 });
    String html=PromoterModelPanel.highlightMatches(promoters, cluster, real, predicted);
    assertTrue(html, html.contains("cc<font color='Blue'>ttacagga</font>8"));
    assertTrue(html, html.contains("cctt<font color='Red'>aca</font>gga"));
    // Only keys with a prediction are written, so b's sequence does not appear.
    assertTrue("b has no prediction", !html.contains("gggg"));
  }
}
