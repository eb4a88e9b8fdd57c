package lanvoro.microarrayClustering;

import cern.colt.matrix.doublealgo.Formatter;

/**
 * Colt matrix formatter with a short standard number format (four significant digits) unless
 * another is given.
 */
public class StdFormatter extends Formatter
{
  public StdFormatter()
  {
    this("%.4g");
  }

  public StdFormatter(String format)
  {
    super(format);
  }
}
