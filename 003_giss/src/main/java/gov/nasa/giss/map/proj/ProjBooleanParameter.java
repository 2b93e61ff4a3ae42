/*
 * Holds an on/off projection parameter with a default and a change notification sent through
 * fireChange.
 */
package gov.nasa.giss.map.proj;

import java.util.Objects;

public class ProjBooleanParameter
extends ProjExtraParameter
{
	private boolean value_;
	private boolean defaultValue_;

	public ProjBooleanParameter(String description, String label, boolean value)
	{
		// A boolean has no units.
		super(description, label, null);
		defaultValue_ = value;
		value_ = value;
	}

	@Override
	public void reset()
	{
		// Goes through setSelected, so listeners hear of the reset only when the value differs
		// from the default.
		setSelected(defaultValue_);
	}

	public boolean getDefault()
	{
		return defaultValue_;
	}

	@Override
	public Object getDefaultObject()
	{
		return defaultValue_;
	}

	public boolean isSelected()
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
		// Only a Boolean is taken; a String such as "true" must go through setValue(String).
		if (!(value instanceof Boolean))
			throw new IllegalArgumentException("Value is not a Boolean.");

		setSelected(((Boolean)value).booleanValue());
	}

	@Override
	public void setValue(String value) throws IllegalArgumentException
	{
		Objects.requireNonNull(value, "Value must not be null.");
		// Any letter case of "true" or "false" is accepted, so "TRUE" gives true. "yes" or "1"
		// throws here instead of being read as false by Boolean.parseBoolean.
		if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
			throw new IllegalArgumentException("Value is not a boolean: " + value);

		setSelected(Boolean.parseBoolean(value));
	}

	public void setSelected(boolean newval)
	{
		// An unchanged value sends no change notification.
		if (newval == value_)
			return;

		// The value is stored before fireChange, so listeners that call isSelected see the new
		// value.
		value_ = newval;
		fireChange();
	}
}
