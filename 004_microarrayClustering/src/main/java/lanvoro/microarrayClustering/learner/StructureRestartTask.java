/*
 * Runs one structural EM restart on a freshly built state and, under the shared container's lock,
 * stores it if it outscores the best state so far.
 */
package lanvoro.microarrayClustering.learner;

import java.util.concurrent.Callable;

final class StructureRestartTask  implements Callable<Object> {
	final StateContainer best;
	final StructuralEMLearner learner;
	StructureRestartTask(StructuralEMLearner learner,StateContainer container){
		this.learner=learner;
		best=container;
	}
	public Object call(){
		LearnerState state=learner.buildNewState();
		learner.learnStructure(state);
		synchronized(best){
			if(best.state==null || state.getFinalScore()>best.state.getFinalScore()){
				best.state=state;
			}
		}
		return null;
	}
}
