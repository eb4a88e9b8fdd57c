/*
 * Keeps variables in the order given and hands them out only by iteration; toString lists their
 * names.
 */
package lanvoro.libbn.structures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered set of variables.
 */
public class VariableSet implements Iterable<Variable>
{
  private final List<Variable> variables;

  public VariableSet(Collection<Variable> variables)
  {
    // Copies the collection, so later changes to it do not reach this set.
    this.variables=new ArrayList<Variable>(variables);
  }

  public Iterator<Variable> iterator()
  {
    return variables.iterator();
  }

  public String toString()
  {
    return variables.toString();
  }
}
