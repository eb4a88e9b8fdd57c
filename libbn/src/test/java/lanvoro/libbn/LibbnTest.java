/*
 * Checks that a data set written back matches the text it was read from, that distribution text
 * parses back to equal text, and that Gaussian and CPT estimates follow from weighted statistics.
 */
package lanvoro.libbn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.libbn.distributions.UniVarCPT;
import lanvoro.libbn.structures.DataSet;
import lanvoro.libbn.structures.Variable;
import lanvoro.libbn.sufficientStats.ContinuousSS;
import lanvoro.libbn.sufficientStats.DiscreteSS;

import org.junit.Test;

public class LibbnTest
{
  @Test
  public void dataSetWritesWhatItReads() throws IOException
  {
    // The first header cell heads the key column; "t 0" keeps its space inside a tab-separated
    // cell, and "motif-0:4" declares a discrete column of cardinality 4.
    String text="key\tt 0\tt1\tmotif-0:4\nYAL001C\t1.25\t-0.3\t2\nYAL002W\t0.5\t0.1\t0\n";
    DataSet ds=new DataSet(new ByteArrayInputStream(text.getBytes()));
    assertEquals(2, ds.size());
    // Index 2 is the motif column, so the key column is not counted as a variable.
    assertEquals(Variable.VariableType.DISCRETE, ds.getVariables().get(2).getVariableType());
    assertEquals(4, ds.getVariables().get(2).getCardinality());
    Record r=ds.getRecord("YAL001C");
    assertEquals(-0.3, r.getValue(r.indexOf("t1")), 0);
    assertNull(ds.getRecord("missing"));
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    ds.write(out);
    assertEquals(text, out.toString());
  }

  @Test(expected=IOException.class)
  public void dataSetRejectsShortRow() throws IOException
  {
    // Row x gives one value for two columns, so reading must throw.
    new DataSet(new ByteArrayInputStream("key\ta\tb\nx\t1\n".getBytes()));
  }

  @Test
  public void distributionTextReadsBackEqual() throws IOException
  {
    Gaussian g=new Gaussian(1.5, 0.5);
    // The spaces around the text check that parsing ignores surrounding blanks.
    Distribution back=Utils.parseDistro(" "+g+" ");
    assertEquals(g.toString(), back.toString());
    // Gaussian(1.5, 0.5) must give variance 0.25, so its second argument is a standard deviation.
    assertEquals(0.25, ((Gaussian)back).getVariance(), 0);
    UniVarCPT cpt=new UniVarCPT(new DiscreteSS(new double[] { 1, 3 }));
    // Counts 1 and 3 give probabilities 1/4 and 3/4.
    assertEquals("CPT(0.0)[0.25,0.75]", cpt.toString());
    assertEquals(cpt.toString(), Utils.parseDistro(cpt.toString()).toString());
  }

  @Test(expected=IOException.class)
  public void unknownDistributionTextFails() throws IOException
  {
    Utils.parseDistro("exit\t0.5");
  }

  @Test
  public void estimatesFromWeightedStatistics()
  {
    ContinuousSS cs=new ContinuousSS();
    cs.addValue(1, 1);
    cs.addValue(4, 2);
    Gaussian g=new Gaussian();
    g.setSufficientStats(cs);
    // Total weight is 3 and the weighted sum is 1+8=9, so the mean is 9/3=3.
    assertEquals(3, g.getMean(), 1e-12);
    // The weighted sum of squares is 1+32=33, so the variance is 33/3-3^2=2.
    assertEquals((1+32)/3.0-9, g.getVariance(), 1e-12);
    cs.addValue(100, 5);
    assertEquals("the estimate keeps no live reference", 3, g.getMean(), 1e-12);
    g.setSufficientStats(null);
    assertEquals("no data keeps the parameters", 3, g.getMean(), 1e-12);

    DiscreteSS ds=new DiscreteSS(3);
    ds.addValue(0, 2);
    ds.addValue(2, 0.5);
    UniVarCPT prior1=new UniVarCPT(3);
    prior1.setSufficientStats(ds);
    // With a prior count of 1 per class, the counts 2, 0, 0.5 become 3, 1, 1.5 over a total of
    // 5.5.
    assertEquals(3/5.5, prior1.getProbability(0), 1e-12);
    assertEquals(1/5.5, prior1.getProbability(1), 1e-12);
    // The second argument 0 drops the prior, giving probabilities 0.8, 0 and 0.2 from counts 2, 0
    // and 0.5.
    UniVarCPT ml=new UniVarCPT(3, 0);
    ml.setSufficientStats(ds);
    assertEquals(0, ml.getProbability(1), 0);
    assertEquals(2*Math.log(0.8)+0.5*Math.log(0.2), ml.getLogLikelihood(), 1e-12);
  }
}
