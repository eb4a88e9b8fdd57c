/*
 * Models a hidden Markov model with width hidden states, each having a transition distribution
 * over the width states and an emission distribution over NUM_OBSERVATIONS symbols, plus an
 * initial-state distribution. forward and backward compute the alpha and beta terms recursively
 * from the observations field, and gamma and xi combine them into normalised posterior
 * probabilities of a state, or of a state pair, at one position. observations must hold symbol
 * indices below NUM_OBSERVATIONS before any of these are called.
 */
package lanvoro.microarrayClustering;

import lanvoro.libbn.distributions.Distribution;
import lanvoro.libbn.distributions.UniVarCPT;

import org.apache.log4j.Logger;
import org.biojava.bio.symbol.SymbolList;

public class Hmm {
    private static final Logger log = Logger.getLogger(Hmm.class);
    private static final int NUM_OBSERVATIONS = 4;
    Distribution[] stateDistros;
    Distribution[] observationDistros;
    Distribution initStateDistro;
    int[] observations; // only one observation sequence

    /**
     * width sets both the number of hidden states and the size of each transition table; every
     * table starts as a fresh UniVarCPT.
     */
    public Hmm(int width) {
        stateDistros = new Distribution[width];
        observationDistros = new Distribution[width];
        initStateDistro = (Distribution) new UniVarCPT(width);

        for (int i = 0; i < width; i++) {
            stateDistros[i] = (Distribution) new UniVarCPT(width);
            observationDistros[i] = (Distribution) new UniVarCPT(NUM_OBSERVATIONS);
        }
    }

    public void observe(SymbolList sequence) {
    }

    public double likelihood(SymbolList sequence) {
        return 0;
    }

    /**
     * Recursion ends at position 0; each call at a later position calls forward(pos - 1, i) for
     * every state i, and nothing is cached between calls.
     */
    private double forward(int pos, int state) {
        double prob = 0;

        if (pos == 0) {
            // prob = initProbPi(var) * P(obs_0| var)
            prob = initStateDistro.getProbability(state) *
                   observationDistros[state].getProbability(observations[pos]);
        } else {
            // alpha_{t+1} (var) =  P(obs_t+1| var)  * sum over all i of:
            //      P(var_{t+1}|var_t = class_i) * alpha_t (class_i)
            for (int i = 0; i < stateDistros.length; i++) {
                // stateDistros[i].getProbability(state) is read as the probability of moving from
                // state i to state.
                prob += forward(pos - 1, i) * stateDistros[i].getProbability(state);
            }
            prob *= observationDistros[state].getProbability(observations[pos]);

        }
        return prob;
    }

    /**
     * Recursion runs toward the end of the sequence, where beta is 1 for every state.
     */
    private double backward(int pos, int state) {
        double prob = 0;
        //backward[len-1][i] = 1
        //backward[t][i] = sum: P(var_t+1|var_t)*P(obs_t+1|var_t+1)*backward[t+1][var_t+1]
        if (pos == observations.length - 1) {
            prob = 1;
        } else {
            for (int i = 0; i < stateDistros.length; i++) {
                prob += stateDistros[state].getProbability(i) *
                        observationDistros[i].getProbability(observations[pos + 1]) *
                        backward(pos + 1, i);
            }
        }

        return prob;
    }

    /**
     * Example with two states: products 0.2 and 0.6 give sum 0.8, so the result is 0.25 and 0.75;
     * if every product is 0 the division yields NaN.
     */
    private double[] gamma(int pos) {
        //beta[t][i] * alpha[t][i] / sum: beta[t][j] * alpha[t][j]
        double sum = 0;
        double[] values = new double[stateDistros.length];

        for (int i = 0; i < stateDistros.length; i++) {
            double value = forward(pos, i) * backward(pos, i);
            values[i] = value;
            sum += value;

        }
        for (int i = 0; i < values.length; i++) {
            values[i] /= sum;
        }

        return values;
    }

    /**
     * pos must be below the last index because the terms read observation pos + 1 and beta at pos
     * + 1.
     */
    private double[][] xi(int pos) {
        if (pos == observations.length - 1) {
            throw new IllegalArgumentException("invalid pos: " + pos + ", must be less than " +
                                               (observations.length - 1));
        }

        double sum = 0;
        // Square width by width table, values[i][j] for moving from state i at pos to state j at
        // pos + 1.
        double[][] values = new double[stateDistros.length][];
        for (int i = 0; i < values.length; i++) {
            values[i] = new double[stateDistros.length];
        }
        // xi[t][i][j] 
        // = alpha[t][i]* P(j|i) * P(o_t+1|j) * beta[t+1][j] / sum: all i and j same as result
        for (int i = 0; i < stateDistros.length; i++) {
            for (int j = 0; j < stateDistros.length; j++) {
                double value = forward(pos, i) * stateDistros[i].getProbability(j) *
                               observationDistros[j].getProbability(observations[pos + 1]) *
                               backward(pos + 1, j);
                values[i][j] = value;
                sum += value;
            }
        }

        // Dividing by the total of all i, j pairs makes the whole table sum to 1.
        for (int i = 0; i < stateDistros.length; i++) {
            for (int j = 0; j < stateDistros.length; j++) {
                values[i][j] /= sum;
            }
        }

        return values;
    }
}
