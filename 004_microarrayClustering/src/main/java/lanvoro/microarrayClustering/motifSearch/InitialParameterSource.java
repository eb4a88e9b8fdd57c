package lanvoro.microarrayClustering.motifSearch;

import lanvoro.libbn.distributions.Distribution;

/**
 * Supplies starting background and motif distributions by set, cluster and motif.
 */
public interface InitialParameterSource {
    public abstract Distribution[] getBackground(int set,int cluster);
    public abstract Distribution[] getObservation(int set,int cluster,int motif);
    /**
     * @return next motif set to use (-1 if there are none left)
     */
    public abstract int next();
}
