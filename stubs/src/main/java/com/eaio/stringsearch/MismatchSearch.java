/*
 * Replacement of the outside string-search library (package com.eaio.stringsearch), which cannot
 * be had: only what this project calls, written from its callers.
 */
package com.eaio.stringsearch;

/**
 * Search that allows up to k substituted characters.
 */
public abstract class MismatchSearch extends StringSearch
{
  public abstract Object processString(String pattern, int k);

  /**
   * @return {start, mismatches} of the first window at or after <code>from</code> with at most
   *         <code>k</code> substitutions, or {-1, 0}
   */
  public abstract int[] searchString(String text, int from, String pattern, Object processed, int k);

  public Object processString(String pattern)
  {
    return processString(pattern, 0);
  }

  public int searchString(String text, int from, String pattern, Object processed)
  {
    return searchString(text, from, pattern, processed, 0)[0];
  }
}
