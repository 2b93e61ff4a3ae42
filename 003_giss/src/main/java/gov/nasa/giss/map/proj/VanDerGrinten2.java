/*
 * Maps longitude and latitude to a disc of radius rhoBorder_ and back. The forward transform
 * treats the equator, the poles and the central meridian as special cases and uses the general
 * formula only for the rest. That formula works in the positive quadrant and restores the signs
 * afterwards. The inverse maps a plane point to the positive quadrant, recovers the parameter a,
 * and then solves for lambda and phi with two Newton iterations. calculateInverseArray repeats
 * this for one quadrant of pixels and mirrors the results. Parallels and meridians are drawn as
 * circular arcs through three projected points. finishScaling must run before any transform,
 * because the inside-the-circle test reads rhoBorder2_.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Implementation of the Van der Grinten II projection.
 * The map is bounded by a circle.
 */
public class VanDerGrinten2 extends EllipseProjection {

    public static final String PROJECTION_NAME = "Van der Grinten II";
    public static final int PROPERTIES = ProjProperties.POLYCONIC;

    // Size factors of the projection on the unit sphere.
    private static final double WIDTH_FACTOR = Math.PI;
    /**
     * Both factors are pi because on the unit sphere the equator runs from x=-pi to pi and the
     * poles sit at y=±pi, so the outline is a circle.
     */
    private static final double HEIGHT_FACTOR = Math.PI;

    /**
     * Kept for drawing the equator, the central meridian and the meridian arcs, which all end on
     * the border circle.
     */
    protected double rhoBorder_; // Outer border radius in transformed plane.
    /**
     * Cached so the inside test compares squared distances and needs no square root.
     */
    private double rhoBorder2_; // Outer border radius squared.

    /**
     * Converts latitude to the parameter b (b = phi * DB_DPHI). As a derivative, it also feeds the
     * Newton step in iterateX1AtoPhiRad.
     */
    static final double DB_DPHI = 0.6366197723675814;

    /**
     * Creates an ellipsoidal projection of given width and height, with no margins.
     * @param width
     * @param height
     */
    public VanDerGrinten2(int width, int height) {
	this(width, height, 0, 0);
    }

    /**
     * Creates an ellipsoidal projection of given size and given margins.
     * @param size
     * @param margin
     */
    public VanDerGrinten2(Dimension size, Dimension margin) {
	this(size.width, size.height, margin.width, margin.height);
    }

