package lanvoro.microarrayClustering.motifSearch.pmm;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/** Represents a flattened state in a Markov chain.  
 */
public class PmmState
{
private static final Logger log = Logger.getLogger(PmmState.class);

	public static final int POS   = 0;
	public static final int SEC   = 1;
	public static final int STATE = 2;
	/**
	 * Shared by every instance and replaced through setMaxValues. Changing it changes every index
	 * mapping.
	 */
	private static final int[] maxValues = {1000,5,8}; //max possible values
	
	private static int[][] initialStates;
	private static int[][] terminalStates;
	private static boolean initialStatesDefined=false;
	private static boolean terminalStatesDefined=false;
	private static Object initialStatesLock  = new Object();
	private static Object terminalStatesLock = new Object();
	
	
	int values[]=new int[3]; // position, section, (motif)state

	int index=-1; // index is computed from the other values, or set by the constructor

	/**
	 * Decodes the index, e.g. 108: 108/40 = 2 remainder 28, and 28/8 = 3 remainder 4, giving
	 * (2,3,4).
	 */
	public PmmState(int index)
	{	// compute values, based on index

		// these members must be set in this order!!
		this.index=index;
		setPosition(  index / (maxValues[SEC] * maxValues[STATE]) );
		index -= maxValues[SEC] * maxValues[STATE] * getPosition();
		setSection(  index / maxValues[STATE] );
		index -= maxValues[STATE] * getSection();
		setMotifState(index);

	}
	/**
	 * index stays -1 until getIndex computes it once. The setters do not reset it.
	 */
	public PmmState( int pos, int section, int state)
	{	// index is computed lazily by getIndex()

		setPosition(pos);
		setSection(section);
		setMotifState(state);
	}
	public PmmState(int[] values)
	{	
		setPosition(values[POS]);
		setSection(values[SEC]);
		setMotifState(values[STATE]);
	}
	/**
	 * Clearing the flags makes the initial and terminal state tables rebuild with the new sizes on
	 * their next request.
	 */
	public static void setMaxValues(int pos,int section, int state)
	{	maxValues[POS]=pos;
		maxValues[SEC]=section;
		maxValues[PmmState.STATE]=state;
		initialStatesDefined=false;
		terminalStatesDefined=false;
	}
	/**
	 * Only the upper bound is checked.
	 */
	public final void setPosition(int pos)
	{	if( pos >= maxValues[POS] )
			throw new IllegalArgumentException("position value out of range: "+pos+
												", max value: "+(maxValues[PmmState.POS]-1));
		values[PmmState.POS]=pos;
	}
	public final int getPosition()
	{	return values[PmmState.POS]; }

	public final void setSection(int section)
	{	if( section >= maxValues[SEC] )
			throw new IllegalArgumentException("section value out of range: "+section+
													", max value: "+(maxValues[SEC]-1));
		values[PmmState.SEC]=section;
	}
	public final int getSection()
	{	return values[PmmState.SEC]; }
	/**
	 * Even sections are non-motif and odd sections are motif. Dividing by 2 maps motif section 1
	 * to 0 and section 3 to 1, and non-motif section 2 to 1.
	 */
	public final int getSectionIndex()
	{	return getSection()/2;
	}
	public static final int sectionIndex(int[] state)
	{	return state[SEC]/2;
	}

	public final void setMotifState(int state)
	{	if( state >= maxValues[STATE] )
		throw new IllegalArgumentException("state value out of range: "+state+
												", max value: "+(maxValues[STATE]-1));
	values[PmmState.STATE]=state;
	}
	public final int getMotifState()
	{	return values[PmmState.STATE];
	}
	
	public int[] getValues() { return values;}
	
	public String toString()
	{	return Arrays.toString(values)+"|"+getIndex();
	}
	
	public static final int getIndex( int pos, int section, int state)
	{	return (pos * maxValues[SEC] * maxValues[STATE]) +
			(section * maxValues[STATE]) + state;
	}
	public final int getIndex()
	{	if( index == -1) // compute the index from the other values
			index=getIndex(values[POS],values[SEC],values[STATE]);
		return index;
	}
	/**
	 * With the defaults this is 1000*5*8 = 40000.
	 */
	public static final int getNumStates()
	{	int product=1;
		for(int i=0;i<maxValues.length;i++)
			product *= maxValues[i];
		return product;
	}
	public static final int getNumPositions()
	{	return maxValues[POS];
	}
	public static final int getNumSections()
	{	return maxValues[SEC];
	}
	public static final int getNumMotifStates()
	{	return maxValues[STATE];
	}
	public final boolean isMotifSection(){ 
		return (getSection() % 2 ) == 1;
	} 
	public static final boolean isMotifSection(int section)
	{	return (section % 2) == 1;
	}
	public static final boolean isMotifSection( int[] state)
	{	return (state[SEC] % 2) == 1;
	}

