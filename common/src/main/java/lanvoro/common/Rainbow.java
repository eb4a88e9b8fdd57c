package lanvoro.common;

import java.awt.Color;

/**
 * Distinct colours spread over the hue circle.
 */
public class Rainbow
{
  public static Color[] rainbow(int n)
  {
    Color[] colors=new Color[n];
    for (int i=0; i < n; i++)
      colors[i]=Color.getHSBColor(i*0.85f/n, 0.9f, 0.9f);
    return colors;
  }
}
