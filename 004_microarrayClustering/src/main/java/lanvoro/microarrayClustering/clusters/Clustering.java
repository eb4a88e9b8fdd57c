/*
 * Groups records into an indexed list of clusters and fills them from a tab-separated file or
 * through addMember. It writes them back in a similar layout and scores how far it disagrees with
 * another clustering. A map from each record key to its owning cluster is kept alongside the list
 * for distance. When cluster ids start at 1, cluster 0 is left empty, and size and iteration skip
 * it.
 */
package lanvoro.microarrayClustering.clusters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.structures.DataSet;
import lanvoro.microarrayClustering.LabeledRecordKey;

import org.apache.log4j.Logger;

public class Clustering implements Iterable<Cluster>
{
   private static final Logger log = Logger.getLogger(Clustering.class);

   List<Cluster> clusters;
   Map<Object,Cluster> index; // speeds up distance.  objects are actually keys

   public Clustering()
   {
      this(0);
   }
   public Clustering(int initialSize)
   {
      index=new HashMap<Object,Cluster>();
      clusters=new ArrayList<Cluster>(initialSize);
      for(int i=0;i<initialSize;i++)
         clusters.add(new Cluster(i+"",i));
   }
   public Clustering(InputStream is) throws IOException
   {
      this(0);
      read(is);
   }
   public Clustering(InputStream is, DataSet data) throws IOException
   {
      this(0);
      read(is,data);
   }

   public void addMember(int cluster, Record member, double conf)
   {
      clusters.get(cluster).addMember(member,conf);
      // clusters are tracked by the key of the record, not by the record itself
      index.put(member.getKey(), clusters.get(cluster));
   }
   public void addClusterAt(int i)
   {
      // Grows the list until index i exists, filling gaps with empty clusters that carry default
      // names. For example, with size 2 and i=4 it adds clusters 2, 3 and 4.
      if( i< clusters.size())
         return;
      for(int c=clusters.size(); c<=i;c++)
         clusters.add(new Cluster(c+"",c));
   }
   public void setClusterName(int c, String name)
   {
      clusters.get(c).setName(name);
   }
   public int size()
   {
      int size=clusters.size();
      // An empty cluster 0 is not counted, so ids 1..3 read from a file give four slots but size
      // 3.
      if( size != 0 && clusters.get(0).size()==0 )
         return size-1;
      else
         return size;
   }
   public Cluster getCluster(int i)
   {
      return clusters.get(i);
   }

   public double distance(Clustering cl)
   {
      double score=0;
      // Visits every ordered pair of keys, including each key paired with itself, so each
      // disagreeing unordered pair adds 2. A pair disagrees when one clustering puts both keys
      // together and the other splits them. Keys absent from cl map to null there, so two absent
      // keys count as together.
      for(Object key1: index.keySet())
         for(Object key2: index.keySet() )
         {
            Cluster k1_cl1=index.get(key1);
            Cluster k2_cl1=index.get(key2);
            Cluster k1_cl2=cl.index.get(key1);
            Cluster k2_cl2=cl.index.get(key2);
            
          if( ( k1_cl1 == k2_cl1 && k1_cl2 != k2_cl2 ) ||
                 ( k1_cl1 != k2_cl1 && k1_cl2 == k2_cl2 ))
            score+=1;
         }
      return score;

   }

   public void write(OutputStream os) throws IOException
   {
      BufferedWriter out=new BufferedWriter(new OutputStreamWriter(os));
      List<Cluster> sortedClusters=new ArrayList<Cluster>(clusters);
      int c=0;
      for(Cluster cluster: sortedClusters)
      {
         for(int r=0;r<cluster.size();r++)
         {
            // The columns are key, name, confidence and the cluster's position in the list, and
            // that position counts an empty cluster 0.
            out.append(cluster.getKey(r)+"\t"+cluster.getName()+"\t"+cluster.getConfidence(r)+"\t"+c);
            out.newLine();
         }
         c++;
      }
      out.close();
   }

