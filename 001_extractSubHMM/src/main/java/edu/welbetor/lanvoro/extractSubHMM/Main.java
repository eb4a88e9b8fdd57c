/*
 * Command-line tool that splits HMM profiles into sub-profiles and writes them to the current
 * directory. With -c it reads exactly one HMM, cuts it at inclusive start,end coordinates and
 * writes the result. Otherwise it queues one task per input file on the shared GlobalThreadPool;
 * each task filters the profile with the given smoothing and minimum length and writes every
 * sub-profile. Output names come from the input file name in writeProfiles, and main shuts the
 * pool down and waits for queued tasks before returning.
 */
package edu.welbetor.lanvoro.extractSubHMM;

import edu.ucf.cs.hmm.visualizer.Hmm;
import edu.ucf.cs.hmm.visualizer.InvalidFormatException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import lanvoro.frag.FilterProfile;
import lanvoro.microarrayClustering.parallel.GlobalThreadPool;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

public class Main {
 
  public static final Logger log ;
  static{
    // The property must be set before the first Logger is obtained, because log4j reads it when it
    // initializes.
    System.setProperty("log4j.configuration",Main.class.getResource("log4j.properties").toString());
    log= Logger.getLogger(Main.class);
  }

  public static void main(String[] args) {
    CommandLine cmd=null;
    Options options = new Options();
    Main job=new Main();
    
    options.addOption("h","threads",true,"number of threads to use");
    options.addOption("l",true,"min sub-hmm length");
    options.addOption("m",true,"smoothing");
    options.addOption("c",true,"cut at given coordinates: start,end, both are inclusive");

    try{
      cmd=new PosixParser().parse(options,args);
    }catch(ParseException e){
      // die exits the JVM, so cmd is never null past this point.
      die(e.getMessage(),options);
    }
    int l=0,s=0;
    // The thread count is set before any task is queued by cutProfiles.
    if( cmd.hasOption("h")){
      int threads=Integer.parseInt( cmd.getOptionValue("h", "1") );
      GlobalThreadPool.setNumParallel( threads );
    }
    if( cmd.hasOption("c")){
      String[] extraArgs=cmd.getArgs();
      if( extraArgs.length >1)
        die("only one hmm can be given when using -c",options);
      
      if(extraArgs.length==0 )
        die("no hmm given to cut",options);
      
      
      // For example, "-c 5,20" gives start 5 and end 20, both positions kept.
      String[] coords=cmd.getOptionValue("c").split(",");
      try{  
          int start=Integer.parseInt(coords[0]);
          int end=Integer.parseInt(coords[1]);
          String filename=extraArgs[0];
          job.cutProfile(filename,start,end);
      }catch(NumberFormatException e){
          die("bad coordinate given: "+ cmd.getOptionValue("c"),options);
      }
      
    } else {
      if( cmd.hasOption("l")){
        l=Integer.parseInt( cmd.getOptionValue("l"));
      }
      else
        die("no length (l) given",options);

      if( cmd.hasOption("m")){
        s=Integer.parseInt( cmd.getOptionValue("m"));
      }
      else
        die("no smoothing (m) given",options);
      
      // Each remaining argument is taken as one HMM file; with none, no task is queued.
      job.cutProfiles(cmd.getArgList(),l,s);
    }
    try{
      GlobalThreadPool.getPool().shutdown();
      // shutdown lets queued tasks finish, and this blocks main until they end or
      // GlobalThreadPool.timeout units of GlobalThreadPool.timeUnit pass.
      GlobalThreadPool.getPool().awaitTermination( GlobalThreadPool.timeout, GlobalThreadPool.timeUnit);
    }catch( InterruptedException e){
      log.error(e,e);
    }
  }

  /**
   * Returns as soon as all tasks are queued; the work finishes later on the pool threads.
   */
  private void cutProfiles(List files, final int l, final int s ){

    for(final Object file : files ){
      GlobalThreadPool.getPool().execute(new Runnable(){
        public void run(){
          try{
            FilterProfile filter=new FilterProfile( (String)file,s);
            filter.setMinLength(l);
            Hmm[] profiles=filter.getSubProfiles().toArray(new Hmm[0]);

            writeProfiles( profiles, new File("."), new File((String)file).getName());
            return;
          }catch(RuntimeException e){
            // Logged before rethrowing so the failure is recorded; the rethrow ends only this
            // task, and other files still run.
            log.error("error: "+ e,e);
            throw e;
          }
        }
      });
    }
  }
  private void cutProfile( String filename, int start, int end ){
    Hmm profile=new Hmm();
    try{
      profile.read(filename);
      // the given end is inclusive, cutHmm takes an exclusive end
      FilterProfile.cutHmm(profile,new int[]{ start, end + 1});
      writeProfiles(new Hmm[]{profile}, new File("."), new File(filename).getName());
    } catch( IOException e){ e.printStackTrace();
    } catch (InvalidFormatException e){ e.printStackTrace();
    }
  }
  /**
   * Prints the message and usage to stderr and exits with status 1, so it never returns to its
   * caller.
   */
  private static void die(String message,Options options){
    System.err.println(message +"\n"+ getUsage(options));
    System.exit(1);
  }
  private static String getUsage( Options options){
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    // Usage text is formatted 80 columns wide with padding of 4 on both the left and the
    // description side.
    new HelpFormatter().printHelp(new PrintWriter(baos,true),80,
    "Main  [options] <HMM name> ... \n",
    "",options,4,4,"");
    return new String(baos.toByteArray());
  }
  private void writeProfiles( Hmm[] profiles, File dir, String filename){
    // For "prof.hmm" the prefix is "prof" and the suffix "hmm", so the profiles become prof-0.hmm,
    // prof-1.hmm and so on, each with acc prof-k; "prof." leaves the suffix empty.
    String prefix=filename, suffix="";
    int i=filename.lastIndexOf(".");
    if( i!=-1){
      prefix=filename.substring(0,i);
      if( filename.length() > i+1)
        suffix=filename.substring( i+1);
    }
    log.trace("filename: " + filename +", prefix: "+ prefix +", suffix: "+ suffix);
    for(int k=0;k < profiles.length; k++){
      try{
        profiles[k].acc=prefix +"-"+ k;
        profiles[k].write( 
          new File(dir, prefix +"-"+ k+ "."+ suffix).getAbsolutePath());
      }catch(Exception e){
        // A failed write is only logged, so the remaining profiles are still written.
        log.error("failed to write sub profile "+ prefix +"-"+k+ 
          " in directory "+ dir +": "+ e,e);
      }
    }
  }
  
}
