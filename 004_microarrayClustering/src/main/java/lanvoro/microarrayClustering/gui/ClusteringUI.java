/*
 * Opens a Swing window that plots, for each cluster of a clustered data set, the mean and standard
 * deviation of each variable. The constructor reads records and cluster assignments from two fixed
 * relative paths. It builds a JFreeChart of per-cluster means with error bars for the lower panel,
 * and a zoomable jchart2d line chart for a scrollable upper panel. Other builders draw the same
 * kind of chart from learned Gaussian distributions, from synthetic data grouped by cluster label,
 * or as bar histograms of one cluster. The chart field for the lower panel must be set before the
 * layout code wraps it.
 */
package lanvoro.microarrayClustering.gui;

import hep.aida.bin.StaticBin1D;
import hep.aida.ref.Histogram1D;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.ITrace2D;
import info.monitorenter.gui.chart.ZoomableChart;
import info.monitorenter.gui.chart.traces.Trace2DSimple;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lanvoro.common.Rainbow;
import lanvoro.libbn.RandomSource;
import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.libbn.structures.DataSet;
import lanvoro.libbn.structures.Variable;
import lanvoro.libbn.sufficientStats.ContinuousSS;
import lanvoro.microarrayClustering.Analyzer;
import lanvoro.microarrayClustering.DataDistributionSet;
import lanvoro.microarrayClustering.LabeledRecordKey;
import lanvoro.microarrayClustering.Utilities;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.dataSources.ClusteredDataSource;
import lanvoro.microarrayClustering.dataSources.KnownDataSource;
import lanvoro.microarrayClustering.dataSources.SyntheticDataSource;
import lanvoro.microarrayClustering.learner.LearnerResult;
import lanvoro.microarrayClustering.learner.StructuralEMLearner;
import lanvoro.microarrayClustering.structureScores.BICScore;
import lanvoro.microarrayClustering.structureSearches.GreedySearch;

import org.apache.log4j.Logger;
import org.jdesktop.layout.GroupLayout;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StatisticalLineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.statistics.DefaultStatisticalCategoryDataset;

public class ClusteringUI extends JFrame{
	private static final Logger log=Logger.getLogger(ClusteringUI.class);
	
	DataDisplayPanel display;
	JFreeChart dataChart;
	/**
	 * Chart wrapped by the lower panel; loadData or runTests assigns it, and if loading throws it
	 * keeps its default null.
	 */
	JFreeChart distroChart;
	private JPanel dataPanel;
	private JPanel distroPanel;
	private JScrollPane jScrollPane1;
	
	/**
	 * loadData must run before initComponents, because initComponents wraps whatever distroChart
	 * holds at that moment.
	 */
	public ClusteringUI(){
		loadData();
		initComponents();
	}
	/**
	 * Builds a repeatable synthetic data set, charts it, runs structural EM on it with random
	 * restarts, then charts the learned distributions.
	 */
	private void runTests(){
		final int clusterCount=5;
		final int M=1000;
		final int N=10;
		final int numDiscrete=0;
		final int groupCount=5;		
		// Fixing the seed makes the synthetic records and random restarts the same on every run.
		RandomSource.setSeed(896);
		final SyntheticDataSource source=new SyntheticDataSource(clusterCount,N,numDiscrete);		
		source.setContinousVarStddev(1000);
		source.setDiscreteClassCount(5);
		source.setNumRecords(M);
		source.setNoiseLevel(.10);		
		
		dataChart=createDataChart(source.getData(), clusterCount);		
		final StructuralEMLearner seml=new StructuralEMLearner(
					source.getData(), clusterCount, groupCount);					
		
		Runnable learner=new Runnable(){
			public void run(){
				seml.setStructureScore(new BICScore());
				seml.setStructureSearch(
						new GreedySearch(5).setQuickSearch(true).setStartingPoint(GreedySearch.StartingPoint.RANDOM));
				seml.randomRestarts(5);	
				Analyzer.displayResults(seml.getResult(), source);
			}
		};
		// The learner runs on its own thread, but the join below blocks the caller until it
		// finishes, so getResult is read only after learning completes.
		Thread learnerThread=new Thread(learner);
		learnerThread.start();		
		
		try{learnerThread.join();} catch(InterruptedException e){}
		
		distroChart=createDistroChart(seml.getResult());
	}
	/**
	 * On IOException the error is logged and distroChart is left unchanged.
	 */
	private void loadData(){
		String dataFile="mixed/mixed_data.ds";
		String clusterFile="single_run-learned.clstr";
		
		KnownDataSource realData;
		try {
			realData=new ClusteredDataSource(dataFile, clusterFile);
			distroChart=createDataChartFromClustering(realData);
		} catch (IOException e) {
			log.error(e,e);			
		}
	}


