/*
 * Fits cluster models to a data set by expectation-maximization, optionally alternating with
 * structure search and motif learning. Each public learning method builds or takes a LearnerState
 * and runs E-steps, where getSufficentStats or its threaded twin fills cluster weights and
 * sufficient statistics. It then runs M-steps through updateDistros and stores the result in
 * finalState for getResult. learnStructure wraps learnParameters with a structure search per
 * round, while randomRestarts and randomReWeighting repeat these from fresh states or with
 * randomly drawn record weights. Setters take effect only for states built after them, since
 * buildNewState reads the searcher, score and sequence data.
 */
package lanvoro.microarrayClustering.learner;

import cern.jet.random.Gamma;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lanvoro.libbn.Utils;
import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.libbn.distributions.UniVarCPT;
import lanvoro.libbn.structures.DataSet;
import lanvoro.libbn.structures.Variable;
import lanvoro.libbn.sufficientStats.SufficientStatistics;
import lanvoro.microarrayClustering.DataNode;
import lanvoro.microarrayClustering.SequenceData;
import lanvoro.microarrayClustering.Utilities;
import lanvoro.microarrayClustering.clusterRefinement.ClusterRefiner;
import lanvoro.microarrayClustering.clusterRefinement.SplitRefiner;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.clusters.MapClusteringMethod;
import lanvoro.microarrayClustering.motifSearch.MotifModel;
import lanvoro.microarrayClustering.motifSearch.MotifSearch;
import lanvoro.microarrayClustering.motifSearch.PositionEstimator;
import lanvoro.microarrayClustering.parallel.GlobalThreadPool;
import lanvoro.microarrayClustering.structureScores.BICScore;
import lanvoro.microarrayClustering.structureScores.StructureScore;
import lanvoro.microarrayClustering.structureSearches.ClusterSearch;
import lanvoro.microarrayClustering.structureSearches.GreedySearch;
import lanvoro.microarrayClustering.structureSearches.LocalStructureSearch;
import lanvoro.microarrayClustering.structureSearches.StructureSearch;
import lanvoro.microarrayClustering.structures.BinaryStructure;
import lanvoro.microarrayClustering.structures.Structure;

import org.apache.log4j.Logger;
import org.biojava.bio.symbol.SymbolList;

/**
 * Learns cluster models with structural EM, plain EM or random re-weighting.
 */
public class StructuralEMLearner {
	private static final Logger log = Logger.getLogger(StructuralEMLearner.class);
	/**
	 * Relative convergence tolerance: a score change counts as negligible when it is smaller than
	 * this fraction of the reference score, e.g. 1.0 for a score of -20000.
	 */
	private static final double convergenceMargin = 5e-5;
	private static final long timeout = 20 * 24 * 60 * 60; // 20 days in seconds
	/**
	 * Lower bound on a cluster's probability, handed to the refiner; the constructor sets it to
	 * three records' worth of mass.
	 */
	private double minClusterProb;

	int clusterCount,groupCount;
	DataSet data;
	Variable[] variables;
	/**
	 * Assigned when a learning run completes; getResult refuses to build a result while it is
	 * still null.
	 */
	LearnerState finalState=null;
	boolean adjustClusters=true;
	StructureScore templateScore=null;
	StructureSearch searcher=null;
	MotifSearch motifSearcher =null;
	SequenceData pData=null;
	int numMotifs;
	/**
	 * Caps EM iterations in learnParameters; the structural EM loop has its own separate cap.
	 */
	int maxEMIters=10;
	SemObserver observer=null;
	/**
	 * Replaced by every buildNewState call, so it is initialised for the most recently built
	 * state.
	 */
	ClusterRefiner refiner;
	public StructuralEMLearner(DataSet data, int clusterCount, int groupCount) {
		this(data,clusterCount,groupCount,1);
	}

