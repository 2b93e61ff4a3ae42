package gov.nasa.giss.map.proj;

import java.util.EventListener;

/**
 * Receives the changes of a projection's extra parameters.
 */
public interface ProjParameterListener
extends EventListener
{
	/**
	 * Called after a parameter took a new value; a null event means that every parameter is to be
	 * applied again.
	 */
	public void parameterChanged(ProjParameterEvent e);
}
