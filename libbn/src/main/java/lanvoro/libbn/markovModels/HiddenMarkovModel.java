/*
 * Pairs fixed parameters with their state graph, so that DefaultForwardBackward can be built from
 * this single object; both are set at construction and returned as held.
 */
package lanvoro.libbn.markovModels;

/**
 * A model's probabilities together with its state graph.
 */
public class HiddenMarkovModel
{
  private final ModelParameters parameters;
  private final Transitions transitions;

  public HiddenMarkovModel(ModelParameters parameters, Transitions transitions)
  {
    this.parameters=parameters;
    this.transitions=transitions;
  }

  public ModelParameters getParameters()
  {
    return parameters;
  }

  public Transitions getTransitions()
  {
    return transitions;
  }
}
