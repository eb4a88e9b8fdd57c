/*
 * Command-line entry point for the clustering program, with three modes chosen in main: -a reads a
 * stored result under a prefix and logs per-cluster variance statistics, --recluster rebuilds a
 * cluster file from a stored result and a data file, and otherwise runClustering loads a data set,
 * learns a clustered model by structural EM with greedy structure search and BIC scoring, and
 * writes the result files under the prefix. A parse error or missing required option ends the
 * process through die.
 */
package lanvoro.microarrayClustering;

import hep.aida.bin.StaticBin1D;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import lanvoro.common.DbConnection;
import lanvoro.libbn.dataSources.DbDataSource;
import lanvoro.libbn.structures.DataSet;
import lanvoro.microarrayClustering.clusters.MapClusteringMethod;
import lanvoro.microarrayClustering.learner.LearnerResult;
import lanvoro.microarrayClustering.learner.SemObserver;
import lanvoro.microarrayClustering.learner.StructuralEMLearner;
import lanvoro.microarrayClustering.motifSearch.PromotorData;
import lanvoro.microarrayClustering.structureScores.BICScore;
import lanvoro.microarrayClustering.structureSearches.GreedySearch;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

public class Main {

    private static final Logger log = Logger.getLogger(Main.class);

    public static void main(String[] args) {
        CommandLine cmd = null;
        Options options = new Options();

        options.addOption("a", "analyze", false, "run in analyze mode, which expects that data already exists");
        options.addOption("d", "data", true, "name of input data file");
        options.addOption("p", "prefix", true, "prefix to use for output files");
        options.addOption("c", true, "number of clusters to use");
        options.addOption("t", "threads", true, "number of threads to use. default: 4");

        options.addOption("r", "resize", false, "perform cluster resizing");
        options.addOption("l", "log", false, "apply natural log to the data");
        options.addOption("s", "restarts", true,"number of randdom restarts to perform. default: 1");        
        options.addOption("m", "motifs", true,"number of motifs to search for. default: 0");
        options.addOption("b", "promotors", true,"filename of fasta file containing promotor data");
        options.addOption("n", "normalize", false,"normalize each row to have mean 0 and sd 1");

        options.addOption("g", "groups", true,"number of groups in structure to use");
        
        options.addOption(OptionBuilder.withLongOpt("recluster")
                .withDescription("create a new clustering with given suffix")
                .hasArg()
                .create());
        try {
            // die exits the process, so cmd is non-null past this point.
            cmd = new PosixParser().parse(options, args);
        } catch (ParseException e) {
            die(e.getMessage(), options);
        }

        String dataFile = null;
        String prefix = null;
        String promotorFile = null;
        int clusterCount=0;
        int threadCount=0;
        int restarts=1;
        int groupCount=0;
        // The prefix is checked first because all three modes need it; analyze mode returns before
        // a data file is required.
        if (cmd.hasOption("p")) {
            prefix = cmd.getOptionValue("p");
        } else {
            die("no prefix given", options);
        }
        if (cmd.hasOption("a")) {
            analyzeDistros(prefix);
            return;
        }

        if (cmd.hasOption("d")) {
            dataFile = cmd.getOptionValue("d");
        } else {
            die("no data file given", options);
        }

        // Recluster mode returns before -c and -g are checked, so it needs only -p, -d and
        // --recluster.
        if(cmd.hasOption("recluster")){
            createClustering(dataFile, prefix, cmd.getOptionValue("recluster"));
            return;
        }
        
        if (cmd.hasOption("c")) {
            clusterCount = Integer.parseInt(cmd.getOptionValue("c"));
        } else {
            die("no cluster count given (-c)", options);
        }
        if (cmd.hasOption("g")) {
            groupCount = Integer.parseInt(cmd.getOptionValue("g"));
        } else {
            die("no group count given (-g)", options);
        }

        // Defaults are 1 restart, 4 threads and 0 motifs; a non-numeric value throws
        // NumberFormatException out of main.
        restarts = Integer.parseInt(cmd.getOptionValue('s',"1"));
        threadCount = Integer.parseInt(cmd.getOptionValue("t","4"));
        int motifCount = Integer.parseInt(cmd.getOptionValue("m","0"));        
        // A promotor file requires an explicit -m, while -m alone is accepted.
        if(cmd.hasOption("b")){
            if(! cmd.hasOption("m")){
                die(" promotor file given, but no motif count specified, use -m ",options);
            }
            promotorFile = cmd.getOptionValue("b");
        }

        // The -r, -l and -n flags arrive as the resize, logData and normalize booleans.
        runClustering(dataFile, prefix, clusterCount,groupCount, threadCount, restarts, cmd.hasOption('r'),cmd.hasOption('l'),cmd.hasOption('n'),
                      motifCount, promotorFile);
    }

