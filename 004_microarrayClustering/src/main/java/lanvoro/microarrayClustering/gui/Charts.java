/*
 * Static builders turn clusters of records, or per-cluster Gaussian distributions from a
 * LearnerResult, into jchart2d traces. Each builder makes one trace per cluster, with points per
 * chosen variable: means with standard-deviation error bars, standard deviations, scaled density
 * curves, histograms or per-record confidence. Each trace is created by newTrace on one shared
 * hidden chart so that it can take points, and asChart or addTraces must then move it to the chart
 * shown. Trace arrays may hold null slots, which addTraces and makeBars skip. Colors come from
 * Rainbow, indexed by the trace's position among the clusters drawn.
 */
package lanvoro.microarrayClustering.gui;

import hep.aida.bin.StaticBin1D;
import hep.aida.ref.Histogram1D;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.ITrace2D;
import info.monitorenter.gui.chart.traces.Trace2DSimple;
import info.monitorenter.gui.chart.traces.painters.TracePainterDisc;
import info.monitorenter.gui.chart.traces.painters.TracePainterVerticalBar;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lanvoro.common.Rainbow;
import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.microarrayClustering.Constants;
import lanvoro.microarrayClustering.DataDistributionSet;
import lanvoro.microarrayClustering.Utilities;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.learner.LearnerResult;

import org.apache.log4j.Logger;

public class Charts {
    private final static Logger log=Logger.getLogger(Charts.class);
    /**
     * Pixel width of each bar set by makeBars.
     */
    private final static int barWidth=2;

    private Charts(){}

    /**
     * Builds a new chart and moves each non-null trace onto it, taking it off the chart it was on.
     */
    public static Chart2D asChart(ITrace2D[] traces){
        Chart2D chart=new Chart2D();
        Charts.addTraces(chart,traces);
        return chart;
    }
   
    public static void addTraces(Chart2D chart, ITrace2D[] traces){
        for(ITrace2D trace : traces){ 
            // Null entries are skipped, because several builders leave unused trailing slots null.
            // A trace moves from the hidden chart (see newTrace), and one already here stays.
            if(trace!=null && trace.getRenderer()!=chart){
                trace.getRenderer().removeTrace(trace);
                chart.addTrace(trace);
            }
        }
    }

    /** Holds new traces; one chart, as every Chart2D starts a repaint timer of its own. */
    private static final Chart2D hiddenChart=new Chart2D();

    /**
     * A trace on the hidden chart: jchart2d takes points and error bars only on a trace that is
     * on a chart. addTraces moves it, with its points, to the chart shown.
     */
    private static ITrace2D newTrace(String name){
        ITrace2D trace=new Trace2DSimple(name);
        hiddenChart.addTrace(trace);
        return trace;
    }

    /**
     * Builds one trace per non-empty cluster, where the point at x=v is the mean of variables[v]
     * over the cluster's records, with that variable's standard deviation as its error bar. The
     * array is sized by clusters.size(), so slots past the non-empty count stay null: three
     * clusters with one empty give two traces and a trailing null.
     */
    public static ITrace2D[] clusteredDataChart(Collection<Cluster> clusters, int[] variables){
        ITrace2D[] traces=new ITrace2D[clusters.size()];    
        if(clusters==null || variables==null)return traces;

        // count non-empty clusters
        int nonEmptyCount=0;
        for(Cluster cluster : clusters){
            if(cluster.size()>0)nonEmptyCount++;
        }
        // Colors are indexed by c, which counts only the non-empty clusters filled so far, so
        // empty clusters take no color.
        Color[] colors=Rainbow.rainbow(nonEmptyCount);
        int v,c=0;
        Utilities.ErrorBarPolicyStddev errBar;
        for(Cluster cluster : clusters){
            if(cluster.size()<1)continue;
            traces[c]=newTrace(cluster.getName());
            errBar=Utilities.buildErrorBarPolicy(colors[c]);
            for(v=0; v<variables.length; v++){
                // A fresh bin for each variable, so the mean and variance cover only this variable
                // across the cluster's records.
                StaticBin1D bin=new StaticBin1D(); 
                for(Record rec : cluster){
                    bin.add(rec.getValue(variables[v]).doubleValue());
                }
                // Standard deviations are added in the same order as the points, one per variable.
                errBar.addStddev(Math.sqrt(bin.variance()));
                traces[c].addPoint(v,bin.mean());
            }
            traces[c].addErrorBarPolicy(errBar);
            traces[c].setColor(colors[c]);
            c++;
        }
        return traces;
    }

