/*
 * Shows each motif of a PromoterMarkovModel as a directed graph of its motif states, one tab per
 * motif, where each vertex is drawn as a DNA sequence logo of that state's observation
 * distribution and each edge carries a positive transition weight. The constructor builds each
 * motif's graph with buildGraph, which also records that motif's first and last state vertex in
 * startEndVerticies, then wraps it in a viewer with visualizeGraph. Dragging the weight slider or
 * releasing the mouse on the tabs calls filterGraph, which prunes the selected motif's graph with
 * UnreachableFromFilter anchored at those two vertices and applies the result to the layout.
 * Resizing the panel resizes and restarts the selected tab's layout.
 */
package lanvoro.microarrayClustering.gui;

import cern.colt.matrix.DoubleMatrix2D;

import edu.uci.ics.jung.graph.ArchetypeEdge;
import edu.uci.ics.jung.graph.ArchetypeVertex;
import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.decorators.EdgeStringer;
import edu.uci.ics.jung.graph.decorators.UserDatumNumberEdgeValue;
import edu.uci.ics.jung.graph.decorators.VertexIconFunction;
import edu.uci.ics.jung.graph.decorators.VertexShapeFunction;
import edu.uci.ics.jung.graph.decorators.VertexStringer;
import edu.uci.ics.jung.graph.impl.DirectedSparseEdge;
import edu.uci.ics.jung.graph.impl.DirectedSparseGraph;
import edu.uci.ics.jung.graph.impl.DirectedSparseVertex;
import edu.uci.ics.jung.utils.UserDataContainer;
import edu.uci.ics.jung.visualization.Layout;
import edu.uci.ics.jung.visualization.PluggableRenderer;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JWindow;

import lanvoro.microarrayClustering.Utilities;
import lanvoro.microarrayClustering.motifSearch.pmm.PromoterMarkovModel;

import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;
import org.biojava.bio.gui.DistributionLogo;
import org.biojava.bio.seq.DNATools;

public class MotifTransitionPanel extends javax.swing.JPanel {
   
   private static final Logger log
      = Logger.getLogger(MotifTransitionPanel.class);

   /**
    * Logo size in pixels; both the rendered icon image and the vertex shape rectangle use it, so a
    * vertex's shape matches its drawn logo.
    */
   static final int logoWidth=40;
   static final int logoHeight=50;
   PromoterMarkovModel model;
   JPanel graphSubPanel;
   Graph graph;
   /**
    * Indexed as [motif][0] for the motif's first state vertex and [motif][1] for its last;
    * buildGraph fills it and filterGraph reads it.
    */
   Vertex[][] startEndVerticies;
   /** Creates new form MotifTransitionPanel */
    public MotifTransitionPanel(PromoterMarkovModel model) {
       this.model=model;
       initComponents();
       
       // With snap to ticks on, these spacings make the slider move in steps of 1 over the -100 to
       // 0 range set in initComponents.
       weightSlider.setMajorTickSpacing(10);
       weightSlider.setMinorTickSpacing(1);

       // Must be allocated before the loop below, because each buildGraph call writes its motif's
       // row.
       startEndVerticies = new Vertex[model.getNumMotifs()][2];
       // Removes the placeholder tab from initComponents, so tab index m is motif m, which
       // filterGraph relies on when it reads startEndVerticies.
       motifTabs.removeAll();
       for(int m=0; m < model.getNumMotifs(); m++)       
          motifTabs.addTab("motif-"+m, visualizeGraph(buildGraph(m)));
       
    }

