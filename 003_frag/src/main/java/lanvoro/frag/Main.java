/*
 * Command-line driver that parses options, loads the cluster file under <prefix>.d, and then runs
 * one mode: cut, score, prosite comparison or cross-link, tested in that order. Cut submits one
 * sub-profile job per family to the global thread pool. Score splits the fasta into blocks and,
 * block by block, scores every family, writing locations, classifications and a .done marker that
 * later runs use to skip finished work. At the end of main, unless die has already exited, the
 * pool is shut down and awaited.
 */
package lanvoro.frag;

import edu.ucf.cs.hmm.visualizer.Hmm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import lanvoro.common.Log4jUtils;
import lanvoro.frag.SeqScorers.MultidomainScorer;
import lanvoro.frag.SeqScorers.SeqScorer;
import lanvoro.frag.SeqScorers.StandardScorer;
import lanvoro.frag.SeqScorers.SubStringScorer;
import lanvoro.microarrayClustering.SequenceData;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.parallel.GlobalThreadPool;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.biojava.bio.seq.ProteinTools;

public class Main
{
  public final static Logger log;
  /**
   * Replaced block by block in score; loadData fills it only when loadSeqData is true, and every
   * call in main passes false.
   */
  SequenceData sData;
  Clustering clustering;
  /**
   * Set by loadData to prefix + ".d"; the paths built afterwards hang off it, so loadData must run
   * before any mode method.
   */
  String rootDir;
  /**
   * Set only from the -u option; passed to SHMMLinker together with clanFile.
   */
  File dufFile;
  File clanFile;

