package gov.nasa.giss.math;

/**
 * A point on the globe given by its longitude and latitude in degrees.
 */
public class PointLL
{
	private final double lon_;
	private final double lat_;


	public PointLL(double lon, double lat)
	{
		lon_ = lon;
		lat_ = lat;
	}


	/** Return the longitude in degrees. */
	public double getLon() { return lon_; }


	/** Return the latitude in degrees. */
	public double getLat() { return lat_; }


	public String toString() { return "(" + lon_ + ", " + lat_ + ")"; }
}
