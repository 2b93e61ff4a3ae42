package gov.nasa.giss.math;

import java.awt.geom.Point2D;

/**
 * Plane geometry of circles.
 */
public final class Circles
{
	private Circles()
	{}

	/**
	 * Return the two points where two circles cross, or null when they do not meet (apart, one
	 * inside the other, or concentric).
	 */
	public static Point2D.Double[] getIntersectionPoints(double x1, double y1, double r1,
			double x2, double y2, double r2)
	{
		double dx = x2 - x1;
		double dy = y2 - y1;
		double d = Math.sqrt(dx * dx + dy * dy);
		// Circles that touch, to rounding, meet in one point given twice.
		double eps = 1.0e-9 * (Math.abs(r1) + Math.abs(r2));
		if (d == 0.0 || d > Math.abs(r1) + Math.abs(r2) + eps
				|| d < Math.abs(Math.abs(r1) - Math.abs(r2)) - eps)
			return null;

		// Distance from the first centre to the chord, along the line of centres, and half the
		// chord.
		double a = (r1 * r1 - r2 * r2 + d * d) / (2.0 * d);
		double h = Math.sqrt(Math.max(0.0, r1 * r1 - a * a));
		double xm = x1 + a * dx / d;
		double ym = y1 + a * dy / d;
		return new Point2D.Double[] {
			new Point2D.Double(xm + h * dy / d, ym - h * dx / d),
			new Point2D.Double(xm - h * dy / d, ym + h * dx / d)
		};
	}
}
