/*
 * Builds the Sources window's toolbar: one button for each key in KEYS, each bound to that key's
 * action from the frame's action hash and drawn with a ToolIcon. refresh reads the
 * sources:toolbar.labels preference and then shows or hides every button's label and sets the
 * popup's check item to match. The constructor calls refresh once, and it can be called again
 * whenever the preference changes. A right click (the platform's popup trigger) on the toolbar
 * opens a one-item popup menu holding the shared toggle-labels action.
 */
package gov.nasa.giss.panoply.sources;

import gov.nasa.giss.panoply.action.PanToggleToolbarLabelsAction;
import gov.nasa.giss.panoply.prefs.PanPreferences;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * The toolbar of the Sources window: a button for each of the window's main actions (taken
 * from its action hash, so each button is enabled with its action). Whether the buttons show
 * their labels under the icons follows the preference sources:toolbar.labels; a right click
 * on the toolbar offers the toggle.
 */
public class PanSourcesToolBar extends JToolBar {

	private static final long serialVersionUID = 1L;

	/**
	 * The order here is the order of the buttons; a key that has no case in ToolIcon's switch gets
	 * a blank 22-pixel icon.
	 */
	private static final String[] KEYS = {
		"create-plot", "combine-plot", "open-catalog-data", "add-bookmark",
		"remove-one", "remove-all", "toggle-info", "find"
	};

	/**
	 * Kept so that refresh can reach each button without walking the toolbar's children.
	 */
	private final List<JButton> buttons_ = new ArrayList<>();
	private final JCheckBoxMenuItem labelsItem_;

	public PanSourcesToolBar(PanSourcesFrame sframe) {
		setFloatable(false);
		setRollover(true);
		setName("sources-toolbar");

		for(String key : KEYS) {
			JButton b = new JButton(sframe.getActionHash().get(key));
			b.setName(key);
			b.setIcon(new ToolIcon(key));
			b.setVerticalTextPosition(SwingConstants.BOTTOM);
			b.setHorizontalTextPosition(SwingConstants.CENTER);
			// Clicking a button then leaves the keyboard focus where it was, for example in the
			// sources table.
			b.setFocusable(false);
			add(b);
			buttons_.add(b);
		}

		// The item wraps the shared action, so choosing it runs that action; its check mark is set
		// from the preference here and in refresh.
		labelsItem_ = new JCheckBoxMenuItem(PanToggleToolbarLabelsAction.getSharedInstance());
		final JPopupMenu popup = new JPopupMenu();
		popup.add(labelsItem_);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) { maybeShow(e); }
			@Override
			public void mouseReleased(MouseEvent e) { maybeShow(e); }
			private void maybeShow(MouseEvent e) {
				// Both press and release are checked because platforms differ on which of the two
				// is the popup trigger.
				if(e.isPopupTrigger()) {
					// The preference may have changed since the last showing, so the check mark is
					// read again just before the menu appears.
					labelsItem_.setSelected(showsLabels());
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		// Brings the labels and the check item in line with the preference from the start.
		refresh();
	}

	private static boolean showsLabels() {
		return PanPreferences.getSharedInstance().getBoolean("sources:toolbar.labels");
	}

	/** Shows or hides the buttons' labels as the preference says. */
	public void refresh() {
		boolean labels = showsLabels();
		labelsItem_.setSelected(labels);
		for(JButton b : buttons_) {
			// Hiding the action text keeps the icon, and the tooltip still gives the action's name
			// when the label is hidden.
			b.setHideActionText(!labels);
			b.setToolTipText((String)b.getAction().getValue(Action.NAME));
		}
		revalidate();
		repaint();
	}

	/** Small line-drawn icons for the toolbar's actions. */
	private static class ToolIcon implements Icon {
		private static final int SIZE = 22;
		private final String key_;

		ToolIcon(String key) {
			key_ = key;
		}

		@Override
		public int getIconWidth() { return SIZE; }

		@Override
		public int getIconHeight() { return SIZE; }

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// The drawing works on a copy, so the translate, stroke and hints don't reach the
			// caller's Graphics; the copy is disposed at the end.
			Graphics2D g2 = (Graphics2D)g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.translate(x, y);
			// The button's enabled state follows its action, so a disabled action draws in greys.
			Color ink = c.isEnabled() ? new Color(60, 60, 70) : new Color(170, 170, 170);
			Color accent = c.isEnabled() ? new Color(40, 110, 200) : new Color(190, 190, 200);
			g2.setStroke(new BasicStroke(1.6f));
			g2.setColor(ink);
			// After the translate, every shape lies inside the SIZE by SIZE box, with coordinates
			// from 0 to 21.
			switch(key_) {
				case "create-plot":
					g2.drawRect(2, 3, 17, 15);
					g2.setColor(accent);
					g2.fillRect(5, 11, 3, 6);
					g2.fillRect(9, 7, 3, 10);
					g2.fillRect(13, 9, 3, 8);
					break;
				case "combine-plot":
					g2.drawRect(2, 2, 12, 12);
					g2.setColor(accent);
					g2.drawRect(7, 7, 12, 12);
					break;
				case "open-catalog-data":
					g2.drawRect(2, 6, 17, 13);
					g2.drawLine(2, 6, 7, 2);
					g2.drawLine(7, 2, 11, 6);
					g2.setColor(accent);
					g2.drawLine(10, 9, 10, 17);
					g2.drawLine(7, 14, 10, 17);
					g2.drawLine(13, 14, 10, 17);
					break;
				case "add-bookmark": {
					Polygon p = new Polygon();
					p.addPoint(5, 2); p.addPoint(16, 2); p.addPoint(16, 19);
					p.addPoint(10, 14); p.addPoint(5, 19);
					g2.setColor(accent);
					g2.fill(p);
					break;
				}
				case "remove-one":
					g2.drawOval(2, 2, 17, 17);
					g2.setColor(new Color(200, 50, 50));
					g2.drawLine(6, 11, 15, 11);
					break;
				case "remove-all":
					g2.drawOval(2, 2, 17, 17);
					g2.setColor(new Color(200, 50, 50));
					g2.drawLine(7, 7, 14, 14);
					g2.drawLine(14, 7, 7, 14);
					break;
				case "toggle-info":
					g2.drawOval(2, 2, 17, 17);
					g2.setColor(accent);
					g2.fillOval(9, 5, 3, 3);
					g2.fillRect(9, 9, 3, 7);
					break;
				case "find":
					g2.drawOval(3, 3, 11, 11);
					g2.setStroke(new BasicStroke(2.5f));
					g2.setColor(accent);
					g2.drawLine(13, 13, 19, 19);
					break;
			}
			g2.dispose();
		}
	}
}
