/*
 * Holds a projection parameter that takes one entry of a fixed list of strings, with a default
 * entry and a change notification sent through fireChange. An entry is chosen by its text or by
 * its index in the list.
 */
package gov.nasa.giss.map.proj;

import java.util.Arrays;
import java.util.Objects;

public class ProjListParameter
extends ProjExtraParameter
{
	private final String[] values_;
	private int index_;
	private int defaultIndex_;

	public ProjListParameter(String description, String label, String[] values, int index)
	{
		super(description, label, null);
		values_ = values;
		index_ = index;
		defaultIndex_ = index;
	}

	@Override
	public void reset()
	{
		setIndex(defaultIndex_);
	}

	/**
	 * Make the given entry the default.
	 */
	public void setDefault(String value) throws IllegalArgumentException
	{
		defaultIndex_ = indexOf(value);
	}

	@Override
	public Object getDefaultObject()
	{
		return values_[defaultIndex_];
	}

	public String getValue()
	{
		return values_[index_];
	}

	@Override
	public Object getValueObject()
	{
		return getValue();
	}

	@Override
	public void setValue(Object value) throws IllegalArgumentException
	{
		Objects.requireNonNull(value, "Value must not be null.");
		setValue(value.toString());
	}

	@Override
	public void setValue(String value) throws IllegalArgumentException
	{
		Objects.requireNonNull(value, "Value must not be null.");
		setIndex(indexOf(value));
	}

	public void setIndex(int index) throws IllegalArgumentException
	{
		if (index < 0 || index >= values_.length)
			throw new IllegalArgumentException("Index out of range: " + index);
		// An unchanged entry sends no change notification.
		if (index == index_)
			return;

		index_ = index;
		fireChange();
	}

	private int indexOf(String value) throws IllegalArgumentException
	{
		int i = Arrays.asList(values_).indexOf(value);
		if (i < 0)
			throw new IllegalArgumentException("Value is not in the list: " + value);
		return i;
	}
}
