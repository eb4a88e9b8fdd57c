package lanvoro.microarrayClustering.learner;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import lanvoro.common.LogIndentor;
import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.exceptions.InvalidVariableException;
import lanvoro.libbn.structures.DataSet;
import lanvoro.libbn.structures.Variable;
import lanvoro.libbn.structures.VariableSet;

import org.apache.log4j.Logger;

/**
 * EM clustering with a naive Bayes shape. One discrete cluster variable has clusterCount values,
 * and each data variable gets its own Gaussian per cluster.
 */
public class ParameterLearner {
	private static final Logger log = Logger.getLogger(ParameterLearner.class);

	/**
	 * This sets the size of ss, clusterParams and the probs array of every ProbabilitySet.
	 */
	private static final int clusterCount = 5;

	/** statistics for each class<br>
	 * sufficient statistics for "expression" variable, for each cluster, for E step
	 */
	ArrayList<Map<Variable,Parameters>> ss;

	DiscreteParameters clusterParams = new DiscreteParameters(clusterCount);
	// flag for each record.  True == record is complete, don't bother going through it anymore.
	 boolean[] doneRecords;

	public ParameterLearner() {
		// Fills ss with one map per cluster, so ss.get(c) is valid for c in [0, clusterCount).
		// initParameters fills the maps.
		ss = new ArrayList<Map<Variable,Parameters>>(clusterCount);
		log.debug("ss size: " + ss.size());
		for(int i=0; i < clusterCount; i++)
			ss.add(new HashMap<Variable,Parameters>());
	}

	/** do em to learn parameters of a naive bayes style bayesnet
	 */
	public void learnNaiveBayes(Variable classVar,DataSet data) {
		// This is an upper bound. The loop exits early only when every record has been flagged
		// done.
		int iterCount = 20;
		boolean done=false;
		initParameters(data);
		// Indexed by record position in DataSet iteration order. learnParameters must walk the
		// data in that same order.
		doneRecords = new boolean[data.size()];
		Arrays.fill(doneRecords,false);

		Map<Variable,ArrayList<Integer> > L = buildInitL(data.getVariables());
		for(int i=0; i < iterCount; i++) {
			log.info("starting EM  iteration " + i + " ******************************************************************");
			learnParameters(data);
			updateParameters();
			log.info("class CPT: " + clusterParams);
			
			// A single record that never reached a posterior of exactly 1.0 keeps EM running to
			// iterCount. Flags are never cleared within a run.
			done=true;
			for(int j=0; j < doneRecords.length; j++)
				if(! doneRecords[j])done=false;
			if(done) {
				log.info("CONVERGENCE ACHIEVED");
				break;
			}
		}
		dumpResults(data);
	}
	/** find most probable cluster for each record from the current parameter values
	 */
	private void dumpResults(DataSet data) {
		ArrayList<LinkedList<String>> clustering = new  ArrayList<LinkedList<String>>(clusterCount);
		for(int i=0; i < clusterCount; i++) clustering.add(new LinkedList<String>());
		try {
			for(Record r: data) {
				// bestProb starts at 0, so a record whose posteriors are all 0 lands in cluster 0.
				// The strict comparison below keeps the lower index on ties.
				int bestCluster=0;
				double bestProb=0,jointProb;
				ProbabilitySet ps = new ProbabilitySet(r);
				for(int i=0; i < clusterCount; i++) {
					jointProb = ps.getClusterProbability(i);
					if(jointProb > bestProb) {
						bestProb=jointProb;
						bestCluster=i;
					}
				}
				log.info("Cluster("+r.getKey()+")="+
						bestCluster+" with probability "+bestProb);
				// Record keys are cast to String. Any other key type throws ClassCastException.
				clustering.get(bestCluster).add((String)r.getKey());
			}
		} catch (InvalidVariableException e) {
			log.error(e);
		}
		log.info(clustering);

	}

