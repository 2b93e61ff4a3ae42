package gov.nasa.giss.map.overlay;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names of map overlay files: outline files in the plain text lon/lat form that
 * OutlineOverlay reads.
 */
public class OverlayFilenameFilter implements FilenameFilter
{
	// Static data ~~~~~~~~~~~~~~~~~

	/** Suffix of outline files. */
	private static final String OUTLINE_SUFFIX = ".gmt";


	// Methods ~~~~~~~~~~~~~~~~~~~~~~

	/** Accept a name, in any directory, that ends with an overlay suffix (any case). */
	@Override
	public boolean accept(File dir, String name)
	{
		return name.toLowerCase().endsWith(OUTLINE_SUFFIX);
	}


	/** Return true if the file is an existing file with an overlay name. */
	public static boolean isOverlayName(File f)
	{
		return f.isFile() && new OverlayFilenameFilter().accept(f.getParentFile(), f.getName());
	}

}
