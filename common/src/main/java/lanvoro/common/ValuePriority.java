/*
 * Pairs a value with a priority; comparison looks only at the priorities through the given
 * comparator, so two items with equal priority compare as 0 whatever their values. The
 * two-argument constructor casts priorities to Comparable, so a priority without a natural order
 * fails with ClassCastException only when compared.
 */
package lanvoro.common;

import java.util.Comparator;

/**
 * A value ordered by its priority.
 */
public class ValuePriority<V, P> implements Comparable<ValuePriority<V, P>>
{
  private final V value;
  private final P priority;
  private final Comparator<? super P> comparator;

  public ValuePriority(V value, P priority, Comparator<? super P> comparator)
  {
    this.value=value;
    this.priority=priority;
    this.comparator=comparator;
  }

  /**
   * Ordered by the natural order of the priority.
   */
  @SuppressWarnings("unchecked")
  public ValuePriority(V value, P priority)
  {
    this(value, priority, new Comparator<P>()
    {
      public int compare(P a, P b)
      {
        return ((Comparable<? super P>)a).compareTo(b);
      }
    });
  }

  public V getValue()
  {
    return value;
  }

  public P getPriority()
  {
    return priority;
  }

  public int compareTo(ValuePriority<V, P> o)
  {
    return comparator.compare(priority, o.priority);
  }

  public String toString()
  {
    return value+":"+priority;
  }
}