  /**
   * The static block sets the log4j.configuration property before creating log, so log4j sees it
   * when it first initializes; the properties file is resolved relative to Tester's class.
   */
  static
  {
    System.setProperty("log4j.configuration",
                       Tester.class.getResource("log4j.properties").toString() );
    log = Logger.getLogger(Main.class);
  }
  public static void main(String[] args)
  {
    CommandLine cmd=null;
    Options options = new Options();
    Main job = new Main();
        
    options.addOption("p","prefix"          ,true ,"prefix for different files");
    options.addOption("t","tag"             ,true ,"a tag for this specific run");
    options.addOption("h","threads"         ,true ,"number of threads to use");

    options.addOption("c","cut"             ,false,"create sub profiles and exit");
    options.addOption("l",                   true,"min sub-profile length");

    options.addOption("m",                   true,"smoothing");

    options.addOption("s","score"           ,false,"score clusters based on existing sub-profiles");

    options.addOption("x","profile-set"     ,true ,"label of a profile set");
    options.addOption("a","score-method"    ,true ,"One of HMMER, MD, or SS");

    options.addOption("n","num-seqs"        ,true ,"number of sequences in fasta file");
    options.addOption("b","num-blocks"      ,true ,"number of blocks to split fasta file into");

    options.addOption("d","prosite"         ,false,"compare results with prosite");
    options.addOption("e","prosite-clustering",true,"prosite families");
    options.addOption("f","prosite-locations",true,"prosite locations");

    options.addOption("g","cross-link"      ,false ,"create cross links");
    options.addOption("j","links"           ,true ,"serialized link file");
    options.addOption("k","link-id"         ,true ,"id of family block");
    
    options.addOption("o","min-score"       ,true ,"score cutoff");
    options.addOption("q","min-size"        ,true ,"min number of sequences which must match");
    options.addOption("r","fraction"        ,true ,"fraction of family members which must match, or fraction of fragment overlap in prosite test");
    options.addOption("u","duf"             ,true ,"name of file listing DUF famiies");
    options.addOption("v","clans"           ,true ,"clan cluster file (.clstr)");

    options.addOption("w","sample"          ,true ,"run prosite comparison in sample mode");
    
    // On a parse error die calls System.exit, so the code below runs only with a parsed cmd.
    try { cmd = new PosixParser().parse( options, args);}
    catch( ParseException e) { die(e.getMessage(),options); }
    String prefix=null, tag="", profileSet="";
    // l and s are only read by the cut mode.
    int l=0,s=0;

    if( cmd.hasOption("p"))
      prefix=cmd.getOptionValue("p");
    else
      die("no prefix given", options);
    if( cmd.hasOption("t"))
      tag = cmd.getOptionValue("t");
    if( cmd.hasOption("h"))
    {
      // The default "1" never applies because hasOption("h") was already checked; a non-numeric
      // value throws NumberFormatException.
      int threads = Integer.parseInt(cmd.getOptionValue("h","1"));
      GlobalThreadPool.setNumParallel( threads );
    }
    if( cmd.hasOption("u") )
      job.dufFile = new File(cmd.getOptionValue("u") );
    if( cmd.hasOption("v") )
      job.clanFile = new File(cmd.getOptionValue("v") );
    // Only the first of -c, -s, -d and -g found in this chain runs, even if several are given.
    if(cmd.hasOption("c"))
    { 
      if( cmd.hasOption("l"))
        l = Integer.parseInt(cmd.getOptionValue("l"));
      else
	      die("no length (l) given", options);
      if( cmd.hasOption("m"))
        s = Integer.parseInt(cmd.getOptionValue("m"));
      else
	      die("no smoothing (m) given", options);
      job.loadData(prefix, false);
      // The leftover non-option arguments are family names; with none, every cluster in the
      // clustering is processed.
      job.cutProfiles(prefix,tag,cmd.getArgList(), l, s);
    }
    else if (cmd.hasOption("s"))
    {
      String scoreMethod ="SS";
      if( cmd.hasOption("x") )
        profileSet = cmd.getOptionValue("x");
      if( cmd.hasOption("a") )
        scoreMethod = cmd.getOptionValue("a");
      // An -n of -1 makes score read the whole fasta as a single SequenceData; -b defaults to one
      // block.
      int numSequences = Integer.parseInt(cmd.getOptionValue("n","-1"));
      int numBlocks    = Integer.parseInt(cmd.getOptionValue("b","1"));
      log.debug("scoring with method "+ scoreMethod);
      job.loadData(prefix, false);
      job.score(prefix, tag, profileSet, scoreMethod, cmd.getArgList(), numSequences, numBlocks);
    }
    else if (cmd.hasOption("d"))
    {
      Log4jUtils.useUniqueLogName();
      String prositeClusteringFile="", prositeLocationsDir="";
      int numBlocks = Integer.parseInt(cmd.getOptionValue("b","1"));
      // Here -r defaults to 0.5, while the cross-link mode below defaults it to 0.05.
      double fraction = Double.parseDouble( cmd.getOptionValue("r", "0.5") );

      if(cmd.hasOption("e"))
        prositeClusteringFile = cmd.getOptionValue("e");
      else
	      die("no prosite clustering file given (--prosite-clustering) ", options);
      if(cmd.hasOption("f"))
        prositeLocationsDir = cmd.getOptionValue("f");
      else
	      die("no prosite locations file given (--prosite-locations) ", options);

      log.debug("prosite: loading data");
      job.loadData(prefix, false);
      log.debug("prosite: creating cp");
      PrositeComparision cp = new PrositeComparision(prefix,
                                                     tag,prositeClusteringFile,
                                                     prositeLocationsDir, numBlocks,fraction);
      log.debug("prostite: starting");
      if(cmd.hasOption("w"))
      {
        // With -w present its value is parsed, so the "1" default is only a fallback.
        int iterations = Integer.parseInt(cmd.getOptionValue("w", "1"));
        cp.sample(iterations);
      }
      else
        cp.compare();
    }
    else if (cmd.hasOption("g"))
    {
      Log4jUtils.useUniqueLogName();
      String linkFilename=null, linkId=null;
      File dufFile=null;
      if( cmd.hasOption("x"))
        profileSet=cmd.getOptionValue("x");

      int numBlocks    = Integer.parseInt(cmd.getOptionValue("b","1"));
      // Cross-link defaults are 10 for both -q and -o and 0.05 for -r.
      int minSize      = Integer.parseInt(cmd.getOptionValue("q","10"));
      int minScore     = Integer.parseInt(cmd.getOptionValue("o","10"));
      double fraction  = Double.parseDouble(cmd.getOptionValue("r","0.05"));
      if( cmd.hasOption("j"))
        linkFilename = cmd.getOptionValue("j");
      if( cmd.hasOption("k"))
        linkId = cmd.getOptionValue("k");
      // Both -u and -v are required because the fields they set are handed to SHMMLinker.
      if( !cmd.hasOption("u"))
        die("no duf file given (--duf)", options );
      if( !cmd.hasOption("v"))
        die("no clan file given (--clans)", options);
      
      job.loadData(prefix, false);
      job.runCrossLinker(prefix, profileSet, tag, numBlocks, linkFilename, cmd.getArgList(),
                         linkId, minScore, minSize, fraction);
    }
    else
    {
      die("no command given", options);
    }    
    // Tasks that cutProfiles submits with execute are only waited for here; the wait is
    // GlobalThreadPool.timeout units of GlobalThreadPool.timeUnit.
    try{
      // shutdown lets already queued tasks finish; awaitTermination returns when they are done or
      // when the timeout passes, whichever comes first.
      GlobalThreadPool.getPool().shutdown();
      GlobalThreadPool.getPool().awaitTermination(GlobalThreadPool.timeout, GlobalThreadPool.timeUnit);
    }
    catch(InterruptedException e)
    {
      log.error(e,e);
    }

  }
  
