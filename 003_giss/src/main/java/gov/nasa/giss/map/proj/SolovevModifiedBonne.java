/*
 * Implements the forward and inverse Solov'ev modified Bonne transforms for one lobe centered on
 * longitude 90, along with the lobe's outline and graticule drawing. With rho = cot(phi1) +
 * C1(phi1 − phi) as the radius of each parallel and theta = C2·lambda·cos(phi)/rho as the angle
 * along it, x = rho·sin(theta) and y = yshift + cot(phi1) − rho·cos(theta); transformXY2LL and
 * calculateInverseArray invert these formulas. prepareScaling must run first: it fills phi1Rad_,
 * cotPhi1_ and yshift_, which every transform reads, and it sets the size factors from the lobe's
 * extent. Because rho depends only on latitude, every parallel is a circular arc: parallels and
 * the bottom edge are drawn as three-point arcs, and meridians as sampled Bezier curves.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * The Solov'ev modified Bonne projection.  The map is a lobe bounded
 * below by the 30&deg; parallel and at the sides by the meridians
 * 110&deg; on either side of the central longitude.
 */
public class SolovevModifiedBonne extends BiSymmetricProjection {

    /**
     * The projection name. */
    public static final String PROJECTION_NAME = "Solov'ev Modified Bonne";

    public static final int PROPERTIES = ProjProperties.PSEUDOCONIC;
    private static final double DEFAULT_PHI1 = 52.3;

    /**
     * The constructor passes these, but prepareScaling replaces them through setSizeFactors with
     * the lobe's measured extent.
     */
    private static final double WIDTH_FACTOR = 2 * Math.PI;
    private static final double HEIGHT_FACTOR = Math.PI;

    private double phi1_ = DEFAULT_PHI1;       // in degrees
    private double phi1Rad_;                   // in radians
    private double cotPhi1_;                   // cot(phi1)
    private double yshift_;                    // y-center in original coord
    private double lobeTipLat_;                // lat of max y along lobe


    // Constants for the Modified Bonne algorithm.
    private static final double CONST_C1 = 1.02;
    private static final double CONST_C2 = 0.95;
    /**
     * Reciprocals used by the inverse transforms, so they multiply instead of divide.
     */
    private static final double INV_C1 = 1.0 / CONST_C1;
    private static final double INV_C2 = 1.0 / CONST_C2;

    /** Central longitude */
    private static final double CENTER_LON = 90.0;
    /** Maximum longitude offset from the center */
    private static final double MAX_DLAMBDA = 110.0;
    private static final double MAX_DLAMBDA_RAD = Math.toRadians(MAX_DLAMBDA);
    /** An angle just less than {@code MAX_DLAMBDA}. */
    private static final double ALMOST_MAX_DLAMBDA = 109.99999;  // max 110
    /** The effective maximum delta longitude for this projection */
    private static final double C2_MAX_DLAMBDA_RAD = CONST_C2 * MAX_DLAMBDA_RAD;

    /** Latitude of the clamped border in degrees */
    private static final double MIN_PHI = 30.0;
    /** Latitude of the clamped border in radians */
    private static final double MIN_PHI_RAD = Math.toRadians(MIN_PHI);  // in radians


    public SolovevModifiedBonne(int width, int height) {
        this(width, height, 0, 0);
    }

    public SolovevModifiedBonne(Dimension size, Dimension margin) {
        this(size.width, size.height, margin.width, margin.height);
    }

