/*
 * Maps longitude/latitude to pixels for the W16 pseudocylindric world map and back. The structure
 * is identical to W15; only the six polynomial coefficients and the size factors differ. Forward,
 * x = λ·(C10 + C12φ² + C14φ⁴) and y = φ·(CP01 + CP03φ² + CP05φ⁴). Inverse, Newton iteration
 * recovers φ from y, then λ comes from dividing x by the row's scale. calculateInverseArray solves
 * one quadrant and mirrors it into the other three.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Canter's W16 Pseudocylindric projection.
 */
@SuppressWarnings("serial")
public class CantersPseudocylindricW16 extends GlobalPseudocylindric {


    public static final String PROJECTION_NAME = "Canters Pseudocylindric W16";

    private static final double C10 =            0.7879;
    private static final double C12 =           -0.0238;
    private static final double C14 =           -0.0551;

    private static final double CP01 =           1.037;
    private static final double CP03 =          -0.0059;
    private static final double CP05 =          -0.0147;

    /**
     * Equal to 3·CP03 and 5·CP05, the coefficients of dy/dφ = CP01 + 3·CP03·φ² + 5·CP05·φ⁴.
     */
    private static final double THREE_CP03 =   -0.0177;
    private static final double FIVE_CP05 =    -0.0735;

    // Using these values, maximum X and Y each equal 1 fills the available space
    private static final double WIDTH_FACTOR   = 2.475260851763398;
    /**
     * WIDTH_FACTOR is C10·π ≈ 2.4753. HEIGHT_FACTOR is y at the pole: (1.037 − 0.0059·2.467 −
     * 0.0147·6.088)·1.5708 ≈ 1.4655.
     */
    private static final double HEIGHT_FACTOR  = 1.4654708691363478;
         
    /**
     * Sets up Canters W16.
     * 
     * @param width requested width of clip window in pixels, associated with long range
     * @param height requested height of clip window in pixels, associated with lat range
     */
    public CantersPseudocylindricW16(int width, int height) {
        // Delegates with zero margins.
        this(width, height, 0, 0);
    }

    /**
     * Sets up Canters W16.
     *
     * @param graphicsDim size of graphics clip window in pixels
     * @param marginDim margins (pixels)
     */
    public CantersPseudocylindricW16(Dimension graphicsDim, Dimension marginDim)
    {
        this(graphicsDim.width, graphicsDim.height, marginDim.width, marginDim.height);
    }
    // Construct with both graphics size and margin size
    public CantersPseudocylindricW16(int width, int height, int xmargin, int ymargin) {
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

        // Parallels are straight rows. Their half-width shrinks as C12 and C14 are both negative,
        // so the map narrows steadily toward the poles.
        double x = lambdaRad * (C10 + phiRad2*(C12 + phiRad2*C14) ); 
        double y = phiRad * (CP01 + phiRad2*(CP03 + phiRad2*CP05));

        x =  outCenterX_ + x * rS_;
        // Scales to pixels; subtracting y puts north above the center row.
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
        // Offsets are kept signed because both formulas are odd. A southern pixel solves directly
        // to a negative φ.
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy;
 
        // Skip if margin coordinate
        if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
            return null;
        }

        // Rejects rows beyond ymRS_ before iterating.
        if (Math.abs(y) > ymRS_) return null; // Beyond allowed y

        double yOverRS = y * invRS_;

        // Linear first guess, with y = ymRS_ at π/2.
        double phiRad = Math.PI/2 * y / ymRS_;

        // Newton on y(φ) − yOverRS, at most 33 steps, stopping once a step is below 1e-05 rad.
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
        // λ per pixel at this latitude, the reciprocal of the forward x scale.
        double xFactor = invRS_/(C10 + phiRad2*(C12 + phiRad2*C14));
        double lambdaRad = x*xFactor;

        // Ignore if lambda out of range
        if (Math.abs(lambdaRad) > Math.PI) {
            // Outside λ = ±π the pixel lies beyond the curved side boundary.
            return null;
        }

        double phi =    Math.toDegrees(phiRad);
        double lambda = Math.toDegrees(lambdaRad);

        // Longitude is returned absolute by adding lambdaC_.
        return new PointLL(lambdaC_ + lambda, phi);
    }

    /**
     * Calculate inverse array of LL to XY.
     */
    protected void calculateInverseArray()
    {

        // Synchronize because method can be called by multiple viewers
        synchronized (this) {
            // Warm start reused from row to row.
            double phiRad = 0; // Initial for first iteration
            for (int iy = 0;  iy < dyMax_;  iy++) {
                double y = iy + 0.5; // Use center of pixel

                // Later rows only grow in y, so the walk can stop here.
                if (y > ymRS_) break; // Beyond allowed y

                double yOverRS = y * invRS_;

                // Start from the previous row's phi, nudged slightly upward
                phiRad += 1e-05; 

                // The 1e-05 nudge avoids starting row 0 exactly at φ = 0. Later rows start from
                // the previous row's latitude.
                for (int iter = 0;  iter < 33; iter++) {
                    // Newton iteration for phi from y
                    double phiRad2 = phiRad * phiRad;

                    double func =  phiRad * (CP01 + phiRad2*(CP03 + phiRad2*CP05)) - yOverRS;
                    double dfunc = CP01 + phiRad2*(THREE_CP03 + phiRad2*FIVE_CP05);

                    double dphiRad = -func/dfunc;
                    phiRad += dphiRad;
                    if (Math.abs(dphiRad) < 1e-05) break;
                }
                // Ends the walk once the solved latitude passes the pole.
                if (phiRad > Math.PI/2) {
                    break;
                }

                double phi = Math.toDegrees(phiRad);

                double phiRad2 = phiRad*phiRad;
                // Row-constant λ scale, hoisted out of the column loop.
                double xFactor = invRS_/(C10 + phiRad2*(C12 + phiRad2*C14));

                // x: Based on maximum interesting X for this latitude
                for (int ix = 0;  ix < dxMax_;   ix++) {

                    // Compute desired x if set to lambda
                    double x = ix + 0.5;
                    // λ is linear in the column index, so exceeding π ends the row.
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
