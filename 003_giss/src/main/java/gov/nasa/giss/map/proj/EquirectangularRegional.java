/*
 * Plate carrée map of a region centred on the map's centre. Parameters 0 and 1 give the width and
 * the height of the region in degrees; the scale fits the region to the view.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

public class EquirectangularRegional
extends AbstractProjection
{
	public static final String PROJECTION_NAME = "Equirectangular Regional";

	/**
	 * The width cannot be zero, since its minimum is exclusive, so the half width given to
	 * setSizeFactors is never zero. The default of 360 spans the whole globe.
	 */
	private final ProjDoubleParameter widthParam_ = new ProjDoubleParameter(
			"Width of the region in degrees of longitude", "Width", "\u00B0", 360.0, 0.0, 360.0,
			false, true);
	private final ProjDoubleParameter heightParam_ = new ProjDoubleParameter(
			"Height of the region in degrees of latitude", "Height", "\u00B0", 180.0, 0.0, 180.0,
			false, true);

	public EquirectangularRegional(int width, int height, int xmargin, int ymargin)
	{
		// The factors PI and PI/2 are the ones prepareScaling derives from the defaults:
		// toRadians(0.5 * 360) = PI and toRadians(0.5 * 180) = PI/2.
		super(PROJECTION_NAME, ProjProperties.CYLINDRIC, width, height, xmargin, ymargin,
				Math.PI, 0.5 * Math.PI);
		addParameter(widthParam_);
		addParameter(heightParam_);
		autoscale();
	}

	@Override
	public void parameterChanged(ProjParameterEvent e)
	{
		super.parameterChanged(e);
		// A new width or height changes the region, so the map is scaled again to fit the view.
		autoscale();
	}

	@Override
	protected void prepareScaling()
	{
		// Half extents in radians, for example a width of 60 gives toRadians(30) ≈ 0.5236.
		setSizeFactors(Math.toRadians(0.5 * widthParam_.getValue()),
				Math.toRadians(0.5 * heightParam_.getValue()));
	}

	@Override
	public LonLatBounds getBounds()
	{
		double w = 0.5 * widthParam_.getValue();
		double h = 0.5 * heightParam_.getValue();
		// Latitude edges are clamped to the poles and longitude edges are not wrapped: a centre
		// latitude of 70 with a height of 60 gives edges at min(90, 100) = 90 and 40.
		return new LonLatBounds(lambdaC_ - w, Math.min(90.0, phiC_ + h), lambdaC_ + w,
				Math.max(-90.0, phiC_ - h));
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
			throws IllegalArgumentException
	{
		if (Math.abs(lat) > 90.0)
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		double x = lonToLambdaRad(lon);
		// Both axes use the same scale rS_, so a degree has the same length in x and y. Screen y
		// grows downward, so y is subtracted from the centre.
		double y = Math.toRadians(lat) - phiCRad_;
		return new Point2D.Double(outCenterX_ + x * rS_, outCenterY_ - y * rS_);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		// Pixels outside the half extents of the region map to no point.
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
			return null;
		double lambda = Math.toDegrees(x * invRS_);
		double phi = phiC_ + Math.toDegrees(y * invRS_);
		// The offsets may not pass 180 degrees of longitude or the poles. The longitude returned
		// is lambdaC_ plus the offset and is not normalized.
		if (Math.abs(lambda) > 180.0 || Math.abs(phi) > 90.0)
			return null;
		return new PointLL(lambdaC_ + lambda, phi);
	}

	@Override
	protected void calculateInverseArray()
	{
		synchronized (this)
		{
			for (int iy = -dyMax_; iy < dyMax_; iy++)
			{
				// Each pixel is sampled at its centre (iy + 0.5). Rows from -dyMax_ to dyMax_ - 1
				// cover 2 * dyMax_ rows, and a row whose centre lies past a pole is skipped.
				double phi = phiC_ + Math.toDegrees((iy + 0.5) * invRS_);
				if (Math.abs(phi) > 90.0)
					continue;
				for (int ix = -dxMax_; ix < dxMax_; ix++)
				{
					double lambda = Math.toDegrees((ix + 0.5) * invRS_);
					if (Math.abs(lambda) > 180.0)
						continue;
					setPoint(ix, iy, lambdaC_ + lambda, phi);
				}
			}
		}
	}
}