	public StructuralEMLearner(DataSet data, int clusterCount, int groupCount,int numParallel) {
		this.data = data;
		this.clusterCount = clusterCount;
		this.groupCount   = groupCount;
		
		// Three records' worth of probability mass: with 300 records the minimum cluster
		// probability is 0.01.
		minClusterProb=3. / data.size();
		log.info("min cluster prob: " + minClusterProb);
		
		log.info("data mean: " + data.getMean() +", variance: " + data.getVariance()	+", min: " + data.getVariance() * 1e-5);
		// The default minimum Gaussian variance is 1e-5 of the data variance (4e-5 for a data
		// variance of 4), and the data mean and variance become the prior for states.
		Gaussian.setDefaultMinVariance(data.getVariance() * 1e-5);
		LearnerState.setPriorMean(data.getMean());
		LearnerState.setPriorVar(data.getVariance());

		// Defaults are BIC scoring and a quick greedy search from a random start; the setters can
		// replace both before learning.
		setStructureScore(new BICScore());
		setStructureSearch(
				new GreedySearch(clusterCount, numParallel)
				.setQuickSearch(true)
				.setStartingPoint(GreedySearch.StartingPoint.RANDOM)
				);
		
		variables=data.getVariables().toArray(new Variable[data.getVariables()
																									.size()]);
		// The shared pool is resized only for more than one thread; the E-step falls back to the
		// serial path whenever the pool's maximum size is one.
		if(numParallel>1)GlobalThreadPool.setNumParallel(numParallel);
	}

	/**
	 * 
	 * @return learner result from the last call to a learning method
	 */
	public LearnerResult getResult(){
		if(finalState==null)throw new IllegalStateException("no learning method has been called yet");
		return new LearnerResult(variables,finalState);
	}
	public void setAdjustClusters(boolean b) {
		adjustClusters=b;
	}

	public void setStructureScore(StructureScore scorer) {
		templateScore = scorer;
	}

	public void setStructureSearch(StructureSearch searcher) {
		this.searcher = searcher;
	}
	public void setObserver(SemObserver observer) {
		this.observer=observer;
		// The observer must be non-null, since it receives the data set immediately rather than at
		// its first callback.
		observer.setData(data);
	}
	public void setMotifSearch(SequenceData pData, int numMotifs) {
		// A null sequence source is ignored, leaving any earlier motif settings in place.
		if(pData==null)return;
		this.pData = pData;
		this.numMotifs=numMotifs;
	}
	public void setMaxEMIters(int n){
		maxEMIters=n;
	}

	final LearnerState buildNewState() {
		LearnerState state;
		// With sequence data the state also gets numMotifs motif models built from the symbol
		// probabilities and the longest sequence length.
		if (pData != null) {
			state=new LearnerState(data, clusterCount, groupCount, templateScore,
					searcher.initialStructure(variables.length), numMotifs, pData
							.symbolProbabilties(), pData.getMaxLength());
		}
		else {
			state=new LearnerState(data, clusterCount, groupCount, templateScore,
					searcher.initialStructure(variables.length));
		}
		// A fresh refiner is initialised with the variables, cluster count and minimum cluster
		// probability each time a state is built.
		refiner=new SplitRefiner(10000, 1);
		refiner.init(variables, clusterCount, minClusterProb);
		
		// Cluster searches need the state's data nodes, so they receive them before any search
		// runs.
		if(searcher instanceof ClusterSearch)
			((ClusterSearch)searcher).setExtraInfo(state.dataNodes);
		
		return state;
	}
	public double parallelRandomRestarts(int numRestarts){
		class StateContainer{public LearnerState state;}
		throw new UnsupportedOperationException(" parallel restarts breaks stuff right now");
	}
	/**
	 * Defaults: variance shrinks from 2.0 to 0.1 over ten rounds.
	 */
	public double randomReWeighting(LearnerState state){
		return randomReWeighting(state,2.0, 0.1,10);	
	}
	public double randomReWeighting(){
		return randomReWeighting(buildNewState(), 2.0, 0.1, 10);	
	}
	public double randomReWeighting(double startVar,double endVar,double numRounds){
		return randomReWeighting(buildNewState(), startVar,endVar, numRounds);
	}
	public double randomReWeighting(LearnerState state,double startVar,double endVar,double numRounds){

		double currentScore = 0;
		// Geometric schedule from startVar to endVar: with 2.0, 0.1 and 10 the factor is
		// 0.05^(1/10) ≈ 0.741, giving variances 2.0, 1.48, 1.10, ... down to about 0.13 before the
		// loop stops near 0.1.
		double decayFactor = Math.pow(endVar/startVar,1.0/numRounds);
	
		double weights[]=state.getWeights();
		int n=0;
		log.info("decay: " + decayFactor);
		// Each round draws a fresh weight per record from a Gamma with shape and rate 1/variance,
		// whose mean is 1 and whose variance is the current variance, so later rounds perturb the
		// data less.
		for(double variance=startVar;variance>endVar;variance*=decayFactor,n++){
			log.info("------ variance: " + variance + "----------------");
			// new weights 
			for(int i=0;i<weights.length;i++)
				weights[i]=Gamma.staticNextDouble(1/variance , 1/variance);
			if (log.isInfoEnabled())
					log.info("weights: " + Arrays.toString(weights));
			// Each round continues from the structure and parameters that the previous round left
			// in the state.
			currentScore = learnStructure(state);
			
		}
		log.info("n=" + n);
		// A final round with every weight set to 1 fits and scores the model on the unperturbed
		// data, and only that score is kept.
		Arrays.fill(weights, 1);
		currentScore = learnStructure(state);
		log.info("best score from re-weighting: " + currentScore);
		state.setFinalScore(currentScore);
		finalState=state;
		if(observer!=null)observer.endEM(new LearnerResult(variables,finalState));
		return currentScore;
	}
	
