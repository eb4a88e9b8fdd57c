package lanvoro.libbn;

import java.util.Random;

/**
 * The one source of randomness of the library and its users; seeding it makes runs repeatable.
 * Safe to use from several threads.
 */
public class RandomSource
{
  private static final Random random=new Random();

  public static void setSeed(long seed)
  {
    random.setSeed(seed);
  }

  public static int nextInt(int n)
  {
    return random.nextInt(n);
  }

  public static double nextDouble()
  {
    return random.nextDouble();
  }

  public static double nextGaussian()
  {
    return random.nextGaussian();
  }
}
