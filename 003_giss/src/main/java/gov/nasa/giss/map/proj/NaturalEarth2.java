/*
 * Maps longitude/latitude to pixel coordinates and back with the Natural Earth II polynomial world
 * projection. The forward transform evaluates polynomials in λ and φ directly, then scales by rS_
 * and offsets from the map center. The inverse removes the center offset and solves the y
 * polynomial for φ by Newton's method in iterateYOverRSToPhiRad. It then gets λ by multiplying x
 * by the reciprocal x polynomial from xFactorForPhiRad. calculateInverseArray reuses both helpers
 * to fill the inverse grid row by row while holding the instance lock.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
* Natural Earth II map projection.
*/


public class NaturalEarth2 extends GlobalPseudocylindric
{
public static final String PROJECTION_NAME = "Natural Earth II";


// Polynomial constants.
private static final double A1 = 0.84719;
private static final double A2 = -0.13063;
private static final double A3 = -0.04515;
private static final double A4 = 0.05494;
private static final double A5 = -0.02326;
private static final double A6 = 0.00331;
private static final double B1 = 1.01183;
private static final double B2 = -0.02625;
private static final double B3 = 0.01926; 
private static final double B4 = -0.00396;		

// Maximum X and Y of territory allowed, as fractions of R.
private static final double WIDTH_FACTOR  = 2.661525880194737;
private static final double HEIGHT_FACTOR = 1.424230405958047;
	

public NaturalEarth2(int w, int h)
{
this(w, h, 0, 0);
}

public NaturalEarth2(Dimension map, Dimension margins)
{
this(map.width, map.height, margins.width, margins.height);
}

public NaturalEarth2(int w, int h, int marginX, int marginY)
{
super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC,
	w, h, marginX, marginY, WIDTH_FACTOR, HEIGHT_FACTOR);
}

@Override
public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
{
if (Math.abs(lat) > 90) throw new IllegalArgumentException
	("Latitude must be in range [-90,90]&#176;.");

double λradians = lonToLambdaRad(lon);
double φradians = Math.toRadians(lat);

double x, y;
// At the equator every power of φ vanishes, so x reduces to λ·A1; for example λ = π gives x ≈
// 2.6615 before scaling by rS_.
if (φradians == 0)
	{ x = λradians * A1;
	  y = 0; }
else
	{ double φ2 = φradians * φradians;
	  double φ4 = φ2 * φ2;
	  double φ6 = φ4 * φ2;
	  double φ8 = φ6 * φ2;
	  double φ10 = φ8 * φ2;
	  double φ12 = φ10 * φ2;
	  // Worked example: φ = 1 rad makes every power of φ equal to 1, so y = B1 + B2 + B3 + B4 =
	  // 1.00088.
	  y = φradians * (B1 + B2*φ8 + B3*φ10 + B4*φ12);
	if (λradians == 0)
		x = 0;
	else
		x = λradians * (A1 + A2*φ2 + φ12 
			* (A3 + A4*φ2 + A5*φ4 + A6*φ6));
	}

			
// Translate and scale.

x = outCenterX_ + x*rS_;
// Screen y grows downward, so northern latitudes (positive y) are subtracted from the center.
y = outCenterY_ - y*rS_;

return new Point2D.Double(x, y);			
}

@Override
public PointLL transformXY2LL(double inX, double inY)
{
// Remove center offset.

double x = inX - outCenterX_;
double y = outCenterY_ - inY;

// Points beyond the half-extents dxMax_ or dyMax_ are off the map and give null.
if (   Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_	) return null;

// In rS-adjusted coordinates, 
//	x == λ * (A1 + A2*φ^2 + φ^12 * (A3 + A4*φ^2 + A5*φ^4 + A6*φ^6))
// and	y == φ * (B1 + B2*φ^8 + B3*φ^10 + B4*φ^12).
// Note that when φ=0, x == λ*A1.
// Analytically solving for φ is very hard, so iterate with Newton's method,
// using the derivative of the y equation above:
//	y' = B1 + 9*B2*φ^8 + 11*B3*φ^10 + 13*B4*φ^12.

if (Math.abs(y) > ymRS_)
	return null;

double φradians;
if (y == 0)
	φradians = 0;
else
	{ 
	double yOverRS = y*invRS_;
	// The seed is π/2 scaled linearly by y / ymRS_, so it carries the sign of y; a failed or
	// out-of-range solve comes back as NaN and becomes null.
	φradians = iterateYOverRSToPhiRad(yOverRS, Math.PI*0.5 * y / ymRS_);
	if (Double.isNaN(φradians)) return null;
	}

// Next, solve for λ.
double λradians;
if (x == 0)
	λradians = 0;
else if (φradians == 0)
	λradians = x*invRS_ / A1;
else
	{
	// xFactorForPhiRad already includes invRS_, so this takes pixel x straight to radians.
	λradians = x * xFactorForPhiRad(φradians);
	// If we're beyond Pi radians, we've fallen off the globe.
	if (Math.abs(λradians) > Math.PI) return null;
	}

double φ = Math.toDegrees(φradians);
double λ = Math.toDegrees(λradians);
// Including lambda center.
return new PointLL(lambdaC_ + λ, φ);
}		
	

