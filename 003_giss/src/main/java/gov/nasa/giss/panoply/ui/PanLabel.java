package gov.nasa.giss.panoply.ui;

import javax.swing.JLabel;

/**
 * A label in the regular or the small size of the application's controls.
 */
public class PanLabel extends JLabel {

	private PanLabel(String text, PanGuiSize size) {
		super(text);
		PanGuiUtils.applySize(size, this);
	}

	public static PanLabel create(String text) {
		return new PanLabel(text, PanGuiSize.REGULAR);
	}

	public static PanLabel createSmall(String text) {
		return new PanLabel(text, PanGuiSize.SMALL);
	}
}
