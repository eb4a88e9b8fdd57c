/*
 * Each test builds inputs from the /clustering resources inside a temporary folder and starts one
 * driver's main class as a separate program through run, with that folder as working directory. It
 * then checks the files or log output the driver left behind. copy and bioSet lay out the
 * ecrdb_tests/set2 folder the drivers read. The ChooseBest test differs: it writes into the folder
 * ChooseBest names and removes what it created in a finally block.
 */
package lanvoro.microarrayClustering.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanvoro.libbn.RandomSource;
import lanvoro.microarrayClustering.Main;
import lanvoro.microarrayClustering.SequenceData;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.motifSearch.PositionEstimator;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmMotifModel;
import lanvoro.microarrayClustering.motifSearch.pmm.PromoterMarkovModel;

import org.biojava.bio.seq.ProteinTools;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The experiment drivers, each started as its own program in a working directory made for it, on
 * the three-cluster test data (five records each; promoter motifs acgtacgt, ttggccaa and ttacagga).
 */
public class DriversTest
{
  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  /** Runs a main class with the working directory dir; returns what it printed. */
  static String run(File dir, Class<?> main, String... args) throws Exception
  {
    // The child uses the running JVM's java binary and the same class path, so it can load both
    // the drivers and the test resources.
    List<String> cmd=new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), main.getName()));
    cmd.addAll(Arrays.asList(args));
    Process p=new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    // Error output is merged into the one stream, and reading it to its end before waitFor keeps
    // the child from blocking on a full pipe.
    String out=new String(p.getInputStream().readAllBytes());
    // The captured output is the assertion message, so a driver that exits non-zero shows its log
    // in the test report.
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  static void copy(String resource, File to) throws Exception
  {
    // Creates missing folders such as ecrdb_tests/set2 or motifs before copying.
    to.getParentFile().mkdirs();
    try (InputStream in=DriversTest.class.getResourceAsStream("/clustering/"+resource))
    {
      Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** The bio set as HmmTester and ChooseBest read it: all.ds, all.clstr (real labels), all.fasta. */
  static File bioSet(File dir) throws Exception
  {
    File set=new File(dir, "ecrdb_tests/set2");
    copy("expr.ds", new File(set, "all.ds"));
    copy("promoters.fasta", new File(set, "all.fasta"));
    List<String> clstr=new ArrayList<String>();
    for (String line : Files.readAllLines(new File(set, "all.ds").toPath()).subList(1, 16))
      clstr.add(line.substring(0, 4)+"\t"+line.substring(0, 2));
    Files.write(new File(set, "all.clstr").toPath(), clstr);
    return set;
  }

  @Test
  public void hmmTesterWritesEachRestart() throws Exception
  {
    File set=bioSet(tmp.getRoot());
    // HmmTester writes its models into this folder, so it must exist before the run.
    new File(set, "restarts").mkdir();
    run(tmp.getRoot(), HmmTester.class, "t-");
    // Five restarts, r0 to r4, each checked for three clusters and 22 motif states in the first
    // cluster's model.
    for (int r=0; r < 5; r++)
    {
      PmmMotifModel model=new PmmMotifModel(new FileInputStream(new File(set, "restarts/t-run5-noback-r"+r+".mm")));
      assertEquals(3, model.getClusterCount());
      assertEquals(22, model.getHmm(0).getNumMotifStates());
    }
  }

  @Test
  public void chooseBestTakesEachClusterFromTheBetterFile() throws Exception
  {
    // ChooseBest reads its inputs in the folder its code names: inputs that are there already stay
    File set=new File(new ChooseBest().workingDir, "ecrdb_tests/set2");
    String[] inputs= { "all.clstr", "all.fasta", "all-revcom.motif_locations" };
    for (String name : inputs)
      Assume.assumeFalse(name+" exists in "+set, new File(set, name).exists());
    File dir=tmp.getRoot();
    copy("expr.ds", new File(dir, "expr.ds"));
    copy("promoters.fasta", new File(dir, "promoters.fasta"));
    String prefix=new File(dir, "run").getPath();
    // seeded, in this process: a run that uses cluster 0, as ChooseBest pairs the listed clusters with the models
    RandomSource.setSeed(1);
    Main.main(new String[] { "-p", prefix, "-d", new File(dir, "expr.ds").getPath(), "-c", "3", "-g", "3", "-t", "1", "-s",
        "3", "-m", "1", "-b", new File(dir, "promoters.fasta").getPath() });
    // the model of the run, and the same with the motif models of clusters 0 and 2 swapped
    PmmMotifModel swapped=new PmmMotifModel(new FileInputStream(prefix+".mm"));
    // With clusters 0 and 2 exchanged, picking each cluster from the better of the two files
    // should rebuild the unswapped model.
    PromoterMarkovModel first=swapped.getHmm(0);
    swapped.setHmm(0, swapped.getHmm(2));
    swapped.setHmm(2, first);
    swapped.write(new FileOutputStream(new File(dir, "swapped.mm")));

    // Remembers whether the folder existed, so that the finally block removes only folders this
    // test created.
    boolean made=!set.exists();
    set.mkdirs();
    try
    {
      Files.copy(new File(prefix+"-learned.clstr").toPath(), new File(set, "all.clstr").toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      // the sequences of cluster 2 first and of cluster 0 last: ChooseBest finds them by key
      List<String> fasta=Files.readAllLines(new File(dir, "promoters.fasta").toPath());
      List<String> ordered=new ArrayList<String>();
      for (int c=2; c >= 0; c--)
        for (String member : Files.readAllLines(new File(prefix+"-learned.clstr").toPath()))
          if (member.endsWith("\t"+c))
          {
            // Each member's header line and the sequence line after it are copied; a key with no
            // header gives -1 here and subList throws.
            int i=fasta.indexOf(">"+member.split("\t")[0]);
            ordered.addAll(fasta.subList(i, i+2));
          }
      Files.write(new File(set, "all.fasta").toPath(), ordered);
      // A single location line, so the third input ChooseBest reads is present.
      Files.write(new File(set, "all-revcom.motif_locations").toPath(), Collections.singletonList("g2_0\tx\t10\t8"));

      // The swapped model is passed first and the run's own model second.
      run(dir, ChooseBest.class, "swapped.mm", prefix+".mm");
      // The chosen combination must equal the run's model line by line.
      assertEquals(Files.readAllLines(new File(prefix+".mm").toPath()),
          Files.readAllLines(new File(dir, "best-combination.mm").toPath()));
    }
    finally
    {
      for (String name : inputs)
        new File(set, name).delete();
      if (made)
        for (File d=set; d != null && d.delete(); d=d.getParentFile())
          ;
    }
  }

  @Test
  public void testsLearnsTheSyntheticClusters() throws Exception
  {
    File dir=tmp.getRoot();
    // Tests takes no arguments and writes its temp-* files into the working directory.
    run(dir, Tests.class);
    Map<String, String> real=new HashMap<String, String>();
    for (String line : Files.readAllLines(new File(dir, "temp-real.clstr").toPath()))
      real.put(line.split("\t")[0], line.split("\t")[1]);
    // most records share their learned cluster with their real one (five restarts may still
    // join two real clusters)
    Map<String, Map<String, Integer>> counts=new HashMap<String, Map<String, Integer>>();
    for (String line : Files.readAllLines(new File(dir, "temp-learned.clstr").toPath()))
    {
      String[] f=line.split("\t");
      // For each learned cluster, counts how many of its records carry each real label.
      counts.computeIfAbsent(f[1], k -> new HashMap<String, Integer>()).merge(real.get(f[0]), 1, Integer::sum);
    }
    int agreeing=0;
    // Each learned cluster contributes its most common real label: counts {a:5}, {b:5}, {c:4, b:1}
    // give 5+5+4 = 14 of 15, above 0.75 × 15 = 11.25.
    for (Map<String, Integer> ofLearned : counts.values())
      agreeing+=Collections.max(ofLearned.values());
    assertTrue(agreeing+" of "+real.size(), agreeing > 0.75*real.size());
    for (String name : new String[] { "temp.stctr", "temp.distros", "temp-real.stctr", "temp.ds" })
      assertTrue(name, new File(dir, name).isFile());
  }

  @Test
  public void pmmTestsReportsEveryParameterSet() throws Exception
  {
    String out=run(tmp.getRoot(), PmmTests.class, "10", "30");
    // The log must contain a WARN line for each of the twelve parameter sets 0 to 11.
    for (int set=0; set < 12; set++)
      assertTrue("row "+set, out.contains("WARN  PmmTests - "+set+": "));
    assertFalse(out, out.contains("ERROR"));
  }

  @Test
  public void motifSearchTestsLoadsThePromoters() throws Exception
  {
    File dir=tmp.newFolder("run");
    // Run from tmp/run, MotifSearchTests must log no ERROR while the promoter file is in
    // tmp/motifs, and must log one once the file is deleted.
    copy("promoters.fasta", new File(tmp.getRoot(), "motifs/psk_promotors.fasta"));
    assertFalse(run(dir, MotifSearchTests.class).contains("ERROR"));
    new File(tmp.getRoot(), "motifs/psk_promotors.fasta").delete();
    assertTrue(run(dir, MotifSearchTests.class).contains("ERROR"));
  }

  @Test
  public void positionEstimatesFindAProteinMotif() throws Exception
  {
    File fasta=tmp.newFile("proteins.fasta");
    // The four p sequences share WWW from index 5 (G0 A1 V2 L3 I4 W5); the two q sequences have no
    // W.
    Files.write(fasta.toPath(), Arrays.asList(">p0", "GAVLIWWWPSTC", ">p1", "AGLVIWWWSPCT", ">p2", "VLAGIWWWTCPS", ">p3",
        "LIVAGWWWCSTP", ">q0", "GAVLIPSTCKRE", ">q1", "AGLVISPCTREK"));
    SequenceData proteins=new SequenceData(fasta.getPath(), ProteinTools.getAlphabet());
    Clustering two=new Clustering(new java.io.ByteArrayInputStream("p0\tx\np1\tx\np2\tx\np3\tx\nq0\ty\nq1\ty\n".getBytes()));
    // The estimate checked is the first entry of the first row; its mean must lie within 0.5 of 5.
    PositionEstimator estimator=new PositionEstimator(proteins, two, 1);
    // WWW starts at 5 in every sequence
    assertEquals(5, estimator.getEstimates()[0][0].getMean(), 0.5);
  }
}
