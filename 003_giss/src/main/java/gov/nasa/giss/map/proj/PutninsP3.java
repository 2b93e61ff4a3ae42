/*
 * Converts between longitude/latitude and pixel positions for the Putniņš P3 pseudocylindric
 * projection. Y is A*phi, and X is the longitude term times A - B*phi^2. The constructors pass the
 * size, margins and unscaled extents to GlobalPseudocylindric, then call finishScaling to cache
 * 1/(R*A). The forward and inverse transforms share that parallel factor. calculateInverseArray
 * fills one quadrant of pixel offsets, relying on symmetry about the central meridian and the
 * equator.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/** Putninš P3 projection.
 * 
 * <p>Converted so that north is up and X increases eastward. Forward
 * transformation calculates X from LAMBDA and Y from PHI, inverse
 * returns LAMBDA from X and PHI from Y. */
public class PutninsP3 extends GlobalPseudocylindric
{	/** Projection name. */
	public static final String PROJECTION_NAME = "Putniņš P3";
	
	// const defs
	/** P3 size constant, sqrt(3 / PI). */
	private static final double CONST_A = Math.sqrt(3d / Math.PI);
	/** P3 shading factor. */
	private static final double CONST_B = CONST_A * 4d / (Math.PI * Math.PI);

	/** Width units-of-pixels to radians adjustment factor */
	private static final double	WIDTH_FACTOR = CONST_A * Math.PI;
	/** Height units-of-pixels to radians adjustment factor */
	private static final double	HEIGHT_FACTOR = CONST_A * Math.PI*0.5;

	/** 1 / (R * A). */
	private double invRSA_;	

	/** Constructs a Putninš P3 map projection using a full rectangular
	 * map for reference.
	 * For creating a new map representing a sub-window of a global projection,
	 * use {@link #PutninsP3(java.awt.Dimension, java.awt.Dimension)} instead.
	 * @param width Width of world map.
	 * @param height Height of world map.
	 */
	public PutninsP3(int width, int height)
		{ this(width, height, 0, 0); }

	/** Constructs a Putninš P3 map projection using a subwindow rectangular
	 * map for reference.
	 * @param size Size of world map.
	 * @param margin Margins from edges of sub-window. */
	public PutninsP3(Dimension size, Dimension margin)
		{ this(size.width, size.height, margin.width, margin.height); }

	/** Constructs a Putninš P3 map projection using a full rectangular
	 * map for reference, with margins.
	 * @param width Width of world map.
	 * @param height Height of world map.
	 * @param xmargin Margin (in points) on either side of the map
	 * 		rectangle.
	 * @param ymargin Margin (in points) above and below the map
	 * 		rectangle.
	 */
	public PutninsP3(int width, int height, int xmargin, int ymargin)
	{
		// WIDTH_FACTOR (A*PI) is x at lambda = PI on the equator and HEIGHT_FACTOR (A*PI/2) is y
		// at a pole. finishScaling then needs the invRS_ the superclass has set.
		super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, width, height,
				xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
		finishScaling();
	}

	@Override
	protected final void finishScaling()
	{
		// Only the y direction divides by A alone, so only 1/(R*A) is cached; the x inverse uses
		// invRS_ directly.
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
		// The parallel factor is A - B*phi^2. Since B = 4A/PI^2, at phi = PI/2 the term B*phi^2
		// equals A, so the factor drops from A at the equator to 0 and the poles are points.
		final double x = lonToLambdaRad(lon) * (CONST_A - CONST_B*phiRadIn*phiRadIn);
		final double y = CONST_A * phiRadIn;

		//center projection at proper longitude & return answer
		return new Point2D.Double(outCenterX_ + x*rS_, outCenterY_ - y*rS_);	
	}
	
	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		//make point relative to center & validate
		final double x = xx - outCenterX_;
		// The y offset is flipped so that north is positive; anything outside dxMax_ or dyMax_
		// gives null.
		final double y = outCenterY_ - yy;			
		if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_))
			return null;

		//calculate PHI, with check around pole
		double phiRad = y * invRSA_;
		if (Math.abs(phiRad) > Math.PI*0.5)
			return null;
		
		//calculate LAMBDA
		final double lambdaRad = x * invRS_ / (CONST_A - CONST_B*phiRad*phiRad);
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
				// Each row is sampled at its pixel centre, and the loop stops at the first row
				// beyond the pole.
				final double phiRad = (y + 0.5) * invRSA_;
				if (phiRad > Math.PI * 0.5)
					break;
				final double phiDeg = Math.toDegrees(phiRad);
				// Lambda per pixel is constant along a row, so it is computed once. At the pole
				// the divisor is 0 and the row ends immediately.
				final double xFactor = invRS_ / (CONST_A - CONST_B*phiRad*phiRad);
				
				for (x = 0;  x < dxMax_;  x++)
				{	//calculate LAMBDA and check that it's valid
					final double lambdaRad = (x + 0.5) * xFactor;
					// Lambda increases with x, so the first column past PI ends the row.
					if (lambdaRad > Math.PI)
						break;
					
					//arrays are filled starting at NE (1st quadrant)
					set4SymmetricPoints(x, y, Math.toDegrees(lambdaRad), phiDeg);
				}
			}
}	}	}
