/*
 * Experiment harness for profile-HMM fragment work: each method loads sequences, clusters or HMM
 * profiles from fixed paths, runs one scoring or alignment step and logs the result, and main runs
 * only testHmmAlign. The largest path is testFamilies, which builds one job per family and
 * parameter set; each job splits a family profile into sub-profiles, writes them and reads them
 * back, scores every sequence through a SeqScorer via getLocations, and writes location and
 * classification files, then the futures are averaged per set by analyzeResults. The getLocations
 * and getPredictedLocations overloads turn sequences into LocationSet maps, testFamily turns such
 * a map into three accuracy ratios, and clusterLocations reorders a map by k-means cluster. All
 * methods share only the static logger and the global thread pool.
 */
package lanvoro.frag;

import cern.colt.Timer;

import edu.ucf.cs.hmm.visualizer.Hmm;
import edu.ucf.cs.hmm.visualizer.InvalidFormatException;
import edu.ucf.cs.hmm.visualizer.LogoPanel;
import edu.ucf.cs.hmm.visualizer.P7Trace;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import lanvoro.common.Log4jUtils;
import lanvoro.frag.LocationClustering.LocationSetDistance;
import lanvoro.frag.LocationClustering.LocationSetMean;
import lanvoro.frag.SeqScorers.FastSubStringScorer;
import lanvoro.frag.SeqScorers.MultidomainScorer;
import lanvoro.frag.SeqScorers.SeqScorer;
import lanvoro.frag.SeqScorers.SubStringScorer;
import lanvoro.frag.models.HmmerIO;
import lanvoro.frag.models.HmmerModel;
import lanvoro.frag.transitionSets.HmmerTrans;
import lanvoro.libbn.GeneralKMeans;
import lanvoro.libbn.Mean;
import lanvoro.libbn.Utils;
import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.distance.Distance;
import lanvoro.libbn.markovModels.HiddenMarkovModel;
import lanvoro.microarrayClustering.SequenceData;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.parallel.GlobalThreadPool;
import lanvoro.microarrayClustering.testing.PmmTests;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.SymbolList;

public class Tester {
	/**
	 * Assigned in the static block so the logging configuration property is in place before any
	 * Logger is created.
	 */
	private static final Logger log;
	static {
		// log4j 1.x reads the log4j.configuration property when it first initialises, so this must
		// run before Logger.getLogger; the properties file is resolved next to this class on the
		// classpath.
		System.setProperty("log4j.configuration",
			Tester.class.getResource("log4j.properties").toString());
		log = Logger.getLogger(Tester.class);
	}

