package gov.nasa.giss.map.proj;

import java.util.EventObject;

/**
 * Tells that the value of a projection's extra parameter changed; the source is the parameter.
 */
public class ProjParameterEvent
extends EventObject
{
	public ProjParameterEvent(ProjExtraParameter source)
	{
		super(source);
	}
}
