package lanvoro.microarrayClustering.motifSearch.pmm;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.SparseDoubleMatrix2D;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;

import lanvoro.libbn.RandomSource;
import lanvoro.libbn.Utils;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.libbn.distributions.UniVarCPT;
import lanvoro.libbn.sufficientStats.DiscreteSS;
import lanvoro.libbn.sufficientStats.SufficientStatistics;
import lanvoro.microarrayClustering.ConsistantAlphabetIndex;
import lanvoro.microarrayClustering.dataSources.SyntheticDataSource;
import lanvoro.microarrayClustering.motifSearch.MotifActiveSet;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.AlphabetIndex;
import org.biojava.bio.symbol.IllegalSymbolException;

import umontreal.iro.lecuyer.probdist.NormalDist;

/**
 * A model of presumed promoter regions, built as a hidden Markov model.
 * Each model contains a fixed number of motif models and a single
 * background model. Each motif model is composed of a chain of states,
 * each with a probability distribution over a fixed alphabet.
 */
public class PromoterMarkovModel
{
  private  static final Logger log = Logger.getLogger( PromoterMarkovModel.class);  

  private static final double POSITION_VARIENCE = 5.0;
  private static final int numSymbols = DNATools.getDNA().size();

  DoubleMatrix2D[] transitions;
  DoubleMatrix1D[] exitProbs;
  Distribution[] positionDistros;
  double[][] positionCdfs;
  Distribution[][] observationDistros;
  Distribution backgroundDistro;

  int numStates;
  int numMotifs;

  double[][] observationLogProbs=null;
  int[] currentObservation=null;
 
  /**
   * Create a PromoterMarkovModel, initializing the position distributions
   * with random means bounded by maxLength.
   */
  public PromoterMarkovModel( int numMotifs, int numStates, int maxLength)
  {
    this( numMotifs, numStates);
    log.debug("maxLength: " + maxLength);
    positionDistros = initPositionDistros( generatePositions( maxLength, numMotifs + 1));
  }
  /**
   * Create a PromoterMarkovModel, using the given Distribution to initialize
   * the position distributions.
   */
  public PromoterMarkovModel( int numMotifs, int numStates, Distribution[] lengthEstimates)
  {
    this( numMotifs, numStates);
    positionDistros = initPositionDistros( lengthEstimates);
  }
  public PromoterMarkovModel( BufferedReader br)throws IOException
  {
    read(br);
  }

  private PromoterMarkovModel(int numMotifs, int numStates)
  {
    this.numMotifs = numMotifs;
    this.numStates = numStates;

    transitions = initAllTransitions();
    backgroundDistro = new UniVarCPT( numSymbols);
    observationDistros = initObservationDistros( numSymbols);
  }

  /**
   * Copy background probs so that we can initialize our observation
   * distributions with uniform-noisy probabilities based upon the given
   * probs.
   */
  public void setBackgroundProbabilities(double[] symbolProbs)
  {
    backgroundDistro = new UniVarCPT( symbolProbs.length, 0);
    backgroundDistro.setSufficientStats( new DiscreteSS( symbolProbs));
    // the cached background scores belong to the old probabilities
    currentObservation = null;
    // Motif observation distributions are rebuilt around the same probabilities as the background.
    observationDistros = initObservationDistros( symbolProbs);
  }
  /**
   * Reinitialize the position distributions from the given estimates and
   * the observation distributions to have uniform-noisy probs.
   * Reinitialize the motif transition matricies to decrease monotonically,
   * with the exception of the terminal state transision, which has
   * probability 1.
   *
   */
  public void reinitialize(Distribution[] lengthEstimates)
  {
    positionDistros = initPositionDistros( lengthEstimates);
    transitions = initAllTransitions();
    observationDistros = initObservationDistros( numSymbols);
  }
  public void reinitialize(Distribution[] lengthEstimates,Distribution[][] observationEstimates)
  {
    positionDistros = initPositionDistros( lengthEstimates);
    transitions = initAllTransitions();
    observationDistros = observationEstimates;
  }
  public int getDimension()
  {
    int d =0;
    // Transitions count only their nonzero entries, and exit probabilities are not counted.
    for(int i=0;i<transitions.length;i++)
      d += transitions[i].cardinality();
    for(int i=0;i<positionDistros.length;i++)
      d += positionDistros[i].getDimension();
    for(int i=0;i<observationDistros.length;i++)
      for(int j=0;j<observationDistros[i].length;j++)
        d += observationDistros[i][j].getDimension();
    d += backgroundDistro.getDimension();
    return d;
  }
  public DoubleMatrix2D getTransitionMatrix(int motif)
  {return transitions[motif];}
  public DoubleMatrix1D getExitProbabilities(int motif)
  {return exitProbs[motif];}
  /**
   * The observation distro for motif i, state j.
   */
  public Distribution getMotifObservationDistro(int motif, int state)
  {return observationDistros[motif][state];}
  public Distribution getPositionDistro( int j)
  {return positionDistros[j];}
  public void updatePositionDistro( int j, SufficientStatistics ss)
  {
    positionDistros[j].setSufficientStats(ss);
    // Position distribution j feeds CDF j-1, and distribution 0 has no CDF. Updating the
    // distribution therefore has to refresh that cached CDF, or transition scores use the old CDF.
    if( j != 0)
      computeCdf(j-1);
  }  
  public final int getNumMotifStates()
  { return numStates;}
  public final int getNumMotifs()
  { return numMotifs;}
  
