/*
 * Keeps one PromoterMarkovModel per cluster and trains, scores, prints and saves them as a set.
 * Sequences become integer observation arrays through an alphabet index, and these are passed with
 * one weight row per cluster to PmmLearner objects. Training runs either one cluster after another
 * on learner 0, or as one job per cluster on the global thread pool. Training stores the
 * observations and weights, so the total weighted log likelihood can be computed later and cached
 * until the next training or reinitialization. Construction and reading both reset the static
 * limits in PmmState, which every PmmState user shares.
 */
package lanvoro.microarrayClustering.motifSearch.pmm;

import cern.colt.matrix.doublealgo.Formatter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

import lanvoro.libbn.distributions.Distribution;
import lanvoro.microarrayClustering.AlphabetIndecies;
import lanvoro.microarrayClustering.StdFormatter;
import lanvoro.microarrayClustering.motifSearch.MotifModel;
import lanvoro.microarrayClustering.parallel.GlobalThreadPool;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.AlphabetIndex;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;

public class PmmMotifModel implements MotifModel {

	private static final Logger log = Logger.getLogger(PmmMotifModel.class);
	/**
	 * Number of iterations given to each new PmmLearner.
	 */
	private static final int numIterations = 60;

	int clusterCount;
	int numMotifs;
	int numMotifStates;
	PromoterMarkovModel pmms[];
	PmmLearner[] pmmLearners;
	int[][] cachedObservations;
	double cachedWeights[][];
	double cachedLikelihood;
	/**
	 * Cleared by learn, learnParallel and both reinitialize methods, and set only by
	 * getLogLikelihood().
	 */
	boolean cacheIsValid = false;
	int dimension;

	public PmmMotifModel(int numMotifs,int numMotifStates, int clusterCount, 
							double symbolProbabilties[], int maxObservationLength)
	{	this(numMotifs, numMotifStates,clusterCount,symbolProbabilties,
				(Distribution[][])null, maxObservationLength);

	}
	public PmmMotifModel(int numMotifs,int numMotifStates, int clusterCount, 
							double symbolProbabilties[],Distribution[][] lengthEstimates,
							int maxObservationLength)
	{	this.numMotifs=numMotifs;
		this.numMotifStates=numMotifStates;

		this.clusterCount=clusterCount;
		// Sections alternate between background (even) and motif (odd), so with 2 motifs there are
		// 2*2+1 = 5 sections, numbered 0 to 4.
		PmmState.setMaxValues(maxObservationLength,(numMotifs*2)+1, numMotifStates);

		dimension=0;
		pmms=new PromoterMarkovModel[clusterCount];
		// When lengthEstimates is given, it needs a row for each cluster, because row i goes to
		// cluster i.
		for(int i=0;i<pmms.length;i++)
		{ if( lengthEstimates == null )
			pmms[i]=new PromoterMarkovModel(numMotifs, numMotifStates, maxObservationLength);
		  else
			pmms[i]=new PromoterMarkovModel(numMotifs, numMotifStates, lengthEstimates[i]);
			pmms[i].setBackgroundProbabilities(symbolProbabilties);
			dimension+=pmms[i].getDimension();
		}
		
		log.debug("motifModel dimension: "+dimension);
	}
	
	public PmmMotifModel(InputStream is)throws IOException
	{
		// read sets clusterCount, numMotifs, numMotifStates and pmms, so dimension can only be
		// summed afterwards.
		read(is);

		dimension=0;
		for(int i=0;i<pmms.length;i++)
		{	dimension+=pmms[i].getDimension();
		}
	} 

	public void reinitialize(int cluster, Distribution[] lengthEstimates)
	{
		pmms[cluster].reinitialize(lengthEstimates);
		cacheIsValid=false;
	}
	public void reinitialize(int cluster, Distribution[] lengthEstimates,
							Distribution[][] observationEstimates)
	{
		pmms[cluster].reinitialize(lengthEstimates, observationEstimates);
		cacheIsValid=false;
	}
	
