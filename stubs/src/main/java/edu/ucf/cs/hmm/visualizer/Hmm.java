/*
 * Replacement of the outside profile-HMM library (package edu.ucf.cs.hmm.visualizer), which cannot
 * be had: only what this project calls, written from its callers.
 */
package edu.ucf.cs.hmm.visualizer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A Plan7 profile HMM over the 20 amino acids. Nodes are numbered 1..M; every per-node array has
 * M+1 rows, row 0 unused. Probabilities are kept as such; scores are in bits. Reads HMMER2 and
 * HMMER3 save files and writes HMMER2.
 */
public class Hmm
{
  /** transition columns of t, in the order of the save files */
  public static final int TMM=0, TMI=1, TMD=2, TIM=3, TII=4, TDM=5, TDD=6;
  /** special states of xt, and their two moves */
  static final int XTN=0, XTE=1, XTC=2, XTJ=3, MOVE=0, LOOP=1;
  static final String ALPHABET="ACDEFGHIKLMNPQRSTVWYUBZX";
  static final int K=20;

  public int M;
  public String name, acc, desc, consensus;
  public int nseq;
  /** match and insert emissions, [node][residue] */
  public double[][] mat, ins;
  /** transitions of each node, [node][TMM..TDD] */
  public double[][] t;
  /** entry (B to M_k) and exit (M_k to E) probabilities */
  public double[] begin, end;
  public double[] nullModel;
  /** N, E, C, J moves: [state][MOVE, LOOP] */
  double[][] xt=new double[4][2];
  /** null model: p1 per residue, p2 to end */
  double p1, p2;
  /** first line of the main section: B to M_1 and B to D_1 */
  double bm1, tbd1;

  public void read(String path) throws IOException, InvalidFormatException
  {
    try (BufferedReader br=new BufferedReader(new FileReader(path)))
    {
      read(br);
    }
  }

  public void read(BufferedReader br) throws IOException, InvalidFormatException
  {
    String line=br.readLine();
    if (line == null)
      throw new InvalidFormatException("empty model file");
    name=acc=desc=null;
    nseq=0;
    try
    {
      if (line.startsWith("HMMER2"))
        readHmmer2(br);
      else if (line.startsWith("HMMER3"))
        readHmmer3(br);
      else
        throw new InvalidFormatException("not a HMMER model: "+line);
    }
    catch (NumberFormatException|ArrayIndexOutOfBoundsException e)
    {
      throw new InvalidFormatException("bad model line: "+e.getMessage());
    }
    consensus=computeConsensus();
  }

  /** Reads the header lines up to and including the HMM line; the next line is skipped too. */
  private void readHeader(BufferedReader br) throws IOException, InvalidFormatException
  {
    String line;
    M=-1;
    nullModel=null;
    while (!(line=nextLine(br)).startsWith("HMM "))
    {
      String[] tok=line.trim().split("\\s+");
      String rest=line.length() > 6 ? line.substring(6).trim() : "";
      switch (tok[0])
      {
        case "NAME": name=rest; break;
        case "ACC": acc=rest; break;
        case "DESC": desc=rest; break;
        case "LENG": M=Integer.parseInt(tok[1]); break;
        case "NSEQ": nseq=Integer.parseInt(tok[1]); break;
        case "XT":
          for (int i=0; i < 8; i++)
            xt[i/2][i%2]=prob(tok[i+1], 1);
          break;
        case "NULT":
          p1=prob(tok[1], 1);
          p2=prob(tok[2], 1);
          break;
        case "NULE":
          nullModel=new double[K];
          for (int i=0; i < K; i++)
            nullModel[i]=prob(tok[i+1], 1.0/K);
          break;
        default:
      }
    }
    if (M < 1)
      throw new InvalidFormatException("no LENG line before HMM");
    nextLine(br);
    mat=new double[M+1][K];
    ins=new double[M+1][K];
    t=new double[M+1][7];
    begin=new double[M+1];
    end=new double[M+1];
  }