  /**
   * The probability of starting in the given state.
   * Note that there is zero probability of starting in a non-initial state
   * of a motif model.
   */
  public final double getInitialProb( int[] state)
  {
    // Only the first state of a motif at position 0 can start a path. A background state at
    // position p is scored as a segment of length p+1.
    if( PmmState.isMotifSection( state) && state[0] == 0 && state[2] == 0)
      return positionDistros[PmmState.sectionIndex(state)].getProbability(0);
    else if( ! PmmState.isMotifSection(state))
      return positionDistros[PmmState.sectionIndex(state)].getProbability(state[0]+1);
    else
      return 0.0;
  }
  public final double getInitialLogProb( int[] state)
  {
    if( PmmState.isMotifSection( state) && state[0] == 0 && state[2] == 0)
      return positionDistros[PmmState.sectionIndex(state)].getLogProbability(0);
    else if( ! PmmState.isMotifSection(state))
      return positionDistros[PmmState.sectionIndex(state)].getLogProbability(state[0]+1);
    else
      return Double.NEGATIVE_INFINITY;
  }
  
  public final double getObservationProb( int[] obs, int start,int end)
  {return Math.exp( getObservationLogProb( obs,start,end));}  
  /**
   * The log probability of seeing obs[start, end] at a given state.
   * Note that the observation probability of a background portion is
   * the product of the background model's probabilities.
   */
  public final double getObservationLogProb( int[] obs, int start, int end)
  {
    double p=0;
    // The cache is keyed by array identity, not contents. Refilling the same array in place keeps
    // the table computed for its earlier contents, so pass a new array whenever the sequence
    // changes.
    if( obs != currentObservation)
    {
      computeObservationLogProbs( obs);
      currentObservation = obs;
    }
    p += observationLogProbs[start][end];
    return p;
  }
  
