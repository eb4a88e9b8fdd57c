/*
 * Holds the parameters of a HMMER 2 style profile HMM, as filled in by HmmerIO.read, and answers
 * the ModelParameters queries for it. A state is an int array whose SECTIONS entry picks a state
 * type (N, B, D, I, M, E, C, J, T), whose SUBSECTION entry picks a model node, and whose POSITION
 * entry picks a sequence position. Every log value it returns is log-odds: the model's log
 * probability minus the matching null-model term. The null terms come from nullObs for emissions
 * and from nullTrans for transitions, so scores line up with getNullModel.
 */
package lanvoro.frag.models;

import java.util.Arrays;

import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.markovModels.ModelParameters;
import lanvoro.libbn.markovModels.SimpleModel;

import org.apache.log4j.Logger;

public class HmmerModel implements ModelParameters {
  private final static Logger log = Logger.getLogger(HmmerModel.class);

  // state types
  public final static int N = 0;
  public final static int B = 1;
  public final static int D = 2;
  public final static int I = 3;
  public final static int M = 4;
  public final static int E = 5;
  public final static int C = 6;
  public final static int J = 7;
  public final static int T = 8;
  /**
   * Ordered to match the state type constants above, so a section number indexes its own name
   * here.
   */
  static final String[] sectionNames = { "N","B","D","I","M","E","C","J","T"};
  /**
   * Same letter order as HmmTranslator's alphabet. Indices 0-19 are real residues, and indices
   * 20-23 (U, B, Z, X) select rows 0-3 of ambiguities through pos - alphabetLength.
   */
  public static final String alphabet = "ACDEFGHIKLMNPQRSTVWYUBZX";
  /** obs index translations for ambiguous symbols U,B,Z,X */
  static final int[][] ambiguities = {{alphabet.indexOf('S')},
    {alphabet.indexOf('N'),alphabet.indexOf('D')},{alphabet.indexOf('Q'),alphabet.indexOf('E')},
    {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19}};

  // move and loop states
  static final int MOVE = 0; // these are also indexes into sections where they have no SS entries
  /**
   * MOVE and LOOP index nullTrans: MOVE is the null model staying on, and LOOP is its end, which
   * is used only for transitions into T.
   */
  static final int LOOP = 1;

  // transitions to and from D and I
  static final int MM = 0; // also indices into matchTrans
  static final int MI = 1;
  static final int MD = 2;
  static final int IM = 0; // also indices into insertTrans;
  static final int II = 1;
  static final int DM = 0; // also indices into deleteTrans;
  static final int DD = 1;

  /**
   * These are indices into a two-value distribution. In getTransitionLogProb, N->N reads index 1
   * and N->B reads index 0; E, C and J use the same indices.
   */
  static final int NLOOP = 0; // also indices into nTrans
  static final int NMOVE = 1;

  static final int alphabetLength = 20;

  public Distribution nTrans;
  public Distribution eTrans;
  public Distribution cTrans;
  public Distribution jTrans;
  /**
   * bTrans holds numPositions+1 values: index i is begin to match node i, and index numPositions
   * is begin to delete.
   */
  public Distribution bTrans;

  public Distribution nullTrans;
  Distribution nullObs;

  Distribution [] insertTrans;
  Distribution [] matchTrans;
  Distribution [] deleteTrans;

  Distribution [] insertObs;
  Distribution [] matchObs;

  /**
   * Plain per-node probabilities as parsed from the m->e column; getTransitionLogProb does not
   * read them.
   */
  double []       matchToEndTrans;
  double          beginToDeleteTrans;

  /**
   * Number of model nodes, taken from the LENG line; this is the value numSubStates reports.
   */
  int numPositions;

  double[][] observationLogProbs = null;
  int[] currentObservation = null;

  SimpleModel nullModel = null;

  // constructure taking no args
  public HmmerModel(){}
  public HmmerModel(int numPositions){
    this.numPositions = numPositions;
  }

