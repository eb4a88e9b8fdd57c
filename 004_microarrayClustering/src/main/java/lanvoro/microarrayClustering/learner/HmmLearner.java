/*
 * Runs Baum-Welch training of an integer-observation HMM in which each sequence carries a weight
 * and only chosen states have their emission distributions refitted. Each iterate call runs scaled
 * forward-backward on each sequence, fills the xi field, derives gamma and keeps it in allGamma.
 * It then uses these to set the transitions, the initial vector and the selected emission fits.
 * The xi, gamma and accumulator arrays are fields reused across calls, so an instance serves one
 * training run at a time.
 */
package lanvoro.microarrayClustering.learner;

import be.ac.ulg.montefiore.run.jahmm.ForwardBackwardCalculator;
import be.ac.ulg.montefiore.run.jahmm.Hmm;
import be.ac.ulg.montefiore.run.jahmm.Observation;
import be.ac.ulg.montefiore.run.jahmm.ObservationInteger;
import be.ac.ulg.montefiore.run.jahmm.Opdf;
import be.ac.ulg.montefiore.run.jahmm.learn.BaumWelchScaledLearner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.apache.log4j.Logger;

public class HmmLearner extends BaumWelchScaledLearner
{
	static final Logger log =
		Logger.getLogger( HmmLearner.class );
	double[][][] allGamma = null;
	double[][] aijNum = null;
	double[] aijDen = null;
	double[][][] xi = null;
	
	/**
	 * Reallocates buffers only when the number of sequences or states changes; iterate zeroes the
	 * accumulators itself.
	 */
	private void initData(int numStates, int numObservations){
		if(allGamma == null || allGamma.length != numObservations)
			allGamma = new double[numObservations][][];
		
		if(aijNum == null || aijDen == null ||
				aijNum.length != numStates){
			aijNum = new double[numStates][numStates];
			aijDen = new double[numStates];
		}
	}
	
	public Hmm<ObservationInteger> iterate(Hmm<ObservationInteger> hmm, 
            ObservationInteger[][] sequences,
            double[] weights,
            int[][] updateRanges) {
		final int nbStates = hmm.nbStates();
		initData(nbStates,sequences.length);
		Arrays.fill(aijDen, 0.);
		for(int i = 0; i < nbStates; i++)
			Arrays.fill(aijNum[i], 0.);
		
		int g=0;		
		for (ObservationInteger [] obsSeq : sequences){		
			List<ObservationInteger> obsSeqList = Arrays.asList(obsSeq);
			ForwardBackwardCalculator fbc =
				generateForwardBackwardCalculator(obsSeqList, hmm);
			
			// Writes into the xi field, which estimateGamma reads on the next line, so this call
			// must come first.
			estimateXi(obsSeq, fbc, hmm);
			
			final double[][] gamma = allGamma[g] = estimateGamma(xi, fbc);
			
			for (int i = 0; i < nbStates; i++) {
				double temp = 0.;				
				// Only steps up to length-2 count, since the last step has no outgoing transition.
				for (int t = 0; t < obsSeq.length-1; t++)
					temp += gamma[t][i];
				aijDen[i] += weights[g]*temp;
				
				for (int j = 0; j < nbStates; j++) {
					temp = 0.;
					for (int t = 0; t < obsSeq.length-1; t++)
						temp += xi[t][i][j];
					aijNum[i][j] += weights[g]*temp;
				}
			}
			
			g++;
		}
		
		/* Update the transition matrix */
		for (int i = 0; i < nbStates; i++) {
			// A state with zero weighted occupancy keeps its previous transition row.
			if (aijDen[i] != 0)
				for (int j = 0; j < nbStates; j++)
					hmm.setAij(i, j, aijNum[i][j]/aijDen[i]);
		}
		
		/* Update the pi vector */
		double weightSum = 0.;
		for (int i = 0; i < weights.length; i++)
			weightSum += weights[i];
		
		if (weightSum == 0.) {
			/* No weights at all: fall back to a uniform pi vector. */
			for (int i = 0; i < nbStates; i++)
				hmm.setPi(i, 1./(double)nbStates);
		} else {
			for (int i = 0; i < nbStates; i++)
				hmm.setPi(i, 0.);
			
			// Pi is the weighted mean of each sequence's first-step gamma. Example: weights {1,3}
			// with gamma 0.2 and 0.6 give (0.2+1.8)/4 = 0.5.
			for (int o = 0; o < sequences.length; o++) {
				for (int i = 0; i < nbStates; i++)
					hmm.setPi(i, hmm.getPi(i)
							+ weights[o] * allGamma[o][0][i] / weightSum);
			}
		}
		
		/* Update opdfs */
		for (int [] range: updateRanges)
			for (int i = range[0]; i < range[1]; i++) {
				// States come from half-open ranges [start, end); states outside every range keep
				// their emission distributions.
				updateStateOpdf(hmm, sequences, i, weights);
			}
		
		return hmm;	
	}

