package lanvoro.libbn.markovModels;

import lanvoro.libbn.markovModels.ModelParameters.StateSequence;

/**
 * Helpers for paths and scores.
 */
public class MarkovModelUtils
{
  /** Sections at or past this one end the model part of a path (E, C, terminal). */
  private static final int END_SECTION=5;

  /**
   * @return {start, length} of the observations covered by the model part of the path: from the
   *         position of the first state past the leading null section (0) to the position of the
   *         first end state
   */
  public static int[] extractRange(int[][] path)
  {
    int start=-1, end=-1;
    for (int[] s : path)
    {
      if (start < 0 && s[StateSequence.SECTIONS] != 0)
        start=s[StateSequence.POSITION];
      if (start >= 0 && s[StateSequence.SECTIONS] >= END_SECTION)
      {
        end=s[StateSequence.POSITION];
        break;
      }
    }
    if (start < 0)
      return new int[] { -1, 0 };
    if (end < 0)
      end=path[path.length-1][StateSequence.POSITION];
    return new int[] { start, end-start };
  }

  /** Bits to nats. */
  public static double base2toE(double bits)
  {
    return bits*Math.log(2);
  }
}
