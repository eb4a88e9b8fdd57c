/*
 * Holds at most capacity elements in a list kept in descending order. add finds the insertion
 * point by a linear scan, inserts there, and drops the last element once the list grows past
 * capacity.
 */
package lanvoro.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the <code>capacity</code> largest of the elements added, largest first.
 */
public class TopSet<T extends Comparable<? super T>>
{
  private final int capacity;
  private final List<T> values=new ArrayList<T>();

  public TopSet(int capacity)
  {
    this.capacity=capacity;
  }

  /**
   * @return whether the value is held
   */
  public boolean add(T value)
  {
    int i=0;
    // Skipping elements that compare greater or equal places a new value after its equals: with
    // capacity 2 holding [5, 3], adding 3 stops at index 2 and is rejected.
    while (i < values.size() && values.get(i).compareTo(value) >= 0)
      i++;
    if (i >= capacity)
      return false;
    values.add(i, value);
    if (values.size() > capacity)
      values.remove(capacity);
    return true;
  }

  public int size()
  {
    return values.size();
  }

  public T get(int i)
  {
    return values.get(i);
  }

  @SuppressWarnings("unchecked")
  public Comparable<T>[] getValues()
  {
    return values.toArray(new Comparable[values.size()]);
  }
}
