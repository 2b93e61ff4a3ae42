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


	/** Set the value; a value outside the minimum and maximum is refused. */
	@Override
	public void setValue(Object value)
	{
		SpinnerNumberModel model = (SpinnerNumberModel) getModel();
		int ival = ((Number) value).intValue();
		if (ival < ((Number) model.getMinimum()).intValue() || ival > ((Number) model.getMaximum()).intValue())
			throw new IllegalArgumentException("Value out of range: " + ival);

		super.setValue(value);
	}


	/** Return the current value as an int. */
	public int getIntValue()
	{
		return ((Number) getValue()).intValue();
	}
}
