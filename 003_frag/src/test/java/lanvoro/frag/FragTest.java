/*
 * Runs frag's programs end to end, each in a child JVM whose working directory is a fresh copy of
 * the /frag resource tree, and fails unless the exit code is 0. Results are read back from the
 * files the jobs leave, mostly gzip location files that FragUtils.readLocations2 turns into maps
 * keyed by sequence name. Some jobs need earlier ones: scoring with -x l5s3 reads the sub-profiles
 * that a cut with -l 5 -m 3 wrote, so cutAndScore or an explicit cut runs first. The last two
 * tests call Hmm and FragUtils directly, with no child process.
 */
package lanvoro.frag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import edu.ucf.cs.hmm.visualizer.Hmm;
import edu.ucf.cs.hmm.visualizer.P7Trace;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of lanvoro.frag, each started as its own program in a copy of the family set "fam":
 * FAM1 is a 30-node model conserved at nodes 1-10 (WHCYKMPRDE) and 21-30 (FGNQSTVILA) and null
 * between; seqA holds both stretches at residues 15 and 35 (0-based), seqC only the first.
 */
public class FragTest
{
  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();
  File dir;

  @Before
  public void copyFamilySet() throws IOException, URISyntaxException
  {
    dir=tmp.getRoot();
    // The resource URI becomes a Path so the tree can be walked, which needs /frag to lie on the
    // file system.
    Path from=Paths.get(FragTest.class.getResource("/frag").toURI());
    try (Stream<Path> files=Files.walk(from))
    {
      // Files.walk yields each directory before its contents, so target folders exist before files
      // are copied into them. The root comes first, relativizes to an empty path and resolves to
      // dir itself; REPLACE_EXISTING lets that copy succeed while dir is still empty.
      for (Path p : (Iterable<Path>)files::iterator)
        Files.copy(p, dir.toPath().resolve(from.relativize(p).toString()),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** Runs a main class in the copy, as its own process; returns what it printed. */
  String run(Class<?> main, String... args) throws IOException, InterruptedException
  {
    List<String> cmd=new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), main.getName()));
    cmd.addAll(Arrays.asList(args));
    Process p=new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    String out=new String(p.getInputStream().readAllBytes());
    // The child's whole output is the failure message, so a failed job shows its log.
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  File file(String path)
  {
    return new File(dir, path);
  }

  Map<String, LocationSet> locations(String path)
  {
    File f=file(path);
    assertTrue(f+" missing", f.isFile());
    // The isFile check above gives a clear message for a missing file before parsing starts.
    return FragUtils.readLocations2(f);
  }

  @Test
  public void cutKeepsTheConservedRegions() throws Exception
  {
    // Naming FAM1 limits the cut to that family; the -l 5 -m 3 options give the set directory its
    // suffix, l5s3.
    run(Main.class, "-p", "fam", "-c", "-l", "5", "-m", "3", "FAM1");
    File set=file("fam.d/fam_profiles-l5s3");
    // Each line holds the piece index, its first node and its length in nodes.
    assertEquals(Arrays.asList("0\t1\t10", "1\t21\t10"), Files.readAllLines(new File(set, "FAM1.shmm-locations").toPath()));
    String[] consensus= { "WHCYKMPRDE", "FGNQSTVILA" };
    for (int k=0; k < 2; k++)
    {
      Hmm sub=new Hmm();
      sub.read(new File(set, "FAM1-"+k+".profile").getPath());
      assertEquals(10, sub.M);
      assertEquals("FAM1-"+k, sub.acc);
      assertEquals(consensus[k], sub.consensus);
    }
    assertTrue("only the families named are cut", !new File(set, "FAM2.shmm-locations").exists());
  }

  @Test
  public void scoreHmmerLocatesTheFamilyInItsMember() throws Exception
  {
    // HMMER scores the whole family profiles, so no cut is needed first.
    run(Main.class, "-p", "fam", "-s", "-a", "HMMER");
    Map<String, LocationSet> fam1=locations("fam.d/locations/FAM1-.locations.gz");
    assertEquals(4, fam1.size());
    for (String other : new String[] { "seqB", "seqC", "seqD" })
      assertTrue(other, fam1.get("seqA").getScore() > fam1.get(other).getScore());
    // seqA's first location starts at 15 and spans 30 residues, covering both conserved blocks and
    // the null nodes between them.
    assertArrayEquals(new int[] { 15, 30 }, Arrays.copyOf(fam1.get("seqA").getProfileLocations()[0], 2));
    assertTrue(file("fam.d/class/FAM1-.class.gz").isFile());
    // FAM2 is scored as well and marked finished by its .done file.
    assertTrue(file("fam.d/FAM2-.done").isFile());
  }

  @Test
  public void scoreMultidomainPlacesEachSubProfile() throws Exception
  {
    run(Main.class, "-p", "fam", "-c", "-l", "5", "-m", "3");
    // -x l5s3 selects the cut set written by the previous run; MD places each sub-profile
    // separately, which gives the two locations checked below.
    run(Main.class, "-p", "fam", "-s", "-a", "MD", "-x", "l5s3");
    LocationSet seqA=locations("fam.d/fam_profiles-l5s3/locations/FAM1-.locations.gz").get("seqA");
    assertArrayEquals(new int[] { 15, 10 }, Arrays.copyOf(seqA.getProfileLocations()[0], 2));
    assertArrayEquals(new int[] { 35, 10 }, Arrays.copyOf(seqA.getProfileLocations()[1], 2));
  }

  @Test
  public void scoreSubStringInBlocks() throws Exception
  {
    run(Main.class, "-p", "fam", "-c", "-l", "5", "-m", "3", "-t", "T");
    // Tag T puts both the cut and the results under fam_profiles-Tl5s3/T; with -n 4 -b 2 the
    // results fall into blocks b0 and b1, as the assertions below show.
    run(Main.class, "-p", "fam", "-s", "-a", "SS", "-x", "l5s3", "-t", "T", "-n", "4", "-b", "2");
    String result="fam.d/fam_profiles-Tl5s3/T/";
    Map<String, LocationSet> b0=locations(result+"b0/locations/FAM1-b0.locations.gz");
    Map<String, LocationSet> b1=locations(result+"b1/locations/FAM1-b1.locations.gz");
    // The keys are sorted so the comparison does not depend on map order.
    assertEquals(Arrays.asList("seqA", "seqB", "seqC"), new ArrayList<String>(new java.util.TreeSet<String>(b0.keySet())));
    assertEquals(Arrays.asList("seqD"), new ArrayList<String>(b1.keySet()));
    // seqA holds both blocks and outranks seqC, which holds only the first and in turn outranks
    // seqB.
    assertTrue(b0.get("seqA").getScore() > b0.get("seqC").getScore());
    assertTrue(b0.get("seqC").getScore() > b0.get("seqB").getScore());
    // The second location is FAM1-1's, at residue 35.
    assertArrayEquals(new int[] { 35, 10 }, Arrays.copyOf(b0.get("seqA").getProfileLocations()[1], 2));
    assertTrue(file(result+"b1/FAM2-b1.done").isFile());
    assertTrue(file(result+"b1/class/FAM2-b1.class.gz").isFile());
  }

  /**
   * Cuts both families and scores them with MD, untagged, into fam.d/fam_profiles-l5s3: the
   * directory that --prosite -t fam_profiles-l5s3 and --cross-link -x l5s3 read.
   */
  void cutAndScore() throws Exception
  {
    run(Main.class, "-p", "fam", "-c", "-l", "5", "-m", "3");
    run(Main.class, "-p", "fam", "-s", "-a", "MD", "-x", "l5s3");
  }

  /**
   * The folder where the prosite comparisons below write their samples and results.
   */
  static final String prositeDir="fam.d/fam_profiles-l5s3/sampled-prosite2-o50/";

  @Test
  public void prositeFamilyOnTheSubProfileOverlapsFully() throws Exception
  {
    cutAndScore();
    run(Main.class, "-p", "fam", "-d", "-e", "prosite.clstr", "-f", "prosite", "-t", "fam_profiles-l5s3");
    List<String> fam1=Files.readAllLines(file(prositeDir+"FAM1.result").toPath());
    assertTrue(fam1.get(0), fam1.get(0).startsWith("FAM1-0\tPS1\t[1.0, 1.0, 1.0, 2.0, 2.0, 2.0, 2.0,"));
    assertTrue(fam1.get(3), fam1.get(3).startsWith("FAILED FAM1-1\tPS1\t[0.0, 0.0, 0.0, 0.0, 2.0, 2.0, 2.0"));
    // seqC is in PS3, whose location file has no line for it
    assertTrue(file(prositeDir+"FAM1.done").isFile());
  }

  @Test
  public void prositeSamplesDrawLocationsOfTheCutLengths() throws Exception
  {
    cutAndScore();
    // -w 2 asks for two sample files per family, checked here for FAM2.
    run(Main.class, "-p", "fam", "-d", "-e", "prosite.clstr", "-f", "prosite", "-t", "fam_profiles-l5s3", "-w", "2");
    File[] samples=file(prositeDir).listFiles((d, name) -> name.startsWith("FAM2-") && name.endsWith(".sample"));
    assertEquals(2, samples.length);
    for (File sample : samples)
    {
      // PS2 spans its members whole, so every random location of a FAM2 sub-profile lies in it
      List<String> lines=Files.readAllLines(sample.toPath());
      assertEquals(2, lines.size());
      assertTrue(lines.get(1), lines.get(1).startsWith("FAM2-1\tPS2\t[1.0, 1.0, 1.0, 2.0"));
    }
    // samples mark no family done: the comparison after them writes its results
    run(Main.class, "-p", "fam", "-d", "-e", "prosite.clstr", "-f", "prosite", "-t", "fam_profiles-l5s3");
    assertTrue(file(prositeDir+"FAM2.result").isFile());
  }

  @Test
  public void crossLinkKeepsTheLocationsInsideTheDomain() throws Exception
  {
    cutAndScore();
    run(Main.class, "-p", "fam", "-g", "-u", "dufs", "-v", "clans.clstr", "-x", "l5s3");
    // The cross-link job leaves shmm-cache in the cut set's folder and writes FAM1.locations.gz in
    // the working directory.
    assertTrue(file("fam.d/fam_profiles-l5s3/shmm-cache").isFile());
    try (java.io.InputStream in=new java.util.zip.GZIPInputStream(new java.io.FileInputStream(file("FAM1.locations.gz"))))
    {
      // seqA's domain is 10-50 (its repeat at 100-120 is skipped, as are the lines of a family and
      // a sequence outside the clustering); seqC's is 0-20
      assertEquals("seqA\t15,10\t35,10\nseqC\t8,10\tnull\n", new String(in.readAllBytes()));
    }
  }

  @Test
  public void relativeEntropySumsTheNodeInformation() throws Exception
  {
    // The output is the profile path, a tab and the summed relative entropy.
    String out=run(HmmRelativeEntropy.class, "fam.d/fam-FAM1.profile");
    String[] f=out.trim().split("\t");
    assertEquals("fam.d/fam-FAM1.profile", f[0]);
    // 20 nodes emit their residue with 0.8 and every other with 0.2/19, the null model 0.05 each
    double node=0.8*Math.log(16)/Math.log(2)+0.2*Math.log(0.2/19/0.05)/Math.log(2);
    // Each node gives 0.8*4 + 0.2*log2(0.2105), about 2.750 bits, so 20 nodes give about 55.01.
    assertEquals(20*node, Double.parseDouble(f[1]), 1e-3);
  }

  @Test
  public void testerAlignsToTheHmmer3Model() throws Exception
  {
    // Tester takes no arguments and must leave exactly one frag.log.* file in the working
    // directory.
    run(Tester.class);
    File[] logs=dir.listFiles((d, name) -> name.startsWith("frag.log."));
    assertEquals(1, logs.length);
    String log=new String(Files.readAllBytes(logs[0].toPath()));
    assertTrue(log, log.contains("consensus: TGLEPGTEYEFRVQA"));
    // The trace has 15 M states, one for each residue of the 15-letter consensus.
    assertTrue(log, log.contains("S N B M M M M M M M M M M  M  M  M  M  M  E C T"));
  }

  @Test
  public void matchCoordsCountFromTheFirstMatchedResidue() throws Exception
  {
    Hmm fam1=new Hmm();
    fam1.read(file("fam.d/fam-FAM1.profile").getPath());
    P7Trace trace=fam1.doAlign("AAAAWHCYKMPRDEGGGGGGGGGGFGNQSTVILAKK");
    // After the four leading A's the match starts at 4 and runs 30 residues, through both blocks
    // and the ten G's; coords[2] is the trace score times 1000, cut to an int.
    int[] coords=FragUtils.getMatchCoords(trace);
    assertEquals(4, coords[0]);
    assertEquals(30, coords[1]);
    assertEquals((int)(trace.score*1000), coords[2]);

    // with E -> J allowed, two copies of the consensus at 4 and 40: the second hit, after a J loop
    File multiHit=file("multi-hit.profile");
    // The pattern keeps "XT" and its first three values and replaces only the "*" in the fourth
    // field with -1000.
    Files.write(multiHit.toPath(), new String(Files.readAllBytes(file("fam.d/fam-FAM1.profile").toPath()))
        .replaceFirst("(XT +\\S+ +\\S+ +\\S+ +)\\*", "$1-1000").getBytes());
    Hmm twoHits=new Hmm();
    twoHits.read(multiHit.getPath());
    String consensus="WHCYKMPRDEAAAAAAAAAAFGNQSTVILA";
    // The second copy starts at 4 + 30 + 6 = 40, and the coordinates returned are those of that
    // later hit.
    coords=FragUtils.getMatchCoords(twoHits.doAlign("GGGG"+consensus+"GGGGGG"+consensus));
    assertEquals(40, coords[0]);
    assertEquals(30, coords[1]);
  }

  @Test
  public void locationFileReadsBackWhatWasWritten() throws Exception
  {
    // Each location is start, length and a third value; the negative third value must survive the
    // round trip as well.
    LocationSet ls=new LocationSet("seqX", 2.5, new int[][] { { 3, 10, 1000 }, { 20, 5, -200 } });
    String name=file("x.locations").getPath();
    // writeLocations writes name plus ".gz", which is the file read back on the next line.
    FragUtils.writeLocations(Arrays.asList(ls), name);
    LocationSet back=FragUtils.readLocations2(new File(name+".gz")).get("seqX");
    assertEquals(2.5, back.getScore(), 0);
    assertArrayEquals(ls.getProfileLocations(), back.getProfileLocations());
  }
}
