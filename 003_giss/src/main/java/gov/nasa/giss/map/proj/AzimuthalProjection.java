package gov.nasa.giss.map.proj;

/**
 * Base of the azimuthal maps, which may show a disc whose angular radius is a parameter.
 */
public abstract class AzimuthalProjection
extends AbstractProjection
{
	public AzimuthalProjection(String name, int properties, int width, int height, int xmargin,
			int ymargin, double widthFactor, double heightFactor)
	{
		super(name, properties, width, height, xmargin, ymargin, widthFactor, heightFactor);
	}

	/**
	 * Return the parameter that holds the angular radius of the disc shown, or null if the map
	 * always shows the same extent.
	 */
	public abstract ProjDoubleParameter getEdgeRadiusParameter();
}
