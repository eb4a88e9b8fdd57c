/*
 * Gathers static helpers around profile HMMs and the sequence regions they match. They load, clone
 * and split Hmm profiles, and read P7Trace state paths into match coordinates. They read and write
 * LocationSet files, plain or gzip, from one result block or many, the latter optionally on a
 * shared thread pool. They render HTML that colors matched regions inside sequences and compute
 * evaluation figures such as false positives, labelled score tables and a score threshold.
 * Location rows are handled throughout as int arrays of start, length and, when present, a third
 * value. The only shared state is the read-only color table and number format.
 */
package lanvoro.frag;

import cern.colt.Timer;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import edu.ucf.cs.hmm.visualizer.Hmm;
import edu.ucf.cs.hmm.visualizer.InvalidFormatException;
import edu.ucf.cs.hmm.visualizer.P7Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lanvoro.common.ArrayAggregates;
import lanvoro.libbn.RandomSource;
import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.distance.Distance;
import lanvoro.microarrayClustering.ConsistantAlphabetIndex;
import lanvoro.microarrayClustering.SequenceData;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.parallel.GlobalThreadPool;

import org.apache.log4j.Logger;
import org.biojava.bio.symbol.AlphabetIndex;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.FundamentalAtomicSymbol;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;

public class FragUtils
{
  private static final Logger log = Logger.getLogger(FragUtils.class);
  /**
   * HTML color names picked by index modulo 14, so any number of profiles or location maps cycles
   * through them without running out.
   */
  public static final String[] colors =
  {
    "blue",
    "aqua",
    "fuchsia",
    "green",
    "lime",
    "maroon",
    "navy",
    "olive",
    "purple",
    "red",
    "silver",
    "teal",
    "yellow",
    "gray"
  };
  /**
   * Formats with at most three decimals, dropping trailing zeros, e.g. 0.12345 prints as 0.123 and
   * 2.5 as 2.5.
   */
  public static final DecimalFormat p3 = new DecimalFormat("#.###");


  public static String[] buildProfileNames(String prefix,int start,int end)
  {
    return buildProfileNames(prefix,"",start,end);
  }
  /**
   * Builds prefix-index+postfix for every index from start to end inclusive, e.g. ("fam", ".hmm",
   * 0, 2) gives fam-0.hmm, fam-1.hmm, fam-2.hmm; end equal to start-1 gives an empty array.
   */
  public static String[] buildProfileNames(
    String prefix,
    String postfix,
    int start,int end)
  {
    String[] names = new String[end-start+1];
    int index = start;
    for(int i=0;i<names.length;i++)
      names[i] = prefix+"-"+(index++)+postfix;
    return names;
  }

  /**
   * Reads each named profile file in order and stops at the first one with a bad format,
   * rethrowing it as an IOException whose cause is the original error so callers deal with a
   * single exception type.
   */
  public static final Hmm[] loadProfiles(String ... names)throws IOException
  {
    Hmm[] profiles = new Hmm[names.length];
    for(int i=0;i<profiles.length;i++)
    {
      try
      {
        profiles[i] = new Hmm();
        profiles[i].read(names[i]);
      }
      catch(InvalidFormatException e)
      {
        log.error("bad format for profile: "+names[i]);
        IOException e2 = new IOException(e.getMessage());
        e2.initCause(e);
        throw e2;
      }
    }
    return profiles;
  }

  /**
   * Counts elements of estimate that are absent from correct; the work is done on a copy so
   * neither argument is changed.
   */
  public static final<T> int  falsePositives(Set<T> correct,Set<T> estimate)
  {
    HashSet<T> clone = new HashSet<T>(estimate);
    clone.removeAll(correct);
    int count = clone.size();
    
    return count;
  }
  /**
   * Swapping the arguments turns the count into the number of correct elements missing from the
   * estimate.
   */
  public static final<T> int falseNegatives(Set<T> correct,Set<T> estimate)
  {
    return  falsePositives(estimate, correct);
  }

