package gov.nasa.giss.graphics;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names of color table files: GMT color palette tables (.cpt) and plain lists of RGB
 * colors (.rgb).
 */
public class ColorTableFilenameFilter implements FilenameFilter
{
	// Methods ~~~~~~~~~~~~~~~~~~~~~~

	/** Accept a name, in any directory, that ends with a color table suffix (any case). */
	@Override
	public boolean accept(File dir, String name)
	{
		String lname = name.toLowerCase();
		return lname.endsWith(CptColorTable.SUFFIX) || lname.endsWith(RgbColorTable.SUFFIX);
	}


	/** Return true if the file is an existing file with a color table name. */
	public static boolean isColorTableName(File f)
	{
		return f.isFile() && new ColorTableFilenameFilter().accept(f.getParentFile(), f.getName());
	}

}