  /* methods to satisfy ModelParameters */
  public ModelParameters getNullModel(){
    // Built on first use and cached, so nullObs and nullTrans must already be set when this is
    // first called.
    if( nullModel == null)
      nullModel = new SimpleModel(nullObs,nullTrans.getProbability(MOVE));
    return nullModel;
  }
  public int numPositions(){
    return -1;// unknown for now
  }
  public int numSections(){
    return 9;
  }
  public int numSubStates(){ // number of positions in HMM
    return numPositions;
  }
  /**
   * Only N and B can start a path, using nTrans index NMOVE and NLOOP respectively, each less the
   * null MOVE term; every other section gives negative infinity.
   */
  public double getInitialLogProb(int[] state){
    if( state[StateSequence.SECTIONS] == HmmerModel.N){
      return nTrans.getLogProbability(HmmerModel.NMOVE) - nullTrans.getLogProbability(MOVE);
    }else if( state[StateSequence.SECTIONS] == HmmerModel.B){
      return nTrans.getLogProbability(HmmerModel.NLOOP) - nullTrans.getLogProbability(MOVE);
    }else
      return Double.NEGATIVE_INFINITY;
  }
  public double getInitialProb(int[] state){
    return Math.exp(getInitialLogProb(state));
  }
  public double getObservationLogProb(int[] obs,int[] from,int[] to){
    switch(to[StateSequence.SECTIONS]){
      case M:
        // Symbol indices 20 and up are ambiguity codes and are scored through the real residues
        // they cover. Otherwise the value is the node's log emission probability minus the null
        // one for that symbol.
        if( obs[to[StateSequence.POSITION]] >= HmmerModel.alphabetLength)
          return ambiguousObservationProb( obs[to[StateSequence.POSITION]], matchObs[to[StateSequence.SUBSECTION]]);
        // p =  p1 / p2
        return  matchObs[to[StateSequence.SUBSECTION]].getLogProbability(obs[to[StateSequence.POSITION]]) -
                  nullObs.getLogProbability(obs[to[StateSequence.POSITION]]);
      case I:
        if( obs[to[StateSequence.POSITION]] >= HmmerModel.alphabetLength)
          return ambiguousObservationProb( obs[to[StateSequence.POSITION]], insertObs[to[StateSequence.SUBSECTION]]);
        return insertObs[to[StateSequence.SUBSECTION]].getLogProbability(obs[to[StateSequence.POSITION]]) -
                  nullObs.getLogProbability(obs[to[StateSequence.POSITION]]);
      // These sections emit but score as the null model does, so they add 0 to the log-odds, the
      // same as the silent states.
      case C:
      case N:
      case J:
        return 0;
      case B:
      case E:
      case D:
      case T:
        return 0; // silent
      default:
        log.error("invalid section while getting observation prob: "+to[StateSequence.SECTIONS]);
        return Double.NEGATIVE_INFINITY;
    }
  }
  public double getObservationProb(int[] obs, int[] from, int[] to){
    return Math.exp(getObservationLogProb(obs,from,to));
  }
  public double getTransitionLogProb(int[] from,int[] to){
    double p = Double.NEGATIVE_INFINITY;

    switch( from[StateSequence.SECTIONS]){
      case N:
        if( to[StateSequence.SECTIONS] == N)
          p = nTrans.getLogProbability(HmmerModel.NMOVE);
        else if( to[StateSequence.SECTIONS] == B)
          p = nTrans.getLogProbability(HmmerModel.NLOOP);
        break;
      case B:
	// Begin to delete uses the extra last index of bTrans; begin to match uses the target node as
	// the index.
	if( to[StateSequence.SECTIONS] == D)
          p = bTrans.getLogProbability(numPositions);
        else if( to[StateSequence.SECTIONS] == M)
          p = bTrans.getLogProbability(to[StateSequence.SUBSECTION]); // node index
        break;
      case D:
        if( to[StateSequence.SECTIONS] == D)
          p = deleteTrans[from[StateSequence.SUBSECTION]].getLogProbability(DD);
        else if( to[StateSequence.SECTIONS] == M)
          p = deleteTrans[from[StateSequence.SUBSECTION]].getLogProbability(DM);
        else if( to[StateSequence.SECTIONS] == E && from[StateSequence.SUBSECTION] == numSubStates()-1){
          p = 0;
	}
        break;
      case I:
        // insertTrans has numPositions-1 entries, so an insert state in the last node has no
        // outgoing transition and stays at negative infinity.
        if( from[StateSequence.SUBSECTION] < numSubStates() - 1){
          if( to[StateSequence.SECTIONS] == I) // i->i transition
            p = insertTrans[from[StateSequence.SUBSECTION]].getLogProbability(II);
          else if( to[StateSequence.SECTIONS] == M) // i->m
            p = insertTrans[from[StateSequence.SUBSECTION]].getLogProbability(IM);
        }
        break;
      case M:
        if( to[StateSequence.SECTIONS] == I) // m->i
          p = matchTrans[from[StateSequence.SUBSECTION]].getLogProbability(MI);
        else if( to[StateSequence.SECTIONS] == M) // m->m
          p = matchTrans[from[StateSequence.SUBSECTION]].getLogProbability(MM);
        else if( to[StateSequence.SECTIONS] == D) // m->d
          p = matchTrans[from[StateSequence.SUBSECTION]].getLogProbability(MD);
        else if( to[StateSequence.SECTIONS] == E && from[StateSequence.SUBSECTION] == numSubStates()-1)
          p = 0;
        break;
      case E:
        if( to[StateSequence.SECTIONS] == J){
          p = eTrans.getLogProbability(NMOVE);
        }else if(to[StateSequence.SECTIONS] == C)
          p = eTrans.getLogProbability(NLOOP);
        else if( to[StateSequence.SECTIONS] == T){
          // E to T collapses E to C and then C to T into one step, and removes the null MOVE term
          // for the skipped C step; the common null adjustment below then applies once.
          p = eTrans.getLogProbability(NLOOP) - nullTrans.getLogProbability(MOVE) + cTrans.getLogProbability(NLOOP);
	}
        break;
      case C:
        if( to[StateSequence.SECTIONS] == C){
          p = cTrans.getLogProbability(NMOVE);
        }else if( to[StateSequence.SECTIONS] == T){
          p = cTrans.getLogProbability(NLOOP);
	}
        break;
      // J loops like C and moves on to B for the next hit
      case J:
        if( to[StateSequence.SECTIONS] == J){
          p = jTrans.getLogProbability(NMOVE);
        }else if( to[StateSequence.SECTIONS] == B){
          p = jTrans.getLogProbability(NLOOP);
	}
        break;
        // all other cases fall through to p = NINF
      default:
        log.error("invalid section: "+from[StateSequence.SECTIONS]);
        break;
    }
    // de-adjust these models pseudo-odd nature
    if( to[StateSequence.SECTIONS] == T){
      p -= nullTrans.getLogProbability(LOOP);
    }else
      p -= nullTrans.getLogProbability(MOVE);
    return p;
  }
  public double getTransitionProb(int[] from,int[] to){
    return Math.exp(getTransitionLogProb(from,to));
  }