  /**
   * Builds the paths <prefix>.d/<prefix>.fasta and <prefix>.d/<prefix>.clstr; any IOException ends
   * the process with status 1.
   */
  private void loadData(String prefix, boolean loadSeqData)
  {
    rootDir = prefix + ".d";
    String proteinFile = rootDir+"/"+ prefix + ".fasta";
    String clstrFile   = rootDir+"/"+ prefix + ".clstr";
    
    try {
      if(loadSeqData)
        sData = new SequenceData( proteinFile, ProteinTools.getTAlphabet());
      clustering = new Clustering( new FileInputStream(clstrFile));
      // The summed member count is only used for the debug log.
      int totalSize=0;
      Iterator<Cluster> it = clustering.iterator();
      while(it.hasNext() ){
        Cluster cluster = it.next();
        totalSize += cluster.size();
      }
      log.debug("total number of cluster members: "+ totalSize);
    } catch (IOException e ) {
      log.error("error reading data: "+e,e);
      System.exit(1);
    }
  }
  
  private void cutProfiles(final String prefix, String tag, List families, final int l, final int s)
  {
    // The directory name encodes tag, minimum length and smoothing; for example, prefix p, tag x,
    // l=20 and s=3 give p.d/p_profiles-xl20s3.
    final File subDir = new File(rootDir+"/"+prefix + "_profiles-"+tag+"l"+l+"s"+s);
    if( !subDir.exists())
      subDir.mkdirs();

    
    Iterable<Cluster> realFamilyList = getRealFamilyList(families);
    Iterator<Cluster> it = realFamilyList.iterator();
    while( it.hasNext())
    {      
      final Cluster family = it.next();
      // execute returns at once, so cutProfiles finishes before the jobs do, and main waits for
      // them at pool shutdown.
      GlobalThreadPool.getPool().execute(
        new Runnable()
        {public void run()
          {        
            // Each job reads <rootDir>/<prefix>-<family>.profile with smoothing s, cuts it, and
            // writes the pieces into subDir.
            FilterProfile filter = new FilterProfile(rootDir+"/"+prefix + "-"+ family.getName() +
                                                     ".profile",s);
            filter.setMinLength(l);
            Hmm[] profiles = filter.getSubProfiles().toArray( new Hmm[0] );
            writeProfiles( profiles, subDir, family.getName(),filter.getCutPoints() );
          }
        });
    }
        
  }

