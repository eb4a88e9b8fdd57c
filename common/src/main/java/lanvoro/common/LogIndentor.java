package lanvoro.common;

import org.apache.log4j.NDC;

/**
 * Indents the following log lines of the current thread (shown by the <code>%x</code> pattern
 * of log4j layouts). Calls come in balanced pairs.
 */
public class LogIndentor
{
  public static void addIndent()
  {
    NDC.push("  ");
  }

  public static void removeIndent()
  {
    NDC.pop();
  }
}