	/**
	 * Gives every (cluster, variable) pair a fresh, randomly initialised Parameters. It must run
	 * before learnParameters, which throws on a missing entry.
	 */
	private void initParameters(DataSet data) {

		for(int i=0; i < clusterCount; i++)
			for(Variable v: data.getVariables()) ss.get(i).put(v,new Parameters());
	}

	/**
	 * E step. Each record adds its posterior weight for every cluster to the cluster counts and to
	 * each variable's weighted sums. A record's weights sum to 1.
	 */
	private void learnParameters(DataSet data) {
		double weight;
		int recNum=0;
		try {
			for(Record r: data) {
				ProbabilitySet ps = new ProbabilitySet(r);
				LogIndentor.addIndent();
				for(int classValue=0; classValue < clusterCount; classValue++) {
					LogIndentor.addIndent();
					weight = ps.getClusterProbability(classValue);

					clusterParams.addValue(classValue, weight);


					// Exact equality holds only when the other clusters' shares are too small to
					// change the sum, for example when their exponents fell below minExp.
					if(weight == 1.0) doneRecords[recNum] = true;
					for(Variable v: data.getVariables()) {
						Parameters p = ss.get(classValue).get(v);
						if(p == null) {
							log.error("variable "+v+" not found for class "+classValue);
							throw new InvalidVariableException("");
						}
						// The record's column for v comes from indexOf, not from the order of the
						// variable set.
						p.addValue(r.getValue(r.indexOf(v)),weight);
					}
					LogIndentor.removeIndent();
				}
				LogIndentor.removeIndent();
				recNum++;
			}
		} catch (InvalidVariableException ex) { log.error(ex); }
	}

	/**
	 * M step. It turns accumulated sums into the fixed values that the next ProbabilitySet reads.
	 */
	private void updateParameters() {

		clusterParams.update();
		log.debug("updateing expression distributions");
		for(Map<Variable,Parameters> m: ss)
			for(Parameters p: m.values())
				p.update();
	}

	public String evidenceSummary() {
		if(ss.size() == 0) return "no evidence";
		StringBuilder sb = new StringBuilder();
		// Column order comes from cluster 0's keys. Every cluster holds the same variables after
		// initParameters.
		VariableSet vs= new VariableSet(ss.get(0).keySet());
		sb.append("\n\t"+vs+"\n");
		for(int i=0; i < ss.size(); i++) {
			sb.append("class "+i+"\t");
			for(Variable v: vs) {
				sb.append(ss.get(i).get(v)+"\t");
			}
			sb.append("\n");
		}
		return sb.toString();
	}
	/** Compute BIC score
	 *
	 * @param dataSize
	 * @param L
	 * @return BIC score
	 */
	private double BICScore(int dataSize,Map<Variable,ArrayList<Integer> > L) {
		// BIC = log-likelihood - 0.5*ln(N)*dimension. For N=100 and dimension 10 the penalty is
		// about 0.5*4.605*10 = 23.0.
		double score=0;
		score += logLikelihood(dataSize,L);
		score += -0.5*Math.log(dataSize)*dimension(dataSize,L);
		return score;
	}
	/** LogLikelihood calculation
	 *
	 * @param dataSize
	 * @param L
	 * @return loglikelihood
	 */

