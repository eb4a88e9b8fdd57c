/*
 * Scores every candidate motif in each cluster of sequences by how over-represented its matches
 * are against all clustered sequences, then turns the best motifs into Gaussian estimates of the
 * gaps between motif occurrences. The constructor counts sequence positions per cluster.
 * getEstimates and getParameterSource first count non-overlapping matches of each motif in each
 * cluster, because motifScore and findOverexpressedCluster read those counts. For a cluster,
 * getAllClusterEstimates scores all motifs, and pickBest locates where each motif's matches
 * concentrate using k-means over match positions, drops candidates centred near a better one and
 * orders the rest by score. buildDistroSet then converts the chosen motifs' position Gaussians
 * into numMotifs+1 gap lengths, the last of which covers the sequence tail.
 */
package lanvoro.microarrayClustering.motifSearch;

import com.eaio.stringsearch.BoyerMooreHorspoolRaita;
import com.eaio.stringsearch.MismatchSearch;
import com.eaio.stringsearch.ShiftOrMismatches;
import com.eaio.stringsearch.StringSearch;

import hep.aida.bin.StaticBin1D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import lanvoro.common.TopSet;
import lanvoro.common.ValuePriority;
import lanvoro.libbn.RandomSource;
import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.Gaussian;
import lanvoro.libbn.distributions.UniVarCPT;
import lanvoro.libbn.sufficientStats.DiscreteSS;
import lanvoro.microarrayClustering.AlphabetIndecies;
import lanvoro.microarrayClustering.SequenceData;
import lanvoro.microarrayClustering.Utilities;
import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;
import lanvoro.microarrayClustering.clusters.KMeans;
import lanvoro.microarrayClustering.dataSources.SyntheticDataSource;

import org.apache.log4j.Logger;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.AlphabetIndex;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * Estimates motif position distributions for each cluster.
 *
 * todo:
 * 
 *  - maybe move some away some of the clustering stuff
 *     into seprate clustering class.
 *
 * 
 */

public class PositionEstimator {
     /** log4j **/
     private static final Logger log =
                 Logger.getLogger(PositionEstimator.class);
     /**
      * Length of the motifs enumerated when the constructor gets no motif list; an alphabet of 4
      * symbols yields 4^3 = 64 motifs.
      */
     private static final int INIT_MOTIF_LENGTH=3;
     /**
      * Standard deviation given to filled-in and default gap Gaussians, and also the lower bound
      * on the spread of a motif's position Gaussian.
      */
     private static final int DEFAULT_STDDEV=100;
     /**
      * Used as the number of random k-means centres when grouping a motif's match positions, not
      * as a size limit.
      */
     private static final int MIN_CLUSTER_SIZE=5;

     /**
      * Maps between alphabet symbols and the integer digits that getMotif2 uses when enumerating
      * motifs.
      */
     AlphabetIndex alphaIndex;
     // raw, unencoded sequences
     SequenceData pData;
     /**
      * Clusters are addressed by index 0..size()-1; each index selects an entry of
      * clusterPositionCounts and a column of clusterMatchCounts.
      */
     Clustering clustering;
     /**
      * Also the width of each window of candidates in getParameterSource, and estimate arrays hold
      * numMotifs+1 entries; it is used as a divisor there, so it must be at least 1.
      */
     int numMotifs; // number of motifs to find for each cluster
     Distribution backgroundDistro;
     /**
      * Sum of clusterPositionCounts, set once at the end of the constructor; motifScore uses it as
      * the pool of all positions.
      */
     int totalPositionCount;
     
     /**
      * Chosen by setNumMismatches; processString and searchString branch on whether it is a
      * MismatchSearch.
      */
     StringSearch searcher;
     /**
      * Allowed mismatches per match; motifScore subtracts it from the motif length when counting
      * start positions.
      */
     int numMismatches;
     int motifLength;
     String[] allMotifs;
     // count of all the positions in each cluster
     int[] clusterPositionCounts;
     // count of all the matches to each motif, not counting clusters
     int[] globalMatchCounts;
     // count of all the occurances of each motif in each cluster
     int[][] clusterMatchCounts;
     
     /**
      * One scored guess for a motif in one cluster: score is the over-expression of its best
      * position group, motif indexes allMotifs, and positionDistro is a Gaussian over where that
      * group's matches start.
      */
     class PositionCandidate{
          public double score;
          public int motif;
          public Gaussian positionDistro;

