/*
 * For each path given on the command line, reads the profile, sums its LogoPanel per-position
 * heights, and prints the path and the sum separated by a tab. A read or format error is printed
 * to stderr, and the loop goes on to the next path.
 */
package lanvoro.frag;

import edu.ucf.cs.hmm.visualizer.Hmm;
import edu.ucf.cs.hmm.visualizer.InvalidFormatException;
import edu.ucf.cs.hmm.visualizer.LogoPanel;

import java.io.IOException;

import lanvoro.common.ArrayAggregates;

/**
 * Compute relative entropy
 */
public class HmmRelativeEntropy {
	
	public static void main(String[] args) {
		for(String arg : args) {
			try {
				Hmm profile = new Hmm();
				profile.read(arg);
				double[] heights = LogoPanel.getHeights(profile);
				System.out.printf("%s\t%f\n", arg, ArrayAggregates.sum(heights));
			} catch (IOException e) {
				System.err.println("io exception on " + arg + ": " + e);
			} catch (InvalidFormatException e) {
				System.err.println("format exception on " + arg + ": " + e);
			}
		}
	}
}
