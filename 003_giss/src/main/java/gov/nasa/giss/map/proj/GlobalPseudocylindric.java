package gov.nasa.giss.map.proj;

/**
 * Base of the pseudocylindric world maps: parallels are straight lines and the outline is the two edge meridians with the pole lines.
 */
public abstract class GlobalPseudocylindric
extends AbstractProjection
{
	public GlobalPseudocylindric(String name, int properties, int width, int height, int xmargin, int ymargin,
			double widthFactor, double heightFactor)
	{
		super(name, properties, width, height, xmargin, ymargin, widthFactor, heightFactor);
	}
}
