/*
 * Runs scoreSubHMM's Main as a child JVM in a temporary folder holding one FASTA file and three
 * sub-models, and checks the tab-separated table it prints. run returns the exit code, standard
 * output and standard error as strings. hits picks out the rows of one sequence, split into
 * columns. The tests cover per-sequence ranking with -r, a summed group score from a list file,
 * and the failure when no sequences are given.
 */
package edu.welbetor.lanvoro.scoreSubHMM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scoring seqs.fasta with sub-models: FAM1-0 (WHCYKMPRDE) and FAM1-1 (FGNQSTVILA), both held by
 * seqA at residues 15 and 35 (0-based), and FAM2-0, held by seqD.
 */
public class MainTest
{
  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();
  File dir;

  @Before
  public void setUp() throws Exception
  {
    dir=tmp.getRoot();
    for (String name : new String[] { "seqs.fasta", "FAM1-0.hmm", "FAM1-1.hmm", "FAM2-0.hmm" })
      try (InputStream in=MainTest.class.getResourceAsStream("/models/"+name))
      {
        Files.copy(in, new File(dir, name).toPath());
      }
  }

  /** Runs Main in the copy; returns its exit code, standard output and standard error. */
  String[] run(String... args) throws Exception
  {
    List<String> cmd=new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), Main.class.getName()));
    cmd.addAll(Arrays.asList(args));
    // Standard error goes to a file rather than a pipe, so only standard output has to be drained
    // before waitFor; the file is read after the process has ended.
    Process p=new ProcessBuilder(cmd).directory(dir).redirectError(new File(dir, "err")).start();
    String out=new String(p.getInputStream().readAllBytes());
    return new String[] { Integer.toString(p.waitFor()), out, new String(Files.readAllBytes(new File(dir, "err").toPath())) };
  }

  /** Lines of a sequence: {model, sequence, score, location...} */
  static List<String[]> hits(String out, String sequence)
  {
    List<String[]> hits=new ArrayList<String[]>();
    for (String line : out.split("\n"))
      if (line.split("\t")[1].equals(sequence))
        hits.add(line.split("\t"));
    return hits;
  }

  @Test
  public void eachSequenceGetsItsBestModelsFirst() throws Exception
  {
    // The models are given out of score order, so the order checked below must come from the
    // scores and not from the arguments.
    String[] r=run("-s", "seqs.fasta", "-r", "2", "FAM2-0.hmm", "FAM1-1.hmm", "FAM1-0.hmm");
    // Standard error serves as the failure message.
    assertEquals(r[2], "0", r[0]);
    assertTrue(r[1].startsWith("HMM\tAccession\tScore (bits)"));
    for (String seq : new String[] { "seqA", "seqB", "seqC", "seqD" })
    {
      List<String[]> hits=hits(r[1], seq);
      assertEquals(seq, 2, hits.size());
      assertTrue(seq, Double.parseDouble(hits.get(0)[2]) >= Double.parseDouble(hits.get(1)[2]));
    }
    List<String[]> seqA=hits(r[1], "seqA");
    assertEquals("FAM1-0", seqA.get(0)[0]);
    // A location begins "start,length,", for example 15,10 for the 10-node FAM1-0 at residue 15;
    // its third field is read as a score in thousandths in the next test.
    assertTrue(seqA.get(0)[3].startsWith("15,10,"));
    assertEquals("FAM1-1", seqA.get(1)[0]);
    assertTrue(seqA.get(1)[3].startsWith("35,10,"));
    assertEquals("FAM2-0", hits(r[1], "seqD").get(0)[0]);
  }

  @Test
  public void groupScoreSumsThePartsFromTheList() throws Exception
  {
    Files.write(new File(dir, "list").toPath(), Arrays.asList("FAM1-0.hmm", "FAM1-1.hmm"));
    String[] r=run("-s", "seqs.fasta", "-g", "-f", "list");
    assertEquals(r[2], "0", r[0]);
    String[] seqA=hits(r[1], "seqA").get(0);
    assertEquals("group", seqA[0]);
    // sum of the parts, less log2 of the length and plus the offset of the scorer per model
    double parts=(Integer.parseInt(seqA[3].split(",")[2])+Integer.parseInt(seqA[4].split(",")[2]))/1000.0;
    // Each of the two models takes off log2(57) and adds 16.96072, so parts of 20.0 give 20 -
    // 11.666 + 33.921, about 42.26.
    double expected=parts-2*Math.log(57)/Math.log(2)+2*16.96072;
    // The 0.01 tolerance covers the rounding of the parts to thousandths.
    assertEquals(expected, Double.parseDouble(seqA[2]), 0.01);
    assertTrue(seqA[3].startsWith("15,10,") && seqA[4].startsWith("35,10,"));
  }

  @Test
  public void noSequencesPrintsMessageAndUsage() throws Exception
  {
    String[] r=run("FAM1-0.hmm");
    assertEquals("1", r[0]);
    // The message and usage are written to standard error, and the exit code is 1.
    assertTrue(r[2], r[2].startsWith("no sequence option (-s) given\nusage: Main"));
  }
}
