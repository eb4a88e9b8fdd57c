package lanvoro.microarrayClustering;

import be.ac.ulg.montefiore.run.jahmm.Observation;
import be.ac.ulg.montefiore.run.jahmm.ObservationInteger;

import cern.jet.math.Arithmetic;

import hep.aida.IHistogram1D;
import hep.aida.bin.StaticBin1D;

import info.monitorenter.gui.chart.IErrorBarPainter;
import info.monitorenter.gui.chart.ITrace2D;
import info.monitorenter.gui.chart.errorbars.AErrorBarPolicyConfigurable;
import info.monitorenter.gui.chart.ITracePoint2D;
import info.monitorenter.gui.chart.errorbars.ErrorBarPainter;
import info.monitorenter.gui.chart.pointpainters.PointPainterDisc;
import info.monitorenter.gui.chart.pointpainters.PointPainterLine;
import info.monitorenter.gui.chart.traces.Trace2DSimple;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import lanvoro.common.ArrayAggregates;
import lanvoro.libbn.Utils;
import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.libbn.structures.DataSet;
import lanvoro.libbn.structures.Variable;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmLearner;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmMotifModel;
import lanvoro.microarrayClustering.motifSearch.pmm.PromoterMarkovModel;

import org.apache.log4j.Logger;
import org.biojava.bio.dist.SimpleDistribution;
import org.biojava.bio.gui.DNAStyle;
import org.biojava.bio.gui.DistributionLogo;
import org.biojava.bio.gui.SymbolStyle;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.AlphabetIndex;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.jfree.data.xy.XYSeries;

public class Utilities{
    private static final Logger log=Logger.getLogger(Utilities.class);
    public static SymbolStyle colorLogoStyle;
    static{
        DNAStyle temp=new DNAStyle();
        try{ 
        temp.setFillPaint(DNATools.a(), Color.RED);
        temp.setFillPaint(DNATools.t(), Color.BLUE);
        temp.setFillPaint(DNATools.g(), Color.GREEN);
        temp.setFillPaint(DNATools.c(), Color.YELLOW);
        }catch(IllegalSymbolException e){
            log.warn("bad symbol while setting sytle colors" +e);
        }
        colorLogoStyle=temp;
    }
 
    public static ITrace2D getTrace(Record record){
        // The point x is the value's position in the record, from 0; the trace is named by the
        // record key.
        ITrace2D trace=new Trace2DSimple(record.getKey().toString());
        int i=0;
        for(Number n : record){
            trace.addPoint(i++,n.doubleValue() );
        }
        return trace;
    }
    public static XYSeries getSeries(Record record){
        XYSeries series=new XYSeries(record.getKey().toString());

        int i=0;
        for(Number n : record){
            series.add(i++,n.doubleValue() );
        }
        return series;
    }
    
