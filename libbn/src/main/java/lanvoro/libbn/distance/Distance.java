package lanvoro.libbn.distance;

/**
 * A metric between two values.
 */
public interface Distance<T>
{
  double distance(T a, T b);
}
