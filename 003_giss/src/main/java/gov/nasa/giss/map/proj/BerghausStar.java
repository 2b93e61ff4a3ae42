/*
 * Maps longitude/latitude to pixels and back for a five-pointed star. The northern hemisphere is a
 * polar azimuthal-equidistant disk around the North Pole, and the southern hemisphere is split
 * into five 72° triangular lobes whose tips are the South Pole. transformLL2XYIgnoreMargins does
 * the forward mapping. transformXY2LL and calculateInverseArray repeat the same inverse math, one
 * for a single point and one over the pixel grid. All of them, and the drawing methods, measure
 * from outCenterYActual_, which finishScaling must set first; the center is pinned to the pole and
 * cannot be moved.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Berghaus star projection - a five-way circular star projection.
 */
public class BerghausStar extends BiSymmetricProjection
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static final String PROJECTION_NAME = "Berghaus Star";
    public static final int PROPERTIES = ProjProperties.INTERRUPTED | ProjProperties.STAR_SHAPED | ProjProperties.FUSION;
    
    private static final double JOIN_LAT = 0;    // degrees
    private static final double JOIN_LAT_RAD = 0;    // radians

    private static final int NUM_LOBES = 5;
    
    /**
     * With five lobes each lobe is 72° wide, half is 36°, and lobe centers sit at 36°, 108°, 180°,
     * 252° and 324° of lambda; the lobe index always comes from floor division by this width.
     */
    private static final double LOBE_WIDTH = 360. / NUM_LOBES;
    private static final double HALF_LOBE_WIDTH = LOBE_WIDTH / 2;
    private static final double LOBE_WIDTH_RAD = Math.toRadians(LOBE_WIDTH);
    private static final double HALF_LOBE_WIDTH_RAD = LOBE_WIDTH_RAD / 2.;
    
    private static final double COS_HALF_LOBE_WIDTH = Math.cos(HALF_LOBE_WIDTH_RAD);
    private static final double SIN_HALF_LOBE_WIDTH = Math.sin(HALF_LOBE_WIDTH_RAD);
    private static final double COS_LOBE_WIDTH = Math.cos(LOBE_WIDTH_RAD);
    private static final double SIN_LOBE_WIDTH = Math.sin(LOBE_WIDTH_RAD);
    
    // calculate raw factors
    private static final double WIDTH_FACTOR = Math.PI * Math.sin(1.5 * LOBE_WIDTH_RAD);
    /**
     * Tips lie π from the pole: one points up and two point down at 36° off vertical, so the full
     * height is π(1 + cos 36°) and this half-height is about 2.842 rS_. WIDTH_FACTOR above is
     * likewise the horizontal reach of the tips 72° off vertical, π·sin 108°.
     */
    private static final double HEIGHT_FACTOR = (1. + Math.cos(HALF_LOBE_WIDTH_RAD)) *
        (Math.PI / 2);
    /**
     * About 2.842 − 3.142 = −0.300. finishScaling therefore moves the pole 0.300·rS_ down the
     * screen, so that the upward tip lands at outCenterYActual_ − π·rS_ = outCenterY_ − 2.842·rS_,
     * the top of the box.
     */
    private static final double Y_SHIFT = HEIGHT_FACTOR - Math.PI;
    
    private static final double REFERENCE_LON = -16.;
    /**
     * Screen y of the North Pole, the origin of every polar coordinate here; set only in
     * finishScaling.
     */
    private double outCenterYActual_;  // shifted vertical center
    
    public BerghausStar(int width, int height)
    {
        this(width, height, 0, 0);
    }

    public BerghausStar(Dimension size, Dimension margin)
    {
        this(size.width, size.height, margin.width, margin.height);
    }

    public BerghausStar(int width, int height, int xmargin, int ymargin)
    {
        super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, 
                WIDTH_FACTOR, HEIGHT_FACTOR);

        finishScaling();
        
        // The override of setCenter does nothing, so the base method is called directly to fix the
        // center at the North Pole.
        super.setCenter(REFERENCE_LON, 90.);
    }

    @Override
    public void setCenter(double lon, double lat)
    {
        LOGGER.trace("Projection does not support changing center.");
    }

    @Override
    public boolean isRecenterableLon()
    {
        return false;
    }

    @Override
    public boolean isRecenterableLat()
    {
        return false;
    }

    /**
     * The southern hemisphere is cut between its lobes.
     */
    @Override
    protected double[] getCuts()
    {
        double[] cuts = new double[NUM_LOBES];
        for (int i = 0; i < NUM_LOBES; i++)
            cuts[i] = MapUtils.normalizeMP180(i * LOBE_WIDTH);
        return cuts;
    }

    /**
     * Must rerun whenever outCenterY_ or rS_ changes, since every forward, inverse and drawing
     * method here reads outCenterYActual_.
     */
    @Override
    protected final void finishScaling()
    {
        // shift output center vertically due to shifted southern poles
        outCenterYActual_ = outCenterY_ - Y_SHIFT * rS_;
        LOGGER.trace("OCY {}, shift {}, OCYA {}", outCenterY_, Y_SHIFT, outCenterYActual_);
    }

    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
    {
        if (Math.abs(lat) > 90.)
            throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");

        // Returned directly because at the pole z = 0 would make k = z/sin z a 0/0.
        if (lat > 89.99999)
            return new Point2D.Double(outCenterX_, outCenterYActual_);
        
        double phiRad = Math.toRadians(lat);
        double x, y;
        
        // northern hemisphere is a simple polar azimuthal projection,
        // but southern requires more work
        if (lat >= 0)
        {
            double lambdaRad = lonToLambdaRad(lon);
            double cosPhi = Math.cos(phiRad);
            double sinPhi = Math.sin(phiRad);
            double cosZ = sinPhi;
            double z = Math.acos(cosZ);
            double k = z / Math.sin(z);
            // Since cos z = sin φ, z is the colatitude and rho reduces to z itself: lat 30° gives
            // π/3, the equator π/2.
            double rho = k * cosPhi;
            x = rho * Math.sin(lambdaRad);
            y = -rho * Math.cos(lambdaRad);
        }
        else
        {
            // floor(lambda/72°) picks the lobe, and xlambda is the offset from that lobe's center,
            // within ±36°.
            double lambda = MapUtils.normalize360(lonToLambda(lon));
            int lobe = (int)(lambda / LOBE_WIDTH);  // lobe number
            double rho = Math.PI / 2 - phiRad;
            double xlambda = lambda - LOBE_WIDTH*lobe - HALF_LOBE_WIDTH;  // center on 0
            
            double absXlambda = Math.abs(xlambda);
            
            double xlambdaRad = Math.toRadians(absXlambda);
            double cosLambda = Math.cos(xlambdaRad);
            double sinLambda = Math.sin(xlambdaRad);
            // Each southern meridian is a straight segment from the lobe tip, π out along the lobe
            // axis, to that meridian's point on the equator circle of radius π/2. dBE is that
            // point's distance from the axis and dDE its distance from the tip (law of cosines),
            // so sinLambdaPP is the sine of the angle at the tip.
            double dBE = (Math.PI / 2) * sinLambda;
            double dDE = (Math.PI / 2) * Math.sqrt(5. - 4*cosLambda);
            double sinLambdaPP = dBE / dDE;
            // The law of sines in triangle pole–tip–point, with sides π and rho, gives the obtuse
            // angle theta at the point; lambdaPRad is the angle left at the pole. Example:
            // |xlambda| = 36° on the equator gives sinLambdaPP ≈ 0.443, theta ≈ 117.7° and
            // lambdaPRad ≈ 36°, meeting the northern disk. At rho = π, lambdaPRad is 0 for every
            // longitude, which is the tip.
            double sinTheta = (Math.PI / rho) * sinLambdaPP;
            double lambdaPPRad = Math.asin(sinLambdaPP);
            double thetaRad = Math.PI - Math.asin(sinTheta);
            double lambdaPRad = Math.PI - Math.abs(lambdaPPRad) - Math.abs(thetaRad);
            
            // True only for negative xlambda, so points west of the lobe center get a negative
            // angle.
            if (xlambda < absXlambda)
                lambdaPRad = -lambdaPRad;
            
            double sinLambdaP = Math.sin(lambdaPRad);
            double cosLambdaP = Math.cos(lambdaPRad);
            double xx = rho * sinLambdaP;
            double yy = -rho * cosLambdaP;
            // (xx, yy) has the lobe axis along −y. Turning it by 36° and then by 72° per lobe
            // index lays it on its lobe; lobe 2, for example, turns 180° and points straight up.
            double xRot = COS_HALF_LOBE_WIDTH*xx - SIN_HALF_LOBE_WIDTH*yy;
            double yRot = SIN_HALF_LOBE_WIDTH*xx + COS_HALF_LOBE_WIDTH*yy;
            for (int i = 1; i <= lobe; ++i)
            {
                double x1 = COS_LOBE_WIDTH*xRot - SIN_LOBE_WIDTH*yRot;
                double y1 = SIN_LOBE_WIDTH*xRot + COS_LOBE_WIDTH*yRot;
                xRot = x1;
                yRot = y1;
            }
            x = xRot;
            y = yRot;
        }
        
        x = outCenterX_ + x*rS_;
        y = outCenterYActual_ - y*rS_;
        return new Point2D.Double(x, y);
    }

    /**
     * Solves only on |x| and negates the longitude for x < 0. Returns null beyond the tip distance
     * π or in the gaps between southern lobes.
     */
    @Override
    public PointLL transformXY2LL(double xx, double yy)
    {
        double x = xx - outCenterX_;
        double y = outCenterYActual_ - yy;
        if (x == 0 && y == 0)
            return getCenter();
        final double absx = Math.abs(x);
        
        double lambdaRad;
        final double xOverRS = absx * invRS_;
        final double yOverRS = y * invRS_;
        final double rho = Math.sqrt(xOverRS*xOverRS + yOverRS*yOverRS);
        if (rho > Math.PI) return null;
        final double phiRad = Math.PI / 2 - rho;
        
        if (phiRad >= 0)
        {
            lambdaRad = Math.atan2(absx, -y);
        }
        else
        {
            // southern hemisphere
            double zetaRad = Math.atan2(absx, -y);
            while (zetaRad < 0)
                zetaRad += 2*Math.PI;
            int lobe = (int)(zetaRad / LOBE_WIDTH_RAD);
            double rotateRad = -(HALF_LOBE_WIDTH_RAD + lobe*LOBE_WIDTH_RAD);
            double cosRotate = Math.cos(rotateRad);
            double sinRotate = Math.sin(rotateRad);
            double xrot = xOverRS * cosRotate - yOverRS * sinRotate;
            double yrot = xOverRS * sinRotate + yOverRS * cosRotate;
            // With the tip at yrot = −π, this is the angle at the tip. The segment through the
            // point is followed out to the equator, where the law of sines with sides π and π/2
            // gives the factor 2. lambdaRad then becomes the angle at the pole, which is the
            // longitude offset within the lobe. A sine above 1 gives NaN and so null.
            double lambdaPPRad = Math.atan2(Math.abs(xrot), Math.PI - Math.abs(yrot));
            if (Double.isNaN(lambdaPPRad)) return null;
            
            double sinLambdaPP = Math.sin(lambdaPPRad);
            double sinThetaP = Math.abs(2 * sinLambdaPP);
            double thetaPRad = Math.PI - Math.asin(sinThetaP);
            if (Double.isNaN(thetaPRad)) return null;
            
            // Example: a point on lobe 0's axis has xrot = 0, so lambdaPPRad = 0, thetaPRad = π
            // and lambdaRad = 0. Subtracting rotateRad adds back 36°, the center of lobe 0 in the
            // forward mapping.
            lambdaRad = (Math.PI - lambdaPPRad - thetaPRad);
            if (lambdaRad > HALF_LOBE_WIDTH_RAD) return null;  // in gap between lobes
            if (xrot < 0) lambdaRad = -lambdaRad;
            lambdaRad -= rotateRad;
        }
        
        if (x < 0) lambdaRad = -lambdaRad;
        final double phi = Math.toDegrees(phiRad);
        final double lambda = Math.toDegrees(lambdaRad);
        return new PointLL(lambdaC_ + lambda, phi);
    }

    /**
     * Fills the pixel table with the same math as transformXY2LL, so a change to one must be
     * copied to the other. It holds the instance lock, visits only columns ix ≥ 0 and passes each
     * result to set2SymmetricPoints. Pixels off the star or in lobe gaps are left unset.
     */
    @Override
    protected void calculateInverseArray()
    {
        synchronized (this) {
        
            // iy = −iiy climbs from −dyMax_ to dyMax_ − 1, and y = 0.5 + iy samples pixel centers.
            for (int iiy = dyMax_; iiy > -dyMax_; --iiy)
            {
                final int iy = -iiy;
                final double y = 0.5 + iy;
                final double yOverRS = y*invRS_ - Y_SHIFT;  // standard (unshifted) Y
                final double y2OverR2S2 = yOverRS*yOverRS;
                for (int ix = 0; ix < dxMax_; ++ix)
                {
                    final double x = 0.5 + ix;
                    final double xOverRS = x * invRS_;
                    final double rho = Math.sqrt(xOverRS*xOverRS + y2OverR2S2);
                    if (rho > Math.PI) continue;
                    final double phiRad = Math.PI / 2 - rho;
                    final double phi = Math.toDegrees(phiRad);
                    double lambdaRad;
                    final double lambda;

                    if (phiRad >= 0)
                    {
                        lambdaRad = Math.atan2(xOverRS, -yOverRS);
                        lambda = Math.toDegrees(lambdaRad);
                    }
                    else
                    {
                        double zetaRad = Math.atan2(xOverRS, -yOverRS);
                        while (zetaRad < 0)
                            zetaRad += 2*Math.PI;
                        int lobe = (int)(zetaRad / LOBE_WIDTH_RAD);
                        double rotateRad = -(HALF_LOBE_WIDTH_RAD + lobe*LOBE_WIDTH_RAD);
                        double cosRotate = Math.cos(rotateRad);
                        double sinRotate = Math.sin(rotateRad);
                        double xrot = xOverRS * cosRotate - yOverRS * sinRotate;
                        double yrot = xOverRS * sinRotate + yOverRS * cosRotate;
                        double lambdaPPRad = Math.atan2(Math.abs(xrot), Math.PI - Math.abs(yrot));
                        if (Double.isNaN(lambdaPPRad)) continue;
                        
                        double sinLambdaPP = Math.sin(lambdaPPRad);
                        double sinThetaP = Math.abs(2 * sinLambdaPP);
                        double thetaPRad = Math.PI - Math.asin(sinThetaP);
                        if (Double.isNaN(thetaPRad)) continue;
                        
                        lambdaRad = (Math.PI - lambdaPPRad - thetaPRad);
                        if (lambdaRad > HALF_LOBE_WIDTH_RAD) continue;  // in gap between lobes
                        if (xrot < 0) lambdaRad = -lambdaRad;
                        lambdaRad -= rotateRad;
                        lambda = Math.toDegrees(lambdaRad);
                    }
                    
                    set2SymmetricPoints(ix, iy, lambda, phi);
                }
            }
        }
    }
    
    /**
     * Points at JOIN_LAT take the northern branch, so each lobe is outlined by two straight lines
     * from the equator circle near the lobe's edges to its tip.
     */
    @Override
    protected void drawBorderLines(Graphics2D g2d)
    {
        for (int i = 0; i < NUM_LOBES; ++i)
        {
            final double lon1 = lambdaC_ + i*LOBE_WIDTH + 1.e-5;
            final double lon2 = lambdaC_ + i*LOBE_WIDTH + HALF_LOBE_WIDTH;
            final double lon3 = lambdaC_ + i*LOBE_WIDTH + LOBE_WIDTH - 1.e-5;

            // note that northern hemisphere boundaries are meridians
            // and "southern hemisphere" lines really are part of the actual southern hemisphere
            Point2D.Double dot1 = transformLL2XYIgnoreMargins(lon1, JOIN_LAT);
            Point2D.Double dot2 = transformLL2XYIgnoreMargins(lon2, -90.);
            Point2D.Double dot3 = transformLL2XYIgnoreMargins(lon3, JOIN_LAT);
            GraphicUtils.drawLine(g2d, dot1.x, dot1.y, dot2.x, dot2.y);
            GraphicUtils.drawLine(g2d, dot2.x, dot2.y, dot3.x, dot3.y);
        }
    }

    /**
     * A northern parallel is a full circle about the pole, and its radius is measured from one
     * sample longitude. A southern one is drawn per lobe as an arc through the lobe's edges and
     * center. Without the 1e-5 nudge, lon3 would be an exact multiple of 72° and floor would put
     * it in lobe i + 1, whose edge point lies elsewhere.
     */
    @Override
    protected void drawParallel(Graphics2D g2d, double lat, String label)
    {
        if (lat >= 0)
        {
            Point2D.Double dot = transformLL2XYIgnoreMargins(lambdaC_ + 60., lat);
            if (dot == null) return;

            double dx = outCenterX_ - dot.x;
            double dy = outCenterYActual_ - dot.y;
            double r = Math.sqrt(dx*dx + dy*dy);
            g2d.translate(outCenterX_, outCenterYActual_);
            ProjectionUtils.drawEllipse(g2d, 0, 0, r, r);
            g2d.translate(-outCenterX_, -outCenterYActual_);
        }
        else
        {
            for (int i = 0; i < NUM_LOBES; ++i)
            {
                final double lon1 = lambdaC_ + i*LOBE_WIDTH + 1.e-5;
                final double lon2 = lambdaC_ + i*LOBE_WIDTH + HALF_LOBE_WIDTH;
                final double lon3 = lambdaC_ + i*LOBE_WIDTH + LOBE_WIDTH - 1.e-5;

                // note that northern hemisphere boundaries are meridians
                // and "southern hemisphere" lines really are part of the actual southern hemisphere
                Point2D.Double dot1 = transformLL2XYIgnoreMargins(lon1, lat);
                Point2D.Double dot2 = transformLL2XYIgnoreMargins(lon2, lat);
                Point2D.Double dot3 = transformLL2XYIgnoreMargins(lon3, lat);
                GraphicUtils.drawCircularArc(g2d, dot1.x, dot1.y, dot2.x, dot2.y, dot3.x, dot3.y);
            }
        }
    }
    
    /**
     * Only the lobe whose center is within 36° of lon draws. Its center meridian is one straight
     * line from the pole to the tip. Other meridians bend at the equator, except one on a lobe
     * edge (within 1e-5 of 36°), which gets only its northern part.
     */
    @Override
    protected void drawMeridian(Graphics2D g2d, double lon, String label)
    {
        // ignore meridians on the edges of the "lobes", which is 
        // where the boundaries between N and S hemispheres are
        for (int i = 0; i < NUM_LOBES; ++i)
        {
            double lobeCenter = MapUtils.normalizeMP180(lambdaC_ + i*LOBE_WIDTH + 0.5*LOBE_WIDTH);
            double cdiff = Math.abs(MapUtils.normalizeMP180(lon - lobeCenter));
            if (!(cdiff > HALF_LOBE_WIDTH))
            {
                Point2D.Double dot90S = transformLL2XYIgnoreMargins(lon, -90.);
                if (Math.abs(cdiff) < 1.e-5)
                {
                    // draw line to south pole
                    GraphicUtils.drawLine(g2d, outCenterX_, outCenterYActual_, dot90S.x, dot90S.y);
                    return;
                }
                else
                {
                    // draw line to equator then to south pole
                    Point2D.Double dotEq = transformLL2XYIgnoreMargins(lon, 0);
                    GraphicUtils.drawLine(g2d, outCenterX_, outCenterYActual_, dotEq.x, dotEq.y);
                    if (cdiff > (HALF_LOBE_WIDTH-0.00001)) return;  // edges are all one line
                    GraphicUtils.drawLine(g2d, dotEq.x, dotEq.y, dot90S.x, dot90S.y);
                }
            }
        }
    }
    
}
