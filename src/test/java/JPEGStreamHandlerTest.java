import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

public class JPEGStreamHandlerTest {
	@Test
	void cutsEachFrameOutOfJunk() throws IOException {
		byte[] red = JPEGStreamDecoderTest.jpeg(Color.RED, Color.BLUE);
		byte[] green = JPEGStreamDecoderTest.jpeg(Color.GREEN, Color.YELLOW);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Leading junk includes a stray end marker and a lone 0xFF.
		stream.write(new byte[] { 1, (byte) 0xFF, (byte) 0xD9, (byte) 0xFF });
		stream.write(red);
		// Between frames lie marker-like bytes and a tiny start/end pair that is not a decodable
		// image, so only red and green may be queued.
		stream.write(new byte[] { 0, (byte) 0xD8, (byte) 0xFF, 7 });
		stream.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9 });
		stream.write(green);
		stream.write(new byte[] { (byte) 0xFF, 0, 9 });
		
		JPEGStreamHandler handler = new JPEGStreamHandler();
		handler.write(stream.toByteArray());
		JPEGData first = handler.dequeue();
		JPEGData second = handler.dequeue();
		// Exactly two frames come out.
		assertNull(handler.dequeue());
		assertArrayEquals(red, first.getPayload());
		assertArrayEquals(green, second.getPayload());
		assertTrue(JPEGStreamDecoderTest.near(first.getImage().getRGB(16, 8), Color.RED));
		assertTrue(JPEGStreamDecoderTest.near(second.getImage().getRGB(16, 56), Color.YELLOW));
	}
	
	@Test
	void frameCutBeforeItsEndGivesNone() throws IOException {
		byte[] red = JPEGStreamDecoderTest.jpeg(Color.RED, Color.BLUE);
		JPEGStreamHandler handler = new JPEGStreamHandler();
		// Dropping the final byte cuts the end marker, so the frame is never complete.
		handler.write(red, 0, red.length - 1);
		assertNull(handler.dequeue());
	}
}
