package lanvoro.libbn.structures;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lanvoro.libbn.Utils;
import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.structures.Variable.VariableType;

/**
 * Records over an ordered list of variables, in insertion order and indexed by key.
 * <p>
 * Text form (<code>.ds</code>), TAB-separated: a header of the key column's label and one token
 * per variable (<code>name</code> for a continuous one, <code>name:K</code> for a discrete one
 * with K values), then one line per record: its key and its values. Empty lines are skipped.
 */
public class DataSet implements Iterable<Record>
{
  private String keyLabel="key";
  private final List<Variable> variables=new ArrayList<Variable>();
  private final List<Record> records;
  private final Map<String, Record> index=new HashMap<String, Record>();
  private double mean, variance;
  private boolean statsValid;

  public DataSet()
  {
    records=new ArrayList<Record>();
  }

  public DataSet(int capacity)
  {
    records=new ArrayList<Record>(capacity);
  }

  /** Reads a data set in its text form and closes the stream. */
  public DataSet(InputStream in) throws IOException
  {
    this();
    BufferedReader br=new BufferedReader(new InputStreamReader(in));
    try
    {
      String line=br.readLine();
      if (line == null)
        throw new IOException("empty data set");
      String[] header=line.split("\t", 2);
      keyLabel=header[0];
      if (header.length > 1)
        variables.addAll(Utils.readVariableLine(header[1], new String[0]));
      int lineNumber=1;
      while ((line=br.readLine()) != null)
      {
        lineNumber++;
        if (line.trim().isEmpty())
          continue;
        String[] fields=line.split("\t");
        if (fields.length != variables.size()+1)
          throw new IOException("line "+lineNumber+": "+(fields.length-1)+" values for "+variables.size()+
              " variables");
        Record r=getEmptyRecord(fields[0]);
        try
        {
          for (int i=1; i < fields.length; i++)
            r.setValue(i-1, Double.parseDouble(fields[i]));
        }
        catch (NumberFormatException e)
        {
          throw new IOException("line "+lineNumber+": "+e.getMessage());
        }
        addRecord(r);
      }
    }
    finally
    {
      br.close();
    }
  }

  /** Writes the text form, then closes the stream. */
  public void write(OutputStream out) throws IOException
  {
    PrintWriter pw=new PrintWriter(new OutputStreamWriter(out));
    try
    {
      pw.print(keyLabel);
      for (Variable v : variables)
        pw.print("\t"+v.toToken());
      pw.println();
      for (Record r : records)
      {
        pw.print(r.getKey());
        for (int i=0; i < variables.size(); i++)
        {
          double value=r.getValue(i);
          pw.print("\t"+(variables.get(i).getVariableType() == VariableType.DISCRETE ? Long.toString((long)value)
              : Double.toString(value)));
        }
        pw.println();
      }
      if (pw.checkError())
        throw new IOException("could not write data set");
    }
    finally
    {
      pw.close();
    }
  }

  public int size()
  {
    return records.size();
  }

  public Iterator<Record> iterator()
  {
    final Iterator<Record> it=records.iterator();
    return new Iterator<Record>()
    {
      Record last;

      public boolean hasNext()
      {
        return it.hasNext();
      }

      public Record next()
      {
        return last=it.next();
      }

      public void remove()
      {
        it.remove();
        index.remove(last.getKey().toString());
        statsValid=false;
      }
    };
  }

  public List<Variable> getVariables()
  {
    return variables;
  }

  /** Adds a column; records already held read 0 in it. */
  public void addVariable(Variable v)
  {
    variables.add(v);
    statsValid=false;
  }

  public void addRecord(Record r)
  {
    records.add(r);
    index.put(r.getKey().toString(), r);
    statsValid=false;
  }

  /** @return the record whose key reads <code>key</code>, or null */
  public Record getRecord(String key)
  {
    return index.get(key);
  }

  /** A new record over this set's variables, all values 0; it is not added. */
  public Record getEmptyRecord(Object key)
  {
    return new Record(key, variables);
  }

  public List<Record> getRecordList()
  {
    return records;
  }

  /** Mean of all continuous values. */
  public double getMean()
  {
    if (!statsValid)
      recomputeStats();
    return mean;
  }

  /** Variance of all continuous values. */
  public double getVariance()
  {
    if (!statsValid)
      recomputeStats();
    return variance;
  }

  /** Recomputes the mean and variance, after values were changed in place. */
  public void recomputeStats()
  {
    double n=0, sum=0, sum2=0;
    for (Record r : records)
      for (int i=0; i < variables.size(); i++)
        if (variables.get(i).getVariableType() == VariableType.CONTINUOUS)
        {
          double x=r.getValue(i);
          n++;
          sum+=x;
          sum2+=x*x;
        }
    mean=n > 0 ? sum/n : 0;
    variance=n > 0 ? sum2/n-mean*mean : 0;
    statsValid=true;
  }

  public String toString()
  {
    return keyLabel+" "+Arrays.toString(variables.toArray())+", "+records.size()+" records";
  }
}
