/*
 * Replacement of the outside profile-HMM library (package edu.ucf.cs.hmm.visualizer), which cannot
 * be had: only what this project calls, written from its callers.
 */
package edu.ucf.cs.hmm.visualizer;

/**
 * A model file that is not in a HMMER format this package reads.
 */
public class InvalidFormatException extends Exception
{
  public InvalidFormatException(String message)
  {
    super(message);
  }
}
