/*
 * Maps longitude/latitude to pixels for the W15 pseudocylindric world map and back, with x
 * depending on both λ and φ and y on φ alone. y is an odd polynomial in φ, inverted by
 * one-variable Newton iteration. λ then follows by dividing x by the latitude's scale factor.
 * calculateInverseArray walks one pixel quadrant row by row, warm-starting each row's Newton solve
 * from the previous row's latitude, and fills the other three quadrants by symmetry.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Canter's W15 Pseudocylindric projection.
 */
@SuppressWarnings("serial")
public class CantersPseudocylindricW15 extends GlobalPseudocylindric {

    public static final String PROJECTION_NAME = "Canters Pseudocylindric W15";

    private static final double C10 =            0.792;
    private static final double C12 =           -0.0978;
    private static final double C14 =            0.0059;

    private static final double CP01 =           1.0304;
    private static final double CP03 =           0.0127;
    private static final double CP05 =          -0.025;
    
    /**
     * Precomputed coefficients of the derivative dy/dφ = CP01 + 3·CP03·φ² + 5·CP05·φ⁴.
     */
    private static final double THREE_CP03 =     3 * CP03;
    private static final double FIVE_CP05 =      5 * CP05;

    // Using these values, maximum X and Y each equal 1 fills the available space
    private static final double WIDTH_FACTOR = 2.4881413816431164;
    /**
     * WIDTH_FACTOR is C10·π ≈ 2.4881, the equator's half-width. HEIGHT_FACTOR is y at φ = π/2:
     * (1.0304 + 0.0127·2.467 − 0.025·6.088)·1.5708 ≈ 1.4287.
     */
    private static final double HEIGHT_FACTOR  = 1.4286931206209363;

    /**
     * Sets up Canters W15.
     * 
     * @param width requested width of clip window in pixels, associated with long range
     * @param height requested height of clip window in pixels, associated with lat range
     */
    public CantersPseudocylindricW15(int width, int height) {
        // Delegates with zero margins.
        this(width, height, 0, 0);
    }

    /**
     * Sets up Canters W15.
     *
     * @param graphicsDim size of graphics clip window in pixels
     * @param marginDim margins (pixels)
     */
    public CantersPseudocylindricW15(Dimension graphicsDim, Dimension marginDim)
    {
        this(graphicsDim.width, graphicsDim.height, marginDim.width, marginDim.height);
    }
    // Construct with both graphics size and margin size
    public CantersPseudocylindricW15(int width, int height, int xmargin, int ymargin) {
        super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, width, height, xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
     }

    /**
     * Transform lat, lon to x,y
     *
     * @param lon longitude in degrees
     * @param lat latitude in degrees
     * @return x,y coordinates in pixels
     */
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
    {
        if (Math.abs(lat) > 90) {
            throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
        }

        double lambdaRad = lonToLambdaRad(lon);
        double phiRad = Math.toRadians(lat);
        double phiRad2 = phiRad*phiRad;

        // x = λ·(C10 + C12φ² + C14φ⁴): each parallel is a straight row, scaled evenly in λ by a
        // factor that depends only on latitude.
        double x = lambdaRad * (C10 + phiRad2*(C12 + phiRad2*C14) ); 
        double y = phiRad * (CP01 + phiRad2*(CP03 + phiRad2*CP05));

        x =  outCenterX_ + x * rS_;
        // Scales to pixels; y is subtracted so that north plots above outCenterY_.
        y =  outCenterY_ - y * rS_;

        return new Point2D.Double(x,y);
    }

    /**
     * Transform x,y to lat, lon; input clip window (not margin) pixel offsets.
     *
     * @param xx x clip pixel offset
     * @param yy y clip pixel offset
     * @return latitude and longitude in degrees
     */
    public PointLL transformXY2LL(double xx, double yy)
    {
        // Center-relative offsets with y flipped to north-positive. Signs are kept, because both
        // polynomials are odd.
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy;
 
        // Skip if margin coordinate
        if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
            return null;
        }

        // Rows past ymRS_ are rejected before iterating.
        if (Math.abs(y) > ymRS_) return null; // Beyond allowed y