  private void score(String prefix, String tag,String profileSet,
                     String scoreMethod, List families, int numSeqs, int numBlocks )
  {
    // Integer division plus one: numSeqs 1000 with 3 blocks gives 334, covering 1002 slots. With
    // numSeqs -1 and one block the size is 0, but it is unused because the whole file is read.
    int blockSize =  numSeqs / numBlocks + 1; // we have to round up so that we dont miss sequences
    log.debug("block size is "+blockSize+", numBlocks: " + numBlocks);

    File profileDir;
    // HMMER reads whole-family profiles directly from rootDir; MD and SS read sub-profiles from
    // the profile-set directory, for example p.d/p_profiles-xy for prefix p, tag x and profile set
    // y.
    if( scoreMethod.equalsIgnoreCase("HMMER"))
      profileDir = new File(rootDir);      
    else
      profileDir = new File(rootDir, prefix + "_profiles-"+ tag+profileSet);

    File resultDir = new File( profileDir, tag);
    if( !resultDir.exists())
      resultDir.mkdirs();

    Iterable<Cluster> realFamilyList = getRealFamilyList(families);

    for(int b=0; b < numBlocks; b++)
    {
      Collection<Callable<Object>> jobs = new LinkedList<Callable<Object>>();
      // With a single block the tag is empty, so its marker files get names like fam-.done.
      String blockTag = numBlocks==1 ? "" : ("b" + b);
      try
      {
        log.debug("b="+b);

        // A block is skipped only when every selected family already has its .done marker.
        if( isBlockDone( resultDir, blockTag, realFamilyList) )
        {
          log.debug("skipping block "+ b);
        }
        else
        {
          // Otherwise SequenceData receives b * blockSize and blockSize, for example 668 and 334
          // for block 2 of size 334.
          if(numSeqs == -1)
            sData = new SequenceData( rootDir+"/"+prefix+".fasta", ProteinTools.getAlphabet());
          else
            sData = new SequenceData( rootDir+"/"+prefix+".fasta",ProteinTools.getAlphabet(),
                                      b * blockSize, blockSize);
      
          log.debug("starting block "+b+", data size: "+ sData.size());
          createBlockDir(resultDir, blockTag);
          Iterator<Cluster> it = realFamilyList.iterator();
          while( it.hasNext())
          {
            Cluster family = it.next();
            jobs.add( scoreFamily(sData, family, profileDir, resultDir, scoreMethod, prefix, blockTag) );
          }
          // invokeAll waits until every family job of this block completes, so blocks run one
          // after another and sData is replaced only between blocks.
          GlobalThreadPool.getPool().invokeAll(jobs);
        }//else
      }
      catch(IOException e)
      {
        log.error("failed to read data for block "+b +", block size: "+ blockSize,e);
        // A read failure abandons all remaining blocks, whereas an interruption only skips the
        // current block.
        return;
      }
      catch(InterruptedException e)
      {
        log.error("jobs interrupted during block "+b+", skipping it", e);
      }
    }//for each block
  }
  private void runCrossLinker(String prefix,
                              String profileSet, String tag, int numBlocks,String linkFilename,
                              List families, String linkId,
                              int minScore, int minSize, double fraction)
  {
    // Unlike score, the profile directory name here holds only the profile set, not the tag; the
    // tag names the result subdirectory.
    File   subProfileDir = new File( rootDir, prefix + "_profiles-" + profileSet);
    File   resultDir = new File( subProfileDir, tag);
    SHMMLinker cl = new SHMMLinker(resultDir, clustering, numBlocks,
                                   dufFile, clanFile);
    cl.setDomainCoords( new File(rootDir, prefix+".domain-coords") );

    getRealFamilyList(families);
    cl.setMinScore( minScore );
    cl.setMinSize( minSize );
    cl.setSizeFraction( fraction );
    cl.dumpShmmCoords();
  }
  /**
   * When no names are given, the whole clustering is returned as the iterable.
   */
  private Iterable<Cluster> getRealFamilyList(List families)
  {
    // The list of families is really a list of family names; this map is used to
    // look up the Cluster object for each name
    if ( families == null || families.size() == 0)
      return  clustering;
    
    Map<String,Cluster> allFamilies = new HashMap<String,Cluster>();
    List<Cluster> temp = new ArrayList<Cluster>( families.size());
    for(Cluster family : (Iterable<Cluster>)clustering )
      allFamilies.put( family.getName(), family );
    
    Iterator it = families.iterator();
    while(it.hasNext() )
      temp.add(allFamilies.get( it.next() ));
    return temp;
  }
  /**
   * Builds, without running it, a job that scores one family against the sequences of one block
   * and writes its results.
   */
  private final Callable<Object> scoreFamily(final SequenceData sData,
                                             final Cluster family,
                                             final File profileDir, final File resultDir,
                                             final String scoreMethod, final String prefix, final String block)
  {
    return new Callable<Object>(){
      public Object call() throws Exception
      {
        try {
          // The thread is renamed to the family name for log output and restored on the normal
          // return path.
          final String origThreadName = Thread.currentThread().getName();
          Thread.currentThread().setName( family.getName());
          File locationFile = new File(resultDir+"/"+block+"/locations/" + family.getName()+"-"+block+".locations");
          File classFile    = new File(resultDir+"/"+block+"/class/" + family.getName()+"-"+block+".class");
          File done         = new File(resultDir+"/"+block+"/"+family.getName()+"-"+block+".done");
          
          // A .done marker from an earlier run makes the job return at once without scoring.
          if( done.exists())
            return null;
          
          log.debug("---------- "+ family.getName()+" ( "+family.size()+" ) -------------------");          
          SeqScorer scorer;
          if( scoreMethod.equalsIgnoreCase("HMMER"))
            scorer = new StandardScorer( readProfile(profileDir, prefix + "-"+ family.getName()) );
          else
          {
            // Sub-profiles are looked up in profileDir by family name and are shared by the MD and
            // SS scorers.
            Hmm[] profiles = FragUtils.readSubProfiles(profileDir, family.getName());
            if( scoreMethod.equalsIgnoreCase("MD"))
              scorer = new MultidomainScorer( profiles );
            else if( scoreMethod.equalsIgnoreCase("SS"))
              scorer = new SubStringScorer( profiles );
            else
              throw new IllegalArgumentException("Unknown score-method: "+scoreMethod);
          }
          Map<String,LocationSet> pred = Tester.getLocations(sData, scorer);
        
          try {
            FragUtils.writeLocations( pred.values(), locationFile.getPath() );
            FragUtils.writeClassifcations( classFile,
                                           new double[][][]{FragUtils.sortClassifications(
                                                              FragUtils.classifySequences(family, pred) )} );
            // The marker is created only after both files are written; if writing fails, the error
            // is logged and no marker is left, so a rerun scores the family again.
            done.createNewFile();
          }
          catch( Exception e)
          {
            log.error("failed to write all results: "+e,e);
          }
          Thread.currentThread().setName(origThreadName);
          return null;
        } catch (Exception e)
        {
          log.error(e,e);
          // The exception is rethrown so that the Future returned by invokeAll carries it.
          throw e;
        }
      }
    };
  }  
  /**
   * Returns true only if each family has its marker; an empty family list also gives true.
   */
  private boolean isBlockDone(File resultDir, String blockTag, Iterable<Cluster> families)
  {
    for(Cluster family: families )
    {
      File done = new File(resultDir+"/"+blockTag+"/"+family.getName()+"-"+blockTag+".done");
      if( !done.exists())
        return false;
    }
    return true;
  }
  /**
   * mkdirs also creates resultDir/<block> and resultDir itself when they are missing.
   */
  private void createBlockDir(File resultDir, String block)
  {
    File locationDir = new File(resultDir+"/"+block+"/locations");
    File classDir    = new File(resultDir+"/"+block+"/class");
    
    locationDir.mkdirs();
    classDir.mkdirs();
  }
  /**
   * Profile k gets accession <family>-<k> and is written to <family>-<k>.profile; the cut points
   * file <family>.shmm-locations is opened and written again on every pass of the loop.
   */
  private void writeProfiles(Hmm[] profiles, File dir, String familyName,int[][] cutPoints)
  {
    for(int k=0; k < profiles.length; k++)
    {
      try{
        profiles[k].acc = familyName+ "-"+k;
        Writer w = new FileWriter(new File(dir.getPath(), familyName+"-"+k+".profile"));
        profiles[k].write(w);
        w.close();

        OutputStream os = new FileOutputStream(new File(dir.getPath(), familyName+".shmm-locations"));
        FragUtils.writeCutPoints( os, cutPoints);
      }
      catch(Exception e)
      {
        log.error("failed to write sub profile "+familyName+"-"+k+" in directory "+
                  dir +": "+e,e );
      }
    }
  }
  /**
   * Returns null after logging if the profile file cannot be read.
   */
  private final static Hmm readProfile(File dir, String familyName)
  {
    Hmm profile = new Hmm();
    try{profile.read(new File(dir, familyName + ".profile").getPath());}
    catch(Exception e){
      log.error(
        "failed to read file "+familyName+".profile in directory "+ dir,e);
      return null;
    }
    return profile;
  }
  /**
   * Prints the message followed by the usage text to standard error and exits with status 1.
   */
  private static void die(String message, Options options)
  {
    System.err.println( message +"\n"+getUsage(options));
    System.exit(1);
  }
  private static String getUsage(Options options)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The help text is rendered at width 80 into an in-memory buffer, then decoded with the
    // platform default charset.
    new HelpFormatter().printHelp(new PrintWriter(baos,true),80,"Main --prefix <string> (--cut | --score) [options]\n","", options,4,4,"");
    return new String(baos.toByteArray());
  }
}
