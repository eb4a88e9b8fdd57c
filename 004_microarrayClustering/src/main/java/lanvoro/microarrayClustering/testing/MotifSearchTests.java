/*
 * Manual checks of promoter loading. main runs fullTest, which reads a FASTA file from a relative
 * path and then pauses ten seconds. testSuffixTree loads a smaller file and builds a short DNA
 * symbol list with BioJava.
 */
package lanvoro.microarrayClustering.testing;

import java.io.IOException;

import lanvoro.microarrayClustering.motifSearch.PromotorData;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.IllegalSymbolException;

public class MotifSearchTests 
{
   private static final Logger log=Logger.getLogger(MotifSearchTests.class);

   public static final void main(String argv[])
   {
      MotifSearchTests tests=new MotifSearchTests();
      tests.fullTest();

   }
   public void testSuffixTree()
   {
      String promotorFile="../motifs/test4.fasta";
      try
      {
         PromotorData pData=new PromotorData(promotorFile);
         // createDNA throws IllegalSymbolException for characters outside the DNA alphabet, which
         // the second catch logs.
         DNATools.createDNA("ATC");
      }
      catch(IOException e)
      {
         log.error(e,e);
      }
      catch(IllegalSymbolException e)
      {
         log.error("bad symbol: "+e);
      }

   }
   public void fullTest()
   {
      String promotorFile="../motifs/psk_promotors.fasta";
      try
      {
         PromotorData pData=new PromotorData(promotorFile);
         
         // Thread.sleep takes milliseconds; an interrupt just ends the pause early.
         try{Thread.sleep(10000);}catch(InterruptedException e){}
      }
      catch(IOException e)
      {
         log.error(e,e);
      }
   }

}
