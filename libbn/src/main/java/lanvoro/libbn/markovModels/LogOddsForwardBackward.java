package lanvoro.libbn.markovModels;

/**
 * Scores of a model less the best score of a null model for the same observations.
 */
public class LogOddsForwardBackward implements ForwardBackward
{
  private final ForwardBackward model, nullModel;

  public LogOddsForwardBackward(ForwardBackward model, ForwardBackward nullModel)
  {
    this.model=model;
    this.nullModel=nullModel;
  }

  public StateSequenceScore bestStateSequence(int[] observations)
  {
    StateSequenceScore best=model.bestStateSequence(observations);
    return new StateSequenceScore(best.getScore()-nullModel.bestStateSequence(observations).getScore(),
        best.getStateSequence());
  }

  public double stateSeqScore(int[] observations, int[][] stateSequence)
  {
    return model.stateSeqScore(observations, stateSequence)-
        nullModel.bestStateSequence(observations).getScore();
  }
}