   /**
    * Adds one vertex per motif state, tagged with its state ID and motif, and a directed edge i to
    * j for each transition entry strictly above zero, storing the entry as WEIGHT. For example, if
    * entry (0,1) is 0.7 and (0,0) is 0, it adds edge 0 to 1 with weight 0.7 and no self-loop on
    * state 0.
    */
   private Graph buildGraph(int m) {
      Graph g = new DirectedSparseGraph();
      double minWeight=0.0;

      final Vertex[] stateVertices = new Vertex[model.getNumMotifStates()];
      for(int i=0; i < stateVertices.length; i++)
      {
         stateVertices[i] = g.addVertex(new DirectedSparseVertex());
         // The Shared copy action keeps the datum on copies of the vertex, so the labels and icons
         // can still find ID and MOTIF if the graph is copied.
         stateVertices[i].addUserDatum("ID", new Integer(i)
                 , new UserDataContainer.CopyAction.Shared());
         stateVertices[i].addUserDatum("MOTIF", new Integer(m), new UserDataContainer.CopyAction.Shared());
      }

      DoubleMatrix2D transitions = model.getTransitionMatrix(m);
      for(int i=0; i < model.getNumMotifStates(); i++) 
         for(int j=0; j < model.getNumMotifStates(); j++)
            if(transitions.get(i,j) > minWeight) {
               Edge edge = g.addEdge(new DirectedSparseEdge(stateVertices[i],
                       stateVertices[j]));
               edge.addUserDatum("WEIGHT",new Double(transitions.get(i,j)),
                       new UserDataContainer.CopyAction.Shared());
            }
      // The first and last state vertices are kept as the anchors that filterGraph hands to
      // UnreachableFromFilter.
      startEndVerticies[m][0] = stateVertices[0];
      startEndVerticies[m][1] = stateVertices[stateVertices.length-1];
      return g;
   }

   private JPanel visualizeGraph(final Graph g) {
      final Layout l = new StableFRLayout(g);
      PluggableRenderer r = new PluggableRenderer();
      VisualizationViewer vv = new VisualizationViewer(l, r,
              new Dimension(1000, 1000));
      // Shows at most two decimals, so a weight of 0.756 is labelled 0.76 and 0.5 stays 0.5.
      final NumberFormat format = new DecimalFormat( "#.##" );
      
      r.setVertexStringer(new VertexStringer() {
         public String getLabel(ArchetypeVertex v) {
            return v.getUserDatum("ID").toString();
         }
      });
      r.setEdgeStringer(new EdgeStringer() {
         public String getLabel(ArchetypeEdge e) {
            return format.format((Double)e.getUserDatum("WEIGHT"));
         } 
      });

      // Renders a fresh logo on each call through buildLogo; if that fails the icon is null.
      r.setVertexIconFunction(new VertexIconFunction() {
         public Icon getIcon(ArchetypeVertex v) {
            int state = (Integer)v.getUserDatum("ID");
            int motif = (Integer)v.getUserDatum("MOTIF");
            return buildLogo(motif, state);
         }
      });
      r.setVertexShapeFunction(new VertexShapeFunction() {
         public Shape getShape(Vertex v) {
            return new Rectangle2D.Double(0,0,logoWidth,logoHeight);
         }
      });
      // set the edge-pruning predicate used by the renderer
      r.setEdgeIncludePredicate(new Predicate() {
         public boolean evaluate(Object o) {
            // Draws only the edges the layout reports as visible, so edge display follows whatever
            // filter was last applied to the layout.
            return l.getVisibleEdges().contains(o);
         }
      });
      
      vv.setDoubleBuffered(true);
      return vv;
   }

