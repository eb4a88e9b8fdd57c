/*
 * Observes a learner's progress and draws it on two charts: a distribution chart, redrawn at the
 * end of each EM run and around each cluster adjustment, and a score chart that gains one point
 * per setScore call, with one trace per key. The distribution callbacks return at once until
 * getDistroChart has been called, and they rely on setData, setClusters and setVariables having
 * been called first. Before each redraw, sleep waits until the last redraw is at least three
 * seconds old and then blocks while paused. markRender stores the redraw time for the next wait.
 */
package lanvoro.microarrayClustering.gui;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.ITrace2D;
import info.monitorenter.gui.chart.traces.Trace2DSimple;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lanvoro.common.Rainbow;
import lanvoro.libbn.structures.DataSet;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.clusters.MapClusteringMethod;
import lanvoro.microarrayClustering.learner.LearnerResult;
import lanvoro.microarrayClustering.learner.SemObserver;
import lanvoro.microarrayClustering.structures.Structure;

import org.apache.log4j.Logger;

public class SemProgress implements SemObserver{
	private static final Logger log =
		Logger.getLogger(SemProgress.class);
	/**
	 * Minimum gap between distribution redraws, measured from lastRendering.
	 */
	private static final int millisPerFrame = 3000;
	
	Chart2D distroChart;
	Chart2D scoreChart;
	DataSet data;
	boolean distroChartEnabled = false;
	boolean scoreChartEnabled  = false;
	/**
	 * Score traces keyed by the caller's key; reset empties it together with both charts, so later
	 * keys start new traces.
	 */
	Map<Object, ITrace2D> traces;
	Color[] colors = Rainbow.rainbow(10);
	int[] clusters;
	int[] variables;
	long lastRendering = 0;
	volatile boolean paused = false; // set on the GUI thread, read by the learner
	
	public SemProgress(){
		distroChart = new Chart2D();
		scoreChart = new Chart2D();
		traces = new HashMap<Object, ITrace2D>();
	}
	
	public void setData(DataSet d){
		data = d;
	}
	public void setClusters(int[] c){
		clusters = c;
	}
	public void setVariables(int[] v){
		variables = v;		
	}
	public Chart2D getDistroChart(){
		distroChartEnabled = true;
		return distroChart;
	}
	public Chart2D getScoreChart(){
		scoreChartEnabled = true;
		return scoreChart;
	}
	public void pause(){
		paused = true;
	}
	public void resume(){
		paused = false;
	}
	
	public void reset() {
		clearChart(distroChart);
		clearChart(scoreChart);
		traces.clear();
	}
	@Override
	public void endStructureSearch(List<Structure> structure) {
		if( ! distroChartEnabled) return;
		
	}

	@Override
	public void endEM(LearnerResult info) {
		if( ! distroChartEnabled) return;
		sleep();
		ITrace2D[] traces = Charts.distroLineTraces(info,clusters,variables);		
		clearChart(distroChart);
		for(ITrace2D trace : traces)
			distroChart.addTrace(trace);
		markRender();
	}
	/**
	 * Walks a copy of the chart's traces, so removing them does not change the collection being
	 * iterated.
	 */
	private void clearChart(Chart2D chart){
		List<ITrace2D> traces = new LinkedList<ITrace2D>(
				chart.getTraces());
		for(ITrace2D trace : traces)
			chart.removeTrace(trace);
	}

	@Override
	public void startAdjustingCluster(LearnerResult info,int cluster) {
		if( ! distroChartEnabled) return;
		sleep();
		int[] markedClusters = {cluster};
		ITrace2D[] traces = Charts.distroLineTraces(info, markedClusters, variables);
		ITrace2D[] histTraces = Charts.histogramChart(
				getClusters(info,markedClusters),variables);
		log.debug("got " + histTraces.length + " histogram traces");
		Charts.makeBars(distroChart, histTraces);
		clearChart(distroChart);
			
		Charts.addTraces(distroChart, traces);
		Charts.addTraces(distroChart,histTraces);
		markRender();
	}

	@Override
	public void endAdjustingCluster(LearnerResult info,int cluster) {
		if( ! distroChartEnabled) return;
		sleep();
		
		int[] markedClusters = {cluster};
		ITrace2D[] traces = Charts.distroLineTraces(info, markedClusters, variables);
		ITrace2D[] histTraces = Charts.histogramChart(
				getClusters(info,markedClusters), variables);
			
		Charts.makeBars(distroChart, histTraces);
		clearChart(distroChart);

		Charts.addTraces(distroChart, traces);
		Charts.addTraces(distroChart,histTraces);

		markRender();
	}

	private List<Cluster> getClusters(LearnerResult info,int[] clusters){
		List<Cluster> clusterList = new ArrayList<Cluster>(clusters.length);		
		// Rebuilds the full clustering from the data set and this result on every call, so setData
		// must come first; only the requested cluster indices are kept, in the given order.
		Clustering clustering = new MapClusteringMethod().buildClustering(data, info);
		for(int i=0; i < clusters.length; i++)
			clusterList.add( clustering.getCluster(clusters[i]) );
		log.debug("clusterList: " + clusterList);
		return clusterList;
	}
	/**
	 * Polls every 300 ms until resume clears the flag; an interrupt only restarts the poll.
	 */
	private void checkPause(){
		while(paused){
			try{
				Thread.sleep(300);
			}catch(InterruptedException ex){}
		}
	}
	private void sleep(){
		try{
			long now = System.currentTimeMillis();
			// Example: if the last redraw was 1000 ms ago, this waits 2000 ms; if it was 3000 ms
			// or more ago, there is no wait. An interrupt cuts the wait short.
			long timeToWait = millisPerFrame - (now - lastRendering);
			if(timeToWait > 0)
				Thread.sleep(timeToWait);
		}catch(InterruptedException ex){}
		
		checkPause();
	}
	private void markRender(){
		lastRendering = System.currentTimeMillis();
	}
	@Override
	public void setScore(Object key, double score) {
		// Pause holds the learner here too: the score chart is the one shown.
		checkPause();
		ITrace2D trace = traces.get(key);
		if (trace == null) {
			trace = new Trace2DSimple(Thread.currentThread().getName());

			traces.put(key, trace);

			// The colour index is the map size after insertion, so the first key gets colors[1]
			// and the tenth wraps to colors[0].
			trace.setColor(colors[traces.size() % colors.length]);
			scoreChart.addTrace(trace);
		}
		
		// Each score goes one x step past the trace's largest x, so points line up by call count
		// for each key.
		trace.addPoint(trace.getMaxX() + 1, score);
	}
}
