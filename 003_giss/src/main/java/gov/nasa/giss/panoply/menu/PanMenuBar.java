package gov.nasa.giss.panoply.menu;

import gov.nasa.giss.panoply.action.PanOpenFileAction;
import gov.nasa.giss.panoply.action.PanOpenRemoteAction;
import gov.nasa.giss.panoply.action.PanQuitAction;
import gov.nasa.giss.panoply.action.PanShowAboutFrameAction;
import gov.nasa.giss.panoply.action.PanShowHelpAction;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.ui.PanFrame;
import gov.nasa.giss.panoply.ui.PanZoomableFrame;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The menu bar of every application frame. All frames get the same menus; a frame wires its own
 * items with getItemByName(menu, item).setAction(...), and an item left without an action stays
 * disabled. Menus and items are found by their names:
 * <ul>
 * <li>file-menu: open, open-remote, open-remote-catalog, close-window, save-image,
 * file-export-menu (export-cdl, export-csv, export-text, export-animation, export-kmz,
 * export-cl-script), quit (not on macOS, where the application menu has it)</li>
 * <li>edit-menu: clear, find, find-next</li>
 * <li>view-menu: in the Sources window the PanViewSourcesMenu (named view-sources-menu, also
 * found as view-menu); in a plot window the submenus plot-size, plot-width and plot-height (to
 * be filled by the plot window); in a zoomable window zoom-reset, zoom-in and zoom-out</li>
 * <li>plot-menu: create-plot, combine-plot, link-dimensions</li>
 * <li>bookmarks-menu (PanBookmarkMenu), window-menu (PanWindowMenu)</li>
 * <li>help-menu: help, help-jfx, about (not on macOS)</li>
 * </ul>
 * The menus must not look up the Sources window while they are built: the Sources window builds
 * its menu bar inside its own constructor.
 */
public class PanMenuBar extends JMenuBar {

	private final PanFrame frame_;
	private final JMenu viewMenu_;

	public PanMenuBar(PanFrame frame) {
		frame_ = frame;
		add(createFileMenu());
		add(createEditMenu());
		viewMenu_ = createViewMenu();
		add(viewMenu_);
		add(createPlotMenu());
		add(new PanBookmarkMenu(frame));
		add(new PanWindowMenu(frame));
		add(createHelpMenu());
	}

