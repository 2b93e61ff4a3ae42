package gov.nasa.giss.panoply.util;

/**
 * Application-wide constants.
 */
public final class PanConstants {

	/** The program's name. */
	public static final String NAME = "GISS netCDF viewer";

	/** Version of this build. */
	public static final String VERSION = "0.1";

	/** Creator written into the metadata of image and PostScript files. */
	public static final String SOFTWARE = NAME + " " + VERSION;

	private PanConstants() {}
}
