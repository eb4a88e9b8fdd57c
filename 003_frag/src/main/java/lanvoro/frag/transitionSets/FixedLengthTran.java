package lanvoro.frag.transitionSets;

import java.util.LinkedList;
import java.util.List;

import lanvoro.libbn.markovModels.Transitions;

import org.apache.log4j.Logger;

/**
 * This class builds a set of states meant to allow only non-overlapping fragments.
 * The number of profiles, the number of positions, the number of sections and the
 * number of sub states must be given.
 *
 * Sections are grouped into sets of numProfiles sections each.  From a state in one
 * section set, the possible next states lie in the sections of a later set at a later
 * position; if that set is the last one, the only next position is the last
 * observation.  Terminal states are the last numProfiles sections at the last position.
 */

public class FixedLengthTran implements Transitions
 {
   private static final Logger log = Logger.getLogger(FixedLengthTran.class);
   public static final int SPOS=3;
   int numPositions;
   int numSections;
   int numSubStates;
   int numProfiles;
   int numSectionSets;
   int[][] initialStates;
   int[][] terminalStates;
  
   public FixedLengthTran( int numProfiles, int numPositions, int numSections, int numSubStates)
    { this.numProfiles=numProfiles;
      this.numPositions=numPositions;
      this.numSections=numSections;
      this.numSubStates=numSubStates;
      // Integer division: numSections 6 with numProfiles 2 gives 3 section sets; leftover sections
      // do not form a set.
      numSectionSets = numSections / numProfiles;
      init();
    }
   
   /**
    * Returns the array built once in init; numObservations is not used and every caller gets the
    * same array.
    */
   public int[][] getInitialStates(int numObservations)
    { return initialStates;
    }
   public int[][] getTerminalStates(int numObservations)
    { return terminalStates;
    }


   /**
    * A state is {position, section, substate}, and successors always carry substate 0. Positions
    * only move forward, except that the condition below sends every successor straight to position
    * numObsPositions-1.
    */
   public Iterable<int[]> getNextStates(int[] state, int numObsPositions)
    { List<int[]> states=new LinkedList<int[]>();
      int sectionSet, s, currentPos;
      sectionSet = state[1] / numProfiles;
      currentPos = state[0];
      // A state in the last set has no successors.
      if(sectionSet == numSectionSets -1) return states;
      for(int i=0;i<numProfiles;i++)
       { s = (sectionSet + 1) * numProfiles + i;
         if( sectionSet + 1 == numSectionSets -1)
           { states.add( new int[]{ numObsPositions-1, s,0});
           }
         else
         { for(int p=currentPos+1;p < numObsPositions; p++)
            { states.add( new int[]{ p, s,0});
            }
         }
       }
      return states;
    }
   public Iterable<int[]> getPreviousStates(int[] state)
    { List<int[]> states=new LinkedList<int[]>();
      int sectionSet, s, currentPos;
      sectionSet = state[1] / numProfiles;
      currentPos = state[0];
      // Set 0 is the first set, so an empty list is returned.
      if(sectionSet==0) return states; //no previous states
      for(int i=0;i<numProfiles;i++)
       { s = (sectionSet - 1) * numProfiles + i;
         for(int p=currentPos-1;p>=0;p--)
          { states.add(new int[] {p,s,0});
          }
       }
      return states;
    }
   private void init()
    { initialStates = new int[ numPositions * numSections][];
      terminalStates= new int[ numProfiles][];
      int lastPos = numPositions - 1;
      int i=0;
      for(int p=0;p<numPositions;p++)
       { for(int s=0; s < numSections ; s++)
           initialStates[i++] = new int[] {p,s,0,0};
       }
      i=0;
      
      //terminal states are the last set of sections at the last position
      for(int s=numSections - numProfiles;s<numSections;s++)
       { terminalStates[i++] = new int[]{lastPos, s,0};
       }
    }
   
}
