package gov.nasa.giss.map;

/**
 * The longitude/latitude edges of a region in degrees, given in the order west, north, east, south.
 */
public class LonLatBounds
{
	public static final LonLatBounds ENTIRE_GLOBE = new LonLatBounds(-180.0, 90.0, 180.0, -90.0);

	private final double west_;
	private final double north_;
	private final double east_;
	private final double south_;


	public LonLatBounds(double west, double north, double east, double south)
	{
		west_ = west;
		north_ = north;
		east_ = east;
		south_ = south;
	}


	public double getWest() { return west_; }

	public double getNorth() { return north_; }

	public double getEast() { return east_; }

	public double getSouth() { return south_; }


	public String toString() { return "[" + west_ + ", " + north_ + ", " + east_ + ", " + south_ + "]"; }
}
