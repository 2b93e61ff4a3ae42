/*
 * Converts between longitude/latitude and image pixels for a pseudocylindric world map with
 * equally spaced parallels, since y is linear in latitude. Each meridian's x is scaled by 1 +
 * cos(latitude). Every step is closed form, so the forward transform, transformXY2LL and
 * calculateInverseArray need no iteration. Fixed constants give the half-extents to the base class
 * at construction.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Pseudo-cylindric global projection.
 */
public class Eckert5
    extends GlobalPseudocylindric
{
    //============================================================
    //== Constants

    public static final
    String PROJECTION_NAME = "Eckert V";

    //============================================================
    //== Private data

    // Eckert V projection, with A = 1 / sqrt(2 + pi):
    //   x = A * lon * (1 + cos(lat))
    //   y = 2 * A * lat

    private static final
    double CONST_A = 1.0 / Math.sqrt(2.0 + Math.PI);
    private static final double INV_A = 1.0 / CONST_A;

    /**
     * Half-extents: x = A·π·(1 + 1) = 2Aπ on the equator at lambda = π, and y = 2A·π/2 = Aπ at the
     * pole.
     */
    private static final double WIDTH_FACTOR = 2.0 * CONST_A * Math.PI;
    private static final double HEIGHT_FACTOR = CONST_A * Math.PI;

    //============================================================
    //== Constructor and initialization

    public Eckert5(int width, int height)
    {
        this (width, height, 0,0);
    }

    public Eckert5(Dimension size, Dimension margin)
    {
        this (size.width, size.height, margin.width, margin.height);
    }

    public Eckert5(int width, int height, int xmargin, int ymargin)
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

        double lambdaRad = lonToLambdaRad(lon);
        double phiRad = Math.toRadians(lat);

        // Example: at 60° the factor 1 + cos is 1.5, so lambda = π lands at three quarters of the
        // equator's half-width 2Aπ. At the poles the factor is 1, giving half the width.
        double x = CONST_A * lambdaRad * (1.0 + Math.cos(phiRad));
        double y = 2.0 * CONST_A * phiRad;

        x = outCenterX_ + x*rS_;
        // Subtracting puts northern latitudes on smaller pixel rows, above the center.
        y = outCenterY_ - y*rS_;

        return new Point2D.Double(x, y);
    }

    @Override
    public PointLL transformXY2LL(double xx, double yy)
    {
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy;

        if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) return null;

        //== Compute latitude

        double phiRad = y * 0.5 * invRS_ * INV_A;
        // Latitude is linear in y, so this turns away rows beyond the poles that the box test let
        // through.
        if (Math.abs(phiRad) > Math.PI / 2.0) return null;

        //== Compute longitude

        double lambdaRad = x * invRS_ * INV_A / (1.0 + Math.cos(phiRad));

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
                double phiRad = y * 0.5 * invRS_ * INV_A;
                if (phiRad > Math.PI / 2.0) break;
                double phi = Math.toDegrees(phiRad);
                double xFactor = invRS_ * INV_A / (1.0 + Math.cos(phiRad));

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
