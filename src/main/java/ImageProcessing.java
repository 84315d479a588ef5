/*
 * Letterboxes an image onto a white canvas of the target size: it is scaled evenly to fit, centred
 * and outlined in black.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

public class ImageProcessing {
	public static BufferedImage aspectFit(BufferedImage image, int targetWidth, int targetHeight) {
		// The smaller ratio keeps both sides inside the target. For example, 400x200 into 300x300
		// gives min(0.75, 1.5) = 0.75, so a 300x150 image is drawn at (0, 75).
		double scale = Math.min((double) targetWidth / image.getWidth(), (double) targetHeight / image.getHeight());
		BufferedImage newImage = new BufferedImage(targetWidth, targetHeight, image.getType());
		Graphics g = newImage.getGraphics();
		
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, targetWidth, targetHeight);
		
		int resizedImageWidth = (int) (image.getWidth() * scale);
		int resizedImageHeight = (int) (image.getHeight() * scale);
		int offsetX = (targetWidth - resizedImageWidth) / 2;
		int offsetY = (targetHeight - resizedImageHeight) / 2;
		
		g.drawImage(image, offsetX, offsetY, resizedImageWidth, resizedImageHeight, null);
		
		// Outline the scaled image
		g.setColor(Color.BLACK);
		// Minus one keeps the outline on the last drawn pixel row and column.
		g.drawRect(offsetX, offsetY, resizedImageWidth-1, resizedImageHeight-1);
		
		g.dispose();
		return newImage;
	}
}
