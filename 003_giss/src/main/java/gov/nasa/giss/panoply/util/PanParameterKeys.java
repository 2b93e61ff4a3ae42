package gov.nasa.giss.panoply.util;

/**
 * Keys of plot settings that exist both as a preference (the default for new plots) and as a
 * setting of one plot. Each is an array: index 0 is the preference key (PanPreferences), index 1
 * the plot-metadata key (PanPlotMeta).
 */
public final class PanParameterKeys {

	/** The map overlay drawn on lon-lat plots; the preference holds the MapOverlay itself. */
	public static final String[] P_LON_LAT_OVERLAY_NAME = {"plot:lonlat.overlay.1.name", "lonlat.overlay.1.name"};

	/** Whether a mask overlay is drawn inverted. */
	public static final String[] P_LON_LAT_OVERLAY_INVERT = {"plot:lonlat.overlay.1.invert", "lonlat.overlay.1.invert"};

	private PanParameterKeys() {}
}
