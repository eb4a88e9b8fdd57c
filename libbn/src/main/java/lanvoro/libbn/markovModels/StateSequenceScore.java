package lanvoro.libbn.markovModels;

/**
 * A path of states, first to last, with its score.
 */
public class StateSequenceScore
{
  private final double score;
  private final int[][] stateSequence;

  public StateSequenceScore(double score, int[][] stateSequence)
  {
    this.score=score;
    this.stateSequence=stateSequence;
  }

  public double getScore()
  {
    return score;
  }

  public int[][] getStateSequence()
  {
    return stateSequence;
  }
}
