/*
 * Rebuilds the reachable state graph for the observation count on every call. The graph is built
 * by an iterative depth-first search from the initial states, and the reversed post-order gives a
 * topological order. Viterbi and the forward sum then make one pass over that order, so each
 * state's score is final before its outgoing edges are used. Best score, sum and terminal
 * selection all go through the same Graph indexes.
 */
package lanvoro.libbn.markovModels;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Viterbi and forward algorithms over any state graph without cycles: the states reachable from
 * the initial states are put in topological order (silent steps keep the position, so position
 * alone does not order them), then scored in that order. A path scores the initial probability
 * of its first state and the observation probability of every state, plus each transition.
 */
public class DefaultForwardBackward implements ForwardBackward
{
  private final ModelParameters model;
  private final Transitions transitions;

  public DefaultForwardBackward(HiddenMarkovModel hmm)
  {
    this(hmm.getParameters(), hmm.getTransitions());
  }

  public DefaultForwardBackward(ModelParameters model, Transitions transitions)
  {
    this.model=model;
    this.transitions=transitions;
  }

  /** The states reachable for these observations, in topological order, with their successors. */
  private class Graph
  {
    /**
     * These are the states in topological order; a state's position in this list is its index
     * everywhere below.
     */
    final List<int[]> order=new ArrayList<int[]>();
    final Map<List<Integer>, Integer> index=new HashMap<List<Integer>, Integer>();
    /**
     * This list runs parallel to order and holds each state's successor indexes, with one entry
     * per edge reported by getNextStates.
     */
    final List<int[]> successors=new ArrayList<int[]>();

    Graph(int n)
    {
      Map<List<Integer>, int[]> states=new HashMap<List<Integer>, int[]>();
      Map<List<Integer>, List<List<Integer>>> next=new HashMap<List<Integer>, List<List<Integer>>>();
      List<List<Integer>> postOrder=new ArrayList<List<Integer>>();
      // An initial state already reached from an earlier start is skipped, so each state is
      // expanded once.
      for (int[] start : transitions.getInitialStates(n))
      {
        List<Integer> k=key(start);
        if (states.containsKey(k))
          continue;
        states.put(k, start);
        Deque<Object[]> stack=new ArrayDeque<Object[]>();
        // A stack frame pairs a state's key with its live successor iterator, so the search
        // resumes where it left off instead of recursing.
        stack.push(new Object[] { k, transitions.getNextStates(start, n).iterator() });
        while (!stack.isEmpty())
        {
          Object[] top=stack.peek();
          @SuppressWarnings("unchecked")
          Iterator<int[]> it=(Iterator<int[]>)top[1];
          @SuppressWarnings("unchecked")
          List<Integer> from=(List<Integer>)top[0];
          // A state is finished only after every successor has been visited. In an acyclic graph,
          // this places each state after all its successors in postOrder.
          if (!it.hasNext())
          {
            stack.pop();
            postOrder.add(from);
            continue;
          }
          int[] s=it.next();
          List<Integer> sk=key(s);
          List<List<Integer>> successors=next.get(from);
          if (successors == null)
          {
            successors=new ArrayList<List<Integer>>();
            next.put(from, successors);
          }
          // The edge is recorded even when the target was already seen, so edges into finished
          // states are kept.
          successors.add(sk);
          if (!states.containsKey(sk))
          {
            states.put(sk, s);
            stack.push(new Object[] { sk, transitions.getNextStates(s, n).iterator() });
          }
        }
      }
      // Walking postOrder backwards places every state before its successors.
      for (int i=postOrder.size()-1; i >= 0; i--)
      {
        index.put(postOrder.get(i), order.size());
        order.add(states.get(postOrder.get(i)));
      }
      for (int[] s : order)
      {
        List<List<Integer>> nk=next.getOrDefault(key(s), new ArrayList<List<Integer>>());
        int[] succ=new int[nk.size()];
        for (int j=0; j < succ.length; j++)
          succ[j]=index.get(nk.get(j));
        successors.add(succ);
      }
    }
  }

  /**
   * An int[] compares by identity, so the state is converted to a List<Integer>, which compares by
   * content; two separate arrays {1,2,0} then count as the same state.
   */
  private static List<Integer> key(int[] state)
  {
    List<Integer> k=new ArrayList<Integer>(state.length);
    for (int v : state)
      k.add(v);
    return k;
  }

