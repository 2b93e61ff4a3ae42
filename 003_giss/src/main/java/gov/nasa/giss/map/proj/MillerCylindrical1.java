/*
 * A cylindrical projection: x is the longitude offset in radians and y = 1.25·ln(tan(pi/4 +
 * 0.4·phi)), both scaled by the inherited rS_ about outCenterX_/outCenterY_. transformXY2LL undoes
 * y with atan(exp(...)) using invNRS_, which finishScaling derives from invRS_.
 * calculateInverseArray fills one quadrant and mirrors it with set4SymmetricPoints.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

public class MillerCylindrical1 extends GlobalCylindric
{
	public static final String PROJECTION_NAME = "Miller Cylindrical I";

	private static final double  CONST_N = 1.25;
	private static final double  CONST_M = 1.25;
	private static final double INV_N = 1.0 / CONST_N;
	
	private static final double TWO_M = 2 * CONST_M;
	private static final double INV_2M = 1.0 / TWO_M;

	private static final double WIDTH_FACTOR = Math.PI;  // 3.14159265358979
	private static final double HEIGHT_FACTOR =
		CONST_N * Math.log( Math.tan(1.413716694115407) );

	/**
	 * Once scaled, invNRS_ holds 1/(CONST_N·rS_); finishScaling replaces the initializer value.
	 */
	private double invNRS_ = INV_N;  // = 0.8 * invRS_ after scaling

	public MillerCylindrical1(final int width, final int height)
	{
		this(width, height, 0, 0);
	}

	public MillerCylindrical1(final Dimension size, final Dimension margin)
	{
		this(size.width, size.height, margin.width, margin.height);
	}

	public MillerCylindrical1(final int width, final int height,
				final int xmargin, final int ymargin)
	{
		super(PROJECTION_NAME, ProjProperties.CYLINDRIC, width, height, xmargin, ymargin,
					WIDTH_FACTOR, HEIGHT_FACTOR);
		// Field initializers such as invNRS_ = INV_N run only after the superclass constructor
		// returns, so invNRS_ must be set again here.
		finishScaling();
	}

	@Override
	protected void finishScaling()
	{
		invNRS_ = INV_N * invRS_;
	}
	
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(final double lon, final double lat) {
		if (Math.abs(lat) > 90.0) {
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		}

		double x = lonToLambdaRad(lon);
		// Example: latitude 45 gives tan(pi/4 + pi/10) = tan(1.0996) ≈ 1.9626, ln ≈ 0.6743, so y ≈
		// 0.8429 before scaling.
		double y = CONST_M * Math.log( Math.tan(0.25*Math.PI + 0.4*Math.toRadians(lat)) );

		// Scale and translate
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;

		return new Point2D.Double(x,y);
	}

	@Override
	public PointLL transformXY2LL(final double xx, final double yy)
	{
		final double x = xx - outCenterX_;
		final double y = outCenterY_ - yy;

		if (Math.abs(x) > dxMax_  ||  Math.abs(y) > dyMax_)
		{
			return null;
		}

		// Reversing that example, y = 0.8429·rS_ gives exp(0.6743) ≈ 1.9626; atan ≈ 1.0996, minus
		// pi/4 is 0.3142, and times 2.5 is pi/4, that is 45 degrees.
		final double phiRad = TWO_M * (Math.atan( Math.exp(y*invNRS_) ) - 0.25*Math.PI);
		if (Math.abs(phiRad) > (Math.PI/2.0)) {
			return null;
		}

		final double lambdaRad = x*invRS_;
		if (Math.abs(lambdaRad) > Math.PI) {
			return null;
		}

		final double phi = Math.toDegrees(phiRad);
		final double lambda = Math.toDegrees(lambdaRad);
		return new PointLL(lambdaC_ + lambda, phi);
	}

	@Override
	protected void calculateInverseArray() {
		synchronized(this)
		{
			// Fill the inverse array with x values going in positive x direction
			for(int iy = 0; iy<dyMax_; iy++) {
				// Only the first quadrant is computed, each cell at its centre. Because x and y
				// are independent, phi is fixed per row and lambda per column.
				double y = iy+0.5;
				double phiRad = TWO_M * (Math.atan( Math.exp(y*invNRS_) ) - 0.25*Math.PI);
				// Rows run outward from the equator, so the first row past the pole ends the fill.
				if (phiRad > (Math.PI/2.0)) {
					break;
				}

				double phi = Math.toDegrees(phiRad);
				for (int ix = 0; ix < dxMax_; ix++)
				{
					double x = ix+0.5;
					double lambdaRad = x*invRS_;
					if (lambdaRad > Math.PI) {
						break;
					}
					double lon = Math.toDegrees(lambdaRad);
					set4SymmetricPoints(ix, iy, lon, phi);
				}
			}
		}
	}

}
