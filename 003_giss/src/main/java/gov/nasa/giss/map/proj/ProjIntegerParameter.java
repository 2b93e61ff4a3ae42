/*
 * Holds an integer projection parameter with a default, lower and upper bounds that can each be
 * inclusive or exclusive, and a change notification sent through fireChange. The Object and String
 * setters check and convert their input, then pass the result to setValue(int), the only place
 * that validates and stores.
 */
package gov.nasa.giss.map.proj;

import java.util.Objects;

public class ProjIntegerParameter
extends ProjExtraParameter
{
	private int value_;
	private int defaultValue_;
	private int min_;
	private int max_;
	/**
	 * True makes the bound itself an allowed value; false makes it exclusive.
	 */
	private boolean minAllowed_ = true;
	private boolean maxAllowed_ = true;
	
	public ProjIntegerParameter(String description, String label, String units, int value)
	{
		// Without explicit bounds the full int range is allowed.
		this(description, label, units, value, Integer.MIN_VALUE, Integer.MAX_VALUE, true, true);
	}

	public ProjIntegerParameter(String description, String label, String units, int value,
			int min, int max)
	{
		this(description, label, units, value, min, max, true, true);
	}

	public ProjIntegerParameter(String description, String label, String units, int value,
			int min, int max, boolean minAllowed, boolean maxAllowed)
	{
		super(description, label, units);
		
		min_ = min;
		max_ = max;

		minAllowed_ = minAllowed;
		maxAllowed_ = maxAllowed;
		
		defaultValue_ = value;
		// The default goes through the validating setter.
		setValue(defaultValue_);
	}

	@Override
	public void reset()
	{
		// Goes through setValue, so listeners are notified only if the value actually changes.
		setValue(defaultValue_);
	}
	
	public int getDefault()
	{
		return defaultValue_;
	}
	
	@Override
	public Object getDefaultObject()
	{
		return defaultValue_;
	}
	
	public int getValue()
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
		// Null raises NullPointerException, not IllegalArgumentException.
		Objects.requireNonNull(value, "Value must not be null.");
		if (!(value instanceof Integer))
			throw new IllegalArgumentException("Value is not an Integer.");
		
		setValue(((Integer)value).intValue());
	}
	
	@Override
	public final void setValue(String value) throws IllegalArgumentException
	{
		Objects.requireNonNull(value, "Value must not be null.");
		try
		{
			// Parse failures are reported as IllegalArgumentException carrying the rejected text.
			int i = Integer.parseInt(value);
			setValue(i);
		}
		catch (NumberFormatException exc)
		{
			throw new IllegalArgumentException("Value is not an integer: " + value);
		}
	}
	
	public final void setValue(int newval) throws IllegalArgumentException
	{
		// An unchanged value returns at once and sends no change notification.
		if (newval == value_)
			return;
		if (newval < min_)
			throw new IllegalArgumentException("Value less than min: " + newval + " < "
					+ min_);
		// Example: with min 0 and minAllowed_ false, 0 passes the first check but fails here,
		// while 1 is accepted.
		if (newval <= min_ && !minAllowed_)
			throw new IllegalArgumentException("Value must be greater than min: " + newval
					+ " <= " + min_);
		if (newval > max_)
			throw new IllegalArgumentException("Value greater than max: " + newval + " > "
					+ max_);
		if (newval >= max_ && !maxAllowed_)
			throw new IllegalArgumentException("Value must be less than max: " + newval
					+ " >= " + max_);
		
		// The value is stored before fireChange, so listeners read the new value.
		value_ = newval;
		fireChange();
	}
	
	public int getMinimum()
	{
		return min_;
	}
	
	public int getMaximum()
	{
		return max_;
	}
}
