package lanvoro.microarrayClustering.parallel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Process-wide pool shared by every search; all callers see the same thread count, and a change
 * made through one caller affects all of them.
 */
public class GlobalThreadPool
{
  private static final Logger log = Logger.getLogger(GlobalThreadPool.class);
  private static final ThreadPoolExecutor tpe;
  public static final long timeout=1728000;// 20 days
  public static final TimeUnit timeUnit = TimeUnit.SECONDS;

  static
  {
    // with an unbounded queue the pool never grows past the core pool size,
    // so both sizes are kept equal.
    tpe= new ThreadPoolExecutor(1, 1,
                          1000,
                          timeUnit, 
                          new LinkedBlockingQueue<Runnable>(),
                          new DaemonThreadFactory());
  }
  /**
   * Daemon threads let the JVM exit even while pooled workers are still alive.
   */
  static class DaemonThreadFactory implements ThreadFactory
  {
      public Thread newThread(Runnable r)
      {
        Thread t= new Thread(r);
        t.setDaemon(true);
        return t;
    }

  }
  public static ThreadPoolExecutor getPool()
  {
    return tpe;
  }
  public static ThreadPoolExecutor getPool(int numParallel)
  {
    setNumParallel(numParallel);
    return tpe;
  }
  /**
   * The core size never exceeds the maximum: when shrinking the core size is lowered first, when
   * growing the maximum is raised first.
   */
  public static void setNumParallel(int numParallel)
  {
    if(numParallel < tpe.getCorePoolSize())
      tpe.setCorePoolSize(numParallel);
    tpe.setMaximumPoolSize(numParallel);
    tpe.setCorePoolSize(numParallel);
  }
  
}