	private void updateStateOpdf(Hmm<ObservationInteger> hmm, 
			ObservationInteger[][] sequences, 
			int i,
			double[] weights)
	{
		ObservationInteger[] observations =
			flat(sequences);
		final double[] obsWeights = new double[observations.length];
		
		int j = 0;
		double sum = 0;
		int o = 0;
		for (ObservationInteger[] obsSeq: sequences) {
			for (int t = 0; t < obsSeq.length; t++) {

				// The .001 floor keeps every observation in the fit even where gamma is zero; the
				// loop below then scales the weights to sum to one.
				obsWeights[j] = weights[o] * allGamma[o][t][i] + .001;
				sum += obsWeights[j];
				
				j++;
			}
			o++;
		}
		
		if (sum == 0)
			log.warn("observation sum is zero");
		
		for(j--; j >= 0; j--)
			obsWeights[j] /= sum;
		
		hmm.getOpdf(i).fit(Arrays.asList(observations), obsWeights);
	}

	public Hmm<ObservationInteger> learn(Hmm<ObservationInteger> hmm, 
            ObservationInteger[][] sequences) {
		double[] weights = new double[sequences.length];
		Arrays.fill(weights, 1.0);
		// Unit weights and the single range {0, nbStates} refit every state.
		return learn(hmm, sequences, weights, 
             new int[][] {{0, hmm.nbStates()}});
	}
	
	public Hmm<ObservationInteger> learn(Hmm<ObservationInteger> hmm, 
            ObservationInteger[][] sequences,
            double[] weights,
            int[][] updateRanges)
	{
		// iterate updates the given model and returns it, and each pass feeds the next.
		for (int i = 0; i < getNbIterations(); i++){
			hmm = iterate(hmm, sequences, weights, updateRanges);
		}
		return hmm;
	}
	
	protected <O extends Observation> double[][][] estimateXi
		( ObservationInteger[] sequence,
			ForwardBackwardCalculator fbc,
			Hmm<ObservationInteger> hmm) {
		/* The xi array is reused between iterations and only reallocated
		 * when the sequence length or the number of states changes.
		 */
		
		if (sequence.length <= 1)
			throw new IllegalArgumentException("Observation sequence too short");

		if (xi == null || xi.length != sequence.length-1 || 
				(xi.length != 0 && xi[0].length != hmm.nbStates()))
			xi = new double[sequence.length - 1][hmm.nbStates()][hmm.nbStates()];

		final int nbStates = hmm.nbStates();

		final Opdf[] opdfs = new Opdf[nbStates];
		for (int i = 0; i < nbStates; i++)
			opdfs[i] = hmm.getOpdf(i);

		for (int t = 0; t < sequence.length-1; t++) {
			final ObservationInteger observation = sequence[t+1];
			for (int j = 0; j < nbStates; j++) {
				final double pdf_j = opdfs[j].probability(observation);
				final double beta_t2j = fbc.betaElement(t+1, j);

				for (int i = 0; i < nbStates; i++) {
					xi[t][i][j] = fbc.alphaElement(t, i)
					* hmm.getAij(i, j)
					* pdf_j
					* beta_t2j;
				}
			}
		}

		return xi;
	}
	
	protected <O extends Observation> ForwardBackwardCalculator 
			generateForwardBackwardCalculator(
			List<? extends O> sequence, Hmm<O> hmm)
	{
		// Requests every computation, so that both the alpha and the beta elements are available
		// to estimateXi.
		return new ForwardBackwardScaledCalculator_debug(	
				sequence, hmm, EnumSet.allOf(ForwardBackwardCalculator.Computation.class));
	}

	/**
	 * Concatenates the sequences in order, so positions match the order in which updateStateOpdf
	 * fills its weights.
	 */
	static ObservationInteger[] flat(ObservationInteger[][] lists){
		int size=0;
		for(int i=0; i < lists.length; i++)
			size += lists[i].length;
		ObservationInteger[] v = new ObservationInteger[size];
		
		int k=0;
		for(int i=0; i < lists.length; i++){
			System.arraycopy( lists[i], 0, v, k, lists[i].length);
			k += lists[i].length;
		}
		if(k != size)
			log.error("size mismatch: k=" + k + ", size=" + size, new Throwable());
		return v;
	}
	static <T> List<T> flat(List<? extends List<? extends T>> lists){
		List<T> v = new ArrayList<>();
		for(List<? extends T> list : lists)
			v.addAll(list);
		return v;
	}
	static void checkArray(double[] da, String message){
		// Throws on the first NaN, printing the whole array with the message; the 2D and 3D
		// overloads recurse into each row.
		for(Double d : da)
			if(d.isNaN())
				throw new IllegalArgumentException("found NaN: " + Arrays.toString(da)+"\n" +
					message);
	}
	
	static void checkArray(double[][] da, String message){
		for(int i=0;i < da.length; i++)
			checkArray(da[i],message);
	}
	static void checkArray(double[][][] da, String message){
		for(int i=0;i < da.length; i++)
			checkArray(da[i],message);
	}
}
