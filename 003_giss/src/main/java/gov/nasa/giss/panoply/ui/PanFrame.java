package gov.nasa.giss.panoply.ui;

import gov.nasa.giss.panoply.menu.PanMenuBar;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.invoke.MethodHandles;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the application's windows: a frame with the application menu bar (PanMenuBar) and a
 * one-line status bar, which it places on screen and keeps within the display.
 * <p>
 * The constructor calls none of the overridable methods (refresh, placeOnScreen,
 * resizeToFitDisplay): subclasses set up their fields after super(...) and call them themselves.
 */
public class PanFrame extends JFrame {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** Offset between frames placed one after the other, so they don't hide each other. */
	private static final int CASCADE_STEP = 24;
	private static int cascade_ = 0;

	private PanMenuBar menuBar_;
	private final JPanel statusBar_;
	private final JLabel statusLabel_;

	public PanFrame(String title) {
		super(title);
		statusLabel_ = new JLabel(" ");
		statusLabel_.setFont(statusLabel_.getFont().deriveFont(statusLabel_.getFont().getSize2D() - 1f));
		statusBar_ = new JPanel(new BorderLayout());
		statusBar_.setName("status-bar");
		statusBar_.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, statusBar_.getBackground().darker()),
				BorderFactory.createEmptyBorder(2, 8, 2, 8)));
		statusBar_.add(statusLabel_, BorderLayout.CENTER);
		int h = statusBar_.getPreferredSize().height;
		statusBar_.setMinimumSize(new Dimension(0, h));
		statusBar_.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
	}

	/**
	 * Sets up one of the shared windows that closing only hides: named by its title, with the
	 * application menu bar.
	 */
	protected void initSharedWindow() {
		setName(getTitle());
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setPanMenuBar(new PanMenuBar(this));
	}

	/** Lays the content out: a part on the left (if not null), the main part, the status bar under them. */
	protected void setContent(Component west, Component center) {
		JPanel content = new JPanel(new BorderLayout());
		if (west != null) content.add(west, BorderLayout.WEST);
		content.add(center, BorderLayout.CENTER);
		content.add(getStatusBar(), BorderLayout.SOUTH);
		getContentPane().add(content);
	}

	// Menu bar, status bar ~~~~~~~~~~~

	public void setPanMenuBar(PanMenuBar mbar) {
		menuBar_ = mbar;
		setJMenuBar(mbar);
	}

	/**
	 * The frame's status line, to be placed at the bottom of its content by the subclass. It
	 * stretches horizontally and keeps its height.
	 */
	public Component getStatusBar() {
		return statusBar_;
	}

	/** Show a line of text in the status bar (null or empty clears it). */
	public void setStatusText(String text) {
		statusLabel_.setText((text == null || text.isEmpty()) ? " " : text);
	}

	public String getStatusText() {
		return statusLabel_.getText().trim();
	}

	/**
	 * Bring the frame's controls up to date; here, the menus of its menu bar.
	 */
	public void refresh() {
		if (menuBar_ != null) menuBar_.refresh();
	}

	// Placement ~~~~~~~~~~~~~~~~~~~~~~

	/**
	 * Default placement: centred on the active screen, each later frame a step further down and
	 * right.
	 */
	protected void placeOnScreen() {
		Rectangle rr = GuiUtils.getActiveScreenBounds();
		Dimension size = getSize();
		if (rr == null) {
			setLocation(50, 50);
			return;
		}
		int step;
		synchronized (PanFrame.class) {
			step = cascade_;
			cascade_ = (cascade_ + 1) % 8;
		}
		int x = rr.x + Math.max(0, (rr.width - size.width) / 2) + step * CASCADE_STEP;
		int y = rr.y + Math.max(0, (rr.height - size.height) / 3) + step * CASCADE_STEP;
		setLocation(new Point(x, y));
	}

	/**
	 * True if the frame reaches beyond the usable area (screen less insets) of its screen.
	 */
	public boolean needsResizeToFitDisplay() {
		Rectangle avail = getAvailableScreenArea();
		if (avail == null) return false;
		Dimension dd = getSize();
		return dd.width > avail.width || dd.height > avail.height;
	}

	/**
	 * Shrink the frame to the usable area of its screen (never grow it), and move it so that it
	 * lies on that area.
	 */
	public void resizeToFitDisplay() {
		Rectangle avail = getAvailableScreenArea();
		if (avail == null) return;
		Rectangle b = getBounds();
		int w = Math.min(b.width, avail.width);
		int h = Math.min(b.height, avail.height);
		int x = Math.max(avail.x, Math.min(b.x, avail.x + avail.width - w));
		int y = Math.max(avail.y, Math.min(b.y, avail.y + avail.height - h));
		LOGGER.trace("Fitting {} into {}", b, avail);
		setBounds(x, y, w, h);
		validate();
	}

	private Rectangle getAvailableScreenArea() {
		Rectangle rr = isVisible() ? GuiUtils.getFrameScreenBounds(this) : GuiUtils.getMainScreenBounds();
		if (rr == null) return null;
		Insets ins = isVisible() ? GuiUtils.getFrameScreenInsets(this) : GuiUtils.getMainScreenInsets();
		return new Rectangle(rr.x + ins.left, rr.y + ins.top, rr.width - ins.left - ins.right,
				rr.height - ins.top - ins.bottom);
	}

	/**
	 * Show the frame: make it visible, restore it if minimized, and bring it to the front.
	 */
	public void reveal() {
		if (!isVisible()) setVisible(true);
		if ((getExtendedState() & Frame.ICONIFIED) != 0)
			setExtendedState(getExtendedState() & ~Frame.ICONIFIED);
		toFront();
		requestFocus();
	}
}
