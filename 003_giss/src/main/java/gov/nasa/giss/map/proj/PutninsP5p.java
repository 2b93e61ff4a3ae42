/*
 * Converts between longitude/latitude and pixel positions for the Putniņš P5' projection. Y is
 * A*phi, and X is the longitude term times 0.5*A*(3 - sqrt(1 + B*phi^2)), so the poles are lines.
 * The constructors pass the size, margins and extents to GlobalPseudocylindric, then call
 * finishScaling to cache 1/(R*A). The forward and inverse transforms share the same closed-form
 * factor. calculateInverseArray precomputes one quadrant of pixel centres, which are mirrored
 * across the central meridian and the equator.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/** Putninš P5' projection.
 * 
 * <p>Converted so that north is up and X increases eastward. Forward transformation
 * calculates X from LAMBDA and Y from PHI for a longitude LAMBDAc at the center
 * (outCenterX_ and outCenterY_), inverse calculates LAMBDA from X and PHI from Y.
 */
public class PutninsP5p extends GlobalPseudocylindric
{	/** Projection name. */
	public static final String PROJECTION_NAME = "Putniņš P5'";
	
	// const defs
	/** P5' size adjustment. */
	private static final double CONST_A = 1.013456;
	/** P5' shading factor, 12 / PI^2. */
	private static final double CONST_B = 1.2158542037080533;
	
	/** Width units-of-pixels to radians adjustment factor */
	private static final double	WIDTH_FACTOR = CONST_A * Math.PI;
	/** Height units-of-pixels to radians adjustment factor */
	private static final double	HEIGHT_FACTOR = CONST_A * Math.PI*0.5;

	/** 1 / (R * A). */
	private double invRSA_;
	

	/** Constructs a Putninš P5' map projection using a full rectangular
	 * map for reference.
	 * For creating a new map representing a sub-window of a global projection,
	 * use {@link #PutninsP5p(java.awt.Dimension, java.awt.Dimension)} instead.
	 * @param width Width of world map.
	 * @param height Height of world map.
	 */
	public PutninsP5p(int width, int height)
		{ this(width, height, 0, 0); }

	/** Constructs a Putninš P5' map projection using a subwindow rectangular
	 * map for reference.
	 * @param size Size of world map.
	 * @param margin Margins from edges of sub-window. */
	public PutninsP5p(Dimension size, Dimension margin)
		{ this(size.width, size.height, margin.width, margin.height); }

	/** Constructs a Putninš P5' map projection using a full rectangular
	 * map for reference, with margins.
	 * @param width Width of world map.
	 * @param height Height of world map.
	 * @param xmargin Margin (in points) on either side of the map
	 * 		rectangle.
	 * @param ymargin Margin (in points) above and below the map
	 * 		rectangle.
	 */
	public PutninsP5p(int width, int height, int xmargin, int ymargin)
	{
		// The half-width is A*PI at the equator and the half-height is A*PI/2 at a pole.
		// finishScaling must follow so it sees the superclass's invRS_.
		super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, width, height,
				xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
		finishScaling();
	}

	@Override
	protected final void finishScaling()
	{
		// Both axes divide by A, so this one cached value serves x and y.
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
		// At the equator 3 - sqrt(1) = 2, and with the 0.5 the factor is A. At a pole 1 +
		// (12/PI^2)*(PI^2/4) = 4, giving 3 - 2 = 1, so the pole line is half the equator's length.
		final double x = CONST_A * 0.5 * lonToLambdaRad(lon) *
			(3 - Math.sqrt(1 + CONST_B * phiRadIn*phiRadIn));
		final double y = CONST_A * phiRadIn;

		//center projection at proper longitude & return answer
		return new Point2D.Double(outCenterX_ + x*rS_, outCenterY_ - y*rS_);	
	}
	
	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		//make point relative to center & validate
		final double x = xx - outCenterX_;
		// The screen offset is flipped so north is positive; offsets outside dxMax_ or dyMax_ give
		// null.
		final double y = outCenterY_ - yy;			
		if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_))
			return null;

		//calculate PHI, with check around pole
		final double phiRad = y * invRSA_;
		// Y is linear in phi, so this rejects offsets beyond the pole.
		if (Math.abs(phiRad) > Math.PI*0.5)
			return null;
		
		//calculate LAMBDA
		final double lambdaRad = x * invRSA_ * 2 /
			(3 - Math.sqrt(1 + CONST_B * phiRad*phiRad));
		// For |phi| <= PI/2 the divisor lies between 1 and 2, so lambda stays finite; only points
		// outside the outline exceed PI.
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
				// Rows are taken at pixel centres, and the loop ends at the first row past the
				// pole.
				final double phiRad = (y + 0.5) * invRSA_;
				if (phiRad > Math.PI*0.5)
					break;
				final double phiDeg = Math.toDegrees(phiRad);
				// Despite its name, yFactor is the lambda-per-pixel factor along x for this row.
				final double yFactor = invRSA_ * 2 /
					(3 - Math.sqrt(1 + CONST_B * phiRad*phiRad));
				
				for (x = 0;  x < dxMax_;  x++)
				{	//calculate LAMBDA and check that it's valid
					final double lambdaRad = (x + 0.5) * yFactor;
					// Lambda grows with x, so the first column past PI ends the row.
					if (lambdaRad > Math.PI)
						break;
					
					//arrays are filled starting at NE (1st quadrant)
					set4SymmetricPoints(x, y, Math.toDegrees(lambdaRad), phiDeg);
				}
			}
}	}	}
