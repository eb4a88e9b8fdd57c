/*
 * Stores a sequence name, a score and an array of location rows, where column 0 of each row is the
 * start value that inOrder, isConsistant and compareTo look at. write emits one tab-separated line
 * with comma-separated values per row, and read parses such a line back into the fields. byScore
 * supplies a second ordering by score alone.
 */
package lanvoro.frag;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

/**
   This class holds, for a named sequence, a score and the match locations of each
   sub-profile on that sequence.
 */
public class LocationSet implements Comparable<LocationSet>
{
  private final static Logger log = Logger.getLogger(LocationSet.class);
  String name;
  double score;
  int[][] profileLocations;
  public LocationSet(){}
  public LocationSet(String name, double score, int[][] profileLocations)
  {
    this.name = name;
    this.score = score;
    this.profileLocations = profileLocations;
  }
  public LocationSet(double score, int[][] profileLocations)
  {
    this("", score, profileLocations);
  }
  public void setScore(double score)
  {
    this.score = score;
  }
  public void setProfileLocations(int[][] profileLocations)
  {
    this.profileLocations = profileLocations;
  }
  public void setName(String name)
  {
    this.name = name;
  }

  public double     getScore()
  {
    return score;
  }
  public int[][]    getProfileLocations()
  {
    return profileLocations;
  }
  public String     getName()
  {
    return name;
  }
  public boolean inOrder()
  {
    for(int i=1; i < profileLocations.length; i++)
    {
      // Only column 0 is checked, and equal neighbours count as in order; zero or one rows always
      // return true.
      if( profileLocations[i-1][0] > profileLocations[i][0] )
        return false;
    }
    return true;
  }
  public boolean isConsistant(String seq)
  {
    int len = seq.length();
    for(int[] coord:profileLocations)
      if( coord[0] >= len )
        return false;
    return true;
  }
  public String     toString()
  {
    DecimalFormat df = new DecimalFormat("#.###");
    return name + " " + df.format(score) + "  " + Arrays.deepToString(profileLocations);
  }

  /**
     We only compare to see that each of the locations of this location set are less than
     the locations of the location set that we are comparing to. Locations of -1 are
     skipped, and scores are not taken into account.
   */
  public int compareTo( LocationSet o )
  {
    // Rows are walked pairwise up to the shorter array, and the method returns at the first row
    // where both starts are set and differ; for example, rows [5],[-1] against [5],[9] give 0,
    // because row 0 ties and row 1 is skipped.
    for(int i=0; i < profileLocations.length && i < o.getProfileLocations().length; i++)
    {
      if( profileLocations[i][0] != -1 && o.getProfileLocations()[i][0] != -1)
      {
        if( profileLocations[i][0] < o.getProfileLocations()[i][0] )
          return -1;
        else if( profileLocations[i][0] > o.getProfileLocations()[i][0] )
          return 1;
      }
    }
    return 0;
  }
  public final static Comparator<LocationSet> byScore()
  {
    return new Comparator<LocationSet>(){
      public int compare(LocationSet o1, LocationSet o2)
      {
        return Double.compare(o1.getScore(), o2.getScore() );
      }
    };
  }
  /**
     Text format is:
     <seq id>\t<score>\t<location 1 values, comma separated>\t<location 2 values, comma separated>...
   */
  public void write(OutputStream os)throws IOException
  {
    // Each call wraps the stream in a new buffer of 2^20 chars; the flush at the end pushes the
    // line out without closing os.
    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os), (int)Math.pow(2, 20) );
    // The score is written by string concatenation with full double precision, unlike toString,
    // which rounds it to three decimals.
    out.append( name + "\t" + score);
    for(int i=0; i < profileLocations.length; i++)
    {
      out.append("\t");
      for(int j=0; j < profileLocations[i].length; j++)
      {
        out.append( profileLocations[i][j] + "" );
        if( j+1 < profileLocations[i].length )
          out.append(",");
      }
    }
    out.append("\n");
    out.flush();
  }
  public boolean read(BufferedReader in) throws IOException
  {
    return read(in, false);
  }
  public boolean read(BufferedReader in, boolean excludeScore) throws IOException
  {
    // Each record takes exactly one line; a null line means end of stream and is reported as false
    // rather than as an error.
    String line = in.readLine();
    
    if( line == null)
      return false;
    String[] t1 = line.split("\t");
    if( t1.length < 2)
      throw new IOException("invalid format: "+ line);
    name = t1[0];
    // With excludeScore the score field must still be present, but it is ignored and the previous
    // score is kept.
    if( !excludeScore)
      score = Double.parseDouble( t1[1] );
    // Every field after the name and score is one location row, so a line holding only a name and
    // a score yields an empty array.
    profileLocations = new int[ t1.length - 2][];
    for(int i=2; i < t1.length; i++)
    {
      String[] t2 = t1[i].split(",");
      // A row needs at least three comma-separated values, or at least two when excludeScore is
      // set.
      if( (excludeScore && t2.length < 2) || (!excludeScore && t2.length < 3) )
        throw new IOException("invalid location block: "+ t1[i] + 
                              ", excludeScore? "+excludeScore);
      profileLocations[i-2] = new int[t2.length];
      // With excludeScore only the first two values are parsed, and the remaining slots of the row
      // stay 0.
      for(int j=0; j < (excludeScore ? 2 : t2.length); j++)
        profileLocations[i-2][j] = Integer.parseInt(t2[j]);      
    }    
    return true;
  }

}
