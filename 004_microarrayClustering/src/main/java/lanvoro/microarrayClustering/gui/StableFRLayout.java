package lanvoro.microarrayClustering.gui;

import java.awt.Dimension;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.visualization.Coordinates;
import edu.uci.ics.jung.visualization.FRLayout;

/**
 * Fruchterman-Reingold layout that starts from the vertices evenly spaced on a circle instead of
 * random places, so the same graph is laid out the same way each time.
 */
public class StableFRLayout extends FRLayout
{
  private int placed;

  public StableFRLayout(Graph g)
  {
    super(g);
  }

  protected void initializeLocations()
  {
    placed=0;
    super.initializeLocations();
  }

  protected void initializeLocation(Vertex v, Coordinates coord, Dimension d)
  {
    double angle=2*Math.PI*placed++/Math.max(1, getGraph().numVertices());
    coord.setX(d.width/2.0+d.width/3.0*Math.cos(angle));
    coord.setY(d.height/2.0+d.height/3.0*Math.sin(angle));
  }
}