  public StateSequenceScore bestStateSequence(int[] obs)
  {
    Graph g=new Graph(obs.length);
    int size=g.order.size();
    double[] score=new double[size];
    int[] back=new int[size];
    // Negative infinity marks a state as not reached, and a back pointer of −1 marks the start of
    // a path.
    Arrays.fill(score, Double.NEGATIVE_INFINITY);
    Arrays.fill(back, -1);
    for (int[] s : transitions.getInitialStates(obs.length))
    {
      int i=g.index.get(key(s));
      // Taking the max covers an initial state that is listed more than once.
      score[i]=Math.max(score[i], model.getInitialLogProb(s)+model.getObservationLogProb(obs, null, s));
    }
    for (int i=0; i < size; i++)
    {
      if (score[i] == Double.NEGATIVE_INFINITY)
        continue;
      int[] from=g.order.get(i);
      for (int j : g.successors.get(i))
      {
        int[] to=g.order.get(j);
        double sc=score[i]+model.getTransitionLogProb(from, to)+model.getObservationLogProb(obs, from, to);
        if (sc > score[j])
        {
          score[j]=sc;
          back[j]=i;
        }
      }
    }
    int best=-1;
    for (int[] t : transitions.getTerminalStates(obs.length))
    {
      Integer i=g.index.get(key(t));
      if (i != null && (best < 0 || score[i] > score[best]))
        best=i;
    }
    // If no terminal state is reachable with a finite score, the result is −Infinity with an empty
    // path.
    if (best < 0 || score[best] == Double.NEGATIVE_INFINITY)
      return new StateSequenceScore(Double.NEGATIVE_INFINITY, new int[0][]);
    List<int[]> path=new ArrayList<int[]>();
    // The loop follows back pointers until it reaches −1, which is the initial state, prepending
    // each state so the path reads first to last.
    for (int i=best; i >= 0; i=back[i])
      path.add(0, g.order.get(i));
    return new StateSequenceScore(score[best], path.toArray(new int[0][]));
  }

  public double stateSeqScore(int[] obs, int[][] path)
  {
    // The path must be non-empty. It is scored with the same terms as bestStateSequence, so for
    // the Viterbi path the two scores agree.
    double sc=model.getInitialLogProb(path[0])+model.getObservationLogProb(obs, null, path[0]);
    for (int i=1; i < path.length; i++)
      sc+=model.getTransitionLogProb(path[i-1], path[i])+model.getObservationLogProb(obs, path[i-1], path[i]);
    return sc;
  }

  /** ln P(observations): the forward algorithm, summing over all paths. */
  public double lnProbability(int[] obs)
  {
    Graph g=new Graph(obs.length);
    int size=g.order.size();
    double[] forward=new double[size];
    Arrays.fill(forward, Double.NEGATIVE_INFINITY);
    for (int[] s : transitions.getInitialStates(obs.length))
    {
      int i=g.index.get(key(s));
      forward[i]=logAdd(forward[i], model.getInitialLogProb(s)+model.getObservationLogProb(obs, null, s));
    }
    for (int i=0; i < size; i++)
    {
      if (forward[i] == Double.NEGATIVE_INFINITY)
        continue;
      int[] from=g.order.get(i);
      for (int j : g.successors.get(i))
      {
        int[] to=g.order.get(j);
        forward[j]=logAdd(forward[j],
            forward[i]+model.getTransitionLogProb(from, to)+model.getObservationLogProb(obs, from, to));
      }
    }
    double total=Double.NEGATIVE_INFINITY;
    for (int[] t : transitions.getTerminalStates(obs.length))
    {
      Integer i=g.index.get(key(t));
      if (i != null)
        total=logAdd(total, forward[i]);
    }
    return total;
  }

  /**
   * This is log(e^a + e^b) computed without overflow. For example, with a = b = ln 0.5, max is ln
   * 0.5 and the result is ln 0.5 + ln 2 = 0.
   */
  private static double logAdd(double a, double b)
  {
    if (a == Double.NEGATIVE_INFINITY)
      return b;
    if (b == Double.NEGATIVE_INFINITY)
      return a;
    double max=Math.max(a, b);
    return max+Math.log(Math.exp(a-max)+Math.exp(b-max));
  }
}
