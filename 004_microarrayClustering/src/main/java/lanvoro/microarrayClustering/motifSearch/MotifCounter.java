/*
 * Builds a compressed prefix tree over every window of up to maxLength symbols taken from a set of
 * sequences, and answers how often each sequence id contains a given motif. The constructor
 * flattens the input into allSymbols, then addSequence feeds each window to addSubSequence, which
 * walks Node labels (inclusive index ranges into allSymbols) and calls insertLeaf or insertNode
 * when the window leaves the tree or diverges inside a label. Per-id counts are kept only on nodes
 * whose path depth reaches minLength. numOccurances walks the same labels without changing them,
 * so it gives full answers only after construction; stats and getSeq serve logging.
 */
package lanvoro.microarrayClustering.motifSearch;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lanvoro.microarrayClustering.ConsistantAlphabetIndex;

import org.apache.log4j.Logger;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.AlphabetIndex;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

public class MotifCounter {
  private static final Logger log = Logger.getLogger(MotifCounter.class);
  /**
   * Windows hold at most 7 symbols, so the tree is at most 7 deep and a motif longer than that
   * finds no counts.
   */
  private static final int minLength=6;
  private static final int maxLength=7;

  /**
   * The root has the empty label start=end=-1 and never gets counts, since it sits at depth 0.
   */
  Node root;
  final FiniteAlphabet alphabet;
  final AlphabetIndex alphaIndex;
  final SymbolTokenization tokenizer;
  int nodeCount = 0;
  /**
   * Every input sequence back to back; node labels are index ranges into this array, so it must
   * not change once the tree is built.
   */
  Symbol[] allSymbols;
  EnumMap em;

  /**
   * Tree node labelled allSymbols[start..end]; children are indexed by alphaIndex of their first
   * label symbol, and sequenceCounts maps a sequence id to how many of its windows reached this
   * node at a counting depth.
   */
  public class Node {
    Map<Integer, Integer> sequenceCounts;
    Node[] children=null;
    int start, end;

    public Node(int start, int end) {
      this.start=start; this.end=end;
    }
    /**
     * Copies the given map so a split node and its new upper part keep separate counts; null
     * leaves counts unset.
     */
    public Node(int start, int end, Map<Integer, Integer> counts) {
      this.start=start; this.end=end;
      if(counts != null)
        sequenceCounts = new HashMap<Integer, Integer>(counts);
    }
    public Node() {
      end = -1;
      start = -1;
    }
    private Map<Integer, Integer> newMap() {
      return new HashMap<Integer, Integer>();
    }
    public boolean isLeaf() {
      if(children == null)
        return true;
      for(int i=0;i<children.length;i++)
        if(children[i] != null)
          return false;
      return true;
    }
    public int getStart() { return start; }
    public int getEnd() { return end; }
    public void setRange(int start, int end) {
      this.start=start; this.end=end;
    }
    /**
     * The array is made on first use, sized to the alphabet, so nodes without children allocate
     * none.
     */
    public void addChild(int index, Node node) {
      if(children == null) {
        children = new Node[alphabet.size()];
        Arrays.fill(children, null);
      }
      children[index] = node;
    }
    public Node getChild(int index) {
      if(children == null)
        return null;
      return children[index];
    }
    /**
     * Starts id's total at amount on the first call and adds to it afterwards; the map itself is
     * made on first use.
     */
    public void addCount(int id, int amount) {
      if(sequenceCounts == null){
        sequenceCounts = newMap();
      }
      Integer value=null;
      value = sequenceCounts.get(id);
      if(value == null)
        value = amount;
      else
        value = (int) value + amount;
      sequenceCounts.put(id, value);
    }
    /**
     * Returns null rather than an empty map when nothing was counted, and callers test for that;
     * the read-only view still reflects later addCount calls.
     */
    public Map<Integer, Integer> getCounts() {
      if(sequenceCounts == null)
        return null;

      return Collections.unmodifiableMap(sequenceCounts);
    }
    public String toString() {
      return toString("",null);
    }
    public String toString(String indent, Symbol sym) {
      StringBuilder sb = new StringBuilder();

      sb.append(indent + " node "+(sym==null ? sym : sym.getName())+" counts: "+sequenceCounts + " content: "
                + getSeq(start,end)+"\n");

      if(children != null) {
        for(int i=0;i<children.length;i++) {
          if(children[i] != null)
            sb.append(children[i].toString(indent+"    ", alphaIndex.symbolForIndex(i)));
          }
        }
      return sb.toString();
      }
  }

