package lanvoro.libbn.markovModels;

/**
 * Path scores of observations under a model.
 */
public interface ForwardBackward
{
  /** The most probable path through the model and its log score. */
  StateSequenceScore bestStateSequence(int[] observations);

  /** The log score of the given path. */
  double stateSeqScore(int[] observations, int[][] stateSequence);
}
