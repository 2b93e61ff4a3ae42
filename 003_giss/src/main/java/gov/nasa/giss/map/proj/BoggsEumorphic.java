/*
 * Maps longitude/latitude to pixels and back for an oval whose y is the sinusoidal y (φ) plus the
 * Mollweide y (√2·sin θ), divided by 2K, optionally split into gores. The forward mapping finds
 * the Mollweide angle θ from latitude by Newton's method. The inverse finds θ from y with
 * thetaRadForY, gets latitude from y, and hands x to getLongitudeForX with a per-row factor and
 * the equator factor xFactor0_. finishScaling must run before the inverse, which reads xFactor0_.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Boggs' oval interrupted equal-area projection.
 * "Eumorphic" is Greek for "well-formed."
 */
public class BoggsEumorphic extends InterruptedPseudocylindric
{
    public static final String PROJECTION_NAME = "Boggs Eumorphic";
    
    /**
     * TWO_K, INV_TWO_K and ONE_PLUS_L are written out from CONST_K and CONST_L and must be kept
     * consistent with them by hand.
     */
    private static final double CONST_K = 1.00138;
    private static final double CONST_L = 1.11072;
    private static final double TWO_K = 2.00276;
    private static final double INV_TWO_K = 0.4993109508877749;
    private static final double ONE_PLUS_L = 2.1107199999999997;
    
    // calculate raw factors
    private static final double WIDTH_FACTOR = 2.980905142749154;
    /**
     * WIDTH_FACTOR is the equator half-width, 2K·π/(1+L) ≈ 2.9809, and HEIGHT_FACTOR is the pole
     * height, (π/2 + √2)/(2K) ≈ 1.4904, both in units of rS_.
     */
    private static final double HEIGHT_FACTOR = 1.4904481261698814;
    
    private double xFactor0_;
    
    
    public BoggsEumorphic(int width, int height)
    {
        this(width, height, 0, 0);
    }

    public BoggsEumorphic(Dimension size, Dimension margin)
    {
        this(size.width, size.height, margin.width, margin.height);
    }

    public BoggsEumorphic(int width, int height, int xmargin, int ymargin)
    {
        super(PROJECTION_NAME, ProjProperties.INTERRUPTED | ProjProperties.PSEUDOCYLINDRIC, width, height, xmargin, ymargin, 
                WIDTH_FACTOR, HEIGHT_FACTOR);

        finishScaling();
    }

    @Override
    protected final void finishScaling()
    {
        // At the equator φ = θ = 0, so forward x is 2K·λ/(1+L) ≈ 0.949·λ; this factor turns a
        // pixel x there back into radians of λ.
        xFactor0_ = invRS_ * INV_TWO_K * ONE_PLUS_L;
    }

    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
    {
        if (Math.abs(lat) > 90.)
            throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
        
        // truncate at N pole
        if (lat > 89.99999)
        {
            // Both x formulas divide by cos φ, so the exact pole is avoided. An interrupted map
            // clamps to 89.99999° to keep each gore's own pole point; the uninterrupted map
            // returns one point HEIGHT_FACTOR from center.
            if (isShowingInterrupted())
                return transformLL2XYIgnoreMargins(lon, 89.99999);
            return new Point2D.Double(outCenterX_, outCenterY_ - HEIGHT_FACTOR*rS_);
        }
        else if (lat < -89.99999)
        {
            if (isShowingInterrupted())
                return transformLL2XYIgnoreMargins(lon, -89.99999);
            return new Point2D.Double(outCenterX_, outCenterY_ + HEIGHT_FACTOR*rS_);
        }
        
        // solve 2*theta + sin(2*theta) = pi*sin(phi) by Newton's method
        final double phiRad = Math.toRadians(lat);
        final double piSinPhi = Math.PI * Math.sin(phiRad);
        // Starts at θ = φ and stops once a step is under 1e-5 radians, or after 33 passes.
        double thetaRad = phiRad;
        final int MAX_ITER = 32;
        for (int iter = 0; iter <= MAX_ITER; ++iter)
        {
            final double twoThetaRad = 2.*thetaRad;
            final double func = twoThetaRad + Math.sin(twoThetaRad) - piSinPhi;
            final double dfunc = 2. + 2.*Math.cos(twoThetaRad);
            final double dthetaRad = -func / dfunc;
            thetaRad += dthetaRad;
            if (Math.abs(dthetaRad) < 1.e-5) break;
        }
        
        // The equator gives y = 0; at 90° θ is also 90°, giving (π/2 + √2)/(2K) ≈ 1.4904, which is
        // HEIGHT_FACTOR.
        double y = INV_TWO_K * (phiRad + Math.sqrt(2.) * Math.sin(thetaRad));
        
        // transform longitude to x
        final double secPhi = 1. / Math.cos(phiRad);
        final double secTheta = 1. / Math.cos(thetaRad);
        final double twoKOverSecants = TWO_K / (secPhi + CONST_L * secTheta);
        double x;
        
        // x is measured from the gore's central meridian gore[1], and dlon drops by 360° for
        // longitudes past gore[2].
        if (isShowingInterrupted())
        {
            // interrupted
            final double[] gore = getGore(lon, lat);
            final double clon = gore[1];
            double dlon = MapUtils.normalizeMP180(lon) - clon;
            if (MapUtils.normalizeMP180(lon) > gore[2])
                dlon -= 360;
            final double dx = twoKOverSecants * Math.toRadians(dlon);
            final double cx = lonToLambdaRad(clon) / 1.0539056102578441;  // x of the gore's central meridian
            x = cx + dx;
        }
        else
            // original
            x = twoKOverSecants * lonToLambdaRad(lon);
        
        x = outCenterX_ + x*rS_;
        y = outCenterY_ - y*rS_;
        return new Point2D.Double(x, y);
    }