	private void initLearners(int c)
	{
		// A new array starts out empty, so learners made earlier are dropped and created again. An
		// array that is already big enough is kept, so learner 0 is reused from call to call.
		if( pmmLearners == null || pmmLearners.length < c)
			pmmLearners=new PmmLearner[c];
		for(int i=0;i<c;i++)
		{if( pmmLearners[i] == null)
					pmmLearners[i]=new PmmLearner(numIterations);
		}
	}

	public void learn(final SymbolList[] sequences, final double [][] weights)
	{
		int[][] observations=createObservations(sequences);
		cachedObservations=observations;
		cachedWeights=weights;

		// Clusters are trained one after another on learner 0, one for each row of weights rather
		// than for each of clusterCount.
		initLearners(1);
		for(int c=0;c<weights.length;c++) //for each cluster
		{	pmmLearners[0].learn(pmms[c], observations, weights[c]);
		}
		cacheIsValid=false;
	}
	public void learnParallel(final SymbolList[] sequences, final double [][] weights)
	{	
		final int[][] observations=createObservations(sequences);
		cachedObservations=observations;
		cachedWeights=weights;
		cacheIsValid=false;

		Collection<Callable<Object>> jobs=new ArrayList<Callable<Object>>(clusterCount);

		initLearners(clusterCount);
		for(int c=0;c<clusterCount;c++)//create one job per cluster
		{
			// Each job needs its own final copy of the cluster number to capture.
			final int index=c;
			jobs.add(new Callable<Object> () {
				public Object call() throws Exception {
					// A failure is logged inside the job, so it does not stop the other clusters.
					try{
					pmmLearners[index].learn(pmms[index], observations, weights[index]);
					}catch(Exception e){
						log.error("error in learning thread: ",e);
					}
					return null;
				}
			});
		}
	
		try {
			// invokeAll waits until every job ends or the timeout passes, and cancels the jobs
			// still running at the timeout. An interruption is only logged, and the method then
			// returns as usual.
			GlobalThreadPool.getPool().invokeAll(jobs,GlobalThreadPool.timeout,GlobalThreadPool.timeUnit);
		} catch (InterruptedException e) {
			log.error("hmm learning interrupted: "+e,e);
		} catch( Exception e)
		{	log.error(e);
		}

	}

	/**
	 * Gives the sum of weight times ln P over the observations, where weights[cluster][o] pairs
	 * with the o-th observation. For example, ln P values of -10 and -20 with weights 0.5 and 0
	 * give -5, because the second one is skipped.
	 */
	public double getLogLikelihood(int cluster, int[][] observations, double[][] weights)
	{	
		initLearners(1);
		
		double p=0;
		int o=0;
		for(int[] obs : observations)
		{	if(weights[cluster][o] != 0 )
				p+=pmmLearners[0].lnProbability(pmms[cluster], obs) * weights[cluster][o];
			o++;
		}
		return p;
	}
	public double getLogLikelihood(int[][] observations, double[][] weights)
	{	
		initLearners(1);

		double p=0;
		// Same sum as the single-cluster version, added up over every cluster.
		for(int c=0;c<clusterCount;c++)//for each cluster
		{	int o=0;
			for(int[] obs : observations)//for each observation
			{	if(weights[c][o] != 0 ) //skip observations with zero weight
				{	double temp= pmmLearners[0].lnProbability( pmms[c], obs);
					temp *= weights[c][o]; //NOTE: maybe shouldn't do this part in the log space?
					p+=temp;
				}
				o++;
			}
		}
		return p;
	}

