/*
 * Converts between longitude/latitude and pixel positions for the Putniņš P4' projection through
 * an auxiliary angle psi, where sin(psi) = C*sin(phi). X is A*lambda*cos(psi)/cos(psi/3) and Y is
 * B*sin(psi/3). The constructors pass the size, margins and extents to GlobalPseudocylindric, then
 * finishScaling caches both 1/(R*A) and 1/(R*B) from invRS_. The inverse recovers psi from y and
 * then phi and lambda in closed form, with no iteration. calculateInverseArray applies the same
 * steps to one quadrant of pixel centres.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/** Putninš P4' projection.
 * 
 * <p>Converted so that north is up and X increases eastward. Forward transformation
 * calculates X from LAMBDA and Y from PHI for a longitude LAMBDAc at the center
 * (outCenterX_ and outCenterY_), inverse calculates LAMBDA from X and PHI from Y.
 */
public class PutninsP4p extends GlobalPseudocylindric
{	/** Projection name. */
	public static final String PROJECTION_NAME = "Putniņš P4'";
	
	// const defs
	/** P4' width constant. */
	private static final double CONST_A = 2d * Math.sqrt(0.1909859317102744);
	/** P4' height constant. */
	private static final double CONST_B = 2d * Math.sqrt(3.7699111843077517);
	/** Factor relating sine of latitude to sine of the auxiliary angle PSI. */
	private static final double CONST_C = 0.8838834764831844;
	/** Inverted CONST_C included in XY=> LL transform for speed. */
	private static final double INV_C = 1.131370849898476;

	/** Width units-of-pixels to radians adjustment factor */
	private static final double	WIDTH_FACTOR = CONST_A * Math.PI;
	/** Height units-of-pixels to radians adjustment factor */
	private static final double	HEIGHT_FACTOR =  CONST_B * Math.sin(
		Math.asin(PutninsP4p.CONST_C) / 3d);

	/** 1 / (R * A). */
	private double invRSA_;
	/** 1 / (R * B). */
	private double invRSB_;

	/** Constructs a Putninš P4' map projection using a full rectangular
	 * map for reference.
	 * For creating a new map representing a sub-window of a global projection,
	 * use {@link #PutninsP4p(java.awt.Dimension, java.awt.Dimension)} instead.
	 * @param width Width of world map.
	 * @param height Height of world map.
	 */
	public PutninsP4p(int width, int height)
		{ this(width, height, 0, 0); }

	/** Constructs a Putninš P4' map projection using a subwindow rectangular
	 * map for reference.
	 * @param size Size of world map.
	 * @param margin Margins from edges of sub-window. */
	public PutninsP4p(Dimension size, Dimension margin)
		{ this(size.width, size.height, margin.width, margin.height); }

	/** Constructs a Putninš P4' map projection using a full rectangular
	 * map for reference, with margins.
	 * @param width Width of world map.
	 * @param height Height of world map.
	 * @param xmargin Margin (in points) on either side of the map
	 * 		rectangle.
	 * @param ymargin Margin (in points) above and below the map
	 * 		rectangle.
	 */
	public PutninsP4p(int width, int height, int xmargin, int ymargin)
	{
		// HEIGHT_FACTOR is y at a pole: with sin(phi) = 1, psi = asin(C), so y = B*sin(asin(C)/3).
		// WIDTH_FACTOR is x at lambda = PI on the equator, where psi = 0 and cos(0)/cos(0) = 1.
		// The call to finishScaling must follow this one.
		super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, width, height,
				xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
		finishScaling();
	}

	@Override
	protected final void finishScaling()
	{
		// One cached factor serves each axis: A scales x and B scales y.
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

		//calculate angle PSI & then X and Y, and do R scaling
		final double phiRadIn = Math.toRadians(lat);
		// Psi is the auxiliary angle that both coordinates are written in; it is 0 at the equator.
		final double psi = Math.asin(CONST_C * Math.sin(phiRadIn));
		// The factor cos(psi)/cos(psi/3) is 1 at the equator and falls toward the poles.
		final double x = CONST_A * lonToLambdaRad(lon) *
			Math.cos(psi)/(Math.cos(psi/3d));
		final double y = CONST_B * Math.sin(psi/3d);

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

		//get sine of psi & then PHI, with check around pole
		final double psi = 3d * Math.asin(y * invRSB_);
		// Inverse of the forward step sin(psi) = C*sin(phi), using the precomputed INV_C.
		double phiRad = Math.asin(Math.sin(psi) * INV_C);

		if (Double.isNaN(phiRad) || Math.abs(phiRad) > Math.PI*0.5)
			return null;
		
		//calculate LAMBDA
		final double lambdaRad = x * invRSA_ *
			(Math.cos(psi/3d) / Math.cos(psi));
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
				// Each row is sampled at its pixel centre, and psi is recovered the same way as in
				// transformXY2LL.
				double psi = 3d * Math.asin((y + 0.5) * invRSB_);
				double sinPSI_C = Math.sin(psi) * INV_C;
				final double phiRad = Math.asin(sinPSI_C);
				if (phiRad > Math.PI*0.5)
					break;
				
				final double phiDeg = Math.toDegrees(phiRad);
				// Lambda per pixel depends only on psi, so it is computed once per row.
				final double xFactor = invRSA_ *
					(Math.cos(psi/3d)/Math.cos(psi));
				
				for (x = 0;  x < dxMax_;  x++)
				{	//calculate LAMBDA and check that it's valid
					final double lambdaRad = (x + 0.5) * xFactor;
					// Here a column past PI is skipped with continue, so the loop still visits
					// every remaining column in the row.
					if (lambdaRad > Math.PI)
						continue;
					
					//arrays are filled starting at NE (1st quadrant)
					set4SymmetricPoints(x, y, Math.toDegrees(lambdaRad), phiDeg);
				}
			}
}	}	}
