/*
 * Replacement of the outside profile-HMM library (package edu.ucf.cs.hmm.visualizer), which cannot
 * be had: only what this project calls, written from its callers.
 */
package edu.ucf.cs.hmm.visualizer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Sequence logo of a model: per node a stack of the residues, the stack as high as the node's
 * information, each letter as high as its share.
 */
public class LogoPanel extends JPanel
{
  private final Hmm hmm;
  private final int size;
  private double scale=1;

  public LogoPanel(Hmm hmm, int size, JScrollPane container)
  {
    this.hmm=hmm;
    this.size=size;
  }

  /**
   * @return per node 1..M the relative entropy in bits of its match emissions against the null
   *         model; [0] is 0
   */
  public static double[] getHeights(Hmm hmm)
  {
    double[] heights=new double[Math.max(hmm.M, 0)+1];
    for (int k=1; k <= hmm.M; k++)
      for (int x=0; x < Hmm.K; x++)
        if (hmm.mat[k][x] > 0)
          heights[k]+=hmm.mat[k][x]*Hmm.log2(hmm.mat[k][x]/hmm.nullModel[x]);
    return heights;
  }

  public void resize(double scale)
  {
    this.scale=scale;
  }

  /** The logo: one column of <code>size</code> x scale pixels per node, 1 bit = 2 columns high. */
  public BufferedImage getImage()
  {
    int w=(int)Math.ceil(size*scale), bit=2*w;
    double[] heights=getHeights(hmm);
    double max=Arrays.stream(heights).max().orElse(1);
    int height=(int)Math.ceil(Math.max(max, 1)*bit);
    BufferedImage image=new BufferedImage(Math.max(1, hmm.M*w), height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g=image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, image.getWidth(), height);
    Font font=new Font(Font.MONOSPACED, Font.BOLD, 100);
    for (int k=1; k <= hmm.M; k++)
    {
      final double[] p=hmm.mat[k];
      Integer[] order=new Integer[Hmm.K];
      for (int x=0; x < Hmm.K; x++)
        order[x]=x;
      Arrays.sort(order, Comparator.comparingDouble(x -> p[x]));
      double y=height;
      for (int x : order)
      {
        double h=p[x]*heights[k]*bit;
        if (h < 1)
          continue;
        y-=h;
        g.setColor(Color.getHSBColor(x/(float)Hmm.K, 0.8f, 0.7f));
        java.awt.font.GlyphVector glyph=font.createGlyphVector(g.getFontRenderContext(),
            String.valueOf(Hmm.ALPHABET.charAt(x)));
        java.awt.geom.Rectangle2D b=glyph.getVisualBounds();
        AffineTransform at=new AffineTransform();
        at.translate((k-1)*w, y);
        at.scale(w/b.getWidth(), h/b.getHeight());
        at.translate(-b.getX(), -b.getY());
        g.fill(at.createTransformedShape(glyph.getOutline()));
      }
    }
    g.dispose();
    return image;
  }
}
