/*
 * Holds raw JPEG bytes together with the image decoded from them.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JPEGData {
	private final byte[] payload;
	private final BufferedImage image;
	
	/**
	 * Decoding runs once, here, so unreadable input raises IOException at construction;
	 * ImageIO.read returns null when no reader matches.
	 */
	public JPEGData(byte[] payload) throws IOException {
		this.payload = payload;
		this.image = toImage();
	}
	
	public byte[] getPayload() {
		return payload;
	}
	
	private BufferedImage toImage() throws IOException {
		return ImageIO.read(
				ImageIO.createImageInputStream(
						new ByteArrayInputStream(payload)
				)
		);
	}
	
	public BufferedImage getImage() {
		return image;
	}
}
