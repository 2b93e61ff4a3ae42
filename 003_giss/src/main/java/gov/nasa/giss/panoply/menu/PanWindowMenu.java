package gov.nasa.giss.panoply.menu;

import gov.nasa.giss.panoply.about.PanAboutFrame;
import gov.nasa.giss.panoply.action.PanMinimizeFrameAction;
import gov.nasa.giss.panoply.action.PanShowAboutFrameAction;
import gov.nasa.giss.panoply.action.PanShowColorTableFrameAction;
import gov.nasa.giss.panoply.action.PanShowOverlayFrameAction;
import gov.nasa.giss.panoply.action.PanShowPreferencesFrameAction;
import gov.nasa.giss.panoply.action.PanShowSourcesFrameAction;
import gov.nasa.giss.panoply.colortable.PanColorTableFrame;
import gov.nasa.giss.panoply.macos.PanHiddenMacFrame;
import gov.nasa.giss.panoply.overlay.PanOverlayFrame;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.prefsui.PanPreferencesFrame;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.ui.PanFrame;
import gov.nasa.giss.panoply.ui.PanGuiUtils;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Window;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * <code>PanWindowMenu</code> is a <code>javax.swing.JMenu</code> to manage
 * the Sources, Color Table and Overlay windows and currently open plot windows.
 * <p>
 * When not running on macOS, this menu also contains items to show the
 * Preferences and About windows.
 * <br/><br/>
 * <table border="1" cellspacing="0" align="center">
 * <tr>
 * <td>Minimize</td>
 * <td><code>gov.nasa.giss.panoply.action.PanMinimizeFrameAction</code></td>
 * </tr>
 * <tr>
 * <td>Show Sources</td>
 * <td><code>gov.nasa.giss.panoply.action.PanShowSourcesFrameAction</code>
 * </td>
 * </tr>
 * <tr>
 * <td>Show Colorbar</td>
 * <td><code>gov.nasa.giss.panoply.action.PanShowColorTableFrameAction</code>
 * </td>
 * </tr>
 * <tr>
 * <td>Show Overlays</td>
 * <td><code>gov.nasa.giss.panoply.action.PanShowOverlayFrameAction</code>
 * </td>
 * </tr>
 * <tr>
 * <td>(plot windows)</td>
 * <td>(rebuilt on each refresh)</td>
 * </tr>
 * <tr>
 * <td>Show Preferences</td>
 * <td><code>gov.nasa.giss.panoply.action.PanShowPreferencesFrameAction</code>
 * </td>
 * </tr>
 * <tr>
 * <td>Show About</td>
 * <td><code>gov.nasa.giss.panoply.action.PanShowAboutFrameAction</code></td>
 * </tr>
 * </table>
 * <br/>
 */
public class PanWindowMenu extends PanMenu {

	private final JCheckBoxMenuItem miShowSources_, miShowColorTables_,
			miShowOverlays_, miPreferences_, miAbout_;

	/**
	 * Index where refreshPrivate() starts removing items; Preferences and About come after it, so
	 * they are removed and re-appended after the plot windows.
	 */
	private final int coreItemsCount_;

	public PanWindowMenu(PanFrame parent) {
		super(parent, "window-menu");

		AbstractAction minimizeAction = new PanMinimizeFrameAction(pframe_);
		JMenuItem jmi = makeItemFromProperties("minimize-window",
				minimizeAction);
		add(jmi);
		if (PlatformUtils.isMacintosh()) {
			// disable Minimize on macOS Hidden window:
			jmi.setEnabled(!(parent instanceof PanHiddenMacFrame));
		} else {
			jmi.setEnabled(true);
		}
		addSeparator();

		AbstractAction sourcesAction = PanShowSourcesFrameAction
				.getSharedInstance();
		miShowSources_ = makeCheckBoxItemFromProperties(
				"show-sources-window", sourcesAction);
		add(miShowSources_).setEnabled(true);
		
		AbstractAction colorTablesAction = PanShowColorTableFrameAction
				.getSharedInstance();
		miShowColorTables_ = makeCheckBoxItemFromProperties(
				"show-colorbar-window", colorTablesAction);
		add(miShowColorTables_).setEnabled(true);
		
		AbstractAction overlaysAction = PanShowOverlayFrameAction
				.getSharedInstance();
		miShowOverlays_ = makeCheckBoxItemFromProperties(
				"show-overlay-window", overlaysAction);
		add(miShowOverlays_).setEnabled(true);

		// Counted before Preferences and About are added, so each rebuild moves them to the end of
		// the menu.
		coreItemsCount_ = getItemCount();

		if (PlatformUtils.isMacintosh()) {
			miPreferences_ = null;
			miAbout_ = null;
		} else {
			AbstractAction preferencesAction = PanShowPreferencesFrameAction
					.getSharedInstance();
			AbstractAction aboutAction = PanShowAboutFrameAction
					.getSharedInstance();
			miPreferences_ = makeCheckBoxItemFromProperties(
					"show-preferences-2",
					preferencesAction);
			miAbout_ = makeCheckBoxItemFromProperties("show-about",
					aboutAction);
			add(miPreferences_).setEnabled(true);
			add(miAbout_).setEnabled(true);
		}

		refreshPrivate();
	}

	@Override
	public void refresh() {
		super.refresh();

		refreshPrivate();
	}

	private final void refreshPrivate() {
		Window window = SwingUtilities.getWindowAncestor(this);
		// Returns before the menu is in a window, as during construction; the items added by the
		// constructor then stay until a later refresh.
		if (window == null)
			return;

		// common-to-all-windows menu items:

		// wipe out prior dynamic window menuitems:
		int msize = getItemCount();
		// Each removal shifts later items down, so the same index is removed msize -
		// coreItemsCount_ times.
		for (int i = coreItemsCount_; i < msize; i++) {
			remove(coreItemsCount_);
		}

		// These checkmarks show which window hosts this menu, not which windows are open.
		miShowSources_
				.setSelected((window instanceof PanSourcesFrame));
		miShowColorTables_
				.setSelected((window instanceof PanColorTableFrame));
		miShowOverlays_
				.setSelected((window instanceof PanOverlayFrame));

		PanPlotFrame[] plotFrames = PanGuiUtils.getPlotFrames();
		if (plotFrames.length > 0) {
			addSeparator();
			for (PanPlotFrame pf : plotFrames) {
				final PanPlotFrame ff = pf;
				// Clicking a checkbox item toggles it, so the listener re-checks it; otherwise
				// choosing the current window would uncheck it.
				JCheckBoxMenuItem mi = makeCheckBoxItem(ff.getTitle(), null);
				mi.addActionListener(e -> {
					ff.reveal();
					mi.setSelected(true);
				});
				add(mi).setEnabled(true);
				// Checked only for the plot window that hosts this menu.
				mi.setSelected(ff == window);
			}
		}

		// non-macOS menu items:

		if (miPreferences_ != null || miAbout_ != null) {
			addSeparator();
			if (miPreferences_ != null) {
				add(miPreferences_).setEnabled(true);
				miPreferences_
						.setSelected((window instanceof PanPreferencesFrame));
			}
			if (miAbout_ != null) {
				add(miAbout_).setEnabled(true);
				miAbout_
						.setSelected((window instanceof PanAboutFrame));
			}
		}
	}
}
