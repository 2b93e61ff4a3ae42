package gov.nasa.giss.panoply.util;

import gov.nasa.giss.graphics.ColorTableResourceList;
import gov.nasa.giss.map.overlay.OverlayResourceList;

/**
 * Shared resource lists and small application facts.
 */
public final class PanUtils {

	private PanUtils() {}

	/** Holder idiom: the list scans the shipped and the user's color tables on first use. */
	private static class ColorTables {
		private static final ColorTableResourceList INSTANCE = new ColorTableResourceList();
	}

	/** Holder idiom: the list reads the shipped and the user's overlays on first use. */
	private static class Overlays {
		private static final OverlayResourceList INSTANCE = new OverlayResourceList();
	}

	/** The application's one list of color tables. */
	public static ColorTableResourceList getColorTableResourceList() {
		return ColorTables.INSTANCE;
	}

	/** The application's one list of map overlays. */
	public static OverlayResourceList getOverlayResourceList() {
		return Overlays.INSTANCE;
	}

	/**
	 * The User-Agent sent with HTTP requests for remote data, e.g.
	 * "GISS-netCDF-viewer/0.1 (Linux 6.1; amd64; Java 17.0.9)".
	 */
	public static String getUserAgent() {
		return String.format("GISS-netCDF-viewer/%s (%s %s; %s; Java %s)", PanConstants.VERSION,
				System.getProperty("os.name"), System.getProperty("os.version"),
				System.getProperty("os.arch"), System.getProperty("java.version"));
	}
}
