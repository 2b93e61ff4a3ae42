package gov.nasa.giss.panoply.ui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Colors and borders shared by the application's windows.
 */
public final class PanGuiConstants {

	/** Outline of the component that has the focus (e.g. the selected plot in its holder). */
	public static final Color FOCUS_COLOR = new Color(90, 140, 215);

	/** No border at all. */
	public static final Border NO_BORDER = BorderFactory.createEmptyBorder();

	/** The standard dialog margin: 12 pixels at the sides, 10 at top and bottom. */
	public static final Border STD2_BORDER = BorderFactory.createEmptyBorder(10, 12, 10, 12);

	private PanGuiConstants() {}
}
