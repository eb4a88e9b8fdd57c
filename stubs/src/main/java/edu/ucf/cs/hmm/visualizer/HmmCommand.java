/*
 * Replacement of the outside profile-HMM library (package edu.ucf.cs.hmm.visualizer), which cannot
 * be had: only what this project calls, written from its callers.
 */
package edu.ucf.cs.hmm.visualizer;

/**
 * An edit of a model; the callers of this project pass none.
 */
public interface HmmCommand
{
}
