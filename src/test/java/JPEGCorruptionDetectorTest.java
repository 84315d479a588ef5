/*
 * Checks that JPEGCorruptionDetector.analyze scores a frame whose lower rows are flat grey well
 * above the same frame intact, and that it gives exactly 2.0 for one bright row in an otherwise
 * black image.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Random;

import org.junit.jupiter.api.Test;

public class JPEGCorruptionDetectorTest {
	@Test
	void lostRowsScoreAboveTheIntactFrame() {
		BufferedImage intact = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		BufferedImage corrupted = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		// The fixed seed makes the noise, and so both scores, the same on every run.
		Random random = new Random(1);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				// Brightness rises with y and has 0 to 15 of noise, so v stays between 180 and 226
				// and is always a valid colour component.
				int v = 180 + y / 2 + random.nextInt(16);
				intact.setRGB(x, y, new Color(v, v, v).getRGB());
				// Rows 40 to 63 become uniform grey, as if the end of the frame were lost.
				corrupted.setRGB(x, y, y < 40 ? intact.getRGB(x, y) : Color.GRAY.getRGB());
			}
		}
		double intactScore = JPEGCorruptionDetector.analyze(intact);
		double corruptedScore = JPEGCorruptionDetector.analyze(corrupted);
		// The message shows both scores when the factor-of-two margin is not met.
		assertTrue(corruptedScore > 2 * intactScore, intactScore + " vs " + corruptedScore);
		
		// one white row in nine: row changes +w, -w and six zeros, each of the two lies 2 spreads from the mean
		BufferedImage line = new BufferedImage(4, 9, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 4; x++) line.setRGB(x, 4, Color.WHITE.getRGB());
		assertEquals(2.0, JPEGCorruptionDetector.analyze(line), 1e-9);
	}
}