   class Member
   {
      String key="";
      Integer cid=null;
      Double confidence=new Double(1.0);
   }
   public void read(InputStream is) throws IOException
   {
      read(is,new DataSet());
   }
   public void read(InputStream is, DataSet data) throws IOException
   {
      if( data == null)
         data=new DataSet();
      Record record;

      Map<String,List<Member>> members=parseFile(is);

      // Clusters are created on demand from each member's id. A key missing from data gets an
      // empty record whose key prints as the plain key text. The column-2 label becomes the
      // cluster name and is set again for every member.
      for(Map.Entry<String,List<Member>> entry: members.entrySet())
         for(Member member: entry.getValue())
         {
            addClusterAt(member.cid);
            record=data.getRecord(member.key);
            if( record==null)
               record=data.getEmptyRecord(new LabeledRecordKey(member.key,member.cid){
                  @Override
                  public String toString(){ return getKey();}
               });
            addMember(member.cid, record,member.confidence);
            setClusterName(member.cid, entry.getKey());
         }

   }
   private Map<String,List<Member>> parseFile(InputStream is)throws IOException
   {
      BufferedReader in=new BufferedReader(new InputStreamReader(is));
      Map<String,List<Member>> members=new LinkedHashMap<String,List<Member>>();

      String line;
      String[] tokens;
      Member member;
      boolean col2Valid=true; // whether column 2 holds numeric cluster ids
      int maxId=Integer.MIN_VALUE;

      // Peeks at the first line without consuming it, to choose the format. Four or more columns
      // means confidence in column 3 and id in column 4. Otherwise column 2 is the id itself and
      // an optional third column is the confidence.
      in.mark(100);
      line=in.readLine();
      in.reset();
      if( line==null)
         return members;
      // for now, this is not a robust solution at all.
      tokens=line.split("\t");
      boolean useCidCol=(tokens.length>=4); // if true, the cluster id is read from column 4

      
      while( (line=in.readLine())!=null )
      {
         tokens=line.split("\t");

         // Lines with fewer than two columns are logged and dropped. In four-column mode, a
         // shorter line aborts the read.
         if( tokens.length < 2)
         {
            log.warn("malformed line:"+line);
            continue;
         }
         member=new Member();
         member.key=tokens[0];

         if (useCidCol)
         {
            if (tokens.length < 4)
               throw new IOException("too few fields: " + line);
            member.confidence = Double.parseDouble(tokens[2]);
            member.cid = Integer.parseInt(tokens[3]);

         } else
         {
            try
            {
               int i=Integer.parseInt(tokens[1]);
               if( i>maxId)
                  maxId=i;
               member.cid=i;
            }catch(NumberFormatException e)
            {
               col2Valid=false;
            }
            if (tokens.length == 3)
               member.confidence = Double.parseDouble(tokens[2]);
         }

         // Members are always grouped by the column-2 label, in first-seen order because the map
         // is linked.
         if( !members.containsKey(tokens[1]))
            members.put(tokens[1], new LinkedList<Member>());
         members.get(tokens[1]).add(member);

      }
      // Ids from column 2 are kept only if all of them parsed and the largest equals the label
      // count or one less. Otherwise labels are renumbered from 0 upward in first-seen order. For
      // example, ids 1, 2, 3 over three labels are kept, while ids 5 and 7 over two labels become
      // 0 and 1.
      if( useCidCol==false && ( col2Valid==false || (maxId != members.size() &&
              maxId != (members.size()-1))) )
      {
         log.debug("maxId: "+maxId+", number of clusters: "+members.size());
         log.info("using new id numbers");
         int id=0;
         for(Map.Entry<String,List<Member>> entry: members.entrySet())
         {
            for(Member m: entry.getValue())
               m.cid=id;
            id++;
         }
      }
      return members;
   }
   
   @Override
   public String toString()
   {
      StringBuilder sb=new StringBuilder();
      for(Cluster c: clusters)
         sb.append(c +"\n");
      return sb.toString();
   }

   public Iterator<Cluster> iterator()
   {
      int size=clusters.size();
      // Matches size(): an empty cluster 0 is left out of the iteration.
      if( size != 0 && clusters.get(0).size()==0 )
         return clusters.subList(1,size).iterator();
      else
         return clusters.iterator();
   }
}
