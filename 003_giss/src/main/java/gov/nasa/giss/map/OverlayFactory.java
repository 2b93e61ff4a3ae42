package gov.nasa.giss.map;

import gov.nasa.giss.map.overlay.MapOverlay;
import gov.nasa.giss.map.overlay.OutlineOverlay;
import gov.nasa.giss.map.overlay.OverlayFilenameFilter;

import java.io.File;
import java.io.IOException;

/**
 * Creates map overlays from files.
 */
public class OverlayFactory
{
	private OverlayFactory() {}


	/** Open the overlay in a file. Throw exception for a file that is not a readable overlay. */
	public static MapOverlay open(File file) throws IOException
	{
		if (!new OverlayFilenameFilter().accept(file.getParentFile(), file.getName()))
			throw new IllegalArgumentException("Not a map overlay file: " + file.getName());

		return new OutlineOverlay(file);
	}
}
