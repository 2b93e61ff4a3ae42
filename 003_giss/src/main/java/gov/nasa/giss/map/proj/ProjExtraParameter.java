/*
 * Base of a projection's extra parameters: a description, a short label and units for the
 * widgets that edit it, the typed value held by the subclass, and the listeners that fireChange
 * tells when that value changed.
 */
package gov.nasa.giss.map.proj;

import java.util.ArrayList;

public abstract class ProjExtraParameter
{
	private final String description_;
	private final String label_;
	private final String units_;
	private final ArrayList<ProjParameterListener> listeners_ = new ArrayList<ProjParameterListener>();

	public ProjExtraParameter(String description, String label, String units)
	{
		description_ = description;
		label_ = label;
		units_ = units;
	}

	public String getDescription()
	{
		return description_;
	}

	public String getLabel()
	{
		return label_;
	}

	public String getUnits()
	{
		return units_;
	}

	public void addParameterListener(ProjParameterListener listener)
	{
		listeners_.add(listener);
	}

	/**
	 * Tell every listener that the value changed.
	 */
	protected void fireChange()
	{
		ProjParameterEvent e = new ProjParameterEvent(this);
		for (ProjParameterListener listener : listeners_)
			listener.parameterChanged(e);
	}

	/**
	 * Set the value back to the default.
	 */
	public abstract void reset();

	public abstract Object getDefaultObject();

	public abstract Object getValueObject();

	public abstract void setValue(Object value) throws IllegalArgumentException;

	public abstract void setValue(String value) throws IllegalArgumentException;
}