  public final double getObservationProb( int[] obs, int[] from, int[] to)
  {
    if( obs.length == 0)
      throw new IllegalArgumentException("empty observation: " + Arrays.toString( obs));
    // A null source means the segment starts at position 0.
    int fromPos = from == null ? 0 : from[0] + 1;
    if( !PmmState.isMotifSection( to))
      return getObservationProb( obs, fromPos, to[0]);
    else
    {
      double p = observationDistros[PmmState.sectionIndex(to)][to[2]].getProbability( obs[to[0]]);
      return p;
    }
  }
  /**
   * The log probability of seeing a given observation at a given motif state.
   * If the "to" state is a background state, this is the product of the
   * background probabilities of the observations from "from + 1" to "to".
   */
  public final double getObservationLogProb( int[] obs, int[] from, int[] to)
  {
    if( obs.length == 0)
      throw new IllegalArgumentException("empty observation: " + Arrays.toString( obs));
    if( ! PmmState.isMotifSection( to))
      return getObservationLogProb(  obs, from == null ? 0 : from[0] + 1,to[0]);
    else
      return observationDistros[PmmState.sectionIndex(to)][to[2]].getLogProbability( obs[ to[0]]);
  }
  /**
   * The log probability of a transition from one state to another.
   * <p>
   * Into a motif state, the position must advance by one. Entering the
   * motif from the preceding section has probability 1; staying within
   * the motif follows the transition matrix, scaled by the probability
   * of not exiting.
   * <p>
   * Into a background state, the next section must follow and the
   * position must advance. The length of the background segment is scored
   * by its position distribution, normalized by its CDF, except for the
   * last section, which gets probability 1. The exit probability of the
   * motif state is added in both cases.
   */
  public final double getTransitionProb( int[] from, int[] to)
  {return Math.exp( getTransitionLogProb( from, to));}
  /**
   * Index 0 of a state acts as the sequence position, index 1 as the section, and index 2 as the
   * motif state. The motif index is taken from the source state.
   */
  public final double getTransitionLogProb( int[] from, int[] to)
  {
    double p = Double.NEGATIVE_INFINITY;
    boolean isMotifSection = PmmState.isMotifSection(to);
    int motifIndex = PmmState.sectionIndex(from);
    if( isMotifSection && from[0]+1 == to[0])
    {
      // Entering the next section's first motif state costs nothing (log 0).
      if( from[1]+1 == to[1] )
        p=0;
      else if( from[1] == to[1])
      {
        p  = transitions[ motifIndex].getQuick( from[2], to[2]);
        // Staying inside the motif is conditioned on not exiting from the current state.
        p *= 1.0 - exitProbs[motifIndex].getQuick(from[2]);
        p  = Math.log(p);
      }
    }
    else if( ! isMotifSection && from[1] + 1 == to[1] && from[0] < to[0])
    {
      // The last background section must run to the end of the sequence, so its length is not
      // scored.
      if( to[1] != PmmState.getNumSections() -1)
      {
        p = positionDistros[ PmmState.sectionIndex( to)].getLogProbability( to[0] - from[0]);
        if( positionCdfs[motifIndex] == null)
          computeCdf( motifIndex);
        // Normalizes the length to the range that still fits: cdf[N-1-from] - cdf[1], where N is
        // the number of positions. The position distribution is indexed by the destination
        // section, but the CDF by motifIndex. This matches, because computeCdf(m) reads position
        // distribution m+1. A range with no mass makes the transition impossible.
        double temp = Math.log( 
                        positionCdfs[motifIndex][PmmState.getNumPositions()-1-from[0]] -
                        positionCdfs[motifIndex][1]);
        p = temp > Double.NEGATIVE_INFINITY ? p - temp : Double.NEGATIVE_INFINITY;
      }
      else
        p =0;
      // Leaving the motif for background is charged the exit probability of the state being left.
      p += Math.log( exitProbs[motifIndex].getQuick( from[2]));
    }
    return p;
  }
  public final double getTransitionLogProb_orig( int[] from, int[] to)
  {
    double p = Double.NEGATIVE_INFINITY;
    boolean isMotifSection = PmmState.isMotifSection(to);
    if( isMotifSection && from[0]+1 == to[0])
    {
      if( from[1]+1 == to[1] )
        p=0;
      else if( from[1] == to[1])
      {
        p = transitions[ PmmState.sectionIndex(from)].getQuick( from[2], to[2]);
        p = Math.log(p);
      }
    }
    else if( ! isMotifSection && from[1] + 1 == to[1] && from[0] < to[0])
    {
      p = positionDistros[ PmmState.sectionIndex( to)].getLogProbability( to[0] - from[0]);
    }
    return p;
  }



  public String sample()
  {
    StringBuilder sample = new StringBuilder();
    
    int i;
    // Background sections and motifs alternate, with motifs in upper case. There is one more
    // background than motifs, which matches positionDistros.
    for(i=0;i<getNumMotifs();i++)
    {
      sample.append( sampleBackground(i));
      sample.append( sampleMotif(i).toUpperCase());
    }
    sample.append( sampleBackground(i));
    return sample.toString();    
  }
  public String sampleBackground( int b)
  {
    int length = (int) Utils.getBoundedSample( positionDistros[b],
                                             0, Double.POSITIVE_INFINITY);
      // Lengths over 1000 are written as "<length>" instead of bases.
      if(length > 1000)
      {
        log.warn("background length too long ("+length+"), skipping");
        return "<"+ length + ">";
      }
      return MotifActiveSet.genRandomMotif( length).seqString();
  }
  public String sampleMotif( int m)
  {
    StringBuilder motifSample = new StringBuilder();
    int state = 0;
    int lastState = transitions[m].rows()-1;
    AlphabetIndex index = new ConsistantAlphabetIndex( DNATools.getDNA());

    do
    {
      try{
      motifSample.append( 
        DNATools.dnaToken(
          index.symbolForIndex( (int)observationDistros[m][state].getSample()
            )));
      }
      catch(IllegalSymbolException e)
      {log.warn("invalid symbol value: " + e);motifSample.append("?");}
      
      if( state == lastState)
        break;

      double[] transitionProbs = transitions[m].viewRow(state).toArray(); 
      state = (int) new UniVarCPT( new DiscreteSS( transitionProbs)).getSample();
    }while( true);
    return motifSample.toString();
  }

