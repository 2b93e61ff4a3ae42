/*
 * Reads a color table from a plain list of RGB colors (.rgb): one color per line as three levels
 * "r g b", all whole numbers from 0 to 255 or all decimal numbers from 0.0 to 1.0 in a file.
 * Blank lines, lines starting with '#' and "name=value" header lines (such as "ncolors=16") are
 * skipped. The colors below and above the scale are the first and last colors; such a table has
 * no range limits.
 */
package gov.nasa.giss.graphics;

import gov.nasa.giss.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Color table read from a plain list of RGB colors.
 */
public class RgbColorTable extends AbstractColorTable
{
	// Static data ~~~~~~~~~~~~~~~

	/** Suffix of RGB list files. */
	public static final String SUFFIX = ".rgb";


	// Methods ~~~~~~~~~~~~~~~~~~~~~~

	/** Read the list in a file. Throw exception for a file with no colors or a bad line. */
	public RgbColorTable(File file) throws IOException
	{
		super(FileUtils.extractFnameRoot(file));

		ArrayList<double[]> levels = new ArrayList<double[]>();
		Boolean fractional = null;
		int lineNumber = 0;

		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				lineNumber++;
				String s = line.trim();
				if (s.isEmpty() || s.startsWith("#") || s.indexOf('=') >= 0)
					continue;

				String[] tt = s.split("[\\s,]+");
				if (tt.length != 3)
					throw new IOException(file.getName() + ": bad line " + lineNumber);

				// The first color line decides whether the file holds 0-255 or 0.0-1.0 levels.
				boolean lineFractional = s.indexOf('.') >= 0;
				if (fractional == null)
					fractional = lineFractional;
				double max = (fractional ? 1.0 : 255.0);
				double[] rgb = new double[3];
				try
				{
					for (int k = 0; k < 3; k++)
					{
						rgb[k] = (fractional ? Double.parseDouble(tt[k]) : Integer.parseInt(tt[k]));
						if (!(rgb[k] >= 0.0 && rgb[k] <= max))
							throw new NumberFormatException();
					}
				}
				catch (NumberFormatException exc)
				{
					throw new IOException(file.getName() + ": bad line " + lineNumber);
				}
				levels.add(rgb);
			}
		}

		if (levels.isEmpty())
			throw new IOException(file.getName() + ": no colors");

		double scale = (fractional ? 255.0 : 1.0);
		rgb_ = new int[levels.size()];
		for (int i = 0; i < rgb_.length; i++)
		{
			double[] c = levels.get(i);
			rgb_[i] = ((int) Math.round(c[0] * scale) << 16) | ((int) Math.round(c[1] * scale) << 8)
					| (int) Math.round(c[2] * scale);
		}
		minOutlierRgb_ = rgb_[0];
		maxOutlierRgb_ = rgb_[rgb_.length - 1];
	}
}
