/*
 * Reads and writes a profile HMM in a HMMER 2 style text layout, and keeps its parameters in
 * HmmerModel distributions. read scans keyed lines (LENG, XT, NULT, NULE, HMM, //) and turns each
 * integer score into a probability with scoreToProb. Emission rows are scaled by the null emission
 * probability of the same symbol. write prints the same layout back out through probToScore.
 * parseDistro and distroToString are the shared steps from tokens to a distribution and from a
 * distribution to text, and '*' stands for probability zero in both directions.
 */
package lanvoro.frag.models;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;

import lanvoro.frag.FragUtils;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.UniVarCPT;
import lanvoro.libbn.sufficientStats.SufficientStatistics;

import org.apache.log4j.Logger;

public class HmmerIO {

  private final static Logger log = Logger.getLogger(HmmerIO.class);


  static final int alphabetLength = 20; // TODO rename this and move to HmmerModel

  /**
   * Sizes the per-node arrays for numPositions nodes. Transition and insert arrays have one entry
   * fewer because the last node has no outgoing m/i/d transitions. bTrans gets numPositions+1
   * values: index i is b->m into node i, and the extra index numPositions holds b->d.
   */
  private static void init(HmmerModel hm, int numPositions){
    hm.numPositions = numPositions;

    hm.matchObs = new Distribution[numPositions];
    hm.matchTrans = new Distribution[numPositions-1];
    hm.matchToEndTrans = new double[numPositions];
    hm.insertObs = new Distribution[numPositions-1];
    hm.insertTrans = new Distribution[numPositions-1];
    hm.deleteTrans = new Distribution[numPositions-1];
    hm.bTrans = new UniVarCPT(numPositions + 1,0);
  }
  
  public static HmmerModel read(InputStream is) throws IOException{
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    String line;
    HmmerModel hm = new HmmerModel();

    try{

      // LENG must come before the HMM block, because init and bSS are created there; without it
      // bSS and hm.bTrans stay null.
      int numPositions = -1;
      String[] tokens;
      SufficientStatistics bSS = null;

      line = br.readLine(); // read first line which is useless

      // look for all major keys
      while( (line = br.readLine()) != null){
        if( line.startsWith("LENG")){
          numPositions = Integer.parseInt(line.split("\\s+")[1]);
          init(hm, numPositions);
          bSS = hm.bTrans.getNewSS();
        }
        if( line.startsWith("XT")){
          tokens = line.split("\\s+");
          hm.nTrans = parseDistro(tokens,1,2);
          hm.eTrans = parseDistro(tokens,3,2);
          hm.cTrans = parseDistro(tokens,5,2);
          hm.jTrans = parseDistro(tokens,7,2);
        }else if( line.startsWith("NULT")){
          hm.nullTrans = parseDistro( line,1,2);
        }else if( line.startsWith("NULE")){
          // NULE is read against a uniform base of 1 and must precede the HMM block; otherwise
          // nullObs is still null and every emission score is read against 1.
          hm.nullObs = parseDistro( line,1,alphabetLength, new UniVarCPT(alphabetLength));
        }else if( line.startsWith("HMM")){
          br.readLine(); // skip the transition column labels
          line = br.readLine(); // read final line for b-->m trans
          tokens = line.trim().split("\\s+");

          double matchProb = parseToken(tokens[0]);
          double deleteProb = parseToken(tokens[2]);
          // Only the m->m and m->d columns of the begin line are used, and b->d is stored as their
          // share. For example, scores 0 and "*" give probabilities 1 and 0, so the b->d value is
          // 0/(1+0) = 0.
          bSS.addValue( numPositions, deleteProb / (matchProb + deleteProb) );

          // Each node spans three lines: match emissions, insert emissions, then a transition line
          // whose first token is a dash, so the transition values start at token 1.
          for(int i= 0; i < numPositions; i++){
            line = br.readLine().trim();
            hm.matchObs[i] = parseDistro( line,1,alphabetLength,hm.nullObs);

            line = br.readLine().trim();
            // The last node's insert line is read to keep the reader in step, but it is not
            // stored.
            if( i < numPositions - 1)
              hm.insertObs[i] = parseDistro( line,1,alphabetLength,hm.nullObs);

            tokens = br.readLine().trim().split("\\s+");
            // Transition tokens 1-3 are m->m, m->i, m->d; 4-5 are i->m, i->i; 6-7 are d->m, d->d.
            // The last node skips them, but tokens 8 (b->m) and 9 (m->e) are still read for every
            // node.
            if( i < numPositions - 1){
              hm.matchTrans[i] = parseDistro( tokens,1,3);
              hm.insertTrans[i] = parseDistro( tokens,4,2);
              hm.deleteTrans[i] = parseDistro( tokens,6,2);
            }
            // the node index is used as the parent value of the b->m transition
            bSS.addValue(i,parseToken(tokens[8]));
            hm.matchToEndTrans[i] = parseToken(tokens[9]);
          }
        }else if( line.startsWith("//")){ // end of model
          break;
        }
      }
      // The b->m entries are gathered for all nodes before the statistics are set in one step.
      hm.bTrans.setSufficientStats(bSS);
    }catch(IOException e){
      // On a read failure the reader, and with it the stream, is closed, and the error is rethrown
      // as a new IOException that keeps the original as its cause.
      if( br != null)
        br.close();
      IOException wrapped = new IOException();
      wrapped.initCause(e);
      throw wrapped;
    }

    return hm;
  }

