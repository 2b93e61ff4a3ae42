/*
 * Maps longitude and latitude to pixel positions on a Miller-style cylindrical grid and back. Here
 * x is linear in longitude and y is N·ln(tan(π/4 + φ/(2M))) with N = M = 3/2. The constructor
 * passes the width and height factors to GlobalCylindric, then finishScaling derives the combined
 * inverse scale invNRS_ from the inherited invRS_. transformXY2LL inverts the y formula in closed
 * form. calculateInverseArray walks only the pixel centers with nonnegative offsets, since the map
 * is symmetric about both axes.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

public class MillerCylindrical2 extends GlobalCylindric {
	public final static String PROJECTION_NAME =  "Miller Cylindrical II";
	
	// Miller Cylindrical constants
	private static final double CONST_N = 3.0/2.0;
	private static final double CONST_M = 3.0/2.0;
	private static final double INV_N = 1.0/CONST_N;
	private static final double TWO_M = 2.0 * CONST_M;
	/**
	 * INV_2M divides latitude by 3, so φ = π/2 lands on π/6 and HEIGHT_FACTOR below equals the
	 * forward y at the pole.
	 */
	private static final double INV_2M = 1.0/TWO_M;
	private static final double WIDTH_FACTOR = Math.PI;
	// Height at the pole: tan(pi/4 + (pi/2)/3)
	private static final double HEIGHT_FACTOR = CONST_N * Math.log(Math.tan(1.308996938995747));
	
	/**
	 * Holds 1/(N·rS) once scaled; the initial value is only the unscaled 1/N.
	 */
	private double invNRS_ = INV_N;
	
	/**
	 * Create Miller Cylindrical projection for the given output dimensions.
	 * The center of the projection will be centered at the center of the output.
	 *
	 * @param width  Width of projection in pixels
	 * @param height Height of projection in pixels
	 */
	public MillerCylindrical2(int width, int height) { this(width, height, 0, 0); }
	
	public MillerCylindrical2(Dimension size, Dimension margin) {
		this(size.width, size.height, margin.width, margin.height);
	}
	
	/**
	 * Create Miller Cylindrical projection for the given output dimensions.
	 * The center of the projection will be at the center of the real area part of output.
	 * 
	 * @param width  Width of projection in pixels
	 * @param height Height of projection in pixels
	 * @param xmargin the number of pixels of left margin to ignore
	 * @param ymargin the number of pixels of top margin to ignore
	 */
	public MillerCylindrical2(int width, int height, int xmargin, int ymargin) {
		super(PROJECTION_NAME, ProjProperties.CYLINDRIC, width, height, xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
		// Runs after super returns, because field initializers such as invNRS_ = INV_N execute
		// only at that point and would replace any earlier value.
		finishScaling();
	}

	@Override
	protected void finishScaling() {
		invNRS_ = INV_N * invRS_;
	}
	
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		if (Math.abs(lat) > 90.0)
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		
		double x = lonToLambdaRad(lon);
		// Example: lat 45 gives tan(π/4 + π/12) = tan(π/3) ≈ 1.732, ln ≈ 0.549, and times 1.5 that
		// is ≈ 0.824 radius units before scaling.
		double y = CONST_N * Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(lat)*INV_2M));
		
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;
		return new Point2D.Double(x, y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
			return null;
		
		// Exact inverse of the forward y: y·invNRS_ removes N and the pixel scale, atan(exp(·)) −
		// π/4 removes the tangent, and 2M removes the division of latitude.
		double phiRad = TWO_M * (Math.atan(Math.exp(y * invNRS_)) - Math.PI / 4.0);
		if (Math.abs(phiRad) > Math.PI / 2.0)
			return null;
		
		double lambdaRad = x * invRS_;
		
		if (Math.abs(lambdaRad) > Math.PI)
			return null;
		
		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);
		return new PointLL(lambdaC_ + lambda, phi);
	}
	
	@Override
	protected void calculateInverseArray() {
		synchronized (this) {
			for (int iy = 0; iy < dyMax_; iy++) {
				double y = iy + 0.5; /* use center of pixel */
				double phiRad = TWO_M * (Math.atan(Math.exp(y * invNRS_)) - Math.PI / 4.0);
				// Latitude grows with y, so once a row passes the pole every later row does too.
				if (phiRad > Math.PI / 2.0)
					break;
				double phi = Math.toDegrees(phiRad);
				for (int ix = 0; ix < dxMax_; ix++) {
					double x = ix + 0.5;
					double lambdaRad = x*invRS_;
					if (lambdaRad > Math.PI)
						break;
					set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi);
				}
			}
		}
	}

}
