package gov.nasa.giss.ui.table;

import java.awt.Color;
import java.awt.Font;
import java.util.EnumMap;
import java.util.Map;

/**
 * The colours and font of a table header (or row header) cell: the top and bottom colours of
 * the cell's vertical gradient in each state (unselected, selected, pressed), its border
 * colours, and the font style.
 */
public class TableHeaderTheme {

	public enum ThemeKey {
		UNSELECTED_TOP_COLOR,
		UNSELECTED_BOTTOM_COLOR,
		SELECTED_TOP_COLOR,
		SELECTED_BOTTOM_COLOR,
		PRESSED_SELECTED_TOP_COLOR,
		PRESSED_SELECTED_BOTTOM_COLOR,
		PRESSED_UNSELECTED_TOP_COLOR,
		PRESSED_UNSELECTED_BOTTOM_COLOR,
		BOTTOM_BORDER_COLOR,
		LEFT_UNSELECTED_BORDER_COLOR,
		LEFT_SELECTED_BORDER_COLOR,
		LEFT_PRESSED_UNSELECTED_BORDER_COLOR,
		RIGHT_UNSELECTED_BORDER_COLOR,
		RIGHT_SELECTED_BORDER_COLOR,
		/** An int, a Font style. */
		FONT_STYLE,
		/** A boolean: draw the text with an emphasized (embossed) label UI. */
		FONT_EMPHASIZED
	};

	private static TableHeaderTheme yosemiteTheme_;
	private static TableHeaderTheme oldMacosTheme_;

	private final Map<ThemeKey, Object> props_ = new EnumMap<>(ThemeKey.class);

	/** A theme from key and value pairs; each theme gives every key. */
	private TableHeaderTheme(Object... props) {
		for(int i=0; i<props.length; i+=2)
			props_.put((ThemeKey)props[i], props[i+1]);
	}

	public Color getColor(ThemeKey key) {
		return (Color)props_.get(key);
	}

	/** Returns the int for the key (FONT_STYLE). */
	public int getInt(ThemeKey key) {
		return (Integer)props_.get(key);
	}

	/** Returns the boolean for the key (FONT_EMPHASIZED). */
	public boolean getBoolean(ThemeKey key) {
		return (Boolean)props_.get(key);
	}

	/** The flat, light header of recent macOS versions. */
	public static synchronized TableHeaderTheme getMacosYosemiteTheme() {
		if(yosemiteTheme_==null) {
			Color white = Color.WHITE;
			Color edge = new Color(221, 221, 221);
			Color sel = new Color(232, 232, 232);
			yosemiteTheme_ = new TableHeaderTheme(
				ThemeKey.UNSELECTED_TOP_COLOR, white,
				ThemeKey.UNSELECTED_BOTTOM_COLOR, white,
				ThemeKey.SELECTED_TOP_COLOR, sel,
				ThemeKey.SELECTED_BOTTOM_COLOR, sel,
				ThemeKey.PRESSED_SELECTED_TOP_COLOR, edge,
				ThemeKey.PRESSED_SELECTED_BOTTOM_COLOR, edge,
				ThemeKey.PRESSED_UNSELECTED_TOP_COLOR, sel,
				ThemeKey.PRESSED_UNSELECTED_BOTTOM_COLOR, sel,
				ThemeKey.BOTTOM_BORDER_COLOR, edge,
				ThemeKey.LEFT_UNSELECTED_BORDER_COLOR, white,
				ThemeKey.LEFT_SELECTED_BORDER_COLOR, sel,
				ThemeKey.LEFT_PRESSED_UNSELECTED_BORDER_COLOR, sel,
				ThemeKey.RIGHT_UNSELECTED_BORDER_COLOR, edge,
				ThemeKey.RIGHT_SELECTED_BORDER_COLOR, edge,
				ThemeKey.FONT_STYLE, Font.PLAIN,
				ThemeKey.FONT_EMPHASIZED, false);
		}
		return yosemiteTheme_;
	}

	/** The older macOS header: a grey gradient, blue when selected, with embossed bold text. */
	public static synchronized TableHeaderTheme getOldMacosTheme() {
		if(oldMacosTheme_==null) {
			oldMacosTheme_ = new TableHeaderTheme(
				ThemeKey.UNSELECTED_TOP_COLOR, new Color(255, 255, 255),
				ThemeKey.UNSELECTED_BOTTOM_COLOR, new Color(230, 230, 230),
				ThemeKey.SELECTED_TOP_COLOR, new Color(193, 210, 238),
				ThemeKey.SELECTED_BOTTOM_COLOR, new Color(153, 180, 225),
				ThemeKey.PRESSED_SELECTED_TOP_COLOR, new Color(153, 180, 225),
				ThemeKey.PRESSED_SELECTED_BOTTOM_COLOR, new Color(120, 152, 208),
				ThemeKey.PRESSED_UNSELECTED_TOP_COLOR, new Color(220, 220, 220),
				ThemeKey.PRESSED_UNSELECTED_BOTTOM_COLOR, new Color(200, 200, 200),
				ThemeKey.BOTTOM_BORDER_COLOR, new Color(167, 167, 167),
				ThemeKey.LEFT_UNSELECTED_BORDER_COLOR, new Color(255, 255, 255),
				ThemeKey.LEFT_SELECTED_BORDER_COLOR, new Color(193, 210, 238),
				ThemeKey.LEFT_PRESSED_UNSELECTED_BORDER_COLOR, new Color(220, 220, 220),
				ThemeKey.RIGHT_UNSELECTED_BORDER_COLOR, new Color(190, 190, 190),
				ThemeKey.RIGHT_SELECTED_BORDER_COLOR, new Color(120, 152, 208),
				ThemeKey.FONT_STYLE, Font.BOLD,
				ThemeKey.FONT_EMPHASIZED, true);
		}
		return oldMacosTheme_;
	}
}
