/*
 * Finds links between families through sub-profile (sHMM) hits: on each sequence it checks where a
 * hit of one family's sub-profile overlaps a sub-profile hit of another family. findLinks loads
 * per-sequence hit coordinates into shmmCoords (from the shmm-cache file when it exists), runs one
 * search job per family and writes their HIT lines to shmm-output.gz. countHits or
 * countHitsParallel then turns those lines into per-link score statistics and passes them to
 * getBiDiLinks. That method keeps links seen in both directions that pass statsFilter, then writes
 * link statistics, clan precision/recall, clan estimates and a graph. Other jobs write per-family
 * hit counts and sub-profile relative entropies.
 */
package lanvoro.frag;

import cern.colt.function.IntIntDoubleFunction;
import cern.colt.list.IntArrayList;
import cern.colt.map.OpenIntIntHashMap;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import edu.ucf.cs.hmm.visualizer.Hmm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lanvoro.common.ArrayAggregates;
import lanvoro.common.parallel.LineProcessor;
import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.libbn.structures.DataSet;
import lanvoro.libbn.sufficientStats.ContinuousSS;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.parallel.GlobalThreadPool;

import org.apache.log4j.Logger;

/**
 * Links families through overlapping sub-profile (sHMM) hits.
 *
 */
public class SHMMLinker
{
  private static final Logger log = Logger.getLogger(SHMMLinker.class);
  public static final int SCORE_CUTOFF = 0;
  // data
  Clustering clustering;
  /**
   * Clans read by loadClans; member keys are reduced with FragUtils.familyBase before lookup, and
   * this is an empty Clustering when the clan file cannot be read.
   */
  Clustering clans;
  // dir in which all location files for all seeds/families exist
  File locationDir;
  /**
   * Java-serialized shmmCoords; while this file exists, loadShmmLocations returns its contents
   * instead of reading the location files.
   */
  File cacheFile;
  /**
   * Gzipped HIT lines written by findLinks and read back by countHits and countHitsParallel.
   */
  File outputFile;
  /**
   * The graph, dot, stats and clan-estimate files stay null until getBiDiLinks names them from
   * minScore and sizeFraction, so linkStats must not run before that.
   */
  File graphFile;
  File dotFile;
  File domainCoordsFile = null;
  File statsFile;
  File clanEstimateFile;
  File profileDir = null; // directory with sub-profiles
  /**
   * Number of location-file blocks per family, passed through to every FragUtils location read.
   */
  int numBlocks;
  /**
   * Maps a family base name to the index of its clan in clans.
   */
  Map<String, Integer> clanIndex;
  /**
   * Hit coordinates indexed as [sequence id][position of the family in that sequence's family
   * list][sub-profile]; each innermost array is a hit whose entries 0 and 1 are written as its
   * range and whose entry 2 is used as its score.
   */
  int[][][][] shmmCoords;
  /**
   * Family names from the duf file; membership marks a family as U rather than K in the counting
   * jobs and decides which links count as duf to non-duf.
   */
  Set<String> dufs;
  // search params
  private int minScore = 10; // min mean score before adding to bi-di link list
  private int minSize = 10; // min num matches before adding to bi-di link list
  private double sizeFraction = 0.05; // min fraction of source family to have
  // matched, before adding to bi-di link list
  DoubleMatrix2D blosumMatrix;
  // indexes
  int numFamilies;
  int maxMapSize;
  int numMaps;

  /**
   * Built only by overlappingProfiles; spId is the matched entry's index in the other family's hit
   * list, so it doubles as that family's sub-profile id in HIT lines.
   */
  class SpQueryResult
  {
    // pair of sub profile id and location of overlapping sub profile
    int spId;
    int[] subProfile;

    public SpQueryResult(int spid, int[] subProfile)
    {
      this.spId = spid;
      this.subProfile = subProfile;
    }
  }
  // public interface

  public SHMMLinker(File directory, Clustering clustering, File dufFile, File clanFile)
  {
    // Reads every family's locations as a single block.
    this(directory, clustering, 1, dufFile, clanFile);
  }

  public SHMMLinker(File directory, Clustering clustering,
          int numBlocks, File dufFile, File clanFile)
  {
    locationDir = directory;
    this.clustering = clustering;
    this.numBlocks = numBlocks;
    numFamilies = clustering.size();
    // The cache and output paths are fixed under locationDir, and blosum62.prob is read from the
    // same directory below.
    cacheFile = new File(locationDir, "shmm-cache");
    outputFile = new File(locationDir, "shmm-output.gz");
    log.info("locatioin dir: " + locationDir);

    log.debug("building indecies");
    // The duf set and clans are loaded once here; the counting, stats and graph steps read them
    // without loading them again.
    dufs = FragUtils.readDufs(dufFile);
    loadClans(clanFile);
    if (clans == null)
      log.debug("no clans");
    else
      log.debug("num clans: " + clans.size());
    // subProfileRelEntropy skips the BLOSUM step whenever this is null.
    blosumMatrix = FragUtils.readBlosumMatrix(new File(locationDir, "blosum62.prob"));
    log.debug("done");
  }

  public void setDomainCoords(File file)
  {
    // Domain coordinates used by the CoordDataManager built in dumpShmmCoords, findLinks and
    // countKnownUnknownLinks; set this before calling those.
    domainCoordsFile = file;
  }

  public int getMinScore()
  {
    return minScore;
  }

  public void setMinScore(int minScore)
  {
    this.minScore = minScore;
  }

  public int getMinSize()
  {
    return minSize;
  }

  public void setMinSize(int minSize)
  {
    this.minSize = minSize;
  }

  public double getSizeFraction()
  {
    return sizeFraction;
  }

  public void setSizeFraction(double sizeFraction)
  {
    this.sizeFraction = sizeFraction;
  }

  public void setProfileDir(File profileDir)
  {
    this.profileDir = profileDir;
  }

