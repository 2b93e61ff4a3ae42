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

	/**
	 * Creates a theme from key and value pairs. Keys not given take the plain grey defaults.
	 */
	public TableHeaderTheme(Object... props) {
		Color light = new Color(250, 250, 250);
		Color mid = new Color(235, 235, 235);
		Color edge = new Color(200, 200, 200);
		Color selTop = new Color(215, 225, 240);
		Color selBottom = new Color(190, 205, 230);
		put(ThemeKey.UNSELECTED_TOP_COLOR, light);
		put(ThemeKey.UNSELECTED_BOTTOM_COLOR, mid);
		put(ThemeKey.SELECTED_TOP_COLOR, selTop);
		put(ThemeKey.SELECTED_BOTTOM_COLOR, selBottom);
		put(ThemeKey.PRESSED_SELECTED_TOP_COLOR, selBottom);
		put(ThemeKey.PRESSED_SELECTED_BOTTOM_COLOR, selTop);
		put(ThemeKey.PRESSED_UNSELECTED_TOP_COLOR, mid);
		put(ThemeKey.PRESSED_UNSELECTED_BOTTOM_COLOR, light);
		put(ThemeKey.BOTTOM_BORDER_COLOR, edge);
		put(ThemeKey.LEFT_UNSELECTED_BORDER_COLOR, Color.WHITE);
		put(ThemeKey.LEFT_SELECTED_BORDER_COLOR, selTop);
		put(ThemeKey.LEFT_PRESSED_UNSELECTED_BORDER_COLOR, mid);
		put(ThemeKey.RIGHT_UNSELECTED_BORDER_COLOR, edge);
		put(ThemeKey.RIGHT_SELECTED_BORDER_COLOR, edge);
		put(ThemeKey.FONT_STYLE, Font.PLAIN);
		put(ThemeKey.FONT_EMPHASIZED, false);

		if((props.length % 2) != 0)
			throw new IllegalArgumentException("Count of properties and keys must be a multiple of 2.");
		for(int i=0; i<props.length; i+=2) {
			if(!(props[i] instanceof ThemeKey))
				throw new IllegalArgumentException("Property " + (i/2) + " key is not a ThemeKey.");
			if(props[i+1]==null)
				throw new IllegalArgumentException("Property " + props[i] + " cannot be null.");
			put((ThemeKey)props[i], props[i+1]);
		}
	}

	private void put(ThemeKey key, Object value) {
		props_.put(key, value);
	}

	/** Returns the colour for the key; black if the key holds no colour. */
	public Color getColor(ThemeKey key) {
		Object o = props_.get(key);
		return (o instanceof Color) ? (Color)o : Color.BLACK;
	}

	/** Returns the int for the key; 0 if the key holds no number. */
	public int getInt(ThemeKey key) {
		Object o = props_.get(key);
		return (o instanceof Number) ? ((Number)o).intValue() : 0;
	}

	/** Returns the boolean for the key; false if the key holds none. */
	public boolean getBoolean(ThemeKey key) {
		Object o = props_.get(key);
		return (o instanceof Boolean) ? (Boolean)o : false;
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
