/*
 * Represents a directed link from one (FamId, Pid) pair to another, packed into a four-element
 * short array indexed by the constants sourceFamId through destPid. Equality and hashing use all
 * four values, and reverse builds the link with the two pairs swapped.
 */
package lanvoro.frag;

import org.apache.log4j.Logger;

public class Link
{
  private final static Logger log = Logger.getLogger(Link.class);
  private final static int dimSize1 = 10000;
  private final static int dimSize2 = 1000000;
  // note: the product overflows int, to 1410065408
  private final static int dimSize3 = dimSize1 * dimSize2;
  /**
   * These index constants share their names with the constructor parameters, which is why the
   * constructor writes them as Link.sourceFamId and so on.
   */
  private final static int sourceFamId = 0;
  private final static int sourcePid   = 1;
    private final static int destFamId   = 2;
  private final static int destPid     = 3;

    private short[] values;

  public Link(int sourceFamId, int sourcePid, int destFamId, int destPid)
  {
    // Each int argument is narrowed to short, so only values in -32768..32767 come back unchanged
    // from the getters; for example, 40000 reads back as -25536.
    values = new short[4];
    values[ Link.sourceFamId ] = (short)sourceFamId;
    values[ Link.sourcePid   ] = (short)sourcePid;
    values[ Link.destFamId   ] = (short)destFamId;
    values[ Link.destPid     ] = (short)destPid;    
  }
  public Link reverse()
  {
    // Swapping both pairs means that reverse().reverse() is equal to the original link under
    // equals.
    return new Link( values[ destFamId ], values[ destPid ],
                     values[ sourceFamId ], values[ sourcePid ]);
  }

  public int getSourceFamId()
  {
    return values[ sourceFamId ];
  }
  public int getSourcePid()
  {
    return values[ sourcePid ];
  }
  public int getDestFamId()
  {
    return values[ destFamId ];
  }
  public int getDestPid()
  {
    return values[ destPid ];
  }
  public String toString()
  {
    return values[ sourceFamId ] + "\t" + values[ sourcePid ] + "\t" + values[ destFamId ] + "\t" + values[ destPid ];
  }
  public boolean equals(Object obj)
  {
    if ( !(obj instanceof Link) )
      return false;
    Link l = (Link)obj;
    return l.values[ sourceFamId ] == values[ sourceFamId ] &&
      l.values[ sourcePid ] == values[ sourcePid ] &&
      l.values[ destFamId ] == values[ destFamId ] &&
      l.values[ destPid ] == values[ destPid ];
  }
  public int hashCode()
  {
    // spreads the four values over the int range; overflow is tolerated
    return values[ sourceFamId ] * dimSize3 + values[ sourcePid ] * dimSize2 + values[ destFamId ] * dimSize1 + values[ destPid ];
  }
}
