package lanvoro.microarrayClustering.motifSearch;

import lanvoro.microarrayClustering.SequenceData;

/**
 * Where promoter sequences come from.
 */
public interface PromotorSource
{
  SequenceData getSequenceData();
}
