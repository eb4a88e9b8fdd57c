package lanvoro.microarrayClustering.motifSearch;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import lanvoro.libbn.RandomSource;
import lanvoro.libbn.dataSources.Record;
import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.structures.DataSet;
import lanvoro.libbn.structures.Variable;
import lanvoro.microarrayClustering.ConsistantAlphabetIndex;
import lanvoro.microarrayClustering.Utilities;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.AlphabetIndex;
import org.biojava.bio.symbol.Edit;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

/**
 * Keeps a fixed number of motifs. Each motif has one short-valued count column per gene in the
 * data set, at column motifStart plus the motif index.
 */
public class MotifActiveSet {
  private static final Logger log = Logger.getLogger(MotifActiveSet.class);
  private static final int INITIAL_MOTIF_LENGTH = 6;
  private static final FiniteAlphabet alphabet = DNATools.getDNA();
  private static final AlphabetIndex alphaIndex = new ConsistantAlphabetIndex(alphabet);
  private static final Random motifRandom = new Random(1);
  public enum ExtendDirection {LEFT,RIGHT};

  PromotorData pData;
  DataSet data;
  int geneCount;
  int motifStart; // start of motif columns in dataset
  short[] savedCounts; // saved counts for one motif, for undo purposes

  int savedIndex = -1; // index of saved motif entry
  SymbolList savedMotif = null;

  public MotifActiveSet(int size, DataSet data, String promotorFilename) throws IOException {
    this(size, data, new PromotorData(promotorFilename));
  }

  public MotifActiveSet(int size, DataSet data, PromotorData pData) {
    this.data = data;
    this.pData = pData;
    geneCount = data.size();
    entries = new MotifEntry[size];
    // There is one saved count per record, so save and restore depend on the data set keeping its
    // size and iteration order in between.
    savedCounts = new short[geneCount];

    // This must run after entries is allocated, because it fills every entry and sets motifStart.
    addMotifsToDataset();
  }

  public MotifEntry getEntry(int index) { return entries[index]; }
  /**
   * For example, with motifStart 10 the counts of motif 2 are in column 12.
   */
  public int getDataIndex(int motifIndex) { return motifStart + motifIndex; }
  public int size() { return entries.length; }
  public FiniteAlphabet getAlphabet() { return alphabet;}
  public String[] getMotifs() {
    String[] motifs = new String[entries.length];
    for(int i=0;i<motifs.length;i++)
      motifs[i]=entries[i].getMotif().seqString();
    return motifs;
  }

  /**
   * Save the counts and motif of one entry, so that they may be modified and restored on command.
   * Only one save can be done at a time.
   * @param index
   */
  public void save(int index) {
    // A second save without a restore or clearSaved overwrites the first; only a warning is
    // logged.
    if(savedIndex != -1)
      log.warn("clobbering data for motif "+savedIndex+" with motif "+index);

    int i=0;
    for(Record rec : data)
      savedCounts[i++]=rec.getValue(motifStart+index).shortValue();

    savedIndex = index;
    // A separate list is kept because extendMotif edits the entry's motif in place.
    savedMotif = new SimpleSymbolList(entries[index].getMotif());
  }
  public void clearSaved() {
    savedIndex=-1;
    savedMotif = null;
  }
  public void restore() {
    // A restore uses up the save, so calling it twice in a row throws.
    if(savedIndex == -1)
      throw new IllegalStateException("no data to restore");

    int i=0;
    for(Record rec : data)
      rec.setValue(motifStart+savedIndex, new Short(savedCounts[i++]));

    entries[savedIndex].setMotif(savedMotif);
    savedIndex=-1;
  }
  /**
   * Adds a new pattern to this entry index.  Counts are calculated using the current
   * promotor dataset.  If the motif does not occur anywhere,
   * then no motif is added, and this method returns false.  Otherwise
   * it returns true.
   * 
   * @param index for entries array
   * @param motif
   * @return 
   */
  public boolean addNewMotif(int index, SymbolList motif) {
    MotifEntry entry = new MotifEntry(motif);
    // counts follow the data set's record order and must hold one value per record.
    short[] counts = pData.numOccurances(motif);
    boolean hasNonZero = false;
    for(int i=0;i<counts.length;i++) {
      if(counts[i] != 0) {
        hasNonZero=true;
        break;
      }
    }
    // Nothing is written when every count is zero; the entry and its column keep their previous
    // contents.
    if(! hasNonZero)
      return false;

    int i=0;
    for(Record rec : data)
      rec.setValue(motifStart+index, new Short(counts[i++]));
    
    entries[index] = entry;
    return true;
  }
  /**
   * 
   * 
   * @param index
   * @param dir
   * @param addition
   * @return true if extantion was successful, false if a new motif must be chosen
   */
  public boolean extendMotif(int index, ExtendDirection dir, SymbolList addition) {
    MotifEntry entry = entries[index];
    if(log.isDebugEnabled() )
      log.debug("extending motif "+index+" in dir "+dir+",  with addtion: "+addition.seqString()
                +" orig motif: "+ entry.getMotif().seqString());
    
    // This is the entry's own list, so the edit below changes the stored motif directly.
    SymbolList newMotif = entry.getMotif();

    Edit edit;
    // Edit positions are 1-based. Position 1 inserts before the first symbol and length+1 appends,
    // e.g. position 7 for a six-symbol motif.
    if(dir == ExtendDirection.LEFT)
      edit = new Edit(1,0,addition);
    else
      edit = new Edit(newMotif.length()+1,0,addition);
    try {
      newMotif.edit(edit);
    }
    catch(IllegalAlphabetException ex) {
      // The counts are left untouched when the alphabet is rejected.
      log.error(ex,ex);
      return false;
    }
    // motif has been edited at this point, and need to recalculate the counts
    // for this motif.

    int i=0;
    boolean allZeros=true;
    for(Record rec : data) {
      short value = rec.getValue(motifStart+index).shortValue();
      // Genes with a zero count are skipped and stay zero, since a longer motif cannot occur where
      // the shorter one did not.
      if( value != 0) {
      // i counts records in iteration order and is passed as the gene index.
      short count = pData.numOccurances(i, newMotif);
      rec.setValue(motifStart+index, new Short(count));
      if( count != 0)
        allZeros=false;
    }
      i++;
    }
    if(log.isDebugEnabled())
       log.debug("new counts: "+Utilities.dataColToString(data, motifStart+index));

    // The result is false when no gene has the extended motif.
    return ! allZeros;
  }

