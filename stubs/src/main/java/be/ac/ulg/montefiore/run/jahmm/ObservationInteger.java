/*
 * Replacement of the outside hidden-Markov-model library (package be.ac.ulg.montefiore.run.jahmm),
 * which cannot be had: only what this project calls, written from its callers.
 */
package be.ac.ulg.montefiore.run.jahmm;

/**
 * An observation that is an integer symbol index.
 */
public class ObservationInteger extends Observation
{
  public final int value;

  public ObservationInteger(int value)
  {
    this.value=value;
  }

  public String toString()
  {
    return Integer.toString(value);
  }
}
