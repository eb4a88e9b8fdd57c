/*
 * Runs jahmm's forward-backward computation for the given observations, model and flags as soon as
 * it is constructed, then logs the resulting log-probability and scale factors at debug level so
 * each call made during learning can be followed.
 */
package lanvoro.microarrayClustering.learner;

import java.util.EnumSet;
import java.util.List;

import org.apache.log4j.Logger;

import be.ac.ulg.montefiore.run.jahmm.ForwardBackwardCalculator;
import be.ac.ulg.montefiore.run.jahmm.Hmm;
import be.ac.ulg.montefiore.run.jahmm.Observation;

/**
 * Scaled forward-backward calculation that logs its scale factors and result, for following
 * HmmLearner's iterations.
 */
public class ForwardBackwardScaledCalculator_debug extends ForwardBackwardCalculator
{
  private static final Logger log=Logger.getLogger(ForwardBackwardScaledCalculator_debug.class);

  public <O extends Observation> ForwardBackwardScaledCalculator_debug(List<? extends O> observations, Hmm<O> hmm,
      EnumSet<ForwardBackwardCalculator.Computation> flags)
  {
    compute(observations, hmm, flags);
    // The check keeps the string building and array formatting from running when debug output is
    // off.
    if (log.isDebugEnabled())
      log.debug("ln P = "+lnProbability+", scale factors: "+java.util.Arrays.toString(scale));
  }
}
