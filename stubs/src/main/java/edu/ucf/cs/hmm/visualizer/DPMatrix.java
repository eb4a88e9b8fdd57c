/*
 * Replacement of the outside profile-HMM library (package edu.ucf.cs.hmm.visualizer), which cannot
 * be had: only what this project calls, written from its callers.
 */
package edu.ucf.cs.hmm.visualizer;

/**
 * Work matrix of the Viterbi alignment, rows = residues 0..L, columns = nodes 0..M; it grows when
 * used for a longer sequence or a longer model.
 */
public class DPMatrix
{
  double[][] mmx=new double[0][0], imx=new double[0][0], dmx=new double[0][0];
  /** per row: N, B, E, C, J */
  double[][] xmx=new double[0][5];

  void fit(int L, int M)
  {
    if (mmx.length > L && mmx[0].length > M)
      return;
    int rows=Math.max(mmx.length, L+1), cols=Math.max(mmx.length == 0 ? 0 : mmx[0].length, M+1);
    mmx=new double[rows][cols];
    imx=new double[rows][cols];
    dmx=new double[rows][cols];
    xmx=new double[rows][5];
  }
}