  public void dumpShmmCoords()
  {
    // Fills shmmCoords (or reads it from the cache), then writes one gzipped file per family named
    // <family>.locations.gz, relative to the working directory rather than locationDir.
    CoordDataManager cdm = new CoordDataManager(clustering, domainCoordsFile);
    shmmCoords = loadShmmLocations(cdm);
    for (Cluster cluster : clustering)
    {
      BufferedWriter bw = null;
      try
      {
        bw = new BufferedWriter(new OutputStreamWriter(
                new GZIPOutputStream(
                new FileOutputStream(new File(cluster.getName() + ".locations.gz")))));
        // Family and sequence indexes come from the same CoordDataManager that built shmmCoords,
        // so getShmmCoords can resolve the family's position in each sequence's list.
        int famId = cdm.getFamilyIndex(cluster.getName());
        for (Record rec : cluster)
        {
          int seqId = cdm.getSeqIndex(rec.getKey().toString());
          int[][] profileLocs = this.getShmmCoords(seqId, famId, cdm);
          // Each line is the sequence key followed by one tab-separated start,end pair per
          // sub-profile, or null where the hit was dropped for missing the domain; e.g. seqA,
          // 12,40, null, 55,90.
          if (profileLocs != null)
          {
            bw.write(rec.getKey().toString());
            for (int j = 0; j < profileLocs.length; j++)
              if (profileLocs[j] == null)
                bw.write("\tnull");
              else
                bw.write("\t" + profileLocs[j][0] + "," + profileLocs[j][1]);

            bw.write("\n");
          } else
          {
            log.warn("no data for sequence " + rec.getKey().toString() +
                    " in family " + cluster.getName());
          }
        }
      } catch (IOException e)
      {
        // A write failure abandons only this family; the finally block still closes its file and
        // the loop moves to the next cluster.
        log.error("failed to write cluster " + cluster.getName() + ": " + e, e);
      } finally
      {
        try
        {
          if (bw != null)
            bw.close();
        } catch (IOException e)
        {
        }
      }
    }
  }

  public void findLinks(Iterable<Cluster> clusters)
  {
    log.debug("finding links");
    CoordDataManager cdm = new CoordDataManager(clustering, domainCoordsFile);

    log.debug("loading shmm locations");
    // shmmCoords has to be filled before any search job starts, because every job reads it through
    // overlappingProfiles.
    shmmCoords = loadShmmLocations(cdm);
    log.debug("done");
    List<Callable<Object>> jobs = new ArrayList<Callable<Object>>(clustering.size());
    List<Future<Object>> results = new ArrayList<Future<Object>>(clustering.size());
    ThreadPoolExecutor tpe = GlobalThreadPool.getPool();

    // One job per family index of clustering, submitted to the shared pool; the clusters argument
    // does not select the families searched.
    for (int i = 0; i < clustering.size(); i++)
    {
      results.add(tpe.submit(createSearchJob(i, cdm)));
    }

    BufferedWriter bw = null;
    try
    {
      bw = new BufferedWriter(
              new OutputStreamWriter(new GZIPOutputStream(
              new FileOutputStream(outputFile))));

      Iterator<Future<Object>> i;
      // Each pass writes the text of every finished job and removes it, then sleeps ten seconds,
      // so output is grouped per family in completion order rather than submission order.
      while (!results.isEmpty())
      {
        i = results.iterator();
        while (i.hasNext())
        {
          Future<Object> f = i.next();
          if (f.isDone())
          {
            // get() does not block because isDone was checked first; a job that threw surfaces as
            // ExecutionException, which leaves the loop with the remaining results unwritten.
            bw.write(f.get().toString());
            i.remove();
          }
        }
        Thread.sleep(10000);
      }


    } catch (IOException e)
    {
      log.error("error writeing output to " + outputFile + ": " + e, e);
    } catch (InterruptedException e)
    {
      log.error("jobs interrupted: " + e, e);
    } catch (ExecutionException e)
    {
      log.error("execution exceptoion: " + e, e);
    } finally
    {
      try
      {
        if (bw != null)
          bw.close();
      } catch (IOException e)
      {
        log.error("could not close output file " + e, e);
      }
    }
  }

  public void countHits()
  {
    BufferedReader reader = null;
    Map<Link, ContinuousSS> links = new HashMap<Link, ContinuousSS>();
    log.debug("starting to count");
    try
    {
      reader = new BufferedReader(new InputStreamReader(
              new GZIPInputStream(new FileInputStream(outputFile))));
      String line;
      Link link;
      ContinuousSS ss;
      double score;
      long lineNum = 0;
      while ((line = reader.readLine()) != null)
      {
        // A HIT line is "HIT seqId" then family, sub-profile index, other family, overlapping
        // sub-profile id and score; the first tab follows the seqId, so tokens[1] to tokens[5] are
        // the numeric fields.
        String[] tokens = line.split("\\\t");
        if (lineNum % 10000000 == 0)
          log.debug(lineNum + " " + links.size());
        lineNum++;
        try
        {
          // Scores are integers scaled by 1000: a raw 12500 becomes 12.5, and with minScore 10 a
          // raw 9999 (9.999) is dropped before any link is built.
          score = Integer.parseInt(tokens[5]) / 1000.;
          if (score < minScore)
            continue;
          // Fields are passed in the order the search job wrote them: source family, its
          // sub-profile, other family, its sub-profile.
          link = new Link(Integer.parseInt(tokens[1]),
                  Integer.parseInt(tokens[2]),
                  Integer.parseInt(tokens[3]),
                  Integer.parseInt(tokens[4]));
        } catch (NumberFormatException e)
        {
          // Only NumberFormatException is caught here, so this covers lines with non-numeric
          // fields.
          log.error("skipping bad line: " + line);
          continue;
        }
        // One ContinuousSS per distinct link accumulates every score that passed the cut.
        ss = links.get(link);
        if (ss == null)
        {
          ss = new ContinuousSS();
          links.put(link, ss);
        }
        ss.addValue(score);
      }

    } catch (IOException e)
    {
      log.error("could not read file " + outputFile + ": " + e, e);
    } finally
    {
      try
      {
        if (reader != null)
          reader.close();
      } catch (IOException e)
      {
        log.error("could not close " + outputFile + ": " + e, e);
      }
    }
    log.debug("done counting");

    // The whole link map stays in memory until the bidirectional search has finished.
    getBiDiLinks(links);
  }