	public static final int[][] getInitialStates()
	{	if( initialStatesDefined )
			return initialStates;	
		synchronized( initialStatesLock)
		{	if( initialStatesDefined) 
				return initialStates;
		// One start state per position in section 0, plus position 0 of section 1.
		initialStates=new int[getNumPositions()+1][3];
		int i=0;
		for(int p=0;p<initialStates.length-1;p++)
		{	initialStates[i++]= new int[]{p,0,0};
		}
		initialStates[i++]= new int[]{0,1,0}; // first exit state
		initialStatesDefined = true;
		}
		return initialStates;
	}
	public static final int[][] getTerminalStates()
	{	if( terminalStatesDefined)
			return terminalStates;
		synchronized(terminalStatesLock)
		{	if( terminalStatesDefined)
				return terminalStates;

			// one state for each non motif section, plus one state for
			// each motif state of each motif section
			terminalStates=
			  new int[1+(int)(0.5 *(getNumSections() - 1) * (getNumMotifStates()+1))][3];

			// Every terminal state lies at the last position.
			int i=getNumPositions()-1; // last position in state space (with longest sequence)
			int index=0;
			for(int j=0;j<getNumSections();j++) // for each section
			{	
				if( j % 2 == 0) // if non motif section use only motif state 0
				{	terminalStates[index++]=new int[]{i,j,0};
				}
				else			// if motif section, add one state for each motif state
				{	for(int s=0;s<getNumMotifStates();s++)
						terminalStates[index++]=new int[]{i,j,s};
				}
			}
			terminalStatesDefined = true;
		 }
		 return terminalStates;
	}
	public final Iterable<int[]> getNextStates(int numPositions)
	{
		return getNextStates(values,numPositions);
	}
	/**
	 * Successors of a state. A state at the last position, or in the last section, has none.
	 */
	public static final Iterable<int[]> getNextStates(int[] state, int numPositions)
	{	List<int[]> states=new LinkedList<int[]>();
		int j,i,s;
		int statePos=state[POS];

		//case 1: last state is: position,motif section and motif state
		//do self transition
		//do forward to other missing motif states in position
		//do forward to non motif states in position
		if(statePos+1 < numPositions && isMotifSection(state) )
		{	j=state[SEC];
			i=statePos+1;
			for(s=0;s<getNumMotifStates();s++){
				states.add(new int[]{i, j, s});
			}
			j=state[SEC]+1; // go forward one section
			// Entering the last section jumps straight to the last position. Other non-motif
			// sections may be entered at any later position.
			if(j == getNumSections()-1)
			{	// skip to the last position in state space -- the end of the
				// longest sequence. this is the terminal state
				states.add(new int[]{numPositions-1, j, 0});
			}else
				for(i=statePos+1;i<numPositions;i++)
				{states.add( new int[]{i, j, 0});
				}
		}
		//case 2: last state is: position,non motif section and motif state 0
		//do forward to motif sections in position 
		else if(statePos+1 < numPositions && state[STATE]==0 && (state[SEC]+1 < getNumSections() ) )
		{		j=state[SEC]+1; // go forward one section
				i=statePos+1;
				states.add( new int[]{i, j, 0});
		}

		//case 3: last state is: position,non motif section and motif state !=0
		//NOTE: this situation can't happen! non-motif sections have only one motif state,
		// a value of 0.

		return states;
	}

	public final Iterable<int[]> getPreviousStates()
	{
		return getPreviousStates(values);
	}
	/**
	 * Predecessors of a state. At position 0 there are none. Section 0 starts at any position and
	 * section 1 at position 0, so position sec-1 is the lowest reached in a later section sec.
	 */
	public static final Iterable<int[]> getPreviousStates(int[] state)
	{
		int j,i,s;
		List<int[]> states=new LinkedList(); 
		int statePos=state[POS];
		int numRemainingSections=state[SEC] - 1;

		//case 1: last state is position,motif seciont and motif state
		//do backward to other motif states, in current position
		//do backward to non motif states
		if( statePos>0 && isMotifSection(state) )
		{
			i=statePos-1;

			if( statePos > numRemainingSections ){
				j=state[SEC];
				// At the lowest reachable position, only state 0 of the same section precedes.
				if( statePos-1 == numRemainingSections) //only non-motif state left
				{	states.add(new int[]{i,j,0});
				}else
				{	for(s=0;s<getNumMotifStates();s++)
						states.add(new int[]{i,j,s});
				}
			}
			// Only motif state 0 can be entered from the preceding non-motif section.
			if( state[STATE] == 0)
			{	j=state[SEC]-1;
				states.add(new int[]{i,j,0});
			}

		}
		
		//case 2: last state is: position,non motif section and motif state 0
		//do backward to motif states in the previous section
		else if( statePos>0 && state[STATE]==0 && state[SEC] > 0 )
		{
			j=state[SEC]-1;
			// Position sec-2, the lowest of motif section sec-1, is taken with state 0 only. Every
			// position after it up to pos-1 contributes all motif states.
			if( statePos > numRemainingSections-1 )
				states.add(new int[]{numRemainingSections-1,j,0});
			for(i=numRemainingSections;i<statePos;i++)
			{	for(s=0;s<getNumMotifStates();s++)  
					states.add(new int[]{i,j,s});
			}

		}
		
		//case 3: last state is: position,non motif section and motif state !=0
		//NOTE: this situation can't happen! non-motif sections have only one motif state,
		// a value of 0.
		
		 return states;
	}

	private static String printStates(Collection<int[]> states)
	{	StringBuilder sb = new StringBuilder();
		for(int[] state: states)
			sb.append(Arrays.toString(state)+"  ");
		return sb.toString();
	}


}
