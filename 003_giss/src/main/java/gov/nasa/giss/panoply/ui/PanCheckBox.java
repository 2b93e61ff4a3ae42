/*
 * Makes check boxes through four factories, which choose the starting state (unselected unless
 * given) and the regular or small size. The private constructor applies the size through
 * PanGuiUtils.applySize and makes the box non-opaque, so the parent's background shows through.
 */
package gov.nasa.giss.panoply.ui;

import javax.swing.JCheckBox;

/**
 * A check box in the regular or the small size of the application's controls.
 */
public class PanCheckBox extends JCheckBox {

	private PanCheckBox(String text, boolean selected, PanGuiSize size) {
		super(text, selected);
		setOpaque(false);
		PanGuiUtils.applySize(size, this);
	}

	public static PanCheckBox create(String text) {
		return new PanCheckBox(text, false, PanGuiSize.REGULAR);
	}

	public static PanCheckBox create(String text, boolean selected) {
		return new PanCheckBox(text, selected, PanGuiSize.REGULAR);
	}

	public static PanCheckBox createSmall(String text) {
		return new PanCheckBox(text, false, PanGuiSize.SMALL);
	}

	public static PanCheckBox createSmall(String text, boolean selected) {
		return new PanCheckBox(text, selected, PanGuiSize.SMALL);
	}
}
