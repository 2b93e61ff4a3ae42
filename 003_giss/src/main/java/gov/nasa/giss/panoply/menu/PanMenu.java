package gov.nasa.giss.panoply.menu;

import gov.nasa.giss.panoply.ui.PanFrame;
import gov.nasa.giss.panoply.util.PanProperties;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Component;
import java.lang.invoke.MethodHandles;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A menu of an application frame. Its label, and the labels and keyboard shortcuts of the items
 * made with the make*FromProperties methods, come from PanProperties.MENU_PROPS under the menu's
 * or item's key ("key" for the label, "key.accel" for the shortcut); the key is also the
 * component name, by which PanMenuBar.getItemByName finds it. An item made without an action is
 * disabled. The menu refreshes itself each time it opens.
 */
public class PanMenu extends JMenu {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** The frame whose menu bar holds this menu. */
	protected final PanFrame pframe_;

	public PanMenu(PanFrame parent, String key) {
		super(labelFor(key));
		pframe_ = parent;
		setName(key);
		addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				refresh();
			}

			@Override
			public void menuDeselected(MenuEvent e) {}

			@Override
			public void menuCanceled(MenuEvent e) {}
		});
	}

	/** The label under the key, or the key itself when the properties lack it. */
	static String labelFor(String key) {
		if (PanProperties.MENU_PROPS.containsKey(key)) return PanProperties.MENU_PROPS.getString(key);
		LOGGER.warn("No menu label for {}", key);
		return key;
	}

	/**
	 * The shortcut under "key.accel", or null. In its KeyStroke text, "shortcut" stands for the
	 * platform's menu key (meta on macOS, ctrl elsewhere).
	 */
	static KeyStroke acceleratorFor(String key) {
		if (!PanProperties.MENU_PROPS.containsKey(key + ".accel")) return null;
		String s = PanProperties.MENU_PROPS.getString(key + ".accel")
				.replace("shortcut", PlatformUtils.isMacintosh() ? "meta" : "ctrl");
		KeyStroke ks = KeyStroke.getKeyStroke(s);
		if (ks == null) LOGGER.warn("Bad shortcut for {}: {}", key, s);
		return ks;
	}

	/**
	 * Label, name and shortcut from the properties, applied after the action (which would
	 * otherwise replace them).
	 */
	private static <T extends JMenuItem> T decorate(T item, String key, Action action) {
		item.setText(labelFor(key));
		item.setName(key);
		KeyStroke ks = acceleratorFor(key);
		if (ks != null) item.setAccelerator(ks);
		item.setEnabled(action != null && action.isEnabled());
		return item;
	}

	public JMenuItem makeItemFromProperties(String key, AbstractAction action) {
		JMenuItem item = (action == null) ? new JMenuItem() : new JMenuItem(action);
		return decorate(item, key, action);
	}

	public JCheckBoxMenuItem makeCheckBoxItemFromProperties(String key, AbstractAction action) {
		JCheckBoxMenuItem item = (action == null) ? new JCheckBoxMenuItem() : new JCheckBoxMenuItem(action);
		return decorate(item, key, action);
	}

	public JRadioButtonMenuItem makeRadioButtonItemFromProperties(String key, AbstractAction action) {
		JRadioButtonMenuItem item = (action == null) ? new JRadioButtonMenuItem()
				: new JRadioButtonMenuItem(action);
		return decorate(item, key, action);
	}

	/**
	 * A check box item with a literal label (such as a window title).
	 *
	 * @param action an Action, or null for an item that works through its listeners
	 */
	public JCheckBoxMenuItem makeCheckBoxItem(String label, Object action) {
		JCheckBoxMenuItem item = (action instanceof Action) ? new JCheckBoxMenuItem((Action) action)
				: new JCheckBoxMenuItem();
		item.setText(label);
		return item;
	}

	/**
	 * Bring the items up to date. Here: give back the properties' shortcut to any named item whose
	 * action took it away (JMenuItem.setAction replaces the shortcut by the action's), refresh
	 * the submenus, and enable a submenu only when it holds an enabled item.
	 */
	public void refresh() {
		for (Component c : getMenuComponents()) {
			if (c instanceof PanMenu) {
				PanMenu sub = (PanMenu) c;
				sub.refresh();
				sub.setEnabled(sub.hasEnabledItem());
			} else if (c instanceof JMenuItem) {
				JMenuItem item = (JMenuItem) c;
				if (item.getAccelerator() == null && item.getName() != null) {
					KeyStroke ks = acceleratorFor(item.getName());
					if (ks != null) item.setAccelerator(ks);
				}
			}
		}
	}

	boolean hasEnabledItem() {
		for (Component c : getMenuComponents()) {
			if (c instanceof JMenuItem && c.isEnabled()) return true;
		}
		return false;
	}
}
