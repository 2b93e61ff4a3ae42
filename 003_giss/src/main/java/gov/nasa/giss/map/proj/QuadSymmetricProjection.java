package gov.nasa.giss.map.proj;

/**
 * Base of the world maps that are symmetric about both the central meridian and the equator.
 */
public abstract class QuadSymmetricProjection
extends AbstractProjection
{
	public QuadSymmetricProjection(String name, int properties, int width, int height, int xmargin, int ymargin,
			double widthFactor, double heightFactor)
	{
		super(name, properties, width, height, xmargin, ymargin, widthFactor, heightFactor);
	}
}