    /**
     * Builds one trace per listed cluster index, placing the point at x=v on the mean of that
     * cluster's distribution for variables[v], with its standard deviation as the error bar.
     * dataDistros is indexed first by variable, then by cluster. A non-Gaussian distribution adds
     * no point, which leaves a gap at that x.
     */
    public static ITrace2D[] distroTraces(LearnerResult distros, int[] clusters, 
        int[] variables)
    {
        ITrace2D[] traces=new ITrace2D[clusters.length];    
        if(clusters==null || variables==null)return traces;

        DataDistributionSet[] dataDistros=distros.getDataDistros();
        int c,v;
        Color[] colors=Rainbow.rainbow(clusters.length);
        Utilities.ErrorBarPolicyStddev errBar;
        for(c=0; c < clusters.length; c++){
            traces[c]=newTrace("cl"+clusters[c]);
            errBar=Utilities.buildErrorBarPolicy(colors[c]);
            for(v=0; v<variables.length; v++){
                Distribution distro=dataDistros[variables[v]].getDistributions()[clusters[c]];
                if(distro instanceof Gaussian){
                    Gaussian g=(Gaussian)distro;
                    errBar.addStddev(v,Math.sqrt(g.getVariance()));
                    traces[c].addPoint(v,g.getMean());
                }
            }
            traces[c].addErrorBarPolicy(errBar);
            traces[c].setColor(colors[c]);
        }
        return traces;
    }

    /**
     * Peak density of a normal curve, 1/sqrt(2*pi*variance): variance 1 gives about 0.399, and
     * variance 0.25 gives about 0.798.
     */
    private final static double gaussianHeight(Gaussian g){
        return 1/Math.sqrt(g.getVariance()*2*Math.PI);
    }
    /**
     * Draws density curves per cluster, scaled so the highest peak among all plotted Gaussians
     * reaches 1. The extra last slot holds a trace named defaults for variables whose structure
     * puts this cluster in Constants.DEFAULT_GROUP. Curves of such variables go to that trace
     * instead of the cluster's own.
     */
    public static ITrace2D[] distroLineTraces(LearnerResult distros, int[] clusters, int[] variables){
        ITrace2D[] traces=new ITrace2D[clusters.length+1];    
        if(clusters==null || variables==null)return traces;

        DataDistributionSet[] dataDistros=distros.getDataDistros();
        int c,v;
        int defaultTrace=clusters.length;
        Color[] colors=Rainbow.rainbow(clusters.length);

        //find the max probability of the gaussians
        double maxHeight=Double.NEGATIVE_INFINITY;
        for(c=0; c < clusters.length; c++){
            for(v=0; v<variables.length; v++){
                Distribution distro=dataDistros[variables[v]].getDistributions()[clusters[c]];
                if(distro instanceof Gaussian &&
                   maxHeight < gaussianHeight((Gaussian)distro))
                {
                    maxHeight=gaussianHeight((Gaussian)distro);
                }
            }
        }
        log.debug("maxHeight: "+maxHeight);
        // A tallest peak of 0.798 gives a scale of about 1.253.
        double scale=1/maxHeight;

        // add default values for unused variables
        traces[defaultTrace]=newTrace("defaults");
        for(c=0; c < clusters.length; c++){
            traces[c]=newTrace("cl"+clusters[c]);
            for(v=0; v<variables.length; v++){
                Distribution distro=dataDistros[variables[v]].getDistributions()[clusters[c]];
                if(distro instanceof Gaussian){
                    if(distros.getStructure().get(variables[v]).isMember(clusters[c],Constants.DEFAULT_GROUP))
                        plotGaussian((Gaussian)distro,traces[defaultTrace],scale);
                    else plotGaussian((Gaussian)distro,traces[c],scale);
                }
            }
            // The defaults trace gets no color here.
            traces[c].setColor(colors[c]);
        }
        // When no curve went to defaults, the slot repeats the first cluster trace. addTraces then
        // skips that entry, because the trace is already on the target chart.
        if(traces[defaultTrace].isEmpty())traces[defaultTrace]=traces[0];
        return traces;
    }

    /**
     * Adds the curve scaled by scale, in steps of sd/10 from mean-4sd up to, but not including,
     * mean+4sd, which makes about 80 points. For mean 5 and sd 2, x runs from -3 in steps of 0.2
     * to just under 13.
     */
    private static void plotGaussian(Gaussian g, ITrace2D trace, double scale){
        int stepCount=100;
        double mean=g.getMean();
        double sd=Math.sqrt(g.getVariance());
        //a gaussian distribution is ~ 99.99% within 4 std deviations
        double stepSize=(10*sd)/stepCount;
        for(double d=mean-(4*sd); d < mean+(4*sd); d+=stepSize){
            trace.addPoint(d,g.getProbability(d)*scale);
        }
    }

