package lanvoro.microarrayClustering;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.doublealgo.Formatter;
import cern.colt.matrix.impl.Former;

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

  /**
   * Numbers go through Java's formatter: colt's never returns for a subnormal value such as the
   * 3.5E-312 a learned transition can reach.
   */
  @Override
  protected String form(DoubleMatrix1D matrix, int index, Former formatter)
  {
    return String.format(format, matrix.getQuick(index));
  }
}
