package gov.nasa.giss.map.proj;

/**
 * Base of the conic maps, which show a region whose angular height is a parameter.
 */
public abstract class ConicProjection
extends AbstractProjection
{
	public ConicProjection(String name, int properties, int width, int height, int xmargin,
			int ymargin, double widthFactor, double heightFactor)
	{
		super(name, properties, width, height, xmargin, ymargin, widthFactor, heightFactor);
	}

	/**
	 * Return the parameter that holds the angular height of the region shown.
	 */
	public abstract ProjDoubleParameter getHeightParameter();
}
