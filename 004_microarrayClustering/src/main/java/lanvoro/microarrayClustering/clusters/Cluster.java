/*
 * Holds one named, numbered group of records, with a confidence for each member kept at the same
 * list index. A key lookup map is built lazily on the first contains call, and addMember then
 * keeps it current. Clusters order by descending size.
 */
package lanvoro.microarrayClustering.clusters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lanvoro.libbn.dataSources.Record;

import org.apache.log4j.Logger;

public class Cluster implements Iterable<Record>, Comparable<Cluster>
{
   private static final Logger log = Logger.getLogger(Cluster.class);

   String name;
   int id;
   List<Record> members;
   List<Double> confidence;
   /**
    * Keyed by the string form of each record key, so contains matches only string keys. It stays
    * null until contains first runs.
    */
   Map<Object,Record> index=null;
   final Object indexLock=new Object();
   boolean indexBeingModified=false;
   
   public Cluster()
   {
      this("",0);
   }


   public Cluster(String name, int id) 
   {
      this.name = name;
      this.id = id;
      members=new ArrayList<Record>();
      confidence=new ArrayList<Double>();
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }


   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }
    
   public boolean contains(Object key)
   {
      // Skips the lock once the map exists and no build is flagged. The null check is repeated
      // inside the lock so a second caller does not rebuild the map.
      if( indexBeingModified || index==null )
         synchronized( indexLock )
         {
            if( index==null)
            {
               indexBeingModified=true;
               index=new HashMap<Object,Record>();
               for( Record rec: members)
                  index.put(rec.getKey().toString(), rec);
            }
            indexBeingModified=false;
         }
      return index.containsKey(key);
   }

   public void addMember(Record rec, double conf){
      if( rec != null){
         members.add(rec);
         // Confidence is appended alongside the record so getConfidence(i) pairs with
         // getRecord(i).
         confidence.add(conf);
         if( index!=null)
            index.put(rec.getKey().toString(), rec);
      }
   }
   public int size() {
      return members.size();
   }
   public Object getKey(int i){
      return members.get(i).getKey();
   }
   public Record getRecord(int i){
      return members.get(i);
   }
   public double getConfidence(int i){
      return confidence.get(i);
   }
   public Iterator<Record> iterator(){
      return members.iterator();
   }
   @Override
   public String toString()
   {
      StringBuilder sb=new StringBuilder();
      sb.append(name +" "+id +" [");
      for( Iterator<Record> i=members.iterator(); i.hasNext();)
      {
         sb.append(i.next().getKey());
         if( i.hasNext())
            sb.append(",");
      }
      sb.append("]");
      return sb.toString();
   }

   public int compareTo(Cluster o)
   {
      // The arguments are reversed to get descending order. A 5-member cluster compared with a
      // 3-member one gives 3 compared to 5, which is -1, so the larger sorts first.
      return new Integer(o.members.size()).compareTo(members.size());
   }

}
