package lanvoro.libbn.markovModels;

import java.util.Collections;

/**
 * States of a single looping state: <code>{pos,0,0,0}</code> emits observation pos;
 * <code>{n,0,0,1}</code> ends the path after the last of n observations.
 */
public class SimpleTrans implements Transitions
{
  public int[][] getInitialStates(int n)
  {
    return new int[][] { n > 0 ? new int[] { 0, 0, 0, 0 } : new int[] { 0, 0, 0, 1 } };
  }

  public int[][] getTerminalStates(int n)
  {
    return new int[][] { { n, 0, 0, 1 } };
  }

  public Iterable<int[]> getNextStates(int[] state, int n)
  {
    if (state[3] == 1)
      return Collections.emptyList();
    return Collections.singletonList(state[0]+1 < n ? new int[] { state[0]+1, 0, 0, 0 } : new int[] { n, 0, 0, 1 });
  }

  public Iterable<int[]> getPreviousStates(int[] state)
  {
    if (state[0] == 0)
      return Collections.emptyList();
    return Collections.singletonList(new int[] { state[0]-1, 0, 0, 0 });
  }
}
