package lanvoro.frag;

import org.apache.log4j.Logger;

/**
 * Directed link between two (family id, pid) pairs, held as four shorts in source-then-destination
 * order.
 */
public class Link
{
  private final static Logger log = Logger.getLogger(Link.class);
  private final static int dimSize1 = 10000;
  private final static int dimSize2 = 1000000;
  // note: close to max int 2147483647
  private final static int dimSize3 = 1410065408;
  private final static int sourceFamId = 0;
  private final static int sourcePid   = 1;
    private final static int destFamId   = 2;
  private final static int destPid     = 3;

    private short[] values;

  public Link(int sourceFamId, int sourcePid, int destFamId, int destPid)
  {
    // Each id is cast to short, so values outside -32768..32767 wrap; 40000 is stored as -25536.
    values = new short[4];
    values[ Link.sourceFamId ] = (short)sourceFamId;
    values[ Link.sourcePid   ] = (short)sourcePid;
    values[ Link.destFamId   ] = (short)destFamId;
    values[ Link.destPid     ] = (short)destPid;    
  }
  /**
   * Swaps the two ends; the result equals this link only when source and destination are
   * identical.
   */
  public Link reverse()
  {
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
    return values[ 0 ] + "\t" + values[ 1 ] + "\t" + values[ 2 ] + "\t" + values[ 3 ];
  }
  /**
   * Compares all four values in position, the same fields hashCode combines, so equal links hash
   * alike.
   */
  public boolean equals(Object obj)
  {
    if ( !(obj instanceof Link) )
      return false;
    Link l = (Link)obj;
    return l.values[ 0 ] == values[ 0 ] &&
      l.values[ 1 ] == values[ 1 ] &&
      l.values[ 2 ] == values[ 2 ] &&
      l.values[ 3 ] == values[ 3 ];
  }
  public int hashCode()
  {
    // spreads the four values over the int range; overflow is tolerated
    return values[ 0 ] * dimSize3 + values[ 1 ] * dimSize2 + values[ 2 ] * dimSize1 + values[ 3 ];
  }
}