	public static void main(String[] args) {
		Tester t = new Tester();
		Log4jUtils.useUniqueLogName();

		// Limits the shared pool to one parallel task before anything is submitted to it, which
		// makes jobs from testFamilies run one after another.
		GlobalThreadPool.setNumParallel(1);
		
		t.testHmmAlign();
	}
	/**
	 * Logs the size and symbol names of the plain and the T protein alphabets, then the name of
	 * every alphabet registered with AlphabetManager.
	 */
	public void testAlphabets()
	{
		FiniteAlphabet alphabet = ProteinTools.getAlphabet();
		FiniteAlphabet tAlphabet = ProteinTools.getTAlphabet();
		Iterator it;

		log.debug("fa size: "+alphabet.size());
		log.debug("fa2 size: "+tAlphabet.size());
		
		log.debug("fa symbols:");
		it = alphabet.iterator();
		while(it.hasNext())
			log.debug(  ((AtomicSymbol)it.next()).getName() );
		
		log.debug("fa2 symbols:");
		it = tAlphabet.iterator();
		while(it.hasNext())
			log.debug(  ((AtomicSymbol)it.next()).getName() );
		
		it = AlphabetManager.alphabets();
		while(it.hasNext())
			log.debug(   ((Alphabet)it.next()).getName() );
	}
	/**
	 * Splits one profile into sub-profiles and writes them as prefix-0, prefix-1 and so on.
	 */
	public void testFilter()
	{
		String filename = "p450.pfam_ls";
		String prefix = "sub2";
		log.debug("filtering");
		FilterProfile fp = new FilterProfile(filename);
		int i=0;
		for(Hmm profile: fp.getSubProfiles())
		{
			try {
				profile.write(prefix+"-"+i);
			} catch (IOException ex) {
				log.error("could not wrile sub profile: "+ex,ex);
			}
			// The index also advances after a failed write, so a failure leaves a gap in the
			// numbering instead of shifting later files.
			i++;
		}
	}
	/**
	 * Scores every sequence in test.fasta against the loaded sub-profiles with a MultidomainScorer
	 * and logs each score and their sum.
	 */
	public void testSequences() 
	{
		String seqFile = "test.fasta";
		String profilePrefix = "sub";
		int end = 10;
		SequenceData sData = null;
		Hmm[] profiles = null;
		
		String[] profileNames = FragUtils.buildProfileNames(profilePrefix,0, end);
		try {
			sData = new SequenceData(seqFile, ProteinTools.getAlphabet());
			profiles = FragUtils.loadProfiles(profileNames);		
		} catch (IOException ex) {
			log.error("could not read sequence file: "+ex,ex);
			// A failure in either loading step ends the test, since neither the scorer nor the
			// loop can run without both inputs.
			return;
		}
		MultidomainScorer scorer = new MultidomainScorer(profiles);
		double score, totalScore=0;
		SymbolList seq;
		for(String key: sData.getKeys())
		{
			seq = sData.getSequence(  sData.indexOf(key) );
			score = scorer.score( seq.seqString() ).getScore();
			totalScore += score;
			log.debug(key+": "+score);
		}
		log.debug("total score: "+totalScore);
	}
	public void testFamilies()
	{
		String prefix = "med100";
		String dir = "family_sets/"+prefix+".d";
		String protienFile = dir+"/"+prefix+".fasta";
		String clstrFile = dir+"/"+prefix+".clstr";
		String hmmSearchCoords = dir+"/"+prefix+"-hmmSearch.locations";

		SequenceData sData;
		Clustering clustering;
		try{
			// Sequences use the T alphabet here, unlike testSequences, which uses the plain
			// protein alphabet.
			sData = new SequenceData(protienFile, ProteinTools.getTAlphabet());
			clustering = new Clustering(new FileInputStream(clstrFile));

			int totalSize=0;
			for(Cluster cluster: clustering)
				totalSize += cluster.size();
			log.debug("total number of cluster members: "+totalSize+", total num sequences: "+sData.size());
		}catch(IOException e)
		{
			log.error("error reading data: "+e,e);
			return;
		}
		
		// Capacity is a sizing hint only; the list holds one job per family for each parameter
		// set.
		Collection<Callable<double[]>> jobs = new ArrayList<Callable<double[]>>(clustering.size()*2);
		List<String> familyNames = new ArrayList<String>(clustering.size());
		List<String> setInfo = new LinkedList<String>();
		for(Cluster family: clustering)
			familyNames.add( family.getName() );
		
		LocationSetDistance lsDist = new LocationSetDistance();

		String scoreType="SS", tag = "-offset2";
		log.info("score type: "+scoreType);
		// The four nested loops form a parameter grid; with the bounds as given each one runs
		// once, so exactly one set of jobs (l=8, s=8, start=2, end=7) is built.
		for(int l=8; l<9; l+=2)
		for(int si=8; si<9; si+=2)
		for(int mis=2; mis<3; mis+=2)
		for(int mas=5; mas<6; mas+=5)
		{
			// setInfo gets one entry per parameter set, in the order the sets' job blocks are
			// appended to jobs; the result loop below relies on this order.
			setInfo.add("l="+l+", s="+si+", start="+mis+", end="+(mis+mas));
			for(final Cluster family: clustering)
			{
				// Copies the loop variables into finals so each anonymous job captures the values
				// of its own grid point.
				final int ls = l, s= si, 
					start=mis, end=mis+mas;
				jobs.add( new Callable<double[]>(){
					// Each job runs on a pool thread and touches only its own family's files, so
					// jobs of different families do not share output paths.
					public double[] call() throws Exception{
						String origThreadName = Thread.currentThread().getName();
						// Renaming the thread to the family name lets log lines from concurrent
						// jobs be told apart; the original name is put back before returning.
						Thread.currentThread().setName(family.getName());
					
						FilterProfile filter = new FilterProfile(dir+"/"+prefix+"-"+family.getName()+".profile",s);
						filter.setMinLength(ls);
						Hmm[] tempProfiles = filter.getSubProfiles().toArray(new Hmm[0]);
						// The output directory encodes score type, tag, minimum length and the s
						// value, so each grid point writes to its own directory.
						File subDir = new File(dir+"/"+prefix+"_profiles-"+scoreType+tag+"-l"+ls+"s"+s);
						String locFilename = subDir.getPath()+"/"+family.getName()+".locations";
						
						if(subDir.exists() == false)
							subDir.mkdir();
						
						log.debug("---------- "+family.getName()+" ( "+family.size()+" ) -------------------");
						// Profiles are written and read back because the FSS scorer needs
						// HiddenMarkovModel objects; the MD and SS scorers take the Hmm array
						// directly.
						writeProfiles( tempProfiles, subDir,family.getName());
						HiddenMarkovModel[] profiles = readProfiles( subDir, family.getName());
						
						//prepare scorer

						SeqScorer frags;
						if("MD".equals(scoreType))
							frags = new MultidomainScorer(tempProfiles);
						else if("SS".equals(scoreType))
							frags = new SubStringScorer(tempProfiles,start,end);
						else if("FSS".equals(scoreType))
							frags = new FastSubStringScorer(profiles);
						else
							throw new IllegalArgumentException(" bad score type: "+scoreType);

						// Scores every non-empty sequence in the data set, not only the family
						// members, so the classification can separate members from non-members.
						Map<String,LocationSet> pred = getLocations(sData, frags);

						FragUtils.writeLocations(pred.values(), locFilename);

						FragUtils.writeClassifcations(new File(subDir, family.getName()+".class"), new double[][][]{
								FragUtils.classifySequences(family, pred)
					
						});
						
						double[] scores = new double[]{0,0,0,0};
						log.debug("scores: "+Utils.roundedArray(scores));
						
						Thread.currentThread().setName(origThreadName);

						return new double[]{scores[0],scores[1],scores[2]};
					} });
			}		
		}
		List<Future<double[]>> results;

		try{
			// invokeAll blocks until all jobs finish and returns the futures in the iteration
			// order of jobs, so results form consecutive blocks of one future per family.
			results = GlobalThreadPool.getPool().invokeAll(jobs);
		}catch(InterruptedException e)
		{
			log.error("error  executing jobs: "+e,e);
			return;
		}

		int j=0;
		// Walks the results one parameter-set block at a time; with 3 families and 2 sets there
		// are 6 results and blocks start at i=0 and i=3.
		for(int i=0; i<results.size(); i+=familyNames.size())
		{
			log.debug(" set "+i+"-"+(i+familyNames.size())+"   "+setInfo.get(j++));
			try{
				analyzeResults( familyNames, results.subList(i, i+familyNames.size()));
			}catch(InterruptedException e)
			{
				log.error("error  executing jobs: "+e,e);
			}catch(ExecutionException e)
			{
				log.error("error  executing jobs: "+e,e);
			}
		}


	}

