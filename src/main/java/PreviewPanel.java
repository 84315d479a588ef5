/*
 * Shows the latest image either scaled to fit or at original size in a scroll pane, chosen by
 * radio buttons below, with a checkbox that turns the drawing upside down. Both inner panels paint
 * straight from the outer image and flipVertically fields, so the setters only change fields and
 * then repaint or swap panels. A click can open a second PreviewPanel in a screen-sized frame,
 * which setImage keeps fed.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

public class PreviewPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Both inner panels read this flag on each paint; the checkbox and setVerticalFlip change it.
	 */
	private boolean flipVertically = false;
	
	private class AspectFitPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		public AspectFitPanel() {
			setBackground(Color.DARK_GRAY);
		}
		
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			if (image == null) return;
			Graphics2D g2 = (Graphics2D) g;
			int w = getWidth();
			int h = getHeight();
			if (flipVertically) {
				// Rotating by pi about the origin maps (x, y) to (-x, -y), so drawing at (-w, -h)
				// puts the turned image back over the panel.
				g2.rotate(Math.PI);
				// The fitted copy is rebuilt on every paint at the panel's current size.
				g.drawImage(ImageProcessing.aspectFit(image, w, h), -w, -h, null);
			} else {
				g.drawImage(ImageProcessing.aspectFit(image, w, h), 0, 0, null);
			}
		}
	}

	private class OriginalPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		public OriginalPanel() {
			setBackground(Color.DARK_GRAY);
		}
		
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			if (image == null) return;
			Graphics2D g2 = (Graphics2D) g;
			int iw = image.getWidth();
			int ih = image.getHeight();
			int w = getWidth();
			int h = getHeight();
			if (flipVertically) {
				g2.rotate(Math.PI);
				// For example, with w 640 and iw 320 the unflipped x is 160. The flipped x is
				// -480, spanning -480 to -160, which the rotation maps to 160 to 480: the same
				// centred spot.
				g.drawImage(image, -w + (w - iw) / 2, -h + (h - ih) / 2, null);
			} else {
				g.drawImage(image, (w - iw) / 2, (h - ih) / 2, null);
			}
		}
	}
	
	/**
	 * Both views live as long as the panel; swapPanel decides which one sits in the centre.
	 */
	private AspectFitPanel aspectFitPanel = new AspectFitPanel();
	private OriginalPanel originalPanel = new OriginalPanel();
	private JScrollPane originalPane = new JScrollPane(originalPanel);
	
	private JPanel scalePanel = new JPanel(new FlowLayout());
	private JRadioButton aspectFitButton = new JRadioButton("Aspect Fit");
	private JRadioButton originalSizeButton = new JRadioButton("Original");
	private JCheckBox flipVerticallyCheckBox = new JCheckBox("Flip Vertically");
	
	private BufferedImage image;
	
	private JFrame fullScreenPreviewFrame;
	private PreviewPanel fullScreenPreviewPanel;
	
	public PreviewPanel() {
		groupRadioButtons(aspectFitButton, originalSizeButton);
		
		setLayout(new BorderLayout());
		add(aspectFitPanel, BorderLayout.CENTER);
		
		scalePanel.add(aspectFitButton);
		scalePanel.add(originalSizeButton);
		scalePanel.add(flipVerticallyCheckBox);
		
		aspectFitButton.setSelected(true);
		add(scalePanel, BorderLayout.SOUTH);
		
		flipVerticallyCheckBox.setSelected(flipVertically);
		
		aspectFitButton.addActionListener(event -> refresh());
		originalSizeButton.addActionListener(event -> refresh());
		flipVerticallyCheckBox.addActionListener(event -> {
			this.flipVertically = flipVerticallyCheckBox.isSelected();
			repaint();
		});
	}
	
	public boolean getVerticalFlip() {
		return flipVertically;
	}
	
	/**
	 * The checkbox is updated too, so it keeps matching the flag.
	 */
	public void setVerticalFlip(boolean enabled) {
		flipVerticallyCheckBox.setSelected(enabled);
		flipVertically(enabled);
	}
	
	private Dimension getScreenSize() {
		return new Window(null).getGraphicsConfiguration().getBounds().getSize();
	}
	
	public void enableFullScreenOnClick() {
		fullScreenPreviewFrame = new JFrame("Full Screen View");
		// This inner panel never gets enableFullScreenOnClick, so clicking it opens no further
		// frame.
		fullScreenPreviewPanel = new PreviewPanel();
		
		fullScreenPreviewFrame.setContentPane(fullScreenPreviewPanel);
		fullScreenPreviewPanel.setImage(image);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				// The flip setting is copied on each click, since the two panels otherwise keep
				// separate flags.
				fullScreenPreviewPanel.setVerticalFlip(getVerticalFlip());
				fullScreenPreviewFrame.setSize(getScreenSize());
				fullScreenPreviewFrame.setLocation(0, 0);
				fullScreenPreviewFrame.setVisible(true);
			}
		});
	}
	
	public void setImage(BufferedImage image) {
		this.image = image;
		// A null image only clears the field; the full-screen panel and the layout are left as
		// they were.
		if (image == null) return;
		// The preferred size lets the scroll pane show scrollbars when the image is larger than
		// the view.
		originalPanel.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
		
		if (fullScreenPreviewPanel != null) {
			fullScreenPreviewPanel.setImage(image);
		}
		
		refresh();
	}
	
	public void flipVertically(boolean value) {
		flipVertically = value;
		repaint();
	}
	
	private void swapPanel() {
		remove(aspectFitPanel);
		remove(originalPane);
		if (originalSizeButton.isSelected()) {
			add(originalPane, BorderLayout.CENTER);
		} else {
			add(aspectFitPanel, BorderLayout.CENTER);
		}
	}
	
	private static void groupRadioButtons(JRadioButton ... radioButtons) {
		ButtonGroup buttonGroup = new ButtonGroup();
		for (JRadioButton radioButton: radioButtons) {
			buttonGroup.add(radioButton);
		}
	}
	
	private void refresh() {
		swapPanel();
		// The children have changed, so layout must be redone before repainting.
		revalidate();
		repaint();
	}
}
