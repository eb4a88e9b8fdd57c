package lanvoro.libbn.dataSources;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lanvoro.libbn.structures.Variable;

/**
 * One row of a data set: a key and a value per variable, in the order of the data set's variables.
 * A column added to the data set later reads 0 until set.
 */
public class Record implements Iterable<Number>
{
  private final Object key;
  private final List<Variable> variables;
  private double[] values;

  public Record(Object key, List<Variable> variables)
  {
    this.key=key;
    this.variables=variables;
    this.values=new double[variables.size()];
  }

  public Object getKey()
  {
    return key;
  }

  public Double getValue(int column)
  {
    return column < values.length ? values[column] : 0.0;
  }

  public void setValue(int column, Number value)
  {
    if (column >= values.length)
      values=Arrays.copyOf(values, Math.max(column+1, variables.size()));
    values[column]=value.doubleValue();
  }

  public int indexOf(String variableName)
  {
    for (int i=0; i < variables.size(); i++)
      if (variables.get(i).getName().equals(variableName))
        return i;
    return -1;
  }

  public int indexOf(Variable variable)
  {
    return variables.indexOf(variable);
  }

  public Iterator<Number> iterator()
  {
    return new Iterator<Number>()
    {
      int i=0;

      public boolean hasNext()
      {
        return i < variables.size();
      }

      public Number next()
      {
        return getValue(i++);
      }
    };
  }

  public String toString()
  {
    StringBuilder sb=new StringBuilder(key.toString());
    for (Number n : this)
      sb.append('\t').append(n);
    return sb.toString();
  }
}