    public static ErrorBarPolicyStddev buildErrorBarPolicy(Color color){
        ErrorBarPolicyStddev errorBarPolicy=new ErrorBarPolicyStddev();
        errorBarPolicy.setShowNegativeYErrors(true);
        errorBarPolicy.setShowPositiveYErrors(true);
        IErrorBarPainter errorBarPainter=new ErrorBarPainter();
        // End points and connections share one color; both directions of the bar are shown.
        errorBarPainter.setEndPointPainter(new PointPainterDisc());
        errorBarPainter.setEndPointColor(color);
        errorBarPainter.setConnectionPainter(new PointPainterLine());
        errorBarPainter.setConnectionColor(color);
        errorBarPolicy.setErrorBarPainter(errorBarPainter);
        return errorBarPolicy;
    }
    /**
     * replace every continuous value by its natural log, shifting all values first so they are positive.
     */
    public static void logData(DataSet data){
        double minValue=Double.POSITIVE_INFINITY;
        List<Variable> variables=data.getVariables();//cache them

        for(Record rec : data){
            for(int v=0;v<variables.size();v++){
                if( variables.get(v).getVariableType() == Variable.VariableType.CONTINUOUS){
                    double value=rec.getValue(v).doubleValue();
                    if(value<minValue)
                        minValue=value;
                }
            }
        }
        log.debug("minValue: "+minValue);
        // Positive data is not shifted. Otherwise the shift moves the minimum to 1, so it maps to
        // ln(1)=0. For example, a minimum of -3 gives minValue -4, so -3 becomes ln(1) and 0
        // becomes ln(4).
        if(minValue>0)
            minValue=0;
        else
            minValue-=1;
        
        for(Record rec : data){
            for(int v=0;v<variables.size();v++){
                if( variables.get(v).getVariableType() == Variable.VariableType.CONTINUOUS){
                    double value=rec.getValue(v).doubleValue();
                    log.debug("old: "+value+", shifted: "+(value - minValue)+", new value: "+Math.log(value -minValue));
                    value=Math.log(value - minValue);
                    if(Double.isNaN(value))
                        log.warn("ln("+rec.getValue(v).doubleValue()+") is nan");
                    rec.setValue(v,value );
                }
            }
        }
        // Stored statistics are stale after values change in place, so they are refreshed here.
        data.recomputeStats();
    }
    /**
     * normalize the data of columns start (inclusive) to end (exclusive) of each record
     * to zero mean and unit standard deviation.
     */
    public static void normalizeData(DataSet data,int start,int end){
        if(end > data.getVariables().size())
            throw new IllegalArgumentException("end larger than number of variables: "+end+" > "+data.getVariables().size());
        for(Record rec : data){
            StaticBin1D bin=new StaticBin1D();
            // Statistics are per record, over columns start..end-1, not per column. A record whose
            // values there are all equal gives standard deviation 0, so 0/0 yields NaN.
            for(int v=start;v<end;v++){
                    bin.add(rec.getValue(v).doubleValue());
            }
            for(int v=start;v<end;v++){
                    double value=(rec.getValue(v).doubleValue()-bin.mean())/ bin.standardDeviation();
                    rec.setValue(v,new Double(value) );
            }
        }
        data.recomputeStats();
    }
    public static void normalizeContData(DataSet data){
        List<Variable> variables=data.getVariables();
        for(Record rec : data){
            // Per record, over its continuous values only. Discrete values are left untouched and
            // do not enter the mean.
            StaticBin1D bin=new StaticBin1D();
            for(int v=0;v<variables.size();v++){
                if( variables.get(v).getVariableType() == Variable.VariableType.CONTINUOUS){
                    bin.add(rec.getValue(v).doubleValue());
                }
            }
            for(int v=0;v<variables.size();v++){
                if( variables.get(v).getVariableType() == Variable.VariableType.CONTINUOUS){
                    double value=(rec.getValue(v).doubleValue()-bin.mean())/ bin.standardDeviation();
                    rec.setValue(v,new Double(value) );
                }
            }
        }
        data.recomputeStats();
    }
    /**
     * remove data records whose variance is greater than the (n+1)-th smallest variance in the data.
     */
    public static void dataVarianceFilter(DataSet data, int n){
        if(n>=data.size())
            throw new IllegalArgumentException("n must be less than data size: "+n+">="+data.size());
        
        double[] vars=new double[data.size()];
        double[] sortedVars=new double[data.size()];
        int r=0;
        for(Record record : data){
            StaticBin1D bin=new StaticBin1D();
            // Variance covers every value of the record, discrete ones included.
            for(Number value : record){
                bin.add(value.doubleValue() );
            }
            vars[r]=bin.variance();
            r++;
        }
        System.arraycopy(vars, 0, sortedVars, 0, vars.length);
        Arrays.sort(sortedVars);
        // variance threshold
        double maxVar=sortedVars[n];
        log.debug("vars: "+Arrays.toString(sortedVars));
        log.debug("max var: "+maxVar);
        r=0;
        // vars was filled in iteration order, so this second pass must visit the records in that
        // same order for vars[r] to match its record.
        for (Iterator<Record> itr=data.iterator();itr.hasNext();)
        {
            itr.next();
            if(vars[r]>maxVar)
                itr.remove();
            r++;
        }
    }
    public static void waitForInput(){
        try{
            // Blocks until one byte arrives on standard input.
            System.in.read();
        }catch(IOException e){
            log.error("error while waiting for input: "+e );
        }
    }
    public static void pause(){
        try{
            // Waits 10 seconds; an interrupt ends the wait early and is otherwise ignored.
            Thread.sleep(10000);
        }catch(InterruptedException e){
        }
    }
    /**
     * return a string representation of a single column of a data set.
     */
    public static String dataColToString(DataSet data,int colIndex){
        StringBuilder sb=new StringBuilder();

        int dataSize=data.size();
        int i=0;

        Variable var =data.getVariables().get(colIndex);
        boolean isDiscrete=( var.getVariableType() == Variable.VariableType.DISCRETE );
        
        sb.append("[");
        for(Record rec : data){
            // Discrete values print as integers. The comma is skipped after the last record by
            // counting against data.size().
            if(isDiscrete)
                sb.append(rec.getValue(colIndex).intValue());
            else
                sb.append(rec.getValue(colIndex).toString() );
            if( ++i < dataSize )
                sb.append(",");
        }
        sb.append("]");
        return sb.toString();
    }
    /**
     * return a string representation of a data sets, organized by column instead of the default row order. 
     */
    public static String dataByCol(DataSet data){
        StringBuilder sb=new StringBuilder();
        int varNum=data.getVariables().size();
        sb.append("\n");

        for(int v=0;v < varNum;v++){
            sb.append(data.getVariables().get(v)+" "+dataColToString( data,v)+"\n");
        }
        return sb.toString();
    }
    /**
     * return a string representation of a data sets discrete columns, organized by column instead of the default row order
     */
    public static String discreteDataByCol(DataSet data){
        StringBuilder sb=new StringBuilder();
        int varNum=data.getVariables().size();
        sb.append("\n");

        for(int v=0;v < varNum;v++){
            if((data.getVariables().get(v)).getVariableType() == Variable.VariableType.DISCRETE){
                sb.append(data.getVariables().get(v)+" "+dataColToString( data,v)+"\n");
            }
        }
        return sb.toString();
    }
    
    
    public static String observationToSequence(Observation observation){
        return observationToSequence(Arrays.asList( new Observation[]{observation}) );
    }
    public static String observationToSequence(List <? extends Observation> observation){
        // Each observation must be an ObservationInteger whose value is a DNA symbol index.
        AlphabetIndex index=new ConsistantAlphabetIndex(DNATools.getDNA());
        StringBuilder sb=new StringBuilder();
        try{
            for(Observation obs : observation){
                sb.append( DNATools.dnaToken(index.symbolForIndex(((ObservationInteger)obs).value )));
            }
        }catch(IllegalSymbolException e){
            // A value with no DNA symbol makes this return a fixed message instead of throwing.
            return "failed to translate";
        }
        return sb.toString();
    }
    public static String highlight(String source,String substr){
        // substr is a regular expression, and the replacement treats $ and \ specially. It matches
        // literally only for plain text.
        return source.replaceAll(substr,substr.toUpperCase());
    }

