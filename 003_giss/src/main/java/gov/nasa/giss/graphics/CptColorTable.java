/*
 * Reads a color table from a GMT color palette table (.cpt) in its plain RGB form. Each data line
 * is a slice "z0 color0 z1 color1", where a color is r/g/b, "r g b", a single gray level or
 * #rrggbb (0-255 each); anything after a ';' and flags after the second color are ignored. Lines
 * "B color" and "F color" give the colors below and above the scale (by default the end colors);
 * "N" and "-" colors are ignored. Lines starting with '#' are comments, except the GMT headers
 * "COLOR_MODEL", where only RGB is accepted, and "RANGE = lo/hi".
 *
 * A table whose slices each hold one color and are all the same width keeps one color per slice.
 * Any other table is sampled at the centres of SAMPLED_COUNT equal steps over its z range.
 *
 * The range limits are those of a RANGE header; without one, those of the slices, unless they
 * run from 0 to 1 or -1 to 1, which GMT uses for normalized tables that fit any range.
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
 * Color table read from a GMT color palette table.
 */
public class CptColorTable extends AbstractColorTable
{
	// Static data ~~~~~~~~~~~~~~~

	/** Suffix of color palette table files. */
	public static final String SUFFIX = ".cpt";

	/** Number of colors taken from a table with gradients or slices of unequal width. */
	public static final int SAMPLED_COUNT = 256;


	// Methods ~~~~~~~~~~~~~~~~~~~~~~