	public double getLogLikelihood()
	{	if( cacheIsValid )
			return cachedLikelihood;
		// Needs a call to learn or learnParallel first, which stores the observations and weights
		// used here.
		if( cachedObservations == null)
			throw new IllegalStateException("learn method has not been called yet");
		
		cachedLikelihood=getLogLikelihood(cachedObservations, cachedWeights);
		cacheIsValid = true; //NOTE: this makes this class not thread safe
		return cachedLikelihood;
	}
	// synchronized: the E-step calls it from several threads, and all share learner 0
	public synchronized double getLogProbability(final SymbolList sequence,final int cluster)
	{	double p=0;
		int[] observation;

		initLearners(1);
		// The one sequence is wrapped in an array so the batch conversion can be reused.
		observation=createObservations(new SymbolList[]{sequence})[0]; 
		p=pmmLearners[0].lnProbability(pmms[cluster], observation);

		return p;
	}

	public double[][] mostLikelyMotifPosition_m2(final int cluster, final int motif, final SymbolList seq, int...states)
	{
		initLearners(1);
		int[] observation=createObservations(new SymbolList[]{seq})[0]; 
		// Converts one sequence and hands it to learner 0 along with the chosen cluster's model.
		double[][] pos = pmmLearners[0].mostLikelyMotifPosition_m2(pmms[cluster], motif, observation, states);

		return pos;
	}

	public double[][] mostLikelyMotifPosition(final int cluster, final int motif,
												final SymbolList seq,int ... states)
	{

		initLearners(1);
		int[] observation=createObservations(new SymbolList[]{seq})[0]; 
		double[][] pos = pmmLearners[0].mostLikelyMotifPosition(pmms[cluster],motif,observation,states);

		return pos;
	}
	public double[] mostlikelyMotifPosition(final int cluster, final int motif,final SymbolList seq)
	{
		initLearners(1);
		int[] observation=createObservations(new SymbolList[]{seq})[0]; 
		double[] pos = pmmLearners[0].mostLikelyMotifPosition(pmms[cluster],motif,observation);

		return pos;
	}

	public int[][] bestStateSequence(final int cluster, final SymbolList seq)
	{
		initLearners(1);
		// Converts the sequence and asks learner 0 for the best state path under that cluster's
		// model.
		int[] observation=createObservations(new SymbolList[]{seq})[0];

		return pmmLearners[0].bestStateSequence(pmms[cluster], observation);
	}                


	public int getDimension()	{ return dimension; }
	public PromoterMarkovModel getHmm(int c)
	{	return pmms[c];
	}
	public void setHmm(int c, PromoterMarkovModel pmm)
	{	pmms[c]=pmm;
	}
	public int getClusterCount() {return clusterCount;}

	public static int[]  createObservations(SymbolList sequence)
	{	return createObservations( new SymbolList[] {sequence})[0];
	}