  public void countHitsParallel()
  {
    BufferedReader reader = null;
    // Final so the worker below can capture it; every worker adds to this one map.
    final Map<Link, ContinuousSS> links = new HashMap<Link, ContinuousSS>();
    log.debug("starting to count");
    try
    {
      reader = new BufferedReader(new InputStreamReader(
              new GZIPInputStream(new FileInputStream(outputFile))));

      String line;
      long lineNum = 0;
      LineProcessor.LineProcessorWorker worker = new LineProcessor.LineProcessorWorker()
      {
        // All eight threads share this one worker, so each line's values are local.
        public void proccessLine(String line)
        {
          ContinuousSS ss;
          double score;
          Link link;
          String[] tokens = line.split("\\\t");
          try
          {
            score = Integer.parseInt(tokens[5]) / 1000.;
            // Same cut as countHits, read through the getter.
            if (score < getMinScore())
              return;
            link = new Link(Integer.parseInt(tokens[1]),
                    Integer.parseInt(tokens[2]),
                    Integer.parseInt(tokens[3]),
                    Integer.parseInt(tokens[4]));
          } catch (NumberFormatException e)
          {
            log.error("skipping bad line: " + line);
            return;
          }
          // The map is read and filled under its lock, so no worker reads it while another
          // inserts, and each link keeps one ContinuousSS.
          synchronized (links)
          {
            ss = links.get(link);
            if (ss == null)
            {
              ss = new ContinuousSS();
              links.put(link, ss);
            }
          }
          // Locking the single ContinuousSS lets different links update in parallel while two
          // lines for the same link cannot interleave their addValue calls.
          synchronized (ss)
          {
            ss.addValue(score);
          }
        }
      };
      // Lines are handed to the LineProcessor as they are read; parsing and counting happen in the
      // worker.
      LineProcessor lp = new LineProcessor(worker, 8);
      while ((line = reader.readLine()) != null)
      {
        lp.addLine(line);
        // Progress is logged every million lines, with the current number of links.
        if (lineNum % 1000000 == 0)
          log.debug(lineNum + " " + links.size());
        lineNum++;

        // Reading stops once the map holds more than 30,000,000 links, so later lines of the file
        // are not counted.
        if (links.size() > 30000000)
          break;
      }

    } catch (IOException e)
    {
      log.error("could not read file " + outputFile + ": " + e, e);
    } finally
    {
      try
      {
        if (reader != null)
          reader.close();
      } catch (IOException e)
      {
        log.error("could not close " + outputFile + ": " + e, e);
      }
    }
    log.debug("done counting");

    getBiDiLinks(links);
  }

  public void getBiDiLinks(Map<Link, ContinuousSS> links)
  {
    log.debug("starting search for bidi links");
    ContinuousSS ss, destSS;
    Set<Link> seenLinks = new HashSet<Link>();
    // get bi-di links
    Link link;
    Link destLink;

    for (Map.Entry<Link, ContinuousSS> entry : links.entrySet())
    {
      link = entry.getKey();
      ss = entry.getValue();
      // Only the direction met first is added to seenLinks, so the reverse check below skips its
      // partner when iteration reaches it; each pair is reported once, in whichever direction the
      // HashMap yields first.
      if (seenLinks.contains(link))
        continue;
      destLink = link.reverse();
      if (seenLinks.contains(destLink))
        continue;

      // A link is bidirectional only when the reverse link also collected scores at or above
      // minScore during counting.
      destSS = links.get(destLink);

      // Each direction is judged against its own source family's size; with the defaults, a family
      // of 400 needs a total above 20 and a partner family of 100 a total above 10.
      if (destSS != null &&
              statsFilter(clustering.getCluster(link.getSourceFamId()), ss) &&
              statsFilter(clustering.getCluster(link.getDestFamId()), destSS))
      {
        seenLinks.add(link);
        log.info("BIDI\t" + link + "\t" + ss + "\t" + destSS);
      }
    }

    // output file names
    String graphPrefix = "graph-" + minScore + "s-" + sizeFraction + "p";
    // With default thresholds the files are graph-10s-0.05p with .svg, .dot, .stats and .clstr
    // suffixes under locationDir/pfam-graphs; nothing here creates that directory, and the stats
    // write fails without it.
    graphFile = new File(locationDir, "pfam-graphs/" + graphPrefix + ".svg");
    dotFile = new File(locationDir, "pfam-graphs/" + graphPrefix + ".dot");
    statsFile = new File(locationDir, "pfam-graphs/" + graphPrefix + ".stats");
    clanEstimateFile = new File(locationDir, "pfam-graphs/" + graphPrefix + ".clstr");
    // link stats
    linkStats(links, seenLinks, new CoordDataManager(clustering));

    // graphviz  graph
    SHMMGraph grapher = new SHMMGraph(clustering, seenLinks, clans, dufs);
    // The dot source and the rendered graph come from the same bidirectional set as the stats.
    grapher.writeSource(dotFile);
    grapher.writeGraph(graphFile);

  }

  public void countKnownUnknownLinks(Iterable<Cluster> clusters)
  {
    CoordDataManager cdm = new CoordDataManager(clustering, domainCoordsFile);
    // build set of known proteins
    OpenIntIntHashMap knownProteins = new OpenIntIntHashMap(cdm.numSequences());
    // A sequence counts as known when at least one of its families is not in dufs; sequences
    // without a family list are skipped.
    for (Integer seqId : cdm.getSeqIndex().values())
    {
      if (seqId == null || cdm.getFamilies(seqId) == null)
        continue;

      boolean isPuf = true;
      for (int i = 0; i < cdm.getFamilies(seqId).length; i++)
      {
        if (!dufs.contains(clustering.getCluster(cdm.getFamilies(seqId)[i]).getName()))
        {
          isPuf = false;
          break;
        }
      }
      if (!isPuf)
        knownProteins.put(seqId, 1);
    }
    // The PUF figure is every sequence not marked known, so it also includes the skipped ones.
    log.info("num sequences: " + cdm.numSequences() + ", num PUFs: " + (cdm.numSequences() - knownProteins.size()));

    Collection<Callable<int[]>> jobs = new ArrayList<Callable<int[]>>();
    List<Future<int[]>> results = new ArrayList<Future<int[]>>();
    ThreadPoolExecutor tpe = GlobalThreadPool.getPool();

    for (Cluster cluster : clusters)
    {
      // Each family gets a createCountingJob2 job, which writes its own gzipped file.
      jobs.add(createCountingJob2(cluster, knownProteins, cdm));
    }

    int[] sum = {0, 0};
    try
    {
      // invokeAll waits for every job; a job that threw stops the summing loop through
      // ExecutionException.
      results = tpe.invokeAll(jobs);
      for (Future<int[]> result : results)
      {
        int[] temp = result.get();

        for (int i = 0; i < temp.length; i++)
          sum[i] += temp[i];
      }
    } catch (InterruptedException e)
    {
      log.error("jobs interrupted: " + e, e);

    } catch (ExecutionException e)
    {
      log.error("error: " + e, e);
    }


    // createCountingJob2 returns {0, 0}, so these totals stay zero; the counts themselves are in
    // the per-family files.
    log.info("final counts: " + Arrays.toString(sum));
  }

