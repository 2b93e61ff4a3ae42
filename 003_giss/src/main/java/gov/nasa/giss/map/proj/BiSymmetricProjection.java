package gov.nasa.giss.map.proj;

/**
 * Base of the maps that are symmetric about the central meridian only.
 */
public abstract class BiSymmetricProjection
extends AbstractProjection
{
	public BiSymmetricProjection(String name, int properties, int width, int height, int xmargin, int ymargin,
			double widthFactor, double heightFactor)
	{
		super(name, properties, width, height, xmargin, ymargin, widthFactor, heightFactor);
	}
}
