package gov.nasa.giss.ui.spinner;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A spinner of integer values between a minimum and a maximum.
 */
public class IntSpinner extends JSpinner
{
	private static final long serialVersionUID = 1L;


	public IntSpinner(int value, int min, int max, int step)
	{
		super(new SpinnerNumberModel(value, min, max, step));
	}


	/** Return the current value as an int. */
	public int getIntValue()
	{
		return ((Number) getValue()).intValue();
	}
}
