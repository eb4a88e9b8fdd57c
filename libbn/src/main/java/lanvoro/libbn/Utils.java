/*
 * Reads the text forms of Gaussian and CPT distributions and of variable header lines, computes
 * the KL divergence between two distributions of the same kind, and helps with printing and
 * bounded sampling. Every parse failure is reported as an IOException, whether it comes from the
 * shape of the text or from a number.
 */
package lanvoro.libbn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.libbn.distributions.UniVarCPT;
import lanvoro.libbn.structures.Variable;

/**
 * Text forms of distributions and variables, and measures between distributions.
 */
public class Utils
{
  /**
   * Reads the text form of a distribution: <code>N(mean,variance)</code> or
   * <code>CPT(prior)[p0,...]</code>.
   */
  public static Distribution parseDistro(String text) throws IOException
  {
    if (text == null)
      throw new IOException("no distribution given");
    // Outer whitespace is trimmed and each number is trimmed as well, so " N(0, 1) " gives mean 0
    // and variance 1.
    String s=text.trim();
    try
    {
      if (s.startsWith("N(") && s.endsWith(")"))
      {
        String[] v=s.substring(2, s.length()-1).split(",");
        // A Gaussian needs exactly two numbers; "N(1,2,3)" is rejected.
        if (v.length != 2)
          throw new IOException("bad gaussian: "+s);
        Gaussian g=new Gaussian();
        g.setMean(Double.parseDouble(v[0].trim()));
        g.setVariance(Double.parseDouble(v[1].trim()));
        return g;
      }
      if (s.startsWith("CPT(") && s.endsWith("]"))
      {
        // For "CPT(0.5)[0.2,0.8]" the prior is 0.5 and the probabilities [0.2, 0.8]; without ")["
        // close is -1 and the substring call throws, which is caught below.
        int close=s.indexOf(")[");
        double prior=Double.parseDouble(s.substring(4, close).trim());
        String[] v=s.substring(close+2, s.length()-1).split(",");
        double[] p=new double[v.length];
        for (int i=0; i < v.length; i++)
          p[i]=Double.parseDouble(v[i].trim());
        return new UniVarCPT(p, prior);
      }
    }
    catch (NumberFormatException|StringIndexOutOfBoundsException e)
    {
      // Number and index errors become an IOException that keeps the cause.
      throw new IOException("bad distribution: "+s, e);
    }
    // Reached by text of neither form, such as one starting "CPT(" but not ending in "]".
    throw new IOException("unknown distribution: "+s);
  }

  /**
   * One variable per TAB-separated token (<code>name</code> continuous, <code>name:K</code>
   * discrete with K values), leaving out the tokens in <code>skip</code>.
   */
  public static List<Variable> readVariableLine(String line, String[] skip)
  {
    List<Variable> variables=new ArrayList<Variable>();
    List<String> skipped=Arrays.asList(skip);
    for (String token : line.split("\t"))
    {
      // Skipping needs an exact match of the whole token.
      if (skipped.contains(token))
        continue;
      int colon=token.lastIndexOf(':');
      // Splitting at the last colon makes "a:b:3" a variable "a:b" with 3 values; "gene:x" and
      // ":3" stay continuous names.
      if (colon > 0 && token.substring(colon+1).matches("\\d+"))
        variables.add(new Variable(token.substring(0, colon), Integer.parseInt(token.substring(colon+1))));
      else
        variables.add(new Variable(token, Variable.VariableType.CONTINUOUS));
    }
    return variables;
  }

  /** KL(p||q) in nats, for two discrete distributions or two Gaussians. */
  public static double KLDivergence(Distribution p, Distribution q)
  {
    if (p instanceof Gaussian && q instanceof Gaussian)
    {
      Gaussian a=(Gaussian)p, b=(Gaussian)q;
      double d=a.getMean()-b.getMean();
      // Closed form for two univariate Gaussians: N(0,1) against N(1,1) gives 0 + (1+1)/2 - 0.5 =
      // 0.5.
      return 0.5*Math.log(b.getVariance()/a.getVariance())+(a.getVariance()+d*d)/(2*b.getVariance())-0.5;
    }
    if (p instanceof UniVarCPT && q instanceof UniVarCPT)
    {
      double kl=0;
      // Sums over p's values only; terms with p = 0 are skipped as 0·log 0 = 0, and q = 0 where p
      // > 0 makes the sum infinite.
      for (int i=0; i < ((UniVarCPT)p).getCardinality(); i++)
      {
        double pi=p.getProbability(i);
        if (pi > 0)
          kl+=pi*Math.log(pi/q.getProbability(i));
      }
      return kl;
    }
    // Mixed kinds, or kinds other than these two, throw.
    throw new IllegalArgumentException("no divergence between "+p+" and "+q);
  }

  /** Like Arrays.toString, each value rounded to three decimals. */
  public static String roundedArray(double[] values)
  {
    double[] rounded=new double[values.length];
    for (int i=0; i < values.length; i++)
      rounded[i]=Math.round(values[i]*1000)/1000.0;
    return Arrays.toString(rounded);
  }

  /** A draw from <code>d</code> within [min, max]; after 1000 draws outside, the nearest bound. */
  public static double getBoundedSample(Distribution d, double min, double max)
  {
    double x=d.getSample();
    // At most 1001 draws in all; the last draw is then clamped into the range.
    for (int i=0; i < 1000 && (x < min || x > max); i++)
      x=d.getSample();
    // A draw already inside the range is returned unchanged; one below min, for instance, becomes
    // min.
    return Math.min(max, Math.max(min, x));
  }
}