    /**
   * compute a log-odds score for the ambiguous symbol <em>pos</em> using only
   * the real symbols it stands for.
   * @param pos index of the ambiguous symbol in the alphabet
   * @param distro Probability distribution
   * @return a log-odds score
   */
  private double ambiguousObservationProb(int pos, Distribution distro){
    return ambiguousSimple(pos,distro);
  }
  private double ambiguousSimple(int pos, Distribution distro){
    // Example: B (index 21) maps to row 1, the N and D residues, so the score is
    // log((pN+pD)/(nullN+nullD)). For X, every residue is summed; if both distributions sum to 1,
    // the score is log(1/1) = 0.
    int[] realSymbols = ambiguities[pos - HmmerModel.alphabetLength];
    double p = 0;
    double np = 0; // null probs
    for(int i = 0; i < realSymbols.length; i++){
      int index = realSymbols[i];
      p += distro.getProbability(index);
      np += nullObs.getProbability(index);
    }
    p = Math.log(p);
    np = Math.log(np);
    double score = p - np;
    return score;
  }
  /**
   * Gives the null-weighted average of each covered residue's log-odds, dividing by the total null
   * weight of the covered residues.
   */
  private double ambiguousExpected(int pos, Distribution distro){
    int[] realSymbols = ambiguities[pos - HmmerModel.alphabetLength];
    double p = 0;
    double np = 0; // null probs
    for(int i = 0; i < realSymbols.length; i++){
      int index = realSymbols[i];
      double t = nullObs.getProbability(index);
      p += t * (distro.getLogProbability(index) - nullObs.getLogProbability(index));
      np += t;
    }
    double score = p / np;

    return score;
  }
  /**
   * Takes the log of the null-weighted model probability sum and subtracts twice the log of the
   * null weight sum.
   */
  private double ambiguousWeighted(int pos, Distribution distro){
    int[] realSymbols = ambiguities[pos - HmmerModel.alphabetLength];
    double p = 0;
    double np = 0; // null probs
    for(int i = 0; i < realSymbols.length; i++){
      int index = realSymbols[i];
      double t = nullObs.getProbability(index);
      p += t * distro.getProbability(index);
      np += t;
    }
    p = Math.log(p);
    np = Math.log(np);
    double score = p - 2*np;
    return score;
  }


