/*
 * Runs a structure search one variable at a time and collects the new structures in variable
 * order, leaving each variable's choice to the subclass's localSearch. search takes the serial
 * path when the shared GlobalThreadPool allows only one thread; otherwise it submits one job per
 * variable to that pool. Because the pool is static, a constructor that asks for more threads
 * changes it for every search in the process.
 */
package lanvoro.microarrayClustering.structureSearches;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import lanvoro.common.LogIndentor;
import lanvoro.microarrayClustering.parallel.GlobalThreadPool;
import lanvoro.microarrayClustering.structureScores.StructureScore;
import lanvoro.microarrayClustering.structures.Structure;

import org.apache.log4j.Logger;

/**
 * Abstract class which does a structure search for each variable,
 * in either a serial or parallel fashion. The search for each variable
 * is done in the localSearch() method, which must be implemented by 
 * subclasses.
 */
public abstract class AbstractLocalSearch
  implements LocalStructureSearch
{
  private static final Logger log = Logger.getLogger(
                           AbstractLocalSearch.class);
  private static final long timeout=1728000;// 20 days

  public AbstractLocalSearch()
  {
    this(1);
  }
  public AbstractLocalSearch(int numParallel)
  {
    class DaemonThreadFactory implements ThreadFactory
    {
        public Thread newThread(Runnable r)
        {
          Thread t= new Thread(r);
          t.setDaemon(true);
          return t;
      }

    }

    // Only values above 1 touch the pool, so a later single-threaded instance leaves an already
    // enlarged pool as it is.
    if( numParallel > 1)
      GlobalThreadPool.setNumParallel(numParallel);
  }


  public List<Structure> search(List<Structure> fullStructure,
                                StructureScore scorer)
  {
     // The choice follows the pool's current maximum, which another search's constructor may have
     // changed since this one was built.
     if( GlobalThreadPool.getPool().getMaximumPoolSize() == 1)
        return serialSearch(fullStructure, scorer);
     else
        return parallelSearch(fullStructure, scorer);
  }

  public List<Structure> serialSearch(List<Structure> fullStructure,
                                StructureScore scorer)
  {
    double initialScore = scorer.globalScore();
    List<Structure> newStructure=new ArrayList<Structure>(fullStructure.size());
    // Results are appended in order, so index v of the returned list belongs to variable v.
    for(int v=0;v < fullStructure.size(); v++)
    {
      LogIndentor.addIndent();
      Structure s=localSearch(v,fullStructure.get(v), scorer );
      newStructure.add(s);
      LogIndentor.removeIndent();
    }

    if(log.isInfoEnabled())
    {
      // The whole structure is rescored only for this message, so the work is skipped when info
      // logging is off.
      double finalScore = scorer.globalScore(newStructure);
      double diff = finalScore - initialScore;
      log.info("final score: "+finalScore+", total improvement: "+diff);
      log.info("new deps: "+newStructure);
    }

    return newStructure;
  }

  public List<Structure> parallelSearch(List<Structure> fullStructure, final StructureScore scorer)
  {
   final double initialScore = scorer.globalScore();
    final List<Structure> newStructure=new ArrayList<Structure>(fullStructure.size());

    Collection<Callable<Structure>> jobs=new ArrayList<Callable<Structure>>(fullStructure.size());
    for(int v=0;v < fullStructure.size(); v++)
    {
        final int index=v;
         // Every job shares the same scorer instance, so localSearch runs on it from several
         // threads at once.
         jobs.add(new Callable<Structure>()
                 {
                  public Structure call()
                  {
                    return localSearch(index,fullStructure.get(index),scorer);
                  }
                 }
                );
    }
    try{
      // invokeAll returns the futures in the order of the jobs list and cancels any job still
      // running when the timeout ends.
      List<Future<Structure>> results=GlobalThreadPool.getPool().invokeAll(jobs,timeout,TimeUnit.SECONDS);
      for(Future<Structure> result: results)
        newStructure.add(result.get());
    }catch(InterruptedException e)
    {
      // After an interrupt or a failed job the error is logged, and the variables from there on
      // keep their current structures (below).
      log.error("structure search jobs interruted: "+e,e);
    }catch(ExecutionException e)
    {
      log.error("execution error: "+e,e);
    }
    // Example: with five variables and the fourth job failing, the first three results are kept
    // and variables 3 and 4 get their old structures; when every job succeeds this loop adds
    // nothing.
    for(int v=newStructure.size(); v < fullStructure.size(); v++)
      newStructure.add(fullStructure.get(v));

    if(log.isInfoEnabled())
    {
      double finalScore = scorer.globalScore(newStructure);
      double diff = finalScore - initialScore;
      log.info("final score: "+finalScore+", total improvement: "+diff);
      log.info("new deps: "+newStructure);
    }

    return newStructure;
  }

  public List<Structure> initialStructure(int numStructures)
  {
    List<Structure> structs=new ArrayList<Structure>(numStructures);
    for(int i=0;i < numStructures;i++)
      structs.add(initialStructure());
    log.debug("init structs: "+structs);
    return structs;
  }





}
