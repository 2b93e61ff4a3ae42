/*
 * Converts between longitude/latitude and pixel positions using two sets of formulas that meet at
 * ±60°. Nearer the equator the auxiliary angle is θ = asin(0.8·sinφ). Poleward it is found from 2θ
 * + sin2θ = π·sinφ by Newton iteration, and y is shifted so that the two pieces join.
 * finishScaling stores that join height in pixels, and both inverse routines compare |y| against
 * it to decide which formulas to undo.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Implementation of the &Eacute;rdi-Krausz projection.
 * Spherical general case.
 */
public class ErdiKrausz extends GlobalPseudocylindric {

    public final static String PROJECTION_NAME = "Érdi-Krausz";
    public static final int PROPERTIES = ProjProperties.PSEUDOCYLINDRIC | ProjProperties.FUSION;
    /**
     * The forward transform compares against the literal 60.0 rather than this constant, so the
     * two must change together.
     */
    private final static double JOIN_LAT = 60.0;
    private static final double JOIN_LAT_RAD = Math.toRadians(JOIN_LAT);
    //
    private static final double CXE = 0.96042;
    private static final double CYE = 1.30152;
    private static final double CXP = 1.07023;
    private static final double CYP = 1.68111;
    private static final double YSHIFT = 0.28549;
    //
    private static final double WIDTH_FACTOR = 3.0172484163607094;
    /**
     * Equals CYP − YSHIFT, which is the pole's y because θ = 90° there.
     */
    private static final double HEIGHT_FACTOR = 1.39562;
    //
    private static final double HALF_PI = 0.5 * Math.PI;
    private static final double INV_PI = 0.3183098861837907;

    private double joinYRS_; // scaled value of "Y" (minus center) at latitude JOIN_LAT

