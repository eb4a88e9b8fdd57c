/*
 * Combines several profile HMMs into one model in which each section maps to a profile, taken as
 * the section number modulo the profile count. A state's score is the alignment score of its
 * profile over the sequence segment from the previous state's position onward. Those scores are
 * computed once per observation array, for every profile and every segment, and cached in
 * obsProbs. Transitions ignore positions and only favour stepping from one profile to the next in
 * order, through orderBias. Initial probabilities give the same favour to the first profile.
 */
package lanvoro.frag.models;

import edu.ucf.cs.hmm.visualizer.DPMatrix;
import edu.ucf.cs.hmm.visualizer.Hmm;

import java.util.EnumMap;

import lanvoro.libbn.markovModels.ModelParameters;

import org.apache.log4j.Logger;

public class HmmerSubModel implements ModelParameters{
  private final static Logger log = Logger.getLogger(HmmerSubModel.class);

  private final static double orderBias = 0.5; // (0.5 / (1-0.5)) leads to a 50/50 distro

  int numPositions;
  int numSections;
  int numSubStates;
  int numSectionSets;

  Hmm[] profiles;
 
  double[] initialProbs;
  EnumMap e;

  static int callNum = 0;

  int[] currentObs;
  double[][][] obsProbs;

  public HmmerSubModel(int numPositions, int numSections, int numSubStates,
    Hmm[] profiles){
    
    this.numPositions = numPositions;
    this.numSections = numSections;
    this.numSubStates = numSubStates;
    this.profiles = profiles;
    // Integer division: with 6 sections and 2 profiles this is 3.
    numSectionSets = numSections / profiles.length;
    obsProbs = new double[profiles.length][][];
    
    init();
  }
  public int numPositions(){
    return numPositions;
  }
  public int numSections(){
    return numSections;
  }
  public int numSubStates(){
    return numSubStates;
  }
  /**
   * Only the first profiles.length sections can start a path; each uses the log value precomputed
   * in init.
   */
  public double getInitialLogProb(int[] state){
    // TODO we could create a cpd?
    if( state[StateSequence.SECTIONS] < profiles.length){
      return initialProbs[state[StateSequence.SECTIONS]];
    }else
      return Double.NEGATIVE_INFINITY;
  }
  public double getInitialProb(int[] state){
    return Math.exp( getInitialLogProb(state) );
  }
  public double getObservationLogProb(int[] obs,int[] from,int[] to){
    // The cache is keyed on the array reference, so a caller must pass a new array for a new
    // sequence; changing the contents of the same array would reuse stale scores.
    if( obs != currentObs){ // compare references for speed
      log.debug("computing new observation probs");
      computeObsProbs(obs);
      currentObs = obs;
    }
    // A segment starts just after the previous state's position, or at 0 when there is no previous
    // state. Example: from at position 4 and to at position 9 reads obsProbs[i][5][9], the score
    // of obs[5..9].
    int fromPos = from == null ? 0 : from[StateSequence.POSITION]+1;
    int i = to[StateSequence.SECTIONS] % profiles.length;
    double score=  obsProbs[i][fromPos][to[StateSequence.POSITION]];

    // The alignment score is scaled by 1000 and truncated to an int before Hmm.score2Prob turns it
    // into a probability, whose natural log is returned.
    double prob = Hmm.score2Prob((int)(score *1000),1);
    if( score > 0)
      log.debug("score: "+score+",  prob: "+prob);
    return Math.log(prob);
  }
  public double getNullObservationLogProb(int[] obs,int[] to){
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public double getObservationProb(int[] obs,int[] from,int[] to){
    return Math.exp( getObservationLogProb(obs,from,to) );
  }
  public double getNullObservationProb(int[] obs,int[] to){
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public double getTransitionLogProb(int[] from,int[] to){
    int fromProfile = from[StateSequence.SECTIONS] % profiles.length;
    int toProfile = to[StateSequence.SECTIONS] % profiles.length;
    // Example with 3 profiles: profile 0 to 1 gives log 0.5, while 0 to 0 and 0 to 2 each give log
    // 0.25. The last profile back to profile 0 is not a +1 step, so it also gets 0.25.
    if( fromProfile +1 == toProfile)
      return Math.log(orderBias);
    else
      return Math.log( (1-orderBias) / (profiles.length - 1));
  }
  public double getTransitionProb(int[] from,int[] to){
    return Math.exp(getTransitionLogProb(from,to));
  }

  private void init(){
    // need to store initial state probs
    // all other probs can be simple constants
    initialProbs = new double[profiles.length];
    // Matches the transition rule: the first profile gets orderBias, and the rest share
    // 1-orderBias equally, so the values sum to 1.
    initialProbs[0] = Math.log(orderBias);
    double p = Math.log( (1-orderBias) / (profiles.length - 1) );
    for(int i =1; i < initialProbs.length; i++)
      initialProbs[i] = p;
  }
  private void computeObsProbs(int[] obs){
    // we know the first and last of the seq cant be used,
    // so ignore them.
    //leave a gap on either end of the obs
    for(int i=0; i < profiles.length; i++){
      // Each profile gets an obs.length by obs.length table. Only cells with k >= j are filled,
      // one alignment each, so cells below the diagonal stay 0.
      obsProbs[i] = new double[obs.length][obs.length];
      // One DP matrix per profile is reused for all of that profile's segment alignments.
      DPMatrix mx = profiles[i].getNewPlan7Matrix();
      for(int j=0;j < obs.length;j++){
        for(int k=j;k< obs.length;k++){
          // create sub obs
          int[] subObs = new int[k-j+1+2];
          // The segment obs[j..k] is copied into the middle of subObs, which is two longer than
          // the segment so that it has room for a -1 at each end.
          System.arraycopy(obs, j, subObs, 1, subObs.length-2);
          subObs[subObs.length-1] = -1;
          subObs[0] = -1;
          double score = profiles[i].doAlign(subObs, mx).score;
          obsProbs[i][j][k] = score;
        }
      }
    }
  }
}
