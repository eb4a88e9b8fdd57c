/*
 * Checks small frag helpers in-process, with no child JVM: profile names, FilterProfile on a
 * missing file, how LocationSetMean merges two spans, the moves of FixedLengthTran, and a HmmerIO
 * write-then-read round trip. No state is shared between the tests.
 */
package lanvoro.frag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lanvoro.frag.LocationClustering.LocationSetMean;
import lanvoro.frag.models.HmmerIO;
import lanvoro.frag.models.HmmerModel;
import lanvoro.frag.transitionSets.FixedLengthTran;

import org.junit.Test;

/** The rules under the cut, scoring and linking jobs: names, spans, state sets and model files. */
public class FragRulesTest
{
  @Test
  public void profileNamesRunFromStartToEnd()
  {
    // Each name is the prefix, "-", the index and the suffix, for each index from start to end
    // inclusive, so 2..3 gives two names.
    assertArrayEquals(new String[] { "p-2.profile", "p-3.profile" }, FragUtils.buildProfileNames("p", ".profile", 2, 3));
  }

  @Test(expected=IllegalArgumentException.class)
  public void aMissingProfileIsNotCut()
  {
    // getSubProfiles must throw IllegalArgumentException when the file does not exist.
    new FilterProfile("no-such.profile").getSubProfiles();
  }

  @Test
  public void aSpanStartingEarlierKeepsTheEndBefore()
  {
    LocationSet later=new LocationSet(0, new int[][] { { 12, 8 } }), earlier=new LocationSet(0, new int[][] { { 10, 5 } });
    // Merging span 12-20 ({12,8}) with span 10-15 ({10,5}) gives {10,10}: it starts at the earlier
    // start, 10, and reaches 20, where the later span ends.
    assertArrayEquals(new int[] { 10, 10 }, new LocationSetMean().mean2(Arrays.asList(later, earlier)).getProfileLocations()[0]);
  }

  @Test
  public void fixedLengthStatesMoveOneSectionSetOn()
  {
    // two profiles, three section sets: sections 0-1, 2-3, 4-5
    FixedLengthTran trans=new FixedLengthTran(2, 5, 6, 1);
    List<Integer> next=new ArrayList<Integer>();
    for (int[] s : trans.getNextStates(new int[] { 1, 2, 0 }, 5))
    {
      // From section 2 at length 5, every next state has 4 in slot 0.
      assertEquals(4, s[0]);
      next.add(s[1]);
    }
    // Slot 1 of the next states runs over sections 4 and 5, the following section set.
    assertEquals(Arrays.asList(4, 5), next);
    // Section 4 lies in the last section set, so it has no next states.
    assertTrue(trans.getNextStates(new int[] { 1, 4, 0 }, 5).iterator().hasNext() == false);
    for (int[] s : trans.getPreviousStates(new int[] { 3, 2, 0 }))
      assertTrue(Arrays.toString(s), s[1] == 0 || s[1] == 1);
    assertEquals(2, trans.getTerminalStates(5).length);
  }

  @Test
  public void aWrittenModelReadsBackAndScoresItsJLoop() throws Exception
  {
    // C -> T never: its "*" follows the last E score on the written line
    String text=new String(FragRulesTest.class.getResourceAsStream("/frag/fam.d/fam-FAM1.profile").readAllBytes())
        .replaceFirst("XT .*", "XT     -6644    -14      0    -14      *  -6644  -6644    -14");
    // The edited text is parsed from memory, so the resource file itself is never changed.
    HmmerModel model=HmmerIO.read(new ByteArrayInputStream(text.getBytes()));
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    HmmerIO.write(model, out);
    HmmerModel back=HmmerIO.read(new ByteArrayInputStream(out.toByteArray()));
    // The model must keep its node count through write and read.
    assertEquals(model.numPositions(), back.numPositions());
    // J -> J and J -> B: the J loop's own distribution, not the error path
    double loop=back.getTransitionLogProb(new int[] { 3, HmmerModel.J, 0 }, new int[] { 4, HmmerModel.J, 0 });
    // Both log probabilities must be finite after the round trip; on failure the assertion message
    // prints them.
    double move=back.getTransitionLogProb(new int[] { 3, HmmerModel.J, 0 }, new int[] { 3, HmmerModel.B, 0 });
    assertTrue(loop+" "+move, loop > Double.NEGATIVE_INFINITY && move > Double.NEGATIVE_INFINITY);
  }
}
