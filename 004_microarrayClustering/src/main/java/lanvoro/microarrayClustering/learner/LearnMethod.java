/*
 * Names the three learning strategies a caller can choose.
 */
package lanvoro.microarrayClustering.learner;

public enum LearnMethod{ EM, SEM, REWEIGHTING};
