package lanvoro.libbn.structures;

/**
 * A named column of a data set: continuous, or discrete with values 0..cardinality-1.
 */
public class Variable
{
  public enum VariableType { CONTINUOUS, DISCRETE }

  private final String name;
  private final VariableType type;
  private final int cardinality;

  public Variable(String name, VariableType type)
  {
    this.name=name;
    this.type=type;
    this.cardinality=0;
  }

  public Variable(String name, int cardinality)
  {
    this.name=name;
    this.type=VariableType.DISCRETE;
    this.cardinality=cardinality;
  }

  public String getName()
  {
    return name;
  }

  public VariableType getVariableType()
  {
    return type;
  }

  public int getCardinality()
  {
    return cardinality;
  }

  /** The header token of the data-set file: the name, and for a discrete variable ":cardinality". */
  public String toToken()
  {
    return type == VariableType.DISCRETE ? name+":"+cardinality : name;
  }

  public String toString()
  {
    return name;
  }
}