  /**
   * A tokenization failure is only logged, leaving tokenizer null for getSeq; a symbol error while
   * adding is also only logged, leaving a partly built tree.
   */
  public MotifCounter(FiniteAlphabet alphabet, Symbol[][][] symbols) {
    this.alphabet=alphabet;
    root = new Node();

    alphaIndex=new ConsistantAlphabetIndex(alphabet);
    SymbolTokenization temp=null;
    try {
      temp = alphabet.getTokenization("default");
    } catch (BioException ex) {
      log.error(ex,ex);
    }
    tokenizer = temp;
    try {
      addSymbols(symbols);
    } catch (IllegalSymbolException ex) {
      log.error("could not add symbols: "+ex,ex);
    }

  }
  /**
   * The first index of symbols is the sequence id, so every sequence in symbols[i] is counted
   * under id i; the caller's array has its rows set to null as they are copied.
   */
  private void addSymbols(Symbol[][][] symbols) throws IllegalSymbolException {
    // copy symbols from 3d array into one big 1d array, and set up array of lengths
    log.debug("copying symbols");
    int totalSize=0;
    int index=0;
    for(int i=0;i<symbols.length;i++)
      for(int j=0;j<symbols[i].length;j++) {
        totalSize += symbols[i][j].length;
      }
    log.debug("total size: "+totalSize);
    allSymbols = new Symbol[totalSize];
    // Lengths per id and sequence are kept so each sequence's range in allSymbols can be found
    // after the rows are released.
    short[][] lengths = new short[symbols.length][];
    for(int i=0;i<lengths.length;i++) {
      lengths[i] = new short[symbols[i].length];
      for(int j=0;j<lengths[i].length;j++) {
        lengths[i][j]=(short) symbols[i][j].length;
        System.arraycopy(symbols[i][j], 0, allSymbols, index, lengths[i][j]);
        index+=lengths[i][j];
        symbols[i][j]=null; // release memory as we go
      }
      symbols[i]=null;
    }
    symbols=null;
    // allSymbols and lengths now have all the data from the symbols array.

    // from this point on, we are done with the 3d symbols array.
    
    index=0;
    // Sequence j of id i occupies allSymbols[index..index+len-1]; for example lengths 3 then 4
    // give ranges 0..2 and 3..6.
    for(int i=0;i<lengths.length;i++) {
      for(int j=0;j<lengths[i].length;j++) {
        int len = lengths[i][j];
        addSequence(i, index, index+len-1);
        index+=len;
      }
      // Logs tree statistics every 100 ids, starting with id 0.
      if(i % 100 ==0) {
        log.debug("id "+i);
        stats();
      }
    }
    
  }
  /**
   * Adds one window per position, each up to maxLength long and cut at end; for the range 10..19
   * the windows are 10..16, 11..17, 12..18, 13..19, then 14..19 down to 19..19.
   */
  public void addSequence(int id, int start, int end) throws IllegalSymbolException {
    for(int i=start;i<=end;i++) {
        int last=i+maxLength-1;
        if(last > end)
          last = end;
        addSubSequence(id, i, last);
      }
  }

