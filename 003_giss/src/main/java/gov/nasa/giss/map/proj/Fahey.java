/*
 * Converts between longitude/latitude and pixel positions with y = (1 + cos35°)·tan(φ/2) and x =
 * cos35°·λ·√(1 − tan²(φ/2)), so meridians close to a point at each pole. The forward transform
 * builds offsets from the inherited center scaled by rS_. transformXY2LL undoes them for a single
 * point, and calculateInverseArray does so for each pixel of one quadrant, handing the results to
 * set4SymmetricPoints.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Implementation of the Fahey projection in spherical general case.
 */
public class Fahey extends GlobalPseudocylindric {

    public final static String PROJECTION_NAME = "Fahey";
    private static final double COS35 = Math.cos(Math.toRadians(35.0));
    private final static double ONE_PLUS_COS35 = 1.0 + COS35;

    /**
     * π·cos35° is the equator's half-width at λ = ±π; HEIGHT_FACTOR is the pole's y, since tan45°
     * = 1.
     */
    private static final double WIDTH_FACTOR = Math.PI * COS35;
    private static final double HEIGHT_FACTOR = ONE_PLUS_COS35;

    private static final double HALF_PI = 0.5 * Math.PI;

    //--------------------------------------------------------------------------
    public Fahey(int width, int height) {
        this(width, height, 0, 0);
    }
    //--------------------------------------------------------------------------
    public Fahey(Dimension size, Dimension margin) {
        this(size.width, size.height, margin.width, margin.height);
    }
    //--------------------------------------------------------------------------
    public Fahey(int width, int height, int xmargin, int ymargin) {
        super(PROJECTION_NAME,
              ProjProperties.PSEUDOCYLINDRIC,
              width, height, xmargin, ymargin,
              WIDTH_FACTOR, HEIGHT_FACTOR);
    }
    //--------------------------------------------------------------------------
    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
        if (Math.abs(lat) > 90.0)
            throw new IllegalArgumentException(
                "Latitude must be in range [-90,90]&#176;.");
        double x;
        double y;
        // The equator and poles get exact values instead of relying on rounded tan and sqrt
        // results at those points.
        if (lat == 0.0) {
            x = COS35 * lonToLambdaRad(lon);
            y = 0.0;
        } else if (lat == 90.0) {
            x = 0.0;
            y = ONE_PLUS_COS35;
        } else if (lat == -90.0) {
            x = 0.0;
            y = -ONE_PLUS_COS35;
        } else {
            // At 60°, tan30° ≈ 0.5774, so y ≈ 1.8192·0.5774 ≈ 1.050 and x ≈ 0.8192·λ·0.8165.
            double halfPhiRad = 0.5 * Math.toRadians(lat);
            double tanHalfPhiRad = Math.tan(halfPhiRad);
            x = COS35 * lonToLambdaRad(lon) *
                Math.sqrt(1.0 - tanHalfPhiRad*tanHalfPhiRad);
            y = ONE_PLUS_COS35 * tanHalfPhiRad;
        }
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
        // tan(φ/2) = y/(rS_·(1 + cos35°)); |φ| > 90° means the point lies past a pole.
        double yOverRS = y*invRS_;
        double tanHalfPhiRad = yOverRS / ONE_PLUS_COS35;
        double phiRad = 2.0 * Math.atan(tanHalfPhiRad);
        if (Math.abs(phiRad) > HALF_PI)
            return null;
        double xOverRS = x*invRS_;
        // Near the poles √(1 − tan²) tends to 0, so λ grows quickly and the |λ| > π test rejects
        // points outside the outline.
        double lambdaRad = xOverRS / COS35 / Math.sqrt(1.0 -
                                                       tanHalfPhiRad*tanHalfPhiRad);
        if (Math.abs(lambdaRad) > Math.PI)
            return null;
        double phi = Math.toDegrees(phiRad);
        double lambda = Math.toDegrees(lambdaRad);
        return new PointLL(lambdaC_+lambda, phi);
    }
    //--------------------------------------------------------------------------
    @Override
    protected void calculateInverseArray() {
        synchronized (this) {
            // Pixel centers of the positive quadrant only; the first row past a pole ends the
            // scan.
            for (int iy = 0; iy < dyMax_; iy++) {
                double y = 0.5+iy;
                double yOverRS = y*invRS_;
                double tanHalfPhiRad = yOverRS / ONE_PLUS_COS35;
                double phiRad = 2.0 * Math.atan(tanHalfPhiRad);
                if (phiRad > HALF_PI)
                    break;
                double phi = Math.toDegrees(phiRad);
                double xFactor = invRS_ / COS35 / Math.sqrt(1.0 -
                                                            tanHalfPhiRad*tanHalfPhiRad);
                for (int ix = 0; ix < dxMax_; ix++) {
                    double x = 0.5 + ix;
                    double lambdaRad = x*xFactor;
                    // λ grows with ix, so every later column in this row is also past π.
                    if (lambdaRad > Math.PI)
                        continue;
                    double lambda = Math.toDegrees(lambdaRad);
                    set4SymmetricPoints(ix, iy, lambda, phi);
                }
            }
        }
    }
    //--------------------------------------------------------------------------
}
