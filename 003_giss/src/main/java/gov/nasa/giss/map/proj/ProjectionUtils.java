package gov.nasa.giss.map.proj;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * Drawing helpers for the outlines of the projections.
 */
public final class ProjectionUtils
{
	private ProjectionUtils()
	{}

	/**
	 * Draw an ellipse given its centre and its half axes.
	 */
	public static void drawEllipse(Graphics2D g2d, double cx, double cy, double rx, double ry)
	{
		g2d.draw(new Ellipse2D.Double(cx - rx, cy - ry, 2.0 * rx, 2.0 * ry));
	}

	/**
	 * Draw a rectangle given its top left corner, width and height.
	 */
	public static void drawRect(Graphics2D g2d, double x, double y, double w, double h)
	{
		g2d.draw(new Rectangle2D.Double(x, y, w, h));
	}

	/**
	 * Draw a rectangular map border with square corners.
	 */
	public static void drawRectBorder(Graphics2D g2d, double x, double y, double w, double h)
	{
		Stroke oldstroke = g2d.getStroke();
		g2d.setStroke(getSquareMiterStroke(oldstroke));
		drawRect(g2d, x, y, w, h);
		g2d.setStroke(oldstroke);
	}

	/**
	 * Return the stroke with square caps and mitred joins, or the stroke itself if it is not a
	 * BasicStroke.
	 */
	public static Stroke getSquareMiterStroke(Stroke stroke)
	{
		return derive(stroke, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
	}

	/**
	 * Return the stroke with butt caps and round joins, or the stroke itself if it is not a
	 * BasicStroke.
	 */
	public static Stroke getButtRoundStroke(Stroke stroke)
	{
		return derive(stroke, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
	}

	private static Stroke derive(Stroke stroke, int cap, int join)
	{
		if (!(stroke instanceof BasicStroke))
			return stroke;
		BasicStroke bs = (BasicStroke)stroke;
		return new BasicStroke(bs.getLineWidth(), cap, join, Math.max(1f, bs.getMiterLimit()),
				bs.getDashArray(), bs.getDashPhase());
	}
}
