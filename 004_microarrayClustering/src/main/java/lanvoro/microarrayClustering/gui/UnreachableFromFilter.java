package lanvoro.microarrayClustering.gui;

import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.decorators.NumberEdgeValue;
import edu.uci.ics.jung.graph.filters.LevelFilter;
import edu.uci.ics.jung.graph.filters.UnassembledGraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Keeps vertices reachable from root along out-edges weighing at least minWeight. Edges into
 * vertices with no out-edges are dropped unless they lead to lastVertex.
 */
public class UnreachableFromFilter implements LevelFilter{
	private static final Logger log =
		Logger.getLogger(UnreachableFromFilter.class);
	double minWeight;
	Vertex root;
	Vertex lastVertex;
	NumberEdgeValue edgeWeights;
	double scaler;
	
	public UnreachableFromFilter(Vertex r,Vertex lastV,NumberEdgeValue weights){
		this(r,lastV,weights,1.0);
	}
	public UnreachableFromFilter(Vertex r,Vertex lastV,NumberEdgeValue weights,double s){
		root = r;
		lastVertex = lastV;
		edgeWeights = weights;
		scaler = s;
		// A minimum of 0 keeps every edge with a non-negative weight until setValue is called.
		minWeight = 0;
	}
	/**  This value is <em>not</em> the actual minimum weight, but instead
	 * exp(i/scaler).  This is done because the real
	 * weights are never graphically shown, and the values they can take on
	 * are in the range [0...inf).
	 */
	public void setValue(int i){
		// For example, with scaler 1.0, i=0 gives 1 and i=2 gives about 7.39.
		minWeight = Math.exp(i/scaler);
		log.debug(" set  min Weight to " + minWeight + ", i=" + i);
	}
	public int getValue(){
		// Inverse of setValue, truncated toward zero. While minWeight is still 0, log gives
		// -Infinity and the cast yields Integer.MIN_VALUE.
		return (int)(Math.log(minWeight) * scaler);
	}

	public UnassembledGraph filter(Graph g){
		// Depth-first walk. Visited is checked at push but recorded at pop, so a vertex may be
		// popped twice; the sets absorb duplicates.
		Set<Vertex> vertices = new HashSet<Vertex>(); // reachable vertices
		Set<Edge> edges = new HashSet<Edge>(); // reachable edges, with sufficient weight
		Stack<Vertex> nodes = new Stack<Vertex>(); // to do stack

		nodes.push(root);
		int iters = 0;

		while( ! nodes.isEmpty() ){
			Vertex v = nodes.pop();
			vertices.add(v);

			Iterator i = v.getOutEdges().iterator();
			while(i.hasNext()){

				Edge e = (Edge) i.next();

				if(edgeWeights.getNumber(e).doubleValue() < minWeight){
					continue;
				}
				Vertex endVertex = e.getOpposite(v);

				// skip dead ends, except for the last vertex
				if(endVertex == lastVertex || endVertex.outDegree() != 0){
					edges.add(e);
					if(! vertices.contains(endVertex) )
						nodes.push(endVertex);
				}
			}
		}

		return new UnassembledGraph(this, vertices, edges, g);
	}
	public String getName(){
		return "UnreachableFromFilter:  removes nodes not reachable by traversing edges with at least the minWeight, set by the get/set Value methods.";
	}

}
