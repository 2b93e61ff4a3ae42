package gov.nasa.giss.map.proj;

import java.awt.Graphics2D;

/**
 * Base of the maps that show the globe as two discs side by side: the left one centred on the
 * central meridian, the right one on the meridian opposite.
 */
public abstract class TwoHemisphereGlobularProjection
extends AbstractProjection
{
	/** Pixel columns of the disc centres. */
	protected int leftCenterX_;
	protected int rightCenterX_;

	/**
	 * @param radiusFactor radius of each disc on the unit sphere
	 */
	public TwoHemisphereGlobularProjection(String name, int properties, int width, int height,
			int xmargin, int ymargin, double radiusFactor)
	{
		super(name, properties, width, height, xmargin, ymargin, 2.0 * radiusFactor,
				radiusFactor);
		finishScaling();
	}

	/**
	 * Place the disc centres half the map's width apart, each one disc radius from the middle.
	 */
	@Override
	protected void finishScaling()
	{
		int r = (int)Math.round(ymRS_);
		leftCenterX_ = outCenterX_ - r;
		rightCenterX_ = outCenterX_ + r;
	}

	/**
	 * Set the inverse values of the four pixels symmetric about the left disc's centre, with
	 * longitudes lambdaC_ plus or minus dLambda, and of the four about the right disc's centre,
	 * with longitudes 180 degrees further.
	 */
	protected void setEightPoints(int ix, int iy, double dLambda, double lat)
	{
		int[] offsets = { leftCenterX_ - outCenterX_, rightCenterX_ - outCenterX_ };
		for (int i = 0; i < 2; i++)
		{
			double lon = (i == 0) ? lambdaC_ : lambdaC_ + 180.0;
			int ox = offsets[i];
			setPoint(ox + ix, iy, lon + dLambda, lat);
			setPoint(ox - ix - 1, iy, lon - dLambda, lat);
			setPoint(ox + ix, -iy - 1, lon + dLambda, -lat);
			setPoint(ox - ix - 1, -iy - 1, lon - dLambda, -lat);
		}
	}

	/**
	 * The discs meet at the meridians 90 degrees from the centre.
	 */
	@Override
	protected double[] getCuts()
	{
		return new double[] { -90.0, 90.0 };
	}

	@Override
	protected void drawBorderLines(Graphics2D g2d)
	{
		ProjectionUtils.drawEllipse(g2d, leftCenterX_, outCenterY_, ymRS_, ymRS_);
		ProjectionUtils.drawEllipse(g2d, rightCenterX_, outCenterY_, ymRS_, ymRS_);
	}
}
