/*
 * Converts between longitude/latitude and pixel positions for the Putniņš P6 projection through an
 * auxiliary value alpha. Alpha solves alpha*(4 - J) - ln(alpha + J) = C*sin(phi) with J = sqrt(1 +
 * alpha^2). X is A*lambda*(2 - J) and Y is k*alpha, with k held in CONST_B. The forward transform
 * finds alpha by Newton's method. The inverse and calculateInverseArray go from y to alpha to
 * sin(phi) in closed form. The constructors and finishScaling set up scale as in the other
 * GlobalPseudocylindric subclasses, caching 1/(A*R) and 1/(k*R).
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/** Putninš P6 projection.
 * 
 * <p>The projection's overall constant is called A, and the height
 * constant k is called CONST_B.
 * 
 * <p>Forward transformation calculates from the center LAMBDA, PHI
 * (outCenterX_ and outCenterY_), and inverse calculates relative to the
 * center LAMBDAc (longitude of center meridian). North 
 * always set to top of image.
 */
public class PutninsP6 extends GlobalPseudocylindric
{	/** Projection name. */
	public static final String PROJECTION_NAME = "Putniņš P6";
	
	// const defs
	/** P6 magnitude constant. */
	private static final double CONST_A = 1.013456;
	/** Height constant k. */
	private static final double CONST_B = 0.919103;
	/** Constant in both forward and inverse equations, 2*sqrt(3) - ln(2 + sqrt(3)). */
	private static final double CONST_C = 3.4641016151377544 - Math.log(3.732050807568877);
	/** Inverse of CONST_C, for calculation speed. */
	private static final double INV_C = 1d / CONST_C;

	/** Width units-of-pixels to radians adjustment factor */
	private static final double	WIDTH_FACTOR = CONST_A * Math.PI;
	/** Height units-of-pixels to radians adjustment factor, sqrt(3) * CONST_B */
	private static final double	HEIGHT_FACTOR = 1.5919330933889777;

	/** 1 / (A * R). */
	private double invRSA_;
	/** 1 / (k * R). */
	private double invRSB_;
	

	/** Constructs a Putninš P6 map projection using a full rectangular
	 * map for reference.
	 * For creating a new map representing a sub-window of a global projection,
	 * use {@link #PutninsP6(java.awt.Dimension, java.awt.Dimension)} instead.
	 * @param width Width of world map.
	 * @param height Height of world map.
	 */
	public PutninsP6(int width, int height)
		{ this(width, height, 0, 0); }

	/** Constructs a Putninš P6 map projection using a subwindow rectangular
	 * map for reference.
	 * @param size Size of world map.
	 * @param margin Margins from edges of sub-window. */
	public PutninsP6(Dimension size, Dimension margin)
		{ this(size.width, size.height, margin.width, margin.height); }

	/** Constructs a Putninš P6 map projection using a full rectangular
	 * map for reference, with margins.
	 * @param width Width of world map.
	 * @param height Height of world map.
	 * @param xmargin Margin (in points) on either side of the map
	 * 		rectangle.
	 * @param ymargin Margin (in points) above and below the map
	 * 		rectangle.
	 */
	public PutninsP6(int width, int height, int xmargin, int ymargin)
	{
		// HEIGHT_FACTOR is y at a pole, and WIDTH_FACTOR is x at lambda = PI on the equator, where
		// J = 1. finishScaling must follow so it reads the superclass's invRS_.
		super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, width, height,
				xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
		finishScaling();
	}