  private Distribution[] generatePositions(int maxLength, int count)
  {
    Distribution[] pos = new Distribution[ count];
    // Leaves room for a spread of two variances per extra section before halving. For maxLength
    // 100 and count 3: (100 - 2*5*2)/2 = 40, so means are drawn from [0, 40). When the result is
    // not positive, it falls back to maxLength/2.
    int maxValue = (int)((maxLength - (count -1) * POSITION_VARIENCE * 2) / 2.0); 
    if( maxValue <= 0)
      maxValue = maxLength / 2;

    for(int i=0;i<pos.length;i++)
      pos[i] = new Gaussian( RandomSource.nextInt(maxValue), Math.sqrt( POSITION_VARIENCE));
    log.info("generrated positions: " + Arrays.toString( pos));
    return pos;
  }

  private Distribution[] initPositionDistros( Distribution[] positionEstimates)
  {
    if( positionEstimates.length != (numMotifs + 1))
      throw new IllegalArgumentException("wrong number of position estimates; " +
                                         positionEstimates.length + " given, but " +
                                         (numMotifs + 1) + " required");
    Distribution[] distros = new Distribution[ positionEstimates.length];
    // Discards any cached CDFs, which then depend on the new position distributions. They are
    // rebuilt lazily in getTransitionLogProb.
    positionCdfs = new double[ numMotifs][];
    for(int i=0;i<distros.length;i++)
      distros[i] = positionEstimates[i];
    return distros;    
  }
  private Distribution[][] initObservationDistros(int numObservations)
  {
    Distribution[][] distros = new Distribution[ numMotifs][ numStates];
    for(int i=0;i<distros.length;i++)
      for(int j=0;j<distros[i].length;j++)
        distros[i][j] = (Distribution)SyntheticDataSource.
                          createNoisyUniform( numObservations, 1.0);
    return distros;
  }
  private Distribution[][] initObservationDistros(double[] probs)
  {
    Distribution[][] distros = new Distribution[ numMotifs][ numStates];
    for(int i=0;i<distros.length;i++)
      for(int j=0;j<distros[i].length;j++)
      {
        // Each state gets the background probabilities with one random symbol raised by less than
        // 0.1, in a copy, so the given array, which other models may share, keeps its values.
        int index = RandomSource.nextInt( probs.length);
        double value = RandomSource.nextDouble() * 0.1;
        double[] jittered = probs.clone();
        jittered[index] += value;
        distros[i][j] = new UniVarCPT( new DiscreteSS( jittered));
      }
    return distros;    
  }
  private Distribution[][] initObservationDistros(double[] probs, String[] initStrings)
  {
    Distribution[][] distros = new Distribution[ numMotifs][ numStates];
    AlphabetIndex alphaIndex = new ConsistantAlphabetIndex(DNATools.getDNA());
    double bias = 0.5;
    double noise = 0.5;
    double maxValue = 5.0;
    for(int i=0;i<distros.length;i++)
    {
      // initStrings[i] needs at least numStates-1 characters. The last state takes the given
      // background probabilities.
      for(int j=0;j<distros[i].length-1;j++)
      // treat the full initialization string as consung some number of states,
      // but treat the last background observation distribution as just noise.
      {
        try{
        // The value falls in [2.5, 5), so the prior passed to createCPT falls in [1.25, 2.5).
        double value = (RandomSource.nextDouble() * noise + (1.0 - noise)) * maxValue;
        int index = alphaIndex.indexForSymbol(DNATools.forSymbol( initStrings[i].charAt(j)));
        distros[i][j] = createCPT( 4, bias * value, index);
        }catch(IllegalSymbolException e){log.error(e,e);}
      }
      distros[i][distros[i].length-1] = new UniVarCPT( new DiscreteSS( probs));
    }
    return distros;    
  }
  public static UniVarCPT createCPT(int numValues, double prior, int bias)
  {
    UniVarCPT cpt = new UniVarCPT( numValues, prior);
    DiscreteSS ss = new DiscreteSS( numValues);
    for(int i=0;i<numValues;i++)
    {
      // The biased symbol gets a count of 10, and the others get less than 1 each.
      if( i == bias)
        ss.addValue( i, 10);
      else
        ss.addValue( i, RandomSource.nextDouble());
    }
    if( log.isTraceEnabled())
      log.trace("generated ss: " + ss);
    cpt.setSufficientStats(ss);
    return cpt;
  }