    @Override
    public PointLL transformXY2LL(double xx, double yy)
    {
        final double x = xx - outCenterX_;
        final double y = outCenterY_ - yy;
        
        if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_)) return null;
        if (Math.abs(y) > ymRS_) return null;  // does not make mathematical sense
        
        // θ comes first because latitude then follows from the y formula: φ = 2K·y/rS_ − √2·sin θ.
        final double thetaRad = thetaRadForY(y);
        final double sinThetaRad = Math.sin(thetaRad);
        final double phiRad = TWO_K * y*invRS_ - Math.sqrt(2.)*sinThetaRad;
        if (Math.abs(phiRad) > Math.PI / 2) return null;

        final double xFactor = invRS_ * INV_TWO_K * 
            (1. / Math.cos(phiRad) + CONST_L / Math.cos(thetaRad));
        final double lon = getLongitudeForX(x, xFactor, xFactor0_, phiRad > 0);
        if (Double.isNaN(lon)) return null;

        final double phi = Math.toDegrees(phiRad);
        return new PointLL(lon, phi);
    }

    /**
     * Rows run from the bottom at pixel centers, and latitude and xFactor are computed once per
     * row. Rows below −90° are skipped, and the first row past +90° ends the whole pass, since
     * later rows lie farther north.
     */
    @Override
    protected void calculateInverseArray()
    {
        synchronized (this) {
        
            for (int iy = -dyMax_; iy < dyMax_; ++iy)
            {
                final double y = 0.5 + iy;
                final double yOverRS = y*invRS_;
                final double thetaRad = thetaRadForY(y);
                final double latRad = TWO_K * yOverRS - Math.sqrt(2.) * Math.sin(thetaRad);
                if (latRad < -Math.PI / 2) continue;
                if (latRad > Math.PI / 2) return;
                final double lat = Math.toDegrees(latRad);
                
                final double xFactor = invRS_ * INV_TWO_K *
                    (1. / Math.cos(latRad) + CONST_L / Math.cos(thetaRad));
                
                for (int ix = -dxMax_; ix < dxMax_; ++ix)
                {
                    final double x = 0.5 + ix;
                    final double lon = getLongitudeForX(x, xFactor, xFactor0_, lat > 0);
                    if (Double.isNaN(lon)) continue;
                    
                    setPoint(ix, iy, lon, lat);
                }
            }

        }
    }

    /**
     * Newton's method on 2θ + sin 2θ = π·sin φ, with φ replaced by 2K·y/rS_ − √2·sin θ, so dfunc
     * carries the chain-rule term through φ. It starts at ±45° by the sign of y, so y = 0 starts
     * at −45°.
     */
    private double thetaRadForY(double y)
    {
        final double twoKYOverR = TWO_K * y*invRS_;
        double thetaRad = (y > 0 ? 45. : -45.) * (Math.PI / 180.);
        final int MAX_ITER = 32;
        for (int iter = 0; iter <= MAX_ITER; ++iter)
        {
            final double twoThetaRad = 2.*thetaRad;
            final double phiTerm = twoKYOverR - Math.sqrt(2.) * Math.sin(thetaRad);
            final double func = Math.sin(twoThetaRad) + twoThetaRad - Math.PI * Math.sin(phiTerm);
            final double dfunc = 2*Math.cos(twoThetaRad) + 2 + Math.PI * Math.cos(phiTerm) * Math.sqrt(2.) * Math.cos(thetaRad);
            final double dthetaRad = -func / dfunc;
            thetaRad += dthetaRad;
            if (Math.abs(dthetaRad) < 1.e-5) break;
        }
        return thetaRad;
    }
    
}