  private void readHmmer2(BufferedReader br) throws IOException, InvalidFormatException
  {
    xt=new double[4][2];
    readHeader(br);
    if (nullModel == null)
      throw new InvalidFormatException("no NULE line");
    String[] tok=tokens(br);
    bm1=prob(tok[0], 1);
    tbd1=prob(tok[2], 1);
    for (int k=1; k <= M; k++)
    {
      tok=tokens(br);
      if (Integer.parseInt(tok[0]) != k)
        throw new InvalidFormatException("node "+k+" expected, found "+tok[0]);
      for (int x=0; x < K; x++)
        mat[k][x]=prob(tok[x+1], nullModel[x]);
      tok=tokens(br);
      for (int x=0; x < K; x++)
        ins[k][x]=prob(tok[x+1], nullModel[x]);
      tok=tokens(br);
      for (int j=0; j < 7; j++)
        t[k][j]=prob(tok[j+1], 1);
      begin[k]=prob(tok[8], 1);
      end[k]=prob(tok[9], 1);
    }
    if (!nextLine(br).startsWith("//"))
      throw new InvalidFormatException("no // after node "+M);
  }

  /**
   * HMMER3 files hold -ln p and no null model or special states: the null model is taken from the
   * insert emissions of node 0, the model is entered at node 1 and left at node M, and the
   * special states expect sequences of 350 residues.
   */
  private void readHmmer3(BufferedReader br) throws IOException, InvalidFormatException
  {
    readHeader(br);
    String[] tok=tokens(br);
    if (tok[0].equals("COMPO"))
      tok=tokens(br);
    nullModel=new double[K];
    for (int x=0; x < K; x++)
      nullModel[x]=nat(tok[x]);
    tok=tokens(br);
    bm1=begin[1]=nat(tok[0]);
    tbd1=nat(tok[2]);
    for (int k=1; k <= M; k++)
    {
      tok=tokens(br);
      if (Integer.parseInt(tok[0]) != k)
        throw new InvalidFormatException("node "+k+" expected, found "+tok[0]);
      for (int x=0; x < K; x++)
        mat[k][x]=nat(tok[x+1]);
      tok=tokens(br);
      if (k < M)
        for (int x=0; x < K; x++)
          ins[k][x]=nat(tok[x]);
      tok=tokens(br);
      if (k < M)
        for (int j=0; j < 7; j++)
          t[k][j]=nat(tok[j]);
    }
    end[M]=1;
    p1=350.0/351;
    p2=1-p1;
    xt=new double[][] { { 1-p1, p1 }, { 1, 0 }, { 1-p1, p1 }, { 1-p1, p1 } };
    if (!nextLine(br).startsWith("//"))
      throw new InvalidFormatException("no // after node "+M);
  }

  private static String nextLine(BufferedReader br) throws IOException, InvalidFormatException
  {
    String line=br.readLine();
    if (line == null)
      throw new InvalidFormatException("model file ends early");
    return line;
  }

  private static String[] tokens(BufferedReader br) throws IOException, InvalidFormatException
  {
    return nextLine(br).trim().split("\\s+");
  }

  /** A HMMER2 score (1000 x log2 of the odds against <code>nullProb</code>); "*" is 0. */
  private static double prob(String score, double nullProb)
  {
    return score.equals("*") ? 0 : score2Prob(Integer.parseInt(score), nullProb);
  }

  /** A HMMER3 value, -ln p; "*" is 0. */
  private static double nat(String value)
  {
    return value.equals("*") ? 0 : Math.exp(-Double.parseDouble(value));
  }

  public static double score2Prob(int sc, double nullProb)
  {
    return nullProb*Math.pow(2, sc/1000.0);
  }

  private static String score(double p, double nullProb)
  {
    return String.format(" %6s", p == 0 ? "*" : Long.toString(Math.round(1000*log2(p/nullProb))));
  }

  static double log2(double p)
  {
    return p > 0 ? Math.log(p)/Math.log(2) : Double.NEGATIVE_INFINITY;
  }

  public void write(String path) throws IOException
  {
    try (Writer w=new FileWriter(path))
    {
      write(w);
    }
  }

