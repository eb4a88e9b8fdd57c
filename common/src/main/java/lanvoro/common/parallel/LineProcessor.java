/*
 * Each addLine queues a task that calls the worker on a fixed pool of numThreads threads and
 * returns at once. Lines can therefore be handled concurrently and finish in any order.
 */
package lanvoro.common.parallel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands lines to a worker on several threads; the worker synchronises itself.
 */
public class LineProcessor
{
  public interface LineProcessorWorker
  {
    void proccessLine(String line);
  }

  private final LineProcessorWorker worker;
  private final ExecutorService threads;

  public LineProcessor(LineProcessorWorker worker, int numThreads)
  {
    this.worker=worker;
    threads=Executors.newFixedThreadPool(numThreads);
  }

  public void addLine(final String line)
  {
    threads.execute(new Runnable()
    {
      public void run()
      {
        worker.proccessLine(line);
      }
    });
  }
}