          public PositionCandidate(double score, int motif,
                                   Gaussian positionDistro){
               this.score=score;
               this.motif=motif;
               this.positionDistro=positionDistro;
          }
          public String toString(){
               return allMotifs[motif]+"-"+score+"-"+positionDistro;
          }
     }
     /**
      * Orders by ascending score; callers wrap it in Collections.reverseOrder to put the highest
      * score first.
      */
     Comparator<PositionCandidate> scoreComparator =
          new Comparator<PositionCandidate>(){ 
          public int compare(PositionCandidate o1,
                             PositionCandidate o2){
               return Double.compare(o1.score, o2.score);
          }
     };
     
     /**
      * Orders by the mean of the position Gaussian, that is, left to right along the sequence.
      */
     Comparator<PositionCandidate> positionComparator =
          new Comparator<PositionCandidate>(){ 
          public int compare(PositionCandidate o1,
                             PositionCandidate o2){
               return Double.compare(o1.positionDistro.getMean(),
                                     o2.positionDistro.getMean());
          }
     };


     /**
      * Delegates with a null motif list, so all motifs of length INIT_MOTIF_LENGTH are enumerated.
      */
     public PositionEstimator(SequenceData pData,
                              Clustering clustering,
                              int numMotifs){
          this(pData, clustering, numMotifs, null);
     }

