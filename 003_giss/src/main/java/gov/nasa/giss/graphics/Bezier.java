package gov.nasa.giss.graphics;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * A smooth curve through a sequence of points, drawn as cubic Bezier segments whose control points
 * follow the neighbouring points (Catmull-Rom tangents). The points end at the first null entry.
 */
public class Bezier
{
	private final Path2D.Double path_;

	/**
	 * @param closed whether the curve returns smoothly to its first point
	 * @param points points the curve passes through, in order
	 */
	public Bezier(boolean closed, Point2D.Double[] points)
	{
		int n = 0;
		while (n < points.length && points[n] != null)
			n++;
		path_ = makePath(closed, points, n);
	}

	/**
	 * @param closed whether the curve returns smoothly to its first point
	 * @param points points the curve passes through, in order
	 */
	public Bezier(boolean closed, List<Point2D.Double> points)
	{
		this(closed, points.toArray(new Point2D.Double[0]));
	}

	/**
	 * Stroke the curve with the current paint and stroke.
	 */
	public void draw(Graphics2D g2d)
	{
		if (path_ != null)
			g2d.draw(path_);
	}

	/**
	 * Fill the area the curve encloses, closed by a straight line back to its first point, with
	 * the current paint.
	 */
	public void fill(Graphics2D g2d)
	{
		if (path_ != null)
			g2d.fill(path_);
	}

	private static Path2D.Double makePath(boolean closed, Point2D.Double[] p, int n)
	{
		if (n < 2)
			return null;

		Path2D.Double path = new Path2D.Double();
		path.moveTo(p[0].x, p[0].y);
		int segments = closed ? n : n - 1;
		for (int i = 0; i < segments; i++)
		{
			Point2D.Double p1 = p[i];
			Point2D.Double p2 = p[(i + 1) % n];
			Point2D.Double p0 = (i > 0 || closed) ? p[(i - 1 + n) % n] : p1;
			Point2D.Double p3 = (i + 2 < n || closed) ? p[(i + 2) % n] : p2;
			path.curveTo(p1.x + (p2.x - p0.x) / 6.0, p1.y + (p2.y - p0.y) / 6.0,
					p2.x - (p3.x - p1.x) / 6.0, p2.y - (p3.y - p1.y) / 6.0,
					p2.x, p2.y);
		}
		if (closed)
			path.closePath();
		return path;
	}
}
