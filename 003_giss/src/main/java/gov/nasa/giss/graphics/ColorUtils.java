package gov.nasa.giss.graphics;

import java.awt.Color;
import java.util.Locale;

/**
 * Conversions between colors and their text forms.
 */
public final class ColorUtils {

	private ColorUtils() {}

	/**
	 * Parse a color written as "#RRGGBB", or as "#AARRGGBB" for one that is not opaque (the forms
	 * toHexString writes). Returns null for null or empty text.
	 *
	 * @throws IllegalArgumentException if the text is not of those forms
	 */
	public static Color parseColor(String s) {
		if (s == null || s.trim().isEmpty()) return null;
		String t = s.trim();
		if (t.startsWith("#") && (t.length() == 7 || t.length() == 9)) {
			try {
				return new Color((int) Long.parseLong(t.substring(1), 16), t.length() == 9);
			} catch (NumberFormatException exc) {
				// reported below
			}
		}
		throw new IllegalArgumentException("Not a color: " + s);
	}

	/**
	 * The color as "#RRGGBB", or "#AARRGGBB" when it is not opaque; parseColor reads it back.
	 */
	public static String toHexString(Color c) {
		if (c.getAlpha() == 255) return String.format(Locale.ROOT, "#%06X", c.getRGB() & 0xFFFFFF);
		return String.format(Locale.ROOT, "#%08X", c.getRGB());
	}
}
