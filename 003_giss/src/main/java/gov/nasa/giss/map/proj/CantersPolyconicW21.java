/*
 * Maps longitude/latitude to screen pixels for the W21 polyconic world map and inverts that
 * mapping numerically. A LonLatRotator first moves the chosen center to the origin, then two
 * closed-form polynomials give x and y in radius units, which are scaled by rS_ about the output
 * center. The inverse folds a pixel into the first quadrant and runs a two-variable Newton solve
 * (iterateXY2LL) using the four analytic partial derivatives. It then restores the signs and
 * undoes the rotation. calculateInverseArray reuses the same solver over one quadrant of pixels,
 * and the border is drawn as Bezier curves traced along λ = ±π.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.LonLatRotator;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Canter's W21 Polyconic projection.
 */
@SuppressWarnings("serial")
public class CantersPolyconicW21 extends BiSymmetricProjection {
 
    public static final String PROJECTION_NAME = "Canters Polyconic W21";

    public static final int PROPERTIES = ProjProperties.OBLIQUE | ProjProperties.POLYCONIC;

    // Equation 13 parameters.
    private static final double C10 =            0.9296;
    private static final double C12 =            0.2997;
    private static final double C32 =            0.02;
    private static final double C14 =           -0.0032;
    // Equation 14 parameters.
    private static final double CP01 =            0.9919;
    private static final double CP21 =            0.0431;
    private static final double CP41 =           -0.0064;
    private static final double CP23 =            0.0273;
    
    // The component functions don't have elegant mappings to rectangular space, so set maximum
    private static final double MAXX_PHI = 15.864326443911613; // Latitude of maximum x at the map edge

    /**
     * Must stay declared before WIDTH_FACTOR: static fields initialize in textual order, and the
     * factors below call the component formulas, which read the C and CP constants declared above.
     */
    private static final double  MAXX_PHIRAD = Math.toRadians(MAXX_PHI);

    // Using these values, maximum X and Y equal to 1 fill the available space
    private static final double WIDTH_FACTOR  = xForLambdaAndPhi(Math.PI, MAXX_PHIRAD);
    /**
     * WIDTH_FACTOR is x at the map edge (λ = π) at MAXX_PHI. HEIGHT_FACTOR is y at the pole on the
     * central meridian; λ = 0 drops the second term, leaving CP01·π/2 ≈ 1.558.
     */
    private static final double HEIGHT_FACTOR = yForLambdaAndPhi(0,              Math.PI/2);
    
    /**
     * Shared by the forward transform, the inverse and calculateInverseArray. setCenter keeps it
     * in step with the map center.
     */
    private LonLatRotator rotMatrices_; // Rotation matrix class

    /**
     * Sets up Canters W21.
     * 
     * @param width requested width of clip window in pixels, associated with long range
     * @param height requested height of clip window in pixels, associated with lat range
     */
    public CantersPolyconicW21(int width, int height) {
        // Delegates with zero margins.
        this(width, height, 0, 0);
    }

    /**
     * Sets up Canters W21.
     *
     * @param graphicsDim size of graphics clip window in pixels
     * @param marginDim margins (pixels)
     */
    public CantersPolyconicW21(Dimension graphicsDim, Dimension marginDim)
    {
        this(graphicsDim.width, graphicsDim.height, marginDim.width, marginDim.height);
    }
    // Construct with both graphics size and margin size
    public CantersPolyconicW21(int width, int height, int xmargin, int ymargin) {
        super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
        // Built only after super returns, so it starts from the center the superclass recorded in
        // lambdaC_ and phiC_.
        rotMatrices_ = new LonLatRotator(lambdaC_, phiC_);
     }