	/** Read the table in a file. Throw exception for a file with no slices or a bad line. */
	public CptColorTable(File file) throws IOException
	{
		super(FileUtils.extractFnameRoot(file));

		ArrayList<double[]> slices = new ArrayList<double[]>();
		Integer below = null, above = null;
		double[] range = null;
		int lineNumber = 0;

		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				lineNumber++;
				int semi = line.indexOf(';');
				String s = (semi >= 0 ? line.substring(0, semi) : line).trim();
				if (s.isEmpty())
					continue;

				if (s.startsWith("#"))
				{
					String h = s.substring(1).trim();
					String key = h.replaceFirst("\\s*=.*", "").toUpperCase();
					String value = (h.indexOf('=') >= 0 ? h.substring(h.indexOf('=') + 1).trim() : "");
					if (key.equals("COLOR_MODEL") && !value.replace("+", "").equalsIgnoreCase("RGB"))
						throw new IOException(file.getName() + ": color model " + value + " is not supported");
					if (key.equals("RANGE"))
						range = parseRange(value, file, lineNumber);
					continue;
				}

				String[] tt = s.split("[\\s]+");
				char c = Character.toUpperCase(tt[0].charAt(0));
				if (tt[0].length() == 1 && (c == 'B' || c == 'F' || c == 'N'))
				{
					if (tt.length < 2 || tt[1].equals("-") || c == 'N')
						continue;
					int[] rgb = new int[1];
					if (tt.length != 2 && tt.length != 4 || !parseColor(tt, 1, tt.length - 1, rgb))
						throw badLine(file, lineNumber);
					if (c == 'B')
						below = rgb[0];
					else
						above = rgb[0];
					continue;
				}

				// z0 color0 z1 color1, where a color is one token or three; a trailing flag
				// (L, U or B) is ignored.
				int n = tt.length;
				if (n % 2 == 1 && tt[n - 1].matches("[LUBlub]"))
					n--;
				int n0 = (n == 8 ? 3 : n == 4 ? 1 : -1);
				if (n == 6)
					n0 = (tt[1].indexOf('/') >= 0 || tt[1].startsWith("#") ? 1 : 3);
				if (n0 < 0)
					throw badLine(file, lineNumber);
				int n1 = n - 2 - n0;
				try
				{
					int[] rgb0 = new int[1], rgb1 = new int[1];
					double z0 = Double.parseDouble(tt[0]);
					double z1 = Double.parseDouble(tt[1 + n0]);
					if (!parseColor(tt, 1, n0, rgb0) || !parseColor(tt, 2 + n0, n1, rgb1) || !(z1 > z0))
						throw badLine(file, lineNumber);
					slices.add(new double[] { z0, z1, rgb0[0], rgb1[0] });
				}
				catch (NumberFormatException exc)
				{
					throw badLine(file, lineNumber);
				}
			}
		}

		if (slices.isEmpty())
			throw new IOException(file.getName() + ": no color slices");

		// One color per slice if every slice is one color and all have the same width.
		double zmin = slices.get(0)[0];
		double zmax = slices.get(slices.size() - 1)[1];
		double width = slices.get(0)[1] - slices.get(0)[0];
		boolean perSlice = true;
		for (double[] sl : slices)
		{
			if (sl[2] != sl[3] || Math.abs((sl[1] - sl[0]) - width) > 1e-6 * width)
				perSlice = false;
		}

		if (perSlice)
		{
			rgb_ = new int[slices.size()];
			for (int i = 0; i < rgb_.length; i++)
				rgb_[i] = (int) slices.get(i)[2];
		}
		else
		{
			rgb_ = new int[SAMPLED_COUNT];
			for (int i = 0; i < SAMPLED_COUNT; i++)
				rgb_[i] = colorAt(slices, zmin + (i + 0.5) * (zmax - zmin) / SAMPLED_COUNT);
		}

		minOutlierRgb_ = (below != null ? below : rgb_[0]);
		maxOutlierRgb_ = (above != null ? above : rgb_[rgb_.length - 1]);

		if (range != null)
		{
			rangeMin_ = range[0];
			rangeMax_ = range[1];
		}
		else if (zmax != 1.0 || (zmin != 0.0 && zmin != -1.0))
		{
			rangeMin_ = zmin;
			rangeMax_ = zmax;
		}
	}


	/** Return the color at z: linear between the colors of the slice holding z (a gap takes the next slice). */
	private static int colorAt(ArrayList<double[]> slices, double z)
	{
		for (double[] sl : slices)
		{
			if (z <= sl[1])
			{
				double f = Math.max(0.0, (z - sl[0]) / (sl[1] - sl[0]));
				int c0 = (int) sl[2], c1 = (int) sl[3];
				int rgb = 0;
				for (int shift = 16; shift >= 0; shift -= 8)
				{
					int a = (c0 >> shift) & 0xff, b = (c1 >> shift) & 0xff;
					rgb |= ((int) Math.round(a + f * (b - a))) << shift;
				}
				return rgb;
			}
		}
		return (int) slices.get(slices.size() - 1)[3];
	}


	/**
	 * Parse the color in the count (1 or 3) tokens from index i into rgb[0]: one token r/g/b,
	 * #rrggbb or a gray level, or three tokens r g b. Return false if it is not a valid color.
	 */
	private static boolean parseColor(String[] tt, int i, int count, int[] rgb)
	{
		try
		{
			String t = tt[i];
			if (count == 3)
				rgb[0] = pack(t, tt[i + 1], tt[i + 2]);
			else if (t.startsWith("#") && t.length() == 7)
				rgb[0] = Integer.parseInt(t.substring(1), 16);
			else if (t.indexOf('/') >= 0)
			{
				String[] p = t.split("/");
				if (p.length != 3)
					return false;
				rgb[0] = pack(p[0], p[1], p[2]);
			}
			else
				rgb[0] = pack(t, t, t);
			return true;
		}
		catch (NumberFormatException exc)
		{
			return false;
		}
	}


	private static int pack(String r, String g, String b)
	{
		return (level(r) << 16) | (level(g) << 8) | level(b);
	}


	private static int level(String s)
	{
		int v = Integer.parseInt(s.trim());
		if (v < 0 || v > 255)
			throw new NumberFormatException("Color level out of range: " + s);
		return v;
	}


	private static double[] parseRange(String value, File file, int lineNumber) throws IOException
	{
		String[] p = value.split("/");
		try
		{
			double lo = Double.parseDouble(p[0].trim());
			double hi = Double.parseDouble(p[1].trim());
			if (hi > lo)
				return new double[] { lo, hi };
		}
		catch (RuntimeException exc)
		{
			// falls through to the error below
		}
		throw badLine(file, lineNumber);
	}


	private static IOException badLine(File file, int lineNumber)
	{
		return new IOException(file.getName() + ": bad line " + lineNumber);
	}
}
