package lanvoro.libbn;

import java.util.Collection;

/**
 * The centre of a collection of values.
 */
public interface Mean<T>
{
  T mean(Collection<T> values);
}
