/*
 * Models one emitting state. Every state starts with log probability 0. An emitting state scores
 * its observation, and each step to another emitting state costs loopProb. The end state costs
 * 1−loopProb and emits nothing.
 */
package lanvoro.libbn.markovModels;

import lanvoro.libbn.distributions.Distribution;

/**
 * One emitting state that loops with probability <code>loopProb</code> and otherwise ends;
 * states as {@link SimpleTrans} gives them (flag 1 = end, emits nothing).
 */
public class SimpleModel implements ModelParameters
{
  private final Distribution observations;
  private final double loopProb;

  public SimpleModel(Distribution observations, double loopProb)
  {
    this.observations=observations;
    this.loopProb=loopProb;
  }

  public int numPositions()
  {
    return -1;
  }

  public int numSections()
  {
    return 1;
  }

  public int numSubStates()
  {
    return 1;
  }

  private static boolean isEnd(int[] state)
  {
    // The end flag sits at index 3, so a state shorter than four entries counts as emitting.
    return state.length > 3 && state[3] == 1;
  }

  public double getInitialLogProb(int[] state)
  {
    return 0;
  }

  public double getInitialProb(int[] state)
  {
    return 1;
  }

  public double getObservationLogProb(int[] obs, int[] from, int[] to)
  {
    // The log probability is read at the observation indexed by the target state's position; an
    // end state adds 0.
    return isEnd(to) ? 0 : observations.getLogProbability(obs[to[StateSequence.POSITION]]);
  }

  public double getObservationProb(int[] obs, int[] from, int[] to)
  {
    return Math.exp(getObservationLogProb(obs, from, to));
  }

  public double getTransitionLogProb(int[] from, int[] to)
  {
    // The cost depends only on the target state. With loopProb 0.9 and three observations, the
    // path pays ln 0.9 twice, then ln 0.1 for the end.
    return Math.log(isEnd(to) ? 1-loopProb : loopProb);
  }

  public double getTransitionProb(int[] from, int[] to)
  {
    return Math.exp(getTransitionLogProb(from, to));
  }
}
