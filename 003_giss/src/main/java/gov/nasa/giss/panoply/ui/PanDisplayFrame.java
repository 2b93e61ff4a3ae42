package gov.nasa.giss.panoply.ui;

import gov.nasa.giss.graphics.GPrintable;

/**
 * A frame that displays a drawing which can be saved as an image or printed (a plot, for one).
 */
public abstract class PanDisplayFrame extends PanFrame {

	public PanDisplayFrame(String title) {
		super(title);
	}

	/** The drawing shown in this frame, as it is saved or printed. */
	public abstract GPrintable getPrintable();
}