	public double randomRestarts(int numRestarts) {
		return randomRestarts(numRestarts,LearnMethod.SEM);
	}

	/**
	 * numRestarts must be at least one, because bestState is read after the loop; each restart
	 * begins from a freshly built random state.
	 */
	public double randomRestarts(int numRestarts, LearnMethod lm) {
		LearnerState bestState = null;

		for (int i = 0; i < numRestarts; i++) {
			LearnerState currentState = buildNewState();
			switch(lm){
			case EM:
				learnParameters(currentState);
				break;
			case SEM:
				learnStructure(currentState);
				break;
			// Re-weighting also sets finalState and calls endEM for each restart; the best state
			// overwrites finalState after the loop.
			case REWEIGHTING:
				randomReWeighting(currentState);
				break;
			default:
				throw new IllegalArgumentException("unknown learn method: " + lm);
			}

			// Strictly greater, so on a tie the earlier restart is kept.
			if(bestState == null || 
					currentState.getFinalScore() > bestState.getFinalScore()){
				log.info("new best score: " + currentState.getFinalScore());
				bestState = currentState;
			}
		}
		log.info("best score from random restarts: " + bestState.getFinalScore());
		finalState=bestState;
		if(observer!=null)observer.endEM(new LearnerResult(variables,finalState));
		return bestState.getFinalScore();
	}

	/**
	 * learn a full network structure
	 * @return final score
	 */
	public double learnStructure() {
		LearnerState state=buildNewState();
		return learnStructure(state);		
	}