  /** Writes the model as a HMMER2 save file; the caller closes the writer. */
  public void write(Writer writer) throws IOException
  {
    PrintWriter pw=new PrintWriter(writer);
    pw.println("HMMER2.0");
    pw.println("NAME  "+(name == null ? "unnamed" : name));
    if (acc != null)
      pw.println("ACC   "+acc);
    if (desc != null)
      pw.println("DESC  "+desc);
    pw.println("LENG  "+M);
    pw.println("ALPH  Amino");
    pw.println("NSEQ  "+nseq);
    pw.print("XT    ");
    for (int i=0; i < 8; i++)
      pw.print(score(xt[i/2][i%2], 1));
    pw.println();
    pw.println("NULT  "+score(p1, 1)+score(p2, 1));
    pw.print("NULE  ");
    for (int x=0; x < K; x++)
      pw.print(score(nullModel[x], 1.0/K));
    pw.println();
    pw.print("HMM    ");
    for (int x=0; x < K; x++)
      pw.print("      "+ALPHABET.charAt(x));
    pw.println();
    pw.println("          m->m   m->i   m->d   i->m   i->i   d->m   d->d   b->m   m->e");
    pw.println("      "+score(bm1, 1)+"       *"+score(tbd1, 1));
    for (int k=1; k <= M; k++)
    {
      pw.printf("%6d", k);
      for (int x=0; x < K; x++)
        pw.print(score(mat[k][x], nullModel[x]));
      pw.println();
      pw.print("     -");
      for (int x=0; x < K; x++)
        pw.print(score(ins[k][x], nullModel[x]));
      pw.println();
      pw.print("     -");
      for (int j=0; j < 7; j++)
        pw.print(score(t[k][j], 1));
      pw.println(score(begin[k], 1)+score(end[k], 1));
    }
    pw.println("//");
    pw.flush();
  }

  /** Per node the most probable residue, upper case where its probability is at least 0.5. */
  private String computeConsensus()
  {
    StringBuilder sb=new StringBuilder();
    for (int k=1; k <= M; k++)
    {
      int best=0;
      for (int x=1; x < K; x++)
        if (mat[k][x] > mat[k][best])
          best=x;
      char c=ALPHABET.charAt(best);
      sb.append(mat[k][best] >= 0.5 ? c : Character.toLowerCase(c));
    }
    return sb.toString();
  }

  /**
   * Removes match node <code>node</code>; later nodes move down. A new last node leads to the
   * end with all its outgoing mass.
   */
  public void deleteState(int node, HmmCommand cmd)
  {
    mat=remove(mat, node);
    ins=remove(ins, node);
    t=remove(t, node);
    begin=remove(begin, node);
    end=remove(end, node);
    M--;
    if (node > M && M > 0)
    {
      end[M]+=t[M][TMM]+t[M][TMI]+t[M][TMD];
      t[M]=new double[7];
      ins[M]=new double[K];
    }
    consensus=computeConsensus();
  }

  /**
   * Adds a node before or after <code>node</code>, emitting as the null model and with the
   * transitions of its neighbour.
   */
  public void insertState(int node, boolean before, HmmCommand cmd)
  {
    int k=before ? node : node+1;
    int from=Math.min(Math.max(k-1, 1), M);
    mat=insert(mat, k, nullModel.clone());
    ins=insert(ins, k, nullModel.clone());
    t=insert(t, k, t[from].clone());
    begin=insert(begin, k, 0);
    end=insert(end, k, 0);
    M++;
    if (k == M)
    {
      // appended: the old last node now leads into the new one
      t[M-1]=M > 2 ? t[M-2].clone() : new double[] { 1, 0, 0, 1, 0, 1, 0 };
      end[M]=end[M-1];
      end[M-1]=0;
    }
    consensus=computeConsensus();
  }

  private static double[][] remove(double[][] a, int k)
  {
    double[][] b=new double[a.length-1][];
    System.arraycopy(a, 0, b, 0, k);
    System.arraycopy(a, k+1, b, k, a.length-k-1);
    return b;
  }

  private static double[] remove(double[] a, int k)
  {
    double[] b=new double[a.length-1];
    System.arraycopy(a, 0, b, 0, k);
    System.arraycopy(a, k+1, b, k, a.length-k-1);
    return b;
  }