    /**
     * Prints the message and usage to stderr and exits with status 1, so callers never continue
     * after it.
     */
    private static void die(String message, Options options) {
        System.err.println(message + "\n" + getUsage(options));
        System.exit(1);
    }
    private static String getUsage(Options options) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Formats help at width 80 with left and description padding of 4; the syntax text lists
        // the three invocation forms.
        new HelpFormatter().printHelp(new PrintWriter(baos, true), 80,
            "Main -p <string>  -d < file>  -c <int> [options]\n"
            + "Main -p <string>  -a \n"+
            "Main -p <string> -d < file> --recluster <string>",
            "", options, 4, 4, "");
        return new String(baos.toByteArray());
    }


    /**
     * Same as the observer-taking overload with no observer.
     */
    public static void runClustering(String filename, String prefix,
            int clusterCount, int groupCount,int threadCount, int restarts,
            boolean resize,boolean logData, boolean normalize, int motifCount, String promotorFile) {
        runClustering(filename, prefix, clusterCount, groupCount, threadCount, restarts, resize, logData, normalize,
                      motifCount, promotorFile, null);
    }

    /**
     * As above, reporting the learning to <em>observer</em> when it is not null.
     */
    public static void runClustering(String filename, String prefix,
            int clusterCount, int groupCount,int threadCount, int restarts,
            boolean resize,boolean logData, boolean normalize, int motifCount, String promotorFile,
            SemObserver observer) {
        try {
            DataSet ds = new DataSet(new FileInputStream(filename));
            // The natural-log transform is applied before normalization when both are requested.
            if(logData){
                Utilities.logData(ds);
                // The log-transformed copy is written to filename.ln only when no such file
                // exists, so an existing one is kept.
                if( ! new File(filename+".ln").exists() ){
                    ds.write(new FileOutputStream(filename+".ln"));
                }
            }
            if(normalize){
                Utilities.normalizeContData(ds);
            }
            
            // The greedy search starts from a random structure and runs in quick-search mode.
            GreedySearch gSearch = new GreedySearch(clusterCount, threadCount);
            gSearch.setStartingPoint(GreedySearch.StartingPoint.RANDOM);
            gSearch.setQuickSearch(true);

            StructuralEMLearner seml = new StructuralEMLearner(ds, clusterCount, groupCount,threadCount);
            if(promotorFile != null)                                           
                seml.setMotifSearch(new PromotorData(promotorFile), motifCount);
            if(observer != null)
                seml.setObserver(observer);
            seml.setAdjustClusters(resize);
            seml.setStructureScore(new BICScore());
            seml.setStructureSearch(gSearch);
            // Learning runs inside randomRestarts; getResult is read only afterwards.
            seml.randomRestarts(restarts);

            LearnerResult result = seml.getResult();
            // The motif data set is written whenever motifCount is positive, whether or not a
            // promotor file was given.
            if(motifCount > 0)
                ds.write(new FileOutputStream(prefix+"-motifs.ds"));            
            result.write(prefix);
            // Writes the learned clustering to prefix-learned.clstr; any exception in the whole
            // run is only logged, so the caller gets no failure signal.
            new MapClusteringMethod().buildClustering(ds, result).write(new FileOutputStream(prefix+"-learned.clstr"));
        } catch (Exception e) {
            log.error("clustering error", e);
        }
    }

    public static void dumpDbData() {
        try {
            // server and account come from the settings file database.properties
            Properties settings = new Properties();
            // The name is resolved relative to Main's package on the classpath.
            InputStream is = Main.class.getResourceAsStream("database.properties");
            try {
                settings.load(is);
            } finally {
                is.close();
            }
            DbConnection dbc = new DbConnection(settings.getProperty("host"), settings.getProperty("port"),
                    settings.getProperty("database"), settings.getProperty("user"), settings.getProperty("password"));
            DbDataSource source = new DbDataSource(dbc);

            // write ds to a file
            FileOutputStream fos = new FileOutputStream("small_dataset_test.ds");
            source.getData().write(fos);
            fos.close();
        } catch (IOException e) {
            log.error("io error", e);
        } catch (Exception e) {
            log.error("db error", e);
        }
    }

    /**
     * A result that cannot be read is logged and nothing is printed.
     */
    public static void analyzeDistros(String prefix) {
        try {
            LearnerResult distros = new LearnerResult(prefix);
            printClusterVariances(distros);
        } catch (IOException e) {
            log.error("could not read distros: " + e);
        }

    }

    public static void createClustering(String dataFile, String prefix, String clusterSuffix){
        try {
            LearnerResult result = new LearnerResult(prefix);
            log.debug("loading data");
            DataSet data = new DataSet(new FileInputStream(dataFile));
            log.debug("createing clustering");
            // Output name is prefix, suffix and ".clstr" joined, e.g. prefix "run1" and suffix "b"
            // give run1b.clstr.
            new MapClusteringMethod().buildClustering(data, result).write(new FileOutputStream(prefix+clusterSuffix+".clstr"));
            log.debug("done'");
        } catch (IOException ex) {
            log.error("io error: "+ex);
        }
    }

    /**
     * Sorts cluster indices by mean ascending and logs each cluster's mean and standard deviation,
     * e.g. means 3.0, 1.0, 2.0 give the order 1, 2, 0.
     */
    public static void printClusterVariances(LearnerResult distros) {

        StaticBin1D[] bins = Analyzer.clusterVarienceStats(distros);
        Integer[] order = new Integer[bins.length];

        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {

            public int compare(Integer o1, Integer o2) {
                return Double.compare(bins[o1].mean(), bins[o2].mean());
            }
        });
        for (int i = 0; i < bins.length; i++) {
            int index = order[i];
            // Standard deviation is the square root of the bin variance.
            log.info("cluster " + index + " mean: " + bins[index].mean() +
                    ", sd: " + Math.sqrt(bins[index].variance()));
        }
    }
}