  private Callable<int[]> createCountingJob2(final Cluster cluster, final OpenIntIntHashMap knownProteins, final CoordDataManager cdm)
  {
    // output by sHMM
    // seed -> pfam -> KnownTrue -> sHMM -> score  -> rel. ent
    final File outputDir = new File(locationDir, "counts2-unscaled");
    // Codes stored in each count entry: 0 for a family outside dufs (K), 1 for a family in dufs
    // (U).
    final int K = 0;
    final int U = 1;
    if (!outputDir.exists())
      outputDir.mkdir();

    return new Callable<int[]>()
    {

      public int[] call() throws Exception
      {
        // counts[other family][sub-profile] = {this family's code, other family's code, hits,
        // other family's size}; the outer array spans every family in clustering, inner entries
        // are created only when hit.
        final int[][][] counts = new int[clustering.size()][][];

        // Marks sequences already handled, so a sequence appearing in several location sets is
        // counted only once per job.
        final boolean[] seenSeq = new boolean[cdm.numSequences()];
        // counts[0] being null is the sign that the per-sub-profile arrays have not been sized
        // yet.
        counts[0] = null;

        log.debug(cluster.getName());
        final boolean isDuf = dufs.contains(cluster.getName());

        FragUtils.LocationFilter filter = new FragUtils.LocationFilter()
        {

          public boolean accept(LocationSet ls)
          {
            int seqId = cdm.getSeqIndex(ls.getName());
            if (seenSeq[seqId])
              return false;
            else
              seenSeq[seqId] = true;

            int[] families = cdm.getFamilies(seqId);
            // The sub-profile count of the first accepted location set sizes the rows for every
            // family.
            if (counts[0] == null)
            {
              int numShmms = ls.getProfileLocations().length;
              for (int i = 0; i < counts.length; i++)
                counts[i] = new int[numShmms][];
            }
            for (int i = 0; i < ls.getProfileLocations().length; i++)
            {
              double score = ls.getProfileLocations()[i][2];
              // Only positive scores count; a score of 0 or below leaves the entries untouched.
              if (score > 0)
              {
                for (int j = 0; j < families.length; j++)
                {
                  // The hit is credited to each family on the sequence whose domain it overlaps,
                  // including this cluster's own family.
                  if (FragUtils.overlaps(ls.profileLocations[i],
                          cdm.getDomainCoord(seqId, families[j])))
                  {
                    if (counts[families[j]][i] == null)
                    {
                      Cluster otherCluster = clustering.getCluster(families[j]);
                      // Created on the first overlapping hit, so only families actually hit take
                      // memory and get an output line.
                      counts[families[j]][i] = new int[]{
                                isDuf ? U : K,
                        dufs.contains(otherCluster.getName()) ? U : K,
                        0,
                        otherCluster.size()};

                    }
                    counts[families[j]][i][2]++;
                    // Exceeding the other family's size is only logged; the count is kept, so the
                    // fraction written below can go above 1.
                    if (counts[families[j]][i][2] > counts[families[j]][i][3])
                    {
                      log.debug("too many matches: i=" + i + ", j=" + j + ", family: "
                              + families[j] + " cluster name: " + clustering.getCluster(families[j]));
                      log.debug("counts: " + Arrays.toString(counts[families[j]][i]));
                    }

                    // do not break, count all families that the location overlaps
                  }
                }
              }
            }
            // Returns false for every location set; all the counting happens inside accept.
            return false;
          }
        };

        Writer writer = null;
        try
        {
          double subProfileRelEntropies[] = null;
          // Relative entropies are computed, and written as a seventh column, only when profileDir
          // is set.
          if (profileDir != null)
            subProfileRelEntropies = subProfileRelEntropy(cluster.getName());

          // The filter fills counts during this read, which must finish before the output loop
          // reads them.
          FragUtils.readAllLocations(locationDir, cluster.getName(), numBlocks, false, filter);
          writer = new OutputStreamWriter(
                  new GZIPOutputStream(
                  new FileOutputStream(new File(outputDir, cluster.getName() + ".shmm.gz"))));

          // If no location set reached the filter, counts[i] is still null, the loop throws, and
          // the catch below logs the family, leaving its file empty.
          for (int i = 0; i < counts.length; i++)
          {
            for (int j = 0; j < counts[i].length; j++)
            {
              if (counts[i][j] != null && counts[i][j][2] != 0)
              {
                // Example: FAM-3, K, OTHER, U, 30, 0.05 for 30 hits against a family of 600; the
                // last field is hits divided by the other family's size.
                writer.write(cluster.getName() + "-" + j + "\t" + (counts[i][j][0] == 1 ? "U" : "K") + "\t"
                        + clustering.getCluster(i).getName() + "\t"
                        + (counts[i][j][1] == 1 ? "U" : "K") + "\t" + counts[i][j][2] + "\t"
                        + ((double) counts[i][j][2] / (double) counts[i][j][3]));
                if (profileDir != null)
                  writer.write("\t" + subProfileRelEntropies[j]);
                writer.write("\n");

              }
            }
          }
        } catch (Exception e)
        {
          log.error("error counting dufs and pufs for family " + cluster.getName() + ": " + e, e);
        } finally
        {
          FragUtils.closeAll(writer);
        }
        return new int[]{0, 0};
      }
    };
  }

  private Callable<int[]> createCountingJob3(final Cluster cluster, final OpenIntIntHashMap knownProteins, final CoordDataManager cdm)
  {
    // relative entropy of profiles
    final File outputDir = new File(locationDir, "relent-blosum");
    if (!outputDir.exists())
      outputDir.mkdir();

    return new Callable<int[]>()
    {

      public int[] call() throws Exception
      {


        log.debug(cluster.getName());

        // Writes the per-sub-profile probability files before the entropy file; both read
        // profileDir, which must be set for this job.
        writeProfileProbs(cluster.getName(), outputDir);
        Writer writer = null;
        try
        {
          double subProfileRelEntropies[] = null;
          subProfileRelEntropies = subProfileRelEntropy(cluster.getName());
          writer = new OutputStreamWriter(
                  new GZIPOutputStream(
                  new FileOutputStream(new File(outputDir, cluster.getName() + ".re.gz"))));
          // One line per sub-profile: family name and index, a tab, then its relative entropy.
          for (int j = 0; j < subProfileRelEntropies.length; j++)
          {
            writer.write(cluster.getName() + "-" + j);
            writer.write("\t" + subProfileRelEntropies[j]);
            writer.write("\n");
          }
        } catch (Exception e)
        {
          log.error("error counting dufs and pufs for family " + cluster.getName() + ": " + e, e);
        } finally
        {
          FragUtils.closeAll(writer);
        }
        return new int[]{0, 0};
      }
    };
  }

