/*
 * Converts between longitude/latitude and image pixels for a pseudocylindric world map whose
 * meridians are half ellipses and whose rows are placed through an auxiliary angle theta. The
 * forward transform solves theta + sin(theta)(2 + cos(theta)) = (2 + π/2)·sin(lat) by Newton
 * iteration. The inverse path reads theta from y with asin and gets latitude from theta in closed
 * form. Fixed constants give the half-extents to the base class at construction; drawMeridian
 * places arcs through the forward transform, and calculateInverseArray reuses the inverse formulas
 * for the pixel table.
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
public class Eckert4
    extends GlobalPseudocylindric
{
    //============================================================
    //== Constants

    public static final
    String PROJECTION_NAME = "Eckert IV";

    //============================================================
    //== Private data

    private static final
    double CONST_A = 2.0 / Math.sqrt(22.43597501544853);

    private static final double INV_A = 1.0 / CONST_A;
    private static final double INV_PI_A = 1.0 / (Math.PI * CONST_A);
    private static final double PI_OVER_2_A2 = Math.PI / 2.0 * CONST_A*CONST_A;
    private static final double TWO_PLUS_PI_OVER_2 = 2.0 + Math.PI / 2.0;

    // The longitude axis is twice the length of the latitude axis.
    private static final double WIDTH_FACTOR = 2.0 * Math.PI * CONST_A;
    /**
     * At the pole theta = π/2 solves the equation exactly (π/2 + 1·2 = 2 + π/2), giving y = πA; at
     * the equator theta = 0 and lambda = π give x = 2πA.
     */
    private static final double HEIGHT_FACTOR = Math.PI * CONST_A;

    //============================================================
    //== Constructor and initialization

    public Eckert4(int width, int height)
    {
        this (width, height, 0,0);
    }

    public Eckert4(Dimension size, Dimension margin)
    {
        this (size.width, size.height, margin.width, margin.height);
    }

    public Eckert4(int width, int height, int xmargin, int ymargin)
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
        // The pole point (cos theta = 0) is half as far from the center as the equator point (cos
        // theta = 1), so hw is the horizontal semi-axis of an ellipse centered on dotN.x. Both
        // branches build a box centered there and draw only the half facing outward. hw = 0 is the
        // central meridian, drawn as a straight line.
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

        //== Solve for theta by Newton-Raphson iteration

        double phiRad = Math.toRadians(lat);
        double phiFactor = TWO_PLUS_PI_OVER_2 * Math.sin(phiRad);

        // Starts from half the latitude, for example π/4 at the pole. At the equator func is 0, so
        // the loop leaves after one pass with theta = 0. The derivative 2cos(theta)(1 +
        // cos(theta)) falls toward 0 as theta nears ±π/2.
        double thetaRad = 0.5 * phiRad;     // first guess
        for (int iter=0; iter<33; iter++) // loop until convergence or iter=33
        {
            double sinTheta = Math.sin(thetaRad);
            double cosTheta = Math.cos(thetaRad);
            double func = thetaRad + sinTheta * (2.0 + cosTheta) - phiFactor;
            // Derivative of func: 1 + 2cos + cos² − sin², which simplifies to 2cos(theta)(1 +
            // cos(theta)).
            double dfunc = 2.0 * cosTheta * (1.0 + cosTheta);
            double dthetaRad = (-1.0*func)/dfunc;
            thetaRad += dthetaRad;

            // Stops once a step is under 1e-5 radians; otherwise the 33-pass cap ends the loop and
            // the last theta is used.
            if (Math.abs(dthetaRad) < 1.0e-5) break;
        }

        //== Compute projected x, y coords

        double lambdaRad = lonToLambdaRad(lon);
        double x = CONST_A * lambdaRad * (1.0 + Math.cos(thetaRad));
        double y = Math.PI * CONST_A * Math.sin(thetaRad);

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

        double thetaRad = Math.asin(y * invRS_ * INV_PI_A);
        double sinTheta = Math.sin(thetaRad);
        double cosTheta = Math.cos(thetaRad);
        double phiRad = Math.asin(
            (thetaRad + sinTheta*(2.0 + cosTheta)) * PI_OVER_2_A2);

        if (Double.isNaN(phiRad) || Math.abs(phiRad) > Math.PI / 2.0) return null;

        //== Compute longitude

        double lambdaRad = x * invRS_ * INV_A / (1.0 + cosTheta);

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
                double thetaRad = Math.asin(y * invRS_ * INV_PI_A);
                double sinTheta = Math.sin(thetaRad);
                double cosTheta = Math.cos(thetaRad);
                double phiRad = Math.asin(
                    (thetaRad + sinTheta*(2.0 + cosTheta)) * PI_OVER_2_A2);
                if (Double.isNaN(phiRad) || phiRad > Math.PI / 2.0) break;
                double phi = Math.toDegrees(phiRad);
                double xFactor = invRS_ * INV_A / (1.0 + cosTheta);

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
