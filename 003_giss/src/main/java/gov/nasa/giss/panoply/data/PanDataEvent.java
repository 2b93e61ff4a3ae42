package gov.nasa.giss.panoply.data;

import java.util.EventObject;

/**
 * Tells the listeners of a PanData that its values changed: a new slice, array, combination,
 * units or scaling.
 */
public class PanDataEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	public PanDataEvent(PanData source)
	{
		super(source);
	}

	/** Returns the data that changed. */
	public PanData getData()
	{
		return (PanData)getSource();
	}
}