    @Override
    public void setCenter(double lon, double lat) {
        super.setCenter(lon, lat);
        // rotMatrices_ is null until the constructor body assigns it, so an earlier call only
        // updates the superclass center.
        if (rotMatrices_ != null) rotMatrices_.setAngles(lon, lat);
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
        // Only latitude is range-checked; longitude goes straight to the rotator.
        if (Math.abs(lat) > 90) {
            throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
        }

        // Apply rotation translation to LL.
        double[] llP = rotMatrices_.rotate(lon, lat);
        // After rotation the requested center lies at λ = φ = 0, where the polynomials put the
        // map's middle.
        double lambdaRad = Math.toRadians(llP[0]);
        double phiRad    = Math.toRadians(llP[1]);

        double x = xForLambdaAndPhi(lambdaRad, phiRad);
        double y = yForLambdaAndPhi(lambdaRad, phiRad);
        // Scales radius units to pixels; y is subtracted because screen y grows downward, so north
        // plots above outCenterY_.
        x =  outCenterX_ + x * rS_;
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
    public PointLL transformXY2LL(double xx, double yy) {
        // Offsets from the output center, with y flipped so that north is positive, matching the
        // forward formulas.
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy;

        // Skip if margin coordinate
        if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
            return null;
        }

        // Both formulas are odd in φ, x is odd in λ and y is even in λ, so solving with absolute
        // values and restoring signs afterwards covers all four quadrants.
        double xOverRS = Math.abs(x) * invRS_; // positive pixels
        double yOverRS = Math.abs(y) * invRS_;

        // Divides by approximate half-extents to get rough 0..1 fractions for the starting guess;
        // 1.558… is CP01·π/2, the pole's y.
        double x0 = xOverRS / 2.9204245307770718; // Approximate x range
        double y0 = yOverRS / 1.558072876547858;  // Approximate y range

        // Initial guess for phi
        double phiRad0 = 0.8 * y0 * Math.PI/2;

        // If a large Y offset, can start search with largest possible lambda
        double lambdaRad0;
        // Near the equator, λ tracks x roughly linearly. For a large y (for example yOverRS =
        // 0.779, so y0 = 0.5), the guess switches to a fixed π/2.
        if (y0 < 0.5) lambdaRad0 = 0.9 * x0 * Math.PI;
        else lambdaRad0 = Math.PI/2;

        // Iterate to compute lambdaRad, phiRad for given xOverRS and yOverRS
        double[] llRad = iterateXY2LL(xOverRS, yOverRS, lambdaRad0, phiRad0);

        // No convergence, or a result outside |φ| ≤ π/2, |λ| ≤ π: the pixel lies outside the map.
        if (llRad == null) return null;

        double lambdaP = Math.toDegrees(llRad[0]);
        double phiP =    Math.toDegrees(llRad[1]);

        // Negate results if originally negative
        if (x < 0) {
            // Restores the quadrant that abs() removed before the inverse rotation.
            lambdaP = -lambdaP;
        }
        if (y < 0) {
            phiP = -phiP;
        }

        // Inverse rotation
        double[] ll = rotMatrices_.inverse(lambdaP, phiP);

        // The result is in true degrees, after the rotator's inverse has undone the centering.
        return new PointLL(ll[0], ll[1]);
    }

