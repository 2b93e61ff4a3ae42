/*
 * Maps longitude/latitude to pixel coordinates and back with the Nicolosi globular projection.
 * Only the hemisphere within 90° of lambdaC_ is shown, inside a circle of radius π/2·rS_. The
 * forward transform intersects a meridian circle and a parallel circle in closed form, with
 * special cases for the equator, the central meridian and the bounding meridian. The inverse
 * passes |x| and |y| to transformUnscaledXYtoLambdaPhi and restores the signs;
 * calculateInverseArray calls the same helper for each cell of one quadrant. drawParallel and
 * drawMeridian draw each graticule line as one straight line or one circular arc.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

public class NicolosiGlobular extends EllipseProjection 
{
public static final String PROJECTION_NAME = "Nicolosi Globular";

public static final int PROPERTIES = ProjProperties.GLOBULAR | ProjProperties.POLYCONIC;

// Parallels and meridians are circular arcs within a circle of
// radius Pi/2 (in units of rS).

private static final double WIDTH_FACTOR  = Math.PI*0.5;
private static final double HEIGHT_FACTOR = WIDTH_FACTOR;


public NicolosiGlobular(int width, int height)
{
this(width, height, 0, 0);	
}	

public NicolosiGlobular(Dimension dim, Dimension margins)
{
this(dim.width, dim.height, margins.width, margins.height);	
}
	
public NicolosiGlobular(int width, int height, int marginX, int marginY)
{
super(PROJECTION_NAME, PROPERTIES, 
	width, height, marginX, marginY, WIDTH_FACTOR, HEIGHT_FACTOR);
}	

@Override
public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
{
if (Math.abs(lat) > 90.0) throw new IllegalArgumentException
	("Latitude must be in range [-90,90]&#176;.");

double λrad = lonToLambdaRad(lon);
double lambda = Math.abs(λrad);

// Only the hemisphere centered on lambdaC is shown.
if (lambda > Math.PI*0.5) return null;

double φrad = Math.toRadians(lat);
double phi = Math.abs(φrad);

double out_X = 0, out_Y = 0;

// Each special case avoids a division in the general formula: lat == 0 would make φsign 0/0, and λ
// near 0 would blow up L1 = π/(2λ) − 2λ/π.
if (lat == 0) out_X = λrad;
else if (lambda < 1E-5) out_Y = φrad;
else if (Math.abs(lat) == 90.0) out_Y = φrad; // at a pole
else if (lambda > 1.5707863267948965)
	{ // on the bounding meridian
	double PhiCos = Math.cos(φrad);		
	double PhiSin = Math.sin(φrad);		
	out_X = λrad * PhiCos;
	// On the bounding meridian the point lies on a circle of radius |λ|, so x and y are its polar
	// coordinates at angle φ.
	out_Y = Math.abs(λrad) * PhiSin;
	}
else	
	{
	double PhiCos = Math.cos(φrad);
	double PhiSin = Math.sin(φrad);
	
	double PhiCos2 = PhiCos*PhiCos;
	
	double PhiSin2 = PhiSin*PhiSin;
	
	double F2 = φrad * M_2OVERPI;
	double F1 = (1 - (F2 * F2)) / (PhiSin-F2);
	
	double L1 = HALF_PI/λrad - λrad*M_2OVERPI;
	double F23 = F1/L1;
	double F23sq = F23 * F23;
	double B = 1/(1+F23sq);
	double C = 1./(1+1/(F23sq));
	// D and C belong to the meridian and E and B to the parallel; they feed the two square-root
	// terms below, whose sign is chosen by λsign and φsign so the result lands in the input's
	// quadrant.
	double D = (PhiSin/F23 - L1*0.5) * C;
	double E = (F23sq*PhiSin + F1*0.5) * B;

	double D2 = D*D;
	double E2 = E*E;
	
	// Signs of λ and φ.
	
	double λsign = λrad / lambda;
	// Neither divisor is zero here, because lat == 0 and lambda < 1E-5 were handled above.
	double φsign = φrad / phi;

	out_X = (D + λsign *  Math.sqrt( D2 + C*PhiCos2)) *
		HALF_PI;
	
	out_Y = (E - φsign * Math.sqrt(Math.max(0.0, E2 - B*( F23sq * PhiSin2 + F1*PhiSin - 1)))) *
		HALF_PI;
		
	} // end general case
	
// Translate and scale.
out_X = outCenterX_ + out_X*rS_;
out_Y = outCenterY_ - out_Y*rS_;

return new Point2D.Double(out_X, out_Y);
}

@Override
public PointLL transformXY2LL(double inX, double inY)
{
// Remove center offset.
double x = inX - outCenterX_;
double y = outCenterY_ - inY;

// Test whether the point lies within the bounding square.
	
double xr = HALF_PI;
double yr = xr;

x *= invRS_;
y *= invRS_;
double absX = Math.abs(x), absY = Math.abs(y);
// x and y are now in units of rS_; anything outside the π/2 square is off the map, and the
// square's corners are rejected later by the circle test.
if (absX > xr || absY > yr) return null;

// On the center x or y, the mapping is direct.
double out_lambda = 0;
double out_phi = 0;

// On the axes the helper isn't needed: x = 0 maps to φ = y and y = 0 to λ = x, both in radians.
if (x == 0) out_phi = y;
else if (y == 0) out_lambda = x;
else
	{ 
	// The helper works on non-negative inputs; the signs are restored just below.
	double[] rad = transformUnscaledXYtoLambdaPhi(absX, absY, true);
	if (null == rad) return null;
		
	out_lambda = rad[0];
	out_phi = rad[1];
	
	if (x < 0) out_lambda = -out_lambda;
	if (y < 0) out_phi = - out_phi;
	}

return new PointLL(lambdaC_ + Math.toDegrees(out_lambda), Math.toDegrees(out_phi));
}	

@Override
protected void calculateInverseArray()
{
synchronized(this)
	{
	for (int iyGrid = 0; iyGrid < dyMax_; iyGrid++)
		{
		// Transform y to input range.
		double y = (iyGrid + 0.5);
		double outY  = y*invRS_;
		
		for (int ixGrid = 0; ixGrid < dxMax_; ixGrid++)
			{
			// Transform x to input range.
			double x = ixGrid + 0.5;
			double outX = x*invRS_;

			double[] rad = transformUnscaledXYtoLambdaPhi(outX, outY, false);
			
			if (null == rad)
				{
				// x only grows along the row, so the first cell outside the circle or past λ = π
				// ends that row.
				break;
				} // end if we could not find a fruitful angle
			
			double λrad = rad[0];
			double φrad = rad[1];
			
			// Get lambda and phi in degrees at full intermediate scale.
			double λ = Math.toDegrees(λrad);
			double φ = Math.toDegrees(φrad);
				
			// Only the quadrant with x, y ≥ 0 is solved; set4SymmetricPoints receives each result
			// with its grid indices.
			set4SymmetricPoints(ixGrid, iyGrid, λ, φ);
			} // next x
			
		} // next y
	
	} // end synchronized	
} // end calculateInverseArray

// Converts non-negative unscaled coordinates to {λ, φ} in radians.
// λ follows in closed form from the meridian, a circular arc through both
// poles and (λ, 0); φ is found by Newton's method on the parallel, a circular
// arc through (0, φ) and (Pi/2 Cosφ, Pi/2 Sinφ).
// The debug flag is not used.
final double[] transformUnscaledXYtoLambdaPhi(double x, double y, boolean debug)
{
final double x2 = x * x;
final double y2 = y * y;
// (Pi/2)^2: points outside the bounding circle are off the map.
final double halfPiSq = M_PI2OVER4;
if (x2 + y2 > halfPiSq) return null;

// Near x = 0 the point is on the central meridian, so x and y pass through as λ and φ.
if (x < 1e-10)
	{ 
	if (y > Math.PI*0.5) return null;

	else return new double[] {x, y};
	}

// On the equator, x coincides with λ.
if (y < 1e-10) return new double[] {x, y};

// Center of the meridian's circle on the x axis.
double x0 = 0.5 / x * (x2 + y2 - halfPiSq);

double x02 = x0*x0;
// The meridian circle passes through (0, ±π/2), so its radius is √(x0² + (π/2)²), and λ is where
// it meets the equator: x0 plus that radius. Example: x = 1, y = 0.5 gives x0 ≈ −0.6087, radius ≈
// 1.6846 and λ ≈ 1.0759.
double λrad = x0 + Math.sqrt(x02 + halfPiSq);

if (Double.isNaN(λrad)) return null;
if (λrad > Math.PI) return null;

// Initial guess for Newton's method iterations: the highest latitude whose
// parallel still reaches x, so the steps approach the root from above.
double φrad = Math.acos(x / HALF_PI) - 1e-9;

for (int iter = 0; iter < 33; iter++)
	{
	double cosφ = Math.cos(φrad);
	double sinφ = Math.sin(φrad);
	// Outer end of the parallel.
	double xa = HALF_PI * cosφ;
	double ya = HALF_PI * sinφ;
	if (xa < x)
		{
		// The parallel doesn't reach x; step toward the equator.
		φrad -= Math.toRadians(1.0);
		}
	else
		{
		double b = ya - φrad;
		double a2PlusB2 = xa*xa + b*b;
		double invB = 1.0 / b;
		double inv2B = 0.5 * invB;
		// Radius of the parallel's circle.
		double rp = inv2B * a2PlusB2;
		double root = Math.sqrt(rp*rp - x2);
		double dadφ = -HALF_PI * sinφ;
		double dbdφ = HALF_PI * cosφ - 1.0;
		double drpdφ = inv2B * (2.0 * (xa*dadφ + b*dbdφ) - invB * a2PlusB2 * dbdφ);
		// f is the parallel's height at x minus the target y; df is its derivative through rp,
		// with dadφ, dbdφ and drpdφ from the chain rule.
		double f = φrad + rp - root - y;
		double df = 1.0 + (1.0 - 0.5 / root * (2.0 * rp)) * drpdφ;
		double dφrad = -f / df;
		φrad += dφrad;
		// There is no convergence flag: after 33 steps without a small step, the last φ is
		// returned.
		if (Math.abs(dφrad) < 1e-5) break;
		}
	}

// Our result.
return new double[] {λrad, φrad};
}

@Override
protected void drawParallel(Graphics2D g2d, double lat, String latText)
{
// The two ends sit just inside ±90° of the central meridian, at the edge of the visible
// hemisphere.
double lon = lambdaC_ - 89.99999;
Point2D.Double absLT = transformLL2XYIgnoreMargins(lon, lat);
lon = lambdaC_ + 89.99999;
Point2D.Double absRT = transformLL2XYIgnoreMargins(lon, lat); 
if (lat == 0) GraphicUtils.drawLine(g2d, absLT, absRT);

else
	{
	Point2D.Double absCenter = transformLL2XYIgnoreMargins(lambdaC_, lat);
	boolean northernIndic = lat > 0;
	
	// The parallel is a circular arc through its point on the central
	// meridian and its two end points; its center lies on the central meridian.
	
	final double absCentY = Math.abs(absCenter.y - outCenterY_);	
	double rightDiffX = absRT.x - outCenterX_;
	// Setting the distances from (0, rBar) to (0, absCentY) and to (rightDiffX, rightDiffY) equal
	// gives the rBar formula; all three are measured from the map center, with y taken as a
	// magnitude.
	double rightDiffY = Math.abs(absRT.y - outCenterY_);
	
	// Here, rBar is the Y-coordinate position of the circle center 
	// only, not the circle's radius.
	// Assumes rightDiffY != absCentY.
	double rBar = 0.5 / (rightDiffY - absCentY) * (rightDiffX*rightDiffX + rightDiffY*rightDiffY - absCentY*absCentY);
	
	// Center of the circle.
	double centerX = outCenterX_;
	// Screen y grows downward, so a northern parallel's center moves up by rBar and a southern one
	// moves down.
	double centerY = northernIndic? outCenterY_-rBar: outCenterY_+rBar;
	
	// Radius of the circle.
	double correctR = Math.abs(absCentY - rBar);
	
	// Half the angle spanned by the arc.
	double eAngle = Math.asin(rightDiffX/correctR); 
	double eAngleDeg = Math.toDegrees(eAngle);
	// Arc2D angles are in degrees with 90° pointing up. Starting at eAngle − 90° and sweeping
	// −2·eAngle covers the lower part of the circle for northern parallels; starting at eAngle +
	// 90° covers the upper part for southern ones.
	double startAngleDeg = northernIndic? eAngleDeg - 90: eAngleDeg + 90;
	Arc2D.Double drawableParallel = new Arc2D.Double(Arc2D.OPEN);
	drawableParallel.setArcByCenter(centerX, centerY, correctR, startAngleDeg, -2*eAngleDeg, Arc2D.OPEN);
	g2d.draw(drawableParallel);
	} // end if not equator

} // end drawParallel


@Override
protected void drawMeridian(Graphics2D g2d, double lon, String lonText)
{
double lambdaRad = lonToLambdaRad(lon);
double lambda = Math.abs(lambdaRad);
// Meridians at or beyond 90° from lambdaC_ are not drawn; the central one is a straight line
// between the poles at ±π/2·rS_.
if (lambda >= Math.PI*0.5) return;
// Other meridians are circular arcs through both poles and the equator crossing λ·rS_ from the
// center, the same circle that transformUnscaledXYtoLambdaPhi inverts.
if (lambda < 1E-5)
	GraphicUtils.drawLine(g2d, outCenterX_, 
		outCenterY_-Math.PI*0.5*rS_, 
		outCenterX_, 
		outCenterY_+Math.PI*0.5*rS_);
else
	GraphicUtils.drawCircularArc(g2d,
		outCenterX_, 
		outCenterY_-Math.PI*0.5*rS_,
		outCenterX_ + lambdaRad*rS_, 
		outCenterY_, 
		outCenterX_, 
		outCenterY_+Math.PI*0.5*rS_);
}

}
