package gov.nasa.giss.panoply.data;

import java.util.EventListener;

/**
 * Listens for changes of the values of a PanData.
 */
public interface PanDataListener extends EventListener
{
	void dataChanged(PanDataEvent e);
}
