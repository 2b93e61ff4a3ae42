/*
 * Maps longitude and latitude to pixel positions and back for the Compact Miller cylindric layout.
 * Longitude is linear in x, while latitude goes through the odd polynomial φ(K1 + K2φ² + K3φ⁴) for
 * y. The inverse reads longitude straight from x and solves the polynomial for latitude by Newton
 * iteration. calculateInverseArray fills one quadrant of pixel centers, carrying each accepted
 * row's latitude forward as the next starting guess.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
Compact Miller cylindric projection.
 */
public class CompactMiller extends GlobalCylindric {
  public static final String PROJECTION_NAME = "Compact Miller";
  private static final double K1 = 0.9902;
  private static final double K2 = 0.1604;
  private static final double K3 = -0.03054;
  
  private static final double WIDTH_FACTOR = PI;
  private static final double HEIGHT_FACTOR = 1.8850208335653647; 
 
  public CompactMiller(int w, int h) {
  	this(w,h,0,0);
  }
  
  public CompactMiller(Dimension d, Dimension margins) {
  	this(d.width,d.height,margins.width,margins.height);
  }

	public CompactMiller(int w, int h, int xmargins, int ymargins) {
		super(PROJECTION_NAME,
				ProjProperties.CYLINDRIC, 
				w,h,xmargins,ymargins,WIDTH_FACTOR,HEIGHT_FACTOR); 
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) throws IllegalArgumentException {
		if (Math.abs(lat) > 90) {
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		}
		double phiRad = Math.toRadians(lat);
		final double y2 = phiRad * phiRad;
		double x = lonToLambdaRad(lon);
		// At φ = 1 rad this gives 0.9902 + 0.1604 − 0.03054 = 1.12006, which is then scaled by
		// rS_.
		double y = phiRad * (K1 + y2*(K2 + y2*K3));
		x = outCenterX_ + x * rS_; 
		// The offset is subtracted because screen y grows downward.
		y = outCenterY_ - y * rS_; 
		return new Point2D.Double(x,y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		final double x = xx - outCenterX_;
		final double y = outCenterY_ - yy;
		// There is no ymRS_ test in this method. Points past the pole are rejected after the
		// iteration by the |phi| > π/2 check.
		if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_)) return null;
		final double rsY = y * invRS_;
		// Find phi via Newton iteration
		double phiRad = HALFPI * y / ymRS_;   // first guess
		for (int it = 0; it < 33; it++) {
			final double phi2 = phiRad * phiRad;
			final double phi4 = phi2 * phi2;
			final double val = phiRad * (K1 + K2*phi2 + K3*phi4) -rsY;
			// This is the derivative of val, K1 + 3K2φ² + 5K3φ⁴. At φ = 0 it equals K1 = 0.9902,
			// so the first step is always defined.
			final double dval = K1 + 3*K2*phi2 + 5*K3*phi4;
			final double dphi = -val / dval;
			phiRad += dphi;
			if (Math.abs(dphi) < 1.e-5) break;
		}

		if (Math.abs(phiRad) > HALFPI) return null;
		// In this cylindric layout longitude depends on x alone, whatever the latitude.
		final double invLambda = x * invRS_;   // relative to center
		if (Math.abs(invLambda) > PI) return null;
		double lam = Math.toDegrees(invLambda);
		double phi = Math.toDegrees(phiRad);
		return new PointLL(lambdaC_ + lam, phi);
	}

	@Override
	protected void calculateInverseArray() {
		synchronized (this) {
			double lastPhiRad = 1.e-5;  // nonzero first guess for Newton iteration
			// Rows run outward from the center at pixel centers. The first row whose latitude
			// passes π/2 ends the fill.
			for (int iy = 0; iy < dyMax_; iy++) {
				final double y = iy + .5;
				final double rsY = y * invRS_;
				// Find phi via Newton iteration, starting from previous row
				double phiRad = lastPhiRad;
				for (int it = 0; it < 33; it++) {
					final double phi2 = phiRad * phiRad;
					final double phi4 = phi2 * phi2;
					final double val = phiRad * (K1 + K2*phi2 + K3*phi4) -rsY;
					final double dval = K1 + 3*K2*phi2 + 5*K3*phi4;
					final double dphi = -val / dval;
					phiRad += dphi;
					if (Math.abs(dphi) < 1.e-5) break;
				}
				if (phiRad > HALFPI) break;
				// The guess is updated only for accepted rows, so each row starts from the last
				// valid latitude.
				lastPhiRad = phiRad;
				double phi = Math.toDegrees(phiRad);
				// The column longitudes are the same in every row, and the row stops once the
				// offset exceeds π.
				for (int ix = 0; ix < dxMax_; ix++) {
					final double x = ix + .5;
					final double invLambda = x * invRS_;   // radians, center
					if (invLambda > PI) break;   // outside longitude range
	        final double lam = Math.toDegrees(invLambda);
					set4SymmetricPoints(ix,iy,lam,phi); 
				}
			}
		}   //^ end of synchronized block
	}

}   //^ end of class
