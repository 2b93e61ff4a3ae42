/*
 * Projects longitude and latitude to pixels with a pseudocylindric formula and inverts it: y
 * follows the sine of one third of the latitude, and x is longitude times a factor built from the
 * cosine of two thirds of it. The forward method works in unit coordinates, then scales by rS_
 * about the output centre. The inverse undoes those steps and returns null for points off the map.
 * calculateInverseArray fills one quadrant of a lookup table through set4SymmetricPoints, since x
 * is odd in longitude and y is odd in latitude.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

public class Parabolic
extends GlobalPseudocylindric
{
	public static final String PROJECTION_NAME = "Parabolic";
	
	private static final double SQRT_3PI = 3.0699801238394655;

	private static final double SQRT_3OVERPI = 0.9772050238058397;

	/**
	 * HEIGHT_FACTOR is exactly half of WIDTH_FACTOR, so the superclass gets a 2:1 width-to-height
	 * ratio.
	 */
	private static final double WIDTH_FACTOR = SQRT_3PI;

	private static final double HEIGHT_FACTOR = 0.5*SQRT_3PI;
		
	
	public Parabolic(int width, int height) {
		this(width, height, 0, 0);
	}
	
	public Parabolic(Dimension size, Dimension margin) {
		this(size.width, size.height, margin.width, margin.height);		
	}

	public Parabolic(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, width, height, xmargin, ymargin,
				WIDTH_FACTOR, HEIGHT_FACTOR);
	}
	
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		// Out-of-range latitude throws instead of being clamped.
		if (Math.abs(lat) > 90)
		   throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		
		double phiRadOver3 = Math.toRadians(lat)/3;
		// Worked values: at the equator the factor 2*cos(0) - 1 is 1, so x = SQRT_3OVERPI*lambda;
		// at a pole phi/3 is 30 degrees, cos(60 degrees) is 0.5 and the factor is 0, so both poles
		// collapse to a single point on the central meridian.
		double x = SQRT_3OVERPI*lonToLambdaRad(lon)*(2*Math.cos(2*phiRadOver3) - 1);
		double y = SQRT_3PI*Math.sin(phiRadOver3);
	
		x = outCenterX_ + x*rS_;
		// Screen y grows downward, so the unit y is subtracted from the centre.
		y = outCenterY_ - y*rS_;
	
		return new Point2D.Double(x, y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		
		// Rejects points outside the box bounded by dxMax_ and dyMax_ before any trigonometry
		// runs.
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
			return null;
		
		double invRSSqrt3Pi = 1./(rS_*SQRT_3PI);
		// Inverts y = SQRT_3PI*sin(phi/3) in unit coordinates.
		double phiRad = 3*Math.asin(y*invRSSqrt3Pi);
		// Rows inside the box but beyond a pole are rejected here.
		if (Math.abs(phiRad) > M_PI_2)
			return null;
		
		double rSSqrt3OverPi = rS_*SQRT_3OVERPI;
		double divisor = rSSqrt3OverPi*(2*Math.cos(2*phiRad/3) - 1);
		double lambdaRad = x/divisor;
		// Box corners outside the curved edge give |lambda| beyond pi and are rejected.
		if (Math.abs(lambdaRad) > M_PI)
			return null;
		
		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);
		// The central longitude lambdaC_ is added back, so the result is an absolute longitude.
		return new PointLL(lambdaC_ + lambda, phi);
	}

	@Override
	protected void calculateInverseArray()
	{
		double rSSqrt3OverPi = rS_*SQRT_3OVERPI;
		double invRSSqrt3Pi = 1./(rS_*SQRT_3PI);
		
		synchronized (this)
		{
			// Rows are pixel centres (iy + 0.5) walked outward from the equator, so the first row
			// past 90 degrees ends the loop.
			for (int iy = 0; iy < dyMax_; iy++)
			{
				double y = iy + 0.5;
				double phiRad = 3*Math.asin(y*invRSSqrt3Pi);
				double phi = Math.toDegrees(phiRad);
				if (phi > 90)
					break;
				
				// The x scale for this row is computed once and reused for every column.
				double xFactor = 1.0/(rSSqrt3OverPi*(2*Math.cos(2*phiRad/3) - 1));
				for (int ix = 0; ix < dxMax_; ix++)
				{
					double x = ix + 0.5;
					double lambdaRad = x*xFactor;

					// lambda only grows with ix, so every later column in the row is also skipped.
					if (lambdaRad > M_PI)
						continue;

					set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi);
				}
			}	
		}
	}
}
