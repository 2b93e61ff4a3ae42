package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
* Implementation of the <i>Natural Earth I</i> projection, using polynomial
* approximations. Latitude is found from y by iteration.
*/
public class NaturalEarth1 extends GlobalPseudocylindric {
	public final static String PROJECTION_NAME =  "Natural Earth I";
	
	// Natural Earth I constants. 
	private static final double A0 = 0.8707;
	private static final double A1 = 1.007226;
	private static final double A2 = -0.131979;
	private static final double A3 = 0.015085;
	private static final double A4 = -0.013791;
	private static final double A7 = -0.044475;
	private static final double A9 = 0.028874;
	private static final double A10 = 0.003971;
	private static final double A11 = -0.005916;
	private static final double A12 = -0.001529;

	// Half width at the equator: pi * A0
	private static final double WIDTH_FACTOR = 2.735384723480633;

	// Y at the pole: the y polynomial evaluated at pi/2
	private static final double HEIGHT_FACTOR = 1.4224000562099293;
	
	/**
	 * Create Natural Earth I projection for the given output dimensions.
	 * The center of the projection will be centered at the center of the output.
	 *
	 * @param width  Width of projection in pixels
	 * @param height Height of projection in pixels
	 */
	public NaturalEarth1(int width, int height) { this(width, height, 0, 0); }
	
	public NaturalEarth1(Dimension size, Dimension margin) {
		this(size.width, size.height, margin.width, margin.height);
	}
	
	/**
	 * Create Natural Earth I projection for the given output dimensions.
	 * The center of the projection will be at the center of the real area part of output.
	 * 
	 * @param width  Width of projection in pixels
	 * @param height Height of projection in pixels
	 * @param xmargin the number of pixels of left margin to ignore
	 * @param ymargin the number of pixels of top margin to ignore
	 */
	public NaturalEarth1(int width, int height, int xmargin, int ymargin) {
		super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, width, height, xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
	}
	
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		if (Math.abs(lat) > 90D)
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		
		double lambdaRad = lonToLambdaRad(lon);
		double phiRad = Math.toRadians(lat);
		
		double x,y;
		// The equator case matches the general formulas (y = 0 and x = λ·A0) and only skips
		// computing the powers; likewise x = 0 on the central meridian.
		if (phiRad == 0D) {
			x = lambdaRad * A0;
			y = 0D;
		} else {
			double phiRad2 = phiRad * phiRad;
			double phiRad4 = phiRad2 * phiRad2;
			double phiRad6 = phiRad4 * phiRad2;
			double phiRad8 = phiRad6 * phiRad2;
			double phiRad10 = phiRad8 * phiRad2;
			
			y = phiRad * (A1 + A3*phiRad2 + A7*phiRad6 + A9*phiRad8 + A11*phiRad10);
			if (lambdaRad == 0D) {
				x = 0D;
			} else {
				// Example: at φ = 0 and λ = π, x = π·A0 ≈ 2.7354, the WIDTH_FACTOR half width.
				x = lambdaRad * (A0 + A2*phiRad2 + A4*phiRad4 + A10*phiRad10 + A12*phiRad10*phiRad2);
			}
		}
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
		
		// Use y to find phiRad, then x and phiRad to find lambdaRad
		double phiRad;
		// Rejects y above or below the pole height before iterating, since such a y would need |φ|
		// > π/2.
		if (Math.abs(y) > ymRS_)
			return null;
		
		double yOverRS = y * invRS_;
		if (y == 0D) {
			phiRad = 0D;
		} else {
			// Iterate starting from a guess linear in y
			double guess = HALF_PI * y/ymRS_;
			phiRad = iterateYOverRSToPhiRad(yOverRS, guess);
			if (Double.isNaN(phiRad))
				return null;
		}
		
