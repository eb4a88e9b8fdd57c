/*
 * Replacement of the outside hidden-Markov-model library (package be.ac.ulg.montefiore.run.jahmm),
 * which cannot be had: only what this project calls, written from its callers.
 */
package be.ac.ulg.montefiore.run.jahmm;

/**
 * One observed symbol.
 */
public abstract class Observation
{
}
