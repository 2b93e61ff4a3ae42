/*
 * Maps longitude and latitude to pixel positions and back for the Canters W17 pseudocylindric
 * layout. The forward transform scales longitude by one even polynomial in latitude and scales
 * latitude by an odd one, then offsets from the output center by rS_. The inverse solves the
 * latitude polynomial by Newton iteration and then divides x by the longitude polynomial.
 * calculateInverseArray runs the same inverse over pixel centers of one quadrant and hands each
 * result to set4SymmetricPoints.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
Canters pseudocylindric projection W17.
 */
public class CantersPseudocylindricW17 extends GlobalPseudocylindric {
	public static final String PROJECTION_NAME = "Canters Pseudocylindric W17";
	private static final double C10 = 0.8378;
	private static final double C12 = -0.1053;
	private static final double C14 = -0.0011;
	private static final double CP01 = 1.0150;
	private static final double CP03 = 0.0207;
	private static final double CP05 = -0.0375;

	/**
	 * These are the coefficients of the derivative used in the Newton step: 3 × 0.0207 = 0.0621
	 * and 5 × −0.0375 = −0.1875. The derivative of φ(CP01 + CP03φ² + CP05φ⁴) is therefore CP01 +
	 * THREE_CP03φ² + FIVE_CP05φ⁴.
	 */
	private static final double THREE_CP03 = 0.0621;
	private static final double FIVE_CP05 = -0.1875;
	
	private static final double WIDTH_FACTOR = 2.6320263251775287;
	private static final double HEIGHT_FACTOR = 1.3159701944993438;

	public CantersPseudocylindricW17(int w, int h) {
		this(w,h,0,0);
	}
	
	public CantersPseudocylindricW17(Dimension d, Dimension margins) {
		this(d.width,d.height,margins.width,margins.height);
	}

	public CantersPseudocylindricW17(int w, int h, int xmargins, int ymargins) {
		super(PROJECTION_NAME,
				ProjProperties.PSEUDOCYLINDRIC, 
				w,h,xmargins,ymargins,WIDTH_FACTOR,HEIGHT_FACTOR); 
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) throws IllegalArgumentException {
		if (Math.abs(lat) > 90) {
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		}
		double lam = lonToLambdaRad(lon);
		double phiRad = Math.toRadians(lat);
		final double phi2 = phiRad * phiRad;
		// This is the Horner form of C10 + C12φ² + C14φ⁴. At φ = 1 rad the factor is 0.8378 −
		// 0.1053 − 0.0011 = 0.7314, so a given longitude spans less width away from the equator.
		final double rsX = lam * (C10 + phi2*(C12 + phi2*C14));
		// The value is negated because screen y grows downward. At φ = 1 rad the polynomial is
		// 1.0150 + 0.0207 − 0.0375 = 0.9982.
		final double rsY = -phiRad * (CP01 + phi2*(CP03 + phi2*CP05));

		final double x = outCenterX_ + rsX * rS_; 
		final double y = outCenterY_ + rsY * rS_; 
		return new Point2D.Double(x,y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		final double x = xx - outCenterX_;
		final double y = outCenterY_ - yy;
		// Points beyond the quadrant extent, or above or below the pole rows, return null instead
		// of throwing.
		if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_)) return null;
		if (Math.abs(y) > ymRS_) return null;   // Outside latitude range 
		final double rsY = y * invRS_;
		
		// Find phi from y via Newton iteration
		double phiRad = HALFPI * y / ymRS_;   // first guess
		// The loop stops after 33 steps or once a step is under 1e-5 radians. The first guess
		// scales y linearly, so y = ymRS_ starts at π/2.
		for (int it = 0; it < 33; it++) {
			double p2 = phiRad * phiRad;
			double dphi = -(phiRad*(CP01 + p2*(CP03 + p2*CP05)) - rsY)
					/ (CP01 + p2*(THREE_CP03 + p2*FIVE_CP05));
			phiRad += dphi;
			if (Math.abs(dphi) < 1.e-5) break;
		}
		if (Math.abs(phiRad) > HALFPI) {   // Shouldn't happen 
			return null;  // beyond the pole
		}
		double p2 = phiRad * phiRad;
		// The latitude is fixed by this point, so the same polynomial that scaled x in the forward
		// transform is divided back out here.
		double invLambda = invRS_ / (C10 + p2*(C12 + p2*C14));
		final double lambda = x * invLambda;   // relative to center
		if (Math.abs(lambda) > PI) return null;   // outside longitude range
		double phi = Math.toDegrees(phiRad);
		double lam = Math.toDegrees(lambda);
		// The result is lambdaC_ plus the offset and is not wrapped into any range here.
		return new PointLL(lambdaC_ + lam, phi);
	}

	@Override
	protected void calculateInverseArray() {
		// The table is filled under the instance lock. Rows run outward from the center at pixel
		// centers (iy + 0.5), and the loop ends at the first row beyond ymRS_ or past the pole.
		synchronized (this) {
			double phiRad = 0.;
			for (int iy = 0; iy < dyMax_; iy++) {
				final double y = iy + 0.5;
				if (y > ymRS_) break;
				final double rsY = y * invRS_;
				// previous row's latitude, nudged, is the first guess
				phiRad += 1.e-5;
				// Find phi from y via Newton iteration
				for (int it = 0; it < 33; it++) {
					double p2 = phiRad * phiRad;
					double dphi = -(phiRad * (CP01 + p2*(CP03 + p2*CP05)) - rsY)
							/ (CP01 + p2*(THREE_CP03 + p2*FIVE_CP05));
					phiRad += dphi;
					if (Math.abs(dphi) < 1.e-5) break;
				}
				if (phiRad > HALFPI) break;
				double phi = Math.toDegrees(phiRad);
				double p2 = phiRad * phiRad;
				// A row shares one latitude, so its longitude factor is computed once and each
				// column only multiplies it.
				double invLambdaFactor = invRS_ / (C10 + p2*(C12 + p2*C14));

				for (int ix = 0; ix < dxMax_; ix++) {
					final double x = ix + 0.5;
					double invLambda = x * invLambdaFactor;   // radians, center
					// The offset grows with ix, so the first column past π ends the row.
					if (invLambda > PI) break;   // outside longitude range
	        final double lam = Math.toDegrees(invLambda);
					set4SymmetricPoints(ix,iy,lam,phi); 
				}
			}
		}   //^ end of synchronized block
	}

}   //^ end of class
