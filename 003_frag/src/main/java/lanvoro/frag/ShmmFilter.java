/*
 * For each family in a clustering, reads its sub-profiles from the profile directory. Each
 * sub-profile with any match emission above the threshold goes into a gzipped text file, one per
 * line, as family name, dash, sub-profile index. IO errors are logged, not thrown, so a failure
 * can leave a partial or empty file.
 */
package lanvoro.frag;

import edu.ucf.cs.hmm.visualizer.Hmm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

import lanvoro.microarrayClustering.clusters.Cluster;
import lanvoro.microarrayClustering.clusters.Clustering;

import org.apache.log4j.Logger;

/**
 * Given a directory of shmm sub profiles, write a gzipped file naming
 * the sub profiles of each family that have a position whose match
 * emission exceeds a threshold.
 */
public class ShmmFilter {

    private static final Logger log = Logger.getLogger(ShmmFilter.class);

    File profileDir;

    public ShmmFilter(File profileDir){
        this.profileDir = profileDir;
    }

    public void conservedBase(Clustering families, double threshold, File filename){
        BufferedWriter bw = null;
        try{
            // Closing the outer writer in finally also finishes the gzip stream. Without that
            // close, the file would lack its trailer.
            bw = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(filename))));
            for(Cluster family : families){
                Hmm[] subProfiles = FragUtils.readSubProfiles(profileDir, family.getName());
                for(int s = 0; s < subProfiles.length; s++){
                    if (hasConservedBase(subProfiles[s], threshold)){
                        // The suffix is the array position from readSubProfiles: the third
                        // sub-profile of famA is written as famA-2.
                        bw.write(family.getName() + "-" + s);
                        bw.newLine();
                    }
                }
            }
        }catch(IOException e){
            log.error("io error on: " + e, e);
        }finally{
            try{
                if (bw != null)
                    bw.close();
            }catch(IOException e){
                log.error("could not close " + filename);
            }
        }
    }

    /**
     * Returns at the first value strictly above the threshold, so equal values do not count. A
     * profile with M of zero gives false.
     */
    private boolean hasConservedBase(Hmm subProfile, double threshold){
        for(int i = 0; i < subProfile.M; i++){
            for(int j = 0; j < subProfile.mat[i].length; j++){
                if (subProfile.mat[i][j] > threshold)
                    return true;
            }
        }
        return false;
    }
}
