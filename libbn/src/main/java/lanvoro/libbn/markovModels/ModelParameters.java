package lanvoro.libbn.markovModels;

/**
 * Probabilities of a hidden Markov model whose states are <code>int[]</code>: see
 * {@link StateSequence} for the meaning of the entries. Logarithms are natural.
 */
public interface ModelParameters
{
  /** Indexes into a state. */
  public static final class StateSequence
  {
    /** observation index (may equal the number of observations for terminal states) */
    public static final int POSITION=0;
    /** section, or kind of state */
    public static final int SECTIONS=1;
    /** node within the section */
    public static final int SUBSECTION=2;
  }

  int numPositions();

  int numSections();

  int numSubStates();

  double getInitialLogProb(int[] state);

  double getInitialProb(int[] state);

  /** <code>from</code> is null for the first state of a path. */
  double getObservationLogProb(int[] obs, int[] from, int[] to);

  double getObservationProb(int[] obs, int[] from, int[] to);

  double getTransitionLogProb(int[] from, int[] to);

  double getTransitionProb(int[] from, int[] to);
}
