package gov.nasa.giss.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.border.Border;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for screens, borders, sizes and messages in Swing user interfaces.
 */
public final class GuiUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private GuiUtils() {}

	// Screens ~~~~~~~~~~~~~~~~~~~~~~~~

	/**
	 * Bounds of the screen holding the focused window, else the screen under the mouse, else the
	 * main screen. Null when there is no screen at all (headless).
	 */
	public static Rectangle getActiveScreenBounds() {
		GraphicsConfiguration gc = getActiveScreenConfiguration();
		return (gc == null) ? null : gc.getBounds();
	}

	/** Insets (menu bars, docks, task bars) of the active screen; zero insets when unknown. */
	public static Insets getActiveScreenInsets() {
		return getInsets(getActiveScreenConfiguration());
	}

	/** Bounds of the default screen, or null when headless. */
	public static Rectangle getMainScreenBounds() {
		GraphicsConfiguration gc = getMainScreenConfiguration();
		return (gc == null) ? null : gc.getBounds();
	}

	public static Insets getMainScreenInsets() {
		return getInsets(getMainScreenConfiguration());
	}

	/** Bounds of the screen that shows the window (the main screen if it has none). */
	public static Rectangle getFrameScreenBounds(Window w) {
		GraphicsConfiguration gc = (w == null) ? null : w.getGraphicsConfiguration();
		if (gc == null) return getMainScreenBounds();
		return gc.getBounds();
	}

	public static Insets getFrameScreenInsets(Window w) {
		GraphicsConfiguration gc = (w == null) ? null : w.getGraphicsConfiguration();
		if (gc == null) return getMainScreenInsets();
		return getInsets(gc);
	}

	private static GraphicsConfiguration getMainScreenConfiguration() {
		if (GraphicsEnvironment.isHeadless()) return null;
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration();
	}

	private static GraphicsConfiguration getActiveScreenConfiguration() {
		if (GraphicsEnvironment.isHeadless()) return null;
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (w != null && w.getGraphicsConfiguration() != null) return w.getGraphicsConfiguration();
		try {
			Point p = java.awt.MouseInfo.getPointerInfo().getLocation();
			for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
				GraphicsConfiguration gc = gd.getDefaultConfiguration();
				if (gc.getBounds().contains(p)) return gc;
			}
		} catch (Exception exc) {
			LOGGER.trace("No pointer location: {}", exc.toString());
		}
		return getMainScreenConfiguration();
	}

	private static Insets getInsets(GraphicsConfiguration gc) {
		if (gc == null) return new Insets(0, 0, 0, 0);
		return Toolkit.getDefaultToolkit().getScreenInsets(gc);
	}

	// Borders, sizes ~~~~~~~~~~~~~~~~~

	/**
	 * A titled border with some padding between the title line and the contents.
	 */
	public static Border createPaddedTitleBorder(String title) {
		return BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
				BorderFactory.createEmptyBorder(4, 8, 6, 8));
	}

	/**
	 * Gives the three labels the width of the widest one, so that what follows them lines up.
	 */
	public static void matchLabelWidths(JLabel l1, JLabel l2, JLabel l3) {
		int w = Math.max(l1.getPreferredSize().width,
				Math.max(l2.getPreferredSize().width, l3.getPreferredSize().width));
		for (JLabel l : new JLabel[] {l1, l2, l3}) {
			Dimension d = new Dimension(w, l.getPreferredSize().height);
			l.setPreferredSize(d);
			l.setMinimumSize(d);
		}
	}

	/**
	 * Makes the component and its children use a smaller font (and the Aqua small size variant).
	 */
	public static void setSizeSmall(JComponent c) {
		c.putClientProperty("JComponent.sizeVariant", "small");
		Font f = c.getFont();
		if (f != null) c.setFont(f.deriveFont(f.getSize2D() - 2f));
		for (Component child : c.getComponents()) {
			if (child instanceof JComponent) setSizeSmall((JComponent) child);
		}
	}

	// Menus, messages ~~~~~~~~~~~~~~~~

	/**
	 * Asks the menus in the focused frame's menu bar to refresh themselves (any menu with a public
	 * no-argument refresh method).
	 */
	public static void refreshFrontFrameMenuBar() {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (!(w instanceof JFrame)) {
			for (Frame f : Frame.getFrames()) {
				if (f.isFocused() && f instanceof JFrame) w = f;
			}
		}
		if (!(w instanceof JFrame)) return;
		JMenuBar mbar = ((JFrame) w).getJMenuBar();
		if (mbar == null) return;
		for (MenuElement me : mbar.getSubElements()) {
			try {
				Method m = me.getClass().getMethod("refresh");
				m.invoke(me);
			} catch (NoSuchMethodException exc) {
				// a plain menu; nothing to refresh
			} catch (Exception exc) {
				LOGGER.warn("Could not refresh menu: {}", exc.toString());
			}
		}
	}

	/**
	 * Shows a message dialog later on the event thread, so that a worker thread (or the event
	 * thread itself) can report without waiting for the user.
	 */
	public static void showSlowMessage(final Component parent, final String title, final String message) {
		LOGGER.debug("{}: {}", title, message);
		EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(parent, message, title,
				JOptionPane.WARNING_MESSAGE));
	}
}