    public static String summarizeWeights(double[][] weights){
        StringBuilder sb=new StringBuilder();
        sb.append("\n");
        
        for(double row[] : weights)
            sb.append(Utils.roundedArray(row)+"\n");

        // Rows are clusters, so each printed sum is a cluster's total weight over all records.
        for(int c=0;c<weights.length;c++){
            double sum=0;
            for(int i=0;i<weights[c].length;i++)
                sum+=weights[c][i];
            sb.append("sum for cluster "+c+": "+sum+"\n");
        }
        return sb.toString();
    }
    public static String printHistagram(IHistogram1D bins){
        StringBuilder sb=new StringBuilder("\n");
        for(int i=0;i<bins.xAxis().bins();i++)
            sb.append("bin "+i+"["+bins.xAxis().binLowerEdge(i)+"-"+
                      bins.xAxis().binUpperEdge(i)+"]: "+bins.binEntries(i)+"\n");
        sb.append(" mean: "+bins.mean()+", rms: "+bins.rms() );
        return sb.toString();
    }
    /**
     * Natural log of the hypergeometric probability C(n,x)·C(m,s−x)/C(m+n,s): x successes in s
     * draws from n successes and m failures. Summing log factorials avoids overflow. All factorial
     * arguments must be non-negative, so 0<=x<=n and 0<=s−x<=m. For example, s=2, n=2, m=2, x=1
     * gives ln(4/6).
     */
    public static double lnHypergeometric(int s,int n, int m,int x){
        double v1=Arithmetic.logFactorial(m) + Arithmetic.logFactorial(n) +
                  Arithmetic.logFactorial(s) + Arithmetic.logFactorial(m + n - s);
        double v2=Arithmetic.logFactorial(x) + Arithmetic.logFactorial(n - x) +
                    Arithmetic.logFactorial(m + x - s) + Arithmetic.logFactorial(s - x) + 
                    Arithmetic.logFactorial(m + n);
        return v1-v2;
    }
    public static double hypergeometric(int s,int n, int m,int x){
        return Math.exp( lnHypergeometric(s,n,m,x));
    }

