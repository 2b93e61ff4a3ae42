/*
 * Converts between longitude/latitude and image pixels for a pseudocylindric world map whose rows
 * are placed by an auxiliary angle theta. Each meridian's x is scaled by 1 + cos(theta). The
 * forward transform solves theta + sin(theta) = (1 + π/2)·sin(lat) by Newton iteration. The
 * inverse path gets theta linearly from y and latitude in closed form, and calculateInverseArray
 * repeats that for each pixel row. Fixed constants give the half-extents to the base class at
 * construction.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Pseudo-cylindric global projection.
 */
public class Eckert6
    extends GlobalPseudocylindric
{
    //============================================================
    //== Constants

    public static final
    String PROJECTION_NAME = "Eckert VI";

    //============================================================
    //== Private data

    // Eckert VI projection, with A = 1 / sqrt(2 + pi):
    //  x = A * lon * (1 + cos(theta))
    //  y = 2 * A * theta
    //  where theta + sin(theta) = (1 + pi/2) * sin(lat)

    private static final
    double CONST_A = 1.0 / Math.sqrt(2.0 + Math.PI);

    private static final double INV_A = 1.0 / CONST_A;

    private static final double ONE_PLUS_PI_OVER_2 = 1.0 + Math.PI / 2.0;

    private static final double WIDTH_FACTOR = 2.0 * Math.PI * CONST_A;
    /**
     * At the pole theta = π/2 satisfies the equation exactly (π/2 + 1 = 1 + π/2), so y peaks at
     * 2A·π/2 = πA; x peaks at 2πA on the equator with lambda = π.
     */
    private static final double HEIGHT_FACTOR = Math.PI * CONST_A;

    //============================================================
    //== Constructor and initialization

    public Eckert6(int width, int height)
    {
        this (width, height, 0,0);
    }

    public Eckert6(Dimension size, Dimension margin)
    {
        this (size.width, size.height, margin.width, margin.height);
    }

    public Eckert6(int width, int height, int xmargin, int ymargin)
    {
        super (PROJECTION_NAME, 8,
            width, height, xmargin, ymargin,
            WIDTH_FACTOR, HEIGHT_FACTOR);
    }

    //============================================================
    //== Implement transformation methods

    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
    {
        if (Math.abs(lat) > 90.0)
            throw new IllegalArgumentException(
                "Latitude must be in range [-90,90]&#176;.");

        //== Solve for theta by Newton-Raphson iteration

        double phiRad = Math.toRadians(lat);
        double phiFactor = ONE_PLUS_PI_OVER_2 * Math.sin(phiRad);

        // Starts at theta = latitude. For theta in [−π/2, π/2] the derivative 1 + cos(theta) is at
        // least 1. At the equator func is 0, so the loop leaves after one pass with theta = 0.
        double thetaRad = phiRad;   // first guess
        for (int iter=0; iter<33; iter++) // loop until convergence or iter=33
        {
            double sinTheta = Math.sin(thetaRad);
            double cosTheta = Math.cos(thetaRad);
            double func = thetaRad + sinTheta - phiFactor;
            double dfunc = 1.0 + cosTheta;
            double dthetaRad = (-1.0*func)/dfunc;
            thetaRad += dthetaRad;

            // Stops once a step is under 1e-5 radians; otherwise the 33-pass cap ends the loop and
            // the last theta is used.
            if (Math.abs(dthetaRad) < 1.0e-5) break;
        }

        //== Compute projected x, y coords

        double lambdaRad = lonToLambdaRad(lon);
        double x = CONST_A * lambdaRad * (1.0 + Math.cos(thetaRad));
        double y = 2.0 * CONST_A * thetaRad;

        x = outCenterX_ + x*rS_;
        y = outCenterY_ - y*rS_;

        return new Point2D.Double(x, y);
    }

    @Override
    public PointLL transformXY2LL(double xx, double yy)
    {
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy;

        if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) return null;

        //== Compute theta and lat

        double thetaRad = 0.5 * y * invRS_ * INV_A;
        // Example: the top row gives theta = π/2, and (π/2 + 1)/(1 + π/2) = 1, so latitude is
        // exactly 90°.
        double phiRad = Math.asin((thetaRad + Math.sin(thetaRad)) /
            ONE_PLUS_PI_OVER_2);

        if (Double.isNaN(phiRad) || Math.abs(phiRad) > Math.PI / 2.0) return null;

        //== Compute longitude

        double lambdaRad =
            x * invRS_ / (CONST_A * (1.0 + Math.cos(thetaRad)));

        // Lambda can still be out of range
        if (Math.abs(lambdaRad) > Math.PI) return null;

        //== Return converted coord

        double phi = Math.toDegrees(phiRad);
        double lambda = Math.toDegrees(lambdaRad);

        return new PointLL(lambdaC_ + lambda, phi);
    }

    /** Fill 2-D array of paired Lat/Lons for each pixel in the projected image. */
    @Override
    protected  void calculateInverseArray()
    {
        // Visits pixel centers (index + 0.5) of one quadrant only; the formulas are odd in both
        // axes, so one quadrant determines the rest. Longitude is relative to the central
        // meridian, without lambdaC_.
        synchronized(this) {
            for (int iy=0; iy<dyMax_; iy++) {
                double y = (double)iy + 0.5;
                double thetaRad = 0.5 * y * invRS_ * INV_A;
                double sinTheta = Math.sin(thetaRad);
                double phiRad = Math.asin((thetaRad + sinTheta) /
                    ONE_PLUS_PI_OVER_2);
                if (phiRad > Math.PI / 2.0) break;
                double phi = Math.toDegrees(phiRad);
                double xFactor = invRS_ / (CONST_A * (1.0 + Math.cos(thetaRad)));

                for (int ix=0; ix<dxMax_; ix++) {
                    double x = (double)ix + 0.5;
                    double lambdaRad = x * xFactor;
                    // Within a row lambda grows with ix, so the first pixel past π ends the row.
                    if (lambdaRad > Math.PI) break;
                    set4SymmetricPoints(ix, iy,
                        Math.toDegrees(lambdaRad), phi);
                }
            }
        }
    }
}
