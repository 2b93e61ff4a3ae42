/*
 * Maps longitude/latitude to screen pixels and back for a pseudocylindric world map. Its y depends
 * only on latitude, through a quintic polynomial. Its x is a logarithmic stretch of longitude
 * multiplied by a latitude-dependent half-width from getYTerm. The forward path runs getYForLat,
 * getYTerm and getFForLambda, then scales by rS_ about the shared screen center; the inverse
 * undoes each step, using Newton iteration for the polynomial and exp for the logarithm.
 * calculateInverseArray repeats the inverse over one quadrant of pixel centers and relies on the
 * map's symmetry about both axes, which the sign handling in the forward helpers gives. The static
 * constants must be initialized in textual order, because WIDTH_FACTOR and HEIGHT_FACTOR call the
 * helper methods.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

public class Baranyi4
        extends GlobalPseudocylindric {

    public static final String PROJECTION_NAME = "Baranyi IV";

    /* **************************************************************************************
     *  These are constants used in the parameterization for the forward scaling.
     */
    private static final double F1 = 0.11679;

    /**
     * F1 and F2 define the longitude stretch f = ln(1 + F1·|λ|)/F2; with these values f(π) ≈
     * ln(1.3669)/0.31255 ≈ 1.000, so the x reach at 180° is almost exactly the half-width from
     * getYTerm.
     */
    private static final double F2 = 0.31255;

    /**
     * A1A and A1B shape the half-width A1A + sqrt(A1B − y²) used for |y| below JOIN_Y; A2A and A2B
     * shape sqrt(|A2A − (A2B + |y|)²|) used at or above it.
     */
    private static final double A1A = 1.22172;

    private static final double A1B = 2.115292;

    private static final double A2A = 38.4304449;

    private static final double A2B = 4.5848;

    private static final double B1 = 1.0;

    /**
     * B3, B4 and B5 are the higher coefficients of y = φ + B3φ³ + B4φ⁴ + B5φ⁵ in getYForLat; the
     * derivative in iterateYOverRSToPhiRad hard-codes 3·B3, 4·B4 and 5·B5 as literals, so changing
     * these means changing those too.
     */
    private static final double B3 = 0.112579;

    private static final double B4 = -0.107505;

    private static final double B5 = 0.0273759;

    /**
     * Half-width at y = 0, about 1.22172 + 1.45441 ≈ 2.6761; it must stay declared before
     * WIDTH_FACTOR because non-constant static fields are initialized in textual order, and
     * getYTerm also returns it.
     */
    private static final double CONST_Y0 = A1A + Math.sqrt(A1B);

    /**
     * Unit-space x reach at the equator 180° from center: about 1.000 × 2.6761.
     */
    private static final double WIDTH_FACTOR
            = getFForLambda(Math.PI) * CONST_Y0;

    /**
     * Unit-space y reach at the pole: for φ = π/2 the polynomial gives about 1.5708 × 1.0278 ≈
     * 1.6144.
     */
    private static final double HEIGHT_FACTOR = getYForLat(90);

    /* **************************************************************************************
     *  This is the value of y at which getYTerm() switches between its two branches.
     */
    private static final double JOIN_Y = 1.40538824071;

    /**
     * ***********************************************************************************
     * Constructor
     *
     * @param pwidth pixel width of display area
     * @param pheight pixel height of display area
     */
    public Baranyi4(final int pwidth, final int pheight) {
        this(pwidth, pheight, 0, 0);
    }

    /**
     * ***********************************************************************************
     * Constructor
     *
     * @param pixDim dimension of display area
     * @param marginPixDim dimension of margins
     */
    public Baranyi4(final Dimension pixDim, final Dimension marginPixDim) {
        this(pixDim.width, pixDim.height, marginPixDim.width, marginPixDim.height);
    }

    /**
     * ***********************************************************************************
     * Constructor
     *
     * @param pwidth pixel width of display area
     * @param pheight pixel height of display area
     * @param mwidth pixel width of margins
     * @param mheight pixel height of margins
     */
    public Baranyi4(final int pwidth, final int pheight, final int mwidth, final int mheight) {
        // The two factors hand the superclass the unit-space extents computed above.
        super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, pwidth, pheight, mwidth, mheight,
                WIDTH_FACTOR, HEIGHT_FACTOR);
    }

    /**
     * ***********************************************************************************
     * Returns the screen coordinates of the requested lon/lat point. This version does not enforce
     * the margins.
     *
     * @param lon longitude of point in degrees
     * @param lat latitude of point in degrees
     * @return Transformed point
     */
    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(final double lon, final double lat) {
        // Out-of-range latitudes throw rather than being clamped.
        if (Math.abs(lat) > 90) {
            throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
        }

        double y = getYForLat(lat);
        double yterm = getYTerm(y);

        double lambdaRad = lonToLambdaRad(lon);
        double f = getFForLambda(lambdaRad);

        // The longitude stretch times the half-width for this y makes meridians converge as
        // getYTerm shrinks toward the poles; e.g. at the equator 90° from center, f = ln(1 +
        // 0.11679·1.5708)/0.31255 ≈ 0.539, so x ≈ 0.539 × 2.6761 ≈ 1.442.
        double x = f * yterm;

        // Revert from unit circle to actual screen
        x = outCenterX_ + (x * rS_);
        // Screen y grows downward, so unit y is subtracted from the center.
        y = outCenterY_ - (y * rS_);

        return new Point2D.Double(x, y);
    }

    /**
     * ***********************************************************************************
     * Forward adjustment
     *
     * @param lambdaRad longitude in radians (-pi to pi)
     * @return Transformed x-value
     */
    private static double getFForLambda(final double lambdaRad) {
        // Computed on |λ| and re-signed below, which makes f odd in longitude.
        double f = Math.log(1.0 + (F1 * Math.abs(lambdaRad))) / F2;

        if (lambdaRad < 0) {
            return -f;
        }
        return f;
    }

    /**
     * ***********************************************************************************
     * Forward adjustment
     *
     * @param lat latitude in degrees
     * @return Transformed y-value
     */
    private static double getYForLat(final double lat) {
        double absPhiRad = Math.abs(Math.toRadians(lat));

        double absPhiRad2 = absPhiRad * absPhiRad;
        // Horner form of φ(1 + φ²(B3 + φ(B4 + B5φ))) evaluated on |φ| and re-signed, so y is odd
        // in latitude.
        double y = absPhiRad
                * (1.0 + absPhiRad2 * (B3 + absPhiRad * (B4 + B5 * absPhiRad)));
        if (lat < 0) {
            y = -y;
        }

        return y;
    }

    /**
     * Returns the half-width at height y, choosing the branch by |y| against JOIN_Y; only |y|
     * matters because both branches use y² or |y|. For |y| below about 0.00316 (y² < 1e-5) it
     * returns CONST_Y0, the first branch's value at y = 0.
     */
    private static double getYTerm(final double y) {
        double y2 = y * y;

        if (y2 < 1e-5) {
            //Handle divergence at North/South poles
            return CONST_Y0;
        }

        if (Math.abs(y) < JOIN_Y) {
            return A1A + Math.sqrt(A1B - (y * y));
        } else {
            double sqt = A2B + Math.abs(y);
            // The absolute value keeps the square root defined when (A2B + |y|)² exceeds A2A.
            return Math.sqrt(Math.abs(A2A - (sqt * sqt)));
        }
    }

    /**
     * ***********************************************************************************
     * Returns an inverse projection transformation from x/y screen coordinates on this most recent
     * map to the corresponding lon/lat coordinate.
     *
     * @param xx x screen value
     * @param yy y screen value
     * @return Transformed point
     */
    @Override
    public PointLL transformXY2LL(final double xx, final double yy) {
        // Map onto unit circle
        final double x = xx - outCenterX_;
        final double y = outCenterY_ - yy;
        // absx and absy are pixel offsets from the center; points whose offsets exceed dxMax_ or
        // dyMax_ are rejected before any iteration.
        final double absx = Math.abs(x);
        final double absy = Math.abs(y);

        // Punt if out of bounds for a cylindric
        if (absx > dxMax_ || absy > dyMax_) {
            return null;
        }

        //now calculate the inverse, inputting y gives you the phi, inputting x (and now phi) gives you lambda
        double yOverRS = y * invRS_;
        // Solved on |y| and re-signed afterwards, matching the odd symmetry of getYForLat; a
        // result beyond π/2 means the pixel lies past the pole.
        double phiRad = iterateYOverRSToPhiRad(Math.abs(yOverRS));

        //return null if outside boundaries of map
        if (phiRad > Math.PI / 2) {
            return null;
        }

        //Finally correct for sign, I've been taking absolute floating points
        if (y < 0) {
            phiRad = -phiRad;
        }
        // getYTerm depends only on |y|, so the signed yOverRS gives the same half-width as the
        // forward pass.
        double yterm = getYTerm(yOverRS);

        double xOverRS = x * invRS_;
        double f = Math.abs(xOverRS / yterm);
        // Inverts getFForLambda: from f = ln(1 + F1·λ)/F2 follows λ = (e^(F2·f) − 1)/F1; f is
        // taken as absolute, so λ ≥ 0 until it is re-signed.
        double lambdaRad = (Math.exp(F2 * f) - 1.0) / F1;

        //return null if outside the boundaries of map
        if (lambdaRad > Math.PI) {
            return null;
        }

        //Finally correct for sign, I've been taking absolute floating points
        if (x < 0) {
            lambdaRad = -lambdaRad;
        }

        //Get back degrees
        double phi = Math.toDegrees(phiRad);
        double lambda = Math.toDegrees(lambdaRad);

        // The center longitude lambdaC_ is added back; the sum is not wrapped here.
        return new PointLL(lambdaC_ + lambda, phi);
    }

    /**
     * ***********************************************************************************
     * Numerically solves for phi(y) starting near-analytically, this returns units of radians
     *
     * @param yOverRS the unit circle y-based pixel value
     * @return phi
     */
    private double iterateYOverRSToPhiRad(final double yOverRS) {
        // The linear guess sends yOverRS = HEIGHT_FACTOR to exactly π/2 and lands near the root,
        // since the polynomial stays within a few percent of φ (1.0325 at φ = 1, 1.6144 vs 1.5708
        // at the pole).
        double phiRad = 0.5 * Math.PI * (yOverRS / HEIGHT_FACTOR);
        // Solve for phi iteratively; y=phi*(1+phi^2*(B3+phi*(B4+B5*phi)))
        for (int iter = 0; iter < 33; iter++) {
            // Newton's method.
            final double phiRad2 = phiRad * phiRad;
            final double func = phiRad * (1.0 + phiRad2 * (B3 + phiRad * (B4 + B5 * phiRad)))
                    - yOverRS;
            // dfunc is the derivative 1 + 3B3φ² + 4B4φ³ + 5B5φ⁴, with the products written out as
            // literals.
            final double dfunc = 1.0 + phiRad2 * (0.337737 + phiRad * (-0.43002 + 0.13687950000000002 * phiRad));
            final double dphiRad = -func / dfunc;
            phiRad += dphiRad;
            // Stops once a step falls below 1e-5 rad; after 33 steps the last estimate is returned
            // as it stands.
            if (Math.abs(dphiRad) < 1e-5) {
                break;
            }
        }
        return phiRad;
    }

    /**
     * ***********************************************************************************
     * Precalculates and loads the cache array used by the inverse method transformXY2LL().
     */
    @Override
    protected void calculateInverseArray() {
        // Holds this object's monitor for the whole fill, so code synchronized on the same
        // instance cannot run while the cache is half written.
        synchronized (this) {
            for (int iy = 0; iy < dyMax_; iy++) {
                // Samples pixel centers in one quadrant only; each quadrant pixel is handed once
                // to set4SymmetricPoints.
                double y = iy + 0.5;
                double yOverRS = y * invRS_;

                //now calculate the inverse, inputting y gives you the phi, inputting x (and now phi) gives you lambda
                double phiRad = iterateYOverRSToPhiRad(Math.abs(yOverRS));

                //stop if outside boundaries of map
                if (phiRad > Math.PI / 2) {
                    // Latitude grows with the row index, so the first row past the pole ends the
                    // scan.
                    break;
                }

                //Finally correct for sign, I've been taking absolute floating points
                if (y < 0) {
                    phiRad = -phiRad;
                }
                double yterm = getYTerm(yOverRS);

                for (int ix = 0; ix < dxMax_; ix++) {
                    double x = ix + 0.5;
                    double xOverRS = x * invRS_;

                    double f = xOverRS / yterm;
                    double lambdaRad = (Math.exp(F2 * f) - 1.0) / F1;

                    //stop if outside the boundaries of map
                    if (lambdaRad > Math.PI) {
                        // λ grows with x along a row, so the first pixel past 180° ends that row.
                        break;
                    }

                    //Get back degrees
                    double phi = Math.toDegrees(phiRad);
                    double lambda = Math.toDegrees(lambdaRad);

                    set4SymmetricPoints(ix, iy, lambda, phi);
                }
            }
        }
    }

}
