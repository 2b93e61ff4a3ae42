package gov.nasa.giss.map;

import gov.nasa.giss.map.overlay.MapOverlay;
import gov.nasa.giss.map.overlay.OutlineOverlay;

import java.io.File;
import java.io.IOException;

/**
 * Creates map overlays from files.
 */
public class OverlayFactory
{
	private OverlayFactory() {}


	/** Open the overlay in a file. Throw exception for a file that can't be read as an overlay. */
	public static MapOverlay open(File file) throws IOException
	{
		return new OutlineOverlay(file);
	}
}
