/*
 * Replacement of the outside string-search library (package com.eaio.stringsearch), which cannot
 * be had: only what this project calls, written from its callers.
 */
package com.eaio.stringsearch;

import java.util.HashMap;
import java.util.Map;

/**
 * k-mismatch search by shift-add: for every window end a counter per pattern position holds the
 * mismatches so far, advanced one text character at a time.
 */
public class ShiftOrMismatches extends MismatchSearch
{
  /** For each pattern character, the positions at which it occurs. */
  public Object processString(String pattern, int k)
  {
    Map<Character, boolean[]> masks=new HashMap<Character, boolean[]>();
    for (int i=0; i < pattern.length(); i++)
      masks.computeIfAbsent(pattern.charAt(i), c -> new boolean[pattern.length()])[i]=true;
    return masks;
  }

  @SuppressWarnings("unchecked")
  public int[] searchString(String text, int from, String pattern, Object processed, int k)
  {
    Map<Character, boolean[]> masks=(Map<Character, boolean[]>)processed;
    int m=pattern.length();
    // state[j]: mismatches of pattern[0..j] against the text ending at the current character
    int[] state=new int[m];
    java.util.Arrays.fill(state, m+1);
    int start=Math.max(from, 0);
    for (int pos=start; pos < text.length(); pos++)
    {
      boolean[] match=masks.get(text.charAt(pos));
      for (int j=m-1; j >= 0; j--)
      {
        int before=j == 0 ? 0 : state[j-1];
        state[j]=before+(match != null && match[j] ? 0 : 1);
      }
      if (pos-start+1 >= m && state[m-1] <= k)
        return new int[] { pos-m+1, state[m-1] };
    }
    return new int[] { -1, 0 };
  }
}
