/*
 * Reads a profile from a file with HmmerIO and builds transitions sized to its position count,
 * plus a forward-backward object over the model and those transitions. Every call to score throws
 * UnsupportedOperationException.
 */
package lanvoro.frag.SeqScorers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lanvoro.frag.LocationSet;
import lanvoro.frag.models.HmmerIO;
import lanvoro.frag.transitionSets.HmmerTrans;
import lanvoro.libbn.markovModels.DefaultForwardBackward;
import lanvoro.libbn.markovModels.ModelParameters;
import lanvoro.libbn.markovModels.Transitions;

import org.apache.log4j.Logger;

public class HmmerSeqScorer implements SeqScorer{
    private static final Logger log = Logger.getLogger(HmmerSeqScorer.class);
    
    Transitions trans;
    ModelParameters model;
    DefaultForwardBackward fb;
    public HmmerSeqScorer(File profile) throws IOException{
        // The stream is closed in finally even when reading fails, and the IOException still
        // reaches the caller.
        FileInputStream is = new FileInputStream(profile);
        try {
            model = HmmerIO.read(is);
        } finally {
            is.close();
        }
        // Requires the model to be read first, since its position count sizes the transitions.
        trans = new HmmerTrans(model.numPositions());
        fb = new DefaultForwardBackward(model, trans);
    }

    public LocationSet score(String seq) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