    /**
     * THIS IS EXTREMLY EXPENSIVE, and should not be used interactivly.
     */
    public static ITrace2D[] histogramChart(Collection<Cluster> clusters, int[] variables){
        
        // Builds one trace per non-empty cluster, holding a 100-bin histogram for each variable in
        // turn, all appended to the same trace.
        ITrace2D[] traces=new ITrace2D[clusters.size()];    
        if(clusters==null || variables==null)return traces;
        double maxHeight=Double.NEGATIVE_INFINITY;

        int binCount=100;
        List<Histogram1D[]> histograms=new ArrayList<Histogram1D[]>(clusters.size());
        // maxHeight starts negative, so this is true and the tallest bin is searched across every
        // cluster and variable.
        boolean findMaxHeight=maxHeight < 0;
        for(Cluster cluster : clusters){
            if(cluster.size()==0)continue;
            double min,max,value;
            Histogram1D[] histArray=new Histogram1D[variables.length]; 
            for(int v=0; v<variables.length; v++){
                min=Double.POSITIVE_INFINITY;
                max=Double.NEGATIVE_INFINITY;
                // find min and max
                for(Record rec : cluster){
                    value=rec.getValue(variables[v]).doubleValue();
                    if(value>max)max=value;
                    if(value<min)min=value;
                }
                // The range is widened by 1 on each side so the extreme values fall inside a bin:
                // values 2 to 8 give edges 1 and 9, with bins 0.08 wide.
                histArray[v]=new Histogram1D(cluster.getName(),binCount,min-1,max+1);
                for(Record rec : cluster){
                    value=rec.getValue(variables[v]).doubleValue();
                    histArray[v].fill(value); //add 1
                }
                // minMaxBins()[1] gives the index of this histogram's highest bin.
                if(findMaxHeight &&
                  maxHeight < histArray[v].binHeight(histArray[v].minMaxBins()[1]))
                {
                    maxHeight=histArray[v].binHeight(histArray[v].minMaxBins()[1]);
                }
            }
            histograms.add(histArray);
            
        }
        Color[] colors=Rainbow.rainbow(histograms.size());
        if(maxHeight<=0)maxHeight=1; //avoid divide by 0
        log.debug("histogram max height: "+maxHeight);
        double min,max,stepSize,d;
        int c=0,i;
        for(Histogram1D[] ha : histograms){
            if(ha.length==0)continue;
            traces[c]=newTrace(ha[0].title());
            for(Histogram1D histogram : ha){
                min=histogram.xAxis().lowerEdge();
                max=histogram.xAxis().upperEdge();
                d=min;
                stepSize=(max-min)/binCount;
                // Each point's x is a bin's lower edge, and its y is the bin count divided by the
                // global maximum, so the tallest bin plots at 1.
                for(i=0; i<binCount; i++){
                    traces[c].addPoint(d,histogram.binHeight(i)/maxHeight);
                    d+=stepSize;
                }
            }
            traces[c].setColor(colors[c]);
            c++;
        }
        return traces;
    }

    /**
     * One painter is shared by all non-null traces.
     */
    public static void makeBars(Chart2D chart, ITrace2D[] traces){
        TracePainterVerticalBar painter=new TracePainterVerticalBar(barWidth,chart);
        for(ITrace2D trace : traces){
            if(trace!=null)trace.setTracePainter(painter);
        }
    }


    /**
     * Builds one trace per cluster, with the point at x=v showing the standard deviation of that
     * cluster's Gaussian for variables[v]; other distributions add no point.
     */
    public static ITrace2D[] distroStddevChart(LearnerResult distros, 
        int[] clusters,int[] variables)
    {
        ITrace2D[] traces=new ITrace2D[clusters.length];    
        if(clusters==null || variables==null)return traces;

        DataDistributionSet[] dataDistros=distros.getDataDistros();
        int c,v;
        Color[] colors=Rainbow.rainbow(clusters.length);
        for(c=0; c < clusters.length; c++){
            traces[c]=newTrace("cl"+clusters[c]);
            for(v=0; v<variables.length; v++){
                Distribution distro=dataDistros[variables[v]].getDistributions()[clusters[c]];
                if(distro instanceof Gaussian){
                    Gaussian g=(Gaussian)distro;
                    traces[c].addPoint(v,Math.sqrt(g.getVariance()));
                }
            }
            traces[c].setColor(colors[c]);
        }
        return traces;
    }


    /**
     * Builds a scatter: x is each record's value for each variable, and y is that record's
     * confidence, read by its position rc in iteration order. A record with two variables gives
     * two discs at the same height. Unlike the other builders, this array holds exactly the
     * non-empty clusters, with no null slots.
     */
    public static ITrace2D[] confidenceTraces(Collection<Cluster> clusters, int[] variables){
        int c,v,rc;
        if(clusters==null)return new ITrace2D[0];
        // count non-empty clusters
        int recordCount=0;
        int nonEmptyCount=0;
        for(Cluster cluster : clusters){
            if(cluster.size()>0)nonEmptyCount++;
        }
        ITrace2D[] traces=new ITrace2D[nonEmptyCount];

        Color[] colors=Rainbow.rainbow(nonEmptyCount);
        c=0;
        for(Cluster cluster : clusters){
            if(cluster.size()==0)continue;
            rc=0;
            traces[c]=newTrace(cluster.getName());
            for(Record rec : cluster){
                for(v=0; v<variables.length; v++)
                    traces[c].addPoint(rec.getValue(variables[v]).doubleValue(),cluster.getConfidence(rc));
                rc++;
            }
            traces[c].setColor(colors[c]);
            // Points are drawn as small discs.
            traces[c].setTracePainter(new TracePainterDisc(1));
            c++;
        }
        return traces;
    }
    
}