	public static int[][] createObservations(SymbolList[] sequence)
	{
		int[][] observations=new int[sequence.length][];
		
		// An empty input returns at this point, before sequence[0] is read for its alphabet.
		if ( sequence.length == 0)
			return observations;
		// The index comes from the first sequence's alphabet and is used for every sequence.
		AlphabetIndex alphaIndex = AlphabetIndecies.getIndex((FiniteAlphabet)sequence[0].getAlphabet());
		int i,j;

		try{
			for(i=0;i<sequence.length;i++)
			{ // observations start at position 1, but should be indexed starting at 0
			  observations[i]=new int[sequence[i].length()];
			  // SymbolList positions start at 1, so a sequence of length 3 reads symbols 1 to 3
			  // into slots 0 to 2.
			  for(j=1;j<=observations[i].length;j++)
			  {
			  	observations[i][j-1]=alphaIndex.indexForSymbol(sequence[i].symbolAt(j)) ;
			  }
			}
		}catch(IllegalSymbolException e){
			// a symbol outside the index would leave rows half filled or null
			throw new IllegalArgumentException("bad symbol: "+e, e);
		}
		return observations;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		for(int c=0;c<clusterCount;c++)
		{	sb.append("cluster "+c+"\n");
			sb.append(toString(c));
		}
		return sb.toString();
	}
	public String toString(int cluster)
	{	return shortHmmString(pmms[cluster]);
	}
	/**
	 * For each motif, prints the transition matrix, the exit probabilities, and a table with one
	 * row per DNA symbol and one column per motif state. It then prints numMotifs+1 position
	 * distributions.
	 */
	public static String shortHmmString(PromoterMarkovModel pmm)
	{	// display a pmm in an abbreviated style 
		// (don't show all state transition probabilities)
		
		NumberFormat nf=new java.text.DecimalFormat("#.##");
		StringBuilder sb = new StringBuilder();
		int numMotifStates=pmm.getNumMotifStates();

		String[] titles=new String[pmm.getNumMotifStates()];
		Formatter formatter=new StdFormatter();
		// Symbol rows always use the DNA index, whatever alphabet was used for learning.
		AlphabetIndex alphaIndex = AlphabetIndecies.getIndex(DNATools.getDNA());

		for(int i=0;i<titles.length;i++)
		{	titles[i]=""+i;
		}

		sb.append("\n");
		// From here on, values are printed with exactly two decimals.
		nf=new java.text.DecimalFormat("#.00");
		/* print motif observation distros */
		for(int m=0; m<pmm.getNumMotifs();m++)
		{
			// transition matrix
			sb.append(formatter.toTitleString(pmm.getTransitionMatrix(m), titles, titles, null, null, null, null)+"\n");
			sb.append(formatter.toString(pmm.getExitProbabilities(m))+"\n");

			// state obs. distros
			try{
			sb.append("  ");
			for(int j=0;j<numMotifStates;j++)
				sb.append("  "+j+"   ");
			sb.append("\n");
			
			for(int i=0;i<DNATools.getDNA().size();i++) // different Symbols
			{	
				sb.append(DNATools.dnaToken(alphaIndex.symbolForIndex(i))+" ");
				for(int j=0;j<numMotifStates;j++)
				{	sb.append( nf.format(pmm.getMotifObservationDistro(m,j).getProbability(i)) );
					if( j+1 < numMotifStates)
						sb.append(" | ");
				}
				sb.append("\n");
			}
			}catch(IllegalSymbolException illegalSymbolException){
				// A symbol error is logged and printing goes on with the next motif.
				log.error(illegalSymbolException);
			}
			
		}
		// positional distros
		for(int i=0;i<pmm.getNumMotifs()+1;i++) // for each
		{
			// With 2 motifs this prints three distributions, numbered 0 to 2.
			sb.append(pmm.getPositionDistro(i)+"\n");
		}

		return sb.toString();
	}

	public void write(OutputStream os)throws IOException
	{ log.debug("writing pmms");
		BufferedWriter bf= new BufferedWriter(new OutputStreamWriter(os));

		// Header line with tab-separated fields, in the order that read parses them: cluster
		// count, positions, motifs, motif states.
		bf.write(pmms.length+"\t"+
			PmmState.getNumPositions()+"\t"+
			numMotifs+"\t"+
			numMotifStates+"\n");
		
		for(int i=0;i<pmms.length;i++)
		{pmms[i].write(bf);}
		
		// Closing the writer also closes the stream it wraps.
		bf.close();
	}
	private void read(InputStream is)throws IOException
	{
		BufferedReader bf=new BufferedReader(new InputStreamReader(is));
		String[] values=bf.readLine().split("\t");

		clusterCount=Integer.parseInt(values[0]);

		int numPositions=Integer.parseInt(values[1]);
		numMotifs=Integer.parseInt(values[2]); 
		numMotifStates=Integer.parseInt(values[3]);

		// Rebuilds the same limits as the constructor, using the saved position count in place of
		// maxObservationLength.
		PmmState.setMaxValues(numPositions,(numMotifs*2)+1,numMotifStates);
		pmms=new PromoterMarkovModel[clusterCount];
		
		for(int i=0;i<pmms.length;i++)
		{pmms[i] = new PromoterMarkovModel(bf);}

		bf.close();
	}


}
