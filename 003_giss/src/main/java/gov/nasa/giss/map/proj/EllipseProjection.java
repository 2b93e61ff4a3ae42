package gov.nasa.giss.map.proj;

import java.awt.Graphics2D;

/**
 * Base of the maps whose outline is an ellipse with the half axes of the map.
 */
public abstract class EllipseProjection
extends AbstractProjection
{
	public EllipseProjection(String name, int properties, int width, int height, int xmargin,
			int ymargin, double widthFactor, double heightFactor)
	{
		super(name, properties, width, height, xmargin, ymargin, widthFactor, heightFactor);
	}

	/**
	 * Make the width and height factors both the given one, for a circular outline.
	 */
	protected void setSizeFactor(double factor)
	{
		setSizeFactors(factor, factor);
	}

	@Override
	protected void drawBorderLines(Graphics2D g2d)
	{
		ProjectionUtils.drawEllipse(g2d, outCenterX_, outCenterY_, xmRS_, ymRS_);
	}
}
