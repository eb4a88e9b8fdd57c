package lanvoro.libbn.markovModels;

/**
 * The state graph of a hidden Markov model for a number of observations: where paths start and
 * end and which states follow each other. A successor may keep the position (a silent step).
 */
public interface Transitions
{
  int[][] getInitialStates(int numObservations);

  int[][] getTerminalStates(int numObservations);

  Iterable<int[]> getNextStates(int[] state, int numObservations);

  Iterable<int[]> getPreviousStates(int[] state);
}
