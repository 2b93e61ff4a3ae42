package gov.nasa.giss.graphics;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Drawing helpers that take double coordinates.
 */
public final class GraphicUtils
{
	private GraphicUtils()
	{}

	/**
	 * Draw a straight line between two points.
	 */
	public static void drawLine(Graphics2D g2d, double x1, double y1, double x2, double y2)
	{
		g2d.draw(new Line2D.Double(x1, y1, x2, y2));
	}

	/**
	 * Draw a straight line between two points.
	 */
	public static void drawLine(Graphics2D g2d, Point2D p1, Point2D p2)
	{
		g2d.draw(new Line2D.Double(p1, p2));
	}

	/**
	 * Draw the circular arc that starts at the first point, passes through the second and ends at
	 * the third. Points in a straight line give a straight line from the first to the third.
	 */
	public static void drawCircularArc(Graphics2D g2d, double x1, double y1, double x2, double y2,
			double x3, double y3)
	{
		// Centre of the circle through the three points.
		double d = 2.0 * (x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2));
		double s1 = x1 * x1 + y1 * y1;
		double s2 = x2 * x2 + y2 * y2;
		double s3 = x3 * x3 + y3 * y3;
		double cx = (s1 * (y2 - y3) + s2 * (y3 - y1) + s3 * (y1 - y2)) / d;
		double cy = (s1 * (x3 - x2) + s2 * (x1 - x3) + s3 * (x2 - x1)) / d;
		double r = Math.hypot(x1 - cx, y1 - cy);
		if (d == 0.0 || Double.isNaN(r) || Double.isInfinite(r) || r > 1.0e6)
		{
			drawLine(g2d, x1, y1, x3, y3);
			return;
		}

		// Arc2D angles are in degrees, counter-clockwise with y pointing up.
		double a1 = Math.toDegrees(Math.atan2(cy - y1, x1 - cx));
		double a2 = Math.toDegrees(Math.atan2(cy - y2, x2 - cx));
		double a3 = Math.toDegrees(Math.atan2(cy - y3, x3 - cx));
		double extent = normalize(a3 - a1);
		// The arc must pass the middle point; otherwise go the other way round.
		if (normalize(a2 - a1) > extent)
			extent -= 360.0;
		g2d.draw(new Arc2D.Double(cx - r, cy - r, 2.0 * r, 2.0 * r, a1, extent, Arc2D.OPEN));
	}

	/**
	 * Draw the circular arc that starts at the first point, passes through the second and ends at
	 * the third.
	 */
	public static void drawCircularArc(Graphics2D g2d, Point2D.Double p1, Point2D.Double p2,
			Point2D.Double p3)
	{
		drawCircularArc(g2d, p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
	}

	/** Angle brought into [0, 360). */
	private static double normalize(double a)
	{
		double x = a % 360.0;
		return (x < 0.0) ? x + 360.0 : x;
	}

	/**
	 * A dashed stroke with butt caps and miter joins.
	 *
	 * @param hundredths line width in hundredths of a pixel (100 is one pixel)
	 * @param dash the dash pattern
	 */
	public static BasicStroke buttMiterStroke(int hundredths, float[] dash)
	{
		return new BasicStroke(hundredths / 100f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
				10f, dash, 0f);
	}

	/**
	 * A copy of the graphics context with antialiasing on for shapes and text. The caller
	 * disposes of it.
	 */
	public static Graphics2D createAntialiasedGfx(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		return g2d;
	}

	/**
	 * Outline a rectangle; unlike Graphics.drawRect the outline covers exactly width by height
	 * pixels.
	 */
	public static void drawRect(Graphics2D g2d, int x, int y, int width, int height)
	{
		g2d.draw(new Rectangle2D.Double(x + 0.5, y + 0.5, width - 1, height - 1));
	}

	/** Fill a rectangle whose corner lies at double coordinates. */
	public static void fillRect(Graphics2D g2d, double x, double y, int width, int height)
	{
		g2d.fill(new Rectangle2D.Double(x, y, width, height));
	}

	/** Fill a rectangle. */
	public static void fillRect(Graphics2D g2d, int x, int y, int width, int height)
	{
		g2d.fillRect(x, y, width, height);
	}
}
