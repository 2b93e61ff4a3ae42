package gov.nasa.giss.graphics.plot;

import java.util.EventListener;

/**
 * Listens for changes to the properties of a plot.
 */
public interface PlotPropertyListener extends EventListener
{
	void plotPropertyChanged(PlotPropertyEvent e);
}
