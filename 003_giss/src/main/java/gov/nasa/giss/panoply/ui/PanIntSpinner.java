package gov.nasa.giss.panoply.ui;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A spinner of whole numbers between a minimum and a maximum. As with any JSpinner, listeners hear
 * a ChangeEvent only when the value really changes.
 */
public class PanIntSpinner extends JSpinner {

	private PanIntSpinner(int value, int min, int max, int step, PanGuiSize size) {
		super(new SpinnerNumberModel(value, min, max, step));
		PanGuiUtils.applySize(size, this);
		PanGuiUtils.applySize(size, getEditor());
	}

	public static PanIntSpinner create(int value, int min, int max, int step) {
		return new PanIntSpinner(value, min, max, step, PanGuiSize.REGULAR);
	}

	public static PanIntSpinner createSmall(int value, int min, int max, int step) {
		return new PanIntSpinner(value, min, max, step, PanGuiSize.SMALL);
	}

	/** A percentage: 0 to 100 in steps of 1. */
	public static PanIntSpinner createPct(int value) {
		return new PanIntSpinner(value, 0, 100, 1, PanGuiSize.REGULAR);
	}

	public int getIntValue() {
		return ((Number) getValue()).intValue();
	}

	public int getMaximum() {
		return ((Number) getNumberModel().getMaximum()).intValue();
	}

	/** A new maximum; a value above it is brought down to it. */
	public void setMaximum(int max) {
		getNumberModel().setMaximum(max);
		if (getIntValue() > max) setValue(max);
	}

	private SpinnerNumberModel getNumberModel() {
		return (SpinnerNumberModel) getModel();
	}
}