        double yOverRS = y * invRS_;

        // Linear first guess: y = ymRS_ maps to π/2, and y = 0 maps to 0.
        double phiRad = Math.PI/2 * y / ymRS_;

        // Newton on y(φ) − yOverRS, capped at 33 steps and stopping once a step is below 1e-05
        // rad. If the cap is reached, the last estimate is used as is.
        for (int iter = 0; iter < 33; iter++) {
            // Newton iteration for phi from y
            double phiRad2 = phiRad*phiRad;

            double func  =  phiRad * (CP01 + phiRad2*(CP03 + phiRad2*CP05)) - yOverRS;
            double dfunc = CP01 + phiRad2*(THREE_CP03 + phiRad2*FIVE_CP05);

            double dphiRad = -func/dfunc;

            phiRad += dphiRad;

            if (Math.abs(dphiRad) < 1e-05) break;
        }

        if (Math.abs(phiRad) > Math.PI/2) {
            return null;
        }

        double phiRad2 = phiRad*phiRad;
        // Pixel-to-λ factor for this latitude: 1 / (rS·(C10 + C12φ² + C14φ⁴)), with invRS_ applied
        // to the x pixels.
        double xFactor = invRS_/(C10 + phiRad2*(C12 + phiRad2*C14));
        double lambdaRad = x*xFactor;

        // Ignore if lambda out of range
        if (Math.abs(lambdaRad) > Math.PI) {
            // Pixels left or right of the λ = ±π boundary for this latitude are off the map.
            return null;
        }

        double phi =    Math.toDegrees(phiRad);
        double lambda = Math.toDegrees(lambdaRad);

        // Adds the center longitude back, because the formulas work in offsets from it.
        return new PointLL(lambdaC_ + lambda, phi);
    }

    /**
     * Calculate inverse array of LL to XY.
     */
    protected void calculateInverseArray()
    {

        // Synchronize because method can be called by multiple viewers
        synchronized (this) {
            // Carried across rows so that each row's solve starts from its neighbor's latitude.
            double phiRad = 0; // Initial for first iteration
            for (int iy = 0;  iy < dyMax_;  iy++) {
                double y = iy + 0.5; // Use center of pixel

                // Rows are visited upward, so once one is beyond ymRS_ every later row is too.
                if (y > ymRS_) break; // Beyond allowed y

                double yOverRS = y * invRS_;

                // Start from the previous row's phi, nudged slightly upward
                phiRad += 1e-05; 

                // Same Newton step as transformXY2LL. The 1e-05 nudge keeps the first row (y =
                // 0.5) from starting exactly at 0.
                for (int iter = 0;  iter < 33; iter++) {
                    // Newton iteration for phi from y
                    double phiRad2 = phiRad * phiRad;

                    double func =  phiRad * (CP01 + phiRad2*(CP03 + phiRad2*CP05)) - yOverRS;
                    double dfunc = CP01 + phiRad2*(THREE_CP03 + phiRad2*FIVE_CP05);

                    double dphiRad = -func/dfunc;
                    phiRad += dphiRad;
                    if (Math.abs(dphiRad) < 1e-05) break;
                }
                // Stops all remaining rows once the latitude passes the pole.
                if (phiRad > Math.PI/2) {
                    break;
                }

                double phi = Math.toDegrees(phiRad);

                double phiRad2 = phiRad*phiRad;
                // Computed once per row, since the λ scale depends only on φ.
                double xFactor = invRS_/(C10 + phiRad2*(C12 + phiRad2*C14));

                // x: Based on maximum interesting X for this latitude
                for (int ix = 0;  ix < dxMax_;   ix++) {

                    // Compute desired x if set to lambda
                    double x = ix + 0.5;
                    // λ grows linearly with the column, so the first column past π ends the row.
                    double lambdaRad = x*xFactor;

                    // Ignore if lambdaRad out of range (right side)
                    if (lambdaRad > Math.PI) {
                        break;
                    }

                    // Set this point and its 3 symmetries
                    set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi);
                }
            }
        }
    }

}
