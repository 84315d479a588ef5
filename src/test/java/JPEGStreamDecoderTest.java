/*
 * Drives the decoder window end to end. Each test opens a window on a free port in TCP or HTTP
 * mode and pushes JPEG frames from jpeg over a socket or an HTTP POST. It then polls with waitFor
 * until the painted centre of the PreviewPanel shows the expected colours. Swing work runs on the
 * event thread through invokeAndWait, and disposeWindows closes every window after each test. One
 * test runs the main class in a child process against target/classes to check how bad arguments
 * are handled.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JPEGStreamDecoderTest {
	private JPEGStreamDecoder window;
	private PreviewPanel preview;
	private int port;
	
	/**
	 * The top and bottom halves differ, so shows can tell whether the frame is upright or flipped.
	 */
	static byte[] jpeg(Color top, Color bottom) throws IOException {
		BufferedImage image = new BufferedImage(32, 64, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(top);
		g.fillRect(0, 0, 32, 32);
		g.setColor(bottom);
		g.fillRect(0, 32, 32, 32);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", out);
		return out.toByteArray();
	}
	
	/**
	 * JPEG compression shifts colours, so each channel only has to be within 39. For example, a
	 * decoded (225, 20, 15) still counts as Color.RED.
	 */
	static boolean near(int rgb, Color color) {
		Color c = new Color(rgb);
		return Math.abs(c.getRed() - color.getRed()) < 40 && Math.abs(c.getGreen() - color.getGreen()) < 40 && Math.abs(c.getBlue() - color.getBlue()) < 40;
	}
	
	/**
	 * Polls every 50 ms for about 5 seconds and then fails with "timed out". Exceptions thrown by
	 * the condition propagate to the test.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}
	
	/**
	 * Searches depth-first in pre-order and returns the first match, or null. The root itself is
	 * never tested.
	 */
	static Component find(Container root, Predicate<Component> match) {
		for (Component child : root.getComponents()) {
			if (match.test(child)) return child;
			Component found = child instanceof Container ? find((Container) child, match) : null;
			if (found != null) return found;
		}
		return null;
	}
	
	static void click(Container root, String text) throws Exception {
		// If no button has this text, button is null and the method reference below throws
		// NullPointerException.
		AbstractButton button = (AbstractButton) find(root, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
		SwingUtilities.invokeAndWait(button::doClick);
	}
	
	/**
	 * Paints only the component in the panel's BorderLayout CENTER slot, at its current size. The
	 * one-element array lets the event-thread lambda hand the image back.
	 */
	static BufferedImage paintCenter(PreviewPanel panel) throws Exception {
		BufferedImage[] image = new BufferedImage[1];
		SwingUtilities.invokeAndWait(() -> {
			Component center = ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
			image[0] = new BufferedImage(center.getWidth(), center.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics g = image[0].getGraphics();
			center.paint(g);
			g.dispose();
		});
		return image[0];
	}
	
	static boolean shows(PreviewPanel panel, Color top, Color bottom) throws Exception {
		BufferedImage shown = paintCenter(panel);
		int w = shown.getWidth();
		int h = shown.getHeight();
		// Samples the horizontal centre at a quarter and three quarters of the height. For
		// example, at 200 pixels tall it checks rows 50 and 150, one in each half of the frame.
		return near(shown.getRGB(w / 2, h / 4), top) && near(shown.getRGB(w / 2, h * 3 / 4), bottom);
	}
	
	/**
	 * A refused connection, like any IOException, counts as not listening.
	 */
	static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	private void open(String mode) throws Exception {
		// Binding port 0 yields a free port. It is closed at once so the window can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		SwingUtilities.invokeAndWait(() -> {
			window = new JPEGStreamDecoder(port, mode);
			window.setVisible(true);
			preview = (PreviewPanel) find(window.getContentPane(), c -> c instanceof PreviewPanel);
		});
		// The window starts listening after it is shown, so frames sent earlier could be refused.
		waitFor(() -> listening(port));
	}
	
	private void sendTCP(byte[]... frames) throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// All frames go out in one write on one connection, back to back. Closing the socket ends
		// the stream.
		for (byte[] frame : frames) stream.write(frame);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.getOutputStream().write(stream.toByteArray());
		}
	}
	
	private int post(byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// A 2-second read timeout makes a missing answer fail the test instead of hanging it.
		connection.setReadTimeout(2000);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		int code = connection.getResponseCode();
		// Reading the body completes the exchange before the next request.
		connection.getInputStream().readAllBytes();
		return code;
	}
	
	@AfterEach
	void disposeWindows() throws Exception {
		// Closes every window, including choosers and full-screen views, so later tests do not
		// find them.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}
	
	@Test
	void badArgumentsPrintUsageAndExit() throws Exception {
		// Covers a non-numeric word, a lone non-numeric port and an unknown mode. Each must exit
		// with status 1 and print the usage text.
		for (String[] args : new String[][] { { "help" }, { "port" }, { "12345", "ftp" } }) {
			List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "JPEGStreamDecoder"));
			command.addAll(Arrays.asList(args));
			// Stderr is merged into stdout, so the usage text is found on either stream.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes());
			assertEquals(1, process.waitFor());
			assertTrue(output.contains("JPEG Stream Decoder Usage"), output);
		}
	}
	
	@Test
	void startsInTCPModeOnTheUsagesDefaultPort() throws Exception {
		// With no arguments, the title must show TCP mode on port 12345.
		JPEGStreamDecoder.main(new String[0]);
		waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isVisible() && ((JFrame) w).getTitle().startsWith("JPEG Stream Decoder v1.4.0 (TCP PORT = 12345)")));
		waitFor(() -> listening(12345));
	}
	
	@Test
	void previewModesFitShowOriginalAndFlip() throws Exception {
		open("TCP");
		sendTCP(jpeg(Color.RED, Color.BLUE));
		waitFor(() -> shows(preview, Color.RED, Color.BLUE));
		
		BufferedImage shown = paintCenter(preview);
		int w = shown.getWidth();
		int h = shown.getHeight();
		// The fit scale is min(w/32, h/64). For example, with w=400 and h=300 the scale is 4.6875,
		// the image is 150 wide and offsetX is 125. The white bars are sampled halfway into each
		// side margin.
		int offsetX = (w - (int) (32 * Math.min(w / 32.0, h / 64.0))) / 2;
		assertTrue(near(shown.getRGB(offsetX / 2, h / 2), Color.WHITE));
		assertTrue(near(shown.getRGB(w - 1 - offsetX / 2, h / 2), Color.WHITE));
		assertTrue(near(shown.getRGB(offsetX + 3, h / 4), Color.RED));
		
		click(preview, "Original");
		shown = paintCenter(preview);
		int red = 0;
		for (int y = 0; y < shown.getHeight(); y++) {
			for (int x = 0; x < shown.getWidth(); x++) {
				if (near(shown.getRGB(x, y), Color.RED)) red++;
			}
		}
		// At 1:1 the red top half covers 32×32 = 1024 pixels. The ±64 allows for blurred JPEG
		// edges.
		assertEquals(32 * 32, red, 64);
		
		// Returning to fit first keeps the quarter-height samples inside the image. Flipping then
		// puts blue on top.
		click(preview, "Aspect Fit");
		click(preview, "Flip Vertically");
		assertTrue(shows(preview, Color.BLUE, Color.RED));
	}
	
	@Test
	void savesEachFrameWhileSaving(@TempDir File folder) throws Exception {
		open("TCP");
		JMenu fileMenu = window.getJMenuBar().getMenu(0);
		// invokeLater is used because a modal chooser would block invokeAndWait until it closed.
		SwingUtilities.invokeLater(() -> fileMenu.getItem(0).doClick());
		JFileChooser[] chooser = new JFileChooser[1];
		// The assignment inside the predicate keeps the chooser found in the visible dialog.
		waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isVisible() && (chooser[0] = (JFileChooser) find(w, c -> c instanceof JFileChooser)) != null));
		SwingUtilities.invokeAndWait(() -> {
			chooser[0].setSelectedFile(folder);
			chooser[0].approveSelection();
		});
		waitFor(() -> window.getTitle().contains("SAVING IMAGES"));
		
		sendTCP(jpeg(Color.RED, Color.BLUE));
		// A single frame must produce exactly one file.
		waitFor(() -> folder.listFiles().length == 1);
		File saved = folder.listFiles()[0];
		assertTrue(saved.getName().endsWith(".jpeg"));
		assertTrue(near(ImageIO.read(saved).getRGB(16, 8), Color.RED));
		
		// Item 1 stops saving.
		SwingUtilities.invokeAndWait(() -> fileMenu.getItem(1).doClick());
		assertFalse(window.getTitle().contains("SAVING IMAGES"));
		sendTCP(jpeg(Color.GREEN, Color.YELLOW));
		// Waiting until the new frame is shown proves it was processed before the file count is
		// checked.
		waitFor(() -> shows(preview, Color.GREEN, Color.YELLOW));
		assertEquals(1, folder.listFiles().length);
	}
	
	@Test
	void alwaysOnTopTogglesFromTheWindowMenu() throws Exception {
		open("TCP");
		// Each click flips the window's always-on-top state.
		AbstractButton alwaysOnTop = window.getJMenuBar().getMenu(1).getItem(0);
		SwingUtilities.invokeAndWait(alwaysOnTop::doClick);
		assertTrue(window.isAlwaysOnTop());
		SwingUtilities.invokeAndWait(alwaysOnTop::doClick);
		assertFalse(window.isAlwaysOnTop());
	}
	
	@Test
	void tcpShowsTheLastOfFramesSentTogether() throws Exception {
		open("TCP");
		// Both frames share one connection, and only the second one may end up shown.
		sendTCP(jpeg(Color.RED, Color.BLUE), jpeg(Color.GREEN, Color.YELLOW));
		waitFor(() -> shows(preview, Color.GREEN, Color.YELLOW));
	}
	
	@Test
	void httpAnswersEachPost() throws Exception {
		open("HTTP");
		assertEquals(200, post(jpeg(Color.RED, Color.BLUE)));
		waitFor(() -> shows(preview, Color.RED, Color.BLUE));
		// An empty body still gets 200, and the preview keeps the previous frame.
		assertEquals(200, post(new byte[0]));
		assertTrue(shows(preview, Color.RED, Color.BLUE));
	}
	
	@Test
	void pressOnPreviewOpensFlippedFullScreenView() throws Exception {
		open("TCP");
		// The flip is set before the frame arrives, so the full-screen view must inherit it.
		click(preview, "Flip Vertically");
		sendTCP(jpeg(Color.RED, Color.BLUE));
		waitFor(() -> shows(preview, Color.BLUE, Color.RED));
		SwingUtilities.invokeAndWait(() -> {
			// The press lands 10 pixels below the top of the preview and is converted to window
			// coordinates, because it is dispatched to the window.
			Point p = SwingUtilities.convertPoint(preview, preview.getWidth() / 2, 10, window);
			window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
		});
		JFrame[] fullScreen = new JFrame[1];
		// The assignment inside the predicate records the examined JFrame, whose content pane is
		// expected to be a PreviewPanel.
		waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isVisible() && w instanceof JFrame && "Full Screen View".equals((fullScreen[0] = (JFrame) w).getTitle())));
		assertNotNull(fullScreen[0]);
		waitFor(() -> shows((PreviewPanel) fullScreen[0].getContentPane(), Color.BLUE, Color.RED));
	}
}
