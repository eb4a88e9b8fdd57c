/*
 * Captures the outcome of a learning run (variable list, cluster distribution, per-variable
 * per-cluster data distributions, structures, active-set motifs, motif models and score), either
 * copied from a LearnerState or read back from files written earlier. The state-based constructor
 * fills dataDistros as [variable][cluster], while the .distros file holds one row per cluster, so
 * writeDistros and readDistros transpose between the two layouts. write produces .stctr, .distros
 * and .motifs files, plus .mm for the first motif model. read(prefix) restores .stctr, .distros
 * and, when present, .mm, but never the .motifs file.
 */
package lanvoro.microarrayClustering.learner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lanvoro.libbn.Utils;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.structures.Variable;
import lanvoro.microarrayClustering.DataDistributionSet;
import lanvoro.microarrayClustering.DataNode;
import lanvoro.microarrayClustering.motifSearch.MotifModel;
import lanvoro.microarrayClustering.motifSearch.pmm.PmmMotifModel;
import lanvoro.microarrayClustering.structures.Structure;
import lanvoro.microarrayClustering.structures.StructureUtils;

import org.apache.log4j.Logger;

/**
 * Learner objects presist their state into learner result objects.  This allows the learner to finish (possibly
 * percist its state to disk), while used can still do things with the results in this class.
 * 
 *
 */
public class LearnerResult
{
    private static final Logger log = Logger.getLogger(LearnerResult.class);

    // holds the distributions and dependencies for all variables.
    Variable[] variables;
    Distribution clusterDistro;
    /**
     * Indexed [variable][cluster]; each inner array holds clusterCount distributions.
     */
    Distribution[][] dataDistros;

    MotifModel[] motifModels;

    List<Structure> structure;
    /**
     * Stays null when the state had no active set; writeMotifs then writes nothing and toString
     * prints null.
     */
    String[] motifs = null;
    double score;
    int clusterCount;
    
    /**
     * @param variables name of data variables
     * @param state learner state to copy the results from
     */
    public LearnerResult(Variable[] variables,
            LearnerState state)
    {
        this.variables = variables;
        // LearnerState.getStructure refreshes its own list from the data nodes and returns that
        // same list object, so this field shares it with the state.
        structure = state.getStructure();
        clusterDistro = state.getClusterDistro();
        score = state.getFinalScore();
        
        // An active set is optional; only the active-set constructor of LearnerState supplies one.
        if( state.getActiveSet() != null)
            motifs = state.getActiveSet().getMotifs();
        motifModels = state.getMotifModels();
        
        DataNode[] nodes = state.getDataNodes();
        clusterCount = state.getClusterCount();
        // nodes[v] must correspond to variables[v] and answer getDistribution for every cluster
        // index below clusterCount; the distribution references are copied, not the distributions.
        dataDistros = new Distribution[variables.length][];
        for (int v = 0; v < variables.length; v++)
        {
            dataDistros[v] = new Distribution[clusterCount];
            for (int c = 0; c < clusterCount; c++)
            {
                dataDistros[v][c] = nodes[v].getDistribution(c);
            }
        }


    }

    /**
     * Read data from disk.  Automaticaly extends .distros, .stctr and .mm
     * @param prefix file name prefix
     * @throws IOException
     */
    public LearnerResult(String prefix) throws IOException
    {
        // The .motifs file is not read, so getMotifs returns null for a result loaded this way.
        read(prefix);
    }

    public LearnerResult(String distroFile, String structureFile,
            String motifDistroFile) throws IOException
    {
        // motifDistroFile may be null, in which case motifModels stays null.
        read(distroFile, structureFile, motifDistroFile);
    }

    public int getClusterCount()
    {
        return clusterCount;
    }

    public Variable[] getVariables()
    {
        return variables;
    }

    public Distribution getClusterDistro()
    {
        return clusterDistro;
    }

    public DataDistributionSet[] getDataDistros()
    {
        // Each set is a live view: getDistributions returns the stored inner array for that
        // variable, so changes made through it change this result.
        DataDistributionSet[] sets = new DataDistributionSet[variables.length];
        for (int i = 0; i < sets.length; i++)
        {
            final int index = i;
            sets[i] = new DataDistributionSet()
            {
                public Distribution[] getDistributions()
                {
                    return dataDistros[index];
                }
            };
        }
        return sets;
    }

    public Distribution[] getDistroGroup(int group)
    {
        throw new UnsupportedOperationException();
    }

    public List<Structure> getStructure()
    {
        return structure;
    }
    
    public String[] getMotifs()
    {
        return motifs;
    }
    public MotifModel[] getMotifModels()
    {
        return motifModels;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("score: " + score + " cluster count: " + clusterCount + "\n");
        sb.append("variables: " + Arrays.toString(variables) + "\n");
        sb.append("cluster distro: " + clusterDistro + "\n");
        sb.append("structure: " + structure + "\n");
        sb.append("active set motifs: "+Arrays.toString(getMotifs()));
        sb.append("\n");

        // One row per cluster; for each variable it prints the group that variable's structure
        // assigns to cluster c, then the distribution, so structure needs at least as many entries
        // as dataDistros.
        for (int c = 0; c < clusterCount; c++)
        {
            sb.append("clstr " + c + " ");
            for (int v = 0; v < dataDistros.length; v++)
            {
                int g = structure.get(v).groupOf(c);
                sb.append(g + ":" + dataDistros[v][c]);
                if( v+1 < dataDistros.length)
                    sb.append(", ");
            }
            sb.append("\n");
        }
        if (motifModels != null)
        {
            for(int i=0; i< motifModels.length; i++)
            {
                sb.append("motif "+i +"\n");
                sb.append(motifModels[i]);
            }
        }
        return sb.toString();
    }

