/*
 * Runs the command-line entry point end to end on test resources copied into a temporary folder,
 * then checks the files it writes, its log output, its errors and two helpers it relies on. The
 * class setup runs one seeded learning under prefix, and the separation, analysis and recluster
 * tests read its files. Each key's first two characters name its real cluster.
 */
package lanvoro.microarrayClustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanvoro.libbn.RandomSource;
import lanvoro.libbn.structures.DataSet;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmMotifModel;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.biojava.bio.seq.DNATools;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The clustering command line on three well separated clusters of five records (keys g0_*, g1_*,
 * g2_*), each cluster's promoters holding a motif of its own.
 */
public class MainTest
{
  /**
   * One folder serves the whole class: it is created before the setup and removed after the last
   * test.
   */
  @ClassRule
  public static TemporaryFolder tmp=new TemporaryFolder();
  static File dir, data, promoters;
  static String prefix;

  @BeforeClass
  public static void learnWithoutMotifs() throws IOException
  {
    dir=tmp.getRoot();
    data=copy("expr.ds");
    promoters=copy("promoters.fasta");
    prefix=new File(dir, "run").getPath();
    // The fixed seed makes the learned clustering repeatable, so the separation checks give the
    // same result on every run.
    RandomSource.setSeed(1);
    Main.main(new String[] { "-p", prefix, "-d", data.getPath(), "-c", "3", "-g", "3", "-t", "1", "-s", "5" });
  }

