package gov.nasa.giss.map.overlay;

import gov.nasa.giss.math.PointLL;

/**
 * A connected line of lon/lat points, one piece of a map outline.
 */
public class OutlineSegment
{
	// Member variables ~~~~~~~~~~~~~~~

	private final PointLL[] points_;


	// Methods ~~~~~~~~~~~~~~~~~~~~~~~~

	/** Construct from the points in drawing order. */
	public OutlineSegment(PointLL[] points)
	{
		points_ = points;
	}


	/** Return the points in drawing order. */
	public PointLL[] getPoints()
	{
		return points_;
	}

}
