package lanvoro.frag.transitionSets;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import lanvoro.frag.models.HmmerModel;
import lanvoro.libbn.markovModels.Transitions;

import org.apache.log4j.Logger;

/**
 * This class models the state changes of a hmmer model.  It allows only strictly
 * left-to-right ordering of the substrings.
 * It also allows a null state at the start which it can idle in.  Once the first non-null
 * state is visited, the null state can't be returned to.  Thus a null state prefix is
 * allowed.
 */
public class HmmerTrans implements Transitions
 {
   private static final Logger log = Logger.getLogger(HmmerTrans.class);
  
   private static final int FLAG=3;
   int numSubStates;
   boolean allowSubStrings;
  public HmmerTrans( int numSubStates)
   { this(numSubStates,false);
   }
  
  public HmmerTrans( int numSubStates, boolean allowSubStrings)
   { this.numSubStates=numSubStates;
     this.allowSubStrings=allowSubStrings;
   }
   public void setAllowSubStrings(boolean b)
    { allowSubStrings=b;
    }
   
   
  public int[][] getInitialStates(int numObservations)
   { //start in null or M(0)
     // Without substrings the path must start at position 0, in null or M(0). With substrings any
     // position 0..numObservations-1 can start either way, so 3 observations give 6 initial
     // states.
     if(!allowSubStrings)
      return new int[][] { {0,0,0,0} , {0,1,0,0}}; //{0,0,0,0}-> null  {0,1,0,0}->M(0)

     List<int[]> states = new LinkedList<int[]>();
     for(int pos=0;pos<numObservations;pos++)
      { states.add(new int[] {pos,0,0,0} );
        states.add(new int[] {pos,1,0,0} );
      }
     return states.toArray(new int[0][]);
   }
  public int[][] getTerminalStates(int numObservations)
   {
     // Terminal states sit at position numObservations, one past the last observation. With
     // substrings any position 0..numObservations may end, giving numObservations+1 states.
     if(!allowSubStrings)
      return new int[][] {{ numObservations , 8,0,0}};
     
     List<int[]> states = new LinkedList<int[]>();
     for(int pos=0;pos<=numObservations;pos++)
        states.add(new int[] {pos,8,0,0} );
     return states.toArray(new int[0][]);
   }
   /**
    * Get a list of all possible next states, given the current state.
    * Sections: 0 null, 1 M(0), 2 M(1 or more), 3 I, 4 N, 5 E, 6 C, 7 S, 8 terminal.
    */
   public Iterable<int[]> getNextStates(int[] state, int numObservations)
    { List<int[]> states = new LinkedList<int[]>();
      int pos= state[0];
      int s = state[2];
      int flag = 0;
      // Example with numObservations 5: pos 3 has more observations; pos 4 has none but is not
      // past the end, so steps to position 5 are still allowed; pos 5 sets noMore and blocks them.
      boolean moreObservations = state[0] + 1 < numObservations;
      boolean noMore = state[0] + 1 > numObservations;
      switch (state[1])
       { case 0: //null
           if(moreObservations)
            states.add( new int[] { pos+1, 0, 0, flag } ); //self loop
           if(!noMore)
            states.add( new int[] { pos+1, 1, 0, flag } ); //some null states can jump to M states
         break;
         case 1: //M(0)
           states.add( new int[] { pos, 2, 0, flag } ); //MTR
           
           // N consumes positions, so it can only be entered while pos is below numObservations.
           if(pos < numObservations)
            for(int i=0;i<numSubStates;i++)
              states.add( new int[] { pos, 4, i, flag } ); //directly to N , skipping D
         break;
         case 2: //M(1 or more)
           if(s < numSubStates-1) //middle M
            { if(pos < numObservations)
                states.add( new int[] { pos, 4, s+1, flag } ); //directly to N , skipping D
              states.add( new int[] { pos, 2, s+1, flag} ); //MTR
            }
           else if(s == numSubStates -1) //last M
              states.add( new int[] { pos, 5, 0, flag } );  //MTE  eg, M->E
         break;
         case 3: //I
           if(s < numSubStates-1) //skip I in last state
            { if(moreObservations)
                states.add( new int[] { pos+1, 4, s+1, flag} ); //ITN  by definition
              if(pos+2 < numObservations)
                states.add( new int[] { pos+1, 3, s, flag} ); //ITR - looping
            }
         break;
         case 4: //N
           if(s < numSubStates-1)
            { if(moreObservations)
               { states.add( new int[] { pos+1,4, s+1, flag} ); //NTN
                 states.add( new int[] { pos+1,2, s+1, flag} ); //NTRM
                 if(pos+2 < numObservations)
                   states.add( new int[] { pos+1,3, s, flag} ); //NTNI
               }
              else if(!noMore)
                states.add( new int[] { pos+1,2, s+1, flag} ); //NTRM2
            }
           if(!noMore)  //if N is last state, then pos+1 = numObs  and we need N->E at numObs
             states.add( new int[] { pos+1, 5, 0, flag } );  //NTE
         break;
         case 5: //E
           // E at position numObservations can only end; earlier it may go to C or straight to the
           // terminal.
           if( pos< numObservations )
            states.add( new int[] { pos, 6, 0 , flag} ); //ETC (emit)
           states.add( new int[] { pos, 8, 0 , flag} ); //ETT
         break;
         case 6: //C
           // C loops while observations remain, then ends at pos+1, which equals numObservations.
           if(moreObservations)
             states.add( new int[] { pos+1, 6, 0  , flag} ); //CTC
           else if(!noMore)
             states.add( new int[] { pos+1, 8, 0  , flag} ); //CTT
         break;
         // START and TERMINAL have no successors; an unknown section is only logged and yields an
         // empty list.
         case 7: case 8: //START or TERMINAL
         break;
         default:
           log.error("invalid section while getting next states: " + state[1]);
       }
      // The guard keeps the state strings from being built when debug logging is off.
      if(log.isDebugEnabled())
       log.debug("next of "+HmmerModel.stateToString(state)+":  "+printStates(states));
      
      return states;
    }
   
   /**
    * numObservations is not passed here, so only the lower bound is checked: no predecessor
    * position goes below 0.
    */
   public Iterable<int[]> getPreviousStates(int[] state)
    {
      List<int[]> states = new LinkedList<int[]>();
      int pos= state[0];
      int s = state[2];
      int flag = 0;
      
      switch (state[1])
       { case 0: //null
          if(pos > 0) //-1 not allowed
            { states.add( new int[] { pos-1, 0, 0 , flag } ); //self loop
            }
         break;
         case 1: //M(0)
           states.add( new int[] { pos, 0, 0 , flag } ); //previous null
         break;
         case 2: //M(1 or more)
           if(s > 0) //middle M
            { states.add( new int[] { pos, 4, s-1 , flag } );
              states.add( new int[] { pos, 2, s-1 , flag } ); 
            }
           else if(s == 0) //first M
            { states.add( new int[] { pos, 1, 0 , flag } );  //preceding  M1
            }
         break;
         case 3: //I
           if(s < numSubStates-1) //skip I in last state
            { if(pos > 0)
                states.add( new int[] { pos-1, 4, s , flag} ); //pre ITN  by definition
              if(pos>1)
                states.add( new int[] { pos-1, 3, s , flag} ); //previous IIR
            }
         break;
         case 4: //N
           // Every N substate may follow M(0) one position earlier; substates above 0 may also
           // follow I, N or M of the previous substate.
           if( pos > 0)
            { states.add( new int[] { pos-1, 1, 0 , flag } );//previous M1
              if(s > 0)
                { if( pos>1)
                    states.add( new int[] { pos-1, 3, s-1 , flag} );  //NTTI
                  states.add( new int[] { pos-1,4, s-1 , flag} ); //prev NTTN       
                  states.add( new int[] { pos-1,2, s-1 , flag} ); //prev MTTR
                }
            }
         break;
         case 5:  //E
            { states.add( new int[] { pos , 2, numSubStates-1, flag} ); //previous last M
              for(int i=0;i<numSubStates;i++)
                states.add( new int[] { pos,4 , i, flag} ); //previous N
            }
         break;
         case 6: //C
           if( pos>0)
            { states.add( new int[] { pos -1, 6, 0 , flag } );  //CTC
              states.add( new int[] { pos -1, 5, 0 , flag } );  //pre ETC        
            } 
         break;
         case 7: //S - wont do anything for this now
         break;
         case 8: //TERMINATOR
           // The terminal is preceded at the same position by C and by E.
           states.add( new int[] { pos, 6, 0 , flag} );  //pre CTT
           states.add( new int[] { pos, 5, 0 , flag} );  //pre ETT
         break;
         default:
           log.error("invalid section while getting previous states: " + state[1]);
       }
      if(log.isDebugEnabled())
        log.debug("prev of "+HmmerModel.stateToString(state)+":  "+printStates(states));
      
      return states;
    }
   /**
    * Each state string is followed by two spaces, including the last one.
    */
   private static String printStates(Collection<int[]> states)
    { StringBuilder sb = new StringBuilder();
      for(int[] state : states)
       sb.append( HmmerModel.stateToString(state)+ "  ");
      return sb.toString();
    }
   
   /**
    * Alternative variant of getNextStates.
    */
   public Iterable<int[]> getNextStates_post(int[] state, int numObservations)
    { List<int[]> states = new LinkedList<int[]>();
      log.debug("state: "+HmmerModel.stateToString(state));
      int pos= state[0];
      int s = state[2];
      int flag = 1;
      boolean moreObservations = pos + 1 < numObservations;
      
      switch (state[1])
       { case 0: //null
           if(moreObservations)
            states.add( new int[] { pos+1, 0, 0, flag } ); //self loop
           states.add( new int[] { pos, 1, 0, flag } ); //some null states can jump to M states
         break;
         case 1: //M(0)
           states.add( new int[] { pos, 2, 0, flag } ); //MTR
           if(moreObservations)
            { int p2 = flag==0 ? pos : pos+1;
              for(int i=0;i<numSubStates;i++)
                states.add( new int[] { p2, 4, i, 1 } ); //directly to N , skipping D
            }
         break;
         case 2: //M(1 or more)
           if(s < numSubStates-1) //middle M
            { int p2 = flag==0 ? pos : pos+1;
              if(moreObservations)
                states.add( new int[] { p2, 4, s+1, flag } ); //NTN
              states.add( new int[] { pos, 2, s+1, flag} ); //MTRM
            }
           else if(s == numSubStates -1) //last M
            {   states.add( new int[] { pos, 5, 0, flag } );  //MTE
            }
         break;
         case 3: //I
           if(moreObservations)
            { states.add( new int[] { pos+1, 3, s, flag} ); //ITR - looping
              states.add( new int[] { pos+1, 4, s+1, flag} ); //ITN  by definition
            }
         break;
         case 4: //N
           if(s < numSubStates-1)
            { if(moreObservations)
               { states.add( new int[] { pos+1,4, s+1, flag} ); //NTN
                 states.add( new int[] { pos,2, s+1, flag} ); //NTRM
                 if(pos+2 < numObservations)
                   states.add( new int[] { pos+1,3, s, flag} ); //NTRI
               }
              else
                states.add( new int[] { pos,2, s+1, flag} ); //NTRM
            }
           // Added for every substate and position, with no bound check.
           states.add( new int[] { pos, 5, 0, flag } );  //NTE
         break;
         case 5: //E
           if(moreObservations)
            { int p2 = flag==0 ? pos : pos+1;
              states.add( new int[] { p2, 6, 0 , 1} ); //ETC
            }
           else
            states.add( new int[] { pos, 8, 0 , flag} ); //ETT
         break;
         case 6: //C
           if(moreObservations)
             states.add( new int[] { pos+1, 6, 0  , flag} ); //CTC
           else
             states.add( new int[] { pos, 8, 0  , flag} ); //CTT
         break;
         case 7: case 8: //START or TERMINAL
         break;
         default:
           log.error("invalid section while getting next states: " + state[1]);
       }
      log.debug("next of "+HmmerModel.stateToString(state)+":  "+printStates(states));
      
      return states;
    }

   /**
    * Alternative variant of getPreviousStates.
    */
   public Iterable<int[]> getPreviousStates_post(int[] state)
    {
      List<int[]> states = new LinkedList<int[]>();
      int pos= state[0];
      int s = state[2];
      int flag = 0;
      switch (state[1])
       { case 0: //null
          if(pos > 0) //-1 not allowed
            { states.add( new int[] { pos-1, 0, 0 , flag } ); //self loop
            }
         break;
         case 1: //M(0)
           states.add( new int[] { pos, 0, 0 , flag } ); //previous null
         break;
         case 2: //M(1 or more)
           if(s > 0) //middle M
            { states.add( new int[] { pos, 4, s-1 , flag} );
              states.add( new int[] { pos, 2, s-1 , flag} ); 
            }
           else if(s == 0) //first M
            { states.add( new int[] { pos, 1, 0 , flag } );  //preceding  M1
            }
         break;
         case 3: //I
           if(pos > 0)
             states.add( new int[] { pos-1, 4, s , flag} ); //pre ITN  by definition
           if(pos>1)
             states.add( new int[] { pos-1, 3, s , flag} ); //previous IIR
         break;
         case 4: //N
           if( pos > 0)
            { states.add( new int[] { pos-1, 1, 0 , flag } );//previous M1
              if(s > 0)
                { if( pos>1)
                    states.add( new int[] { pos-1, 3, s-1 , flag} );  //NTTI
                  states.add( new int[] { pos-1,4, s-1 , flag} ); //prev NTTN       
                  states.add( new int[] { pos-1,2, s-1 , flag} ); //prev MTTR
                }
            }
         break;
         case 5:  //E
            { states.add( new int[] { pos , 2, numSubStates-1, flag} ); //previous last M
              for(int i=0;i<numSubStates;i++)
                states.add( new int[] { pos,4 , i, flag} ); //previous N
            }
         break;
         case 6: //C
           if( pos>0)
            { states.add( new int[] { pos -1, 6, 0 , flag } );  //CTC
              states.add( new int[] { pos -1, 5, 0 , flag } );  //pre ETC
            }
         break;
         case 7: //S - wont do anything for this now
         break;
         case 8: //TERMINATOR
           states.add( new int[] { pos, 6, 0 , flag} );  //pre CTT
           states.add( new int[] { pos, 5, 0 , flag} );  //pre ETT
         break;
         default:
           log.error("invalid section while getting previous states: " + state[1]);
       }
      log.debug("prev of "+HmmerModel.stateToString(state)+":  "+printStates(states));
      
      return states;
    }
   
  }