     /**
      * The steps are ordered: alphaIndex must exist before enumerateMotifs reads it, allMotifs
      * must be final before the count arrays are sized by its length, and those arrays must exist
      * before countAllPositions fills clusterPositionCounts. Match counts stay zero until
      * getEstimates or getParameterSource runs.
      */
     public PositionEstimator(SequenceData pData,
                              Clustering clustering,
                              int numMotifs,
                              String [] allMotifs){
          this.pData=pData;
          this.clustering=clustering;
          this.numMotifs=numMotifs;
          this.allMotifs=allMotifs;
          motifLength=10;
          alphaIndex=AlphabetIndecies.
               getIndex(pData.getAlphabet());
          
          if( this.allMotifs == null )
               this.allMotifs =  enumerateMotifs(INIT_MOTIF_LENGTH);

          backgroundDistro =  new UniVarCPT(new DiscreteSS(pData.symbolProbabilties()));
          // Starts with exact matching through BoyerMooreHorspoolRaita.
          setNumMismatches(0);

          log.info("using native searcher: "+
                   StringSearch.usesNative());
          log.info("using reflection searcher: "+
                   StringSearch.usesReflection());

          clusterPositionCounts=new int[clustering.size()];
          globalMatchCounts=new int[this.allMotifs.length];
          // Indexed [motif][cluster], which is the reverse of the loop order in
          // printClusterMatchCounts.
          clusterMatchCounts=new int[this.allMotifs.length][clustering.size()];
          totalPositionCount=countAllPositions();
     }
     /**
      * there are two classes with similare methods/interface;
      * BoyerMooreHorspoolRaita does not use mismatches,
      * ShiftOrMismatches does.
      */
     public void setNumMismatches(int numMismatches){
          this.numMismatches=numMismatches;
          // Each counting or position method calls processString afresh, so a change here takes
          // effect on the next estimate run; any positive value selects the mismatch searcher.
          if( numMismatches == 0 )
               searcher=new BoyerMooreHorspoolRaita();
          else
               searcher=new ShiftOrMismatches();
     }
     public void setMotifLength(int motifLength){
          this.motifLength=motifLength;
     }
     /**
      * Builds numSets alternative parameter sets. After match counts are refreshed for every
      * motif, each cluster's candidates come back ordered by descending score, and numSets is the
      * smallest candidate count divided by numMotifs over all clusters. Example: numMotifs 3 with
      * lists of 10 and 7 candidates gives 3 and 2 windows, so numSets is 2. Each set pairs
      * per-cluster gap Gaussians with the motif strings in the same order.
      */
     public InitialParameterSource getParameterSource(int numStates,
                                                      double[] obsProbs){

          // count match totals and print out match counts
          for(int m=0; m < allMotifs.length; m++){
               // count matches to this motif in all clusters
               globalMatchCounts[m]=countAllOccurances(m);
          }
          log.debug(Arrays.toString(clusterPositionCounts));
          log.debug(Arrays.toString(globalMatchCounts));
          log.debug(printClusterMatchCounts());


          // -1 marks that no cluster has been seen yet, so the first cluster's count is taken as
          // it is.
          int numSets=-1;
          // contains all candidates for each cluster
          @SuppressWarnings("unchecked")
               List<PositionCandidate>[] bestMotifsPerCluster=
               new List[clustering.size()];
          int currentNum=0;
          for(int c=0; c < clustering.size(); c++){
               bestMotifsPerCluster[c]=getAllClusterEstimates(c);

               currentNum=bestMotifsPerCluster[c].size()/numMotifs;
               log.debug(currentNum+" sets for cluster "+c);
               if( numSets== -1 || currentNum < numSets)
                    numSets=currentNum;
          }
          log.debug("found "+numSets+" sets");

          HGInitialParameterSource parameterSource =
               new HGInitialParameterSource(numSets,numStates);
          parameterSource.setBaseObservationDistro(obsProbs);
          
          for(int i=0; i < numSets; i++){
               Gaussian[][] backgrounds=new Gaussian[clustering.size()][];
               String[][] chosenMotifs=new String[clustering.size()][numMotifs];
               // Set i takes candidates i*numMotifs through (i+1)*numMotifs-1 of each cluster's
               // score-ordered list, so no two sets share a candidate. Capping numSets at
               // size/numMotifs keeps every window inside every cluster's list.
               for(int c=0; c < clustering.size(); c++){
                    // get current set of best estimates for this cluster
                    List<PositionCandidate> sublist=bestMotifsPerCluster[c].
                         subList(i*numMotifs,(i+1)*numMotifs);
                    // Integer average sequence length of the cluster; buildDistroSet uses it for
                    // filled-in gaps and for the tail.
                    int avgLength=clusterPositionCounts[c]/clustering.getCluster(c).size();
                    // buildDistroSet sorts this window by position in place, which reorders only
                    // this set's range of bestMotifsPerCluster[c]. The loop below then reads motifs
                    // in the same order as backgrounds[c].
                    backgrounds[c]=buildDistroSet(sublist,avgLength);
                    // m runs in step with backgrounds[c], so each motif lines up with the gap
                    // Gaussian that precedes it.
                    int m=0;
                    for(PositionCandidate pc : sublist){
                         chosenMotifs[c][m]=allMotifs[pc.motif];
                         log.info(i+" "+c+" adding motf "+allMotifs[pc.motif]+" with score: "+pc.score+
                                            " background: "+backgrounds[c][m]);
                         m++;
                    }
               }
               parameterSource.addSet(backgrounds,chosenMotifs);
          }
          return parameterSource;
     }
     /**
      * Refreshes the per-motif match counts that motifScore needs, then returns one array of
      * numMotifs+1 gap Gaussians per cluster.
      */
     public Gaussian[][] getEstimates(){
          Gaussian[][] estimates=new Gaussian[clustering.size()][];
          // count match totals and print out match counts
          for(int m=0; m < allMotifs.length; m++){
               globalMatchCounts[m]=countAllOccurances(m);
          }
          log.debug(Arrays.toString(clusterPositionCounts));
          log.debug(Arrays.toString(globalMatchCounts));
          log.debug(printClusterMatchCounts());

          for(int c=0; c < clustering.size(); c++){
               estimates[c]=getClusterEstimates(c);
          }
          return estimates;
     }
     /**
      * Scores every motif in cluster c with motifScore and passes the scored set to pickBest; the
      * returned candidates are in descending score order and may number fewer or more than
      * numMotifs.
      */
     private List<PositionCandidate> getAllClusterEstimates(int c){
          TopSet<ValuePriority<Integer,Double>> motifCandidates=
               new TopSet<ValuePriority<Integer,Double>>(50);
          log.info("cluster "+c);

          // get each motif score
          for(int m=0; m < allMotifs.length; m++){
               // The score is zero when the motif never matches, either in the cluster or
               // globally, or when its count is below expectation.
               double score=motifScore(m,c);
               motifCandidates.add(new ValuePriority<Integer,Double>(m,score));
          }
          // log the top candidates
          for(int i=0; i < motifCandidates.size(); i++){
               log.debug("candidate: "+allMotifs[motifCandidates.get(i).getValue()]+", score: "+
                         motifCandidates.get(i).getPriority());
          }
          return pickBest(c, motifCandidates,numMotifs);
     }

