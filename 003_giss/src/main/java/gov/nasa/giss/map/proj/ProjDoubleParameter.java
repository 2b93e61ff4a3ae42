/*
 * Holds a double projection parameter with a default, lower and upper bounds that can each be
 * inclusive or exclusive, and a change notification sent through fireChange. The Object and String
 * setters check and convert their input, then pass the result to setValue(double), the only place
 * that validates and stores.
 */
package gov.nasa.giss.map.proj;

import java.util.Objects;

public class ProjDoubleParameter
extends ProjExtraParameter
{
	private double value_;
	private double defaultValue_;
	private double min_;
	private double max_;
	/**
	 * True makes the bound itself an allowed value; false makes it exclusive.
	 */
	private boolean minAllowed_ = true;
	private boolean maxAllowed_ = true;

	public ProjDoubleParameter(String description, String label, String units, double value,
			double min, double max)
	{
		this(description, label, units, value, min, max, true, true);
	}

	public ProjDoubleParameter(String description, String label, String units, double value,
			double min, double max, boolean minAllowed, boolean maxAllowed)
	{
		super(description, label, units);

		min_ = min;
		max_ = max;

		minAllowed_ = minAllowed;
		maxAllowed_ = maxAllowed;

		defaultValue_ = value;
		setValue(defaultValue_);
	}

	@Override
	public void reset()
	{
		setValue(defaultValue_);
	}

	@Override
	public Object getDefaultObject()
	{
		return defaultValue_;
	}

	public double getValue()
	{
		return value_;
	}

	@Override
	public Object getValueObject()
	{
		return value_;
	}

	@Override
	public void setValue(Object value) throws IllegalArgumentException
	{
		Objects.requireNonNull(value, "Value must not be null.");
		if (!(value instanceof Number))
			throw new IllegalArgumentException("Value is not a Number.");

		setValue(((Number)value).doubleValue());
	}

	@Override
	public final void setValue(String value) throws IllegalArgumentException
	{
		Objects.requireNonNull(value, "Value must not be null.");
		double d;
		try
		{
			d = Double.parseDouble(value);
		}
		catch (NumberFormatException exc)
		{
			throw new IllegalArgumentException("Value is not a number: " + value);
		}
		setValue(d);
	}

	public final void setValue(double newval) throws IllegalArgumentException
	{
		if (newval == value_)
			return;
		if (Double.isNaN(newval))
			throw new IllegalArgumentException("Value is not a number.");
		if (newval < min_)
			throw new IllegalArgumentException("Value less than min: " + newval + " < "
					+ min_);
		if (newval <= min_ && !minAllowed_)
			throw new IllegalArgumentException("Value must be greater than min: " + newval
					+ " <= " + min_);
		if (newval > max_)
			throw new IllegalArgumentException("Value greater than max: " + newval + " > "
					+ max_);
		if (newval >= max_ && !maxAllowed_)
			throw new IllegalArgumentException("Value must be less than max: " + newval
					+ " >= " + max_);

		value_ = newval;
		fireChange();
	}

	public double getMinimum()
	{
		return min_;
	}

	public double getMaximum()
	{
		return max_;
	}
}
