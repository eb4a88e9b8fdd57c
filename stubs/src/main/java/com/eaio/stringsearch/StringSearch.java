/*
 * Replacement of the outside string-search library (package com.eaio.stringsearch), which cannot
 * be had: only what this project calls, written from its callers.
 */
package com.eaio.stringsearch;

/**
 * Searches a pattern in a text, after the pattern has been preprocessed once.
 */
public abstract class StringSearch
{
  /** This replacement is pure Java. */
  public static boolean usesNative()
  {
    return false;
  }

  /** This replacement reads strings through String's own methods. */
  public static boolean usesReflection()
  {
    return false;
  }

  public abstract Object processString(String pattern);

  /**
   * @return the index of the first match starting at or after <code>from</code>, or -1
   */
  public abstract int searchString(String text, int from, String pattern, Object processed);
}