   /**
    * Builds a logo from the state's observation distribution over the DNA alphabet and rasterizes
    * it with getImage. Any exception is logged and null is returned.
    */
   private Icon buildLogo(int m, int state)
   {
      Icon icon = null;
      try {
         DistributionLogo logo = Utilities.makeLogo(model.getMotifObservationDistro(m,state)
                 , DNATools.getDNA(), Utilities.colorLogoStyle);

         BufferedImage image = getImage(logo);
         icon = new ImageIcon(image);
      } catch (Exception e) {
         log.error(e,e);
      }
      return icon;
   }
   /**
    * Paints the component into a logoWidth by logoHeight ARGB image. The component is first placed
    * in a temporary JWindow and shown, so it is realized before printAll draws it; the window is
    * disposed afterwards.
    */
   public BufferedImage getImage(JComponent component)
   {
      int width=logoWidth;
      int height=logoHeight;
      BufferedImage image = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      component.setBounds(0,0,width,height);
      // the component must be realized in an off-screen window before it can be printed
      JWindow win = new JWindow();
      // Puts the temporary window far off screen, so showing it does not flash on the display.
      win.setLocation(9999,9999);
      win.setSize(width,height);
      win.getContentPane().add(component);
      win.setVisible(true);
      component.printAll(g);
      win.dispose();
      return image;
   }
   /**
    * Reads the slider value and the selected tab, then builds an UnreachableFromFilter from that
    * motif's start and end vertices, the WEIGHT edge values and 10. It filters the layout's
    * current graph, applies the assembled result to the layout and restarts the viewer so the
    * change is shown.
    */
   private void filterGraph()
   {
      int value = weightSlider.getValue();
      int m = motifTabs.getSelectedIndex();
      VisualizationViewer vv = (VisualizationViewer)motifTabs.getComponentAt(m);
      UnreachableFromFilter filter = new UnreachableFromFilter(
              startEndVerticies[m][0]
              , startEndVerticies[m][1]
              , new UserDatumNumberEdgeValue("WEIGHT")
              ,10   );
      filter.setValue(value);
      Graph newGraph = filter.filter(vv.getGraphLayout().getGraph()).assemble(false);
      vv.getGraphLayout().applyFilter(newGraph);
      vv.restart();
      
   }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents

        weightSlider = new javax.swing.JSlider();
        motifTabs = new javax.swing.JTabbedPane();
        graphPanel = new javax.swing.JPanel();

        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                formComponentResized(evt);
            }
        });
        setLayout(new java.awt.GridBagLayout());

        // The slider runs from -100 to 0 and starts at -90; filterGraph passes its value to the
        // filter unchanged.
        weightSlider.setMaximum(0);
        weightSlider.setMinimum(-100);
        weightSlider.setPaintLabels(true);
        weightSlider.setPaintTicks(true);
        weightSlider.setSnapToTicks(true);
        weightSlider.setToolTipText("min edge weight");
        weightSlider.setValue(-90);
        weightSlider.setDoubleBuffered(true);
        weightSlider.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                weightSliderMouseDragged(evt);
            }
        });
        weightSlider.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                weightSliderMouseReleased(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints1.weightx = 0.2;
        add(weightSlider, gridBagConstraints1);

        motifTabs.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                motifTabsMouseReleased(evt);
            }
        });

        graphPanel.setLayout(new java.awt.GridBagLayout());

        // This placeholder tab is removed in the constructor before the motif tabs are added.
        motifTabs.addTab("tab1", graphPanel);

        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints3.weightx = 0.5;
        gridBagConstraints3.weighty = 1.0;
        add(motifTabs, gridBagConstraints3);

    }//GEN-END:initComponents

   private void weightSliderMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_weightSliderMouseReleased
   }//GEN-LAST:event_weightSliderMouseReleased

   private void motifTabsMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_motifTabsMouseReleased
      // Re-filters the now-selected tab with the current slider value, so a motif switched to
      // picks up the slider setting.
      filterGraph();
   }//GEN-LAST:event_motifTabsMouseReleased

   private void formComponentResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentResized
      // The cast holds because, after the constructor runs, every tab is a VisualizationViewer
      // returned by visualizeGraph.
      VisualizationViewer vv = (VisualizationViewer)motifTabs.getSelectedComponent();
      // Resizes the layout to the viewer's new size, then restarts it so the vertices are placed
      // again within the new area.
      vv.getGraphLayout().resize( vv.getSize());
      vv.restart();
      
   }//GEN-LAST:event_formComponentResized

   private void weightSliderMouseDragged(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_weightSliderMouseDragged
      filterGraph();
   }//GEN-LAST:event_weightSliderMouseDragged
   
   
   
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel graphPanel;
    private javax.swing.JTabbedPane motifTabs;
    private javax.swing.JSlider weightSlider;
    // End of variables declaration//GEN-END:variables
   
}