     /**
      * Reads the match counts, so getEstimates or getParameterSource must have filled them;
      * without them every motifScore is 0. An empty cluster skips scoring and gets the default set
      * spread over the maximum sequence length.
      */
     public Gaussian[] getClusterEstimates(int c){
          if( clustering.getCluster(c).size() == 0 )
               return buildDistroSet(null,0);
          
          List<PositionCandidate> bestMotifs=getAllClusterEstimates(c);
          int avgLength=clusterPositionCounts[c]/clustering.getCluster(c).size();
          // The list is in descending score order, so this keeps the numMotifs best;
          // buildDistroSet then reorders this view by position.
          if(bestMotifs.size() > numMotifs)
               bestMotifs=bestMotifs.subList(0, numMotifs);

          return buildDistroSet(bestMotifs,avgLength);
     }
     
     /**
      * Returns numMotifs+1 Gaussians: entry i is the gap from the end of the previous motif (or
      * from the sequence start) to motif i, and the last entry is the remaining length to the
      * sequence end. bestMotifs is sorted by position in place and must hold at most numMotifs
      * entries.
      */
     private Gaussian[] buildDistroSet(List<PositionCandidate> bestMotifs,int avgLength){
          int currentPos=0;
          int i=0;
          Gaussian prevDistro=null;
          Gaussian[] lengthDistros=new Gaussian[numMotifs+1];
          if( bestMotifs == null || bestMotifs.size() == 0){
               // no estimates found, use empty lengths
               UniVarCPT cpt= SyntheticDataSource.createNoisyUniform(numMotifs+1,10);
               // Without candidates, every gap is a share of the maximum sequence length taken
               // from a noisy uniform table over numMotifs+1 entries, each with DEFAULT_STDDEV.
               for(int j=0; j < lengthDistros.length; j++){
                    lengthDistros[j]=new Gaussian(pData.getMaxLength()*cpt.getProbability(j),
                                                  DEFAULT_STDDEV);
               }
               return lengthDistros;
          }
          
          // now build distributions
          Collections.sort(bestMotifs, positionComparator);

          for(PositionCandidate pc : bestMotifs){
               Gaussian g=pc.positionDistro;
               int motif=pc.motif;
               if( prevDistro == null){
                    lengthDistros[i]=g;
               }else{
                    // The gap mean is this motif's start minus the previous motif's end, and the
                    // variances add. Example: a three-symbol motif at mean 40, sd 100, followed by
                    // one at mean 90, sd 100, gives gap mean 90-(40+3)=47 and sd
                    // sqrt(10000+10000)≈141.
                    lengthDistros[i]= new Gaussian(g.getMean() - currentPos,
                                                   Math.sqrt(prevDistro.getVariance() +
                                                             g.getVariance()));
               }
               prevDistro=g;
               // End of this motif, with the mean truncated to int, used as the start of the next
               // gap.
               currentPos=(int)g.getMean()+allMotifs[motif].length();
               i++;
          }
          log.debug("currentPos: "+currentPos);

          
          UniVarCPT cpt= SyntheticDataSource.createNoisyUniform(numMotifs+1,10);
          
          // fill in missing distributions randomly, and place them
          // at the end of the motif placements.  Note the -1, this is to avoid
          // erasing the distro for the end of the sequences.
          for(int j=i; j < lengthDistros.length-1; j++){
               log.debug("filling in missing positions");
               // Each unfilled gap slot up to numMotifs-1 takes a share of the average length, and
               // currentPos grows by that share so the tail shrinks; the compound assignment
               // truncates the sum back to int.
               double len=avgLength*cpt.getProbability(j);
               lengthDistros[j]= new Gaussian(len, DEFAULT_STDDEV);
               currentPos+=len;
          }
          
          log.debug("currentPos after fill in's: "+currentPos+", avg length: "+avgLength);
          // The tail length is what remains of the average length, floored at zero. Example:
          // avgLength 500 and currentPos 93 give a tail mean of 407, while currentPos 620 gives 0.
          currentPos=(avgLength < currentPos ? 0 : avgLength-currentPos);          
          log.debug("new currentPos: "+currentPos);
          
          // The tail spread reuses the spread of the rightmost placed motif's position Gaussian.
          double stddev = (prevDistro ==null ? DEFAULT_STDDEV :
                           Math.sqrt(prevDistro.getVariance()));
          lengthDistros[lengthDistros.length-1]= new Gaussian(currentPos,  stddev);

          log.debug("lengths: "+Arrays.toString(lengthDistros));
          return lengthDistros;          
     }