    /**
     * Creates an ellipsoidal projection of given width and height, and given margins.
     * @param width default projection width
     * @param height
     * @param xmargin
     * @param ymargin
     */
    public VanDerGrinten2(int width, int height, int xmargin, int ymargin) {
	super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
	      WIDTH_FACTOR, HEIGHT_FACTOR);
	// Runs after the superclass constructor has set the scaling fields, so rhoBorder_ is derived
	// from the final xmRS_.
	finishScaling();
    }

    @Override
    protected final void finishScaling() {
	// To get bounding circle, must use the larger dimension
	rhoBorder_ = xmRS_;
	rhoBorder2_ = rhoBorder_ * rhoBorder_;
    }

    /**
     * Transforms the given longitude/latitude to the plane, <em>without
     * regard to the edges of the projection</em>.
     * @param lon in degrees in the range [-360, 360].
     * @param lat in degrees in the range [-90, 90].
     */
    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
	double absLat = Math.abs(lat);
	// Longitude is not range-checked here; lonToLambdaRad turns it into an offset from the central
	// meridian.
	if (absLat > 90)
	    throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
	// lambda is measured from the central meridian.
	// In the following always use lambda, NEVER lon.

	double lambdaRad = lonToLambdaRad(lon);

	// Handle the equator and the poles separately.

	if (absLat < 1.e-5) {
	    // On the equator x grows linearly with lambda. At lambda = ±pi it reaches ±pi, the edge of
	    // the disc.
	    double x = lambdaRad;
	    double y = 0.0;

	    // Scale from the unit sphere to the plane.
	    x = outCenterX_ + x * rS_;
	    y = outCenterY_ - y * rS_;
	    return new Point2D.Double(x, y);

	} else if (absLat > (90.-1.e-5)) {
	    // Within 1e-5 degrees of a pole, every longitude collapses to the top or bottom point of
	    // the disc.
	    double x = 0.0;
	    double y = Math.PI;
	    if (lat < 0.0) y = -y;

	    // Scale from the unit sphere to the plane.
	    x = outCenterX_ + x * rS_;
	    y = outCenterY_ - y * rS_;
	    return new Point2D.Double(x, y);
	}

	double phiRad = Math.toRadians(absLat);
	double b = phiRad * DB_DPHI;
	// c plays the role of a cosine paired with b, and is reused in both the central-meridian and
	// the general formulas.
	double c = Math.sqrt(1.0 - b*b);

	// The general formula divides by lambdaRad, so the central meridian needs its own closed form
	// for y, y = pi * b / (1 + c).
	if (lambdaRad == 0.0) {
	    double y1 = b / (1.0 + c);
	    double x = 0.0;
	    double y = Math.PI * y1;
	    if (lat < 0.0) y = -y;

	    // Scale from the unit sphere to the plane.
	    x = outCenterX_ + x * rS_;
	    y = outCenterY_ - y * rS_;
	    return new Point2D.Double(x, y);
	}

	//             a =        0.5 * fabs (PI / lambda - lambda / PI);
	double a = 0.5 * Math.abs(Math.PI / lambdaRad - lambdaRad * M_1OVERPI);
	// Worked case: at lambda = pi, a = 0.5*|1 - 1| = 0, so x1 = c and y = pi*sqrt(1 - c²) = pi*b.
	// Then x² + y² = pi², so the outer meridian lies on the border circle.
	double a2 = a*a;
	double b2 = b*b;
	double c2 = c*c;
	double x1 = (c * Math.sqrt(1.0 + a2) - a * c2) / (1.0 + a2 * b2);
	double x = Math.PI * x1;
	double y = Math.PI * Math.sqrt(1.0 - x1 * (x1 + 2 * a));

	// The formulas give magnitudes only; the signs of lambda and lat choose the quadrant.
	if (lambdaRad < 0.0) x = -x;
	if (lat < 0.0) y = -y;

	// Scale from the unit sphere to the plane.
	x = outCenterX_ + x * rS_;
	y = outCenterY_ - y * rS_;
	return new Point2D.Double(x, y);
    }

    @Override
    public PointLL transformXY2LL(double xx, double yy) {
	double x = xx - outCenterX_;
	// y is flipped because plane coordinates grow downward, while the formulas take north as
	// positive.
	double y = outCenterY_ - yy;

	// First check whether inside bounding circle
	double rho2 = (x*x + y*y);
	if (rho2 > rhoBorder2_) return null;

	// Work in the positive quadrant.
	double xOverRS = Math.abs(x) * invRS_;
	double yOverRS = Math.abs(y) * invRS_;

	double x1 = xOverRS * M_1OVERPI;
	double y1 = yOverRS * M_1OVERPI;

	// On the central meridian y1 = b / (1 + c), which gives b = 2 y1 / (1 + y1²).
	if (x1 == 0.0) {
	    double phi = Math.toDegrees(2.0 * y1 / (1.0 + y1*y1) / DB_DPHI);
	    if (y < 0.0) phi = -phi;
	    return new PointLL(lambdaC_, phi);
	}

	// Comes from rearranging the forward relation y1² = 1 - x1(x1 + 2a), which gives a = (1 - x1²
	// - y1²) / (2 x1).
	double a = -(y1*y1 - 1.0 + x1*x1) / (2.0 * x1);

	double lambdaRad = iterateAtoLambdaRad(a);
	// A lambda beyond pi means the point lies outside the outer meridians, even though it passed
	// the circle test.
	if (Double.isNaN(lambdaRad) || lambdaRad > Math.PI)
	    return null;

	double phiRad = iterateX1AtoPhiRad(x1, a);
	if (Double.isNaN(phiRad))
	    return null;

	double lambda = Math.toDegrees(lambdaRad);
	double phi = Math.toDegrees(phiRad);

	// Undo quick and dirty symmetry unfolding
	if (x < 0.0) lambda = -lambda;
	if (y < 0.0) phi = -phi;
	// Longitudes are relative to the central meridian, so lambdaC_ is added back here.
	return new PointLL(lambdaC_ + lambda, phi);
    }

    @Override
    protected void calculateInverseArray() {
	// Lots of duplication here with "derivation" of inverse so think how to unify?
        synchronized(this) {
            // Fills only the positive quadrant, using pixel centres (index + 0.5), and lets
            // set4SymmetricPoints mirror each value into the other three. Locking on the instance
            // serializes the fill with other code that locks this object.
            double x, y, x1, y1, y1Sq, rho2, a, lambdaRad, phiRad;
	    for (int iy = 0; iy < dyMax_; iy++) {
		// bottom of pixel
		y = iy + 0.5;
		// y1 depends only on the row, so it is computed once per row.
		y1 = y * invRS_ * M_1OVERPI;
		y1Sq = y1*y1;
		for (int ix = 0; ix < dxMax_; ix++) {
		    // left of pixel
		    x = ix + 0.5;
		    rho2 = (x*x + y*y);
		    // First check whether inside bounding circle
		    if (rho2 > rhoBorder2_) break;
		    x1 = Math.abs(x) * invRS_ * M_1OVERPI;
		    a = -(y1Sq - 1.0 + x1*x1) / (2.0 * x1);
		    lambdaRad = iterateAtoLambdaRad(a);
		    if (Double.isNaN(lambdaRad) || lambdaRad > Math.PI)
			break;
		    phiRad = iterateX1AtoPhiRad(x1, a);
		    if (Double.isNaN(phiRad))
			continue;
                    set4SymmetricPoints(ix, iy,
                                        Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));
                }
            }
        }
    }

    /**
     * Solves pi/lambda - lambda/pi = 2a for lambda by Newton iteration.
     * The initial estimate depends on the size of a.
     * @param a
     * @return lambda in radians
     */
    private double iterateAtoLambdaRad(double a) {
	// Newton's method on f(lambda) = pi/lambda - lambda/pi - 2a. Larger a means a smaller root, so
	// the start value shrinks as a grows. For a = 0 the root is pi. From pi/4 the first step gives
	// f = 3.75 and f' ≈ -5.41, which moves lambda to about 1.48.
	double twoA = 2.0 * a;

	double lambdaRad;
	if (a < 3.0)
	    lambdaRad = Math.PI * 0.25;
	else if (a < 14.0)
	    lambdaRad = Math.PI * 0.0625;
	else
	    lambdaRad = 0.0015707963267948967;

	// Stops once a step is under 1e-5 rad. After 33 steps the last estimate is returned whether or
	// not it converged.
	final int MAX_ITER = 33;
	double func, dfunc, dlambdaRad;
	for (int iter = 0; iter < MAX_ITER; iter++) {
	    func = Math.PI/lambdaRad - lambdaRad*M_1OVERPI - twoA;
	    dfunc = -Math.PI/(lambdaRad*lambdaRad) - M_1OVERPI;
	    dlambdaRad = -func / dfunc;
	    lambdaRad += dlambdaRad;
	    if (Math.abs(dlambdaRad) < 1e-5)
		break;
	}

	return lambdaRad;
    }

    boolean showit_ = true;
    
    /**
     * Iterates (Newton) to find phi from x1 and a. Uses positive phi.
     * @param x1 scaled x, unfolded to positive.
     * @param a in original (unfolded to positive) spherical coords.
     * @return phi in radians.
     */
    private double iterateX1AtoPhiRad(double x1, double a) {
	// Newton's method on the forward x1 formula as a function of phi, with a held fixed. dfunc
	// comes from the quotient rule, using dc/dphi = -b*(db/dphi)/c.
	double a2 = a*a;
	double sqrt1plusA2 = Math.sqrt(1.0 + a2);

	double phiRad = (Math.PI*0.25); // As good a guess (!) as any

	double b = 0.0;
	double c = 0.0;
	double numer = 0.0;
	double denom = 0.0;
	double dbDphi = DB_DPHI;
	final int MAX_ITER = 33;
	double func, dfunc, dphiRad;
	for (int iter = 0; iter < MAX_ITER; iter++) {
	    b = phiRad * DB_DPHI;
	    c = Math.sqrt(1.0 - b*b);
	    double b2 = b*b;
	    double c2 = c*c;
	    double dcDphi = 0.5/c * (-2.0*b*dbDphi);

	    numer = c * sqrt1plusA2 - a * c2;
	    denom = 1.0 + a2 * b2;
	    func = numer/denom - x1;
	    dfunc = (sqrt1plusA2-2.0*a*c)*dcDphi/denom - numer/(denom*denom)
		* a2 * 2.0*b*dbDphi;
	    dphiRad = -func / dfunc;
	    phiRad += dphiRad;

	    // Keep phi below pi/2
	    if (Double.isNaN(phiRad)) break;
	    // A NaN estimate ends the loop and is returned, and both callers read that as no solution.
	    if (phiRad >= Math.PI*0.5) phiRad = (phiRad - dphiRad + Math.PI*0.5) / 2;

	    if (Math.abs(dphiRad) < 1e-5)
		break;
	}
	return phiRad;
    }

    /**
     * Draws a parallel as a circular arc through its ends and its
     * point on the central meridian; the equator is a straight line.
     * @param g2d
     * @param lat
     * @param label String the label to write, or null if none.
     */
    @Override
    protected void drawParallel(Graphics2D g2d, double lat, String label) {
        // The equator is a straight line spanning the full diameter of the border circle.
        if (Math.abs(lat) < 1e-5) {
            GraphicUtils.drawLine(g2d, 
                outCenterX_-rhoBorder_, outCenterY_,
                outCenterX_+rhoBorder_, outCenterY_);
        } else {
            double llon = lambdaC_ + -179.99999;
            double rlon = lambdaC_ + 179.99999;
            Point2D.Double dot1 = this.transformLL2XY(llon, lat);
            Point2D.Double dot2 = this.transformLL2XY(lambdaC_, lat);
	    Point2D.Double dot3 = this.transformLL2XY(rlon, lat);
            // The arc is fixed by three projected points: the two ends of the parallel and its
            // crossing of the central meridian.
            GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
        }
    }

    /**
     * Draws a meridian as a circular arc through both poles;
     * the central meridian is a straight line.
     * @param g2d
     * @param lon
     * @param label String the label to write, or null if none.
     */
    @Override
    protected void drawMeridian(Graphics2D g2d, double lon, String label) {
        double lambdaRad = lonToLambdaRad(lon);
        double absLambda = Math.abs(lambdaRad);
        if (absLambda > Math.toRadians(179.99999)) {
            return;
        } else if (absLambda < 1e-5) {
            // The central meridian is a vertical diameter from pole to pole.
            GraphicUtils.drawLine(g2d, outCenterX_, outCenterY_-rhoBorder_,
                                  outCenterX_, outCenterY_+rhoBorder_);
        } else {
	    // The arc passes through both poles and the point on the
	    // equator at distance rhoBorder*lambda/pi from the center.
	    double dxEq = rhoBorder_ * lambdaRad * M_1OVERPI;
	    GraphicUtils.drawCircularArc(g2d,
	        outCenterX_, outCenterY_-rhoBorder_,
		outCenterX_+dxEq, outCenterY_,
		outCenterX_, outCenterY_+rhoBorder_);
        }
    }
}