	public double learnStructure(LearnerState state) {
		
		double currentScore = 0;
		double previousScore = 0;
		double scoreDiff, minDiff;
		scoreDiff=minDiff=0;
		// Structural EM is capped at ten rounds regardless of maxEMIters.
		int maxIters=10;
		boolean converged = false;

		for(int iter=0;!converged && iter<maxIters;iter++){
			log.debug("=== sem iter " + iter + "====================");
			// Each round first runs EM (up to maxEMIters iterations) for the current structure,
			// then searches structures against the fitted statistics.
			double parameterScore = learnParameters(state);

			state.setStructure(searcher.search(state.getStructure(), state.getScorer()));

			// Motif learning does anything only when the state has an active set.
			learnMotifSet(state);
			if (observer != null) observer.endStructureSearch(state.getStructure());
			
			currentScore = state.getScorer().globalScore();

			if (observer != null) observer.setScore(state,currentScore);
			if (observer != null) observer.setScore(state.getClusterDistro(),0);

			// Tolerance is relative to the post-EM score: for -20000 it is 1.0.
			minDiff = Math.abs(parameterScore * convergenceMargin);
			
			// Positive when structure search improved on the EM score; a negative value is logged
			// but does not stop the loop.
			scoreDiff = currentScore-parameterScore;
			if(scoreDiff< 0){
				log.warn("------------------------------------------------ BIC SCORE DECREASD after structure search by " + scoreDiff +" max decrease allowed: " + minDiff);
			}
			
			if (log.isInfoEnabled())
				log.info("sem score: " + currentScore + ". diff: " + scoreDiff
						+ " min diff: " + minDiff + (iter != 0 ? " total improvement: "
						+ (currentScore - previousScore) : ""));

			// Converged when either the structure search barely moved the score or the whole round
			// barely improved on the previous one; on round 0 previousScore is 0, so the second
			// test fires only for scores near zero.
			if (Math.abs(scoreDiff) < minDiff || Math.abs(currentScore - previousScore) < minDiff) {
				log.debug("structure search converged");
				converged = true; 
			}

			previousScore = currentScore;
		}
		log.warn("final sem score: " + currentScore);
		state.setFinalScore(currentScore);
		finalState=state;
		return currentScore;
	}
	private void learnMotifSet(final LearnerState state){		
		// Without an active set there is nothing for the motif search to score.
		if(state.getActiveSet()==null)return;
		
		// Scores each active-set member m by how its log-likelihood gain over the empty structure
		// has changed since the last accepted state; ll and defaults cache the two log-likelihoods
		// at that state.
		class BICMotifScorer implements MotifSearch.Score{
			double ll[]=null;
			double defaults [];
			public BICMotifScorer(){
				computeCurrentValues();
			}
			@Override
			public double getScore(int m,boolean recompute){
				
				double depStrength=getDependancyStrength(m);
				int v=state.getActiveSet().getDataIndex(m);
				
				// With recompute the E- and M-steps are redone first, and if the member has lost
				// all dependency its structure is searched again, locally when the searcher
				// supports that, otherwise over all structures.
				if(recompute){
					AllSufficientStats stats=getSufficentStatsParallel(state);
					updateDistros(state,stats);
					if(depStrength==0){
						// if a dapendancy has been removed, search for a new one
						if(searcher instanceof LocalStructureSearch){
							List<Structure> currentStructures=state.getStructure();
							Structure s=((LocalStructureSearch)searcher)
							.localSearch(v,currentStructures.get(v), state.getScorer());
							currentStructures.set(v,s);
							state.setStructure(currentStructures);
						}
						else{
							state.setStructure(searcher.search(state.getStructure(), state.getScorer()));
						}
						
					}
					depStrength=getDependancyStrength(m);
					if(log.isInfoEnabled()){
					}
				}
				// A member whose structure puts every cluster in group 0 scores 0.
				if(depStrength==0) return 0;
				
				double comp[]=getComponents(m);
				// Equals (current ll − current empty ll) − (cached ll − cached empty ll): a
				// current gain of 12 against a cached gain of 5 scores 7.
				double score=comp[0] + defaults[m] -(ll[m] + comp[1]);
				return score;

			}
			/**
			 * Fraction of clusters outside group 0 of the member's structure: with 10 clusters and
			 * 7 in group 0 it is 0.3.
			 */
			public double getDependancyStrength(int m){
				Structure s=state.getDataNode(state.getActiveSet().getDataIndex(m)).getStructure();
				int numRelevant=s.numMembers()-s.groupSize(0);
				return (double)numRelevant / clusterCount;
			}
			
			/**
			 * tells us that we have decided, for the given activeSetIndex, to accept the current state of the model.
			 * so we need to update some internal stuff 
			 * @param m
			 */
			public void fixVariable(int m) {
				
				// compute new ll, and ll for default structure
				double comp[]=getComponents(m);
				ll[m]=comp[0];
				defaults[m]=comp[1];		
			}
			private void computeCurrentValues(){
				ll=new double[state.getActiveSet().size()];
				defaults=new double[state.getActiveSet().size()];
				// Fills both caches from the state as it stands when the scorer is constructed.
				for(int m=0;m<ll.length ;m++){
					double comp[]=getComponents(m);
					ll[m]=comp[0];
					defaults[m]=comp[1];
				}
				log.info("ll: " + Arrays.toString(ll));
				log.info("defaults: " + Arrays.toString(defaults));
			}
			/**
			 * Returns the member's log-likelihood under its current structure, then under the
			 * empty binary structure.
			 */
			private double [] getComponents(int m){
				DataNode dn=state.getDataNode(state.getActiveSet().getDataIndex(m));
				return new double[]{
						dn.logLikelihood(),
						dn.logLikelihood(BinaryStructure.emptyStructure(clusterCount))
				};
			
			}
		}
		MotifSearch.Score motifScorer=new BICMotifScorer();
		motifSearcher.search(motifScorer,state.getActiveSet());
	}

