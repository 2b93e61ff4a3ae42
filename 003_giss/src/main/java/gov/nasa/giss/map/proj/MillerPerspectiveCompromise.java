/*
 * Converts between longitude/latitude and pixels for a cylindrical projection whose y is sin(φ/2)
 * + tan(φ/2) and whose x is linear in longitude. Scaling goes through the GlobalCylindric fields
 * rS_, invRS_ and the output center. The forward map is closed-form. transformXY2LL and
 * calculateInverseArray both invert y with the same Newton step on f(φ) = sin(φ/2) + tan(φ/2) −
 * y/rS, capped at 33 passes and stopped once a step is under 1e-05 rad. The inverse array is built
 * for nonnegative offsets only and passed to set4SymmetricPoints.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
* Implementation of the <i>Miller Perspective Compromise</i> projection.
* 
* Method transformXY2LL uses Newton iteration to find the latitude.
*/
public class MillerPerspectiveCompromise extends GlobalCylindric {
	public final static String PROJECTION_NAME =  "Miller Perspective Compromise";
	
	// Miller Perspective Compromise constants
	private static final double WIDTH_FACTOR = Math.PI;
	/**
	 * Equals the forward y at φ = π/2: sin(π/4) + tan(π/4) ≈ 0.7071 + 1 = 1.7071.
	 */
	private static final double HEIGHT_FACTOR = Math.sin(Math.PI / 4.0)
			+ Math.tan(Math.PI / 4.0);
	
	/**
	 * Create Miller Perspective Compromise projection for the given
	 * output dimensions.
	 *
	 * @param width  Width of projection in pixels
	 * @param height Height of projection in pixels
	 */
	public MillerPerspectiveCompromise(int width, int height) { this(width, height, 0, 0); }
	
	public MillerPerspectiveCompromise(Dimension size, Dimension margin) {
		this(size.width, size.height, margin.width, margin.height);
	}
	
	/**
	 * Create Miller Perspective Compromise projection for the given output dimensions.
	 * 
	 * @param width  Width of projection in pixels
	 * @param height Height of projection in pixels
	 * @param xmargin the number of pixels of left margin to ignore
	 * @param ymargin the number of pixels of top margin to ignore
	 */
	public MillerPerspectiveCompromise(int width, int height, int xmargin, int ymargin) {
		super(PROJECTION_NAME, ProjProperties.CYLINDRIC, width, height, xmargin, ymargin,
			WIDTH_FACTOR, HEIGHT_FACTOR);
	}
	
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		double halfPhiRad = 0.5 * Math.toRadians(lat);
		
		double x = lonToLambdaRad(lon);
		// Example: lat 60 gives φ/2 = 30°, so y = 0.5 + 0.5774 ≈ 1.0774 radius units before
		// scaling by rS_.
		double y = Math.sin(halfPhiRad) + Math.tan(halfPhiRad);
		
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;
		return new Point2D.Double(x, y);
	}
	
	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		double y = outCenterY_ - yy;
		if (Math.abs(y) > dyMax_)
			return null;
		double x = xx - outCenterX_;
		double lambdaRad = x*invRS_;
		if (Math.abs(lambdaRad) > Math.PI)
			return null;
		
		// Iterate to find phiRad using Newton's method.
		double yOverRS = y*invRS_;
		// Initial guess scales linearly with y
		double phiRad = (Math.PI / 2.0) * y/ymRS_;
		// The loop ends either on a small step or after 33 passes. In both cases the last phiRad
		// is used, and only the π/2 check below rejects it.
		for (int i = 0; i < 33; i++) {
			double halfPhiRad = 0.5 * phiRad;
			double cosHalfPhi = Math.cos(halfPhiRad);
			double secHalfPhi = 1D/cosHalfPhi;
			// Minimize (error) in f(x_n), then dphiRad = -f(x_n) / f'(x_n).
			double func = Math.sin(halfPhiRad) + Math.tan(halfPhiRad) - yOverRS;
			// Derivative of f with respect to φ: the chain rule halves both cos(φ/2) and
			// sec²(φ/2).
			double dfunc = 0.5*Math.cos(halfPhiRad)
					+ 0.5 * secHalfPhi*secHalfPhi;
			double dphiRad = - func / dfunc;
			phiRad += dphiRad;
			if (Math.abs(dphiRad) < 1e-05)
				break;
		}
		if (Math.abs(phiRad) > Math.PI / 2.0)
			return null;
		
		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);
		return new PointLL(lambdaC_ + lambda, phi);
	}

	@Override
	protected void calculateInverseArray() {
		// Each row starts from the previous row's latitude
		double phiRad = 1e-05;
		synchronized (this) {
			for (int iy = 0; iy < dyMax_; iy++) {
				/* use center of pixel */
				double y = iy + 0.5;
				double yOverRS = y*invRS_;
				// Starts slightly above the previous row's latitude, since y only grows from row
				// to row.
				phiRad += 1e-05;
				for (int i = 0; i < 33; i++) {
					double halfPhiRad = 0.5 * phiRad;
					double cosHalfPhi = Math.cos(halfPhiRad);
					double secHalfPhi = 1D/cosHalfPhi;
					// Minimize (error) in f(x_n), then dphiRad = -f(x_n) / f'(x_n).
					double func = Math.sin(halfPhiRad) + Math.tan(halfPhiRad) - yOverRS;
					double dfunc = 0.5*Math.cos(halfPhiRad)
							+ 0.5 * secHalfPhi*secHalfPhi;
					double dphiRad = - func / dfunc;
					phiRad += dphiRad;
					if (Math.abs(dphiRad) < 1e-05)
						break;
				}
				double phi = Math.toDegrees(phiRad);
				for (int ix = 0; ix < dxMax_; ix++) {
					double x = ix + 0.5;
					double lambdaRad = x*invRS_;
					// Pixel centers past longitude π lie outside the map, and later columns lie
					// farther out still.
					if (lambdaRad > Math.PI)
						break;
					set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi);
				}
			}
		}
	}
	
}