	private PanMenu createFileMenu() {
		PanMenu menu = new PanMenu(frame_, "file-menu");
		menu.add(menu.makeItemFromProperties("open", new PanOpenFileAction(frame_)));
		menu.add(menu.makeItemFromProperties("open-remote", new PanOpenRemoteAction(frame_, false)));
		menu.add(menu.makeItemFromProperties("open-remote-catalog", new PanOpenRemoteAction(frame_, true)));
		menu.addSeparator();
		AbstractAction closeAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame_.dispatchEvent(new WindowEvent(frame_, WindowEvent.WINDOW_CLOSING));
			}
		};
		menu.add(menu.makeItemFromProperties("close-window", closeAction));
		menu.addSeparator();
		menu.add(menu.makeItemFromProperties("save-image", null));

		PanMenu export = new PanMenu(frame_, "file-export-menu");
		for (String key : new String[] {"export-cdl", "export-csv", "export-text", "export-animation",
				"export-kmz", "export-cl-script"}) {
			export.add(export.makeItemFromProperties(key, null));
		}
		export.setEnabled(false);
		menu.add(export);

		if (!PlatformUtils.isMacintosh()) {
			menu.addSeparator();
			menu.add(menu.makeItemFromProperties("quit", PanQuitAction.getSharedInstance()));
		}
		return menu;
	}

	private PanMenu createEditMenu() {
		PanMenu menu = new PanMenu(frame_, "edit-menu");
		menu.add(menu.makeItemFromProperties("clear", null));
		menu.addSeparator();
		menu.add(menu.makeItemFromProperties("find", null));
		menu.add(menu.makeItemFromProperties("find-next", null));
		return menu;
	}

	private JMenu createViewMenu() {
		if (frame_ instanceof PanSourcesFrame) return new PanViewSourcesMenu(frame_);

		PanMenu menu = new PanMenu(frame_, "view-menu");
		if (frame_ instanceof PanPlotFrame) {
			for (String key : new String[] {"plot-size", "plot-width", "plot-height"}) {
				PanMenu sub = new PanMenu(frame_, key);
				sub.setEnabled(false);
				menu.add(sub);
			}
		}
		if (frame_ instanceof PanZoomableFrame) {
			final PanZoomableFrame zf = (PanZoomableFrame) frame_;
			menu.add(menu.makeItemFromProperties("zoom-reset", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					zf.zoomReset();
				}
			}));
			menu.add(menu.makeItemFromProperties("zoom-in", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (zf.canZoomIn()) zf.zoomIn();
				}
			}));
			menu.add(menu.makeItemFromProperties("zoom-out", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (zf.canZoomOut()) zf.zoomOut();
				}
			}));
		}
		menu.setEnabled(menu.getItemCount() > 0);
		return menu;
	}

	private PanMenu createPlotMenu() {
		PanMenu menu = new PanMenu(frame_, "plot-menu");
		menu.add(menu.makeItemFromProperties("create-plot", null));
		menu.add(menu.makeItemFromProperties("combine-plot", null));
		menu.addSeparator();
		menu.add(menu.makeItemFromProperties("link-dimensions", null));
		return menu;
	}

	private PanMenu createHelpMenu() {
		PanMenu menu = new PanMenu(frame_, "help-menu");
		menu.add(menu.makeItemFromProperties("help", PanShowHelpAction.getSharedInstance()));
		menu.add(menu.makeItemFromProperties("help-jfx", PanShowHelpAction.getJFXInstance()));
		if (!PlatformUtils.isMacintosh()) {
			menu.addSeparator();
			menu.add(menu.makeItemFromProperties("about", PanShowAboutFrameAction.getSharedInstance()));
		}
		return menu;
	}

	/**
	 * The menu of that name, searched through the submenus too; "view-menu" also finds the View
	 * menu when it is the Sources window's. Null if there is none.
	 */
	public JMenu getMenuByName(String menuName) {
		for (int i = 0; i < getMenuCount(); i++) {
			JMenu found = findMenu(getMenu(i), menuName);
			if (found != null) return found;
		}
		if ("view-menu".equals(menuName)) return viewMenu_;
		return null;
	}

	private static JMenu findMenu(JMenu menu, String name) {
		if (menu == null) return null;
		if (name.equals(menu.getName())) return menu;
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenu) {
				JMenu found = findMenu((JMenu) c, name);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * The item of that name in the named menu (or in one of its submenus). A submenu is an item
	 * too, so getItemByName("view-menu", "plot-size") gives the Plot Size submenu.
	 *
	 * @throws IllegalArgumentException if there is no such menu or item
	 */
	public JMenuItem getItemByName(String menuName, String itemName) {
		JMenu menu = getMenuByName(menuName);
		if (menu == null) throw new IllegalArgumentException("No menu named " + menuName);
		JMenuItem item = findItem(menu, itemName);
		if (item == null) throw new IllegalArgumentException("No item " + itemName + " in menu " + menuName);
		return item;
	}

	private static JMenuItem findItem(JMenu menu, String name) {
		for (Component c : menu.getMenuComponents()) {
			if (!(c instanceof JMenuItem)) continue;
			if (name.equals(c.getName())) return (JMenuItem) c;
			if (c instanceof JMenu) {
				JMenuItem found = findItem((JMenu) c, name);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Refresh every menu (they also refresh themselves each time they open).
	 */
	public void refresh() {
		for (int i = 0; i < getMenuCount(); i++) {
			JMenu menu = getMenu(i);
			if (menu instanceof PanMenu) ((PanMenu) menu).refresh();
		}
	}
}