  private DoubleMatrix2D[] initAllTransitions()
  {
    DoubleMatrix2D[] a = new DoubleMatrix2D[numMotifs];
    exitProbs = new DoubleMatrix1D[numMotifs];
    for(int i=0;i<a.length;i++)
    {
      a[i] = new SparseDoubleMatrix2D( initTransitionsLowerZero_fixedDiagonal());
      exitProbs[i] = new DenseDoubleMatrix1D( initExitProbs());
    }
    return a;
  }

  private double[][] initTransitionsLowerZero()
  {
    double[][] a = new double[ numStates][ numStates];
    for(int i=0;i<a.length;i++)
    {
      // make distribution that skewes to the left
      UniVarCPT distro = SyntheticDataSource.createCPT( numStates -i, 10, 0);
      Arrays.fill( a[i], 0);
      for(int j=i;j<a[i].length;j++)
        a[i][j] = distro.getProbability(j-i);
    }
    return a;    
  }
  private double[][] initTransitionsLowerZero_fixedDiagonal()
  {
    double[][] a = new double[ numStates][ numStates];
    double loopProb = 0.01;
    for(int i=0;i<a.length;i++)
    {
      // make distribution that skewes to the left
      UniVarCPT distro = SyntheticDataSource.createCPT( numStates -(i+1), 15, 0);
      Arrays.fill( a[i], 0);
      a[i][i] = loopProb;
      for(int j=i+1;j<a[i].length;j++)
        a[i][j] = distro.getProbability(j-i-1) * (1.0 - loopProb);
    }
    // The final state only loops to itself, so sampleMotif stops only on reaching it.
    a[a.length-1][a.length-1] = 1.0;
    return a;    
  }
  private double[] initExitProbs()
  {
    double[] p = new double[ numStates];   
    SyntheticDataSource.createNoisyUniform( numStates, 10);
    // Exit probability halves going backward from the last state. For 4 states this gives 0.1125,
    // 0.225, 0.45, 0.9.
    p[p.length-1] = 0.9;
    for(int i=p.length-2;i>=0;i--)
      p[i] = p[i+1]/2.0;
    return p;
  }
  /**
   * Fills observationLogProbs[i][j] with the summed background log probability of obs[i..j],
   * inclusive. Row 0 is a running sum, and each later row drops one term: [i][j] = [i-1][j] -
   * [i-1][i-1]. For log probs -1, -2, -3 this gives [0][2] = -6, [1][2] = -5 and [2][2] = -3.
   * Entries with j < i are never written.
   */
  private void computeObservationLogProbs( int[] obs)
  {
    // The table is only reallocated when it is too small, so a shorter observation reuses the
    // larger table.
    if( observationLogProbs == null ||
        observationLogProbs.length < obs.length)
      observationLogProbs = new double[ obs.length][ obs.length];


    for(int i=0;i<obs.length;i++)
      for(int j=i;j<obs.length;j++)
      {        
        if( i==0 && j==0)
          observationLogProbs[i][j] = backgroundDistro.getLogProbability( obs[ 0]);
        else if( i == 0)
          observationLogProbs[i][j] = 
            observationLogProbs[i][j-1] +
            backgroundDistro.getLogProbability( obs[j]);
        else
          observationLogProbs[i][j] = 
            observationLogProbs[i-1][j] - 
            observationLogProbs[i-1][i-1];
      }
  }
  /**
   * Casts the background position distribution to Gaussian, so every position distribution after
   * the first must be a Gaussian. The table holds the normal CDF at every integer position 0..N-1.
   */
  private void computeCdf(int motifIndex)
  {
    int backgroundIndex = motifIndex + 1;
    if( positionCdfs[motifIndex] == null)
      positionCdfs[motifIndex] = new double[ PmmState.getNumPositions()];
    NormalDist normal = new NormalDist(
                      ((Gaussian)positionDistros[backgroundIndex]).getMean(),      
                      Math.sqrt( ((Gaussian)positionDistros[backgroundIndex]).getVariance()));
    
    positionCdfs[motifIndex][0] = normal.cdf(0);
    for(int i=1;i<positionCdfs[motifIndex].length;i++)
    {
      positionCdfs[motifIndex][i] = normal.cdf( i);
      if( positionCdfs[motifIndex][i] > 1)
        log.error(" bad value:  " + positionCdfs[motifIndex][i] +", i=" + i + 
                  ", prob: " + positionDistros[backgroundIndex].getProbability( i));
    }    
  } 
  