  private static double[][] insert(double[][] a, int k, double[] row)
  {
    double[][] b=new double[a.length+1][];
    System.arraycopy(a, 0, b, 0, k);
    b[k]=row;
    System.arraycopy(a, k, b, k+1, a.length-k);
    return b;
  }

  private static double[] insert(double[] a, int k, double value)
  {
    double[] b=new double[a.length+1];
    System.arraycopy(a, 0, b, 0, k);
    b[k]=value;
    System.arraycopy(a, k, b, k+1, a.length-k);
    return b;
  }

  /**
   * Residues at 1..L, end markers at 0 and L+1; letters outside the alphabet are -1.
   */
  public int[] DigitizeSequence(String seq)
  {
    String s=seq.toUpperCase();
    int[] dsq=new int[s.length()+2];
    dsq[0]=dsq[s.length()+1]=ALPHABET.length();
    for (int i=0; i < s.length(); i++)
      dsq[i+1]=ALPHABET.indexOf(s.charAt(i));
    return dsq;
  }

  public DPMatrix getNewPlan7Matrix()
  {
    return new DPMatrix();
  }

  public P7Trace doAlign(String seq)
  {
    return doAlign(DigitizeSequence(seq), getNewPlan7Matrix());
  }

  /** Score in bits of residue x against the null model; other letters score 0. */
  private static double odds(double[][] sc, int k, int x)
  {
    return x >= 0 && x < K ? sc[k][x] : 0;
  }

