/*
 * Maps longitude/latitude to pixel coordinates and back with the Nell-Hammer pseudocylindric
 * projection. The forward transform evaluates the equations directly, then scales by rS_ and
 * offsets from the map center. The inverse solves the y equation for φ by Newton's method, derives
 * λ from x in closed form, and returns null for points off the globe. calculateInverseArray
 * repeats that Newton solve once per grid row, seeded by the previous row, and fills each row from
 * a single x factor.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

public class NellHammer extends GlobalPseudocylindric
{
public static final String PROJECTION_NAME = "Nell-Hammer";	

// Maximum X and Y of territory allowed, as fractions of R.
private static final double WIDTH_FACTOR  = Math.PI;
/**
 * At φ = π/2 the forward y is 2(π/2 − tan(π/4)) = π − 2 ≈ 1.1416, and at φ = 0 with λ = π the
 * forward x is π; these are the two factors here.
 */
private static final double HEIGHT_FACTOR = Math.PI - 2.0;
	
public NellHammer(int width, int height)
{
this(width, height, 0, 0);	
}

public NellHammer(Dimension dim, Dimension margins)
{
this(dim.width, dim.height, margins.width, margins.height);	
}

public NellHammer(int width, int height, int marginX, int marginY)
{
super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC,
	width, height, marginX, marginY, WIDTH_FACTOR, HEIGHT_FACTOR);
}

@Override
public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
{
if (Math.abs(lat) > 90.0) throw new IllegalArgumentException
	("Latitude must be in range [-90,90]&#176;.");

// Translate degrees to radians.
double φradians = Math.toRadians(lat);

// x = λ*(1 + Cosφ)/2
// y = 2*(φ - Tan(φ/2))
double x = 0.5*lonToLambdaRad(lon) * (1.0 + Math.cos(φradians));
double y = 2 * (φradians - Math.tan(0.5*φradians));

// Translate and scale.
x = outCenterX_ + x*rS_;
// Screen y grows downward, so northern latitudes are subtracted from the center.
y = outCenterY_ - y*rS_;

return new Point2D.Double(x, y);			
}

@Override
public PointLL transformXY2LL(double inX, double inY)
{
// Remove center offset, as we go to internal coordinates.
double x = inX - outCenterX_;
double y = outCenterY_ - inY;

// Points outside the half-extents dxMax_ and dyMax_ are off the map.
if (  Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_ ) return null;

// See transformLL2XY for basic equations (using R=1):
//	x = λ*(1 + Cosφ)/2
//	y = 2*(φ - Tan(φ/2))
// φ can't be calculated directly, so solve by Newton's method, where
//	dφ = f(φ)/f'(φ)
//	f(φ)  = φ - Tan(φ/2) - y/2
//	f'(φ) = 1 - 0.5*Sec(φ/2)^2
// Once we get φ, λ follows directly:
//	λ = 2x/(1+Cosφ)

if (Math.abs(y) > ymRS_)
	return null;

double yOver2RS = y*0.5*invRS_;
// Initial guess for Newton's method iterations.
double φradians = 0.5*Math.PI * y / ymRS_;

// The loop stops once a step is under 1e-5 rad; if all 33 steps run out, the last φ is used as is.
// f' falls from 0.5 at φ = 0 to 0 at φ = π/2, so steps lengthen toward the poles.
for (int iter = 0; iter < 33; iter++)
	{
	// We're not at exactly the right point, yet.
	double halfPhiCos = Math.cos(0.5*φradians);
	double dφrad = (φradians - Math.tan(0.5*φradians) - yOver2RS)
		/ (1 - 0.5 / (halfPhiCos * halfPhiCos));
	φradians -= dφrad;
	
	if (Math.abs(dφrad) < 1e-5)
		break;
	} // end iterations

if (φradians > Math.PI*0.5)
	return null;

// invRS_ converts pixel x to units of R, and dividing by 1 + cos φ widens λ toward the poles; for
// example, at φ = π/2, λ = 2x/rS_.
double λradians = 2*x*invRS_ / (1 + Math.cos(φradians));
if (Math.abs(λradians) > Math.PI)
	return null;
	
double φ = Math.toDegrees(φradians);
double λ = Math.toDegrees(λradians);
			
return new PointLL(lambdaC_ + λ, φ);
}	

// Builds the inverse grid without running Newton's method for every pixel:
// φ is solved once per row, starting from the previous row's result.
@Override
protected void calculateInverseArray()
{
synchronized(this)
	{
	// φrad persists across rows, so each row's Newton solve starts at the previous row's root; the
	// first row starts at 0.
	double halfPhiCos, f, df, dφrad, φrad = 0;
	double twoOverRS = 2*invRS_;
	double λrad, xFactor;
	
	for (int iyGrid = 0; iyGrid < dyMax_; iyGrid++)
		{
		// Transform y to input range.
		double y = iyGrid + 0.5;
		double yOver2RS = y*0.5*invRS_;
		
		for (int iter = 0; iter < 33; iter++)
			{
			// We're not at exactly the right point, yet.
			// Faster to use cosine multiplication for repeated Sec^2
			halfPhiCos = Math.cos(0.5*φrad);
			f = φrad - Math.tan(0.5*φrad) - yOver2RS;
			df = 1 - 0.5 / (halfPhiCos * halfPhiCos);
			
			// Get our delta before adding it to current lat/out.rad.
			dφrad = -f/df;
			
			φrad += dφrad;
			if (Math.abs(dφrad) < 1e-5)
				{ // We found the point!
				break;
				} // end if success
			
			} // end iterations
		
		// y only grows with iyGrid, so once φ passes π/2 no later row is solved and the grid loop
		// ends.
		if (φrad > Math.PI*0.5)
			{
			break;
			} // end if we could calculate latitude
		
		double φ = Math.toDegrees(φrad);
			
		// twoOverRS already holds 2·invRS_, so x·xFactor is λ in radians for every pixel of this
		// row.
		xFactor = twoOverRS /	(1 + Math.cos(φrad));
			
		for (int ixGrid = 0; ixGrid < dxMax_; ixGrid++)
			{
			// Transform x to input range.
			double x = (ixGrid + 0.5);
			λrad = x * xFactor;
			
			// Pixels with λ past π are skipped, but the loop still scans the rest of the row.
			if (!(λrad > Math.PI))
				{
				// Get lambda and phi in degrees at full intermediate scale.
				double λ = Math.toDegrees(λrad);
				
				set4SymmetricPoints(ixGrid, iyGrid, λ, φ);
	
				} // end if lambda in bounds
			} // next x
			
		} // next y
	
	} // end synchronized	
} // end calculateInverseArray

} // end NellHammer