  public void addSequence(int id, SymbolList seq, int maxLength) throws IllegalSymbolException {
    for(int i=1;i<=seq.length();i++) {
      int end=i+maxLength-1;
      if(end > seq.length())
        end=seq.length();
    }

    if(id % 200 == 0) {
      log.debug("id "+id);
      stats();
    }
  }
  /**
   * Returns an empty map, never null, when nothing was recorded along the path. The motif is
   * matched symbol by symbol along each node's label, as addSubSequence walks it.
   */
  public Map<Integer, Integer> numOccurances(SymbolList motif) throws IllegalSymbolException {
    Node node = root;
    int index;
    // The root's end is -1, so i starts at 0, already past the root label, and the first symbol
    // picks a child.
    int i = node.getEnd() + 1;
    Symbol sym;
    for(Iterator it=motif.iterator();it.hasNext();) {
      sym = (Symbol) it.next();
      // When the current label is used up, descend to the child for sym; a leaf or missing child
      // means no window starts with this prefix.
      if(i > node.getEnd()) {
        if(node.isLeaf())
            return new HashMap<Integer, Integer>();
        index = alphaIndex.indexForSymbol(sym);
        node = node.getChild(index);
        if(node == null)
          return new HashMap<Integer, Integer>();
        i = node.getStart();
      }
      // Symbols are compared by reference, as addSubSequence does when building.
      if(allSymbols[i++] != sym)
        return new HashMap<Integer, Integer>();
    }
    // A motif ending inside a label takes that node's counts: any window with the motif as prefix
    // runs on to the label's end, because a window stopping earlier would have split the label
    // there.
    if(node.getCounts() == null)
      return new HashMap<Integer, Integer>();
    else
      return node.getCounts();
  }
  /**
   * Walks the window allSymbols[start..end] down from the root, with i the position inside the
   * current label and currentLevel the number of symbols matched; every node on the path whose end
   * lies at depth minLength or more gets one count for id.
   */
  private void addSubSequence(int id, int start, int end) throws IllegalSymbolException {
    boolean done=false;
    int currentLevel=0;
    Node prevNode, node;
    prevNode=null;
    int j, i, index;
    node = root;
    i = node.getStart();
    Symbol seqSym, nodeSym=null;
    if(log.isTraceEnabled())
      log.trace("adding "+getSeq(start,end)+" from "+start+" to "+end);
    for(j=start;j<=end;j++) { // pos in seq
      seqSym = allSymbols[j];
      // i is -1 only at the root; otherwise the label is used up and the next window symbol
      // chooses the child.
      if(i == -1 || (i > node.getEnd()) ) {
        // currentLevel here is the depth at this node's end, so a node ending at depth 6 or more
        // counts the window passing on through it.
        if(currentLevel >= minLength)
          node.addCount(id, 1);

        index = alphaIndex.indexForSymbol(seqSym);
        Node nextNode = node.getChild(index);
        if(nextNode == null) {
          // No child starts with this symbol, so the rest of the window, j..end, becomes a new
          // leaf.
          insertLeaf(currentLevel, id, node, j, end);
          done=true;
          break;
        }
        else {
          prevNode = node;
          node = nextNode;
          i = node.getStart();
          if(log.isTraceEnabled())
            log.trace("new content: "+getSeq(node.getStart(),node.getEnd()));
        }
      }
      // from here on and i <= node.end
      if(done)
        break;

      nodeSym = allSymbols[i];
      if(log.isTraceEnabled())
        log.trace("j="+j+", i="+i+", seqSym: "+seqSym.getName()+", node sym: "+nodeSym.getName());
      // Mismatch inside a label: split the node at i and hang the remaining window j..end off the
      // new upper part.
      if(seqSym != nodeSym) {
        insertNode(currentLevel, id, prevNode, node, i, j, end);
        done=true;
        break;
      }
      currentLevel++;
      i++;
    }
    // The whole window matched: if it stopped inside a label, split there without a leaf so some
    // node ends exactly where the window ends; otherwise count it at the current node.
    if(! done) {
      // we must be at the end of the sequence, see where we are at
      if(i <= node.getEnd()) {
        insertDummy(currentLevel, id, prevNode, node, i);
      }
      else {
        if(currentLevel >= minLength)
          node.addCount(id, 1);
      }
    }
    if(log.isTraceEnabled())
      log.trace("--------------------------------------");
  }

  /**
   * cl is the depth above the leaf, so the leaf's own depth is cl plus its label length; cl=3 with
   * a leaf 20..23 gives 7, which is at least 6, so one count is added.
   */
  private void insertLeaf(int cl, int id, Node node, int start, int end) throws IllegalSymbolException{
    if(log.isTraceEnabled())
      log.trace("inserting leaf, "+start+"-"+end+", remaining: "+getSeq(start, end));
    Node newNode = new Node(start, end);
    // the window ends at the leaf's end: counted there when that is deep enough
    if(cl + end - start + 1 >= minLength)
      newNode.addCount(id, 1);

    // Keyed by the leaf's first symbol, the same key addSubSequence and numOccurances look up.
    int index = alphaIndex.indexForSymbol(allSymbols[start]);
    node.addChild(index, newNode);
    nodeCount++;
  }
  private void insertDummy(int cl, int id, Node prevNode, Node node, int splitPoint) throws IllegalSymbolException {
    // dummy marks the end of a sequence
    insertNode(cl, id, prevNode, node, splitPoint, -1, -1);
  }
  /**
   * Splits node at splitPoint: a new upper node takes node.start..splitPoint-1 and replaces node
   * under prevNode in the same slot, since it starts with the same symbol, and node keeps
   * splitPoint..end as that upper node's child. cl is the depth at the split, and start and end of
   * -1 mean no leaf is added.
   */
  private void insertNode(int cl, int id, Node prevNode, Node node, int splitPoint, int start, int end) throws IllegalSymbolException {
    if(prevNode == null)
      throw new IllegalArgumentException("no previous node given, cannot insert at root");
    if(log.isTraceEnabled())
      log.trace("inserting new node at "+splitPoint+", remaining: "+getSeq(start, end));
    //create new node for old part of node
    Node tempNode;
    // Every window already counted at node also passed through the upper part, so its counts carry
    // over when that part ends at a counting depth.
    if(cl >= minLength) // if we're at a counting depth
      tempNode = new Node(node.getStart(), splitPoint-1, node.getCounts()); // copy counts from old node
    else
      tempNode = new Node(node.getStart(), splitPoint-1);
    // update old node
    node.setRange(splitPoint, node.getEnd());

    //
    // use tempnode to reconnect tree
    //
    int index = alphaIndex.indexForSymbol(allSymbols[tempNode.getStart()]);
    prevNode.addChild(index, tempNode);

    index = alphaIndex.indexForSymbol(allSymbols[node.getStart()]);
    tempNode.addChild(index, node);
    nodeCount++;
    if(start != -1 || end != -1) {
      //add sequence leaf
      insertLeaf(cl, id, tempNode, start, end);
    }
    // The new window also reaches the upper node's end at depth cl, either passing on to its leaf
    // or stopping there, so it is counted here too.
    if(cl >= minLength)
      tempNode.addCount(id,1);
    

  }
  