	/**
	 * Write a list of hmm profiles to disk.
	 *
	 * @param profiles a list of profiles to write out
	 * @param dir the directory to write the profiles to
	 *
	 */
	private void writeProfiles(Hmm[] profiles, File dir,String familyName)
	{
		for(int k=0;k<profiles.length;k++)
		try {
			// File names follow familyName-k.profile, which is the pattern readProfiles matches,
			// so the two methods must change together.
			profiles[k].write(dir.getPath()+"/"+familyName+"-"+k+".profile");
		} catch (IOException ex) {
			// A failed write is logged and the loop continues, so later profiles are still
			// written.
			log.error(ex,ex);
		}
	}
	/**
	 * Read a list of hmm profiles from disk.
	 *
	 * @param dir the directory to read the profiles from
	 * @param familyName the family whose profiles are read
	 *
	 */
	private HiddenMarkovModel[] readProfiles(File dir,final String familyName)
	{

		// Picks only files named familyName, a dash, digits and .profile, so profiles of other
		// families in the same directory are skipped; listFiles gives no order guarantee.
		File[] files = dir.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				return name.matches(familyName+"-\\d+\\.profile");
			}
		});

		HiddenMarkovModel[] profiles = new HiddenMarkovModel[files.length];
		for(int k=0; k<profiles.length; k++)
			try {
				HmmerModel hm = HmmerIO.read( new FileInputStream(files[k]));
				// The transition set is sized from the model's sub-state count so it matches the
				// model just read.
				profiles[k] = new HiddenMarkovModel(hm, new HmmerTrans(hm.numSubStates()));
			} catch (IOException ex) {
				log.error("failed to read file "+files[k],ex);
				// A file that fails to read leaves a null slot in the returned array at that
				// index.
				files[k] = null;
			}

		return profiles;

	}
	/**
	 * Logs one tab-separated row per family and then the per-column average; each result.get()
	 * blocks until that job is done and rethrows a job failure as ExecutionException.
	 */
	private void analyzeResults(List<String> info, List<Future<double[]>> results) throws ExecutionException, InterruptedException
	{
		// Five slots, but add only fills as many as each result has, so with three-element job
		// results the last two stay zero.
		double[] sum = new double[5];
		DecimalFormat df = new DecimalFormat("#.###");
		StringBuilder sb = new StringBuilder();
		int i=0;
		for(Future<double[]> result: results)
		{
			sb.delete(0, sb.length());
			sb.append(info.get(i)+"\t");
			for(int j=0; j<result.get().length; j++)
				sb.append( df.format(result.get()[j])+"\t");
			log.debug(sb);
			add(sum, result.get());
			i++;
		}
		// Averages over the number of results; with no results this is 0/0 and every slot becomes
		// NaN.
		divide(sum, results.size());
		log.debug("\nTOTAL: "+Arrays.toString(sum));

	}
	/**
	 * Scores only the cluster's own members, then evaluates them with the map-based overload.
	 */
	private double[] testFamily(SequenceData sData, Cluster cluster, SeqScorer scorer)
	{
		return testFamily(sData, cluster, getLocations(sData, cluster, scorer) );
	}
	/**
	 * Computes three ratios from true positives: sn = tp/(tp+fn), sp = tp/(tp+fp) and pc =
	 * tp/(tp+fp+fn).
	 */
	private double[] testFamily(SequenceData sData, Cluster cluster, Map<String,LocationSet> scores)
	{

		double score;
		double totalScore=0;
		Set<String> correct = new HashSet<String>();
		Set<String> estimate = new HashSet<String>();
		
		// cluster members with a non-empty sequence are the expected positives
		double minScore = 0;
		for(Record rec: cluster)
		{
			SymbolList seq;
			seq = sData.getSequence(  sData.indexOf(rec.getKey().toString()) );
			if(seq.length() != 0)
				correct.add(rec.getKey().toString());
		}
		// Every non-empty sequence is a candidate; a positive score counts it as predicted, while
		// NaN scores are left out of both the total and the prediction.
		for(int i=0; i< sData.size(); i++)
		{
			SymbolList seq;
			seq = sData.getSequence(i);
			if(seq.length() != 0)
			{
				String seqName = sData.getKeys().get(i);
				try{				
					LocationSet ls = scores.get(seqName);
					if(ls == null)
					{
						log.error("no score found for sequence "+seqName+" in family "+cluster.getName());
						// A sequence with no LocationSet is skipped rather than counted as a
						// negative.
						continue;
					}
					score = ls.getScore();
				}catch(RuntimeException e)
				{
					log.error("error on "+seqName+", family "+cluster.getName(),e);
					// Any runtime failure while reading a score stops the whole process.
					System.exit(1);
					throw e;
				}
				if(Double.isNaN(score) == false)
				{
					totalScore += score;
					if(score > minScore)
						estimate.add(seqName);
				}
			}
		}
		int fp = FragUtils.falsePositives(correct, estimate);
		int fn = FragUtils.falseNegatives(correct, estimate);
		// Example: 10 expected positives with fn=2 and fp=2 give tp=8, so sn=0.8, sp=0.8 and
		// pc=8/12≈0.667; an empty expected set with no predictions gives 0/0, which is NaN.
		int tp = correct.size()-fn;

		double sn = (double)tp/(tp+fn);
		double sp = (double)tp/(tp+fp);
		double pc = (double)tp/(tp+fp+fn);

		return new double[]{sn,sp,pc};

	}
	/**
	 * Orders predictions by cluster and writes two per-cluster highlight files, one using the
	 * predicted sets and one using only the predicted names against comb.
	 */
	private void highlightLocations(File dir, SequenceData sData, Cluster family,Map<String,LocationSet> pred,  Map<String,LocationSet> comb)
	{
		LocationSetDistance lsDist = new LocationSetDistance();
		pred = clusterLocations(pred);
		
		FragUtils.writePerClusterData(dir.getPath()+"/pred", family,
			FragUtils.highlightMatchesOverlapped(sData, family, pred, comb) );
		FragUtils.writePerClusterData(dir.getPath()+"/comb", family,
			FragUtils.highlightMatchesOverlapped(sData, family, pred.keySet(), comb) );
	}
	/**
	 * Returns a map sorted so that location sets in the same k-means cluster sit next to each
	 * other, ordered within a cluster by LocationSet order and then by name.
	 */
	private Map<String,LocationSet> clusterLocations(Map<String,LocationSet> locationSets)
	{
		if(locationSets.size()==0)return locationSets;
		final Map<String, Integer> clusterMapping = new HashMap<String,Integer>();
		// k is one per 50 sets but at least 5 and never more than the number of sets: 1000 sets
		// give k=20, 3 sets give k=3.
		int k = Math.min(locationSets.size() , Math.max(5, locationSets.size()/50));
		log.debug("k="+k);
		Collection<Collection<LocationSet>> clustering =
			GeneralKMeans.kmeansRestarts(	locationSets.values(), 
				new LocationSetDistance(),new LocationSetMean(), 
				k, 10, 5);
		int c=0;
		if(clustering == null)
			log.debug("clustering is null");
		for(Collection<LocationSet> cluster: clustering)
		{
			for(LocationSet ls: cluster)
				clusterMapping.put(ls.getName(), c);
			c++;
		}
		Map<String,LocationSet> clusteredLocations = new TreeMap<String, LocationSet>(
			new Comparator<String>() {
				public int compare(String o1, String o2) {
					int nameCompare = o1.compareTo(o2);
					// Identical names compare as equal first, so the sorted map treats a key as
					// one entry whatever its cluster.
					if(nameCompare == 0) return 0;
					Integer c1 = clusterMapping.get(o1);
					Integer c2 = clusterMapping.get(o2);
					if( (c1 == null) || (c2 == null) )
					{	log.warn("no cluster found for c1 or c2: "+c1+"  "+c2+
							" names: "+o1+", "+o2);
						// Falls back to plain name order when either key has no cluster, so the
						// comparator still gives a total order.
						return nameCompare;
					}
					int clusterCompare = c1.compareTo(c2);
					if(clusterCompare == 0)
					{
						LocationSet ls1 = locationSets.get(o1);
						LocationSet ls2 = locationSets.get(o2);
						int locCompare = ls1.compareTo(ls2);
						if(locCompare == 0)
							return nameCompare;
						else
							return locCompare;
					}
					return clusterCompare;
				} });
		clusteredLocations.putAll(locationSets);
		// The comparator decides key equality in the TreeMap, so this check logs when putAll
		// merged entries that were distinct in the input.
		if(locationSets.size() != clusteredLocations.size())
			log.error("size mismatch, orig size: "+locationSets.size()+", new size: "+clusteredLocations.size());
		return clusteredLocations;
	}
	/**
	 * Collects per-cluster predictions into one map; keys carry the cluster name, so the same
	 * record in two clusters yields two entries.
	 */
	public static Map<String,LocationSet> getPredictedLocations(SequenceData sData, Clustering clustering, Hmm ...profiles)
	{
		Map<String,LocationSet> locations = new HashMap<String, LocationSet>();
		for(Cluster cluster: clustering)
		{
			locations.putAll( getPredictedLocations(sData, cluster, profiles));
		}

		return locations;
	}
	/**
	 * Align the sequences in the cluster to the given profiles, and return a set of locations
	 * for each cluster member.
	 */
	public static Map<String,LocationSet> getPredictedLocations(SequenceData sData, Cluster cluster, Hmm ...profiles)
	{

		// LinkedHashMap keeps cluster-member order in the result.
		Map<String, LocationSet> locations = new LinkedHashMap<String, LocationSet>();
		int[][] coords;
		for(final Record rec: cluster)
		{
			String key = rec.getKey().toString();
			int index = sData.indexOf(key);
			if(index == -1)
			{	log.warn("record "+key+"not found");
				continue;
			}
			String seq = sData.getSequence(index).seqString();
			if(seq.length() ==0) continue;
			String name = cluster.getName()+"-"+key;				
			coords = new int[profiles.length][];
			P7Trace tr;
			int[] location;
			double score = 0;
			// Aligns the sequence to every profile in turn; coords[i] holds profile i's match
			// coordinates and score is the sum of the trace scores.
			for(int i=0; i< profiles.length; i++)
			{
				tr = profiles[i].doAlign(seq);
				location = FragUtils.getMatchCoords(tr);
				score += tr.score;
				// A start past the end of the sequence means the alignment coordinates are
				// unusable, so the whole run fails rather than storing them.
				if(location[0] > seq.length())
					throw new IllegalStateException("invalid location: "+Arrays.toString(location)+
							", string length: "+seq.length()+" seq "+
							cluster.getName()+"-"+key);
				coords[i] = location;
			}
			locations.put(name, new LocationSet(name, score, coords));
		}
		return locations;
	}
	/**
	 * Merges per-cluster maps keyed by record key alone, so a key found in two clusters keeps the
	 * later cluster's set.
	 */
	public static Map<String,LocationSet> getLocations(SequenceData sData, Clustering clustering, SeqScorer scorer)
	{
		Map<String,LocationSet> locationSets = new HashMap<String, LocationSet>();

		for(final Cluster cluster: clustering)
		{	locationSets.putAll( getLocations(sData, cluster, scorer));
		}

		return locationSets;
	}
	/**
	 * Unlike getPredictedLocations, keys here are plain record keys, and missing or empty
	 * sequences are skipped.
	 */
	public static Map<String,LocationSet> getLocations(SequenceData sData, Cluster cluster, SeqScorer scorer)
	{
		Map<String,LocationSet> locationSets = new LinkedHashMap<String, LocationSet>();

		for(final Record rec: cluster)
		{
			
			String key = rec.getKey().toString();
			int index = sData.indexOf(key);
			if(index == -1)
			{	log.warn("record "+key+"not found");
				continue;
			}
			String seq = sData.getSequence(index).seqString();
			if(seq.length() ==0) continue;
			String name = key;
			LocationSet ls = scorer.score(seq);
			// The name is set before the consistency check so the error message and later lookups
			// see the record key.
			ls.setName(name);
			if(ls.isConsistant(seq) == false)
				throw new IllegalStateException("invalid location set, string length: "+seq.length()+
								" seq "+name+"    "+ls);
			locationSets.put(key, ls);
		}

		return locationSets;
	}
	/**
	 * Scores every non-empty sequence in the data set in data-set order; a scorer failure is
	 * logged with the sequence name and rethrown, ending the whole pass.
	 */
	public static Map<String,LocationSet> getLocations(SequenceData sData, SeqScorer scorer)
	{
		Map<String,LocationSet> locationSets = new LinkedHashMap<String, LocationSet>();

		LocationSet ls;
		for(int i=0; i<sData.size(); i++)
		{
			SymbolList seq= sData.getSequence(i);
			String name,key;
			
			if(seq.length() ==0) continue;
			key = sData.getKeys().get(i);
			name = key;
			try{
				ls = scorer.score( seq.seqString());
			}catch(RuntimeException e)
			{
				log.error("sequence "+name+" failed: "+e);
				throw e;
			}
			ls.setName(name);
			locationSets.put(key, ls);
		}

		return locationSets;
	}

	/**
	 * Returns how many location sets in the map are not in order.
	 */
	private int countMisorderings(Cluster family, Map<String,LocationSet> locationSets)
	{
		int mismatches=0,familyMismatches=0;
		for(LocationSet ls: locationSets.values())
			mismatches += ls.inOrder() ? 0:1;
		for(Record rec: family)
			familyMismatches += locationSets.get(family.getName()+"-"+rec.getKey()).inOrder()?0:1;
		return mismatches;
	}
	@SuppressWarnings("unchecked")
	private int keyMismatches(String key,Map<String,int[]> ... locationSets)
	{
		int prevStart = 0;
		int mismatches=0;
		for(Map<String,int[]> locations: locationSets)
		{
			int[] location = locations.get(key);
			if(location != null)
			{
				if(location[0] < prevStart)
				{	if(location[2] > 0)
					{	mismatches++;
						break;
					}
				}
				// prevStart only moves for maps that hold the key, so maps without it are skipped
				// over.
				prevStart = location[0];
			}
		}
		return mismatches;
	}
	private MultidomainScorer buildMultiDomainScorer(String prefix, int count) throws IOException
	{
		String[] profileNames;
		MultidomainScorer scorer;

		// Uses the overload that appends .profile to each generated name.
		profileNames = FragUtils.buildProfileNames(prefix,".profile", 0, count);
		scorer = new MultidomainScorer(FragUtils.loadProfiles(profileNames));
		return scorer;
	}
	private final void add(double[] total, double[] values)
	{
		// Adds element-wise up to the shorter array, so extra entries on either side are ignored.
		for(int i=0; i< Math.min(total.length, values.length); i++)
			total[i] += values[i];
	}
	/**
	 * Divides in place; a divisor of zero gives infinities, or NaN for zero entries.
	 */
	private final void divide(double[] values, double divisor)
	{
		for(int i=0; i< values.length; i++)
			values[i] /= divisor;
	}

	/**
	 * Renders the profile's logo panel and writes it as a PNG to the given path.
	 */
	public void writeImage(String name,Hmm profile) throws IOException
	{
		LogoPanel lp = new LogoPanel(profile,20, null);
		lp.resize(1.0);
		BufferedImage image = lp.getImage();
		ImageIO.write(image, "png", new File(name));
	}
	/**
	 * Checks k-means on plain numbers: the values fall into three groups at 1, 5 and 9, so three
	 * clusters should split them along those groups.
	 */
	private void kmeansTest()
	{
		Distance<Double> d = new Distance<Double>()
		{
			public double distance(Double a, Double b)
			{	return Math.abs(a-b);
			}
		};
		Mean<Double> m = new Mean<Double>(){
			public Double mean(Collection<Double> values)
			{
				double sum=0;
				for(Double value: values)
					sum += value;
				// An empty collection gives 0/0, which is NaN.
				return sum / values.size();
			}
		};
		List<Double> values = Arrays.asList( new Double[]{ 1.,1.,5.,1.,9.,1.,5.,1.,5.,5.,9.,9.,5.,1.,9.} );
		List<Collection<Double>> clustering =
			GeneralKMeans.kmeans(values, d, m, 3, 10);
		log.debug(clustering);
	}
	/**
	 * Same check for location sets: three short intervals near the start and three longer ones
	 * between 10 and 45.
	 */
	private void kmeansTest2()
	{
		Distance<LocationSet> d = new LocationSetDistance();
		Mean<LocationSet> m = new LocationSetMean();

		List<LocationSet> values = Arrays.asList( new LocationSet[]{
			new LocationSet(0, new int[][]{{3,8}}),
			new LocationSet(0, new int[][]{{10,42}}),
			new LocationSet(0, new int[][]{{4,9}}),
			new LocationSet(0, new int[][]{{21,40}}),
			new LocationSet(0, new int[][]{{5,7}}),
			new LocationSet(0, new int[][]{{22,45}})
		});
		List<Collection<LocationSet>> clustering =
			GeneralKMeans.kmeansRestarts(values, d, m, 10,5, 1,4, 1);
		log.debug(clustering);

	}
	/**
	 * Logs only the first entry whose key differs from its set's name, then stops.
	 */
	private void validateLocationMap(String label,Map<String,LocationSet> locations)
	{
		for(Map.Entry<String,LocationSet> entry : locations.entrySet())
			if( entry.getKey().equals( entry.getValue().getName() ) == false)
			{
				log.warn("validation of "+label+" failed: "+entry.getKey()+" != "+entry.getValue().getName());
				break;
			}
	}
	/**
	 * Round trip: writes two location sets to a file and reads them back with readLocations2 to
	 * compare in the log.
	 */
	private void testIO()
	{
		List<LocationSet> locations = new LinkedList<LocationSet>();
		locations.add(new LocationSet("l1",3.2,new int[][]{{0,1},{3,5},{6,9}}));
		locations.add(new LocationSet("l2",5.2, new int[][]{{10,11},{13,15},{16,19}}));
		String filename = "test.locations";
		try {
			FragUtils.writeLocations(locations, filename);
			Map<String,LocationSet> newLocations = FragUtils.readLocations2(new File(filename));
			log.debug(newLocations);
		} catch (IOException ex) {
			log.error(ex);
		}
	}
	/**
	 * Loads one model, returning early if that fails, then runs the HmmerTests scoring checks.
	 */
	private void testHmmer()
	{
		String file = "family_sets/hard-PF09319.1-68.profile";
		String outFile = "family_sets/test-output.profile";


		HmmerModel hm = null;
		try {
			hm = HmmerIO.read(new FileInputStream(file));
		} catch (IOException ex) {
			log.error(ex,ex);
			return;
		}

		HmmerTests t = new HmmerTests();
		t.testScoring();
	}
	/**
	 * Loads the cluster file for the all set; a read error is logged and ends the method.
	 */
	private void findLinks()
	{
		String prefix = "all";
		String dir = "family_sets/"+prefix+".d";
		String run = "l8s8/run1";
		String clstrFile = dir+"/"+prefix+".clstr";
		String runDir = dir+"/"+prefix+"_profiles-"+run;
		
		Clustering clustering;
		try{
			clustering = new Clustering(new FileInputStream(clstrFile));
		}catch(IOException e)
		{
			log.error("error reading data: "+e,e);
			return;
		}
	}
	/**
	 * Times reading a plain locations file against a gzipped one, then reading the ten block files
	 * b0 to b9 of one family.
	 */
	private void testLocationRead()
	{
		String familyName = "PF05647.2";
		File file = new File( "/home/jdoe/temp/PF05647.2-b0.locations");
		File zippedFile = new File( "/home/jdoe/temp/PF05647.2-b0.locations.gz");

		Timer t = new Timer();
		
		t.start();
		Map<String,LocationSet> locations = FragUtils.readLocations(file);
		t.stop();
		log.debug("normal: "+t);

		t.reset();
		t.start();
		locations = FragUtils.readLocations2(zippedFile);
		t.stop();
		log.debug("zipped: "+t);		

		File resultDir = new File("family_sets/all.d/all_profiles-l8s8/run1");
		Map<String,LocationSet> allLocations = new HashMap<String,LocationSet>();
		t.start();
		for(int i=0; i<10; i++)
			allLocations.putAll( 
				FragUtils.readLocations2(new File(resultDir, "b"+i+"/locations/"+familyName+"-b"+i+".locations.gz")));
		t.stop();
		log.debug("zipped block: "+t);

	}

	private void testPmm()
	{
		PmmTests pt = new PmmTests();
		pt.runAllTests();
	}
	/**
	 * For each model file: read it, delete state 1 and state M, insert two states at M, and write
	 * the result next to the input with a -d9 suffix.
	 */
	private void testHmmIO()
	{


		File base = new File("./hmmer3_models");
		String[] hmmer3Files = new String[]{
			"fn3.hmm",
			"globins4.hmm",
			"Pkinase.hmm",
			
			"all-PF00001.12.profile",
			"PF00321.8.hmm"
		};

		for(String hmmer3File: hmmer3Files)
		{
			log.info("testing "+hmmer3File);
			Hmm hmm = new Hmm();
			try {
				log.info("reading");
				hmm.read(new BufferedReader(new FileReader(new File(base, hmmer3File))));

				// M is read again after each edit, so the second delete and both inserts use the
				// value left by the step before.
				hmm.deleteState(1, null);
				hmm.deleteState(hmm.M,null);
				hmm.insertState(hmm.M, false,null);
				hmm.insertState(hmm.M,true,null);

				log.info("writing");
				Writer w = new BufferedWriter(new FileWriter(new File(base, hmmer3File+"-d9" )));
				hmm.write(w);
				w.close();
				log.info("done");



			} catch (IOException e) {
				log.error(e,e);
			} catch (InvalidFormatException e) {
				log.error(e,e);
			}catch(Exception e)
			{
				log.error(e,e);
			}
		}
	}
	/**
	 * Aligns one short sequence to each listed model and logs the state path of each alignment.
	 */
	private void testHmmAlign()
	{
		File base = new File("./hmmer3_models");
		String[] hmmer3Files = new String[]{
			"fn3.hmm",
		};
		String sequence = "tgLepgteYefrVqa";

		for(String hmmer3File: hmmer3Files)
		{
			log.info("testing "+hmmer3File);
			Hmm hmm = new Hmm();
			try {
				log.info("reading");
				hmm.read(new BufferedReader(new FileReader(new File(base, hmmer3File))));
				log.debug("consensus: "+hmm.consensus);

				// The same input is aligned three times, so any difference between the logged
				// paths shows the alignment is not repeatable.
				P7Trace trace = hmm.doAlign(sequence);
				log.debug( FragUtils.dumpStatePath(trace));
				trace = hmm.doAlign(sequence);
				log.debug( FragUtils.dumpStatePath(trace));
				trace = hmm.doAlign(sequence);
				log.debug( FragUtils.dumpStatePath(trace));
				

				log.info("done");
			} catch (IOException e) {
				log.error(e,e);
			} catch (InvalidFormatException e) {
				log.error(e,e);
			}catch(Exception e)
			{
				log.error(e,e);
			}
		}
	}

}
