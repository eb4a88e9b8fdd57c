/*
 * Scores protein sequences from a FASTA file against profile HMMs whose paths come from the
 * command line or from a list file, then prints hits for each sequence. main parses the options
 * and picks the list of HMM paths. It then calls either score, which aligns each HMM to each
 * sequence on its own, or scoreGroup, which hands every HMM to one SubStringScorer. Both return a
 * LinkedHashMap keyed by sequence name, each value a TopSet of (accession, LocationSet) pairs.
 * printResults writes that map to standard output before the shared thread pool is shut down.
 */
package edu.welbetor.lanvoro.scoreSubHMM;

import edu.ucf.cs.hmm.visualizer.DPMatrix;
import edu.ucf.cs.hmm.visualizer.Hmm;
import edu.ucf.cs.hmm.visualizer.InvalidFormatException;
import edu.ucf.cs.hmm.visualizer.P7Trace;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lanvoro.common.TopSet;
import lanvoro.common.ValuePriority;
import lanvoro.microarrayClustering.parallel.GlobalThreadPool;
import lanvoro.frag.FragUtils;
import lanvoro.frag.LocationSet;
import lanvoro.frag.SeqScorers.SeqScorer;
import lanvoro.frag.SeqScorers.SubStringScorer;
import lanvoro.microarrayClustering.SequenceData;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.biojava.bio.seq.ProteinTools;

public class Main {

	/**
	 * Assigned in the static block only after log4j.configuration is set, so the logger picks up
	 * the bundled properties file. If getResource finds nothing it returns null, and class
	 * initialization fails.
	 */
	public static final Logger log;
	static{
		System.setProperty("log4j.configuration", Main.class.getResource("log4j.properties").toString());
		log = Logger.getLogger(Main.class);
	}


	public static void main(String[] args){
		CommandLine cmd=null;
		Options options = new Options();
		
		options.addOption("f","file",true,
				"file containing sub-HMM paths to be used instead of listing them on the command line");
		options.addOption("s","seq",true,"protein data in fasta format");
		options.addOption("r","num-hits",true,"number of hits to return, default is 10");
		options.addOption("g","group",false,"use all given sub-HMMs to score each sequence");

		try{
			cmd = new PosixParser().parse(options, args);
		}catch(ParseException e){
			// die calls System.exit, so cmd is never null past this point.
			die(e.getMessage(),options);
		}

		String  subHmmFile= null;
		String  sequenceFile = null;

		if( cmd.hasOption("s")){
			sequenceFile = cmd.getOptionValue("s");
		}else{
			die("no sequence option (-s) given",options);
		}

		List files;
		if( cmd.hasOption("f")){
			subHmmFile = cmd.getOptionValue("f");
			files =readFilenames(new File(subHmmFile));
		}else{
			// Without -f, the leftover non-option arguments are taken as the HMM paths.
			files = cmd.getArgList();
		}
		// With "-r 5" this yields 5, and with no -r it yields 10. Non-numeric text throws
		// NumberFormatException, which is not caught.
		int numResults = Integer.parseInt(cmd.getOptionValue("r","10"));

		if( cmd.hasOption("g")){
			printResults(scoreGroup(files,sequenceFile,numResults));
		}else{
			printResults(score(files,sequenceFile,numResults));
		}

		try{
			// shutdown lets already queued tasks finish, and the wait is GlobalThreadPool.timeout
			// timeUnit units, which is twenty days if the unit is seconds.
			GlobalThreadPool.getPool().shutdown();
			GlobalThreadPool.getPool().awaitTermination(GlobalThreadPool.timeout, GlobalThreadPool.timeUnit);
		}catch(InterruptedException e){
			log.error(e,e);
		}
	}

