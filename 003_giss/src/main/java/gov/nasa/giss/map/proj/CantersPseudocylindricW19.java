/*
 * Maps longitude and latitude to pixel positions and back for the Canters W19 pseudocylindric
 * layout. Latitude is scaled by an odd polynomial, and longitude by cos φ times an even
 * polynomial, so meridians meet at the poles. The inverse finds latitude by Newton iteration on
 * the y polynomial and then divides x by the longitude factor, handling the exact pole separately
 * because cos φ is zero there. calculateInverseArray repeats the inverse for the pixel centers of
 * one quadrant, reusing each row's latitude as the next starting guess.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Canters pseudocylindric projection W19.
 */
public class CantersPseudocylindricW19 extends GlobalPseudocylindric {
	public static final String PROJECTION_NAME = "Canters Pseudocylindric W19";
	private static final double C10 = 0.8333;
	private static final double C12 = 0.3385;
	private static final double C14 = 0.0942;
	private static final double CP01 = 1.0114;
	private static final double CP03 = 0.0243;
	private static final double CP05 = -0.0391;

	/**
	 * These are 3 × 0.0243 and 5 × −0.0391, the coefficients of the derivative of the y polynomial
	 * in the Newton step. They carry ordinary floating-point rounding.
	 */
	private static final double THREE_CP03 = 0.07289999999999999;
	private static final double FIVE_CP05 = -0.1955;
	
	private static final double WIDTH_FACTOR = 2.6178891582363746;
	private static final double HEIGHT_FACTOR = 1.3089671679897534;

	public CantersPseudocylindricW19(int w, int h) {
		this(w,h,0,0);
	}
	
	public CantersPseudocylindricW19(Dimension d, Dimension margins) {
		this(d.width,d.height,margins.width,margins.height);
	}

	public CantersPseudocylindricW19(int w, int h, int xmargins, int ymargins) {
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
		// The cos φ factor drives x to zero at ±90°, so each pole is a single point. At φ = 0, x
		// is 0.8333 λ.
		final double rsX = lam * Math.cos(phiRad) * (C10 + phi2*(C12 + phi2*C14));
		final double rsY = phiRad * (CP01 + phi2*(CP03 + phi2*CP05));

		final double x = outCenterX_ + rsX * rS_; 
		// The offset is subtracted because screen y grows downward.
		final double y = outCenterY_ - rsY * rS_; 
		return new Point2D.Double(x,y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		final double x = xx - outCenterX_;
		final double y = outCenterY_ - yy;
		if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_)) return null;
		// Anything above or below the pole rows returns null before any iteration runs.
		if (Math.abs(y) > ymRS_) return null;   // Outside latitude range 
		final double rsY = y * invRS_;
		
		// Find phi from y via Newton iteration as monotonic polynomial
		double phiRad = HALFPI * y / ymRS_;   // first guess
		for (int it = 0; it < 33; it++) {
			double p2 = phiRad * phiRad;
			double dphi = -(phiRad*(CP01 + p2*(CP03 + p2*CP05)) - rsY)
					/ (CP01 + p2*(THREE_CP03 + p2*FIVE_CP05));
			phiRad += dphi;
			if (Math.abs(dphi) < 1.e-5) break;
		}
		// Both hemispheres are tested, since y and therefore phiRad may be negative.
		if (Math.abs(phiRad) > HALFPI) {   // Shouldn't happen 
			return null;  // beyond the pole
		}
		// At exactly ±π/2 the longitude divisor contains cos φ = 0. So only the central column (x
		// == 0) maps to the pole, at lambdaC_, and any other x returns null.
		if (Math.abs(phiRad) == HALFPI) {
			if (x == 0.) {
				return new PointLL(lambdaC_,Math.toDegrees(phiRad));
			}
			return null;
		}
		double p2 = phiRad * phiRad;
		// This inverts the forward x by dividing by cos φ times the polynomial at the solved
		// latitude.
		double invLambda = invRS_ / (Math.cos(phiRad) * (C10 + p2*(C12 + p2*C14)));
		final double lambda = x * invLambda;   // relative to center
		if (Math.abs(lambda) > PI) return null;   // outside longitude range
		double phi = Math.toDegrees(phiRad);
		double lam = Math.toDegrees(lambda);
		// The returned longitude is lambdaC_ plus the offset and is not wrapped here.
		return new PointLL(lambdaC_ + lam, phi);
	}

	@Override
	protected void calculateInverseArray() {
		// The table is filled under the instance lock, walking rows outward from the center at
		// pixel centers (iy + 0.5).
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
				// The test uses >= rather than > because the row factor below divides by cos φ,
				// which is zero at the pole.
				if (phiRad >= HALFPI) break;
				double phi = Math.toDegrees(phiRad);

				double p2 = phiRad * phiRad;
				double invLambdaFactor = invRS_ / (Math.cos(phiRad) * (C10 + p2*(C12 + p2*C14)));

				for (int ix = 0; ix < dxMax_; ix++) {
					final double x = ix + 0.5;
					double invLambda = x * invLambdaFactor;   // radians, center
					// Offsets grow with ix, so the first column beyond π ends the row.
					if (invLambda > PI) break;   // outside longitude range
	        final double lam = Math.toDegrees(invLambda);
					set4SymmetricPoints(ix,iy,lam,phi); 
				}
			}
		}   //^ end of synchronized block
	}

}   //^ end of class
