/*
 * Computes the posterior probability of each cluster for one record. The constructor caches log
 * p(c) for every cluster, and each setRecord call starts from those cached values and adds the
 * log-likelihoods of the record's evidence values, plus motif terms when a sequence is given. It
 * then shifts by the largest value, exponentiates and normalizes. setRecord must run before
 * getClusterProbability.
 */
package lanvoro.microarrayClustering.learner;

import java.util.Arrays;

import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.sufficientStats.DiscreteSS;
import lanvoro.microarrayClustering.DataDistributionSet;
import lanvoro.microarrayClustering.motifSearch.MotifModel;

import org.apache.log4j.Logger;
import org.biojava.bio.symbol.SymbolList;

public class ProbabilitySet {
	private static final Logger log = Logger.getLogger(
			ProbabilitySet.class);
	// used to keep double for final calculation in reasonable range
	double k;
	double[] probs;
	double[] clusterLogs;
	double sum;
	boolean  haveRecord=false;
	int clusterCount;
	
	Distribution<DiscreteSS> clusterDistro;
	DataDistributionSet[] evidenceDistros;
	MotifModel[] motifDistros;

	public ProbabilitySet(int clusterCount,
			Distribution<DiscreteSS> clusterDistro,
			DataDistributionSet[] evidenceDistros,
			MotifModel[] motifDistros) {
		this.clusterCount = clusterCount;
		this.clusterDistro = clusterDistro;
		this.evidenceDistros = evidenceDistros;
		this.motifDistros = motifDistros;
		probs = new double[clusterCount];
		clusterLogs = new double[clusterCount];
		// Priors do not depend on the record, so they are computed once here and reused by every
		// setRecord call.
		for (int c = 0; c < clusterCount; c++) {
			clusterLogs[c]= clusterDistro.getLogProbability(c);
		}
		if(log.isDebugEnabled())
			log.debug("p(c): "+Arrays.toString(clusterLogs));

	}
	public 	ProbabilitySet(int clusterCount,
			Distribution<DiscreteSS> clusterDistro,
			DataDistributionSet[] evidenceDistros) {
		this(clusterCount, clusterDistro, evidenceDistros, null);
	}
	
	public void setRecord(Record r,SymbolList sequence) {
		calcAllProbs(r,sequence);
		haveRecord=true;
	}
	public void setRecord(Record r) {setRecord(r,null);}
	/**
	 * Returns the normalized posterior from the last setRecord; before any record it throws
	 * instead of returning zeros.
	 */
	public double getClusterProbability(int cluster) {
		if (! haveRecord)
			throw new IllegalStateException("no record has been set yet");
		return probs[cluster];
	}

	private void calcAllProbs(Record r,SymbolList sequence) {
		k = Double.NEGATIVE_INFINITY;

		// Copying keeps clusterLogs intact, so each record starts again from the cached priors.
		System.arraycopy(clusterLogs,0,probs,0,clusterCount);

		for(int v=0; v < evidenceDistros.length; v++) {
			DataDistributionSet dn = evidenceDistros[v];
			Distribution[] distros=dn.getDistributions();
			// Evidence variable v is read by position v, so record columns must follow the order
			// of evidenceDistros.
			double value = r.getValue(v);

			for (int c = 0; c < clusterCount; c++) {
				probs[c] += distros[c].getLogProbability(value);
			}
		}
		// Motif terms are added only when both the models and the sequence are non-null;
		// setRecord(Record) passes null, so it skips them.
		if(motifDistros != null && sequence != null)
			for (int i = 0; i < motifDistros.length; i++) {
				for (int c = 0; c < clusterCount; c++) {
					probs[c] += motifDistros[i].getLogProbability(sequence,c);
				}
			}

		// calc K
		for (int c = 0; c < clusterCount; c++) {
			if (probs[c] > k) k = probs[c];
		}

		if(log.isDebugEnabled()) log.debug("found k="+k+
				",  logs: "+Arrays.toString(probs));

		sum=0;

		for (int c = 0; c < clusterCount; c++) {
			probs[c] = Math.exp(probs[c] - k);
			sum += probs[c];
		}

		// normalize to 1
		for(int c=0; c < clusterCount; c++)
			probs[c] /= sum;
		if(log.isDebugEnabled())
			log.debug("sum: "+sum+", probs: "+Arrays.toString( probs));
	}
	@Override public String toString() {
		return Arrays.toString(probs);
	}
}