		double lambdaRad, x0;
		if (x == 0D) {
			lambdaRad = 0D;
		} else if (phiRad == 0D) {
			// At the equator the width polynomial reduces to A0.
			lambdaRad = x*invRS_/A0;
		} else {
			double phiRad2 = phiRad * phiRad;
			double phiRad4 = phiRad2 * phiRad2;
			double phiRad6 = phiRad4 * phiRad2;
			double phiRad8 = phiRad6 * phiRad2;
			double phiRad10 = phiRad8 * phiRad2;
			
			x0 = (A0 + A2*phiRad2 + A4*phiRad4 + A10*phiRad10 + A12*phiRad10*phiRad2);
			// The width polynomial is smaller toward the poles, so the same pixel x gives a larger
			// longitude there; values beyond π fall outside the outline.
			lambdaRad = x*invRS_/x0;
			if (Math.abs(lambdaRad) > Math.PI)
				return null;
		}
		
		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);
		return new PointLL(lambdaC_ + lambda, phi);
	}
	
	@Override
	protected void calculateInverseArray() {
		double phiRad = 0D;
		synchronized (this) {
			for (int iy = 0; iy < dyMax_; iy++) {
				double y = iy + 0.5; /* use center of pixel */
				double yOverRS = y * invRS_;
				// Warm start from the previous row's latitude plus 1e-05, since rows step upward
				// from the equator.
				phiRad = iterateYOverRSToPhiRad(yOverRS, phiRad + 1e-05);
				// NaN means this row lies beyond the pole or did not converge, and later rows are
				// higher still, so the scan stops.
				if (Double.isNaN(phiRad))
					break;
				double phi = Math.toDegrees(phiRad);
				double phiRad2 = phiRad * phiRad;
				double phiRad4 = phiRad2 * phiRad2;
				double phiRad6 = phiRad4 * phiRad2;
				double phiRad8 = phiRad6 * phiRad2;
				double phiRad10 = phiRad8 * phiRad2;
				// Scaling factor is constant along the row
				double xFactor = invRS_/(A0 + A2*phiRad2 + A4*phiRad4 + A10*phiRad10 + A12*phiRad10*phiRad2);
				for (int ix = 0; ix < dxMax_; ix++) {
					double x = ix + 0.5;
					double lambdaRad = x * xFactor;
					// Past longitude π the pixel lies outside the map outline for this row.
					if (lambdaRad > Math.PI)
						break;
					double lambda = Math.toDegrees(lambdaRad);
					set4SymmetricPoints(ix, iy, lambda, phi);
				}
			}
		}
	}
	
	/**
	 * Find phiRad for a given y by Newton iteration on the y polynomial.
	 * 
	 * @param yOverRS Y-coordinate divided by the scaled radius
	 * @param firstGuess initial guess of phiRad
	 * @return phiRad, or NaN if the iteration does not converge or the result lies beyond &plusmn;&pi;/2
	 */
	private double iterateYOverRSToPhiRad(double yOverRS, double firstGuess) {
		boolean isConverged = false;
		double phiRad = firstGuess;
		// Newton iteration on f(φ) − y/rS; the denominator is the term-by-term derivative, where
		// each power k contributes a factor k.
		for (int i = 0; i < 33; i++) {
			double phiRad2 = phiRad * phiRad;
			double phiRad6 = phiRad2 * phiRad2 * phiRad2;
			double phiRad8 = phiRad6 * phiRad2;
			double phiRad10 = phiRad8 * phiRad2;
			
			/* Minimize (y - f(phiRad)) where
			 * f(phiRad) = phiRad*(A1 + A3*phiRad2 + A7*phiRad6 + A9*phiRad8 + A11*phiRad10)
			 */
			double a3phiRad2 = A3*phiRad2;
			double a7phirad6 = A7*phiRad6;
			double a9phirad8 = A9*phiRad8;
			double a11phirad10 = A11*phiRad10;
			double numerator = (phiRad*(A1 + a3phiRad2 + a7phirad6 + a9phirad8 + a11phirad10) - yOverRS);
			double denominator = (A1 + 3D*a3phiRad2 + 7D*a7phirad6 + 9D*a9phirad8 + 11D*a11phirad10);
			double dphiRad = -numerator/denominator;
			phiRad += dphiRad;
			// Counts as converged when a step is under 1e-05 rad; 33 passes without that return
			// NaN, as does a root beyond ±π/2.
			if (Math.abs(dphiRad) < 1e-05) {
				isConverged = true;
				break;
			}
		}
		if (!isConverged || Math.abs(phiRad) > Math.PI / 2.0)
			return Double.NaN;
		else
			return phiRad;
	}
	
}