    public SolovevModifiedBonne(int width, int height,
                                int xmargin, int ymargin) {
        super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
                WIDTH_FACTOR, HEIGHT_FACTOR);
        autoscale();
    }


    // Options panel will check these to disable options.
    @Override
    public boolean isRecenterableLon() {
        // setCenter pins longitude to CENTER_LON, so recentering in longitude would have no
        // effect.
        return false;
    }
    @Override
    public boolean isRecenterableLat() {
        return false;
    }


    /**
     * Sets the center, always using the fixed central longitude.
     *
     * @param lon the center longitude in degrees (ignored)
     * @param lat the center latitude in degrees
     */
    @Override
    public void setCenter(double lon, double lat) {
        // The lobe's bounds and the transforms' tests are all fixed about longitude 90, so any
        // requested center longitude is replaced.
        super.setCenter(CENTER_LON, lat);
    }


    /**
     * This projection sets the width and height factors once the
     * {@code phi1} variable is set.
     */
    @Override
    protected void prepareScaling() {
        phi1Rad_ = Math.toRadians(phi1_);
        cotPhi1_ = 1.0 / Math.tan(phi1Rad_);

        // Determine the left-right extent of the lobe.
        double latX = MIN_PHI;
        // The lobe is widest where the 30° parallel meets the ±110° meridians; for the default
        // phi1 of 52.3, rho ≈ 1.170, theta ≈ 1.350 rad and the width factor ≈ 1.142.
        double phiRad = Math.toRadians(MIN_PHI);
        double rhoRad = cotPhi1_ + CONST_C1 * (phi1Rad_ - phiRad);
        double thetaRad = C2_MAX_DLAMBDA_RAD * Math.cos(phiRad) / rhoRad;
        double widthFactor = rhoRad * Math.sin(thetaRad);

        // Determine the vertical extent of the lobe.
        double rhoRad1 = cotPhi1_ + CONST_C1 * (phi1Rad_ - Math.PI / 2);
        // At the pole on the center line, y1 = cot(phi1) − rho reduces to C1(pi/2 − phi1), about
        // 0.671 for the default phi1.
        double y1 = cotPhi1_ - rhoRad1 * Math.cos(0);  // thetaRad = 0 at center

        // The other extent is at the max y of the end points.
        double lobeTipLat = latitudeOfLobeMaxY();  // in degrees
        // The lobe tips, where the ±110° meridians rise highest, may lie above the pole, so y1
        // keeps the larger of the two.
        double phiRad1 = Math.toRadians(lobeTipLat);
        double rhoRad2 = cotPhi1_ + CONST_C1 * (phi1Rad_ - phiRad1);
        double thetaRad1 = C2_MAX_DLAMBDA_RAD * Math.cos(phiRad1) / rhoRad2;
        double lobeY = cotPhi1_ - rhoRad2 * Math.cos(thetaRad1);
        y1 = Math.max(y1, lobeY);
        
        // The other extent is at the lower border (although unlikely!)
        double phiRad2 = MIN_PHI_RAD;
        // The bottom is the 30° parallel on the center line, where cos(theta) is 1 and y is lowest
        // on that circle: y2 = cot(phi1) − rho, about −0.397 for the default.
        double rhoRad3 = cotPhi1_ + CONST_C1 * (phi1Rad_ - phiRad2);
        double y2 = cotPhi1_ - rhoRad3 * Math.cos(0);  // thetaRad = 0 at center
        
        // Set the yshift to place y at exact center.
        yshift_ = -0.5 * (y1 + y2);
        // If y1 stays at 0.671 and y2 is −0.397, then yshift is −0.137, moving both extremes to
        // ±0.534, which becomes the height factor.
        double heightFactor = .5 * Math.abs(y1 - y2);

        setSizeFactors(widthFactor, heightFactor);
    }


    /**
     * Converts geographic location to projection coordinates.
     *
     * @param lon the longitude in degrees
     * @param lat the latitude in degrees
     * @return the Point2D with (x,y) coordinates on the projection
     * plane.
     */
    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
        // An impossible latitude throws, whereas points that merely lie off the lobe return null.
        if (Math.abs(lat) > 90.0) {
            throw new IllegalArgumentException(
                    "Latitude" + " must be in range [-90,90]&#176;.");
        }

        if (lat < MIN_PHI) {  // not part of the projection (it's the border).
            return null;
        }

        double phiRad = Math.toRadians(lat);
        double rhoRad = cotPhi1_ + CONST_C1 * (phi1Rad_ - phiRad);

        // theta divides by rho, so near rho = 0 a fixed point on the vertical center line is
        // returned instead.
        if (Math.abs(rhoRad) < 1.E-5) {
            // If rhoRad is small, we're near the pole and y is significant,
            // but x is insignificant.  Return the pole.
            return new Point2D.Double(outCenterX_, outCenterY_ - yshift_ * rS_);
        }

        // Make sure we're in bounds.
        double lambda = MapUtils.normalizeMP180(lon - CENTER_LON);
        // The offset is taken from CENTER_LON after normalizing, so lon −20 and lon 200 both sit
        // exactly on the 110° edge and are accepted.
        if (Math.abs(lambda) > MAX_DLAMBDA) {
            return null;
        }

        double lambdaRad = Math.toRadians(lambda);
        double thetaRad = CONST_C2 * lambdaRad * Math.cos(phiRad) / rhoRad;

        double x = rhoRad * Math.sin(thetaRad);
        double y = yshift_ + cotPhi1_ - rhoRad * Math.cos(thetaRad);

        // Screen y grows downward, so projection y is subtracted from the center.
        x = outCenterX_ + x * rS_;  // center is origin in original coord
        y = outCenterY_ - y * rS_;

        return new Point2D.Double(x, y);
    }


    /**
     * Converts X,Y screen coordinate to longitude, latitude.
     *
     * @param xx the X screen coordinate in the maps area
     * @param yy the Y screen coordinate in the maps area
     * @return the Lon-lat point, or null if the x,y is outside
     * the image area.
     */
    @Override
    public PointLL transformXY2LL(double xx, double yy) {
        double x = xx - outCenterX_;  // subtracting center makes it easier
        double y = outCenterY_ - yy;

        // Points beyond dxMax_ or dyMax_ from the center lie outside the map area.
        if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
            return null;
        }

        double xOverRS = x * invRS_;
        // Removing yshift_ returns to unshifted coordinates; y1 is then the vertical offset from
        // the circles' common center at (0, cot(phi1)), and the hypot of the two offsets is rho.
        double yOverRS = y * invRS_ - yshift_;
        double y1 = cotPhi1_ - yOverRS;
        // For a negative phi1, rho is negative, so pmFac gives rho that sign and flips both atan2
        // arguments so that theta lands on the matching branch.
        double pmFac = (phi1_ < 0) ? -1 : 1;  // (+, -) selector
        double rhoRad = pmFac * Math.hypot(xOverRS, y1);
        // Inverts rho = cot(phi1) + C1(phi1 − phi) to get phi = phi1 + (cot(phi1) − rho)/C1.
        double phiRad = cotPhi1_ - rhoRad;
        phiRad = phi1Rad_ + INV_C1 * phiRad;
        if (Math.abs(phiRad) > Math.PI / 2) {
            return null;
        }

        double thetaRad = Math.atan2(pmFac * xOverRS, pmFac * y1);


        // Inverts theta = C2·lambda·cos(phi)/rho.
        double lambdaRad = thetaRad * rhoRad * INV_C2 / Math.cos(phiRad);
        if (Math.abs(lambdaRad) > Math.PI) {
            return null;
        }

        double lambda = Math.toDegrees(lambdaRad);
        // These are the forward transform's rejections, beyond ±110° or south of 30°. The
        // longitude is returned as CENTER_LON plus the offset without renormalizing, so it lies
        // between −20 and 200.
        if (Math.abs(lambda) > MAX_DLAMBDA) {
            return null;
        }

        double phi = Math.toDegrees(phiRad);
        if (phi < MIN_PHI) {
            return null;
        }

        return new PointLL(CENTER_LON + lambda, phi);
    }


    /**
     * Finds the longitude and latitude for each X and Y location in the
     * inverse array.
     */
    @Override
    protected void calculateInverseArray() {
        // Derived from transformXY2LL().
        synchronized (this) {
            // The whole fill runs while holding this object's lock. It scans only the ix ≥ 0 half
            // and passes each accepted point, with its indices, to set2SymmetricPoints. Distances
            // are in pixels from the center, taken at pixel centers.
            double pmFac = (phi1_ < 0) ? -1 : 1;  // (+, -) selector
            for (int iy = -dyMax_; iy < dyMax_; iy++) {
                // Half-pixel offsets put rows at ±0.5, ±1.5 and so on, symmetric about the center.
                double y = iy + .5;

                double yOverRS = y * invRS_ - yshift_;
                double y1 = cotPhi1_ - yOverRS;

                for (int ix = 0; ix < dxMax_; ix++) {
                    double x = ix + .5;
                    double xOverRS = x * invRS_;

                    double rhoRad = pmFac * Math.hypot(xOverRS, y1);
                    double phiRad = cotPhi1_ - rhoRad;
                    phiRad = phi1Rad_ + INV_C1 * phiRad;
                    if (Math.abs(phiRad) > Math.PI / 2) {
                        continue;
                    }

                    double thetaRad = Math.atan2(pmFac * xOverRS, pmFac * y1);


                    // With x ≥ 0, theta and rho share a sign (both non-negative, or both
                    // non-positive for a negative phi1), so lambda is never negative here and only
                    // the 110° upper bound needs testing.
                    double lambdaRad = thetaRad * rhoRad * INV_C2 / Math.cos(phiRad);
                    double lambda = Math.toDegrees(lambdaRad);
                    double phi = Math.toDegrees(phiRad);

                    // Reject points beyond MAX_DLAMBDA or below MIN_PHI.
                    // For small phi1 the x-loop can stop at the first
                    // point beyond MAX_DLAMBDA.

                    if (lambda > MAX_DLAMBDA) {
                        // For |phi1| at or above this threshold, the row is not cut short, and the
                        // remaining pixels are still tested.
                        if (Math.abs(phi1_) < 11.5232593818) {
                            break;  // outside lobes, so OK to break
                        }
                    }
                    else if (!(phi < MIN_PHI)) {
                        // Points south of 30° are skipped without ending the row.
                        set2SymmetricPoints(ix, iy, lambda, phi);
                    }

                } // x-loop, longitude
            } // y-loop, latitude
        } // synch

    }


    /**
     * Draws the left, center and right edges of the projection.
     *
     * @param g2d the Graphics2D context used to draw the border lines
     */
    @Override
    protected void drawBorderLines(Graphics2D g2d) {
        // The side edges are traced at ALMOST_MAX_DLAMBDA, just inside the transform's |lambda| >
        // 110 test, so rounding cannot turn the edge's points into nulls.
        Bezier bcurve;

        // Draw the two sides.
        bcurve = makeMeridianBezier(CENTER_LON + ALMOST_MAX_DLAMBDA);
        if (bcurve != null) {
            bcurve.draw(g2d);
        }

        bcurve = makeMeridianBezier(CENTER_LON - ALMOST_MAX_DLAMBDA);
        if (bcurve != null) {
            bcurve.draw(g2d);
        }

        // The bottom edge is not standard lat for this projection so
        // it needs special code.
        double lon1 = CENTER_LON - ALMOST_MAX_DLAMBDA;
        double lon2 = CENTER_LON;
        double lon3 = CENTER_LON + ALMOST_MAX_DLAMBDA;

        // Parallels are circles about a common center, so the two corners and the center-line
        // point fix the bottom arc; if any of them fails to project, nothing is drawn.
        Point2D.Double dot1 = transformLL2XY(lon1, MIN_PHI);
        Point2D.Double dot2 = transformLL2XY(lon2, MIN_PHI);
        Point2D.Double dot3 = transformLL2XY(lon3, MIN_PHI);

        if (dot1 == null || dot2 == null || dot3 == null) {
            return;
        }

        GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
    }


    @Override
    protected void drawParallel(Graphics2D g2d, double lat, String label) {
        // The 30° line itself is drawn as the border by drawBorderLines.
        if (lat <= MIN_PHI) {   // If lat == MIN_PHI we get a weird border
            return;
        }

        // Find three positions at which to draw the arc.  Left and
        // right are chosen to make sure they are seen.
        double lon1 = CENTER_LON - ALMOST_MAX_DLAMBDA;
        double lon2 = CENTER_LON;
        double lon3 = CENTER_LON + ALMOST_MAX_DLAMBDA;

        // Uses the same three-point circular arc as the bottom edge, running between the two side
        // edges.
        Point2D.Double dot1 = transformLL2XY(lon1, lat);
        Point2D.Double dot2 = transformLL2XY(lon2, lat);
        Point2D.Double dot3 = transformLL2XY(lon3, lat);

        if (dot1 == null || dot2 == null || dot3 == null) {
            return;
        }

        GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
        return;
    }


    @Override
    protected void drawMeridian(Graphics2D g2d, double lon, String label) {
        double dlon = lon - CENTER_LON;
        // The meridian opposite CENTER_LON, such as 270, gives dlon 180 and is skipped.
        dlon = MapUtils.normalize360(dlon);
        if (Math.abs(dlon - 180) < 1e-5) {
            return;   // Skip antimeridian
        }

        // Drawing errors are swallowed, so a single meridian cannot stop the rest of the
        // graticule.
        try {
            Bezier bcurve = makeMeridianBezier(lon);
            if (bcurve != null) {
                bcurve.draw(g2d);
            }
        }
        catch (Exception exc) {
            // Meridians that cannot be drawn are skipped.
        }
    }


    /**
     * Constructs a path for drawing a meridian.  It starts at +20&deg;
     * lat, and ends at +90&deg; lat.
     */
    private Bezier makeMeridianBezier(double lon) {

        // Follow meridian to the north pole.
        ArrayList<Point2D.Double> ptlist = new ArrayList<>(240);
        // The walk starts south of MIN_PHI; those points return null and are left out, so the
        // visible curve begins at the lobe's bottom edge.
        double lat = 20.0;
        while (lat < 90.0) {
            Point2D.Double dot = transformLL2XY(lon, lat);
            if (dot != null) {
                ptlist.add(new Point2D.Double(dot.x, dot.y));
            }

            // Use smaller steps near the pole.
            double absLat = Math.abs(lat);
            // Steps of 0.5° up to 85°, 0.25° up to 89°, then 0.1°, giving about 130 + 16 + 10
            // points, within the list's initial capacity of 240.
            if (absLat >= 89) {
                lat += 0.1;
            }
            else if (absLat >= 85) {
                lat += 0.25;
            }
            else {
                lat += 0.5;
            }
        }

        // Extend the curve to the north pole so the meridian connects
        // with the pole point.
        Point2D.Double dot = transformLL2XY(lon, 90d);
        // The point at exactly 90° is appended, because the accumulated steps may stop just short
        // of it.
        ptlist.add(new Point2D.Double(dot.x, dot.y));
        return new Bezier(false, ptlist);
    }


    // ****************************************************************
    // Helper methods.

    /**
     * Returns the latitude corresponding to the highest Y position along
     * the lobe border.  This is not a Projection method.
     */
    private double latitudeOfLobeMaxY() {
        // This is the same threshold that calculateInverseArray uses to decide whether a row may
        // be cut short.
        if (Math.abs(phi1_) <= 11.5232593818) {
            // There is no definite point of tangency.
            return Double.NaN;
        }

        // rho falls linearly with phi, so its derivative is the constant −C1.
        double drhoRad = -CONST_C1;  // derivative of rho with respect to phi
        double phiRad = Math.toRadians(45);
        if (phi1_ < 0) {
            phiRad = -phiRad;   // Start the search in the southern hemisphere.
        }

        // Newton iteration for the latitude of maximum y.
        for (int iter = 0; iter < 33; iter++) {
            // Newton's method on func = dy/dphi along the edge meridian: from y = cot(phi1) −
            // rho·cos(theta), func = C1·cos(theta) − rho·dcos(theta), and its root is where y
            // peaks. It runs at most 33 steps from ±45° and stops once a step is under 1e-5 rad.
            double sinPhi = Math.sin(phiRad);
            double cosPhi = Math.cos(phiRad);

            double rhoRad = cotPhi1_ + CONST_C1 * (phi1Rad_ - phiRad);
            double rhoRad2 = rhoRad * rhoRad;

            // Working in radians
            double thetaRad = C2_MAX_DLAMBDA_RAD * cosPhi / rhoRad;

            double sinTheta = Math.sin(thetaRad);
            double cosTheta = Math.cos(thetaRad);

            // First derivative of theta
            double dthetaRad = -C2_MAX_DLAMBDA_RAD * sinPhi / rhoRad
                    + thetaRad * CONST_C1 / rhoRad;
            // Second derivative of theta
            double d2thetaRad =
                    -C2_MAX_DLAMBDA_RAD * cosPhi / rhoRad +
                    C2_MAX_DLAMBDA_RAD * sinPhi * drhoRad / rhoRad2 +
                    dthetaRad * CONST_C1 / rhoRad +
                    thetaRad * CONST_C1 * CONST_C1 / rhoRad2;

            // With theta = K·cos(phi)/rho and K = C2_MAX_DLAMBDA_RAD, dtheta and d2theta above
            // follow from the quotient rule with drho = −C1; these lines apply the chain rule to
            // sin and cos.
            double dsinTheta = cosTheta * dthetaRad;
            double dcosTheta = -sinTheta * dthetaRad;

            // d2cosTheta = -cosTheta*dthetaRad*dthetaRad
            // - sinTheta*d2thetaRad
            double d2cosTheta = -(dsinTheta * dthetaRad + sinTheta * d2thetaRad);

            double func = CONST_C1 * cosTheta - rhoRad * dcosTheta;
            // Differentiates func term by term: C1·dcos(theta) from the first term, and
            // −drho·dcos(theta) − rho·d2cos(theta) from the second.
            double dfunc = CONST_C1 * dcosTheta - drhoRad * dcosTheta
                    - rhoRad * d2cosTheta;
            double dphiRad = -func / dfunc;
            phiRad += dphiRad;

            if (Math.abs(dphiRad) < 1.E-5) {
                break;
            }
        }

        // If the loop ends without meeting the tolerance, the last estimate is returned as it
        // stands.
        return Math.toDegrees(phiRad);
    }

}