	/**
	 * Every line becomes one path, blank lines included. On an IOException the error is logged and
	 * the lines read so far are returned, possibly none.
	 */
	private static List<String> readFilenames(File filenamesFile){
		List<String> files = new LinkedList<String>();
		BufferedReader in =null;
		String line;
		try{
			in = new BufferedReader(new FileReader(filenamesFile));
			while( (line = in.readLine()) != null){
				files.add(line);
			}
		}catch(IOException e){
			log.error("failed to read file list from m" + filenamesFile+": "+e,e);
		}finally{
			if( in != null){
				try {in.close();}
				catch (IOException e) {}
			}
		}
		return files;
	}
	/**
	 * Each TopSet's values are sorted in their natural order and walked from the end, so the
	 * largest comes first. Each is printed as the accession, a tab, and then whatever
	 * LocationSet.write emits.
	 */
	private static void printResults( Map<String,TopSet<ValuePriority<String,LocationSet>>> results){
		System.out.println("HMM\tAccession\tScore (bits)\tstart,length,score ...");
		for( Entry<String, TopSet<ValuePriority<String,LocationSet>>> entry : results.entrySet()){
			Comparable<ValuePriority<String,LocationSet>>[] values = entry.getValue().getValues();
			Arrays.sort(values);
			for(int i=values.length-1; i>=0; i-- ){
				ValuePriority<String,LocationSet> pair = (ValuePriority<String, LocationSet>) values[i];
				System.out.print(pair.getValue()+"\t");
				try{
					pair.getPriority().write(System.out);
				}catch(IOException e){
					log.error(e,e);
				}
			}
		}
	}
	/**
	 * Any parse or IO error stops all remaining files and sequences, but the results gathered so
	 * far are still returned.
	 */
	private static Map<String,TopSet<ValuePriority<String,LocationSet>>> score(List subHmmFiles, String sequenceFile, int numResults){
		Map<String,TopSet<ValuePriority<String,LocationSet>>> results = new LinkedHashMap<String,TopSet<ValuePriority<String,LocationSet>>>();
		try{
			SequenceData sData = new SequenceData(sequenceFile, ProteinTools.getAlphabet());
			Hmm profile;
			String key, seq, subHmmFile;
			P7Trace trace;
			TopSet<ValuePriority<String,LocationSet>> topSet;
			int[] location;
			DPMatrix workSpace = null;

			for(Object file : subHmmFiles){
				subHmmFile = (String) file;
				profile = new Hmm();
				profile.read(subHmmFile);
				// The DP matrix comes from the first profile and is reused for every later profile
				// and sequence.
				if( workSpace == null)
					workSpace = profile.getNewPlan7Matrix();

				for( int i=0; i< sData.size(); i++){
					key = sData.getKeys().get(i);
					seq = sData.getSequence(i).seqString();
					trace = profile.doAlign(profile.DigitizeSequence(seq), workSpace);
					// The match coordinates of the trace become the single row of the
					// LocationSet's int[][].
					location = FragUtils.getMatchCoords(trace);
					log.debug(profile.acc +"  "+key+"  "+trace.score);
					
					topSet = results.get(key);
					// The first hit for a sequence creates its TopSet with capacity numResults.
					// The LinkedHashMap keeps sequences in the order they were first scored.
					if( topSet == null){
						topSet = new TopSet<ValuePriority<String,LocationSet>>(numResults);
						results.put(key, topSet);
					}
					topSet.add(new ValuePriority<String, LocationSet>(profile.acc,
							new LocationSet(key, trace.score, new int[][]{location}),
							LocationSet.byScore()));


				}
			}
		}catch(InvalidFormatException e){
			log.error("parse error: "+e,e);
		}catch(IOException e){
			log.error("io error: "+e,e);
		}
		return results;
	}

	/**
	 * All profiles are loaded before any sequence is scored, and each sequence gets one combined
	 * LocationSet labelled "group".
	 */
	private static Map<String,TopSet<ValuePriority<String,LocationSet>>> scoreGroup(List subHmmFiles, String sequenceFile, int numResults){
		Map<String,TopSet<ValuePriority<String,LocationSet>>> results = new LinkedHashMap<String,TopSet<ValuePriority<String,LocationSet>>>();
		try{
			SequenceData sData = new SequenceData(sequenceFile, ProteinTools.getAlphabet());
			String key, seq;
			LocationSet ls;
			TopSet<ValuePriority<String,LocationSet>> topSet;
			SeqScorer scorer;
			DPMatrix workSpace = null;
			// If any profile fails to read, the catch blocks return the map while it is still
			// empty.
			Hmm[] profiles = new Hmm[subHmmFiles.size()];

			for( int i=0; i<subHmmFiles.size(); i++){
				profiles[i] = new Hmm();
				profiles[i].read((String) subHmmFiles.get(i));
			}
			
			scorer = new SubStringScorer(profiles);
			for( int i=0; i< sData.size(); i++){
				key = sData.getKeys().get(i);
				seq = sData.getSequence(i).seqString();

				ls = scorer.score(seq);
				// The scorer's LocationSet is named after the sequence key, so printed output
				// identifies the sequence.
				ls.setName(key);
				log.debug(key+"  "+ls.getScore());
					
				topSet = results.get(key);
				if( topSet == null){
					topSet = new TopSet<ValuePriority<String,LocationSet>>(numResults);
					results.put(key, topSet);
				}
				topSet.add(new ValuePriority<String, LocationSet>("group",
						ls,LocationSet.byScore()));
			}
		}catch(InvalidFormatException e){
			log.error("parse error: "+e,e);
		}catch(IOException e){
			log.error("io error: "+e,e);
		}
		return results;
	}

	/**
	 * Prints the message with the usage text to standard error and exits with status 1.
	 */
	private static void die(String message,Options options){
		System.err.println(message+"\n"+getUsage(options));
		System.exit(1);
	}
	private static String getUsage(Options options){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Help is laid out at width 80 with padding of 4. The PrintWriter autoflushes into the
		// byte buffer, which is decoded with the platform default charset.
		new HelpFormatter().printHelp(new PrintWriter(baos,true),80,"Main  [options] <HMM name> ... \n",
				"",options,4,4,"");
		return new String( baos.toByteArray());
	}

	/**
	 * Orders traces by score in ascending order using Double.compare, which places NaN above every
	 * other score.
	 */
	static class ComparableTrace implements Comparable<ComparableTrace>{
		P7Trace trace;
		public ComparableTrace( P7Trace t){
			trace = t;
		}
		public int compareTo( ComparableTrace o){
			return Double.compare(trace.score, o.trace.score);
		}
	}
}
