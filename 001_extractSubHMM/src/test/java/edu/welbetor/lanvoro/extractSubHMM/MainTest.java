/*
 * Tests the extractSubHMM command line end to end. setUp copies the FAM1.hmm resource into a fresh
 * models folder and creates an empty work folder. run then starts Main as a separate JVM inside
 * work, and read loads the sub-model files that Main left there back through Hmm. run and read
 * both depend on setUp having created those folders first.
 */
package edu.welbetor.lanvoro.extractSubHMM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import edu.ucf.cs.hmm.visualizer.Hmm;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Cutting FAM1.hmm, a 30-node model conserved at nodes 1-10 (WHCYKMPRDE) and 21-30 (FGNQSTVILA).
 */
public class MainTest
{
  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();
  File work, model;

  @Before
  public void setUp() throws Exception
  {
    work=tmp.newFolder("work");
    model=new File(tmp.newFolder("models"), "FAM1.hmm");
    try (InputStream in=MainTest.class.getResourceAsStream("/models/FAM1.hmm"))
    {
      Files.copy(in, model.toPath());
    }
  }

  /** Runs Main in the work folder; returns its exit code and output. */
  Object[] run(String... args) throws Exception
  {
    // The child JVM uses the current java.home and class path, so it sees the same Main and test
    // resources as this JVM.
    List<String> cmd=new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), Main.class.getName()));
    cmd.addAll(Arrays.asList(args));
    // Merging standard error into standard output lets the tests check error messages and usage
    // text in one string.
    Process p=new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).start();
    // Output is read to its end before waitFor, so a child that fills the pipe buffer cannot block
    // waiting for a reader.
    String out=new String(p.getInputStream().readAllBytes());
    return new Object[] { p.waitFor(), out };
  }

  Hmm read(String name) throws Exception
  {
    Hmm hmm=new Hmm();
    hmm.read(new File(work, name).getPath());
    return hmm;
  }

  @Test
  public void cutAtGivenNodesKeepsBothEnds() throws Exception
  {
    // Cutting at nodes 21 to 30 must yield one 10-node model holding only the second conserved
    // block, numbered 0 as the first piece written.
    assertEquals(0, run("-c", "21,30", model.getPath())[0]);
    Hmm sub=read("FAM1-0.hmm");
    assertEquals(10, sub.M);
    assertEquals("FGNQSTVILA", sub.consensus);
    assertEquals("FAM1-0", sub.acc);
  }

  @Test
  public void automaticCutWritesIntoTheWorkingDirectory() throws Exception
  {
    // With -l 5 and -m 3 both conserved blocks are found and numbered in node order, and the files
    // land in work rather than beside the model.
    assertEquals(0, run("-l", "5", "-m", "3", model.getPath())[0]);
    assertEquals("WHCYKMPRDE", read("FAM1-0.hmm").consensus);
    assertEquals("FGNQSTVILA", read("FAM1-1.hmm").consensus);
    assertEquals("FAM1-1", read("FAM1-1.hmm").acc);
  }

  @Test
  public void badOptionsPrintMessageAndUsage() throws Exception
  {
    String[][] cases= { { "-c", "x,5", model.getPath() }, { "-m", "3", model.getPath() } };
    String[] messages= { "bad coordinate given: x,5", "no length (l) given" };
    for (int i=0; i < cases.length; i++)
    {
      Object[] result=run(cases[i]);
      assertEquals(1, result[0]);
      // The message, a newline and then the usage line must come in that order; the whole output
      // is shown if the assertion fails.
      assertTrue((String)result[1], ((String)result[1]).startsWith(messages[i]+"\nusage: Main"));
    }
  }
}
