package gov.nasa.giss.graphics.plot;

import java.util.EventObject;

/**
 * Tells a plot that one of its properties changed. The message is the key of the property, or
 * "all" (or null) when every property may have changed.
 */
public class PlotPropertyEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final String message_;

	/**
	 * @param source the object holding the property
	 * @param message the key of the changed property
	 */
	public PlotPropertyEvent(Object source, String message)
	{
		super(source);
		message_ = message;
	}

	/** Returns the key of the changed property. */
	public String getMessage()
	{
		return message_;
	}
}
