/*
 * A color table: an ordered list of colors that a plot maps its values onto, bin by bin, with one
 * color for values below the scale (the minimum outlier) and one for values above it (the maximum
 * outlier). Some tables also carry the data range they were made for. Subclasses read the table
 * from a file in one of the forms that ColorTableFilenameFilter accepts; read(File) picks the
 * subclass by the file's suffix.
 */
package gov.nasa.giss.graphics;

import gov.nasa.giss.panoply.util.PanUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;

/**
 * Base class of the color tables.
 */
public abstract class AbstractColorTable
{
	// Member variables ~~~~~~~~~~~~~~~

	private final String name_;

	/** Alpha byte of the colors that the getters return: they are drawn as ARGB pixels. */
	private static final int OPAQUE = 0xFF000000;

	/** The colors as packed RGB ints, from the low end of the scale to the high end. */
	protected int[] rgb_ = new int[0];

	protected int minOutlierRgb_;

	protected int maxOutlierRgb_;

	/** The data range the table was made for; NaN when it has none. */
	protected double rangeMin_ = Double.NaN;

	protected double rangeMax_ = Double.NaN;


	// Methods ~~~~~~~~~~~~~~~~~~~~~~~~

	protected AbstractColorTable(String name)
	{
		name_ = name;
	}


	/**
	 * Read a color table file, in the form its suffix names. Throw an exception for an unknown
	 * suffix or a file that is not a valid table of its form.
	 */
	public static AbstractColorTable read(File f) throws IOException
	{
		String lname = f.getName().toLowerCase();
		if (lname.endsWith(CptColorTable.SUFFIX))
			return new CptColorTable(f);
		if (lname.endsWith(RgbColorTable.SUFFIX))
			return new RgbColorTable(f);
		throw new IOException("Not a color table file: " + f.getName());
	}


	/**
	 * Return the table of the given name (any case) in the application's color table list, or
	 * null if there is none.
	 */
	public static AbstractColorTable get(String name)
	{
		ColorTableResourceList list = PanUtils.getColorTableResourceList();
		for (int i = 0; i < list.getSize(); i++)
		{
			Object obj = list.getBackingObject(i);
			if (obj instanceof AbstractColorTable && name.equalsIgnoreCase(((AbstractColorTable) obj).getName()))
				return (AbstractColorTable) obj;
		}
		return null;
	}


	public String getName()
	{
		return name_;
	}


	/** Return the number of colors, not counting the outlier colors. */
	public int getColorCount()
	{
		return rgb_.length;
	}


	/** Return the opaque ARGB of color i, counting from the high end when reversed. */
	public int getRgbAt(int i, boolean reversed)
	{
		return OPAQUE | (reversed ? rgb_[rgb_.length - 1 - i] : rgb_[i]);
	}


	/** Return the color for values below the scale; a reversed table swaps the two outliers. */
	public int getMinOutlierRgb(boolean reversed)
	{
		return OPAQUE | (reversed ? maxOutlierRgb_ : minOutlierRgb_);
	}


	/** Return the color for values above the scale. */
	public int getMaxOutlierRgb(boolean reversed)
	{
		return OPAQUE | (reversed ? minOutlierRgb_ : maxOutlierRgb_);
	}


	public boolean hasRangeLimits()
	{
		return !Double.isNaN(rangeMin_) && !Double.isNaN(rangeMax_);
	}


	public double getRangeMinimum()
	{
		return rangeMin_;
	}


	public double getRangeMaximum()
	{
		return rangeMax_;
	}


	/**
	 * Paint the colors side by side, low end at the left, stretched over the given rectangle:
	 * column x+j takes the color whose bin holds the column's centre.
	 */
	public void paintSample(Graphics g, int x, int y, int w, int h)
	{
		int n = rgb_.length;
		Color old = g.getColor();
		for (int j = 0; j < w; j++)
		{
			g.setColor(new Color(getRgbAt(Math.min(n - 1, (int) ((j + 0.5) * n / w)), false)));
			g.fillRect(x + j, y, 1, h);
		}
		g.setColor(old);
	}


	/** The table's name, which is what lists of tables show. */
	@Override
	public String toString()
	{
		return name_;
	}
}