  private double[] subProfileRelEntropy(String familyName)
  {
    Hmm[] subProfiles = FragUtils.readSubProfiles(profileDir, familyName);
    double[] entropies = new double[subProfiles.length];
    for (int i = 0; i < subProfiles.length; i++)
    {
      final int subProfile = i;
      // Transposing puts symbols on the rows and positions on the columns, matching the row index
      // i used for nullModel below.
      DoubleMatrix2D result = new DenseDoubleMatrix2D(subProfiles[i].mat).viewDice();
      // drop the first and last position columns
      result = result.viewPart(0, 1, result.rows(), result.columns() - 2);
      // When a BLOSUM matrix was loaded it is multiplied on the left, mixing each position's
      // symbol probabilities; its column count must equal the number of symbol rows.
      if (blosumMatrix != null)
      {
        // apply blosum matrix
        result = blosumMatrix.zMult(result, null);
      }

      // forEachNonZero replaces each non-zero cell p by p·ln(p/q), q being the null-model
      // probability of that row's symbol, and leaves zero cells at 0; e.g. p 0.2 against q 0.05
      // gives 0.2·ln 4 ≈ 0.277.
      result = result.forEachNonZero(new cern.colt.function.IntIntDoubleFunction()
      {

        public double apply(int i, int j, double value)
        {
          return value * Math.log(value / subProfiles[subProfile].nullModel[i]);
        }
      });
      // The sum over all symbols and kept positions is the sub-profile's relative entropy in nats.
      entropies[i] = result.zSum();
    }
    return entropies;
  }

  private void writeProfileProbs(String familyName, File dir)
  {
    Hmm[] subProfiles = FragUtils.readSubProfiles(profileDir, familyName);
    Writer writer = null;

    for (int i = 0; i < subProfiles.length; i++)
    {
      try
      {
        // One gzipped file per sub-profile, <family>-<index>.probs.gz in dir, with a row per
        // symbol index 0 to 19 and a tab-separated column per position 1 to M.
        writer = new OutputStreamWriter(
                new GZIPOutputStream(new FileOutputStream(new File(dir, familyName + "-" + i + ".probs.gz"))));
        // for each amino acid
        for (int o = 0; o < 20; o++)
        {
          // for each position in sub-profile
          for (int p = 1; p <= subProfiles[i].M; p++)
          {
            writer.write("" + subProfiles[i].mat[p][o]);
            // Tabs go only between values, so no row ends with a tab.
            if (p + 1 <= subProfiles[i].M)
              writer.write("\t");
          }
          writer.write("\n");
        }
      } catch (IOException e)
      {
        // A failure abandons only this sub-profile's file; the next one is still attempted.
        log.error("failed to write profile prob " + familyName + "-" + i + ": " + e, e);
      } finally
      {
        try
        {
          if (writer != null)
            writer.close();
        } catch (IOException e)
        {
          log.error("could not close " + familyName + "-" + i + ": " + e, e);
        }
      }
    }
  }

  private Callable<int[]> createCountingJob(final Cluster cluster, final OpenIntIntHashMap knownProteins, final CoordDataManager cdm)
  {
    // counts linked to known (K) or unknown (U) proteins
    final File outputDir = new File(locationDir, "counts2");
    if (!outputDir.exists())
      outputDir.mkdir();

    return new Callable<int[]>()
    {

      public int[] call() throws Exception
      {
        // counts = {[hits], [score sums], [hits of known proteins in known families]}
        final int[][] counts = new int[3][];
        // counts and this one-slot holder are final containers so the anonymous filter can fill
        // them on first use.
        final Writer[][] seqWriters = new Writer[1][];
        counts[0] = null;
        seqWriters[0] = null;
        log.debug(cluster.getName());
        final boolean isDuf = dufs.contains(cluster.getName());

        FragUtils.LocationFilter filter = new FragUtils.LocationFilter()
        {

          public boolean accept(LocationSet ls)
          {
            int seqId = cdm.getSeqIndex(ls.getName());
            // A PUF here is any sequence that countKnownUnknownLinks did not mark known.
            boolean isPuf = !knownProteins.containsKey(seqId);

            if (isPuf && isDuf) // skip PUFs for Dufs
              return false;

            // All three count rows and all writers are sized from the first accepted location
            // set's sub-profile count.
            if (counts[0] == null)
            {
              counts[0] = new int[ls.getProfileLocations().length];
              counts[1] = new int[ls.getProfileLocations().length];
              counts[2] = new int[ls.getProfileLocations().length];
            }
            try
            {
              if (seqWriters[0] == null)
              {
                seqWriters[0] = new Writer[ls.getProfileLocations().length];
                // open output files
                for (int i = 0; i < seqWriters[0].length; i++)
                {
                  // One .seq file per sub-profile in the counts2 directory; each stays open until
                  // the finally block below.
                  seqWriters[0][i] = new BufferedWriter(
                          new FileWriter(new File(outputDir,
                          cluster.getName() + "-" + i + ".seq")));
                }
              }

              for (int i = 0; i < ls.getProfileLocations().length; i++)
              {
                double score = ls.getProfileLocations()[i][2];
                if (score > 0)
                {
                  // Hits on PUF sequences or in dufs are counted and listed per sequence; hits on
                  // known sequences of a non-duf family only add to the third row, reported as W.
                  if (isPuf || isDuf)
                  {
                    counts[0][i]++;
                    // The compound assignment narrows the running sum to int after each addition,
                    // e.g. 3 + 2.7 is stored as 5.
                    counts[1][i] += score;
                    seqWriters[0][i].write(ls.getName() + "\t" + score + "\n");
                  } else
                  {
                    counts[2][i]++;
                  }
                }
              }
            } catch (IOException e)
            {
              // Rethrown unchecked because accept cannot declare IOException.
              throw new IllegalStateException("could not open all output files for sequence data", e);
            }
            return false;
          }
        };


        Writer writer = null;
        try
        {
          FragUtils.readAllLocations(locationDir, cluster.getName(), numBlocks, false, filter);

          writer = new BufferedWriter(new FileWriter(new File(outputDir,
                  cluster.getName() + ".shmm")));
          String type = isDuf ? "U" : "K";
          for (int i = 0; i < counts[0].length; i++)
          {
            // Mean score is the truncated sum over the hit count; with no counted hits it is 0/0
            // and prints NaN.
            writer.write(cluster.getName() + "-" + i + "\t" + type + "\t" +
                    counts[0][i] + "\t" + ((double) counts[1][i] / counts[0][i]) + "\n");

            // The W line appears only for sub-profiles with at least one such hit.
            if (counts[2][i] != 0)
              writer.write(cluster.getName() + "-" + i + "\t" + "W" + "\t" +
                      counts[2][i] + "\t" + "\n");
          }
        } catch (Exception e)
        {
          log.error("error counting dufs and pufs for family " + cluster.getName() + ": " + e, e);
        } finally
        {
          FragUtils.closeAll(writer);
          // Closes every per-sub-profile writer, even when counting failed part way.
          FragUtils.closeAll(seqWriters[0]);
        }
        // The family's counted hits go to slot 0 for a duf and slot 1 otherwise, for the caller to
        // sum.
        int sum = ArrayAggregates.sum(counts[0]);
        if (isDuf)
          return new int[]{sum, 0};
        else
          return new int[]{0, sum};
      }
    };
  }

