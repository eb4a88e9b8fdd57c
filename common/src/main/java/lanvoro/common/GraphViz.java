/*
 * Collects the lines of a dot source through addln. start_graph and end_graph only return the
 * opening and closing text, so callers must add them with addln themselves. getGraph pipes a
 * source to the dot program and returns SVG bytes, or null on any failure. writeGraphToFile turns
 * that null into false, so a failed render needs no separate check.
 */
package lanvoro.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Builds the source of a directed graph in the dot language and renders it as SVG with
 * Graphviz's <code>dot</code> program.
 */
public class GraphViz
{
  private static final Logger log=Logger.getLogger(GraphViz.class);
  private final StringBuilder source=new StringBuilder();

  public void addln(String line)
  {
    source.append(line).append('\n');
  }

  public String start_graph()
  {
    return "digraph G {";
  }

  public String end_graph()
  {
    return "}";
  }

  public String getDotSource()
  {
    return source.toString();
  }

  /**
   * @return the SVG image of the graph, or null when <code>dot</code> failed
   */
  public byte[] getGraph(String dot)
  {
    try
    {
      Process p=new ProcessBuilder("dot", "-Tsvg").start();
      OutputStream in=p.getOutputStream();
      // The source is written as UTF-8, and closing the stream ends dot's input before its output
      // is read.
      in.write(dot.getBytes("UTF-8"));
      in.close();
      ByteArrayOutputStream image=new ByteArrayOutputStream();
      InputStream out=p.getInputStream();
      // The output is read to its end before waiting, so dot is not left blocked on a full pipe.
      out.transferTo(image);
      out.close();
      // A non-zero exit discards whatever was read and returns null.
      if (p.waitFor() != 0)
      {
        log.error("dot exited with "+p.exitValue());
        return null;
      }
      return image.toByteArray();
    }
    catch (IOException|InterruptedException e)
    {
      // An I/O error or an interruption also yields null, the same as a failed exit.
      log.error(e, e);
      return null;
    }
  }

  public boolean writeGraphToFile(byte[] image, File to)
  {
    if (image == null)
      return false;
    try
    {
      FileOutputStream out=new FileOutputStream(to);
      out.write(image);
      out.close();
      return true;
    }
    catch (IOException e)
    {
      log.error(e, e);
      return false;
    }
  }
}
