/*
 * Scores how sharply brightness jumps between adjacent rows. R+G+B row sums become per-pixel
 * row-to-row deltas, and the largest deviation from their mean is returned in units of their RMS
 * spread.
 */
import java.awt.image.BufferedImage;

public class JPEGCorruptionDetector {
	
	// Returns the largest deviation of a row-to-row brightness change from the mean change, relative to the spread
	public static double analyze(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] rowSums = new int[height];
		
		for (int j = 0; j < height; j++) {
			int rRowSum = 0, gRowSum = 0, bRowSum = 0;
			for (int i = 0; i < width; i++) {
				int rgb = image.getRGB(i, j);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
				
				rRowSum += r; gRowSum += g; bRowSum += b;
			}
			rowSums[j] = rRowSum + gRowSum + bRowSum;
		}
		
		double[] normalizedDeltaRowSums = new double[height - 1];
		double normalizer = 1.0 / width;
		double mean = 0.0;
		for (int i = 0; i < height - 1; i++) {
			// Dividing by width turns each delta into a per-pixel average, so scores do not grow
			// with image width.
			normalizedDeltaRowSums[i] = normalizer * (rowSums[i + 1] - rowSums[i]);
			mean += normalizedDeltaRowSums[i];
		}
		mean /= height - 1;
		
		double rms = 0.0;
		for (int i = 0; i < height - 1; i++) {
			double delta = normalizedDeltaRowSums[i] - mean;
			rms += delta * delta;
		}
		rms = Math.sqrt(rms / (height - 1));
		
		double maxIndicator = 0.0;
		for (int i = 0; i < height - 1; i++) {
			// For example, deltas 0,0,0,4 have a mean of 1 and an RMS of sqrt(3) ≈ 1.73, giving a
			// score of 3/1.73 ≈ 1.73.
			double indicator = Math.abs(normalizedDeltaRowSums[i] - mean) / rms;
			if (indicator > maxIndicator) maxIndicator = indicator;
		}
		return maxIndicator;
	}
}
