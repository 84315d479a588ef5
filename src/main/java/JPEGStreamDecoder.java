/*
 * Runs a window that receives JPEG data over TCP or HTTP on one port, feeds the bytes to a
 * JPEGStreamHandler and shows each resulting image in a PreviewPanel. main parses the arguments
 * and builds the frame on the Swing event thread, and the constructor starts the chosen server on
 * a background thread. Network threads pass images back through updateImage, which queues display
 * and optional saving onto the event thread. The outputDirectory field, set and cleared from the
 * File menu, decides whether images are also written to disk.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class JPEGStreamDecoder extends JFrame {
	private static final long serialVersionUID = 1L;
	private static final String TITLE = "JPEG Stream Decoder";
	private static final String VERSION = "v1.4.0";
	
	private PreviewPanel previewPanel = new PreviewPanel();
	private JMenuBar menuBar = new JMenuBar();
	private JMenu windowMenu = new JMenu("Window");
	private JCheckBoxMenuItem alwaysOnTopMenuItem = new JCheckBoxMenuItem("Always on Top");
	private JMenu fileMenu = new JMenu("File");
	private JMenuItem startSavingImagesMenuItem = new JMenuItem("Start Saving Images");
	private JMenuItem stopSavingImagesMenuItem = new JMenuItem("Stop Saving Images");
	private JFileChooser outputDirectoryChooser = new JFileChooser();
	/**
	 * Null means images are only shown; when non-null, each image is also saved here.
	 */
	private File outputDirectory = null;
	private final int port;
	private final String mode;
	
	private void resetTitle() {
		setTitle(String.format("%s %s (%s PORT = %d) %s", TITLE, VERSION, mode, port, (outputDirectory != null) ? " - SAVING IMAGES" : ""));
	}
	
	public JPEGStreamDecoder(int port, String mode) {
		this.port = port;
		this.mode = mode;
		
		resetTitle();
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLayout(new BorderLayout());
		
		add(previewPanel, BorderLayout.CENTER);
		previewPanel.enableFullScreenOnClick();
		fileMenu.add(startSavingImagesMenuItem);
		fileMenu.add(stopSavingImagesMenuItem);
		menuBar.add(fileMenu);
		windowMenu.add(alwaysOnTopMenuItem);
		menuBar.add(windowMenu);
		setJMenuBar(menuBar);
		
		outputDirectoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Saving starts off, so only the start item is enabled; both listeners always toggle the
		// two items together.
		stopSavingImagesMenuItem.setEnabled(false);
		
		startSavingImagesMenuItem.addActionListener(event -> {
			// Cancelling the chooser leaves the saving state untouched.
			if (outputDirectoryChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
			outputDirectory = outputDirectoryChooser.getSelectedFile();
			startSavingImagesMenuItem.setEnabled(false);
			stopSavingImagesMenuItem.setEnabled(true);
			resetTitle();
		});
		stopSavingImagesMenuItem.addActionListener(event -> {
			outputDirectory = null;
			startSavingImagesMenuItem.setEnabled(true);
			stopSavingImagesMenuItem.setEnabled(false);
			resetTitle();
		});
		
		alwaysOnTopMenuItem.addActionListener(event -> {
			setAlwaysOnTop(alwaysOnTopMenuItem.isSelected());
		});
		
		pack();
		setMinimumSize(new Dimension(320, 240));
		setSize(640, 480);
		setLocationRelativeTo(null);
		
		// The TCP accept loop never returns, so the server runs on its own thread rather than the
		// event thread.
		new Thread(() -> {
			try {
				if (mode.equals("TCP")) {
					startTCPServer(port);
				} else if (mode.equals("HTTP")) {
					startHTTPServer(port);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
	}
	
	private void updateImage(BufferedImage image) {
		// Runs on the event thread, so the panel update and the read of outputDirectory happen on
		// the same thread the menu listeners write it from.
		SwingUtilities.invokeLater(() -> {
			previewPanel.setImage(image);
			repaint();
			
			if (outputDirectory == null) return;
			try {
				// Each file is named by the current epoch milliseconds with a .jpeg suffix.
				ImageIO.write(image, "JPEG", new File(outputDirectory.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpeg"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	}
	
	private void handleIncomingTCPSocket(JPEGStreamHandler handler, Socket socket) throws IOException {
		InputStream is = socket.getInputStream();
		byte[] buf = new byte[4096];
		int readLength;
		// read returns -1 at end of stream, which ends the loop and this connection's thread.
		while ((readLength = is.read(buf)) > 0) {
			handler.write(buf, 0, readLength);
			JPEGData jpegData;
			// One chunk may yield several images or none, so dequeue is called until it returns
			// null.
			while ((jpegData = handler.dequeue()) != null) {
				updateImage(jpegData.getImage());
				System.out.printf("IMAGE SIZE = %d\n", jpegData.getPayload().length);
			}
		}
	}
	
	private void startTCPServer(int port) throws IOException {
		ServerSocket server = new ServerSocket(port);
		System.out.println("Server is listening on port " + port);
		while (true) {
			Socket socket = server.accept();
			System.out.println("CONNECTED - " + socket.getInetAddress());
			new Thread(() -> {
				try {
					// Each connection gets its own handler, so bytes from different clients never
					// mix.
					handleIncomingTCPSocket(new JPEGStreamHandler(), socket);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}).start();
		}
	}
	
	public class PostHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			System.out.printf("%s->{%s}{%s}{%s}\n",
					exchange.getRemoteAddress().getAddress(),
					exchange.getProtocol(),
					exchange.getRequestMethod(),
					exchange.getRequestURI()
			);

			// A fresh handler is made for each request, and the whole body is read before any
			// image is taken.
			JPEGStreamHandler handler = new JPEGStreamHandler();
			InputStream requestBody = exchange.getRequestBody();

			byte[] buffer = new byte[4096];
			int length;
			while ((length = requestBody.read(buffer)) != -1) {
				handler.write(buffer, 0, length);
			}

			// Only one image is taken from the body, and a request that yields none still gets a
			// 200.
			JPEGData jpegData = handler.dequeue();
			if (jpegData != null) {
				updateImage(jpegData.getImage());
			}
			
			int responseCode = 200;
			System.out.printf("%s<-{%s}{%s}\n",
				exchange.getRemoteAddress().getAddress(),
				exchange.getProtocol(),
				responseCode
			);
			// A length of 0 tells HttpServer to send a chunked body of any length, here empty,
			// which exchange.close ends.
			exchange.sendResponseHeaders(responseCode, 0);
			handler.close();
			exchange.close();
		}
	}
	
	public void startHTTPServer(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		
		// The root context matches every path and every method.
		server.createContext("/", new PostHandler());
		
		// start returns at once, and requests are then handled on the server's own dispatch
		// thread.
		server.start();
		System.out.println("Server running on port " + port);
	}
	
	private static final String USAGE = 
		"<Examplecorp JPEG Stream Decoder Usage>\n" +
		"\tTCP SERVER MODE (DEFAULT PORT): (PORT = 12345)\n" +
		"\t\tjava -jar jpeg_stream_decoder.jar\n\n" +
		"\tTCP SERVER MODE (CUSTOM PORT):\n" +
		"\t\tjava -jar jpeg_stream_decoder.jar <port>\n" +
		"\tHTTP SERVER MODE:\n" +
		"\t\tjava -jar jpeg_stream_decoder.jar <port> http\n\n";
	
	private static void printUsageAndQuit() {
		System.out.println(USAGE);
		System.exit(1);
	}
	
	private static String outPath = null;
	public static void main(String[] args) {
		int port = 12345;
		String mode = "TCP";
		try {
			if (args.length >= 1) {
				// "help" takes the same path as bad input: usage is printed and the process exits
				// with status 1.
				if (args[0].equals("help")) throw new Exception();
				port = Integer.parseInt(args[0]);
			}
			if (args.length >= 2) {
				// The mode is trimmed and case-insensitive, so " http" is accepted as HTTP.
				mode = args[1].trim().toUpperCase();
				if (!mode.equals("TCP") && !mode.equals("HTTP")) {
					throw new Exception();
				}
			}
		} catch (Exception e) {
			printUsageAndQuit();
		}
		
		// Final copies are needed because port and mode are reassigned above, and a lambda can
		// only capture effectively final locals.
		final int portFinal = port;
		final String modeFinal = mode;
		SwingUtilities.invokeLater(() -> {
			JPEGStreamDecoder monitor = new JPEGStreamDecoder(portFinal, modeFinal);
			monitor.setVisible(true);
		});
	}
}
