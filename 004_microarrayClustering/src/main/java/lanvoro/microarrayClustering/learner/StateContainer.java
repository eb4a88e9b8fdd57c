/*
 * Mutable holder for one learner state, shared among restart tasks.
 */
package lanvoro.microarrayClustering.learner;

class StateContainer{public LearnerState state;}
