package gov.nasa.giss.data.nc.gridder;

/**
 * Geometry helpers for gridders and lon-lat arrays.
 */
public final class NcGridderUtils {

	/**
	 * True if the point (px, py) lies inside or on the quadrilateral whose
	 * corners are given in cyclic order (either direction). Coordinates are
	 * longitudes and latitudes in degrees; the corners and the point are
	 * first brought within 180° of longitude of the first corner, so a
	 * quadrilateral may straddle the dateline. The quadrilateral is taken to
	 * be convex; it may be degenerate (corners repeated).
	 */
	public static boolean isPointInQuadrilateral(double px, double py,
		double x1, double y1, double x2, double y2,
		double x3, double y3, double x4, double y4)
	{
		double[] xs = {x1, unwrap(x2, x1), unwrap(x3, x1), unwrap(x4, x1)};
		double[] ys = {y1, y2, y3, y4};
		double x = unwrap(px, x1);
		boolean hasPos = false;
		boolean hasNeg = false;
		for (int i = 0; i < 4; ++i) {
			int k = (i + 1) % 4;
			double cross = (xs[k] - xs[i]) * (py - ys[i]) - (ys[k] - ys[i]) * (x - xs[i]);
			if (cross > 0) {
				hasPos = true;
			} else if (cross < 0) {
				hasNeg = true;
			}
		}
		if (hasPos && hasNeg) {
			return false;
		}
		// A point beyond a fully degenerate quadrilateral (all corners on one line)
		// gives no sign; it is inside only within the corners' extent.
		if (!hasPos && !hasNeg) {
			return x >= min(xs) && x <= max(xs) && py >= min(ys) && py <= max(ys);
		}
		return true;
	}

	// Shift lon by whole turns to within 180 degrees of ref.
	private static double unwrap(double lon, double ref) {
		return lon - 360.0 * Math.round((lon - ref) / 360.0);
	}

	private static double min(double[] v) {
		return Math.min(Math.min(v[0], v[1]), Math.min(v[2], v[3]));
	}

	private static double max(double[] v) {
		return Math.max(Math.max(v[0], v[1]), Math.max(v[2], v[3]));
	}

	private NcGridderUtils() {}
}