  private Callable<Object> createSearchJob(final int famId, final CoordDataManager cdm)
  {
    return new Callable<Object>()
    {

      public Object call() throws Exception
      {
        // All hits found are appended to this job's own StringBuilder and returned whole, so
        // findLinks writes each family's HIT lines in one piece.
        final Cluster family = clustering.getCluster(famId);
        final StringBuilder sb = new StringBuilder();

        FragUtils.LocationFilter filter = new FragUtils.LocationFilter()
        {

          public boolean accept(LocationSet ls)
          {
            int[][] spLocations = ls.getProfileLocations();
            int seqId = cdm.getSeqIndex(ls.getName());

            // This family's sub-profile hits are paired with every other family on the same
            // sequence; the family itself is skipped.
            int[] otherFamilies = cdm.getFamilies(seqId);
            for (int k = 0; k < otherFamilies.length; k++)
            {
              if (otherFamilies[k] == famId)
                continue;

              for (int j = 0; j < spLocations.length; j++)
              {
                // Unlike the counting jobs, a score of 0 is accepted; only negative scores are
                // skipped.
                if (spLocations[j][2] >= 0)
                {
                  // Yields the other family's remaining sub-profile hits that overlap this hit,
                  // and nothing when this hit misses that family's domain.
                  for (SpQueryResult overlappingSubProfile : overlappingProfiles(seqId,
                          otherFamilies[k], spLocations[j], cdm))
                  {
                    // The space after HIT, not a tab, makes the sequence id share the first field
                    // when countHits splits on tabs.
                    sb.append("HIT " + seqId + "\t" + famId + "\t" + j + "\t"
                            + otherFamilies[k] + "\t" + overlappingSubProfile.spId
                            + "\t" + spLocations[j][2] + "\n");
                  }
                }
              }
            }
            return false;
          }
        };
        try
        {
          // Read errors are logged and whatever text was gathered so far is still returned.
          FragUtils.readAllLocations(locationDir, family.getName(), numBlocks, false, filter);
        } catch (Exception e)
        {
          log.error("error reading location file for " + family.getName() + ": " + e, e);
        }
        return sb.toString();
      }
    };
  }

  public boolean statsFilter(Cluster family, ContinuousSS ss)
  {
    // The mean comes from a Gaussian given the accumulated statistics; all three tests are strict,
    // so a mean exactly equal to minScore fails.
    Gaussian g = new Gaussian();
    g.setSufficientStats(ss);

    return g.getMean() > minScore &&
            ss.getTotal() > minSize &&
            ss.getTotal() > (sizeFraction * family.size());
  }

  Iterable<SpQueryResult> overlappingProfiles(final int seqId, final int famId,
          final int queryFrag[], final CoordDataManager cdm)
  {
    // Null when no coordinates were stored for the sequence, in which case the iterator is empty.
    final int[][] profileLocs = getShmmCoords(seqId, famId, cdm);
    // using valid query to avoid checking again in iterator for every
    // possible value
    final boolean validQuery = FragUtils.overlaps(queryFrag,
            cdm.getDomainCoord(seqId, famId));

    // The iterator is lazy: no overlap with the other family's hits is tested until hasNext is
    // called.
    return new Iterable<SpQueryResult>()
    {

      public Iterator<SpQueryResult> iterator()
      {
        return new Iterator<SpQueryResult>()
        {

          int currentIndex = 0;
          int loc[];

          // hasNext searches from currentIndex and moves past the match it finds, so each call
          // consumes one match; call it once before each next(), as a for-each loop does.
          public boolean hasNext()
          {
            if (profileLocs != null && validQuery)
            {
              for (int i = currentIndex; i < profileLocs.length; i++)
              {
                // Entries set to null in loadShmmLocations because they missed the domain are
                // skipped.
                if (profileLocs[i] != null && FragUtils.overlaps(queryFrag, profileLocs[i]))
                {
                  loc = profileLocs[i];
                  currentIndex = i + 1;
                  return true;
                }

              }
            }
            return false;
          }

          public SpQueryResult next()
          {
            // currentIndex already points past the match, so currentIndex - 1 is the matched
            // sub-profile's index.
            return new SpQueryResult(currentIndex - 1, loc);
          }

          public void remove()
          {
            throw new UnsupportedOperationException("Not supported yet.");
          }
        };

      }
    };
  }

  void linkStats(Map<Link, ContinuousSS> allLinks, Set<Link> bidiLinks, CoordDataManager cdm)
  {
    // shmmClusters[famId] holds as keys the sub-profile ids of that family that take part in any
    // bidirectional link; families with none stay null.
    final OpenIntIntHashMap[] shmmClusters = new OpenIntIntHashMap[clustering.size()];
    int numDufLinks = 0;
    int numFamiliesLinked = 0;

    // assemble families into clusters based on their sHMMs
    for (Link link : bidiLinks)
    {
      addFamily(link.getSourceFamId(), link.getSourcePid(), shmmClusters);
      addFamily(link.getDestFamId(), link.getDestPid(), shmmClusters);

      // Counts links where exactly one end is a duf family.
      if ((dufs.contains(clustering.getCluster(link.getSourceFamId()).getName()) &&
              !dufs.contains(clustering.getCluster(link.getDestFamId()).getName())) ||
              (!dufs.contains(clustering.getCluster(link.getSourceFamId()).getName()) &&
              dufs.contains(clustering.getCluster(link.getDestFamId()).getName())))
        numDufLinks++;
    }

    // write stats
    BufferedWriter writer = null;
    try
    {
      writer = new BufferedWriter(new FileWriter(statsFile));
      // Each row is clan, family, sub-profile, family size, then for each linked partner its
      // name-sub-profile, mean score and total, as built by getDest.
      writer.write("clan\tfamily\tsHMM\tfamily size\tfamily-sHMM\tavg score\tnum seqs matched ...\n");
      for (int famId = 0; famId < shmmClusters.length; famId++)
      {
        if (shmmClusters[famId] != null)
        {
          for (int i = 0; i < shmmClusters[famId].keys().size(); i++)
          {
            int spid = shmmClusters[famId].keys().get(i);

            Cluster sourceFamily = clustering.getCluster(famId);

            final String baseName = FragUtils.familyBase(sourceFamily.getName());
            final Integer clanId = clanIndex.get(baseName);

            // A family without a clan gets an empty clan column.
            String clanName = clanId == null ? "" : clans.getCluster(clanId).getName();
            writer.write(clanName + "\t" + sourceFamily.getName() + "\t" + spid + "\t" + sourceFamily.size() +
                    getDest(famId, spid, bidiLinks, allLinks) + "\n");
            // Incremented once per written row, so the families-linked figure counts family and
            // sub-profile pairs.
            numFamiliesLinked++;
          }
        }
      }
      writer.write("#num duf to non-duf links\t " + numDufLinks + "\n");
      writer.write("#num inter familly links\t " + bidiLinks.size() + "\n");
      // E.g. 150 rows over 3000 families prints 150/3000 and 0.05.
      writer.write("#families linked\t" + numFamiliesLinked + "/" + clustering.size() +
              "\t" + ((double) numFamiliesLinked / (double) clustering.size()) + "\n");

      // loadClans leaves clans as at least an empty Clustering, in which case no clan rows are
      // written.
      clanPresicionRecall(writer, shmmClusters, cdm);

      // write out cluster estimates
      connectedComponents(bidiLinks, shmmClusters).write(new FileOutputStream(clanEstimateFile));
    } catch (IOException e)
    {
      log.error("could not write to " + statsFile + ": " + e, e);
    } finally
    {
      try
      {
        if (writer != null)
          writer.close();
      } catch (IOException e)
      {
        log.error("could not close file " + statsFile);
      }
    }
  }