  /**
   * Viterbi alignment of dsq[1..L] to the model. The score is the log2 odds of the best path
   * against the null model (p1 per residue, p2 to end, nullModel emissions).
   */
  public P7Trace doAlign(int[] dsq, DPMatrix mx)
  {
    int L=dsq.length-2;
    mx.fit(L, M);
    double[][] msc=new double[M+1][K], isc=new double[M+1][K], tsc=new double[M+1][7];
    double[] bsc=new double[M+1], esc=new double[M+1];
    for (int k=1; k <= M; k++)
    {
      for (int x=0; x < K; x++)
      {
        msc[k][x]=log2(mat[k][x]/nullModel[x]);
        isc[k][x]=log2(ins[k][x]/nullModel[x]);
      }
      for (int j=0; j < 7; j++)
        tsc[k][j]=log2(t[k][j]);
      bsc[k]=log2(begin[k]);
      esc[k]=log2(end[k]);
    }
    double[][] xsc=new double[4][2];
    for (int s=0; s < 4; s++)
      for (int m=0; m < 2; m++)
        xsc[s][m]=log2(xt[s][m]);
    double bdsc=log2(tbd1), ninf=Double.NEGATIVE_INFINITY;
    double[][] mm=mx.mmx, im=mx.imx, dm=mx.dmx, xm=mx.xmx;
    final int N=0, B=1, E=2, C=3, J=4;

    for (int i=0; i <= L; i++)
    {
      int x=dsq[i];
      mm[i][0]=im[i][0]=dm[i][0]=ninf;
      for (int k=1; k <= M; k++)
      {
        if (i == 0)
        {
          mm[i][k]=im[i][k]=ninf;
          continue;
        }
        double best=xm[i-1][B]+bsc[k];
        if (k > 1)
          best=Math.max(best, Math.max(mm[i-1][k-1]+tsc[k-1][TMM],
              Math.max(im[i-1][k-1]+tsc[k-1][TIM], dm[i-1][k-1]+tsc[k-1][TDM])));
        mm[i][k]=odds(msc, k, x)+best;
        im[i][k]=k < M ? odds(isc, k, x)+Math.max(mm[i-1][k]+tsc[k][TMI], im[i-1][k]+tsc[k][TII]) : ninf;
      }
      double e=ninf;
      for (int k=1; k <= M; k++)
        e=Math.max(e, mm[i][k]+esc[k]);
      xm[i][E]=e;
      xm[i][J]=Math.max(i > 0 ? xm[i-1][J]+xsc[XTJ][LOOP] : ninf, e+xsc[XTE][LOOP]);
      xm[i][C]=Math.max(i > 0 ? xm[i-1][C]+xsc[XTC][LOOP] : ninf, e+xsc[XTE][MOVE]);
      xm[i][N]=i > 0 ? xm[i-1][N]+xsc[XTN][LOOP] : 0;
      xm[i][B]=Math.max(xm[i][N]+xsc[XTN][MOVE], xm[i][J]+xsc[XTJ][MOVE]);
      dm[i][1]=xm[i][B]+bdsc;
      for (int k=2; k <= M; k++)
        dm[i][k]=Math.max(mm[i][k-1]+tsc[k-1][TMD], dm[i][k-1]+tsc[k-1][TDD]);
    }
    double sc=xm[L][C]+xsc[XTC][MOVE];
    double nullScore=L*log2(p1)+log2(p2);
    if (sc == ninf)
      return new P7Trace(new int[] { P7Trace.STS, P7Trace.STN, P7Trace.STT }, new int[3], ninf);

    // trace back, last state first
    List<int[]> steps=new ArrayList<int[]>();
    steps.add(new int[] { P7Trace.STT, 0, 0 });
    int state=P7Trace.STC, i=L, k=0;
    while (state != P7Trace.STS)
    {
      switch (state)
      {
        case P7Trace.STC:
        case P7Trace.STJ:
          int xs=state == P7Trace.STC ? XTC : XTJ, col=state == P7Trace.STC ? C : J;
          if (i > 0 && xm[i][col] == xm[i-1][col]+xsc[xs][LOOP])
            steps.add(new int[] { state, 0, i-- });
          else
          {
            steps.add(new int[] { state, 0, 0 });
            state=P7Trace.STE;
          }
          break;
        case P7Trace.STE:
          steps.add(new int[] { state, 0, 0 });
          for (k=1; mm[i][k]+esc[k] != xm[i][E]; k++)
            ;
          state=P7Trace.STM;
          break;
        case P7Trace.STM:
        {
          steps.add(new int[] { state, k, i });
          double em=odds(msc, k, dsq[i]);
          if (em+(xm[i-1][B]+bsc[k]) == mm[i][k])
            state=P7Trace.STB;
          else if (em+(mm[i-1][k-1]+tsc[k-1][TMM]) == mm[i][k])
            k--;
          else if (em+(im[i-1][k-1]+tsc[k-1][TIM]) == mm[i][k])
          {
            state=P7Trace.STI;
            k--;
          }
          else
          {
            state=P7Trace.STD;
            k--;
          }
          i--;
          break;
        }
        case P7Trace.STI:
        {
          steps.add(new int[] { state, k, i });
          if (odds(isc, k, dsq[i])+(mm[i-1][k]+tsc[k][TMI]) == im[i][k])
            state=P7Trace.STM;
          i--;
          break;
        }
        case P7Trace.STD:
          steps.add(new int[] { state, k, 0 });
          if (k == 1)
            state=P7Trace.STB;
          else if (mm[i][k-1]+tsc[k-1][TMD] == dm[i][k])
          {
            state=P7Trace.STM;
            k--;
          }
          else
            k--;
          break;
        case P7Trace.STB:
          steps.add(new int[] { state, 0, 0 });
          state=xm[i][N]+xsc[XTN][MOVE] == xm[i][B] ? P7Trace.STN : P7Trace.STJ;
          break;
        case P7Trace.STN:
          if (i > 0)
            steps.add(new int[] { state, 0, i-- });
          else
          {
            steps.add(new int[] { state, 0, 0 });
            steps.add(new int[] { P7Trace.STS, 0, 0 });
            state=P7Trace.STS;
          }
          break;
        default:
          throw new IllegalStateException("state "+state);
      }
    }
    int n=steps.size();
    int[] type=new int[n], pos=new int[n];
    for (int s=0; s < n; s++)
    {
      int[] step=steps.get(n-1-s);
      type[s]=step[0];
      pos[s]=step[2];
    }
    return new P7Trace(type, pos, sc-nullScore);
  }
}