	/**
	 * Plots each learned Gaussian as its mean with an error bar of sqrt(variance), so a variance
	 * of 4 draws a bar of half-height 2.
	 */
	private JFreeChart createDistroChart(LearnerResult distros){		
		DefaultStatisticalCategoryDataset stats=new DefaultStatisticalCategoryDataset();
		Variable[] variables=distros.getVariables();
		DataDistributionSet[] dataDistros=distros.getDataDistros();
		
		// Only the first 20 variables are plotted, even when more exist.
		for(int v=0; v < variables.length && v < 20;v++){
			Distribution[] varDistro=dataDistros[v].getDistributions();
			for(int c=0; c < varDistro.length; c++){
				// Distributions that are not Gaussian have no mean and variance here and are
				// skipped.
				if(varDistro[c] instanceof Gaussian){
					Gaussian g=(Gaussian)varDistro[c];
					// The row key is the cluster index and the column key is the variable name, so
					// each cluster becomes one line across the variables.
					stats.add(g.getMean(), Math.sqrt(g.getVariance()), new Integer(c), variables[v].toString());
				}				
			}
		}		
		return assembleChart(stats, "learned distributions");		
	}	
	
	
	/**
	 * Computes mean and standard deviation directly from the records assigned to each cluster, for
	 * at most the first 20 variables.
	 */
	private JFreeChart createDataChartFromClustering(KnownDataSource source){
		DefaultStatisticalCategoryDataset stats=new DefaultStatisticalCategoryDataset();
		Clustering clustering=source.getClustering();
		List<Variable> variables=source.getData().getVariables();
		// Clusters are numbered by their iteration order, and that number becomes the series key.
		int c=0;
		for(Cluster cluster: clustering){			
			for(int v=0; v < variables.size() && v < 20; v++){
				// A fresh bin per cluster and variable keeps statistics from leaking between
				// series.
				StaticBin1D clusterStats=new StaticBin1D();				
				for(Record rec: cluster){
					clusterStats.add(rec.getValue(v).doubleValue());
				}
				stats.add(clusterStats.mean(), Math.sqrt(clusterStats.variance()), 
						new Integer(c), variables.get(v).toString());
			}		
			c++;
		}
		return assembleChart(stats, "data set");		
	}
	/**
	 * Bar chart of value histograms for cluster cid over 20 variables drawn at random, with
	 * replacement, so one variable can appear more than once.
	 */
	private JFreeChart createVarClusterHistogram(KnownDataSource source, int cid){
		DefaultCategoryDataset stats=new DefaultCategoryDataset();
		Clustering clustering=source.getClustering();
		List<Variable> variables=source.getData().getVariables();
		final int binCount=30;
		int[] varIds=new int[20];
		for(int i=0; i < varIds.length;i++){
			varIds[i]=RandomSource.nextInt(variables.size());
		}
		
		Cluster cluster=clustering.getCluster(cid);
		log.debug("cluster: "+cluster);
		for(int v=0; v < varIds.length;v++){					
			// find min and max
			double min=Double.POSITIVE_INFINITY, max=Double.NEGATIVE_INFINITY;
			for(Record rec: cluster){
				double value=rec.getValue(varIds[v]).doubleValue();
				if(value > max) max=value;
				if(value < min) min=value;
			}
			// Widening the range by 1 on each side keeps min and max inside the bins; with min 0
			// and max 28, each of the 30 bins is (28+2)/30 = 1 wide.
			Histogram1D histogram=new Histogram1D(""+v,binCount, min-1, max+1);
			for(Record rec: cluster){
				histogram.fill(rec.getValue(varIds[v]).doubleValue());
			}
			for(int i=0; i < binCount; i++){
				// Each bin is a series and each variable's range string is a category, so every
				// category shows 30 bars.
				stats.addValue(histogram.binHeight(i), "bin "+i, "["+min+","+max+"]");
			}
		}
		return assembleChart(stats, "cluster "+cid+" ("+cluster.size()+ " members)", new BarRenderer());
	}
	/**
	 * Build a chart of the clustering information from a DataSet, showing for
	 * each cluster the mean value of every variable, with standard deviation error bars.
	 * Records are expected to be grouped by cluster label.
	 * @param data the labeled records
	 * @param clusterCount number of clusters
	 * @return the assembled chart
	 */
	private JFreeChart createDataChart(DataSet data, int clusterCount){
		List <Variable>variables=data.getVariables();
		DefaultStatisticalCategoryDataset stats=new DefaultStatisticalCategoryDataset();
		Integer clusterTag=null;
		Integer previousTag=null;
		ContinuousSS[] ss=new ContinuousSS[variables.size()];
		int c=0;
		for(int v=0; v < ss.length;v++){
			ss[v]=new ContinuousSS();
		}
		// Records must arrive grouped by cluster label, because the statistics for a label are
		// flushed as soon as the label changes.
		for(Record rec: data){
			clusterTag=((LabeledRecordKey)rec.getKey()).getClusterLabel();		
			// A change of label closes the previous group: its statistics are added under
			// previousTag and the accumulators are reset.
			if(previousTag != null && ! clusterTag.equals(previousTag)){
				for(int v=0; v < variables.size(); v++){
					double mean=ss[v].getSum()/ss[v].getTotal();
					// Population standard deviation from sums: for values 2 and 4, sum 6, squared
					// sum 20, total 2, mean 3, variance 20/2 - 9 = 1, sd 1.
					double sd=Math.sqrt(ss[v].getSqauredSum()/ss[v].getTotal()-mean*mean);
					stats.add(mean, sd, previousTag, variables.get(v).toString());
					ss[v]=new ContinuousSS();
				}
				
			}
			previousTag=clusterTag;
			for(int v=0; v < variables.size(); v++){
				ss[v].addValue(rec.getValue(v).doubleValue());
			}
		}
		// The last group has no label change after it, so it is flushed here.
		for(int v=0; v < variables.size(); v++){
			double mean=ss[v].getSum()/ss[v].getTotal();
			double sd=Math.sqrt(ss[v].getSqauredSum()/ss[v].getTotal()-mean*mean);
			stats.add(mean, sd, previousTag, variables.get(v).toString());
			ss[v]=new ContinuousSS();
		}		
		return assembleChart(stats, "data set");
	}
	
