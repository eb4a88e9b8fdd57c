/*
 * Replacement of the outside string-search library (package com.eaio.stringsearch), which cannot
 * be had: only what this project calls, written from its callers.
 */
package com.eaio.stringsearch;

import java.util.HashMap;
import java.util.Map;

/**
 * Exact search with the Horspool bad-character shift; the last, first and middle characters of a
 * window are compared before the rest (Raita).
 */
public class BoyerMooreHorspoolRaita extends StringSearch
{
  /** Shift for each character of the pattern but its last; other characters shift by the length. */
  public Object processString(String pattern)
  {
    Map<Character, Integer> shifts=new HashMap<Character, Integer>();
    for (int i=0; i < pattern.length()-1; i++)
      shifts.put(pattern.charAt(i), pattern.length()-1-i);
    return shifts;
  }

  @SuppressWarnings("unchecked")
  public int searchString(String text, int from, String pattern, Object processed)
  {
    Map<Character, Integer> shifts=(Map<Character, Integer>)processed;
    int m=pattern.length();
    if (m == 0)
      return from <= text.length() ? from : -1;
    char last=pattern.charAt(m-1), first=pattern.charAt(0), middle=pattern.charAt(m/2);
    int pos=Math.max(from, 0);
    while (pos+m <= text.length())
    {
      char c=text.charAt(pos+m-1);
      if (c == last && text.charAt(pos) == first && text.charAt(pos+m/2) == middle &&
          text.regionMatches(pos, pattern, 0, m))
        return pos;
      Integer shift=shifts.get(c);
      pos+=shift == null ? m : shift;
    }
    return -1;
  }
}