    /**
     * Calculate inverse array of LL to XY.
     */
    protected void calculateInverseArray() {
        // Synchronize because method can be called by multiple viewers
        synchronized (this) {
            // Covers only the pixel quadrant with x ≥ 0 and y ≥ 0. Each solved point also fills
            // its row mirrored about the equator.
            for (int iy = 0;  iy < dyMax_;  iy++) {
                double y = iy + 0.5; // Use center of pixel
                double yOverRS = y * invRS_;
                double yRatio = yOverRS / 1.558072876547858;
                // Same starting guess as transformXY2LL, hoisted out of the column loop because it
                // depends only on the row.
                double phiRad0 = 0.8 * yRatio * Math.PI/2;
                for (int ix = 0; ix < dxMax_; ix++) {
                    double x = ix + 0.5; // Use center of pixel
                    double xOverRS = x * invRS_;
                    double xRatio = xOverRS / 2.9204245307770718;

                    double lambdaRad0;
                    if (yRatio < 0.5) lambdaRad0 = 0.9 * xRatio * Math.PI;
                    else lambdaRad0 = Math.PI/2;

                    double[] llRad = iterateXY2LL(xOverRS, yOverRS, lambdaRad0, phiRad0);

                    // Test to see if off the end of the map
                    if (llRad == null || Math.abs(llRad[0]) > Math.PI) {
                        // Assumes each scan line leaves the map once and does not re-enter it
                        // further right.
                        break; // Stop computing this and later points in this scan line
                    }
                    // The stored longitude is relative to lambdaC_, so the table is expressed in
                    // offsets from the center meridian.
                    double[] ll = rotMatrices_.inverse(Math.toDegrees(llRad[0]),  Math.toDegrees(llRad[1]));                  
                    set2SymmetricPoints(ix, iy, ll[0]-lambdaC_, ll[1]);

                    ll = rotMatrices_.inverse(Math.toDegrees(llRad[0]),  -Math.toDegrees(llRad[1]));                  
                    // Row -iy-1 is the pixel row mirrored below the center line. It reuses the
                    // solved λ with φ negated, but rotates again, because the inverse rotation is
                    // not itself mirror-symmetric.
                    set2SymmetricPoints(ix, -iy-1, ll[0]-lambdaC_, ll[1]);
                 }
            }
        }
    }

    // Iterate to compute lambdaRad, phiRad for given xOverRS and yOverRS
    // Returns estimate if successful
    // returns null if no solution OR solution out of range
    private double[] iterateXY2LL(double xOverRS, double yOverRS, double lambdaRad0, double phiRad0) {
        // Newton's method on f1 = x(λ,φ) − xOverRS and f2 = y(λ,φ) − yOverRS, starting from the
        // caller's guess.
        double lambdaRad = lambdaRad0;
        double phiRad = phiRad0;
        boolean found = false;
        // At most 33 steps. If the step never falls below 1e-05 rad on both axes, the method
        // returns null.
        for (int iter = 0;  iter < 33;  iter++) {
            // Find X,Y for current lambdaRad, and phiRad
            double f1 = xForLambdaAndPhi(lambdaRad, phiRad) - xOverRS;
            double f2 = yForLambdaAndPhi(lambdaRad, phiRad) - yOverRS;

            // Derivatives
            double df1dPhi =    dxDphi(lambdaRad, phiRad);
            double df1dLambda = dxDlambda(lambdaRad, phiRad);
            double df2dPhi =    dyDphi(lambdaRad, phiRad);
            double df2dLambda = dyDlambda(lambdaRad, phiRad);

            // Solves the 2×2 Jacobian system by Cramer's rule. A zero determinant yields an
            // infinite or NaN step, which fails the convergence test.
            double denom = (df1dPhi * df2dLambda - df2dPhi * df1dLambda);
            double dphi =  (f1 * df2dLambda - f2 * df1dLambda)/denom;
            double dlambda = (f2 * df1dPhi  - f1 * df2dPhi) / denom;

            phiRad -= dphi;
            lambdaRad -= dlambda;

            // Convergence is judged on step size, not on the residual f1, f2.
            if (Math.abs(dphi) < 1e-05 && Math.abs(dlambda) < 1e-05) {
                found = true;
                break;
            }
        }

        // Check for error
        if (!found) return null;

        // Check for proper value
        if (Math.abs(phiRad) > Math.PI/2  ||
                Math.abs(lambdaRad) > Math.PI) return null;

        // Returned as {λ, φ} in radians, still in rotated coordinates.
        return new double[] {lambdaRad, phiRad};
    }

    //--- Component formulas shared between forward and inverse mapping ---

