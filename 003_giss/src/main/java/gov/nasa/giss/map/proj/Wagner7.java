/*
 * Implements a forward and inverse map for a projection built on an auxiliary latitude. The
 * latitude is compressed through MSUB1 into sinPsi, and the longitude is divided by three. A
 * scaled azimuthal-style formula then places the point, with CSUBX and CSUBY setting the scale.
 * The inverse reverses each step using the plane distance d, the angle delta and the auxiliary
 * sine s. calculateInverseArray fills one quadrant of pixels this way and mirrors it.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Implements the Wagner VII projection.
 */
public class Wagner7 extends ConcavePoleProjection {

    public static final String PROJECTION_NAME = "Wagner VII";
    public static final int PROPERTIES = ProjProperties.POLYCONIC;

    private static final double CONST_N = 1.0 / 3.0; // defined for generality
    private static final double MSUB2 = 1.0;
    private static final double MSUB1 = Math.sin(Math.toRadians(65));
    private static final double CONST_K = 2.0 * Math.sqrt(Math.sin(Math.toRadians(0.5*65.0)));
    /**
     * K appears in opposite powers in CSUBX and CSUBY, so it stretches x and shrinks y by the same
     * factor. Their product stays 4/(n·m1·m2).
     */
    private static final double CSUBX = 2.0 * CONST_K / Math.sqrt(CONST_N * MSUB1 * MSUB2);
    private static final double INV_CSUBX = 1.0 / CSUBX;
    private static final double CSUBY = 2.0 / (CONST_K * Math.sqrt(CONST_N * MSUB1 * MSUB2));
    private static final double INV_CSUBY = 1.0 / CSUBY;
    private static final double HALF_CX = 0.5 * CSUBX;
    private static final double HALF_CY = 0.5 * CSUBY;

    /**
     * STEMP and C0TEMP are the sine and cosine of the auxiliary latitude at the pole.
     */
    private static final double STEMP = MSUB1 * Math.sin(Math.PI / 2.0);
    private static final double C0TEMP = Math.sqrt(1.0 - STEMP * STEMP);
    private static final double C1TEMP = Math.sqrt(2.0 / (1.0 + C0TEMP / 2.0));
    // Size factors of the projection on the unit sphere.
    private static final double WIDTH_FACTOR =  HALF_CX;
    private static final double HEIGHT_FACTOR = HALF_CY * STEMP * C1TEMP;	

    /**
     * Creates an ellipsoidal projection of given width and height, with no margins.
     * @param width
     * @param height
     */
    public Wagner7(int width, int height) {
	this(width, height, 0, 0);
    }

    /**
     * Creates an ellipsoidal projection of given size and given margins.
     * @param size
     * @param margin
     */
    public Wagner7(Dimension size, Dimension margin) {
	this(size.width, size.height, margin.width, margin.height);
    }