	public double learnParameters(){
		LearnerState state=buildNewState();
		return learnParameters(state);		
	}
	public double learnParameters(LearnerState state){
		AllSufficientStats allStats=null;
		double currentScore=0,previousScore = 0,divergence=0,scoreDiff = 0,minDiff=0;
		boolean converged = false;
		// Convergence is not tested before iteration 5, so at least six iterations run when
		// maxEMIters allows it.
		int minIters=4;
		
		UniVarCPT tempDistro=null;
		for (int iter = 0; iter < maxEMIters && !converged; iter++) {

			if (log.isDebugEnabled())
				log.debug("\nstarting EM  iteration " + iter
						+ " ******************************************************************");
			iterate(iter,state);
			// From the second iteration on, the K-L divergence between the previous and current
			// cluster distributions is reported to the observer, scaled by 1e6.
			if(tempDistro!=null){
				divergence=Utils.KLDivergence(tempDistro,(UniVarCPT)state.getClusterDistro());
				log.debug("K-L divergence:        ---------------------------------                            "+ divergence);
				if (observer != null) observer.setScore(state.getClusterDistro(), 1e6 * divergence);
			}
			else{
				if (observer != null) observer.setScore(state.getClusterDistro(), 0);				
			}
// Observers receive a result after every EM iteration, not only at the end.
if (observer != null) observer.endEM(new LearnerResult(variables,state));
			currentScore = state.getScorer().globalScore();
			if (observer != null) observer.setScore(state,currentScore);

			if(iter>0){
				scoreDiff=currentScore - previousScore;
				// Tolerance is relative to the previous score, e.g. 0.5 for -10000.
				minDiff = Math.abs(previousScore * convergenceMargin);
			
				if( iter>minIters && Math.abs(scoreDiff)<minDiff){ 
					log.debug("parameters converged");converged=true;
				}
				else if(iter>minIters && scoreDiff<0){
					log.warn("------------------------------------------------ BIC SCORE DECREASD BY " + scoreDiff +" max decrease allowed: " + minDiff);
				}
			}
			previousScore=currentScore;

			
			if(log.isInfoEnabled())
				log.info("em " + iter + ": score: " + currentScore + (iter != 0 ? ", diff: " + scoreDiff + ", min diff: " + minDiff
						: ""));
			if(log.isDebugEnabled()){
				log.debug("cluster distro: " + state.getClusterDistro());
				log.debug("sufficient stats: \n" + allStats);
				log.debug(state.toStringTransposed());
			}
			// The copy is taken before the refiner may change the distribution, so the next
			// divergence compares consecutive fitted distributions.
			tempDistro=new UniVarCPT((UniVarCPT)state.getClusterDistro());
			// Clusters are refined only when another iteration will follow, so the returned
			// parameters come straight from an M-step.
			if(adjustClusters && !converged && iter+1 <maxEMIters)
				refiner.refineClusters(state.getClusterDistro(), state.getDataNodes());
		} 
		log.info("final em score: " + currentScore);
		state.setFinalScore(currentScore);
		finalState=state;
		return currentScore;		
	}
	private void iterate(int iteration,LearnerState state) {
		boolean parallel=true;
			AllSufficientStats allStats;
			// The E-step fills the state's cluster weights and statistics; updateDistros then
			// performs the M-step.
			if(parallel)allStats=getSufficentStatsParallel(state);
			else	allStats=getSufficentStats(state);
			
			updateDistros(state,allStats);		
			// Motif models are learned only from iteration 4 on, and only when the state has any.
			if(iteration<4 || state.getNumMotifModels()==0)return;
			if(iteration==4){ // start learning motif models, based on cluster estimates
				LearnerResult preliminaryResult=new LearnerResult(variables,state); 
				// A clustering built from the current state feeds the position estimator, whose
				// per-cluster estimates reseed motif model 0 only.
				Clustering prelimClustering=new MapClusteringMethod().buildClustering(data,preliminaryResult);
				PositionEstimator pe=new PositionEstimator(pData, prelimClustering,numMotifs);
				Distribution[][] estimates=pe.getEstimates();
				MotifModel mm=state.getMotifModel(0);
				// clusters that the preliminary clustering leaves out keep their motif model
				for(int c=0;c<clusterCount && c<estimates.length;c++)
					mm.reinitialize(c, estimates[c]);
				
			}
			// the sequences in the record order of clusterWeights, as the E-step finds them
			SymbolList[] sequences=new SymbolList[data.size()];
			int ri=0;
			for(Record r: data) sequences[ri++]=sequenceOf(r);
			// Each motif model is trained on all sequences, weighted by the current cluster
			// weights.
			if(parallel)for(int i=0;i<state.getNumMotifModels();i++)
				state.getMotifModel(i).learnParallel(sequences,state.getClusterWeights());
			else for(int i=0;i<state.getNumMotifModels();i++)
					state.getMotifModel(i).learn(sequences,state.getClusterWeights());
	}

