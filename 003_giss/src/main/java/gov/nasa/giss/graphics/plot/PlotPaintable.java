package gov.nasa.giss.graphics.plot;

import gov.nasa.giss.graphics.GPrintable;

/**
 * A plot as a PlotHolder shows it: it has a size, paints itself with 0,0 at its top left, and is
 * told where within the holder it sits. It is not an AWT component, so painting it takes no AWT
 * lock and may happen on any thread.
 */
public interface PlotPaintable extends GPrintable
{
	/** Sets where the plot's top left sits within whatever shows it. */
	void setLocation(int x, int y);
}
