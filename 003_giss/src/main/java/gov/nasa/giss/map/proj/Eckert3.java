/*
 * Converts between longitude/latitude and image pixels for a pseudocylindric world map where y is
 * linear in latitude and meridians are half ellipses. The poles are lines half as long as the
 * equator. Fixed constants give the map's half-extents to the base class at construction, so no
 * per-instance scaling step is needed. The forward and inverse transforms are closed-form inverses
 * of each other, calculateInverseArray fills the pixel table with the same inverse formulas, and
 * drawMeridian places its arcs through the forward transform.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

/**
 * Pseudo-cylindric global projection.
 */
public class Eckert3
    extends GlobalPseudocylindric
{
    //============================================================
    //== Constants

    public static final
    String PROJECTION_NAME = "Eckert III";

    //============================================================
    //== Private data

    private static final double CONST_A = 2.0 / Math.sqrt(22.43597501544853);
    private static final double INV_A = 1.0 / CONST_A;

    /**
     * Half-extents in unscaled units: x peaks at lambda = π on the equator as A·π·2 = 2Aπ, and y
     * peaks at the pole as 2A·π/2 = Aπ.
     */
    private static final double WIDTH_FACTOR = 2.0 * CONST_A * Math.PI;
    private static final double HEIGHT_FACTOR = CONST_A * Math.PI;

    //============================================================
    //== Constructor and initialization

    public Eckert3(int width, int height)
    {
        this (width, height, 0,0);
    }

    public Eckert3(Dimension size, Dimension margin)
    {
        this (size.width, size.height, margin.width, margin.height);
    }

    public Eckert3(int width, int height, int xmargin, int ymargin)
    {
        super (PROJECTION_NAME, 8,
            width, height, xmargin, ymargin,
            WIDTH_FACTOR, HEIGHT_FACTOR);
    }

    //============================================================
    //== Override drawMeridian() to draw meridians as elliptical arcs

    @Override
    protected void drawMeridian(Graphics2D g2d, double lon, String label)
    {
        double dlon = MapUtils.normalize360(lon - lambdaC_);
        if (Math.abs(dlon - 180.0) < 1.0e-5) return;

        Point2D.Double dot0 = transformLL2XY(lon, 0.0);
        if (dot0 == null) return;   // shouldn't happen!

        Point2D.Double dotN = transformLL2XY(lon, 90.0);
        Point2D.Double dotS = transformLL2XY(lon, -90.0);
        // At a given longitude the equator point lies twice as far from the central meridian as
        // the pole point (factor 2 versus 1). That makes hw the ellipse's horizontal semi-axis,
        // and both arc boxes below are centered on dotN.x. hw is 0 only on the central meridian,
        // which is drawn as a straight line.
        double hw = dot0.x - dotN.x;
        double h = dotS.y - dotN.y;
        if (hw == 0.0)
        {
            GraphicUtils.drawLine(g2d, dotN, dotS);
        }
        else
        if (hw > 0.0)
        {
            // draw half ellipse on right side
            g2d.draw(new Arc2D.Double(
                dotN.x-hw, dotN.y, 2.0*hw, h, -90.0, 180.0, Arc2D.OPEN));
        }
        else
        {
            // draw half ellipse on left side
            g2d.draw(new Arc2D.Double(
                dot0.x, dotN.y, -2.0*hw, h, 90.0, 180.0, Arc2D.OPEN));
        }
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

        // Example: at 45° twoPhiOverPi is 0.5, so the width factor is 1 + sqrt(0.75) ≈ 1.866,
        // against 2 at the equator and 1 at the poles.
        double twoPhiOverPi = phiRad * (2.0 / Math.PI);
        double x = CONST_A * lambdaRad * (
            1.0 + Math.sqrt(1.0 - twoPhiOverPi*twoPhiOverPi));
        double y = CONST_A * 2.0 * phiRad;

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

        //== Compute latitude

        double phiRad = y * 0.5 * invRS_ * INV_A;
        // Latitude is linear in y, so this turns away rows beyond the poles that the box test let
        // through.
        if (Math.abs(phiRad) > Math.PI / 2.0) return null;

        //== Compute longitude

        double twoPhiOverPi = phiRad * (2.0 / Math.PI);
        // The denominator is 1 at the poles and 2 at the equator, never 0, for any accepted row.
        double lambdaRad = x * INV_A * invRS_ /
            (1.0 + Math.sqrt(1.0 - twoPhiOverPi * twoPhiOverPi));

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
        // longitude and latitude, so one quadrant determines the rest. Longitude is relative to
        // the central meridian, without lambdaC_.
        synchronized(this) {
            for (int iy=0; iy<dyMax_; iy++) {
                double y = (double)iy + 0.5;
                double phiRad = y * 0.5 * invRS_ * INV_A;
                if (phiRad > Math.PI / 2.0) break;
                double phi = Math.toDegrees(phiRad);

                double twoPhiOverPi = phiRad * (2.0 / Math.PI);
                double xFactor = INV_A * invRS_ /
                    (1.0 + Math.sqrt(1.0 - twoPhiOverPi * twoPhiOverPi));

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