	@Override
	protected final void finishScaling()
	{
		// A scales x and k scales y, so each axis gets its own cached inverse.
		invRSA_ = invRS_ / CONST_A;
		invRSB_ = invRS_ / CONST_B;
	}
	
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(
		double lon, double lat)
	{
		//validate inputs
		if (Math.abs(lat) > 90d)
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");	

		//calculate latitude parameter iteratively via Newton's method
		final double alphasinPHI = CONST_C
			* Math.sin(Math.toRadians(lat));
		//first guess scales linearly with latitude
		double alpha = 1.7320508075688772 * (lat / 90d);
		// OneJ lives outside the loop because X needs it afterwards. Its start value matches the
		// first guess of alpha.
		double oneJ = Math.sqrt(1d + alpha*alpha);
		// The loop runs at most 33 Newton steps and stops earlier once a step is below 1e-5. At
		// the poles the first guess is exact and f' is zero there, so no step is taken.
		for (int i = 0;  i < 33 && Math.abs(lat) < 90d;  i++)
		{	//iterate at most 33 times
			// Rows of the equation pass through both 4 - oneJ and the log term, so J is refreshed
			// from the current alpha each pass.
			oneJ = Math.sqrt(1d + alpha*alpha);
			// This is a Newton step for f(alpha) = alpha*(4 - J) - ln(alpha + J) - C*sin(phi).
			// Because J^2 = 1 + alpha^2, the derivative f' simplifies to 4 - 2J. At the equator
			// alpha = 0 and J = 1 make f zero, so the first step is 0 and the loop ends.
			final double deltaAlpha = -(alpha * (4 - oneJ) -
				Math.log(alpha + oneJ) - alphasinPHI) /
				(4 - 2*oneJ);
			alpha += deltaAlpha;
			if (Math.abs(deltaAlpha) < 1e-5)
				break;
		}

		//now calculate X and Y
		final double x = CONST_A * lonToLambdaRad(lon) * (2 - oneJ);
		final double y = CONST_B * alpha;

		//center projection at proper longitude & return answer
		return new Point2D.Double(outCenterX_ + x*rS_, outCenterY_ - y*rS_);	
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		//make point relative to center & validate
		final double x = xx - outCenterX_;
		final double y = outCenterY_ - yy;			
		if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_))
			return null;

		//calculate PHI, with check around pole
		final double alpha = y * invRSB_;
		final double oneJ = Math.sqrt(1d + alpha*alpha);
		// This evaluates the defining equation directly for sin(phi).
		final double sinPHI = INV_C * (alpha * (4 - oneJ) -
			Math.log(alpha + oneJ));
		final double phiRad = Math.asin(sinPHI);
		if (Double.isNaN(phiRad) || Math.abs(phiRad) > Math.PI*0.5)
			return null;
		
		//calculate LAMBDA
		final double lambdaRad = x * invRSA_ /
			(2 - oneJ);
		// Past the outline lambda exceeds PI, and the point gives null.
		if (Math.abs(lambdaRad) > Math.PI)
			return null;
		final double phiDeg = Math.toDegrees(phiRad);
		final double lambdaDeg = Math.toDegrees(lambdaRad);

		//uncenter and return the valid answer
		return new PointLL(lambdaC_ + lambdaDeg, phiDeg);	
	}
	
	@Override protected void calculateInverseArray()
	{
		synchronized(this)
		{	int x, y;
			for (y = 0;  y < dyMax_;  y++)
			{	//calculate PHI and a pole check low-side
				// Each row is sampled at its pixel centre, and phi follows the same closed form as
				// transformXY2LL.
				final double alpha = (y + 0.5)
					* invRSB_;
				final double oneJ = Math.sqrt(1d + alpha*alpha);
				final double sinPHI = INV_C * (alpha * (4 - oneJ) -
					Math.log(alpha + oneJ));
				final double phiRad = Math.asin(sinPHI);
				if (phiRad > Math.PI*0.5)
					break;
				final double phiDeg = Math.toDegrees(phiRad);
				// J depends only on the row, so lambda per pixel is computed once per row.
				final double xFactor = invRSA_
					/ (2 - oneJ);
				
				for (x = 0;  x < dxMax_;  x++)
				{	//calculate LAMBDA and check that it's valid
					final double lambdaRad = (x + 0.5) * xFactor;
					// Lambda grows with x, so the first column past PI ends the row.
					if (lambdaRad > Math.PI)
						break;
					
					//arrays are filled starting at NE (1st quadrant)
					set4SymmetricPoints(x, y, Math.toDegrees(lambdaRad), phiDeg);
				}
			}
}	}	}
