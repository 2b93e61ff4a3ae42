package gov.nasa.giss.panoply.util;

import java.util.ResourceBundle;

/**
 * The application's text resources: labels of menus and menu items (and of the actions behind
 * them), and the texts of the Sources window. Each is a ResourceBundle read from
 * resources/*.properties beside this class.
 */
public final class PanProperties {

	private static final String BASE = "gov.nasa.giss.panoply.util.resources.";

	/** Labels of menus, menu items and actions, with optional "<key>.accel" shortcuts. */
	public static final ResourceBundle MENU_PROPS = ResourceBundle.getBundle(BASE + "menu");

	/** Texts of the Sources window. */
	public static final ResourceBundle SOURCES_PROPS = ResourceBundle.getBundle(BASE + "sources");

	private PanProperties() {}
}
