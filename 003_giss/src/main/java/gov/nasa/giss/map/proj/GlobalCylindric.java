package gov.nasa.giss.map.proj;

import java.awt.Graphics2D;

/**
 * Base of the cylindric world maps: x is linear in longitude and y depends on latitude only, so
 * the outline is a rectangle.
 */
public abstract class GlobalCylindric
extends AbstractProjection
{
	public GlobalCylindric(String name, int properties, int width, int height, int xmargin,
			int ymargin, double widthFactor, double heightFactor)
	{
		super(name, properties, width, height, xmargin, ymargin, widthFactor, heightFactor);
	}

	@Override
	protected void drawBorderLines(Graphics2D g2d)
	{
		ProjectionUtils.drawRectBorder(g2d, outCenterX_ - xmRS_, outCenterY_ - ymRS_, 2.0 * xmRS_,
				2.0 * ymRS_);
	}
}
