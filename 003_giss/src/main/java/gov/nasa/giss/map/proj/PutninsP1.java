/*
 * Converts between longitude/latitude and pixel positions for the Putniņš P1 pseudocylindric
 * projection. Y is linear in latitude, and X is the longitude term times a parallel factor that
 * shrinks toward the poles. The constructors hand the map size, margins and the unscaled extents
 * to GlobalPseudocylindric, then call finishScaling to cache 1/(R*A) from the inherited invRS_.
 * transformLL2XYIgnoreMargins and transformXY2LL invert each other through the same parallel
 * factor. calculateInverseArray precomputes the inverse for one quadrant of pixel offsets, since
 * the formulas are symmetric about the central meridian and the equator.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/** Putninš P1 projection.
 * 
 * <p>Forward transformation calculates X from LAMBDA and Y from PHI for a
 * longitude LAMBDAc at the center (outCenterX_ and outCenterY_), with north
 * up and X increasing eastward; inverse calculates LAMBDA from X and PHI from Y.
 */
public class PutninsP1 extends GlobalPseudocylindric
{	/** Projection name. */
	public static final String PROJECTION_NAME = "Putniņš P1";
	
	// const defs
	/** P1 magnitude constant. */
	private static final double CONST_A = 0.947449;
	/** P1 shading factor, 3 / PI^2. */
	private static final double CONST_B = 0.3039635509270133;
	
	/** Width units-of-pixels to radians adjustment factor */
	private static final double	WIDTH_FACTOR = CONST_A * Math.PI;
	/** Height units-of-pixels to radians adjustment factor */
	private static final double	HEIGHT_FACTOR = Math.PI*0.5 * CONST_A;
	
	/** 1 / (R * A). */
	private double invRSA_;	

	
	/** Constructs a Putninš P1 map projection using a full rectangular
	 * map for reference.
	 * For creating a new map representing a sub-window of a global projection,
	 * use {@link #PutninsP1(java.awt.Dimension, java.awt.Dimension)} instead.
	 * @param width Width of world map.
	 * @param height Height of world map.
	 */
	public PutninsP1(int width, int height)
		{ this(width, height, 0, 0); }

	/** Constructs a Putninš P1 map projection using a subwindow rectangular
	 * map for reference.
	 * @param size Size of world map.
	 * @param margin Margins from edges of sub-window. */
	public PutninsP1(Dimension size, Dimension margin)
		{ this(size.width, size.height, margin.width, margin.height); }

	/** Constructs a Putninš P1 map projection using a full rectangular
	 * map for reference, with margins.
	 * @param width Width of world map.
	 * @param height Height of world map.
	 * @param xmargin Margin (in points) on either side of the map
	 * 		rectangle.
	 * @param ymargin Margin (in points) above and below the map
	 * 		rectangle.
	 */
	public PutninsP1(int width, int height, int xmargin, int ymargin)
	{
		// WIDTH_FACTOR is the unscaled half-width at the equator (A*PI, where the parallel factor
		// is 1) and HEIGHT_FACTOR the half-height at a pole (A*PI/2). finishScaling must come
		// after this call so that it reads the invRS_ the superclass has set.
		super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, width, height,
				xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
		finishScaling();
	}

	@Override
	protected final void finishScaling()
	{
		// Because the method is final, a subclass cannot change what the constructor calls here.
		invRSA_ = invRS_ / CONST_A;
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(
		double lon, double lat)
	{
		//validate inputs
		if (Math.abs(lat) > 90d)
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");	

		//calculate X and Y, and do R scaling
		double phiRadIn = Math.toRadians(lat);
		// The parallel factor is 2*sqrt(1 - B*phi^2) - 1, which is 1 at the equator. With B =
		// 3/PI^2 and phi = PI/2, sqrt(1 - 0.75) = 0.5 gives 2*0.5 - 1 = 0, so each pole maps to a
		// single point.
		final double x = CONST_A * lonToLambdaRad(lon) *
			(2d * Math.sqrt(1d - CONST_B * phiRadIn*phiRadIn) - 1d);
		final double y = CONST_A * phiRadIn;

		//center projection at proper longitude & return answer
		return new Point2D.Double(outCenterX_ + x*rS_, outCenterY_ - y*rS_);	
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		//make point relative to center & validate
		final double x = xx - outCenterX_;
		// Screen y grows downward, so the offset is flipped to make north positive; offsets
		// outside the dxMax_ by dyMax_ box give null.
		final double y = outCenterY_ - yy;			
		if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_))
			return null;

		//calculate PHI, with check around pole
		double phiRad = y * invRSA_;
		// Y is linear in phi, so this rejects offsets beyond the pole row.
		if (Math.abs(phiRad) > Math.PI*0.5)
			return null;
		
		//calculate LAMBDA; 0 on the central meridian, also at a pole where the divisor is 0 too
		final double lambdaRad = (x == 0d) ? 0d : x * invRSA_ / 
			(2d * Math.sqrt(1d - CONST_B * phiRad*phiRad) - 1d);
		// Near a pole the divisor tends to zero, so a small x offset yields a large lambda;
		// anything past PI lies outside the outline and gives null.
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
				// Rows and columns are sampled at pixel centres (offset + 0.5), and rows stop at
				// the first one past the pole.
				final double phiRad = (y + 0.5) * invRSA_;
				if (phiRad > Math.PI * 0.5)
					break;
				final double phiDeg = Math.toDegrees(phiRad);
				// The divisor depends only on the row, so it is computed once per row. At the pole
				// it is 0, xFactor becomes infinite, and the column loop ends at once.
				final double xFactor = invRSA_ / (2d *
					Math.sqrt(1d - CONST_B * phiRad*phiRad) - 1d);
				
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
	}	}

}