	/**
	 * Returns the text after the last '-'; "a-b-3" gives "3", and a key without '-' is returned
	 * whole, since lastIndexOf gives -1.
	 */
	private String getTag(String key){
		return key.substring(key.lastIndexOf('-')+1);
	}
	private JFreeChart assembleChart(CategoryDataset stats, String title){
		// Draws lines between the points and no shapes at them; error bars come from the
		// statistical dataset.
		CategoryItemRenderer renderer=new StatisticalLineAndShapeRenderer(true,false);		
		return assembleChart(stats, title, renderer);
	}
	/**
	 * Puts the dataset on a vertical category plot with variables along the x axis and values on
	 * the y axis.
	 */
	private JFreeChart assembleChart(CategoryDataset stats, String title, CategoryItemRenderer renderer){
		CategoryAxis categoryAxis = new CategoryAxis("variables");              
        ValueAxis valueAxis = new NumberAxis("values");
        CategoryItemRenderer itemRenderer=renderer;
       
        renderer.getBaseItemLabelFont();        
        CategoryPlot plot = new CategoryPlot(stats,categoryAxis,valueAxis,itemRenderer);  
        plot.setOrientation(PlotOrientation.VERTICAL);
        // The final true turns on the legend, which lists one entry per series.
        return new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
	}
	