  void clanPresicionRecall(BufferedWriter writer, OpenIntIntHashMap[] shmmClusters, CoordDataManager cdm) throws IOException
  {
    Set<Integer> realMembers;
    for (Cluster clan : clans)
    {
      realMembers = new HashSet<Integer>();
      // Clan members are mapped to family indexes through their base names, as in loadClans.
      for (Record rec : clan)
        realMembers.add(cdm.getFamilyIndex(FragUtils.familyBase(rec.getKey().toString())));

      Set<Integer> estimatedMembers = simpleClanMemberEstimate(clan, shmmClusters, cdm);
      int fp = FragUtils.falsePositives(realMembers, estimatedMembers);
      int fn = FragUtils.falseNegatives(realMembers, estimatedMembers);
      int tp = realMembers.size() - fn;

      // The three ratios use the same counts; e.g. tp 3, fn 2, fp 1 gives 0.6, 0.75 and 0.5.
      double sn = (double) tp / (tp + fn);
      double sp = (double) tp / (tp + fp);
      double pc = (double) tp / (tp + fp + fn);
      // A zero denominator gives NaN, which is written as 0.
      sn = Double.isNaN(sn) ? 0 : sn;
      sp = Double.isNaN(sp) ? 0 : sp;
      pc = Double.isNaN(pc) ? 0 : pc;
      writer.write(clan.getName() + "\t" + sn + "\t" + sp + "\t" + pc + "\n");
    }
  }

  Set<Integer> simpleClanMemberEstimate(Cluster clan,
          OpenIntIntHashMap[] shmmClusters, CoordDataManager cdm)
  {
    Set<Integer> estimate = new HashSet<Integer>();
    Integer famId;

    for (Record rec : clan)
    {
      famId = cdm.getFamilyIndex(FragUtils.familyBase(rec.getKey().toString()));
      // A clan member counts as found when its family has at least one sub-profile in a
      // bidirectional link; link partners outside the clan never add members.
      if (shmmClusters[famId] != null && shmmClusters[famId].size() != 0)
        estimate.add(famId);
    }
    return estimate;
  }

  Set<Integer> componentClanMemberEstimate(Cluster clan,
          OpenIntIntHashMap[] shmmClusters)
  {
    Set<Integer> estimate = new HashSet<Integer>();

    return estimate;
  }

  Clustering connectedComponents(Set<Link> bidiLinks, OpenIntIntHashMap[] shmmClusters)
  {
    // use a map <fid, clusterid>
    Clustering cl = new Clustering();
    DataSet dummyData = new DataSet();
    OpenIntIntHashMap clusterMap = new OpenIntIntHashMap();
    int currentCid = 1; // so that 0 will be a default for not found
    int sourceCid, destCid;

    // Each link either joins a family to its partner's component, starts a new component for two
    // unseen families, or merges two components by relabelling the destination's component.
    for (Link link : bidiLinks)
    {
      sourceCid = clusterMap.get(link.getSourceFamId());
      destCid = clusterMap.get(link.getDestFamId());
      if (sourceCid != 0 && destCid == 0)
      {
        clusterMap.put(link.getDestFamId(), sourceCid);
      } else if (destCid != 0 && sourceCid == 0)
      {
        clusterMap.put(link.getSourceFamId(), destCid);
      } else if (sourceCid == 0 && destCid == 0)
      {
        clusterMap.put(link.getSourceFamId(), currentCid);
        clusterMap.put(link.getDestFamId(), currentCid);
        currentCid++;
      } else if (sourceCid != destCid)
      {
        // Merging scans every key and the freed id is not reused; e.g. links (1,2), (3,4), (2,3)
        // give 1,2→1 and 3,4→2, then relabel 3 and 4 to 1.
        log.debug("merging cluster " + destCid + " into " + sourceCid);
        IntArrayList keys = clusterMap.keys();
        for (int i = 0; i < keys.size(); i++)
          if (clusterMap.get(keys.getQuick(i)) == destCid)
            clusterMap.put(keys.getQuick(i), sourceCid);
      } else
      {
        // Reached when both families already share a component; nothing changes.
        log.warn("unhandled case: " + sourceCid + ", " + destCid);
      }
    }
    Record rec;
    IntArrayList keys = clusterMap.keys();
    for (int i = 0; i < keys.size(); i++)
    {
      // Each family becomes a member with value 0, named by its base name, in the cluster numbered
      // by its component id minus one.
      rec = dummyData.getEmptyRecord(familyBaseName(keys.getQuick(i)));
      // one off, clusterMap starts at 1
      int cid = clusterMap.get(keys.getQuick(i)) - 1;
      cl.addClusterAt(cid);
      cl.getCluster(cid).addMember(rec, 0.);
    }
    // Names run from clanEstimate-0 upward by position in cl.
    for (int i = 0; i < cl.size(); i++)
      cl.getCluster(i).setName("clanEstimate-" + i);

    return cl;
  }