	/** The promoter sequence of a record, found by its key; null without promoter data. */
	private SymbolList sequenceOf(Record r) {
		return pData == null ? null : pData.getSequence(pData.indexOf(r.getKey().toString()));
	}

	private AllSufficientStats getSufficentStats(LearnerState state) {
		if (log.isTraceEnabled()) log.trace("getting sufficient stats");

		AllSufficientStats allStats = new AllSufficientStats(clusterCount, variables);
		int varLength = variables.length;
		int ri=0;
		double weights[]=state.getWeights();
		double clusterWeights[][]=state.getClusterWeights();
		// Reused for every record: after setRecord it yields that record's probability for each
		// cluster.
		ProbabilitySet ps=new ProbabilitySet(clusterCount,state.getClusterDistro(),state.getDataNodes(),state.getMotifModels());
		
		for (Record r: data) {
			ps.setRecord(r,sequenceOf(r));
			
			//update weights  array of record-probabilities
			int c;
			// Column ri of clusterWeights holds record ri's cluster probabilities, with ri
			// following data's iteration order.
			for(c=0;c<clusterCount;c++) clusterWeights[c][ri] = ps.getClusterProbability(c);
			// update cluster distro
			for(c=0;c<clusterCount;c++)
				allStats.clusterStats.addValue(c,weights[ri] * ps.getClusterProbability(c));
			
			// update evidence
			for (int v=0;v<varLength;v++) {
				// Each value adds to every cluster's statistics, weighted by the record weight
				// times the cluster probability: with weight 1 and probabilities 0.7 and 0.3 it
				// counts 0.7 and 0.3 times.
				SufficientStatistics ss[]=allStats.evidenceStats[v];
				double value=r.getValue(v).doubleValue();
				for (c=0;c<clusterCount;c++)
					ss[c].addValue(value,weights[ri] * ps.getClusterProbability(c));
			}
			ri++;
		}
		log.info(Utilities.summarizeWeights(clusterWeights));
		return allStats;
	}