	private double logLikelihood(int dataSize,Map<Variable,ArrayList<Integer> > L) {
		double logLikelihood = 0;
		Set<Variable> varSet = L.keySet();
		log.info("L: "+L);
		logLikelihood = clusterParams.getLogLikelihood(dataSize);
		log.info("cluster likelihood: "+logLikelihood);
		for(Variable var : varSet) {
			for(Integer c: L.get(var)) {
				Parameters variableParams = ss.get(c).get(var);
				double temp = variableParams.getLogLikelihood();
				logLikelihood += temp;

			}
		}
		return logLikelihood;
	}
	/** Compute dimension
	 *
	 * @param clusterCount
	 * @param L
	 * @return
	 */
	private int dimension(int clusterCount,Map<Variable,ArrayList<Integer> > L) {
		// Each (variable, cluster) pair listed in L adds one to the starting value. The initial L
		// with 3 variables and 5 clusters adds 15.
		int dimensions = clusterCount;
		for(ArrayList<Integer> list: L.values()) {
			dimensions += list.size();
		}
		log.info("dimension: "+ dimensions);
		return dimensions;
	}
	/**
	 * Initialize L, every variable has its own list of all clusters
	  */
	private Map<Variable, ArrayList<Integer> > buildInitL(Collection<Variable> varSet) {
		Map<Variable, ArrayList<Integer> > L = new HashMap<Variable, ArrayList<Integer> > ();
		ArrayList<Integer> clusterList = new ArrayList<Integer>(clusterCount);
		for (int i=0; i< clusterCount; i++) {
			clusterList.add(i);
		}
		for (Variable var : varSet) {
			// Each variable gets its own copy, so one variable's cluster list can change without
			// affecting the others.
			L.put(var, new ArrayList<Integer>(clusterList));
		}
		return L;
	}

	/** object to hold log probability<br>
	 * log probabilities are shifted by their maximum before exponentiating,
	 * so they stay comparable in magnitude to each other.
	 */
	class ProbabilitySet {
		// used to keep double for final calculation in reasonable range
		double k;
		double expK;
		double[] probs = new double[clusterCount];
		double sum;
		
		public ProbabilitySet(Record r) throws InvalidVariableException {
			calcAllProbs(r);
		}
		/** return a joint probability */
		public double getJointProbability(int cluster) {
			return getJointProbability(cluster,false);
		}
		public double getJointProbability(int cluster,boolean normalize) {
			if(!normalize) return probs[cluster];
			double lnP = Math.log(probs[cluster]);
			double p;
			p = Math.exp(lnP - k);
			return p;
		}
		public double getClusterProbability(int cluster) {
			log.debug("cluster prob: "+probs[cluster]/sum);
			return probs[cluster]/sum;
		}
		/**
		 * Computes the log joint per cluster as log prior plus the sum of Gaussian log densities.
		 * It then shifts by the maximum k before exponentiating. Logs of -1000 and -1002 become 1
		 * and 0.135, giving posteriors of 0.881 and 0.119.
		 */
		private void calcAllProbs(Record r) throws InvalidVariableException {

			double p;
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			double x;
			// exp overflows a double just above 709.78 and underflows to 0 near -745.
			final double maxExp = 709;
			final double minExp = -740;
			int  maxCluster = -1;
			for(int cluster=0; cluster < clusterCount; cluster++) {
				// cluster variable distribution
				p = Math.log(clusterParams.getMean(cluster));

				//calculate p(e|c), join of all expression values
				for(Map.Entry<Variable,Parameters> entry: ss.get(cluster).entrySet())
					p += entry.getValue().getLogProbability(
							r.getValue(r.indexOf(entry.getKey()) ) );

				if(p < min) min=p;
				if(p > max) {
					max = p;
					maxCluster=cluster;
				}
				probs[cluster]=p;
			}
			// Subtracting the largest log makes the best cluster exp(0)=1, so sum is at least 1
			// whenever it is finite.
			k = max; // found k for calculation

			expK = Math.exp(k);
			log.debug("found k="+k+" in ["+min+","+max+"], logs: "+Arrays.toString(  probs));
			sum=0;
			for(int cluster=0; cluster < clusterCount; cluster++) {
				x = probs[cluster] - k;
				if(x < minExp) {
					log.debug("prob went to zero, exponent: "+x);
					probs[cluster]=0;
				}
				else if( x > maxExp) {
					log.error("prob went to infinity, exponent: "+x);
					Arrays.fill(probs,0);
					probs[maxCluster]=1;
					sum=1;
					break;
				}
				else {
					probs[cluster]=Math.exp(probs[cluster] - k);
					sum+=probs[cluster];
				}
			}
			
			log.debug("sum: "+sum+", probs: "+Arrays.toString( probs));
		}
	}