    public void write(String prefix) throws IOException
    {
        
        // Writes .stctr, then .distros, which throws IOException when no data distributions are
        // held, then .motifs. FileOutputStream creates the .motifs file even when motifs is null,
        // leaving it empty.
        StructureUtils.write(new FileOutputStream(prefix + ".stctr"),
                Arrays.asList(variables),
                structure);
        writeDistros(new FileOutputStream(prefix + ".distros"));
        writeMotifs(new FileOutputStream(prefix + ".motifs"));

        // Only the first motif model is saved; read restores it as a single PmmMotifModel.
        if (motifModels != null && motifModels.length !=0)
            motifModels[0].write(new FileOutputStream(prefix + ".mm"));
    }

    public void read(String distroFile, String structureFile,
            String motifDistroFile) throws IOException
    {
        // Structure is read first; readDistros then sets variables, clusterDistro, score,
        // dataDistros and clusterCount.
        structure = StructureUtils.read(new FileInputStream(structureFile));
        
        readDistros(new FileInputStream(distroFile));
        
        if (motifDistroFile !=null)
            motifModels = new MotifModel[]{new PmmMotifModel
                            (new FileInputStream(motifDistroFile))};
    }
    public void read(String prefix) throws IOException
    {
        structure = StructureUtils.read(new FileInputStream(prefix+".stctr"));

        readDistros(new FileInputStream(prefix+".distros"));

        // Runs without motif models write no .mm file.
        if (new File(prefix+".mm").exists())
            motifModels = new MotifModel[]{new PmmMotifModel
                        (new FileInputStream(prefix+".mm"))};
    }

    private void writeDistros(OutputStream os) throws IOException
    {
        if (dataDistros == null || dataDistros.length == 0)
            throw new IOException("no data given");
        
        // Layout: a tab-separated line of variable names, a cluster_distro line, a score line,
        // then one line per cluster starting with its index and followed by one distribution per
        // variable, all tab-separated; readDistros expects exactly this order.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os));
        // write variable names
        for (int v = 0; v < variables.length; v++)
        {
            out.append(variables[v].getName());
            if (v + 1 < variables.length)
            {
                out.append("\t");
            }
        }
        out.newLine();
        out.append("cluster_distro\t" +clusterDistro);
        out.newLine();
        out.append("score\t" +score);
        out.newLine();

        // write distributions organized by cluster
        for (int c = 0; c < clusterCount; c++)
        {
            // readDistros skips this index; row order alone gives the cluster number.
            out.append("" + c);
            for (int v = 0; v < variables.length; v++)
            {
                out.append("\t");
                out.append(dataDistros[v][c].toString());
            }
            out.newLine();
        }
        out.close();
    }

    private void readDistros(InputStream is) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));

        // names
        List<Variable> vars = Utils.readVariableLine(in.readLine(),new String[0]);
        variables = new Variable[vars.size()];
        vars.toArray(variables);

        // cluster distro
        clusterDistro = Utils.parseDistro(parseValue(in.readLine(),"cluster_distro"));
        // score
        score = Double.parseDouble(parseValue(in.readLine(),"score"));

        dataDistros = new Distribution[variables.length][];
        String line;
        List<List<Distribution>> tempDistros = new LinkedList<List<Distribution>>();
        // Each remaining line is one cluster; token 0 (the index) is dropped. With 2 variables and
        // 3 cluster lines, tempDistros holds 3 rows of 2 and dataDistros becomes 2 arrays of 3.
        while ((line = in.readLine()) != null)
        {
            List<Distribution> row = new LinkedList<Distribution>();
            String[] tokens = line.split("\t");
            for (int i = 1; i < tokens.length; i++)
            {
                row.add( Utils.parseDistro(tokens[i]) );
            }
            tempDistros.add(row);
        }
        // clusterCount comes from the number of rows read, not from the indices written in the
        // file.
        clusterCount = tempDistros.size();
        for(int v=0; v<variables.length; v++)
        {
            dataDistros[v] = new Distribution[clusterCount];
            for(int c=0; c<clusterCount; c++)
            {
                // Transposes row-per-cluster into [variable][cluster]; a row with fewer
                // distributions than variables throws IndexOutOfBoundsException.
                dataDistros[v][c] = tempDistros.get(c).get(v);
            }
        }        
        is.close();
    }

    private String parseValue(String line, String name) throws IOException
    {
        String[] tokens = line.split("\t");
        // Throws unless the line splits into exactly two tab-separated fields whose first equals
        // the expected label.
        if ( tokens.length != 2 || ! tokens[0].equals(name))
            throw new IOException("missing property "+name+"\n"+line);
        return tokens[1];
    }

    private void writeMotifs(OutputStream os) throws IOException
    {
        if(motifs == null)
            return;

        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os));
        for(int i=0; i<motifs.length; i++)
        {
            // Each line is motif- with the index, a tab, then the motif string.
            out.append("motif-"+i+"\t"+motifs[i]);
            out.newLine();
        }
        out.close();
    }
    

}