     /**
      * Compares the motif's match count in the cluster with its count over all clusters, weighed
      * against the cluster's share of possible start positions. Each sequence contributes its
      * length minus motifLen (reduced by numMismatches), for all sequences in pData and for the
      * cluster's members.
      */
     private double motifScore(int motif, int cluster){
          
          int motifLen = allMotifs[motif].length();
          int numSeqs = pData.size();
          int clusterSize = clustering.getCluster(cluster).size();
          int m=globalMatchCounts[motif];
          int x=clusterMatchCounts[motif][cluster];

          // No matches anywhere, or none in this cluster, scores 0; this also keeps overExpression
          // from taking log(0).
          if( m==0 || x==0)
               return 0;

          motifLen-=numMismatches;
          int l=totalPositionCount - (motifLen * numSeqs);
          int k=(clusterPositionCounts[cluster] - (motifLen * clusterSize));

          return overExpression(m, x, l, k);
     }
     /**
      * @param m - number of trials.  IE; either number of occurances
      * of motif in all clusters, or total number of motifs of same length
      * in all clusters
      * @param x - number of occurances of motif in given cluster
      * @param l - total number of trial events
      * @param k - number of positons events in given cluster
      * @return the negative log hypergeometric probability, or 0 if x
      * is not above the expected count
      */
     private double overExpression(int m, int x, int l, int k){
          // The expected in-cluster count is k*m/l, compared in log space; only when that
          // expectation exceeds x is the score 0. Example: k=1000, m=20 and l=10000 give an
          // expected count of 2, so x=5 is scored and x=1 returns 0.
          double mean=Math.log(k)+Math.log(m)-Math.log(l);
          if( mean > Math.log(x))
               return 0;

          // Negated natural log of Utilities.lnHypergeometric(k, m, l-m, x), so a less probable
          // count gives a larger score.
          double p=-Utilities.lnHypergeometric(k,m,l-m,x);
          return p;
     }
     /**
      * Sums the index of the first match of motif m in each member sequence, searching from
      * position 0, and divides by the member count with integer division.
      */
     private int averagePosition(int m,int cluster){
          int sum=0;
          Cluster cl=clustering.getCluster(cluster);
          String motif=allMotifs[m];
          Object patternInfo=processString(motif);
          for(Record r : cl){
               int index=pData.indexOf(r.getKey().toString());
               String seq=pData.getSequence(index).seqString();
               sum+=searchString(seq, 0, motif, patternInfo);
          }
          return sum/cl.size();
     }
     /**
      * @param candidates - indecies into allMotifs set.
      */
     private List<PositionCandidate> pickBest(int c,
                                              TopSet<ValuePriority<Integer,Double>> candidates,
                                              int num){
          if( candidates.size() == 0)
               throw new IllegalArgumentException("no candidates given");

          // Candidates whose motif has no match in the cluster yield null and are dropped, so this
          // list can be shorter than the candidate set.
          List<PositionCandidate> bestPerMotif=
               new ArrayList<PositionCandidate>(candidates.size());
          int m;
          // for each motif, get its true position(s)
          for(int i=0; i < candidates.size(); i++){
               m=candidates.get(i).getValue();
               PositionCandidate pc=getMotifPositionDistro(m,c);

               if( pc != null )
                    bestPerMotif.add(pc);
          }
          // sort by position
          Collections.sort(bestPerMotif, positionComparator);
          
          // Skips logging and overlap removal when no motif matched anywhere in the cluster.
          if( bestPerMotif.size() == 0)
               return bestPerMotif;

          log.debug("sorted candidates: ");
          for(PositionCandidate v : bestPerMotif)
               log.debug(c+"-"+allMotifs[v.motif]+" distro: "+
                         v.positionDistro+"  score: "+v.score);

          // flatten vector, first by removing overlaps
          removeOverlapping2(bestPerMotif);

          // re-sort by score, putting the scoreComparator into
          // reverse order, so that list begins with highest scores
          Collections.sort(bestPerMotif, Collections.reverseOrder(scoreComparator));
          log.debug(bestPerMotif);
          
          // Holds at most one candidate per motif, with no two kept means less than 3 apart,
          // highest score first.
          return bestPerMotif;
     }

