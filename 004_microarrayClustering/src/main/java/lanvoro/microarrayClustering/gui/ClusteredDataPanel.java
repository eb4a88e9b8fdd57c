/*
 * Swing panel that plots each non-empty cluster's per-variable mean, with a standard-deviation
 * error bar, on a jchart2d chart filling the panel. Setting either the clusters or the variables
 * rebuilds the chart, but only once both are non-null; until then it logs and keeps the old
 * traces. Each rebuild first removes every trace, then adds fresh ones directly to the chart.
 */
package lanvoro.microarrayClustering.gui;

import hep.aida.bin.StaticBin1D;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.ITrace2D;
import info.monitorenter.gui.chart.traces.Trace2DSimple;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JPanel;

import lanvoro.common.Rainbow;
import lanvoro.libbn.dataSources.Record;
import lanvoro.microarrayClustering.Utilities;
import lanvoro.microarrayClustering.clusters.Cluster;

import org.apache.log4j.Logger;
import org.jdesktop.layout.GroupLayout;

public class ClusteredDataPanel extends JPanel implements ClusterChart {

    private final static Logger log=Logger.getLogger(ClusteredDataPanel.class);

    /**
     * The chart is also the panel's only child, through chartPanel.
     */
    Chart2D chart=new Chart2D();
    /**
     * Both stay null until set, and reloadChart draws only when both are present.
     */
    Collection<Cluster> clusters;
    Collection<Integer> variables;
    
    /** Creates new form ClusteredDataPanel */
    public ClusteredDataPanel() {
        initComponents();
    }

    public void setClusters(Collection<Cluster> clusters){
        this.clusters=clusters;
        reloadChart();
    }
    public void setVariables(Collection<Integer> variables){
        this.variables=variables;
        reloadChart();
    }

    /**
     * The x position counts the variables in iteration order from 0, so variables {7, 2} plot at
     * x=0 and x=1.
     */
    private void reloadChart(){
        if(variables == null || clusters==null){
            log.info("no data to plot");
            return;
        }
        emptyChart();

        // count non-empty clusters
        int nonEmptyCount=0;
        for(Cluster cluster : clusters){
            if(cluster.size()>0)nonEmptyCount++;
        }
        Color[] colors=Rainbow.rainbow(nonEmptyCount);
        int v,c=0;
        Utilities.ErrorBarPolicyStddev errBar;
        for(Cluster cluster : clusters){
            // Empty clusters get no trace and no color, which keeps colors aligned with c.
            if(cluster.size()<1)continue;
            ITrace2D trace=new Trace2DSimple("cl"+cluster.getName());
            errBar=Utilities.buildErrorBarPolicy(colors[c]);
            v=0;
            for(Integer varIndx : variables){
                StaticBin1D bin=new StaticBin1D(); 
                for(Record rec : cluster){
                    bin.add(rec.getValue(varIndx).doubleValue());
                }
                errBar.addStddev(Math.sqrt(bin.variance()));
                trace.addPoint(v++,bin.mean());
            }
            trace.addErrorBarPolicy(errBar);
            trace.setColor(colors[c]);
            chart.addTrace(trace);
            c++;
        }
    }

    private void emptyChart(){
        // Traces are copied first so that removing them does not change the collection being
        // iterated.
        LinkedList traces=new LinkedList(chart.getTraces());
        for(Object trace : traces){
            chart.removeTrace((ITrace2D)trace);
        }
    }

    private void initComponents() {

        // The chart itself serves as chartPanel and gets a layout of its own.
        chartPanel = chart;

        GroupLayout chartPanelLayout = new GroupLayout(chartPanel);
        chartPanel.setLayout(chartPanelLayout);
        chartPanelLayout.setHorizontalGroup(
            chartPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 400, Short.MAX_VALUE)
        );
        chartPanelLayout.setVerticalGroup(
            chartPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 300, Short.MAX_VALUE)
        );

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The gaps ask for 400 by 300 pixels, and the chart stretches to fill the panel.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 400, Short.MAX_VALUE)
            .add(chartPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 300, Short.MAX_VALUE)
            .add(chartPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }
    private javax.swing.JPanel chartPanel;
}
