package gov.nasa.giss.panoply.util;

/**
 * Keys of the KMZ export's options; each value is a Boolean.
 */
public enum PanKmlOption {

	/** Draw the map's border in the image. */
	BORDER,

	/** Include the colorbar as a screen overlay. */
	COLORBAR,

	/** Leave the missing-value cells transparent. */
	KNOCKOUT;
}