    // NB: This relates rectangular quantity, xOverRS, to lambdaRad, phiRad
    private static double xForLambdaAndPhi(double lambdaRad, double phiRad)
    {
        // x = λ·cosφ·(C10 + C12φ² + C32λ²φ² + C14φ⁴). At φ = 0 this is C10·λ, so the equator is
        // scaled evenly.
        double lambdaRad2 = lambdaRad*lambdaRad;
        double phiRad2 = phiRad*phiRad;
        double phiRad4 = phiRad2*phiRad2;

        double cos = Math.cos(phiRad);

        double a = C10 + (C12 + C32*lambdaRad2)*phiRad2 + C14*phiRad4;
        double b = a * lambdaRad;

        return b*cos;
    }

    // dx/dLambda relates derivative of rectangular quantity xOverRS to lambdaRad, phiRad
    private static double dxDlambda(double lambdaRad, double phiRad) {
        // ∂x/∂λ: differentiating λ·(C32λ²φ²) gives the 3·C32 term. The other coefficients appear
        // once because they do not contain λ.
        double lambdaRad2 = lambdaRad*lambdaRad;
        double phiRad2 = phiRad*phiRad;
        double cos = Math.cos(phiRad);

        double db = C10 + (C12 + 3*C32*lambdaRad2 + C14*phiRad2)*phiRad2;

        return cos*db;
    }

    /**
     * ∂x/∂φ by the product rule on (a·λ)·cosφ: da is ∂a/∂φ times λ, and db is the derivative of
     * cosφ.
     */
    private static double dxDphi(double lambdaRad, double phiRad) {
        double lambdaRad2 = lambdaRad*lambdaRad;
        double phiRad2  = phiRad*phiRad;
        double phiRad4  = phiRad2 * phiRad2;
        double cos = Math.cos(phiRad);
        double sin = Math.sin(phiRad);
        
        double a = C10 + (C12 + C32*lambdaRad2)*phiRad2 + C14*phiRad4;
        double b = a * lambdaRad;

        double da = 2 * (C12 + C32*lambdaRad2 + 2*C14*phiRad2) * lambdaRad * phiRad;
        double db = -sin;

        return da*cos + b*db;
    }

    // NB: This relates rectangular quantity, yOverRS, to lambdaRad and phiRad
    private static double yForLambdaAndPhi(double lambdaRad, double phiRad) {
        // y = CP01·φ + (CP21 + CP41λ² + CP23φ²)·λ²·φ·cosφ. On the central meridian, λ = 0 leaves y
        // = CP01·φ.
        double lambdaRad2 = lambdaRad*lambdaRad;
        double phiRad2 = phiRad*phiRad;
        double cos = Math.cos(phiRad);
        double MPhi_cos = CP41*lambdaRad2 + CP23*phiRad2;
        double a = MPhi_cos + CP21;
        return CP01*phiRad + a * lambdaRad2 * phiRad * cos; 
    }

    /**
     * ∂y/∂λ = 2λφcosφ·(a + CP41λ²). The extra CP41λ² comes from differentiating the λ² inside a.
     */
    private static double dyDlambda(double lambdaRad, double phiRad) {
        double lambdaRad2 = lambdaRad*lambdaRad;
        double phiRad2 = phiRad*phiRad;
        double cos = Math.cos(phiRad);
        double MPhi_cos = CP41*lambdaRad2 + CP23*phiRad2;
        double a = MPhi_cos + CP21;

        return 2 * (a +  CP41*lambdaRad2) * lambdaRad * phiRad * cos;
    }

    /**
     * ∂y/∂φ: CP01, plus the product rule over a, φ and cosφ; the last term is ∂a/∂φ = 2·CP23·φ
     * times λ²φcosφ.
     */
    private static double dyDphi(double lambdaRad, double phiRad)
    {
        double lambdaRad2   = lambdaRad*lambdaRad;
        double phiRad2  = phiRad*phiRad;
        double cos = Math.cos(phiRad);
        double sin = Math.sin(phiRad);

        double MPhi_cos = CP41*lambdaRad2 + CP23*phiRad2;
        double a = MPhi_cos + CP21;
        
        return CP01 + a*cos*lambdaRad2 + a*phiRad*lambdaRad2*(-sin) + 2*CP23*phiRad2*lambdaRad2*cos;
    }