  public boolean extendMotif(int index, ExtendDirection dir, Symbol s) {
    return extendMotif(index, dir, new SimpleSymbolList(new Symbol[] {s}, 1, alphabet));
  }

  public static SymbolList genRandomMotif() {
    return genRandomMotif(INITIAL_MOTIF_LENGTH);
  }
  public static SymbolList genRandomMotif(int length) {
    Symbol[] symbols = new Symbol[length];
    // Uniform pick over the alphabet, which has four bases for DNA.
    for(int i=0;i<symbols.length;i++)
      symbols[i] = alphaIndex.symbolForIndex(RandomSource.nextInt(alphabet.size()));
    return new SimpleSymbolList(symbols, symbols.length, alphabet);
  }
  public static SymbolList genRandomMotif(int length, Distribution distro) {
    Symbol[] symbols = new Symbol[length];
    for(int i=0;i<symbols.length;i++)
      symbols[i] = alphaIndex.symbolForIndex((int) distro.getSample());
    return new SimpleSymbolList(symbols, symbols.length, alphabet);
  }
  
  MotifEntry[] entries;

  private void addMotifsToDataset() {
    for(int i=0;i<entries.length;i++)
      data.addVariable(new Variable("motif-"+i,4));

    // now that variables have been added, record where they start in the record
    motifStart = data.iterator().next().indexOf("motif-0");
    
    // add random motifs to data set; a motif that occurs in no promoter is replaced by another
    for(int i=0;i<entries.length;i++)
      while( ! addNewMotif(i, genRandomMotif(INITIAL_MOTIF_LENGTH) ))
        ;

    if(log.isTraceEnabled())
      log.trace("new dataset: \n"+data);
  }
  private void addKnownMotifs() {
    try {
      addNewMotif(0, DNATools.createDNA("cttgt"));
    } catch (IllegalSymbolException ex) {
      log.error(ex,ex);
    }    
  }
  private void addKnownMotifsPrefixes() {
    try {
      addNewMotif(0, DNATools.createDNA("gagg"));
      addNewMotif(1, DNATools.createDNA("tcta"));
      addNewMotif(2, DNATools.createDNA("aagc"));
      addNewMotif(3, DNATools.createDNA("cctt"));
      addNewMotif(4, DNATools.createDNA("tgac"));
    } catch (IllegalSymbolException ex) {
      log.error(ex,ex);
    }
  }
  private void addAll(int length) {
    String[] bp =new String[] {"a", "t", "c", "g"};
    int m=0;
    try {
      for(int i=0;i<4;i++)
        for(int j=0;j<4;j++)
          for(int k=0;k<4;k++)
            for(int l=0;l<4;l++) {
              String motif = bp[i]+bp[j]+bp[k]+bp[l];
              addNewMotif(m++, DNATools.createDNA(motif));
            }
    } catch (IllegalSymbolException ex) {
      log.error(ex,ex);
    }
    
  }

  @Override
  public String toString() {
    return Arrays.toString(entries);
  }
  public String printCounts(int m) {
    return Utilities.dataColToString(data, getDataIndex(m));
  }
}