  /**
   * Walks the trace and counts the residues emitted by M, I, N, C and J states. start and end are
   * the counts seen at B and E. Returns {start-1, end-start, score*1000 truncated}, e.g. a score
   * of 12.3456 gives 12345. With no B state, start stays -1 and the first element is -2. The
   * first N and the first state of each J loop emit no residue: start-1 makes up for the N, and
   * the first J is not counted.
   */
  public static final int[] getMatchCoords(P7Trace tr)
  {
    // pos counts residues consumed so far; start and end stay -1 when the trace has no B or E
    // state.
    int start = -1,end = -1,pos=0;
    for(int i=0;i<tr.statetype.length;i++)
    {
      switch(tr.statetype[i])
      {
        case 6: // B
          start = pos;
          break;
        case 7: // E
          end = pos;
          break; 
        case 1: // M
        case 3: // I
        case 5: // N
        case 8: // C
          pos++;
          break;
        case 10: // J
          if(tr.statetype[i-1] == 10)
            pos++;
          break;

      }
    }
    return new int[]{start-1,end-start,(int)(tr.score * 1000.0)};
  }
  /**
   * Produces two lines, the pos value of every trace step and then one letter per state code, so
   * the path can be read against positions; unrecognised codes add no letter but still get
   * padding.
   */
  public static final String dumpStatePath(P7Trace tr)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("score: "+tr.score);
    sb.append("\n");
    for(int i=0;i<tr.statetype.length;i++)
      sb.append(tr.pos[i]+" ");
    sb.append("\n");
    // Padding is one space for pos below 3 and otherwise grows with the digit count, e.g. pos 9
    // gets one space and pos 10 two.
    for(int i=0;i<tr.statetype.length;i++)
    {
      switch(tr.statetype[i])
      {
        case 9:
          sb.append("T");
          break;
        case 2:
          sb.append("D");
          break;
        case 6:
          sb.append("B");
          break;
        case 4:
          sb.append("S");
          break;
        case 7:
            sb.append("E");
            break; 
        case 1:
              sb.append("M");
              break;
        case 3:
              sb.append("I");
              break;  
        case 5:
              sb.append("N");
              break;  
        case 8:
              sb.append("C");
              break;  
        case 10:
              sb.append("J");
              break;  

      }
      // pad so each state letter lines up with its position number
      for(int j=0;
          (tr.pos[i] < 3 && j < 1) ||
           j <Math.log10(tr.pos[i]+1);
          j++)
        sb.append(" ");
    }
    return sb.toString();
  }

  /**
   * Builds one HTML table over the cluster's records, looking up each record under the key
   * clusterName-recordKey in every given map. Only maps that hold the key add a row. The first
   * such row carries the title and each later one a blank cell. The map's order among hits picks
   * the color, so the first hit is blue, the second aqua and so on.
   */
  public static String highlightMatches(SequenceData sData,Cluster cluster,Map<String,int[]>... locationSets)
  {
    StringBuilder sb = new StringBuilder();
    int index ,count=0;

    sb.append("<html><table><font size='2'>");
    for(Record rec:cluster)
    {
      String key = rec.getKey().toString();      
      index = sData.indexOf(key);

      SymbolList seq = sData.getSequence(index);
      count = 0;
      for(Map<String,int[]> locations:locationSets)
      {
        int[] position = locations.get(cluster.getName()+"-"+key);
        if(position != null)
        {
          if(count == 0)
            sb.append("<tr>  <td nowrap>"+cluster.getName()+" "+key+" "+index+"</td><td nowrap>");
          else
            sb.append("<tr>  <td nowrap>&nbsp</td><td nowrap>");
          sb.append(colorString(seq.seqString(),position[0],position[1],colors[count%colors.length]));
          sb.append("</td></tr>");
          count++;
        }
      }
    }
    sb.append("</font></table><html>");
    return sb.toString();
  }

  /**
   * Shortcut with no comparison data, so no stats labels are drawn.
   */
  public static String highlightMatchesOverlapped(
    SequenceData sData,
    Cluster cluster,
    Map<String,LocationSet> locations)
  {
    return highlightMatchesOverlapped(sData,cluster,locations,null);
  }
  /**
   * Shortcut for an explicit name order with no comparison data.
   */
  public static String highlightMatchesOverlapped(
    SequenceData sData,
    Cluster cluster,
    Collection<String> names,
    Map<String,LocationSet> locations)
  {
    return highlightMatchesOverlapped(sData,cluster,names,locations,null);
  }
  /**
   * Shortcut that renders every key of locations in the map's iteration order.
   */
  public static String highlightMatchesOverlapped(
    SequenceData sData,
    Cluster cluster,
    Map<String,LocationSet> locations,
    Map<String,LocationSet> otherLocations)
  {
    return highlightMatchesOverlapped(sData,cluster,locations.keySet(), locations,otherLocations);
  }
  /**
   * Renders one table row per name that has a LocationSet. Cluster members come first, then the
   * rest, each group keeping the order of names and dropping duplicates. Each row shows the score,
   * a title in green for members, an optional comparison label and the sequence with every
   * location colored. Overlapping locations are drawn only once, because drawing resumes at the
   * end of what was already colored.
   */
  public static String highlightMatchesOverlapped(
    SequenceData sData,
    Cluster cluster,
    Collection<String> names,
    Map<String,LocationSet> locations,
    Map<String,LocationSet> otherLocations)
  {
    StringBuilder sb = new StringBuilder();
    int index ,count=0,lastPos=0;
    LocationSet ls;
    Set<String> clusterMembers = new LinkedHashSet<String>();
    Set<String> nonMembers = new LinkedHashSet<String>();
    List<String> orderedNames = new ArrayList<String>(names.size());
    
    // Splitting into two insertion-ordered sets rather than sorting keeps the caller's order
    // inside each group.
    for(String name: names)
    {
      if(cluster.contains(name))
        clusterMembers.add(name);
      else
        nonMembers.add(name);
    }
    orderedNames.addAll(clusterMembers);
    orderedNames.addAll(nonMembers);
    
    sb.append("<html><pre><table><font size='2'>");
    for(String name: orderedNames)
    {
      ls = locations.get(name);
      if(ls == null)
        continue;
      // The row is drawn for the set's own name, so a mismatch here still renders the sequence
      // named inside the LocationSet.
      if(!name.equals(ls.getName()))
        log.warn("name mismatch: "+name+" != "+ls.getName());
      //get sequence and location set
      String key = ls.getName();
      index = sData.indexOf(key);
      SymbolList seq = sData.getSequence(index);
      String seqString = seq.seqString();
      boolean thisCluster = clusterMembers.contains(key);

      //sort LocationSet
      Integer[] colorIndex = new Integer[ls.getProfileLocations().length];
      // colorIndex comes back holding, for each sorted row, the row's original index, so each
      // profile keeps the same color however its hits are ordered along the sequence.
      int[][] sortedPositions = sortLocations(ls,colorIndex);

      String title =cluster.getName()+" "+key+" "+index;
      sb.append("<tr>  <td nowrap>");

      //draw first column of table, containing families members and scores
      sb.append(p3.format(ls.getScore())+" ");
      if(thisCluster)
        sb.append("<font color='green'>"+title+"</font>");
      else
        sb.append(title);
      //draw stats column of family members, if supplied
      if(otherLocations != null)
      {
        LocationSet otherLs = otherLocations.get(ls.getName());
        // For members, a positive score is expected. C marks both scores positive, B only this
        // one, W only the other, and FN neither. A score of exactly zero counts as not positive
        // and falls through to FN.
        if(thisCluster && otherLs != null)
        {
          if(ls.getScore() > 0 && otherLs.getScore() > 0)
            sb.append("<font color='blue' >  C </font>");
          else if(ls.getScore() > 0 && otherLs.getScore() < 0)
            sb.append("<font color='aqua' >  B</font>");
          else if(ls.getScore() < 0 && otherLs.getScore() > 0)
            sb.append("<font color='fuchsia' >  W </font>");
          else
            sb.append("<font color='red' >  FN </font>");
        }
        else if(otherLs != null)
        {
          // Non-members mirror the member case with negative scores expected, ending in FP; a zero
          // score again falls through to the last branch.
          if(ls.getScore() < 0 && otherLs.getScore() < 0)
            sb.append("<font color='blue' >  C </font>");
          else if(ls.getScore() < 0 && otherLs.getScore() > 0)
            sb.append("<font color='aqua' >  B</font>");
          else if(ls.getScore() > 0 && otherLs.getScore() < 0)
            sb.append("<font color='fuchsia' >  W </font>");
          else
            sb.append("<font color='red' >  FP </font>");
        }
      }
      sb.append("</td><td nowrap>");
      //highlight sequence
      count = -1;
      lastPos = 0;
      // Worked case on a 20-letter sequence with rows {2,5} then {4,3}. The first appends letters
      // 0-1 plain, colors 2-6 and sets lastPos to 7. The second starts before lastPos, so it adds
      // no plain text, and t and lastPos both stay 7, giving an empty colored span.
      for(int[] position:sortedPositions)
      {
        count++;
        if(position != null)
        {
          if(lastPos > seqString.length() ||
             position[0] > seqString.length())
          {
            log.warn("position: "+Arrays.toString(position)+" lastPos: "+lastPos+", string length: "+seqString.length());
          }
          if(position[0] > lastPos)
            sb.append(seqString.substring(lastPos,position[0]));
          sb.append("<font color='"+colors[colorIndex[count]%colors.length]+"'>");
          int t = Math.max(lastPos,position[0]);
          // The end is clipped to the sequence length, and lastPos never moves backwards, so a
          // region inside an earlier one adds nothing.
          lastPos = Math.max(lastPos,Math.min(seqString.length(),position[0]+position[1]));
          // A positive third value marks the region for upper case, so flagged hits stand out in
          // the same color.
          if(position.length > 2 && position[2] > 0)
            sb.append(seqString.substring(t,lastPos).toUpperCase());
          else
            sb.append(seqString.substring(t,lastPos));
          sb.append("</font>");
        }
      }
      // Whatever follows the last region is appended uncolored.
      if(lastPos < seqString.length())
        sb.append(seqString.substring(lastPos));
    }
    sb.append("</td></tr>");
    sb.append("</font></table></pre><html>");
    return sb.toString();
  }
  /**
   * Splits on every hyphen, e.g. fam-3 gives fam and 3.
   */
  public static final String[] parseName(String name)
  {
    return name.split("-");
  }
  /**
   * Returns a copy of the location rows sorted by start and fills colorIndex with the matching
   * original row numbers. Both sorts use the same key and Arrays.sort on objects is stable, so
   * colorIndex[k] is the original position of row k. Rows that are null or start at -1 compare
   * equal to everything. Only the outer array is copied, so the rows themselves are shared with
   * ls.
   */
  public static final int[][] sortLocations(LocationSet ls,Integer[] colorIndex)
  {
    final int[][] sortedLocations = ls.getProfileLocations().clone();

    for(int i=0;i<colorIndex.length;i++)
      colorIndex[i] = i;
    Arrays.sort(colorIndex,new Comparator<Integer>(){    
      public int compare(Integer a, Integer b)
      {
        int[] a1 = sortedLocations[a];
        int[] a2= sortedLocations[b];
        if(a1 == null || a2 == null || a1[0] == -1 || a2[0] == -1)
          return 0;
        else
          return new Integer(a1[0]).compareTo(new Integer(a2[0]));
      }
    });
    Arrays.sort(sortedLocations,new Comparator<int[]>(){
      public int compare(int[] a1,int[] a2)
      {
        if(a1 == null || a2 == null || a1[0] == -1 || a2[0] == -1)
          return 0;
        else
          return new Integer(a1[0]).compareTo(new Integer(a2[0]));
      }
    });
    return sortedLocations;
  }
  /**
   * Walks rows that carry a positive third value in sorted order. It returns true when such a row
   * came from a lower original index than the previous flagged row, meaning the flagged hits
   * appear in a different order along the sequence than in the profile.
   */
  private static final boolean important(int[][] sortedPositions,Integer[] reOrdering)
  {
    int prevHit = -1;
    for(int i=0;i<sortedPositions.length;i++)
    {
      if(sortedPositions[i] != null &&
         sortedPositions[i].length > 2 && sortedPositions[i][2] > 0)
      {
        if(prevHit != -1 && reOrdering[prevHit] > reOrdering[i])
          return true;
        prevHit = i;
      }        
    }
    return false;
  }
  /**
   * True when the permutation has any descent, e.g. {0,2,1} is out of order and {0,1,2} is not.
   */
  private static final boolean outOfOrder(Integer[] reOrdering)
  {
    for(int i=1;i<reOrdering.length;i++)
    {
      if(reOrdering[i] < reOrdering[i-1])
        return true;
    }
    return false;
  }
  /**
   * A negative start returns the string untouched; otherwise the region's end is clipped to the
   * string. Example: "ABCDEFG", start 2, length 3 and red give AB, then CDE wrapped in a red font
   * tag, then FG.
   */
  public static final String colorString(String string,int start,int length,String color)
  {
    StringBuilder sb = new StringBuilder();
      if(start < 0)
        sb.append(string);
      else
      {
        if(start > 0)
          sb.append(string.substring(0,start));
        sb.append("<font color='"+color+"'>");
        sb.append(string.substring(start,(start+length<=string.length() ?start+length :string.length())));
        sb.append("</font>");
        if(start+length < string.length())
          sb.append(string.substring(start+length,string.length()));
      }
    return sb.toString();
  }

  /**
   * Writes data to prefix-clusterName.html, replacing any existing file. Write and close failures
   * are only logged, so callers get no signal that the file is missing.
   */
  public static final void writePerClusterData(String prefix,Cluster cluster,String data)
  {
    BufferedWriter bw = null;
    try
    {
      File file  =new File(prefix+"-"+cluster.getName()+".html");
      bw = new BufferedWriter(new FileWriter(file));
      bw.write(data);
    }
    catch(IOException e)
    {
      log.error("could not write comparisions: "+e);
    }
    finally
    {
      if(bw != null)
      {
        try
        {
          bw.close();
        }
        catch (IOException e)
        {
          log.error("could not close file: "+e); 
        }
      }
    }
  }

  public static int[][] createObservations(
    FiniteAlphabet alphabet,
    String ... sequence)
  {
    return createObservations(new ConsistantAlphabetIndex(alphabet),sequence);
  }
  /**
   * Maps every character of every sequence to its index in alphaIndex, one row per sequence. If a
   * symbol is rejected, the loop stops there: the current row is left partly filled and later rows
   * stay null.
   */
  public static int[][] createObservations(
    AlphabetIndex alphaIndex,
    String ... sequence)
  {
    int[][] observations = new int[sequence.length][];
    try
    {
      for(int i=0;i<sequence.length;i++)
      {
        observations[i] = new int[sequence[i].length()];
        for(int j=1;j<=observations[i].length;j++)
        {
          observations[i][j-1] = alphaIndex.indexForSymbol(
                    new FundamentalAtomicSymbol(sequence[i].charAt(j-1)+"",null));
        }
      }
    }
    catch(IllegalSymbolException e)
    {
      log.error("bad symbol: "+e);
    }
    return observations;
  }


  /**
   * Copies a profile by writing it to text and reading that text into a new Hmm, so the copy
   * shares nothing with the source; any failure is logged and null is returned.
   */
  public static Hmm clone(Hmm profile)
  {
    try
    {
      StringWriter sw = new StringWriter();
      profile.write(sw);
      StringReader sr = new StringReader(sw.toString());
      Hmm clone = new Hmm();
      clone.read(new BufferedReader(sr));
      return clone;
    }
    catch(InvalidFormatException e)
    {
      log.error("bad format: "+e,e);
    }
    catch(IOException e)
    {
      log.error("failed to clone: "+e,e);
    }
    return null;
  }

  
  /**
   * Natural log divided by ln 2, e.g. log2(8) is 3 up to rounding.
   */
  public static final double log2(double d)
  {
    return Math.log(d)/Math.log(2);
  }

  /**
   * Wraps each int[] as a one-row LocationSet with score negative infinity and no name passed,
   * keeping the original keys.
   */
  public static final Map<String,LocationSet> convertLocations(Map<String,int[]> input)
  {
    Map<String,LocationSet> output = new HashMap<String,LocationSet>();
    for(Map.Entry<String,int[]> entry:input.entrySet())
    {
      output.put(entry.getKey(),
                 new LocationSet(Double.NEGATIVE_INFINITY,new int[][]
                                 {entry.getValue()}));
    }
    return output;
  }

  /**
   * Parses tab-separated lines of the form name, score, then comma-separated coordinate rows. The
   * key is the first token up to its first hyphen, and the first line for a key wins. Non-integer
   * coordinates are scaled by 1000 and truncated, e.g. seq1-x, 2.5, 10,20 and 30,1.5 gives key
   * seq1, score 2.5 and rows {10,20} and {30,1500}. Any parse error stops reading and returns what
   * was read so far.
   */
  public static Map<String, LocationSet> readLocations(File file)
  {
    Map<String, LocationSet> locations = new HashMap<String, LocationSet>();
    int[][] coords;
    double score;
    String key="";
    String[] tokens= null,t2;
    try
    {
      Scanner scanner = new Scanner(file);
      while(scanner.hasNextLine())
      {
        tokens = scanner.nextLine().split("\t");
        
        t2 = tokens[0].split("-");
        key = t2[0];
        score = Double.parseDouble(tokens[1]);
        coords = new int[tokens.length-2][];
        
        for(int i=2;i<tokens.length;i++)
        {
          t2 = tokens[i].split(",");
          coords[i-2] = new int[t2.length];
          for(int j=0;j<coords[i-2].length;j++)
          {
            try{
              coords[i-2][j] = Integer.parseInt(t2[j]);
            }
            catch(NumberFormatException e)
            {
              // fractional values are stored scaled by 1000
              coords[i-2][j] = (int)(Double.parseDouble(t2[j])*1000);
            }
          }
        }
        if(!locations.containsKey(key))
          locations.put(key,new LocationSet(key, score, coords));
      }
    }
    catch(IOException e)
    {
      log.error(" error reading real locations: "+e,e);
    }
    catch(Exception e)
    {
      log.error("error on line: \n"+Arrays.toString(tokens)+"\n coord length: "+ ((tokens.length-2)/2) +"  "+e,e);
    }
    return locations;
  }


  /**
   * Reads with every LocationSet accepted.
   */
  public static Map<String,LocationSet> readLocations2(File file,boolean excludeScore)
  {
    return readLocations2(file,excludeScore,new LocationFilter(){
      public final boolean accept(LocationSet ls)
      { return true; }});
  }
  /**
   * Reads scores as well and accepts every LocationSet.
   */
  public static Map<String,LocationSet> readLocations2(File file)
  {
    return readLocations2(file,false,new LocationFilter(){
      public final boolean accept(LocationSet ls)
      { return true; }});
  }
  /**
   * Opens the file through gzip when its name ends in .gz and reads LocationSet records until read
   * reports no more. Sets the filter accepts are stored by name, so a later record with the same
   * name replaces an earlier one. An IOException is logged and the sets read so far are returned.
   */
  public static Map<String,LocationSet> readLocations2(File file, boolean excludeScore,LocationFilter locFilter)
  {
    Map<String,LocationSet> locations = new HashMap<String,LocationSet>();
    int bufferSize = 1024 * 1024 * 32;
    BufferedReader in = null;

    try
    {
      if(file.getName().endsWith(".gz"))
      {
        in = new BufferedReader(
                new InputStreamReader(
                  new GZIPInputStream(
                    new FileInputStream(file))));
      }
      else
        in = new BufferedReader(new FileReader(file));
      while(true)
      {
        LocationSet ls = new LocationSet();
        if(ls.read(in,excludeScore))
        {
          if(locFilter.accept(ls))
            locations.put(ls.getName(), ls);
        }
        else
          break;
      }
    }
    catch(IOException e)
    {
      log.error("could not read locations: "+e+" filename: "+file,e);
    }
    finally
    {
      try
      {
        if(in != null)
        in.close();
      }
      catch(IOException e)
      {
        log.error("failed to close stream for "+file+": "+e,e);
      }
    }
    return locations;
  }

  public static interface LocationFilter
  {
    boolean accept(LocationSet ls);
  }

  /**
   * One block reads locations/<family>-.locations.gz, as --score writes it. Otherwise block i is read from
   * b<i>/locations/<family>-b<i>.locations.gz, e.g. b0/locations/fam-b0.locations.gz. Later blocks
   * overwrite keys from earlier ones.
   */
  public static Map<String,LocationSet> readAllLocations(File resultDir,String familyName,int numBlocks,boolean excludeScore,LocationFilter locFilter)
  {
    if(numBlocks == 1)
      return readLocations2(new File(resultDir,"locations/"+familyName+"-.locations.gz"),excludeScore,locFilter);
    else
    {
      Map<String,LocationSet> allLocations = new HashMap<String,LocationSet>();
      Map<String,LocationSet> temp;

      for(int i=0;i<numBlocks;i++)
      {
        temp = readLocations2(new File(resultDir,
                                      "b"+i+"/locations/"+
                                      familyName+"-b"+i+".locations.gz"),excludeScore,locFilter);
        if(temp != null)
          allLocations.putAll(temp);

      }
      return allLocations;
    }
  }
  /**
   * Same paths and merge rule as readAllLocations, but each block is read as a separate job on the
   * global pool. invokeAll waits for every job, and results are merged in block order, so later
   * blocks still win on duplicate keys. Unlike the sequential version, it returns null when the
   * wait is interrupted or any job fails.
   */
  public static Map<String,LocationSet> readAllLocationsP(final File resultDir,final String familyName,int numBlocks,final boolean excludeScore,final LocationFilter locFilter)
  {
    if(numBlocks == 1)
      return readLocations2(new File(resultDir,"locations/"+familyName+"-.locations.gz"),excludeScore,locFilter);
    else
    {
      Map<String,LocationSet> allLocations = new HashMap<String,LocationSet>();
      Collection<Callable<Map<String,LocationSet>>> jobs = new LinkedList<Callable<Map<String,LocationSet>>>();

      for(int i=0;i<numBlocks;i++)
      {
        final int block = i;
        jobs.add(new Callable<Map<String,LocationSet>>(){
          public Map<String,LocationSet> call()throws Exception
          {
            return readLocations2(new File(resultDir,
                                      "b"+block+"/locations/"+
                                      familyName+"-b"+block+".locations.gz"),excludeScore,locFilter);
          }});
      }


      try
      {
        List<Future<Map<String,LocationSet>>> results = GlobalThreadPool.getPool().invokeAll(jobs);
        for(Future<Map<String,LocationSet>> result:results)
        {
          if(result.get() != null)
            allLocations.putAll(result.get());
        }
        return allLocations;
      }
      catch (InterruptedException e)
      {
        log.error("jobs interrupted: "+e,e);
      }
      catch (ExecutionException e)
      {
        log.error("execution error: "+e,e);
      }
      return null;
    }
  }
  /**
   * Writes each set through its own write method to an uncompressed file and logs the elapsed
   * time.
   */
  public static final void writeLocations_old(Collection<LocationSet> locations,String filename)throws IOException
  {
    Timer time = new Timer();
    LocationSet ls;
    time.start();
    OutputStream out = new FileOutputStream(filename);

    for(Iterator<LocationSet> it=locations.iterator();it.hasNext();)
    {
      ls = it.next();
      ls.write(out);
    }
    log.debug("done writing at "+time);
    out.close();
  }
  /**
   * Writes filename.gz with one line per set: name, tab, score, then a tab before each coordinate
   * row with its values joined by commas. Once decompressed, this is the line layout readLocations
   * parses.
   */
  public static final void writeLocations(Collection<LocationSet> locations,String filename)throws IOException
  {
    BufferedWriter out = null;
    try
    {
      out = new BufferedWriter(new OutputStreamWriter(
              new GZIPOutputStream(
                new FileOutputStream(filename+".gz"))));

      for(LocationSet ls:locations)
      {
        int[][] profileLocations = ls.getProfileLocations();
        out.append(ls.getName()+"\t"+ls.getScore());
        for(int i=0;i<profileLocations.length;i++)
        {
          out.append("\t");
          for(int j=0;j<profileLocations[i].length;j++)
          {
            out.append(profileLocations[i][j]+"");
            if(j+1 < profileLocations[i].length)
              out.append(",");
          }
        }
        out.append("\n");
      }
    }
    finally
    {
      if(out != null)
        out.close();
    }
  }

  /**
   * Averages the distance over the names present in both maps, skipping any entry whose value is
   * null. With no common names the division is 0/0, which gives NaN.
   */
  public static final double locationSetsDistance(Map<String,LocationSet> l1,Map<String,LocationSet> l2,Distance<LocationSet> d)
  {
    double dist = 0;
    LocationSet loc1,loc2;
    Set<String> commonKeys = new HashSet<String>(l1.keySet());
    commonKeys.retainAll(l2.keySet());
    log.debug("num common: "+commonKeys.size());

    for(String key:commonKeys)
    {
      loc1 = l1.get(key);
      loc2 = l2.get(key);

      if(loc1 == null || loc2 == null )
        log.warn("no value for key in l1 or l2: "+loc1+"  "+loc2);
      else
      {
        //compute pair-wise distance for this sequence.
        dist += d.distance(loc1,loc2);
      }
    }
    
    return dist/commonKeys.size();
  }

  /**
   * Produces one row per scored sequence, in the map's iteration order: 1 or 0 for membership in
   * the family, then the score.
   */
  public static final double[][] classifySequences(Cluster family,Map<String,LocationSet> scores)
  {
    double[][] classifications = new double[scores.size()][2];
    int membersFound = 0;
    int i = 0;
    for(Map.Entry<String,LocationSet> entry:scores.entrySet())
    {
      classifications[i][0] = family.contains(entry.getKey()) ? 1 : 0;
      if(classifications[i][0] == 1) membersFound++;
      classifications[i][1] = entry.getValue().getScore();
      i++;
    }
    return classifications;
  }

  /**
   * Sorts the rows in place by ascending score and returns the same array.
   */
  public static final double[][] sortClassifications(double[][] classifications)
  {
    Arrays.sort(classifications,new Comparator<double[]>()
    {
      public int compare(double[] o1, double[] o2)
      {
        return Double.compare(o1[1], o2[1]);
      }
    });
    return classifications;
  }

  /**
   * Writes file.gz with every row of every array as label, tab, score, the arrays concatenated in
   * argument order.
   */
  public static final void writeClassifcations(File file,double[][] ... classifications)throws IOException
  {
    BufferedWriter bw = null;
    try
    {
      bw = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file.getAbsolutePath()+".gz"))));
      for(double[][] classification:classifications) // for each test
      {
        for(double[] set:classification) // for each sequence tested
          bw.write(set[0]+"\t"+set[1]+"\n");
      }
    }
    finally
    {
      bw.close();
    }
  }
  /**
   * Picks a score cut-off where the sorted score curve bends most sharply. The sorted scores are
   * smoothed over a window of 10, and the smoothed curve's absolute first differences are smoothed
   * again. The absolute second differences are then taken, and the threshold is the smoothed score
   * at the largest second difference among points whose smoothed score is negative.
   */
  public static final double findThreshold(Map<String,LocationSet> locations)
  {
    double sum = 0;
    double[] scores = new double[locations.size()];
    int i=0, width=10;
    for(LocationSet ls:locations.values())
      scores[i++] = ls.getScore();

    Arrays.sort(scores);
    
    double[] smoothedScores = ArrayAggregates.smooth(width, scores);
    double[] avgSlope = new double[smoothedScores.length];

    // The loops start at 1, so the first slope and the first second difference stay 0.
    for(int j=1;j<smoothedScores.length;j++)
    {
      avgSlope[j] = Math.abs(smoothedScores[j-1] - smoothedScores[j]);
    }
    avgSlope = ArrayAggregates.smooth(width, avgSlope);
    log.debug("d1  avg slope: "+Arrays.toString(avgSlope));

    double[] avgSlope2 = new double[avgSlope.length];
    for(int j=1;j<avgSlope.length;j++)
      avgSlope2[j] = Math.abs(avgSlope[j-1]-avgSlope[j]);
    log.debug("d2 avg slope: "+Arrays.toString(avgSlope2));

    //write the slopes and scores to a file for inspection
    try
    {
      // A side file named slopes is written to the working directory on every call; failure to
      // write it is only logged and does not affect the result.
      FileWriter fw = new FileWriter("slopes");
      for(int j=0;j<scores.length;j++)
        fw.write((j < avgSlope.length ? avgSlope[j] : 0)+"\t"+
                 (j < avgSlope2.length ? avgSlope2[j] : 0)+"\t"+
                 (j < scores.length ? scores[j] : 0)+"\t"+
                 (j < smoothedScores.length ? smoothedScores[j] : 0)+"\n");
      fw.close();
    }
    catch(Exception e)
    {
      log.error(e);
    }

    //find index of maximum d2 among negative smoothed scores
    int index = -1;
    double max = Double.NEGATIVE_INFINITY;
    for(int j=0;j<avgSlope2.length;j++)
    {
      if(smoothedScores[j] < 0 && max < avgSlope2[j])
      {
        max = avgSlope2[j];
        index = j;
      }
    }
    log.debug("index="+index);
    // with no negative smoothed score the threshold stays at 0, the top of the searched range
    return index == -1 ? 0 : smoothedScores[index];
  }
  /**
   * Collects sets with a non-negative score in which some kept rows start earlier than the kept
   * row before them, in row order. A row is kept only when its third value is above -1000, so
   * every row must have at least three values.
   */
  public static final Map<String,LocationSet> findSignificantReorderings(Map<String,LocationSet> locations,double threshold)
  {
    Map<String,LocationSet> reorderedLocations = new HashMap<String,LocationSet>();
    for(Map.Entry<String,LocationSet> entry:locations.entrySet())
    {
      LocationSet ls = entry.getValue();
      if(ls.getScore() < 0)
        continue;
      else
      {
        int[][] profileLocations = ls.getProfileLocations();
        int l=0;
        int[][] temp = new int[profileLocations.length][];

        for(int i=0;i<profileLocations.length;i++)
        {
          if(profileLocations[i][2] > -1000)
            temp[l++] = profileLocations[i];
        }
        for(int i=1;i<l;i++)
        {
          if(temp[i-1][0] > temp[i][0])
          {
            reorderedLocations.put(entry.getKey(),entry.getValue());
            break;
          }
        }
      }
    }
    return reorderedLocations;
  }
  /**
   * Maps each letter, after upper-casing, to its position in the fixed letter string, e.g. A is 0,
   * C is 1 and "acd" gives {0,1,2}. Any other character logs an error and returns null.
   */
  public static final int[] createObservation(String s)
  {
    s = s.toUpperCase();
    int[] ints = new int[s.length()];
    for(int i=0;i<ints.length;i++)
    {
      int index = "ACDEFGHIKLMNPQRSTVWYUBZX".indexOf(s.charAt(i));
      if(index < 0)
      {
        log.error("bad char: "+s.charAt(i)+" at "+i);
        return null;
      }
      ints[i] = index;
    }
    return ints;
  }
  /**
   * Treats each region as the closed range start to start+length, so touching counts as overlap,
   * e.g. {0,5} and {5,3} overlap.
   */
  public static final boolean overlaps(int[] a,int[] b)
  {
    int e1 = a[0]+a[1], e2 = b[0]+b[1];
    return (b[0] <= a[0] && a[0] <= e2) ||
           (a[0] <= b[0] && b[0] <= e1);
  }
  /**
   * Tests if two regions overlap, however a fraction, f, of one region must intersect the other.
   */
  public static final boolean overlaps(int[] a,int[] b,double f)
  {
    // Here touching regions do not overlap, since the shared length is 0. Example: {0,10} and
    // {8,10} share 2, which is 0.2 of either, so this holds for f up to 0.2 and fails for 0.3.
    int e1 = a[0]+a[1], e2 = b[0]+b[1];

    int overlap = Math.min(e1, e2) - Math.max(a[0],b[0]);
    if(overlap <= 0)
      return false;
    if((double)overlap / (double)a[1] >= f ||
       (double)overlap / (double)b[1] >= f )
      return true;
    else
      return false;
       
  }
  /**
   * Collects the first tab-separated token of every line; a read error is logged and the names
   * read so far are returned.
   */
  public static final Set<String> readDufs(File file)
  {
    Set<String> dufs = new HashSet<String>();
    try
    {
      BufferedReader br = new BufferedReader(new FileReader(file));
      String line;
      String[] tokens;
      while((line = br.readLine()) != null)
      {
        tokens = line.split("\t");
        if(tokens.length < 1)
        {
          log.error("bad line: "+line);
          continue;
        }
        dufs.add(tokens[0]);
      }
      
    }
    catch(IOException e)
    {
      log.error("coult not read dufs: "+e,e);
    }
    return dufs;
  }
  /**
   * Maps the first tab-separated token of each line to the tokens after it. A later line with the
   * same first token replaces the earlier entry.
   */
  public static final Map<String,String[]> readClans(File file)
  {
    Map<String,String[]> clans = new HashMap<String,String[]>();
    try
    {
      BufferedReader br = new BufferedReader(new FileReader(file));
      String line;
      String[] tokens,members;
      while((line = br.readLine()) != null)
      {
        tokens = line.split("\t");
        if(tokens.length < 1)
        {
          log.error("bad line: "+line);
          continue;
        }
        members= new String[tokens.length-1];
        System.arraycopy(tokens, 1, members, 0, members.length);
        clans.put(tokens[0], members);
      }

    }
    catch(IOException e)
    {
      log.error("coult not read dufs: "+e,e);
    }
    return clans;
  }
  /**
   * Drops only the last extension, e.g. fam.profile gives fam and a.b.c gives a.b; names without a
   * dot are returned as is.
   */
  public static final String familyBase(String s)
  {
    int dotIndex = s.lastIndexOf(".");
    if(dotIndex != -1)
      return s.substring(0, dotIndex);
    else
      return s;
  }
  /**
   * Closes every non-null element even if an earlier one fails, logging each failure with its
   * index.
   */
  public static final void closeAll(Closeable ... c)
  {
    if(c == null)
      return;
    for(int i=0;i<c.length;i++)
    {
      try
      {
        if(c[i] != null)
          c[i].close();
      }
      catch(IOException e)
      {
        log.error("failed to close element "+i+": "+e,e);
      }
    }
  }
  /**
   * Loads files named family-digits.profile into an array indexed by the number in the name. The
   * numbers must run from 0 to the file count minus 1. For example, with fam-0 and fam-2 the
   * second file is rejected because 2 is not below 2, and slot 1 stays null. Any file that fails
   * is logged and leaves its slot null.
   */
  public static final Hmm[] readSubProfiles(File dir,
                                            final String familyName)
  {
    File[] files = dir.listFiles(new FilenameFilter(){
    public boolean accept(File dir, String name)
    {
      return name.matches(familyName+"-\\d+\\.profile");
    }});

    Hmm[] profiles = new Hmm[files.length];
    for(int i=0;i<profiles.length;i++)
    {
      try
      {
        int spid=-1;
        String[] tokens = files[i].getName().split("-");
        // A hyphen in the family name makes the split give more than two parts, so such files are
        // rejected.
        if(tokens.length != 2)
          throw new IOException("malformed filename, must be: <family name>-<sub profile number>.<extention>"+files[i]);
        int dotIndex = tokens[1].lastIndexOf('.');
        if(dotIndex == -1)
          spid = Integer.parseInt(tokens[1]);
        else
          spid = Integer.parseInt(tokens[1].substring(0,dotIndex));
        if(spid >= profiles.length)
          throw new IOException("bad sub profile index: "+spid+", only "+profiles.length+" sub profiles found");
        profiles[spid] = new Hmm();
        profiles[spid].read(files[i].getPath());
      }
      catch(InvalidFormatException e)
      {
        log.error("failed to read file "+files[i],e);
      }
      catch(IOException e)
      {
        log.error("failed to read file "+files[i],e);
      }
    }
    return profiles;
  }
  /**
   * Fills a 20 by 20 matrix row by row from whitespace-separated numbers, one line per row. A line
   * starting with whitespace yields an empty first token, which fails to parse and makes the
   * method return null.
   */
  public static DoubleMatrix2D readBlosumMatrix(File file)
  {
    DoubleMatrix2D matrix = new DenseDoubleMatrix2D(20,20);
    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader(new FileReader(file));
      String line;
      String[] tokens;
      int i=0;
      while((line = reader.readLine()) != null)
      {
        tokens = line.split("\\s+");
        for(int j=0;j<tokens.length;j++)
        {
          matrix.set(i, j, Double.parseDouble(tokens[j]));
        }
        i++;
      }
      log.info("blosum:\n"+matrix);
      return matrix;
    }
    catch(IOException e)
    {
      log.error("io error on file "+file+": "+e,e);
    }
    catch(NumberFormatException e)
    {
      log.error("bad number format in file "+file+": "+e,e);
    }
    finally
    {
      if(reader != null)
      {
        try{
          reader.close();
        }catch(IOException e)
        {
          log.error("failed to close "+file); 
        }
      }
    }
    return null;
  }
  /**
   * Writes one line per cut point with its index, its start and its length, taken as the second
   * value minus the first; e.g. {5,12} at index 0 gives 0, 5, 7. Closing the PrintWriter also
   * closes os.
   */
  public static void writeCutPoints(OutputStream os,int[][] cutPoints)
  {
    PrintWriter w = new PrintWriter(os);
    for(int i=0;i<cutPoints.length;i++)
    {
      w.println(i+"\t"+cutPoints[i][0]+"\t"+(cutPoints[i][1]-cutPoints[i][0]));
    }
    w.close();
  }
  /**
   * Builds a set named random with score 0 and one row per sub-profile. Each start comes from
   * RandomSource.nextInt(350), and each length is the sub-profile length plus one gaussian draw,
   * truncated toward zero.
   */
  public static LocationSet genRandomLocationSet(int[] subProfileLengths)
  {
    LocationSet ls = new LocationSet();
    int[][] positions = new int[subProfileLengths.length][2];
    for(int i=0;i<positions.length;i++)
    {
      positions[i][0] = RandomSource.nextInt(350);
      positions[i][1] = (int)(RandomSource.nextGaussian()+subProfileLengths[i]);
    }
    ls.setName("random");
    ls.setScore(0);
    ls.setProfileLocations(positions);
    return ls;
  }

}
