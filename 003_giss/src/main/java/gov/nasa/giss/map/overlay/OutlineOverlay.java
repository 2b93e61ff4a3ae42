/*
 * Reads a map outline from a plain text file in GMT's multisegment form: one "lon lat" pair in
 * degrees per line, a line starting with ">" begins a new segment, and lines starting with "#"
 * and blank lines are skipped. All segments go into one OutlineArea, whose bounds, like the
 * overlay's, are the extent of the points.
 */
package gov.nasa.giss.map.overlay;

import gov.nasa.giss.math.PointLL;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Map overlay made of lines (such as coastlines) given by lon/lat points.
 */
public class OutlineOverlay extends MapOverlay
{
	// Member variables ~~~~~~~~~~~~~~~

	private final OutlineArea area_ = new OutlineArea();


	// Methods ~~~~~~~~~~~~~~~~~~~~~~

	/** Read the outline in a file. Throw exception for a file with no points or a bad line. */
	public OutlineOverlay(File file) throws IOException
	{
		setIdentifier(file.getPath());

		double west = 180.0, east = -180.0, north = -90.0, south = 90.0;
		ArrayList<PointLL> points = new ArrayList<PointLL>();
		int lineNumber = 0;

		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				lineNumber++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;

				if (line.startsWith(">"))
				{
					addSegment(points);
					points = new ArrayList<PointLL>();
					continue;
				}

				String[] tokens = line.split("[\\s,]+");
				double lon, lat;
				try
				{
					lon = Double.parseDouble(tokens[0]);
					lat = Double.parseDouble(tokens[1]);
				}
				catch (RuntimeException exc)
				{
					throw new IOException("Bad lon/lat at line " + lineNumber + " of " + getName());
				}

				points.add(new PointLL(lon, lat));
				west = Math.min(west, lon);
				east = Math.max(east, lon);
				south = Math.min(south, lat);
				north = Math.max(north, lat);
			}
		}
		addSegment(points);

		if (area_.size() == 0)
			throw new IOException("No outline points in " + getName());

		area_.setBounds(west, north, east, south);
		setBounds(west, north, east, south);
	}


	/** Add the points read so far as a segment, if there are at least two. */
	private void addSegment(ArrayList<PointLL> points)
	{
		if (points.size() > 1)
			area_.addSegment(new OutlineSegment(points.toArray(new PointLL[points.size()])));
	}


	/** Return the area holding the outline's segments. */
	public OutlineArea getArea()
	{
		return area_;
	}

}