  public static void write(HmmerModel hm, OutputStream os) throws IOException{
    write(hm,os,null);
  }
  /**
   * accession, when not null, adds an ACC line after NAME; write(hm, os) passes null, so that form
   * has no ACC line.
   */
  public static void write(HmmerModel hm, OutputStream os, String accession) throws IOException{

    PrintWriter pw = new PrintWriter(os);

    pw.println("HMMER2.0 [2.3.1]");
    pw.println("NAME  no name");
    if( accession != null)
      pw.println("ACC  " + accession);
    pw.println("LENG  " + hm.numPositions );
    pw.println("ALPH  Amino");

    pw.print("XT    ");
    pw.print(distroToString(hm.nTrans,2) + " ");
    pw.print(distroToString(hm.eTrans,2) + " ");
    pw.print(distroToString(hm.cTrans,2) + " ");
    pw.print(distroToString(hm.jTrans,2));
    pw.println();

    pw.print("NULT  ");
    pw.println(distroToString(hm.nullTrans,2));

    pw.print("NULE  ");
    pw.println(distroToString(hm.nullObs,alphabetLength,new UniVarCPT(alphabetLength)));

    pw.println("HMM        A      C      D      E      F      G      H      I      K      L      M      N      P      Q      R      S      T      V      W      Y");
    pw.println("         m->m   m->i   m->d   i->m   i->i   d->m   d->d   b->m   m->e");

    // The begin line is rebuilt from the single stored b->d value: 1-bd goes in the m->m column,
    // '*' in m->i, and bd in m->d. This mirrors how read derived bd.
    double bd = hm.bTrans.getProbability(hm.numPositions);
    pw.println(probToScore(1-bd,1.0) +" * " +probToScore(bd,1.0));
    for(int i=0; i < hm.numPositions; i++){
      // Node numbers in the text start at 1, while the arrays start at 0.
      pw.println( (i+1) +"  "+  distroToString(hm.matchObs[i],alphabetLength,hm.nullObs));

      // The last node has no insert emissions or inner transitions, so rows of '*' hold its
      // columns and keep the column count that read expects.
      if( i < hm.numPositions -1)
        pw.println("-  " + distroToString(hm.insertObs[i],alphabetLength,hm.nullObs));
      else
        pw.println("-      *      *      *      *      *      *      *      *      *      *      *      *      *      *      *      *      *      *      *      *");

      if( i < hm.numPositions -1){
        pw.print("- " + distroToString(hm.matchTrans[i],3));
        pw.print(" " + distroToString(hm.insertTrans[i],2));
        pw.print(" " + distroToString(hm.deleteTrans[i],2));
      }else
        pw.print("-      *      *      *      *      *      *      *");

      pw.print(" "+probToScore(hm.bTrans.getProbability(i),1.0));
      pw.print(" "+probToScore(hm.matchToEndTrans[i],1.0));
      pw.println();
    }
    pw.println("//");
    // Closing the PrintWriter flushes the output and also closes the caller's stream.
    pw.close();
  }
  
