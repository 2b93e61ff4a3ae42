/*
 * Converts between longitude/latitude and image pixels for a pseudocylindric world map whose
 * parallels are horizontal lines, because y depends only on an auxiliary latitude alpha.
 * prepareScaling derives the constants k, n and m from PE_RATIO and reports the map's half-extents
 * to the base class. finishScaling then folds the base scale invRS_ into two inverse factors. The
 * forward transform finds alpha by Newton iteration, while transformXY2LL and
 * calculateInverseArray get alpha from y and latitude from alpha in closed form.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Pseudo-cylindric global projection.
 */
public class DeakinMinimumError
    extends GlobalPseudocylindric
{
    //============================================================
    //== Constants

    public static final
    String PROJECTION_NAME = "Deakin Minimum-Error";

    //============================================================
    //== Private data

    private static final double PE_RATIO = 0.63291139240506329914; // 50/79
    private static final double AXES_RATIO = 0.5;

    private double kTerm_;
    private double kPlus1_;
    private double nTerm_;
    private double mTerm_;
    private double mn_;
    private double invN_;
    private double invM_;
    private double invMN_;
    private double invMRS_;
    private double mnOverRS_;

    //============================================================
    //== Constructor and initialization

    public DeakinMinimumError(int width, int height)
    {
        this (width, height, 0,0);
    }

    public DeakinMinimumError(Dimension size, Dimension margin)
    {
        this (size.width, size.height, margin.width, margin.height);
    }

    public DeakinMinimumError(int width, int height, int xmargin, int ymargin)
    {
        super (PROJECTION_NAME, 8,
            width, height, xmargin, ymargin,
            2.0, 1.0);
            // placeholder vals, scale factors will be set in prepareScaling()
        autoscale();
    }

    @Override
    protected void prepareScaling()
    {
        // With PE_RATIO = 50/79 this gives kTerm_ = 50/29 ≈ 1.724, nTerm_ = k·π/2 + 1 ≈ 3.708,
        // mTerm_ = sqrt((k+1)/n) ≈ 0.857 and mn_ ≈ 3.178.
        kTerm_ = PE_RATIO / (1.0 - PE_RATIO);
        kPlus1_ = kTerm_ + 1.0;
        nTerm_ = kTerm_ * (Math.PI / 2.0) + 1.0;
        mTerm_ = Math.sqrt(1.0 *kPlus1_ / nTerm_);
        mn_ = mTerm_ * nTerm_;
        invN_ = 1.0 / nTerm_;
        invM_ = 1.0 / mTerm_;
        invMN_ = 1.0 / mn_;

        // The factors equal the largest |x| and |y| of the forward formulas. x peaks at lambda =
        // π, alpha = 0 as π(k+1)/(mn) ≈ 2.693. y peaks at the pole, where alpha = π/2, as m·π/2 ≈
        // 1.346, exactly half of that because m² = (k+1)/n.
        double widthFactor = Math.PI * kPlus1_ * invMN_;
        setSizeFactors(widthFactor, widthFactor * AXES_RATIO);
    }

    @Override
    protected final void finishScaling()
    {
        // Uses invM_ and mn_ from prepareScaling, so these products are only right once
        // prepareScaling has already run; the inverse methods multiply by them.
        invMRS_ = invM_ * invRS_;
        mnOverRS_ = mn_ * invRS_;
    }

    //============================================================
    //== Implement transformation methods

    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
    {
        if (Math.abs(lat) > 90.0)
            throw new IllegalArgumentException(
                "Latitude must be in range [-90,90]&#176;.");

        // Compute auxiliary latitude: solve
        //     k * alpha + sin(alpha) = n * sin(phi) .
        // with Newton-Raphson iteration on function
        //     f(alpha) = k * alpha + sin(alpha) - n * sin(phi) .
        // having derivative f'(alpha) = k + cos(alpha).

        double phiRad = Math.toRadians(lat);
        double phiFactor = nTerm_ * Math.sin(phiRad);

        // Starts at alpha = phi. The derivative k + cos(alpha) stays at least k − 1 ≈ 0.724, so a
        // step never divides by zero. At the equator func is 0, so the loop leaves after one pass
        // with alpha = 0.
        double alphaRad = phiRad;
        for (int iter=0; iter<33; iter++) // loop until convergence or iter=33
        {
            double sinAlpha = Math.sin(alphaRad);
            double cosAlpha = Math.cos(alphaRad);
            double func = kTerm_ * alphaRad + sinAlpha - phiFactor;
            double dfunc = kTerm_ + cosAlpha;
            double dalphaRad = (-1.0*func)/dfunc;
            alphaRad += dalphaRad;

            // Stops once a step is under 1e-5 radians; otherwise the 33-pass cap ends the loop and
            // the last alpha is used.
            if (Math.abs(dalphaRad) < 1.0e-5) break;
        }

        double lambdaRad = lonToLambdaRad(lon);
        double x = lambdaRad * (kTerm_ + Math.cos(alphaRad)) * invMN_;
        double y = mTerm_ * alphaRad;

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

        //== Compute auxiliary latitude and latitude

        double alphaRad = y * invMRS_;
        double sinAlpha = Math.sin(alphaRad);
        double phiRad = Math.asin((kTerm_*alphaRad + sinAlpha) * invN_);

        if (Double.isNaN(phiRad) || Math.abs(phiRad) > Math.PI / 2.0) return null;

        //== Compute longitude

        double cosAlpha = Math.cos(alphaRad);
        // Solves x = lambda·(k + cos(alpha))/(mn) for lambda with this row's alpha. Because k +
        // cos(alpha) shrinks toward the poles, the same x means a larger longitude there.
        double lambdaRad = x * mnOverRS_ / (kTerm_ + cosAlpha);

        // Lambda can still be out of range
        if (Math.abs(lambdaRad) > Math.PI) return null;

        //== Return converted coord

        double phi = Math.toDegrees(phiRad);
        double lambda = Math.toDegrees(lambdaRad);

        return new PointLL(lambdaC_ + lambda, phi);
    }

    /**
     * Fill 2-D array of paired Lat/Lons for each pixel in the projected image.
     */
    @Override
    protected  void calculateInverseArray()
    {
        // Visits pixel centers (index + 0.5) of one quadrant only; x is odd in longitude and y odd
        // in latitude, so one quadrant determines the rest. Longitude is passed relative to the
        // central meridian, without lambdaC_.
        synchronized(this) {
            for (int iy=0; iy<dyMax_; iy++) {
                double y = (double)iy + 0.5;
                double alphaRad = y * invMRS_;
                double sinAlpha = Math.sin(alphaRad);
                double phiRad = Math.asin((kTerm_*alphaRad + sinAlpha) * invN_);
                if (Double.isNaN(phiRad) || phiRad > Math.PI / 2.0) break;
                double phi = Math.toDegrees(phiRad);
                double cosAlpha = Math.cos(alphaRad);
                double xFactor = mnOverRS_ / (kTerm_ + cosAlpha);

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