  public void write( BufferedWriter bf)throws IOException
  {
    log.debug("writting pmm");
    // Layout: the counts, then the background, then numMotifs+1 position lines. Each motif follows
    // with numStates observation lines, numStates tab-separated transition rows and an "exit"
    // line. read expects this order.
    bf.write(numMotifs+"\t"+numStates+"\n");
    bf.write( backgroundDistro + "\n");
    for(int i=0;i<positionDistros.length;i++)
      bf.write( positionDistros[i] + "\n");

    
    for(int m=0;m<numMotifs;m++)
    {
      for(int i=0;i<observationDistros[m].length;i++)
        bf.write( observationDistros[m][i] + "\n");
      
      for(int i=0;i<numStates;i++)
      {
        for(int j=0;j<numStates;j++)
        {
          bf.write(transitions[m].getQuick(i, j)+"");
          if( j + 1< numStates) bf.write("\t");
        }
        bf.write("\n");
      }

      bf.write("exit");
      for(int i=0;i<numStates;i++)
        bf.write("\t"+exitProbs[m].getQuick(i));
      bf.write("\n");
    }

  }
  private void read( BufferedReader br)throws IOException
  {
    String[] counts = br.readLine().split("\t");
    numMotifs = Integer.parseInt( counts[0]);
    numStates = Integer.parseInt( counts[1]);
    backgroundDistro = Utils.parseDistro( br.readLine());
    positionDistros = new Distribution[numMotifs+1];
    for(int i=0;i<positionDistros.length;i++)
      positionDistros[i] = Utils.parseDistro( br.readLine());
    // CDFs start empty and are computed on first use.
    positionCdfs = new double[ numMotifs][];
    observationDistros = new Distribution[numMotifs][numStates];
    transitions = new DoubleMatrix2D[numMotifs];
    exitProbs = new DoubleMatrix1D[numMotifs];

    for(int m=0;m<numMotifs;m++)
    {      
      transitions[m] = new SparseDoubleMatrix2D( numStates, numStates);
      for(int i=0;i<observationDistros[m].length;i++)
      {
        observationDistros[m][i] = Utils.parseDistro( br.readLine());
      }
      for(int i=0;i<numStates;i++)
      {        
        String[] values = br.readLine().split("\t");
        if( values.length != numStates)
          throw new IOException("wrong number of values given in motif " + m +
                                ", transition " + i + ", found " +
                                values.length + " but expected " + numStates +
                                "\n" + Arrays.toString( values));
        for(int j=0;j<numStates;j++)
        {
          transitions[m].setQuick(i, j, Double.parseDouble( values[j]));
        }
      }
      // Peeks one character to test for the optional "exit" line. Without that line, the default
      // exit probabilities are used.
      br.mark(5);
      if( br.read() != 'e') // see if -exit- is next line
      {
        br.reset();
        exitProbs[m] = new DenseDoubleMatrix1D( initExitProbs());
      }
      else
      {
        br.reset();
        String[] values = br.readLine().split("\t");
        // The first field is the "exit" label, so there are numStates+1 fields.
        if( values.length-1 != numStates)
          throw new IOException("wrong number of values given in motif " + m +
                                ", exit probabilities" + ", found " +
                                (values.length-1) + " but expected " + numStates +
                                "\n" + Arrays.toString( values));
        exitProbs[m] = new DenseDoubleMatrix1D( numStates);
        for(int i=0;i<numStates;i++)
          exitProbs[m].set( i, Double.parseDouble( values[i+1]));
      }
    }
  }
}
