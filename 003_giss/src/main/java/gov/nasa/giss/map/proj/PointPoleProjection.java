package gov.nasa.giss.map.proj;

import java.awt.Graphics2D;

/**
 * Base of the world maps, symmetric about the central meridian and the equator, whose poles are
 * points: the outline is the two edge meridians alone.
 */
public abstract class PointPoleProjection
extends QuadSymmetricProjection
{
	public PointPoleProjection(String name, int properties, int width, int height, int xmargin,
			int ymargin, double widthFactor, double heightFactor)
	{
		super(name, properties, width, height, xmargin, ymargin, widthFactor, heightFactor);
	}

	@Override
	protected void drawBorderLines(Graphics2D g2d)
	{
		drawLLCurve(g2d, lambdaC_ - 179.99999, -90.0, lambdaC_ - 179.99999, 90.0);
		drawLLCurve(g2d, lambdaC_ + 179.99999, -90.0, lambdaC_ + 179.99999, 90.0);
	}
}