    public static Gaussian[][] buildLengthDistros(int[][] lengths){
        // Default spread of 100 symbols around each observed length.
        return buildLengthDistros(lengths, 100);
    }
    public static Gaussian[][]  buildLengthDistros(int[][] lengths, double stddev){
        Gaussian[][] distros=new Gaussian[lengths.length][];
        for(int i=0;i<lengths.length;i++){
            distros[i]=new Gaussian[lengths[i].length];
            for(int j=0;j<lengths[i].length;j++){
                // Each Gaussian is centred on one observed spacing length.
                distros[i][j]=new Gaussian(lengths[i][j],stddev);
            }
        }
        return distros;
    }
    /**
     * return an array containing the length (in symbols) of each spacing (between motifs), given an array of motif locations, 
     * where the location of a motif is its start.
     * @return an array of [positions.length][positions[i].length + 1] dimentions. The number of positons is one greater becuase the 
     * last "position" is the end of the sequence.
     */
    public static int[][] buildLengthArray(int[][] positions, int motifLength, int maxLength){
        int[][] lengths=new int[positions.length][];
        for(int i=0;i<positions.length;i++){
            // Starting at -motifLength makes the first spacing equal positions[i][0]. Positions
            // must be ascending, or spacings go negative. With motifLength 5, positions {10,30}
            // and maxLength 50, lengths are {10,15,15}. An empty row yields {maxLength}.
            int pos=-motifLength;
            lengths[i]=new int[positions[i].length +1];
            for(int j=0;j<positions[i].length;j++){
                lengths[i][j]=positions[i][j] - pos - motifLength;
                pos=positions[i][j];
                log.debug("length "+lengths[i][j]+", now pos: "+pos);
            }
            log.debug("maxLength: "+maxLength+", diff: "+(maxLength-pos-motifLength));
            lengths[i][positions[i].length]=maxLength-pos-motifLength;
        }
        return lengths;
    }

    /**
     *
     *@param distro distribution, indexed by symbol indecies, in the same order as the symbols of `alpha'
     */
    public static DistributionLogo makeLogo(Distribution distro,FiniteAlphabet alpha,SymbolStyle style) 
            throws IllegalSymbolException,IllegalAlphabetException{
        if(alpha==null)
            alpha=DNATools.getDNA();
        DistributionLogo logo=new DistributionLogo();
        
        SimpleDistribution logoDistro=new SimpleDistribution(alpha);
        AlphabetIndex index=new ConsistantAlphabetIndex(alpha);

        for(int i=0;i<alpha.size();i++){
            // Probabilities are read by position 0..alpha.size()-1. distro must use the same
            // symbol order as ConsistantAlphabetIndex on alpha.
            logoDistro.setWeight(index.symbolForIndex(i), distro.getProbability( i));
        }
        logo.setDistribution(logoDistro);
        // With a null style the logo keeps its default style.
        if(style !=null)
            logo.setStyle(style);
        return logo;
    }
    /**
     * Builds initial mixing weights from a seed clustering: each record gets weight 1 in its own cluster
     * and 0 in all others.
     */
    public static double[][] exactWeights(int numSequences, Clustering clustering) {


        int clusterCount=clustering.size();
        double[][] weights=new double[clusterCount][numSequences];
        log.debug("cluster count: "+clusterCount+",  data size: "+numSequences);

        int r=0;
        int c=0;
        for(Cluster cluster : clustering){
            for(Record rec : cluster)
                weights[c][r++]= 1;
            c++;
        }
        log.debug(Utilities.summarizeWeights( weights));
        return weights;
    }

    /**
     * As above, but each record's column is the position of its sequence in pData, found by key,
     * so the sequences need not be listed cluster by cluster.
     */
    public static double[][] exactWeights(SequenceData pData, Clustering clustering) {
        double[][] weights=new double[clustering.size()][pData.size()];
        int c=0;
        for(Cluster cluster : clustering){
            for(Record rec : cluster)
                weights[c][pData.indexOf(rec.getKey().toString())]= 1;
            c++;
        }
        return weights;
    }

