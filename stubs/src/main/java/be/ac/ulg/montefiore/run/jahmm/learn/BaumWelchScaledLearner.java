/*
 * Replacement of the outside hidden-Markov-model library (package be.ac.ulg.montefiore.run.jahmm),
 * which cannot be had: only what this project calls, written from its callers.
 */
package be.ac.ulg.montefiore.run.jahmm.learn;

import be.ac.ulg.montefiore.run.jahmm.ForwardBackwardCalculator;

/**
 * The parts of scaled Baum-Welch learning that subclasses build their iterations from.
 */
public class BaumWelchScaledLearner
{
  private int nbIterations=9;

  public int getNbIterations()
  {
    return nbIterations;
  }

  public void setNbIterations(int nbIterations)
  {
    this.nbIterations=nbIterations;
  }

  /**
   * gamma[t][i] = sum_j xi[t][i][j]; the last step, left by no transition, takes the posterior
   * of arriving in each state.
   */
  protected double[][] estimateGamma(double[][][] xi, ForwardBackwardCalculator fbc)
  {
    int n=xi[0].length;
    double[][] gamma=new double[xi.length+1][n];
    for (int t=0; t < xi.length; t++)
      for (int i=0; i < n; i++)
        for (int j=0; j < n; j++)
          gamma[t][i]+=xi[t][i][j];
    for (int i=0; i < n; i++)
      for (int j=0; j < n; j++)
        gamma[xi.length][j]+=xi[xi.length-1][i][j];
    return gamma;
  }
}