	/** hold distribution parameters.  <br>
	 * also these Parameters can take fractional counts
	 */
	static class Parameters {
		private double sum=0; // for mean
		private double sqauredSum=0; // for variance
		private double count=0;
		/**
		 * update() sets the fixed fields, and scoring reads them. sum, sqauredSum and count start
		 * again from 0 for the next E step.
		 */
		private double fixedMean;
		private double fixedVar;
		private double fixedSum;
	 	private double fixedSs;
		private double fixedCount;
		private static final double z;

		private static final Random randomGen;
		static { 
			z = 1 / Math.sqrt(2 * Math.PI);
			// The seed lies in [0, 1000). Logging it lets a run's initial means be reproduced.
			long seed = (long)(Math.random() * 1000);
			log.error("seed="+seed);
			randomGen = new Random(seed);
		}

		public Parameters() {
			double mean=750;
			double sd = 213;
			// randomly init mean.  fix variance to global value
			fixedMean = randomGen.nextDouble() * mean + mean/2;
			fixedVar =sd * sd;
			sqauredSum=sum=count=0;
		}

		/** add 1 value
		 *
		 * @param value
		 */
		public void addValue(double value) {
			sum += value;
			sqauredSum += value * value;
			count++;
		}
		/** add a value with a probability of occuring
		 * 
		 * @param value - x
		 * @param prob - p(x)
		 */
	
		public void addValue(double value,double prob) {
			// Weighted statistics: sum grows by p*x, sqauredSum by p*x², and count by p.
			double t1 = value * prob;
			sum += t1;
			sqauredSum += value * t1;

			count += prob;
		}
		/** upate mean and variance based on recorded values */
		public void update() {
			// With zero weight the previous fixed values stay, so the cluster keeps its current
			// mean and variance.
			if(count == 0) {
				log.error("not enough samples to update with. count=" + count);
				return;
			}
			// add a pseudocount for division below
			if(count <= 1.0)
				count=1.1;
			fixedSum=sum;
			fixedSs=sqauredSum;
			fixedCount=count;
			fixedMean = sum / count ;// division;
			// Sample variance (n*Σx² - (Σx)²)/(n(n-1)). The values 2 and 4 at weight 1 give (2*20
			// - 36)/2 = 2.
			fixedVar = (count * sqauredSum - sum*sum) /
				(count * (count-1) );
			sum=sqauredSum=count=0;
		}
			
