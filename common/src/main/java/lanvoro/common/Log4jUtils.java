package lanvoro.common;

import java.lang.management.ManagementFactory;
import java.util.Enumeration;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * Helpers for the log4j configuration.
 */
public class Log4jUtils
{
  /**
   * Gives every file appender of the root logger a file name of its own for this run (the
   * configured name followed by the process id and the start time), so that runs in parallel do
   * not write into one log.
   */
  public static void useUniqueLogName()
  {
    String unique=ManagementFactory.getRuntimeMXBean().getName().replaceAll("@.*", "")+"-"+
        System.currentTimeMillis();
    Enumeration<?> appenders=Logger.getRootLogger().getAllAppenders();
    while (appenders.hasMoreElements())
    {
      Object appender=appenders.nextElement();
      if (appender instanceof FileAppender)
      {
        FileAppender fa=(FileAppender)appender;
        if (fa.getFile() == null)
          continue;
        fa.setFile(fa.getFile()+"."+unique);
        fa.activateOptions();
      }
    }
  }
}
