package gov.nasa.giss.map;

/**
 * Longitude helpers shared by the map projections and overlays.
 */
public final class MapUtils
{
	private MapUtils()
	{}

	/**
	 * Return the longitude brought into the range [-180, 180).
	 */
	public static double normalizeMP180(double lon)
	{
		return normalize360(lon + 180.0) - 180.0;
	}

	/**
	 * Return the longitude brought into the range [0, 360).
	 */
	public static double normalize360(double lon)
	{
		double x = lon % 360.0;
		if (x < 0.0)
			x += 360.0;
		// A tiny negative remainder can round up to exactly 360.
		if (x >= 360.0)
			x -= 360.0;
		return x;
	}
}
