/*
 * Replacement of the outside profile-HMM library (package edu.ucf.cs.hmm.visualizer), which cannot
 * be had: only what this project calls, written from its callers.
 */
package edu.ucf.cs.hmm.visualizer;

/**
 * A path through a Plan7 model: one state code and residue position (1-based, 0 for states that
 * emit nothing) per step, first to last, and its score in bits.
 */
public class P7Trace
{
  public static final int STM=1, STD=2, STI=3, STS=4, STN=5, STB=6, STE=7, STC=8, STT=9, STJ=10;

  public double score;
  public int[] statetype;
  public int[] pos;

  P7Trace(int[] statetype, int[] pos, double score)
  {
    this.statetype=statetype;
    this.pos=pos;
    this.score=score;
  }
}