     /**
      * Walks a position-sorted list and, whenever a candidate's mean is less than 10 past the last
      * kept one, removes the lower-scoring of the two; on a tie the earlier one goes.
      */
     private void removeOverlapping(List<PositionCandidate> list){
          ListIterator<PositionCandidate> iter=list.listIterator();
          PositionCandidate prevPc=null;
          while(iter.hasNext()){
               PositionCandidate pc=iter.next();
               if( prevPc == null){
                    prevPc=pc;
                    continue;
               }
               if( (pc.positionDistro.getMean() -
                    prevPc.positionDistro.getMean()) < 10){
                    if( scoreComparator.compare(prevPc, pc) > 0){
                         // pc has the lower score, remove it
                         iter.remove();
                    }else{
                         // prevPc has the lower score, walk back and remove it
                         iter.previous();
                         // After next() returned pc, the first previous() steps back over pc and
                         // the second over prevPc, so remove() deletes prevPc and next() returns
                         // pc again, leaving the cursor where it was.
                         iter.previous();
                         iter.remove();
                         iter.next();
                         prevPc=pc;
                    }
               }else
                    // no overlap, update prevPc
                    prevPc=pc;
          }
     }
     /**
      * Greedy selection: each round takes the highest-scoring remaining candidate as a centre,
      * then deletes every remaining candidate whose mean lies within epsilon of any centre.
      * Changes go through subList views, so they land in list, which ends in descending score
      * order. Example: means 100 (score 9), 102 (score 5) and 150 (score 7): round one keeps 100
      * and drops 102, and round two keeps 150.
      */
     private void removeOverlapping2(List<PositionCandidate> list){
          List<PositionCandidate> sublist=list;
          final double epsilon=3;
          int max=list.size();
          double []centers = new double[max];
          PositionCandidate pc;

          log.debug(positions(list));
          // There is at most one centre per original element, and the loop stops once the view is
          // empty.
          for(int i=0; i < max && sublist.size() != 0; i++){
               // get best, from sublist
               Collections.sort(sublist, Collections.reverseOrder(scoreComparator));
               centers[i]=sublist.get(0).positionDistro.getMean();
               // Advances the view past the new centre, so the centre is never compared against
               // itself or removed.
               sublist=sublist.subList(1,sublist.size());
               // remove all that are too close to any centers
               ListIterator<PositionCandidate> iter=sublist.listIterator();
               while(iter.hasNext()){
                    pc=iter.next();
                    // j<=i includes the centre just chosen.
                    for(int j=0; j <= i; j++){
                         if(Math.abs(centers[j] -
                                     pc.positionDistro.getMean()) < epsilon){
                              iter.remove();
                              break;
                         }
                    }
               }
          }
          log.debug(positions(list));
     }
     private String positions(List<PositionCandidate> list){
          StringBuilder sb=new StringBuilder();
          for(PositionCandidate v : list)
               sb.append(v.positionDistro.getMean()+"  ");
          return sb.toString();
     }
     /**
      * Collects every non-overlapping match start of motif m in all member sequences of cluster c,
      * groups the starts with k-means and returns the best-scoring group as a candidate, or null
      * when there are no matches. The random initial centres make the result vary between runs.
      */
     private PositionCandidate getMotifPositionDistro(int m, int c){
          String motif = allMotifs[m];
          Object patternInfo = processString(motif);
          Cluster cl=clustering.getCluster(c);
          List<Double> positions = new ArrayList<Double>();
          
          for( Record r : cl){
               // Members are found in pData by the string form of their record key.
               int index = pData.indexOf(r.getKey().toString());
               String seq = pData.getSequence(index).seqString();
               // get all indexes of match
               for(int pos=0;
                   (pos=searchString(seq, pos, motif, patternInfo)) != -1;
                   pos+=motif.length()){
                    // The next search starts after this match, so overlapping matches are not
                    // collected, the same as in countMatches.
                    positions.add((double)pos);
               }
          }
          if( positions.size() == 0){
               log.info("no matches found for "+c+"-"+allMotifs[m]);
               return null;
          }
          // randomly initialize cluster centers, and
          // find clusters of locations
          double []centers = new double[MIN_CLUSTER_SIZE];
          // Five centres, each drawn from RandomSource.nextInt with the maximum sequence length as
          // its argument.
          for(int i=0; i < centers.length; i++)
               centers[i]=RandomSource.nextInt(pData.getMaxLength());
          
          // Each returned array is treated as one group of positions; empty groups are skipped
          // when scoring.
          double [][] clusters=KMeans.kmeans(positions, centers, 10);

          
          // look for most over expressed location cluster,
          // given by using a hyper-geometric test to find pos
          // that are different from background.
          return findOverexpressedCluster(m,c,clusters);
     }
     /**
      * Finds over expression for each position grouping, then returns
      * best group
      */
     private PositionCandidate findOverexpressedCluster(int motif,
                                                        int c,
                                                        double[][] clusters){
          double []bestCluster=null;
          // A -1 score with a null bestCluster marks that no group has been taken yet, so the
          // first non-empty group is always taken.
          double bestScore=-1;
          double score;
          Cluster cl=clustering.getCluster(c);
          Gaussian g=null;
          int size=0;
          // The pool for this test is the cluster alone: m is the motif's match count in the
          // cluster and l is the number of its possible start positions.
          int m=clusterMatchCounts[motif][c];
          int l=clusterPositionCounts[c] - allMotifs[motif].length() * cl.size();
          int k,x;
          int binId=0;

          for(double [] cluster : clusters){
               if( cluster.length == 0)
                    continue;
               // gather info about cluster
               StaticBin1D bin=new StaticBin1D();
               for(double value: cluster)
                    bin.add(value);
               
               // get score
               x=cluster.length;
               // The trial size k is the span of the group's positions times the member count.
               // Example: positions 40, 42 and 45 in a 10-sequence cluster give k=(45-40+1)*10=60,
               // with x=3.
               k=((int)bin.max()-(int)bin.min()+1) * cl.size();
               score=overExpression(m,x,l,k);
               
               // Strictly greater keeps the earlier group on a score tie.
               if( bestCluster == null || score > bestScore){
                    bestCluster=cluster;
                    bestScore=score;
                    double sd=0;
                    // A one-point group has an undefined or zero spread, and both fall back to
                    // DEFAULT_STDDEV; any other spread is raised to at least that value.
                    if( Double.isNaN(bin.standardDeviation()) ||
                        bin.standardDeviation() == 0  )
                         sd= DEFAULT_STDDEV;
                    else
                         sd=Math.max(DEFAULT_STDDEV, bin.standardDeviation());
                    
                    g=new Gaussian(bin.mean(), sd);
                    size=bin.size();
               }
          }
          log.debug("best score: "+bestScore+",  "+g+",  size: "+size);
          // The candidate's score is that of its chosen group, so it reflects a position peak
          // rather than the motif's total count.
          return new PositionCandidate(bestScore,
                                       motif,
                                       g);
     }
     /**
      * fills in the per-cluster counts of motif m in clusterMatchCounts
      * and returns their sum
      */
     private int countAllOccurances(int m){

          int count=0;
          for(int c=0; c < clustering.size(); c++){
               clusterMatchCounts[m][c]=countOccurances(c,m);
               count+=clusterMatchCounts[m][c];
          }
          return count;
     }
     /**
      * Totals the non-overlapping matches of motif m over all member sequences of cluster c,
      * processing the pattern once for all of them.
      */
     private int countOccurances(int c,int m){
          int count = 0;
          String motif = allMotifs[m];
          Object patternInfo = processString(motif);
          Cluster cl=clustering.getCluster(c);
          for( Record r : cl){
               int index = pData.indexOf(r.getKey().toString());
               String seq = pData.getSequence(index).seqString();
               count += countMatches(seq, motif, patternInfo);
          }
          return count;
     }
     private int countMatches(String seq, String pattern, Object patternInfo){
          int count = 0;
          int startPos;
          int pos=0;
          while( (startPos=searchString(seq,pos,pattern,patternInfo)) != -1){
               count++;
               // Skips past the whole match, so searching for "aaa" in "aaaaaa" finds matches at 0
               // and 3 and counts two.
               pos = startPos + pattern.length();
          }
          return count;
     }
     @SuppressWarnings("unchecked")
          private Object processString(String s){
          // Mismatch searchers need the allowed mismatch count both when the pattern is processed
          // and again when searching.
          if( searcher instanceof MismatchSearch)
               return ((MismatchSearch)searcher).processString(s,numMismatches);
          else
               return searcher.processString(s);
     }
     private int searchString(String seq, int startPos, String pattern, Object patternInfo){
          // For a mismatch search, the first element of the returned array is taken as the match
          // index; callers stop when it is -1.
          if( searcher instanceof MismatchSearch)
               return ((MismatchSearch)searcher).searchString(seq,startPos,pattern,patternInfo,
                                                                        numMismatches)[0];
          else
               return searcher.searchString(seq,startPos,pattern,patternInfo);
     }

     
     /**
      * Sum of the sequence lengths of the cluster's members.
      */
     private int countPositions(Cluster c){
          int count = 0;
          for( Record r : c){
               int index = pData.indexOf(r.getKey().toString());
               count += pData.getSequence(index).length();
          }
          return count;
     }
     /**
      * Fills clusterPositionCounts as a side effect, so the constructor must allocate that array
      * before calling it.
      */
     private int countAllPositions(){
          int count=0;
          for(int c=0; c < clustering.size(); c++ ){
               clusterPositionCounts[c]=countPositions(clustering.getCluster(c));
               count+=clusterPositionCounts[c];
          }
          return count;
     }
     /**
      * One line per cluster, listing each motif's count in allMotifs order, separated by commas.
      */
     private String printClusterMatchCounts(){
          StringBuilder sb = new StringBuilder();

          sb.append("\n");
          for(int c=0; c < clustering.size(); c++){
               sb.append("cluster "+c+":  ");
               for(int m=0; m < allMotifs.length; m++){
                    sb.append(clusterMatchCounts[m][c]);
                    if( (m+1) < allMotifs.length )
                         sb.append(",");
               }
               sb.append("\n");
          }
          return sb.toString();
     }