  private static Distribution parseDistro(String line,int start,int length) throws IOException{
    return parseDistro(line.split("\\s+"), start, length);
  }
  private static Distribution parseDistro(String line,int start,int length,Distribution alternateDistro) throws IOException{
    return parseDistro(line.split("\\s+"), start, length, alternateDistro);
  }
  private static Distribution parseDistro(String[] tokens,int start,int length) throws IOException{
    return parseDistro(tokens,start,length,null);
  }
  /**
   * Each value is divided back into a probability by its alternate distribution at the same index,
   * or by 1 when alternateDistro is null. Token i is stored at index i-start.
   */
  private static Distribution parseDistro(String[] tokens,int start,int length,Distribution alternateDistro) throws IOException{
    Distribution distro = new UniVarCPT(length,0);
    SufficientStatistics ss = distro.getNewSS();

    // Example: the XT call with start 7 and length 2 needs at least 9 tokens (the key plus 8
    // values); fewer throws before any parsing.
    if( start + length > tokens.length){
      log.debug("start: "+start+", length: "+length+", tokens: "+Arrays.toString(tokens));
      throw new IOException("wrong number of tokens found, "+length+" needed, but only "+(tokens.length - start)+" found");
    }
    try{
      for(int i = start; i< start +length; i++){
        double altProb = 1;
        if(alternateDistro != null)
          altProb = alternateDistro.getProbability(i-start);
         ss.addValue(i-start, parseToken(tokens[i],altProb) );
      }
    }catch(NumberFormatException e){
      IOException ioe = new IOException("bad number given");
      ioe.initCause(e);
      throw ioe;
    }
    distro.setSufficientStats(ss);
    return distro;
  }
  private final static double parseToken(String string){
    return parseToken(string, 1.0);
  }
  /**
   * parse '*' as 0, and a number like 3529 as an actual probability
   */
  private final static double parseToken(String string,double nullProb){
    // '*' gives 0 whatever nullProb is, so a zero entry stays zero after scaling.
    if( string.equals("*"))
      return 0; // this is wrong, but we have no value
    return scoreToProb(Integer.parseInt(string), nullProb);
  }
  /**
   * Example: a score of 1000 with a null probability of 0.05 gives 0.05 * 2^1 = 0.1; a score of 0
   * gives back the null probability itself.
   */
  private final static double scoreToProb(int sc, double nullProb){
   // p = (p1/p2) * 2^(s/1000)
    return nullProb * Math.pow(2,sc/1000.0);
  }
  /**
   * return a string that represents <em>p</em> is a log2 score
   */
  private final static String probToScore(double p,double nullProb){
    // This pairs with parseToken, so a probability read from '*' is written as '*' again.
    if( p == 0){// zero prob. is encoded as *
      return "*";
    }
    // The ratio to the null probability goes through FragUtils.log2 and is scaled by 1000 and
    // rounded, the reverse of scoreToProb, then right-aligned to width 6 to match the column
    // headers.
    int value =  Math.round( ((float)FragUtils.log2(p / nullProb)) * 1000);
    return String.format("%6d",value);
  }
  /**
   * print <em>distro</em> as a space-separated table of log2 values
   */
  private final static String distroToString(Distribution distro, int length){
    return distroToString(distro,length,null);
  }
    /**
     * Entry i is scored against alternateDistro's probability at i, so emission rows are written
     * relative to the null emissions, just as read parsed them.
     */
    private final static String distroToString(Distribution distro, int length, Distribution alternateDistro){
    StringBuilder sb = new StringBuilder();

    for(int i = 0; i < length; i++){
      double altProb = 1;
      if(alternateDistro != null)
        altProb = alternateDistro.getProbability(i);
      sb.append( probToScore(distro.getProbability(i),altProb));
      if( i+1 < length)
        sb.append(" ");
    }
    return sb.toString();
  }
}