	/**
	 * Draws one trace per non-empty cluster, with x the variable index, y the cluster mean and a
	 * standard-deviation error bar.
	 */
	private Chart2D setupChart2(KnownDataSource source){		
		Chart2D chart=new ZoomableChart();		
		int maxClusterCount=source.getClustering().size();
		List <Variable>variables=source.getData().getVariables();		
		// One more colour than there are clusters is requested, and colours are indexed by the
		// count of traces drawn so far.
		Color[] colors=Rainbow.rainbow(maxClusterCount+1);
		String tag;
		int c=0;		
		for(Cluster cluster: source.getClustering()){
			// Skipping does not advance c, so tags and colours number only the non-empty clusters.
			if(cluster.size() < 1) continue; // skip empty clusters
			
			tag="c"+c;
			ITrace2D trace= new Trace2DSimple(tag);
			// jchart2d takes points and error bars only on a trace that is on a chart.
			chart.addTrace(trace);
			Utilities.ErrorBarPolicyStddev ebp=Utilities.buildErrorBarPolicy(colors[c]);			
			for(int v=0; v < variables.size(); v++){
				StaticBin1D clusterStats=new StaticBin1D();
				for(Record rec: cluster){
					clusterStats.add(rec.getValue(v).doubleValue());
				}
				trace.addPoint(v, clusterStats.mean());
				// Standard deviations are added in the same order as the points, one per variable.
				ebp.addStddev(Math.sqrt(clusterStats.variance()));
			}
			trace.addErrorBarPolicy(ebp);
			trace.setColor(colors[c]);			
			// Because c counts only drawn traces, this stops only when every cluster would have a
			// trace.
			if(++c >= maxClusterCount) break;
		}			
		return chart;
	}
	/**
	 * Loads the clustered data set and builds the per-cluster chart panel.
	 * Returns an empty panel if the data could not be read.
	 */
	private JPanel buildChart(){
		String dataFile="mixed/mixed_data.ds";
		String clusterFile="single_run-learned.clstr";
		
		KnownDataSource realData;
		try {
			realData=new ClusteredDataSource(dataFile, clusterFile);
			// This replaces distroChart after initComponents has already built distroPanel, so
			// that panel keeps the chart made in loadData.
			distroChart=createDataChartFromClustering(realData);
			// Chart2D is a JPanel, so it can be returned as the data panel.
			return setupChart2(realData);
		} catch (IOException e) {
			log.error(e,e);
			return new JPanel();
		}
		
		
	}
	
	private void initComponents() {

	

		// Wraps the chart made in loadData; the GroupLayout below only sets a preferred size of
		// 400 by 99 that can grow.
		distroPanel = new ChartPanel(distroChart);
		GroupLayout distroPanelLayout = new GroupLayout(distroPanel);
		distroPanel.setLayout(distroPanelLayout);
		distroPanelLayout.setHorizontalGroup(
			distroPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(0, 400, Short.MAX_VALUE)
		);
		distroPanelLayout.setVerticalGroup(
			distroPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(0, 99, Short.MAX_VALUE)
		);
		
		getContentPane().setLayout(new GridBagLayout());

		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		jScrollPane1=new JScrollPane();
		jScrollPane1.setMaximumSize(new Dimension(2000, 2000));
		jScrollPane1.setPreferredSize(new Dimension(1500, 700));
		// Reads both files a second time to build the upper chart.
		dataPanel=buildChart();



		dataPanel.setMinimumSize(new Dimension(0, 0));
		// Preferred 3000 by 1000 is larger than the scroll pane's 1500 by 700, so the chart
		// scrolls instead of shrinking.
		dataPanel.setPreferredSize(new Dimension(3000, 1000));
		GroupLayout dataPanelLayout = new GroupLayout(dataPanel);
		dataPanel.setLayout(dataPanelLayout);
		dataPanelLayout.setHorizontalGroup(
			dataPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(0, 3000, Short.MAX_VALUE)
		);
		dataPanelLayout.setVerticalGroup(
			dataPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(0, 1000, Short.MAX_VALUE)
		);
		jScrollPane1.setViewportView(dataPanel);



		GridBagConstraints gridBagConstraints;
		gridBagConstraints= new GridBagConstraints();
		gridBagConstraints.fill=GridBagConstraints.BOTH;
		gridBagConstraints.weightx=.5;
		// Vertical weights of 0.9 here and 0.1 below split extra height 9 to 1 between the upper
		// and lower charts.
		gridBagConstraints.weighty=.9;
		getContentPane().add(jScrollPane1, gridBagConstraints);
		// The distribution chart sits below it.
		gridBagConstraints= new GridBagConstraints();
		gridBagConstraints.gridy=1;
		gridBagConstraints.fill=GridBagConstraints.BOTH;
		gridBagConstraints.weightx=.5;
		gridBagConstraints.weighty=.1;
		getContentPane().add(distroPanel, gridBagConstraints);
		
		// Sizes the window from the preferred sizes set above.
		pack();

	}
	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {

		// The window, including all file reading in the constructor, is built on the event
		// dispatch thread.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new ClusteringUI().setVisible(true);
			}
		});
	}		
}
