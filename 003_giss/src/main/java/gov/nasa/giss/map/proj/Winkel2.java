/*
 * Forward map: y = phi, and x = lambda times the average of COS_PHI1 and a term that falls to zero
 * at the poles. Because y depends only on phi, the inverse is closed-form: phi comes straight from
 * y, and lambda comes from x divided by the same factor. calculateInverseArray fills one quadrant
 * of pixels row by row and mirrors it.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Implements the Winkel II projection.
 */
public class Winkel2 extends GlobalPseudocylindric {

	public static final String PROJECTION_NAME = "Winkel II";

	private static final double COS_PHI1 = 2.0 / Math.PI; // Central parallel is arccos(2/pi).
	/**
	 * At phi = 0, phiTerm = 2/pi + 1, so lambda = pi gives x = pi*(2/pi + 1)/2 = 1 + pi/2. That
	 * equator end sets the width factor, while the pole at y = pi/2 sets the height factor.
	 */
	private static final double WIDTH_FACTOR = Math.PI / 2.0 + 1.0;
	private static final double HEIGHT_FACTOR = Math.PI / 2.0;

	private static final double FOUR_OVER_PI2 = 0.4052847345693511;

	public Winkel2(int width, int height) {
		this(width,height,0,0);
	}

	public Winkel2(Dimension size, Dimension margin) {
		this(size.width, size.height,
		     margin.width, margin.height);
	}

	public Winkel2(int width, int height, int xmargin, int ymargin) {
		super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, width, height,
		      xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
	}

	/**
	 * Transforms the given longitude/latitude to the plane, <em>without
	 * regard to the edges of the projection</em>.
	 * @param lon in degrees in the range [-360, 360].
	 * @param lat in degrees in the range [-90, 90].
	 * @return Point2D.Double containing the result. Never returns null.
	 */
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		if (Math.abs(lat) > 90)
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");

		double phiRad = Math.toRadians(lat);
		double lambdaRad = lonToLambdaRad(lon);
		// At the pole the square root is sqrt(1 - (pi²/4)(4/pi²)) = 0. phiTerm then drops to 2/pi,
		// so the pole is a line spanning x = ±1.
		double phiTerm = COS_PHI1 + Math.sqrt(1.0 - phiRad*phiRad * FOUR_OVER_PI2);
		double xfactor = 0.5 * phiTerm;
		double x = lambdaRad * xfactor;
		double y = phiRad;

		// Scale from the unit sphere to the plane.
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;

		return new Point2D.Double(x, y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		// Points outside the rectangle spanned by dxMax_ and dyMax_ are rejected before inverting.
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
			return null;
		}

		double phiRad = y * invRS_;
	        if (Math.abs(phiRad) > Math.PI / 2.0) {
			return null;
	        }
		double phiTerm = COS_PHI1 + Math.sqrt(1.0 - phiRad*phiRad * FOUR_OVER_PI2);
		// This is the reciprocal of the forward xfactor, with the 1/rS scaling folded in.
		double xfactor = 2.0 * invRS_ / phiTerm;
		double lambdaRad = x * xfactor;
	        // A lambda beyond ±pi is outside the curved side edge, even inside the bounding box.
	        if (Math.abs(lambdaRad) > Math.PI) {
			return null;
		}

		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);
		return new PointLL(lambdaC_ + lambda, phi);
	}

	@Override
	protected void calculateInverseArray() {
        // Locks on the instance while filling from pixel centres. phi, and so xFactor, are fixed
        // per row, and lambda grows with ix, so the first pixel past pi ends the row.
        synchronized(this) {
			// Fill one quadrant; set4SymmetricPoints mirrors it into the others
			double x, y, phi, phiRad, phiTerm, xFactor, lambdaRad, lambda;
			double twoOverRS = 2.0 * invRS_;
			for (int iy = 0; iy < dyMax_; iy++) {
				// bottom of pixel
				y = iy + 0.5;
				phiRad = y * invRS_;
				if (phiRad > Math.PI / 2.0)
					break;
				phi = Math.toDegrees(phiRad);
				phiTerm = COS_PHI1 + Math.sqrt(1.0 - phiRad*phiRad * FOUR_OVER_PI2);
				xFactor = twoOverRS / phiTerm;
				for (int ix = 0; ix < dxMax_; ix++) {
					// left side of pixel
					x = ix + 0.5;
					lambdaRad = x * xFactor;
					if (lambdaRad > Math.PI) {
						break;
					}
					lambda = Math.toDegrees(lambdaRad);
					set4SymmetricPoints(ix, iy, lambda, phi);
				}
			}
		}
	}

}
