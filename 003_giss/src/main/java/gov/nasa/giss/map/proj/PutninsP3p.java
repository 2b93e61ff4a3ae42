/*
 * Converts between longitude/latitude and pixel positions for the Putniņš P3' projection. It keeps
 * P3's Y = A*phi but uses the parallel factor 0.5*(2A - B*phi^2), so the poles are lines rather
 * than points. The constructors give the size, margins and extents to GlobalPseudocylindric, then
 * finishScaling caches 1/(R*A) from invRS_. The forward and inverse transforms share the parallel
 * factor. calculateInverseArray precomputes one quadrant and mirrors it to the other three.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/** Putninš P3' projection.
 * 
 * <p>Converted so that north is up and X increases eastward. Forward
 * transformation calculates X from LAMBDA and Y from PHI, inverse
 * returns LAMBDA from X and PHI from Y. */
public class PutninsP3p extends GlobalPseudocylindric
{	/** Projection name. */
	public static final String PROJECTION_NAME = "Putniņš P3'";
	
	// const defs
	/** P3' size constant, sqrt(3 / PI). */
	private static final double CONST_A = Math.sqrt(3d / Math.PI);
	/** P3' shading factor. */
	private static final double CONST_B = CONST_A * 4d / (Math.PI * Math.PI);
	/** Two times P3' size constant. */
	private static final double TWO_A = 2d * CONST_A;

	/** Width units-of-pixels to radians adjustment factor */
	private static final double	WIDTH_FACTOR = CONST_A * Math.PI;
	/** Height units-of-pixels to radians adjustment factor */
	private static final double	HEIGHT_FACTOR = CONST_A * Math.PI*0.5;

	/** 1 / (R * A). */
	private double invRSA_;	

	/** Constructs a Putninš P3' map projection using a full rectangular
	 * map for reference.
	 * For creating a new map representing a sub-window of a global projection,
	 * use {@link #PutninsP3p(java.awt.Dimension, java.awt.Dimension)} instead.
	 * @param width Width of world map.
	 * @param height Height of world map.
	 */
	public PutninsP3p(int width, int height)
		{ this(width, height, 0, 0); }

	/** Constructs a Putninš P3' map projection using a subwindow rectangular
	 * map for reference.
	 * @param size Size of world map.
	 * @param margin Margins from edges of sub-window. */
	public PutninsP3p(Dimension size, Dimension margin)
		{ this(size.width, size.height, margin.width, margin.height); }

	/** Constructs a Putninš P3' map projection using a full rectangular
	 * map for reference, with margins.
	 * @param width Width of world map.
	 * @param height Height of world map.
	 * @param xmargin Margin (in points) on either side of the map
	 * 		rectangle.
	 * @param ymargin Margin (in points) above and below the map
	 * 		rectangle.
	 */
	public PutninsP3p(int width, int height, int xmargin, int ymargin)
	{
		// The unscaled half-width is A*PI at the equator and the half-height is A*PI/2 at a pole.
		// finishScaling must follow so it reads the superclass's invRS_.
		super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, width, height,
				xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
		finishScaling();
	}

	@Override
	protected final void finishScaling()
	{
		// Used only for latitude, since y = A*phi.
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
		// The factor 0.5*(2A - B*phi^2) is A at the equator. At phi = PI/2 we have B*phi^2 = A, so
		// the factor is 0.5*A, and each pole becomes a line half as long as the equator.
		final double x = 0.5 * lonToLambdaRad(lon) * (TWO_A - CONST_B*phiRadIn*phiRadIn);
		final double y = CONST_A * phiRadIn;

		//center projection at proper longitude & return answer
		return new Point2D.Double(outCenterX_ + x*rS_, outCenterY_ - y*rS_);	
	}
	
	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		//make point relative to center & validate
		final double x = xx - outCenterX_;
		// North is made positive by flipping the screen offset; points outside the dxMax_/dyMax_
		// box give null.
		final double y = outCenterY_ - yy;			
		if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_))
			return null;

		//calculate PHI, with check around pole
		double phiRad = y * invRSA_;
		if (Math.abs(phiRad) > Math.PI*0.5)
			return null;
		
		//calculate LAMBDA
		final double lambdaRad = x * 2d * invRS_ / (TWO_A - CONST_B*phiRad*phiRad);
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
				// Rows are taken at pixel centres, and the loop stops once phi passes the pole.
				final double phiRad = (y + 0.5) * invRSA_;
				if (phiRad > Math.PI * 0.5)
					break;
				// This is lambda per pixel for the whole row; it is always finite because the
				// divisor stays at or above A.
				final double xFactor = 2d * invRS_ / (TWO_A - CONST_B*phiRad*phiRad);
				
				for (x = 0;  x < dxMax_;  x++)
				{	//calculate LAMBDA and check that it's valid
					final double lambdaRad = (x + 0.5) * xFactor;
					// Lambda grows with x, so the row ends at the first column past PI.
					if (lambdaRad > Math.PI)
						break;
					
					//arrays are filled starting at NE (1st quadrant)
					set4SymmetricPoints(x, y, Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));
				}
			}
}	}	}
