package gov.nasa.giss.graphics;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/**
 * Conversions between colors and their text forms.
 */
public final class ColorUtils {

	private ColorUtils() {}

	/**
	 * Parse a color from text: "#RRGGBB" or "#AARRGGBB" (also with a "0x" prefix), three or four
	 * comma- or space-separated integers 0..255 "r,g,b[,a]", or the name of a java.awt.Color
	 * constant such as "black" or "lightGray". Returns null for null or empty text.
	 *
	 * @throws IllegalArgumentException if the text is none of these
	 */
	public static Color parseColor(String s) {
		if (s == null) return null;
		String t = s.trim();
		if (t.isEmpty()) return null;

		String hex = null;
		if (t.startsWith("#")) hex = t.substring(1);
		else if (t.startsWith("0x") || t.startsWith("0X")) hex = t.substring(2);
		if (hex != null) {
			try {
				long v = Long.parseLong(hex, 16);
				if (hex.length() == 6) return new Color((int) v);
				if (hex.length() == 8) return new Color((int) v, true);
			} catch (NumberFormatException exc) {
				// reported below
			}
			throw new IllegalArgumentException("Not a hex color: " + s);
		}

		if (Character.isDigit(t.charAt(0))) {
			String[] parts = t.split("[,\\s]+");
			if (parts.length == 3 || parts.length == 4) {
				try {
					int r = Integer.parseInt(parts[0]);
					int g = Integer.parseInt(parts[1]);
					int b = Integer.parseInt(parts[2]);
					int a = (parts.length == 4) ? Integer.parseInt(parts[3]) : 255;
					return new Color(r, g, b, a);
				} catch (RuntimeException exc) {
					// reported below
				}
			}
			throw new IllegalArgumentException("Not an r,g,b color: " + s);
		}

		for (Field f : Color.class.getFields()) {
			if (f.getType() == Color.class && Modifier.isStatic(f.getModifiers())
					&& f.getName().equalsIgnoreCase(t)) {
				try {
					return (Color) f.get(null);
				} catch (IllegalAccessException exc) {
					break;
				}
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
