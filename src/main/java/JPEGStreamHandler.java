import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Splits an arbitrary byte stream into JPEG images by scanning for FF D8 and FF D9 markers, even
 * across write calls. Bytes outside a marker pair are discarded.
 */
public class JPEGStreamHandler extends OutputStream {
	private Queue<JPEGData> jpegs = new LinkedList<>();
	private boolean inImage = false;
	
	private int prevByte = -1;
	private static final int SOI0 = 0xFF;
	private static final int SOI1 = 0xD8;
	private static final int EOI0 = 0xFF;
	private static final int EOI1 = 0xD9;
	
	private List<Byte> imageBuffer = new ArrayList<>();
	
	private byte[] getBytes(List<Byte> bytes) {
		int n = bytes.size();
		byte[] array = new byte[n];
		for (int i = 0; i < n; i++) {
			array[i] = bytes.get(i);
		}
		return array;
	}
	
	// Collects bytes between SOI and EOI markers and queues each complete image
	@Override
	public void write(int b) throws IOException {
		b &= 0xFF;
		if (prevByte >= 0) {
			// A start marker always begins a fresh image, dropping any partial one.
			if (prevByte == SOI0 && b == SOI1) {
				System.out.println("SOI");
				imageBuffer.clear();
				imageBuffer.add((byte)SOI0);
				imageBuffer.add((byte)SOI1);
				inImage = true;
			} else if (inImage) {
				// The byte is stored before the end check, so the payload ends with FF D9.
				imageBuffer.add((byte)b);
				if (prevByte == EOI0 && b == EOI1) {
					System.out.println("EOI");
					
					// An image that fails to decode is dropped, and scanning continues.
					try {
						jpegs.add(new JPEGData(getBytes(imageBuffer)));
					} catch (IOException e) {
						e.printStackTrace();
					}
					imageBuffer.clear();
					inImage = false;
				}
			}
		}
		prevByte = b;
	}
	
	/**
	 * Returns images in arrival order, or null when none is complete.
	 */
	public JPEGData dequeue() {
		if (jpegs.isEmpty()) return null;
		return jpegs.poll();
	}
}
