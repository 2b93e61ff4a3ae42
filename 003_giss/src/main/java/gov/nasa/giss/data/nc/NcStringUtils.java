package gov.nasa.giss.data.nc;

import java.util.Locale;

/**
 * Text for longitudes and latitudes, as shown in cell descriptions.
 */
public final class NcStringUtils {

	/** Longitude in degrees as e.g. "100.5°E", "30°W" or "180°". */
	public static String formatLongitude(double lon) {
		if (Double.isNaN(lon)) {
			return "NaN";
		}
		double x = lon;
		while (x > 180.0) {
			x -= 360.0;
		}
		while (x < -180.0) {
			x += 360.0;
		}
		String s = formatDegrees(Math.abs(x));
		if (s.equals("0") || s.equals("180")) {
			return s + "\u00b0";
		}
		return s + ((x > 0) ? "\u00b0E" : "\u00b0W");
	}

	/** Latitude in degrees as e.g. "30°N", "12.25°S" or "0°". */
	public static String formatLatitude(double lat) {
		if (Double.isNaN(lat)) {
			return "NaN";
		}
		String s = formatDegrees(Math.abs(lat));
		if (s.equals("0")) {
			return s + "\u00b0";
		}
		return s + ((lat > 0) ? "\u00b0N" : "\u00b0S");
	}

	// Two decimals at most, without trailing zeros.
	private static String formatDegrees(double deg) {
		String s = String.format(Locale.US, "%.2f", deg);
		if (s.indexOf('.') >= 0) {
			s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
		}
		return s;
	}

	private NcStringUtils() {}
}