  String getDest(int famId, int spid, Set<Link> bidiLinks, Map<Link, ContinuousSS> allLinks)
  {
    StringBuilder sb = new StringBuilder();
    Gaussian g = new Gaussian();
    boolean addStats = false;
    ContinuousSS ss;
    // Matches (famId, spid) at either end of every bidirectional link, so a sub-profile linked to
    // several partners gets several name, mean and total groups.
    for (Link l : bidiLinks)
    {
      if (l.getSourceFamId() == famId && l.getSourcePid() == spid)
      {
        sb.append("\t" + clustering.getCluster(l.getDestFamId()).getName() + "-" + l.getDestPid());
        addStats = true;
      } else if (l.getDestFamId() == famId && l.getDestPid() == spid)
      {
        sb.append("\t" + clustering.getCluster(l.getSourceFamId()).getName() + "-" + l.getSourcePid());
        addStats = true;
      }
      if (addStats)
      {
        // Statistics are looked up for the link as stored, in the direction getBiDiLinks kept,
        // which need not start at famId.
        ss = allLinks.get(l);
        if (ss == null)
          log.error("no score stats found for " + l);
        else
        {
          g.setSufficientStats(ss);
          sb.append("\t" + g.getMean() + "\t" + ss.getTotal());
        }
      }
      // Reset so the next link appends statistics only if it matched.
      addStats = false;
    }

    return sb.toString();
  }

  private void addFamily(int famId, int spid, OpenIntIntHashMap[] shmmClusters)
  {
    if (shmmClusters[famId] == null)
      shmmClusters[famId] = new OpenIntIntHashMap();
    // The value 1 is only a marker; the keys form the set of linked sub-profile ids.
    shmmClusters[famId].put(spid, 1);
  }

  private int[][][][] loadShmmLocations(CoordDataManager cdm)
  {
    // When shmm-cache exists its contents are returned as is; the location files are read only
    // when it is absent, so it has to be removed for changed inputs to take effect.
    if (cacheFile.exists())
    {
      log.info("used cached results for shmm coords");
      return readShmmCoordCache(cacheFile);
    }

    // One slot per sequence index; slots stay null for sequences with no location set in any
    // family.
    int[][][][] coords = new int[cdm.numSequences()][][][];
    for (int i = 0; i < clustering.size(); i++)
    {
      final int famId = i;
      FragUtils.LocationFilter filter = new FragUtils.LocationFilter()
      {

        public boolean accept(LocationSet ls)
        {
          // Keeps only location sets of sequences that are members of the family being read.
          return clustering.getCluster(famId).contains(ls.getName());
        }
      };
      // Console progress: parentheses around each family's read, a dot once its locations are
      // stored.
      System.out.print("(");
      Map<String, LocationSet> locations = FragUtils.readAllLocationsP(locationDir,
              clustering.getCluster(i).getName(), numBlocks, true, filter);
      System.out.print(")");
      int seqId;
      for (LocationSet ls : locations.values())
      {
        seqId = -1;
        try
        {
          seqId = cdm.getSeqIndex(ls.getName());
          // The second level is sized by the sequence's family count and indexed by the family's
          // position in that list, the same index getShmmCoords looks up.
          if (coords[seqId] == null)
            coords[seqId] = new int[cdm.getFamilies(seqId).length][][];

          coords[seqId][cdm.getFamilySubIndex(seqId, famId)] = ls.getProfileLocations();
        // filter hits by coordinates
        for (int j = 0; j < ls.getProfileLocations().length; j++)
        {
          // Sub-profile hits that do not overlap this family's domain on the sequence are set to
          // null, which dumpShmmCoords prints as null and overlappingProfiles skips.
          if (!FragUtils.overlaps(ls.profileLocations[j], cdm.getDomainCoord(seqId, famId)))
            ls.profileLocations[j] = null;
        }
        } catch (Exception e)
        {
          // A failure on one sequence is logged with its indexes and the loop continues with the
          // next.
          log.error("exception occured. famid: " + famId + ", seq id: " + seqId + "  seq name: " + ls.getName());
          log.error("seq families: " + Arrays.toString(cdm.getFamilies(seqId)) + "  translated fam index: "
                  + cdm.getFamilySubIndex(seqId, famId));
          log.error(e, e);
        }
      }
      System.out.print(".");
    }

    // The cache is written only after every family has been processed.
    writeShmmCoords(coords);

    return coords;
  }

  private void writeShmmCoords(int[][][][] coords)
  {
    ObjectOutputStream oos = null;
    try
    {
      // Plain Java serialization of the whole array, uncompressed, to the file loadShmmLocations
      // checks.
      oos = new ObjectOutputStream(new FileOutputStream(cacheFile));
      oos.writeObject(coords);
    } catch (IOException e)
    {
      log.error("failed to write shmm coords: " + e, e);
    } finally
    {
      try
      {
        if (oos != null)
          oos.close();
      } catch (IOException e)
      {
        log.error("failed to close shmm-cache: " + e, e);
      }
    }
  }

  public static int[][][][] readShmmCoordCache(File cacheFile)
  {
    int[][][][] coords = null;
    ObjectInputStream ois = null;
    try
    {
      ois = new ObjectInputStream(new FileInputStream(cacheFile));
      coords = (int[][][][]) ois.readObject();
    } catch (IOException e)
    {
      log.error("failed to read shmm coords: " + e, e);
    } catch (ClassNotFoundException e)
    {
      log.error("class not found: " + e, e);
    } finally
    {
      try
      {
        if (ois != null)
          ois.close();
      } catch (IOException e)
      {
        log.error("failed to close shmm-cache: " + e, e);
      }
    }
    // Null when reading or deserializing failed, after the error is logged.
    return coords;

  }

  final int[][] getShmmCoords(int seqId, int famId, CoordDataManager cdm)
  {
    // Needs shmmCoords loaded first; a sequence without stored locations yields null rather than
    // an error.
    if (shmmCoords[seqId] == null)
      return null;
    else
    {
      // The family's position in the sequence's family list selects the row, relying on the same
      // CoordDataManager indexing used when the array was built.
      int subIndex = cdm.getFamilySubIndex(seqId, famId);
      return shmmCoords[seqId][subIndex];
    }
  }

  void loadClans(File clanFile)
  {
    try
    {
      clans = new Clustering(new FileInputStream(clanFile));
      clanIndex = new HashMap<String, Integer>();
      // A family that appears in several clans keeps the last clan index. If reading fails, there
      // are no clans.
      for (int i = 0; i < clans.size(); i++)
        for (Record rec : clans.getCluster(i))
          clanIndex.put(FragUtils.familyBase(rec.getKey().toString()), i);
    } catch (IOException e)
    {
      log.error(" failed to read clans: " + e, e);
      clans = new Clustering();
      clanIndex = new HashMap<String, Integer>();
    }
  }

  /**
   * Base name of a family by index, used as the member key in clan estimates.
   */
  private final String familyBaseName(int famId)
  {
    return FragUtils.familyBase(clustering.getCluster(famId).getName());
  }
}