    //--------------------------------------------------------------------------
    public ErdiKrausz(int width, int height) {
        this(width, height, 0, 0);
    }
    //--------------------------------------------------------------------------
    public ErdiKrausz(Dimension size, Dimension margin) {
        this(size.width, size.height, margin.width, margin.height);
    }
    //--------------------------------------------------------------------------
    public ErdiKrausz(int width, int height, int xmargin, int ymargin) {
        super(PROJECTION_NAME, PROPERTIES,
              width, height, xmargin, ymargin,
              WIDTH_FACTOR, HEIGHT_FACTOR);
        autoscale();
    }
    //--------------------------------------------------------------------------
    @Override
    protected final void finishScaling() {
        // Calculate dimensions used in converting between XY and LL
        double yy = CYE * Math.asin(0.8*Math.sin(JOIN_LAT_RAD));
        // Both inverse methods branch on this value, so it must be set before they run; while it
        // is still zero, every point would be taken as polar.
        joinYRS_ = yy * rS_;
    }
    //--------------------------------------------------------------------------
    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
        double absLat = Math.abs(lat);
        if (absLat > 90.0)
            throw new IllegalArgumentException(
                "Latitude must be in range [-90,90]&#176;.");
        // The poles are answered directly, because the Newton derivative 2 + 2cos2θ reaches zero
        // there.
        if (lat == 90.0)
            return new Point2D.Double(outCenterX_,
                                      outCenterY_ - HEIGHT_FACTOR * rS_);
        if (lat == -90.0)
            return new Point2D.Double(outCenterX_,
                                      outCenterY_ + HEIGHT_FACTOR * rS_);
        double phiRad = Math.toRadians(lat);
        double sinPhi = Math.sin(phiRad);
        double x, y;
        x = lonToLambdaRad(lon);
        if (absLat > 60.0) {
            double piSinPhi = Math.PI * sinPhi;
            // φ is the starting guess, with at most 33 steps, stopping once a step is below 1e-5
            // rad. For φ = 60°, π·sin60° ≈ 2.7207 and θ settles near 0.867.
            double thetaRad = Math.toRadians(lat); // Initial guess
            for (int i = 0; i < 33; i++) {
                // f'(t) = 2 + 2*cos(2*t)
                // f(t) = 2*t + sin(2*t) - pi*sinPhi
                // f(t) ~= f(t0) + f'(t0)*dt, where f(t) is desired = 0
                // Thus:
                // dt = -f(t0) / f'(t0)
                double twoThetaRad = 2.0*thetaRad;
                double func = twoThetaRad + Math.sin(twoThetaRad) - piSinPhi;
                double dfunc = 2.0 + 2.0 * Math.cos(twoThetaRad);
                double dthetaRad = -func / dfunc;
                thetaRad += dthetaRad;
                if (Math.abs(dthetaRad) < 1.0e-5)
                    break;
            }
            x *= CXP * Math.cos(thetaRad);
            y = CYP * Math.sin(thetaRad);
            // The shift toward the equator is what makes the polar curve meet the equatorial one
            // at 60°.
            if (lat > 0.0)
                y -= YSHIFT;
            else
                y += YSHIFT;
        } else {
            double thetaRad = Math.asin(0.8*sinPhi);
            x *= CXE * Math.cos(thetaRad);
            y = CYE * thetaRad;
        }
        // y is flipped because pixel rows grow downward from outCenterY_.
        x = outCenterX_ + x*rS_;
        y = outCenterY_ - y*rS_;
        return new Point2D.Double(x, y);
    }
    //--------------------------------------------------------------------------
    @Override
    public PointLL transformXY2LL(double xx, double yy) {
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy;
        if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
            return null;
        double phiRad = 0.0;
        double xFactor = 0.0;
        // θ comes from sinθ = (YSHIFT + |y|/rS_)/CYP, then sinφ = (2θ + sin2θ)/π, with no
        // iteration needed; the sign of φ is restored afterwards.
        if (Math.abs(y) > joinYRS_) {
            // North/South pole region
            double sinTheta = (YSHIFT + Math.abs(y)*invRS_) / CYP;
            double thetaRad = Math.asin(sinTheta);
            double sin2Theta = Math.sin(2.0*thetaRad);
            phiRad = Math.asin((2.0*thetaRad + sin2Theta)*INV_PI);
            xFactor = invRS_ / (CXP * Math.cos(thetaRad));
            if (phiRad > HALF_PI)
                return null;
            if (y < 0.0)
                phiRad = 0.0 - phiRad;
        } else {
            // Equatorial region
            double thetaRad = y*invRS_/CYE;
            // This inverts θ = asin(0.8·sinφ).
            phiRad = Math.asin(Math.sin(thetaRad)/0.8);
            xFactor = invRS_ / (CXE * Math.cos(thetaRad));
        }
        // xFactor undoes the forward x scaling for this row; |λ| > π lies outside the map outline.
        double lambdaRad = x * xFactor;
        if (Math.abs(lambdaRad) > Math.PI)
            return null;
        double phi = Math.toDegrees(phiRad);
        double lambda = Math.toDegrees(lambdaRad);
        return new PointLL(lambdaC_+lambda, phi);
    }
    //--------------------------------------------------------------------------
    @Override
    protected void calculateInverseArray() {
        // Only positive offsets are scanned, with each pixel sampled at its center (+0.5), and
        // every result is passed to set4SymmetricPoints.
        synchronized (this) {
            for (int iy = 0; iy < dyMax_; iy++) {
                double y = 0.5+iy;
                double phiRad = 0.0;
                double xFactor = 0.0;
                if (y > joinYRS_) {
                    // North/South pole region
                    y += YSHIFT*rS_;
                    double sinTheta = y*invRS_/CYP;
                    double thetaRad = Math.asin(sinTheta);
                    double sin2Theta = Math.sin(2.0*thetaRad);
                    phiRad = Math.asin((2.0*thetaRad + sin2Theta)*INV_PI);
                    xFactor = invRS_ / (CXP * Math.cos(thetaRad));
                    if (phiRad > HALF_PI)
                        break;
                } else {
                    // Equatorial region
                    double thetaRad = y*invRS_/CYE;
                    phiRad = Math.asin(Math.sin(thetaRad)/0.8);
                    xFactor = invRS_ / (CXE * Math.cos(thetaRad));
                }
                double phi = Math.toDegrees(phiRad);
                for (int ix = 0; ix < dxMax_; ix++) {
                    double x = 0.5 + ix;
                    double lambdaRad = x*xFactor;
                    // λ grows with ix, so the first column past π ends the row.
                    if (lambdaRad > Math.PI)
                        break;
                    double lambda = Math.toDegrees(lambdaRad);
                    set4SymmetricPoints(ix, iy, lambda, phi);
                }
            }
        }
    }
    //--------------------------------------------------------------------------
}