    /**
     * reads the contents of a file containing true locations of motfs
     * @return a map from sequence names to arrays containing the start position and length of a motif with in that given sequence 
     */
    public static Map<String,int[]> readLocations(File file){
        Map<String,int[]> locations=new HashMap<String,int[]>();
        Scanner scanner=null;
        try{
            scanner=new Scanner(file);
            while(scanner.hasNext()){
                // read data and trim
                String key=scanner.next();
                // Each line is four whitespace-separated tokens: name, an ignored token, start,
                // length. A token that is not an integer where one is expected throws.
                scanner.next(); // skip disc var
                int start=scanner.nextInt();
                int length=scanner.nextInt();
                // Only the first line for a name is kept; later lines for it are ignored.
                if(!locations.containsKey(key))
                    locations.put(key,new int[]{start,length});
            }
        }catch(IOException e){
            log.error(" error reading real locations: "+e,e);
        }finally{
            if(scanner!=null) scanner.close();
        }
        return locations;
    }
    /**
     * write a set of motif locations to a file, in the format read by readLocations
     * @param locations map from sequence names to arrays containing the start position and length of a motif with in that given sequence
     */
    public static void writeLocations(File file,Map<String,int[]> locations)
            throws IOException{
        BufferedWriter bw=new BufferedWriter(new FileWriter(file));
        for(Map.Entry<String, int[]> entry : locations.entrySet()){
            // The fixed second column fills the token that readLocations skips. Null entries are
            // not written.
            if(entry.getValue() !=null)
                bw.append( entry.getKey()+"\tsome_seq\t"+entry.getValue()[0]+"\t"+entry.getValue()[1]+"\n");
        }
        bw.close();
    }
    /**
     * print the viterbi path of a pmmModel on a sequence, marking highly scoring regions.
     */
    public static String viterbiTest(PromoterMarkovModel pmm, SymbolList sequence){
        PmmLearner learner=new PmmLearner();
        int[] observations=PmmMotifModel.createObservations(sequence);
        StringBuilder sb=new StringBuilder();
        DecimalFormat df=new DecimalFormat("#.##");

        int[][] bestSequence=learner.bestStateSequence( pmm, observations);
        double[] scores=learner.stateScores( pmm, observations,bestSequence);
        double min=ArrayAggregates.min(scores);
        sb.append("\n");
        for(int i=0;i<bestSequence.length;i++){
            sb.append(Arrays.toString(bestSequence[i]) +"\t"+df.format(scores[i])+"\t");
            // The bar length is the score above the row minimum times 100, truncated. The
            // lowest-scoring row gets no bars, and 0.25 above it gives 25.
            for(int j=0;j<(int)((scores[i]-min)*100);j++)
                sb.append("|");
            sb.append("\n");
        }
        return sb.toString();
    }


    public static class ErrorBarPolicyStddev extends 
            AErrorBarPolicyConfigurable{
        List<Double> stddevs=new ArrayList<Double>(100);
        
        public void addStddev(int i,double d){
            // Pads with zeros so index i exists. Unset indices then draw bars of zero length.
            while(stddevs.size() <=i)
                stddevs.add(0.0);
            // NaN is stored as 0 so the bars stay drawable.
            if(Double.isNaN(d))
                d=0.0;
            stddevs.set(i,d);
        }
        public void addStddev(double d){
            if(Double.isNaN(d))
                d=0.0;
            stddevs.add(d);
        }
        /**
         * Returns the pixel y of the bar's lower end (mean - sd), not an offset. A point whose x is
         * not an index filled via addStddev gets no bar.
         */
        @Override
        protected int internalGetNegativeYError(int xPixel, int yPixel, ITracePoint2D original) {
            int index=getIndex(original.getX());
            if(index < 0 || index >= stddevs.size())
                return yPixel;
            log.debug("NEG var "+original.getX()+": "+(original.getY()-stddevs.get(index)));
            return getTrace().getRenderer().getAxisY().translateValueToPx(original.getY()-stddevs.get(index));
        }

        /**
         * Returning the point's own x gives the error bar no horizontal extent.
         */
        @Override
        protected int internalGetNegativeXError(int xPixel, int yPixel, ITracePoint2D original) {
            return xPixel;
        }

        @Override
        protected int internalGetPositiveYError(int xPixel, int yPixel, ITracePoint2D original) {
            int index=getIndex(original.getX());
            if(index < 0 || index >= stddevs.size())
                return yPixel;
            log.debug("POS var "+original.getX()+": "+(original.getY()+stddevs.get(index)));
            return getTrace().getRenderer().getAxisY().translateValueToPx(original.getY()+stddevs.get(index));
        }

        @Override
        protected int internalGetPositiveXError(int xPixel, int yPixel, ITracePoint2D original) {
            return xPixel;
        }

        /** The bars are drawn from the pixel forms above; they have no horizontal extent. */
        public double getXError(double x) {
            return 0;
        }

        /** The largest sd given, so the y-range of the chart makes room for every bar. */
        public double getYError(double y) {
            double max=0;
            for(double sd: stddevs)
                max=Math.max(max,sd);
            return max;
        }
        /**
         * Accepts x only within 0.3 of an integer. Anything else is logged and yields -1, for which
         * the getters draw no bar.
         */
        private int getIndex(double d){
            if(Math.abs(Math.round(d) - d)>.3){
                log.error("index "+d+" is not an integer");
                return -1;
            }
            return (int)Math.round(d);
        }
    }
}