	/**
	 * multi-threaded
	 */
	private AllSufficientStats getSufficentStatsParallel(final LearnerState state){
		// A single-thread pool gains nothing from splitting, so the serial version runs instead.
		if(GlobalThreadPool.getPool().getMaximumPoolSize()==1) return getSufficentStats(state); 
		
		AllSufficientStats allStats = new AllSufficientStats(clusterCount, variables);
		final double weights[]=state.getWeights();
		final int varLength = variables.length;
		// Indexed access lets each job read only its own block of records.
		final List<Record> recordList=data.getRecordList();
		final double clusterWeights[][]=state.getClusterWeights();

		int numJobs=GlobalThreadPool.getPool().getMaximumPoolSize();
		// Records are split into contiguous blocks, and the +1 absorbs the remainder: 100 records
		// over 4 jobs gives blocks 0-25, 26-51, 52-77 and 78-99.
		final int recordsPerJob=data.size()/numJobs + 1;
		Collection<Callable<Object>> jobs= new ArrayList<Callable<Object>>(numJobs);

		for(int i=0;i<numJobs;i++){
			final int start=i*recordsPerJob;
			
			// A block starting exactly at the end is still queued but processes no records.
			if(start>data.size())break;
				
			jobs.add(new Callable<Object>(){
				public Object call(){
					AllSufficientStats localStats = new AllSufficientStats(clusterCount, variables);
					// Each job has its own ProbabilitySet and local statistics, so its only shared
					// writes are its own columns of clusterWeights and the locked merge.
					ProbabilitySet ps=new ProbabilitySet(clusterCount,state.getClusterDistro(),state.getDataNodes(),state.getMotifModels());
	
					int last=Math.min(start + recordsPerJob,data.size());
					for (int ri=start;ri<last;ri++) {
						Record r=recordList.get(ri);
						ps.setRecord(r,sequenceOf(r));
						
						//update 2D weights  array of record-probabilities
						int c;
						for(c=0;c<clusterCount;c++) clusterWeights[c][ri] = ps.getClusterProbability(c);
						// update cluster distro
						for(c=0;c<clusterCount;c++)
							localStats.clusterStats.addValue(c,weights[ri] * ps.getClusterProbability(c));
						
						// update evidence
						for (int v=0;v<varLength;v++) {
							SufficientStatistics ss[]=localStats.evidenceStats[v];
							double value=r.getValue(v).doubleValue();
							for (c=0;c<clusterCount;c++)
								ss[c].addValue(value,weights[ri] * ps.getClusterProbability(c));
						}
					}
					// The lock on allStats keeps two jobs from adding into the shared totals at
					// the same time.
					synchronized (allStats) {
						allStats.add(localStats);						
					}
					return null;
				}
			});
		}
		
		try {
			// Blocks until every job finishes or the timeout passes. The merged statistics are
			// complete only if all jobs ran, so a failed or timed-out job fails the E-step.
			for(Future<Object> result: GlobalThreadPool.getPool().invokeAll(jobs,timeout,TimeUnit.SECONDS))
				result.get();
		} catch (InterruptedException e) {
			log.error("sufficient stats collecton interrupted, all future results may be corrupted. " + e);
			throw new IllegalStateException("sufficient stats collection interrupted", e);
		} catch (ExecutionException e) {
			throw new IllegalStateException("sufficient stats collection failed", e);
		}
		log.info(Utilities.summarizeWeights(clusterWeights));
		
		return allStats;
	}
	/**
	 * M-step: the cluster distribution and then each data node take their parameters from the
	 * collected statistics.
	 */
	private void updateDistros(LearnerState state,AllSufficientStats stats){
		log.trace("updating distributions");
		
		// update cluster distribution
		state.getClusterDistro().setSufficientStats(stats.clusterStats);

		// update evidence for each node
		DataNode nodes[]=state.getDataNodes();
		// Data nodes and variables share indexes, so node v receives the statistics of variable v.
		for(int v=0;v<variables.length;v++)
			nodes[v].setSufficientStats(stats.evidenceStats[v]);		
	}

}