  /**
   * Uncompressed variant: one node per symbol with no labels, and a count for id at every node on
   * the path, the root and last node included; seq.symbolAt is 1-based in BioJava, so start and
   * end are positions in seq.
   */
  private void addSequence2(int id, SymbolList seq, int start, int end) throws IllegalSymbolException {
    // pure atree implimentation.
    Node node = root;
    int index, j;
    Symbol sym;

    for(j=start;j<=end;j++) {
      sym = seq.symbolAt(j);
      index = alphaIndex.indexForSymbol(sym);
      node.addCount(id, 1);
      Node nextNode = node.getChild(index);
      if(nextNode == null) {
        nodeCount++;
        nextNode = new Node();
        node.addChild(index, nextNode);
      }
      node = nextNode;
    }
    node.addCount(id, 1);
  }

  public String toString() {
    return root.toString();
  }
  /**
   * The branching factor is children per internal node; with no internal nodes the ratios divide
   * by zero in double arithmetic and log NaN or Infinity. The map average divides by nodeCount,
   * which excludes the root.
   */
  public void stats() {
    int childCount=childCount(root);
    int nonLeafCount=nonLeafCount(root);
    int singleChildCount=singleChildCount(root);
    int mapSizes=mapSizes(root);

    double bf = (double) childCount / nonLeafCount;
    double singleFraction = ((double) singleChildCount/nonLeafCount);

    log.debug("node count: "+nodeCount);
    log.debug("childCount: "+childCount);
    log.debug("nonLeafCount: "+nonLeafCount);
    log.debug("single child count: "+singleChildCount);
    log.debug("avg branching factor: "+bf);
    log.debug("avg map size: "+((double)mapSizes/nodeCount) +" total :"+mapSizes);
    log.debug("singles fracion: "+singleFraction);
  }
  /**
   * Counts every node below node, which equals the number of edges in that subtree.
   */
  private int childCount(Node node) {
    int count=0;
    for(int i=0;i<alphabet.size();i++) {
      if((node).getChild(i) != null) {
        count++;
        count += childCount((node).getChild(i));
      }
    }
    return count;
  }
  private int nonLeafCount(Node node) {
    if(node.isLeaf())
      return 0;
    int count=1;
    for(int i=0;i<alphabet.size();i++) {
      if((node).getChild(i) != null) {
        count += nonLeafCount((node).getChild(i));
      }
    }
    return count;
  }
  /**
   * Counts internal nodes that have exactly one child.
   */
  private int singleChildCount(Node node) {
    if(node.isLeaf())
      return 0;
    int count=0, localCount=0;

    for(int i=0;i<alphabet.size();i++)
      if(node.getChild(i) != null) {
        localCount++;
        count += singleChildCount((node).getChild(i));
      }
    if(localCount == 1)
      count++;
    return count;
  }
  /**
   * Sums map sizes, giving the number of distinct node and id pairs that hold counts.
   */
  private int mapSizes(Node node) {
    int count=0;
    count=(node).getCounts() == null ? 0 : node.getCounts().size();
    for(int i=0;i<alphabet.size();i++) {
      if((node).getChild(i) != null) {
        count += mapSizes((node).getChild(i));
      }
    }
    return count;
  }
  /**
   * A bound of -1, as for the root or a split without a leaf, gives an empty string; a symbol the
   * tokenizer rejects is logged and the text built so far is returned.
   */
  public final String getSeq(int start,int end) {
    if(start == -1 || end ==-1)
      return "";
    StringBuilder sb= new StringBuilder();
    try {
      for(int i=start;i<=end;i++)
        sb.append(tokenizer.tokenizeSymbol(allSymbols[i]));
    } catch (IllegalSymbolException ex) {
      log.error(ex,ex);
    }
    return sb.toString();
  }
}
