/*
 * Plate carrée world map: x is the longitude and y the latitude, both in radians at the scale.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

public class Equirectangular
extends GlobalCylindric
{
	public static final String PROJECTION_NAME = "Equirectangular";

	/**
	 * The factors are the map's half extents in radians: π on each side of the centre is 180° of
	 * longitude, and π/2 above and below is 90° of latitude.
	 */
	private static final double WIDTH_FACTOR = Math.PI;
	private static final double HEIGHT_FACTOR = 0.5 * Math.PI;

	public Equirectangular(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, ProjProperties.CYLINDRIC, width, height, xmargin, ymargin,
				WIDTH_FACTOR, HEIGHT_FACTOR);
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
			throws IllegalArgumentException
	{
		// Only latitude is checked here; longitude is passed on to lonToLambdaRad unchecked.
		if (Math.abs(lat) > 90.0)
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		double x = lonToLambdaRad(lon);
		double y = Math.toRadians(lat);
		// Screen y grows downward, so latitude is subtracted: at lat 45 the point lies rS_·π/4
		// pixels above the centre.
		return new Point2D.Double(outCenterX_ + x * rS_, outCenterY_ - y * rS_);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_ || Math.abs(y * invRS_) > Math.PI / 2.0)
			return null;
		// Adding lambdaC_ turns the offset from the centre back into a longitude.
		return new PointLL(lambdaC_ + Math.toDegrees(x * invRS_), Math.toDegrees(y * invRS_));
	}

	@Override
	protected void calculateInverseArray()
	{
		synchronized (this)
		{
			for (int iy = 0; iy < dyMax_; iy++)
			{
				// Pixel centres (+0.5) in one quadrant only are handed to set4SymmetricPoints;
				// since phi only grows, rows stop at the first past 90°.
				double phi = Math.toDegrees((iy + 0.5) * invRS_);
				if (phi > 90.0)
					break;
				for (int ix = 0; ix < dxMax_; ix++)
				{
					double lambda = Math.toDegrees((ix + 0.5) * invRS_);
					if (lambda > 180.0)
						break;
					set4SymmetricPoints(ix, iy, lambda, phi);
				}
			}
		}
	}
}