  /**
   * Copies a resource from /clustering/ into the temporary folder, overwrites any earlier copy,
   * and returns the new file.
   */
  static File copy(String name) throws IOException
  {
    File f=new File(dir, name);
    try (InputStream in=MainTest.class.getResourceAsStream("/clustering/"+name))
    {
      Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return f;
  }

  /** Asserts that the records of each real cluster share a label and the clusters' labels differ. */
  static void assertSeparated(File clstr) throws IOException
  {
    Map<String, String> labelOfCluster=new HashMap<String, String>();
    for (String line : Files.readAllLines(clstr.toPath()))
    {
      String[] f=line.split("\t");
      // Each line holds the key, the learned label and further columns. The real cluster is the
      // key's first two characters, so g1_4 belongs to g1.
      String real=f[0].substring(0, 2);
      if (labelOfCluster.containsKey(real))
        assertEquals("label of "+f[0], labelOfCluster.get(real), f[1]);
      else
      {
        // A real cluster seen for the first time must take a label that no other real cluster
        // holds yet.
        assertFalse(f[0]+" shares a label with another cluster", labelOfCluster.containsValue(f[1]));
        labelOfCluster.put(real, f[1]);
      }
    }
    assertEquals(3, labelOfCluster.size());
  }

  @Test
  public void learnSeparatesTheClusters() throws IOException
  {
    assertSeparated(new File(prefix+"-learned.clstr"));
    assertTrue(new File(prefix+".stctr").isFile());
    assertTrue(new File(prefix+".distros").isFile());
    assertFalse("no motif model without -b", new File(prefix+".mm").exists());
  }

  /**
   * Two motifs, with the promoters in the reverse order of the data set's records: the run scores,
   * and g2's promoters (with their motif gattacagg) are learned by the cluster of g2's records.
   */
  @Test
  public void learnWithPromotersWritesMotifModel() throws Exception
  {
    String p=new File(dir, "motifs").getPath();
    List<String> lines=Files.readAllLines(promoters.toPath());
    List<String> reversed=new ArrayList<String>();
    // Each FASTA record is taken to be a header line plus one sequence line. Stepping back two
    // lines at a time keeps each pair together in reverse record order: 30 lines give starts 28,
    // 26, and so on down to 0.
    for (int i=lines.size()-2; i >= 0; i-=2)
      reversed.addAll(lines.subList(i, i+2));
    File reversedPromoters=new File(dir, "reversed.fasta");
    Files.write(reversedPromoters.toPath(), reversed);
    RandomSource.setSeed(1);
    Main.main(new String[] { "-p", p, "-d", data.getPath(), "-c", "3", "-g", "3", "-t", "2", "-s", "3", "-m", "2",
        "-b", reversedPromoters.getPath() });
    assertSeparated(new File(p+"-learned.clstr"));
    for (String written : new String[] { "-learned.clstr", ".distros", ".mm", "-motifs.ds" })
      assertFalse(written+" holds NaN", new String(Files.readAllBytes(new File(p+written).toPath())).contains("NaN"));
    // The motif data set holds 15 records, the same as the data set's three clusters of five.
    assertEquals(15, new DataSet(new FileInputStream(p+"-motifs.ds")).size());

    // The fourth column (index 3) of g2_0's line gives the cluster index to compare. If g2_0 is
    // absent, the index stays -1 and indexing with it below throws.
    int cluster=-1;
    for (String line : Files.readAllLines(new File(p+"-learned.clstr").toPath()))
      if (line.startsWith("g2_0\t"))
        cluster=Integer.parseInt(line.split("\t")[3]);
    PmmMotifModel model=new PmmMotifModel(new FileInputStream(p+".mm"));
    double[] logProbability=new double[model.getClusterCount()];
    // Sums, for each cluster of the model, the log-probability of every g2 promoter, reading the
    // sequence from the line after each header.
    for (int i=0; i < lines.size(); i+=2)
      if (lines.get(i).startsWith(">g2"))
        for (int c=0; c < logProbability.length; c++)
          logProbability[c]+=model.getLogProbability(DNATools.createDNA(lines.get(i+1)), c);
    // g2_0's cluster must score strictly higher than every other cluster.
    for (int c=0; c < logProbability.length; c++)
      assertTrue(Arrays.toString(logProbability), c == cluster || logProbability[c] < logProbability[cluster]);
  }

  @Test
  public void analyzeLogsEachClusterVariance()
  {
    final List<String> lines=new ArrayList<String>();
    // Collects the rendered text of each event logged to Main's logger during the run.
    AppenderSkeleton capture=new AppenderSkeleton()
    {
      protected void append(LoggingEvent event)
      {
        lines.add(event.getRenderedMessage());
      }

      public void close()
      {
      }

      public boolean requiresLayout()
      {
        return false;
      }
    };
    Logger.getLogger(Main.class).addAppender(capture);
    try
    {
      Main.main(new String[] { "-p", prefix, "-a" });
    }
    finally
    {
      // Removed in finally, so later tests do not keep adding to this list.
      Logger.getLogger(Main.class).removeAppender(capture);
    }
    assertEquals(lines.toString(), 3, lines.size());
    for (String line : lines)
    {
      assertTrue(line, line.matches("cluster \\d mean: .*, sd: .*"));
      // the clusters were drawn with sd 0.5
      double mean=Double.parseDouble(line.replaceAll(".*mean: ", "").replaceAll(",.*", ""));
      assertEquals(line, 0.5, mean, 0.3);
    }
  }

  @Test
  public void reclusterWritesTheSavedClustering() throws IOException
  {
    // Reclusters from the saved run under the same prefix. The file it writes, prefix plus
    // "2.clstr", must match the learned clustering line for line.
    Main.main(new String[] { "-p", prefix, "-d", data.getPath(), "--recluster", "2" });
    File clstr=new File(prefix+"2.clstr");
    assertSeparated(clstr);
    assertEquals(Files.readAllLines(new File(prefix+"-learned.clstr").toPath()), Files.readAllLines(clstr.toPath()));
  }

  @Test
  public void errorsPrintMessageAndUsage() throws Exception
  {
    // The second case gives promoters with -b but no -m.
    String[][] cases= { { "-d", data.getPath() }, { "-p", prefix, "-d", data.getPath(), "-c", "3", "-g", "3", "-b",
        promoters.getPath() } };
    String[] messages= { "no prefix given", "no motif count specified" };
    for (int i=0; i < cases.length; i++)
    {
      // Main runs in a separate JVM with this one's java and class path, so its exit status of 1
      // and its standard error can be checked.
      List<String> cmd=new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-cp", System.getProperty("java.class.path"), Main.class.getName()));
      cmd.addAll(List.of(cases[i]));
      Process p=new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      // Standard error is read to its end before waiting, so the child cannot stall on a full
      // pipe, and standard output is discarded.
      String err=new String(p.getErrorStream().readAllBytes());
      assertEquals(1, p.waitFor());
      assertTrue(err, err.contains(messages[i]) && err.contains("usage: Main"));
    }
  }

  @Test
  public void logTransformShiftsTheMinimumToOne() throws IOException
  {
    // The smallest value, -3, is shifted to 1 before the log, so each value v becomes ln(v+4): -3
    // gives 0, 0 gives ln 4 and 5 gives ln 9.
    DataSet ds=new DataSet(new ByteArrayInputStream("key\ta\tb\nr1\t-3\t0\nr2\t2\t5\n".getBytes()));
    Utilities.logData(ds);
    assertEquals(0, ds.getRecord("r1").getValue(0), 1e-12);
    assertEquals(Math.log(4), ds.getRecord("r1").getValue(1), 1e-12);
    assertEquals(Math.log(9), ds.getRecord("r2").getValue(1), 1e-12);
    DataSet positive=new DataSet(new ByteArrayInputStream("key\ta\nr1\t2\n".getBytes()));
    Utilities.logData(positive);
    assertEquals("positive data is not shifted", Math.log(2), positive.getRecord("r1").getValue(0), 1e-12);
  }

  @Test
  public void clusteringReadsTwoAndFourColumnForms() throws IOException
  {
    DataSet ds=new DataSet(new FileInputStream(data));
    // Two-column form of key and label. Here it gives two clusters: g0_0 and g0_1 in cluster 0,
    // and g1_0 in cluster 1.
    Clustering two=new Clustering(new ByteArrayInputStream("g0_0\tA\ng1_0\tB\ng0_1\tA\n".getBytes()), ds);
    assertEquals(2, two.size());
    assertEquals(2, two.getCluster(0).size());
    assertTrue(two.getCluster(1).contains("g1_0"));
    // Four-column form of key, name, confidence and cluster index. g0_0 goes to cluster 2, named
    // map-2, with confidence -1.5, and g1_0 goes to cluster 0.
    Clustering four=new Clustering(new ByteArrayInputStream("g0_0\tmap-2\t-1.5\t2\ng1_0\tmap-0\t-2\t0\n".getBytes()), ds);
    assertEquals("map-2", four.getCluster(2).getName());
    assertEquals(-1.5, four.getCluster(2).getConfidence(0), 0);
    assertTrue(four.getCluster(0).contains("g1_0"));
  }
}