		public double getMean() {
			return fixedMean;
		}
		public double getVariance() {
			return fixedVar;
		}
		/** return log of the probability of x */
		public double getLogProbability(double x) {
			double mean=getMean();
			double var=getVariance();
			double t1 = x-mean;
			double e = ( -1 * (t1*t1) / (2 * var) );
			// ln N(x; mean, var) = ln(z/√var) - (x-mean)²/(2var).
			double result =Math.log( (1 / Math.sqrt(var) ) *  z) + e;
			if (result == 0)
			{log.debug("mean: "+mean+", var: "+var+", t1: "+t1+", e: "+e);
				log.warn("\n 0 probaility for value "+x+" "+this+"\n");
			}
			return result;
		}
		public double getProbability(double x) {
			double mean=getMean();
			double var=getVariance();
			double t1 = x-mean;
			double e = ( -1 * (t1*t1) / (2 * var) );
			double result =(1 / Math.sqrt(var) ) *  z * Math.exp(e);
			if (result == 0) {
				log.debug("mean: "+mean+", var: "+var+", t1: "+t1+", e: "+e);
				log.warn("\n 0 probaility for value "+x+" "+this+"\n");
			}
			return result;
		}
		/** used to work through zeroing out problems */
		public BigDecimal getBDProbability_unused(double x) {
			MathContext mc = MathContext.UNLIMITED;
			BigDecimal mean = new BigDecimal(getMean(),mc);
			BigDecimal var = new BigDecimal(getVariance(),mc);
			BigDecimal t1 = new BigDecimal(x,mc).subtract(mean);
			BigDecimal e =  t1.multiply(t1).
				negate().
				divide(var.multiply(new BigDecimal(2,mc)),
						RoundingMode.HALF_UP);

			BigDecimal result = BigDecimal.valueOf(
					1 / Math.sqrt( var.doubleValue()));
			result = result.multiply(BigDecimal.valueOf( z)).
				multiply(exp(e.doubleValue()));
			return result;
		}
		/** compute exponential using BigDecimal
		 *
		 * @param x
		 * @return
		 */
		public static BigDecimal exp(double x) {
			BigDecimal result = BigDecimal.ONE;

			int width = 100;
			int steps = Math.abs( (int)x / width );
			double remainder=
				Math.signum(x) * Math.abs(x + (steps * width));

			BigDecimal exp100 = BigDecimal.valueOf( Math.exp(-width) );
			for(int i=0; i < steps; i++)
				result=result.multiply(exp100);
			result = result.multiply(BigDecimal.valueOf( Math.exp(remainder)));

			return result;

		}
		/** compute loglikelihood score
		 *
		 */
		public double getLogLikelihood(){
			// Evaluates the sums captured by the last update() under fixed constants, not under
			// fixedMean or fixedVar. Before any update the sums are 0 and the result is 0.
			double priorMean=750;
			double priorVar=5503716;

			//to simplify functions, we will use precision instead of variance
			//where precision = 1 / variance
			double precsion = 1 / priorVar;
			double t1 = ( fixedCount * 0.5 ) *
				(Math.log(precsion) - (precsion * priorMean * priorMean));
			double t2 = (fixedSum * 0.5 ) * (precsion * priorMean);
			double t3 = (fixedSs * 0.5) * precsion;
			double t4 = (fixedCount * 0.5 ) * (Math.log(2*Math.PI));

			double result = t1 + t2 - t3 - t4;
			return result;
		}
		
		@Override public String toString() {
			return " N(" + getMean() +"," +getVariance() + ")";
		}
	}
	/** sufficient statistics for the class variable.<br>
	 *  1 for each class
	 * 
	 */
	static  class DiscreteParameters {
		
		// actual counts for each possable class value
		private double[] counts;
		// fixed probabilities for each class
		private double[] fixedProbabilities;
		private double totalCount=0;

		public DiscreteParameters(int valueCount) {
			counts = new double[valueCount];
			fixedProbabilities = new double[valueCount];
			// Priors start uniform at 1/valueCount, so the first E step weighs all clusters
			// equally.
			Arrays.fill(fixedProbabilities,1.0/valueCount);
			Arrays.fill(counts,0);
			totalCount=0;
		}
		/** add a sample count to specified class value */
		public void addValue(int clazz) {
			totalCount++;
			counts[clazz]++;
		}
		/** add a probabilistic sample count to specified class value */
		public void addValue(int clazz,double p) {
			counts[clazz] += p;
			totalCount+=p;
		}
		/** compute new joint probabilities */
		public void update() {
			// A zero total leaves the previous probabilities in place.
			if(totalCount == 0) {
				log.error("not enough samples to update. count="+totalCount);
				return;
			}
			for(int i=0; i < fixedProbabilities.length; i++)
				fixedProbabilities[i] = counts[i] / totalCount;
			Arrays.fill(counts,0);
			totalCount=0;
		}
		
		public double getMean(int clazz) {
			return fixedProbabilities[clazz];
		}
		public double[] getMeans() {
			return fixedProbabilities;
		}

		public double getLogLikelihood(int size) {
			double ll=0;
			
			// size * Σ p ln p. With size 100 and 5 uniform classes this is 100*ln(0.2), about
			// -160.9.
			for(double p: getMeans()) {
				double logP = Math.log(p);
				 ll +=   size*p * logP;
			}

			return ll;
		}
		@Override
		public String toString() {
			return Arrays.toString(fixedProbabilities);
		}
	}

}