     /**
      * Builds all base^length strings over the alphabet, one for each integer from 0 to
      * base^length-1 in ascending order, so a motif's index in allMotifs is its number written in
      * that base.
      */
     private String[] enumerateMotifs(int length){
          int base = alphaIndex.getAlphabet().size();
          String[] motifs =new String[(int)Math.pow(base,length)];
          for(int i=0; i < motifs.length; i++)
               motifs[i]=getMotif2(i,length);
          return motifs;
     }
     /**
      * Writes num as length digits in the alphabet's base, most significant first, starting from
      * divisor base^(length-1). Example: base 4, length 3 and num 6 give the digits 0, 1 and 2.
      * Returns null on a symbol error.
      */
     private String getMotif(int num, int length){
          StringBuilder sb = new StringBuilder();
          int base = alphaIndex.getAlphabet().size();
          int digit;
          int divisor = (int)Math.pow(base, length-1);
          try{
               for(int i=0; i < length; i++){
                    digit=num/divisor;
                    sb.append(DNATools.dnaToken(alphaIndex.symbolForIndex(digit)));
                    // A first digit of base or more means num does not fit in length places.
                    if( i == 0 && digit >= base)
                         throw new IllegalArgumentException("overflow occured, could not fit "+
                                                            num+" into "+length+" places with "+
                                                            "base "+base);
                    num -= digit*divisor;
                    divisor/=base;
               }
          }catch(IllegalSymbolException e){
               log.error("bad symbol: "+e,e);
               return null;
          }
          
          log.trace(num+":    motif: "+sb);
          return sb.toString();
     }
     /**
      * writes num in the alphabet's base, padded to length symbols
      */
     private String getMotif2( int num, int length){
          int base = alphaIndex.getAlphabet().size();
          SymbolTokenization st;
          StringBuilder sb=new StringBuilder();
          // The base-radix digits of num, without padding; Character.digit below reads each one
          // back as a symbol index. Example: base 4 and num 6 give "12", so for length 3 one
          // index-0 symbol is prefixed.
          String s1=Integer.toString(num,base);
          try{
               st=alphaIndex.getAlphabet().getTokenization("default");
               // This only pads; a num needing more than length digits yields a longer motif.
               if( s1.length() < length){
                    for(int i=0; i < length-s1.length(); i++)
                         sb.append(st.tokenizeSymbol(alphaIndex.symbolForIndex(0)));
               }
               for(int i=0; i < s1.length(); i++)
                    sb.append(st.tokenizeSymbol(alphaIndex.symbolForIndex(Character.digit(s1.charAt(i),base))));
          }catch(IllegalSymbolException e){
               log.error("bad symbol: "+e,e);
          }catch(BioException e){
               log.error("could not get tokenizer: "+e,e);
          }
          log.debug("num "+num+", motif: "+sb);
          // On a symbol or tokenizer error, the partial motif is returned after logging. The
          // tokens have the case of seqString(): lower for DNA, upper for protein.
          return sb.toString();
     }
}