    /**
     * Creates an ellipsoidal projection of given width and height, and given margins.
     * @param width default projection width
     * @param height
     * @param xmargin
     * @param ymargin
     */
    public Wagner7(int width, int height, int xmargin, int ymargin) {
        super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
              WIDTH_FACTOR, HEIGHT_FACTOR);
    }

    /**
     * Transforms the given longitude/latitude to the plane, <em>without
     * regard to the edges of the projection</em>.
     * @param lon in degrees in the range [-360, 360].
     * @param lat in degrees in the range [-90, 90].
     * @return Point2D.Double containing the result. Never returns null.
     */
    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
        if (Math.abs(lat) > 90)
            throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");

        double lambdaRad = lonToLambdaRad(lon);
        double phiRad = Math.toRadians(lat);

	final int NRECUR = 3;
	double c1, lambdaRadOver3;
	double sinPsi, cosPsi, bPsi;
	// Dividing longitude by NRECUR keeps the cosine argument within ±pi/3 for lambda in ±pi.
	lambdaRadOver3 = lambdaRad / NRECUR;

	// At lat = 90 this gives sinPsi = MSUB1, so the pole maps to a line, not a point.
	sinPsi = MSUB1 * Math.sin(MSUB2 * phiRad);
	cosPsi = Math.sqrt(1.0 - sinPsi * sinPsi);
	bPsi = cosPsi;
	c1 = Math.sqrt(2.0 / (1.0 + bPsi * Math.cos(lambdaRadOver3)) );

	double x = HALF_CX * bPsi * c1 * Math.sin(lambdaRadOver3);
	double y = HALF_CY * sinPsi * c1;

	// Scale from the unit sphere to the plane.
	x = outCenterX_ + x * rS_;
	y = outCenterY_ - y * rS_;
        return new Point2D.Double(x, y);
    }

    @Override
    public PointLL transformXY2LL(double xx, double yy) {
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy;

        // Points outside the rectangle spanned by dxMax_ and dyMax_ are rejected before any
        // trigonometry.
        if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
            return null;
        }

	double xOverCx = x * INV_CSUBX;
	double yOverCy = y * INV_CSUBY;
	double yOverCyRS = yOverCy * invRS_;

	// delta = 2 asin(d) needs d ≤ 1, otherwise it yields NaN.
	double d = Math.hypot(xOverCx, yOverCy) * invRS_;
	double phiRad = 0.0;
	double lambdaRad = 0.0;
	// Within 1e-5 of the centre, the default lambda = 0 and phi = 0 are returned, which avoids
	// dividing by d.
	if (d > 1e-5) {
	    if (Math.abs(phiRad) > MSUB1) {
	        return null;
	    }
	    double delta = 2.0 * Math.asin(d); // angle to sphere center
	    double s = yOverCyRS * Math.sin(delta) / d; // sine of auxiliary latitude
	    phiRad = Math.asin(s/ MSUB1) / MSUB2;
	    if (!(Math.abs(phiRad) <= Math.PI / 2.0)) {
	        return null;
	    } else if (Math.abs(phiRad) == Math.PI / 2.0) {
		lambdaRad = 0.0;
	    } else {
	        double c0 = Math.sqrt(1.0 - s*s); // cosine of auxiliary latitude
		// Multiplying by 3 undoes the longitude division in the forward transform.
		lambdaRad = 3.0 /* NRECUR */ * Math.acos(Math.min(1.0, Math.cos(delta) / c0));
		if (x < 0.0) lambdaRad = 0.0 - lambdaRad;
	    }
	    // Deal with projection cut
	    if (Math.abs(lambdaRad) > Math.PI) {
	        return null;
	    }
	}

	double phi = Math.toDegrees(phiRad);
	double lambda = Math.toDegrees(lambdaRad);
        return new PointLL(lambdaC_ + lambda, phi);
    }

    @Override
    protected void calculateInverseArray() {
        synchronized(this) {
            double x, y, xOverCx, yOverCy, yOverCyRS, phiRad, lambdaRad;
	    // Fills one quadrant from pixel centres, and set4SymmetricPoints mirrors each value.
	    for (int iy = 0; iy < dyMax_; iy++) {
		// bottom of pixel
		y = iy + 0.5;
		yOverCy = y * INV_CSUBY;
		yOverCyRS = yOverCy * invRS_;
		for (int ix = 0; ix < dxMax_; ix++) {
		    // left of pixel
		    x = ix + 0.5;
	            xOverCx = x * INV_CSUBX;
		    double d = Math.hypot(xOverCx, yOverCy) * invRS_;
		    if (d > 1e-5) { 
			double delta = 2.0 * Math.asin(d); // angle to sphere center
			double s = yOverCyRS * Math.sin(delta) / d; // sine of auxiliary latitude
			// s above MSUB1 lies beyond the pole line, where asin(s/MSUB1) has no value, so the
			// pixel is skipped.
			if (s > MSUB1)
		            continue;
			phiRad = Math.asin(s/ MSUB1) / MSUB2;
			if (phiRad > Math.PI / 2.0) {
			    continue;
			} else if (phiRad == Math.PI / 2.0) {
			    lambdaRad = 0.0;
			} else {
			    double c0 = Math.sqrt(1.0 - s*s); // cosine of auxiliary latitude
			    lambdaRad = 3.0 /* NRECUR */ * Math.acos(Math.cos(delta) / c0);
			}
			// Once lambda passes pi, the rest of the row is treated as outside the map.
			if (lambdaRad > Math.PI)
		            break;
		    } else { 
		        // The centre pixel maps to the central meridian on the equator.
		        phiRad = 0.0; lambdaRad = 0.0;
	            }
                    set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));
                }
            }
        }
    }
}
