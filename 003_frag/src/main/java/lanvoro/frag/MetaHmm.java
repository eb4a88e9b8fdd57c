/*
 * Scores a whole sequence against a model built from an array of profile HMMs. The constructor
 * joins a fixed-length transition set and a sub-model over all profiles into one forward-backward
 * engine. score then digitizes the sequence with the first profile, trims its ends and returns the
 * engine's log probability in a location set with no locations.
 */
package lanvoro.frag;

import edu.ucf.cs.hmm.visualizer.Hmm;

import lanvoro.frag.SeqScorers.SeqScorer;
import lanvoro.frag.models.HmmerSubModel;
import lanvoro.frag.transitionSets.FixedLengthTran;
import lanvoro.libbn.markovModels.DefaultForwardBackward;
import lanvoro.libbn.markovModels.ModelParameters;
import lanvoro.libbn.markovModels.Transitions;

import org.apache.log4j.Logger;

public class MetaHmm implements SeqScorer
{
private static final Logger log = Logger.getLogger(MetaHmm.class);

    Hmm[] profiles;
    double[][] transitions;
    double[] start;
    Transitions tran;
    ModelParameters model;
    DefaultForwardBackward fb;


    public MetaHmm(Hmm[] prof,int maxLength)
    {
        // Cloning the array keeps later changes to the caller's array from changing which profiles
        // are used; the profile objects themselves are shared.
        profiles = prof.clone();

        tran = new FixedLengthTran(profiles.length,maxLength,profiles.length * profiles.length,1);
        model = new HmmerSubModel(maxLength,profiles.length * profiles.length,1,profiles);
        fb = new DefaultForwardBackward(model, tran);
    }

    public LocationSet score(String seq)
    {
        // drop the first and last digitized symbols
        int[] temp = profiles[0].DigitizeSequence(seq);
        // For example, 12 digitized symbols leave 10, copied from index 1. Fewer than 2 gives a
        // negative size and throws.
        int[] obs = new int[temp.length - 2];
        System.arraycopy(temp,1,obs,0,temp.length - 2);

        log.debug("seq length: " + seq.length());
        double score = fb.lnProbability(obs);
        log.debug("seq ln prob:  " + score);

        // Only the score carries information here; the empty array reports no locations.
        return new LocationSet(score,new int[0][]);
     }

    private void init()
    {
        init_uniform();
    }
    private void init_initialOrder()
    {
    }
    private void init_uniform()
    {
        // This is the uniform log2 probability of one profile out of n; for example, 4 profiles
        // give -2.
        double p = Math.log(1.0/profiles.length)/Math.log(2.0);
        for(int i=0; i < profiles.length; i++)
        {
            start[i] = p;
            // j starts at i, so only entries on or to the right of the diagonal are set.
            for(int j=i; j < transitions[i].length; j++)
            {
                transitions[i][j] = p;
            }
        }
    }
    private double[][] substringProbs(String seq, Hmm profile)
    {
        int size = seq.length();
        double[][] probs = new double[size][size];

        for(int i=0; i < size; i++)
        {
            for(int j=i; j < size; j++)
            {
                // Entry [i][j] holds the alignment score of characters i through j inclusive;
                // entries below the diagonal stay 0.
                probs[i][j] = profile.doAlign(seq.substring(i,j+1)).score;
            }
        }
        return probs;
    }
}