// Builds the inverse grid without running Newton's method for every pixel:
// φ is solved once per row, seeded from the previous row's result, and
// for that row λ then follows linearly from x.
@Override
protected void calculateInverseArray()
{
synchronized(this)
	{
	double φrad = 0;
	
	for (int iyGrid = 0; iyGrid < dyMax_; iyGrid++)
		{
		// Transform y to input range.
		double y = iyGrid + 0.5;
		double yOverRS = y*invRS_;
		// Starting from the prior row's φ keeps Newton's method
		// close to the solution.
		φrad = iterateYOverRSToPhiRad(yOverRS, φrad + 1e-5);
			
		// A NaN stops the whole grid, not just this row, because rows run from the equator outward
		// and no later row is tried.
		if (Double.isNaN(φrad)) break;
		
		double φ = Math.toDegrees(φrad);
			
		double xFactor = xFactorForPhiRad(φrad);
			
		for (int ixGrid = 0; ixGrid < dxMax_; ixGrid++)
			{
			double x = (ixGrid + 0.5);
			// Transform x to input range.
			double λ = x*xFactor;
			// λ grows with x along the row, so once it passes π every later pixel does too and
			// break ends the row.
			if (λ > Math.PI)
				break;
			
			else
				{
				λ = Math.toDegrees(λ);
				
				// Only the quadrant with x, y ≥ 0 is solved; set4SymmetricPoints receives each
				// result with its grid indices.
				set4SymmetricPoints(ixGrid, iyGrid, λ, φ);
	
				} // end if lambda in bounds
			} // next x
		} // next y
	
	} // end synchronized	
} // end calculateInverseArray



// Common between transformXY2LL and calculateInverseArray.
private double xFactorForPhiRad(double φradians)
{
double φ2 = φradians * φradians;
double φ4 = φ2 * φ2;
double φ6 = φ4 * φ2;
double φ8 = φ6 * φ2;
double φ10 = φ8 * φ2;
double φ12 = φ10 * φ2;

// The result is invRS_ divided by the x polynomial, so pixel x times it is λ in radians.
double xFactor = invRS_ /	(A1 + A2*φ2 + φ12 * 
			(A3 + A4*φ2 + A5*φ4 + A6*φ6));
	
return xFactor;
}

// Common between transformXY2LL and calculateInverseArray.
private double iterateYOverRSToPhiRad(double yOverRS, double φradSeed)
{
boolean foundHit = false;
double f, df;
double dφrad, φrad = φradSeed;

// Newton's method on f(φ) = y(φ) − y/rS, using the derivative of the y polynomial, for at most 33
// steps; it stops once a step is under 1e-5 rad.
for (int iter = 0; iter < 33; iter++)
	{
	// We're not at exactly the right point, yet.
	double φ2 = φrad * φrad;
	double φ4 = φ2 * φ2;
	double φ6 = φ4 * φ2;
	double φ8 = φ6 * φ2;
	double φ10 = φ8 * φ2;
	double φ12 = φ10 * φ2;

	double BphiTimesBetas = φrad * (B1 + B2*φ8 + B3*φ10 + B4*φ12);
	
	f = BphiTimesBetas - yOverRS;
	df = B1 + 9*B2*φ8 + 11*B3*φ10 + 13*B4*φ12;
	dφrad = -f/df;
	
	φrad += dφrad;
	
	if (Math.abs(dφrad) < 1e-5)
		{ // We found the point!
		foundHit = true;
		break;
		} // end if success

	} // end iterations

// Returns NaN if no step got below 1e-5 or the root lies beyond π/2. Only the upper bound is
// checked, so a negative y yields a negative φ.
return foundHit && φrad <= Math.PI*0.5? φrad: Double.NaN;
}		

}