  /**
   * Example: a match state at sequence position 5 in node 3 prints as "5-M-3"; states with no
   * node, such as N, print as "5-N".
   */
  public static final String stateToString(int[] state){
    if( state[StateSequence.SECTIONS] == HmmerModel.M ||
      state[StateSequence.SECTIONS] == HmmerModel.D ||
      state[StateSequence.SECTIONS] == HmmerModel.I)
      return state[StateSequence.POSITION]+"-"+HmmerModel.sectionNames[state[StateSequence.SECTIONS]]+"-"+state[StateSequence.SUBSECTION];
    else
      return state[StateSequence.POSITION]+"-"+HmmerModel.sectionNames[state[StateSequence.SECTIONS]];
  }
  @Override
  public String toString(){
    StringBuilder sb = new StringBuilder();

    sb.append("\n");

    sb.append("B to D: "+beginToDeleteTrans + "\n");
    sb.append("M to E: "+Arrays.toString(matchToEndTrans) + "\n");
    sb.append("Transitions :\n");
    sb.append("\tN: "+nTrans + "\n");
    sb.append("\tE: "+eTrans + "\n");
    sb.append("\tC: "+cTrans + "\n");
    sb.append("\tJ: "+jTrans + "\n");
    sb.append("\tB: "+bTrans + "\n");
    sb.append("\tnull: "+nullTrans + "\n");
    for(int i = 0; i < insertTrans.length; i++)
      sb.append("\tI["+i+"] "+insertTrans[i] + "\n");
    for(int i = 0; i < matchTrans.length; i++)
      sb.append("\tM["+i+"] "+matchTrans[i] + "\n");
    for(int i = 0; i < deleteTrans.length; i++)
      sb.append("\tD["+i+"] "+deleteTrans[i] + "\n");


    sb.append("Observations: \n");
    sb.append("\tnull: "+nullObs + "\n");
    for(int i = 0; i < insertObs.length; i++)
      sb.append("\tI["+i+"] "+insertObs[i] + "\n");
    for(int i = 0; i < matchObs.length; i++)
      sb.append("\tM["+i+"] "+matchObs[i] + "\n");
    
    return sb.toString();
  }

}