    /**
     * Handle special case of meridian orthogonal to top and bottom
     */
    protected void drawMeridian(Graphics2D g2d, double lon, String label)
    {
        // Angular distance of this meridian from the (rotated) center meridian, folded into
        // 0..180.
        double lambda = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));

        // On the center meridian x is always 0, so the meridian is a straight vertical line and
        // needs no curve fitting.
        if (lambda < 1e-05) {
            double xx = outCenterX_;
            // CP01·π/2: the pole's y in radius units, so the line runs from the north pole to the
            // south pole.
            double yy = 1.558072876547858;
            
            GraphicUtils.drawLine(g2d, xx, outCenterY_ - yy * rS_, xx, outCenterY_ + yy * rS_);
            return;
        }
        super.drawMeridian(g2d, lon, label);
    }
    /**
     * Override to draw the east and west boundary curves
     */
    protected void drawBorderLines(Graphics2D g2d)
    {
        // The boundary is the pair of meridians at λ = ±π, which the polynomials bend, so they are
        // drawn as curves.
        Bezier[] curves = makeOuterBezier();

        if (curves[0] != null) curves[0].draw(g2d); // east boundary
        if (curves[1] != null) curves[1].draw(g2d); // west boundary
    }

    /**
     * Build the east and west boundary curves at lambda = +/- pi
     */
    private Bezier[] makeOuterBezier() { 
        // 105 latitude steps per hemisphere, each 90/105 ≈ 0.857°.
        final int np = 105;
        final double fact = 90.0/(double)np;

        // The +1 is for the center point
        Point2D.Double[] dotsE = new Point2D.Double[2*np + 1];  //First outside point to last
        Point2D.Double[] dotsW = new Point2D.Double[2*np + 1];  //First outside point to last

        for (int j = 0; j <= np; j++) {
            double jj = fact*j;
            double phiRad = Math.toRadians(jj);
            double phiRad2 = phiRad*phiRad;
            double phiRad4 = phiRad2*phiRad2;

            double cos = Math.cos(phiRad);

            // Inlines xForLambdaAndPhi and yForLambdaAndPhi with λ = π, so λ² is π·π.
            double a = C10 + (C12 + C32*Math.PI*Math.PI)*phiRad2 + C14*phiRad4;
            double b = a * Math.PI;
            double x = b*cos;

            double a7 =   CP21 + CP41*Math.PI*Math.PI + CP23*phiRad2;

            double y = CP01*phiRad + a7 * Math.PI*Math.PI *phiRad * cos;

            x =  outCenterX_ + x * rS_;
            y =  outCenterY_ - y * rS_;

            // Indexes run from the north pole (index 0) through the equator (index np) to the
            // south pole (2·np). At j = 0 both writes hit index np with the same point, because y
            // equals outCenterY_ there.
            dotsE[np-j] = new Point2D.Double(x, y); // northern dots
            dotsE[np+j] = new Point2D.Double(x, 2*outCenterY_ - y); // southern dots

            dotsW[np-j] = new Point2D.Double(2*outCenterX_ - x, y); // northern dots
            dotsW[np+j] = new Point2D.Double(2*outCenterX_ - x, 2*outCenterY_ - y); // southern dots
            
        }

        Bezier[] curves = new Bezier[2]; // East and West
        // The west curve mirrors the east one about outCenterX_. This holds because x is odd in λ.
        curves[0] = new Bezier(false, dotsE);
        curves[1] = new Bezier(false, dotsW);

        return curves;
    }

}
