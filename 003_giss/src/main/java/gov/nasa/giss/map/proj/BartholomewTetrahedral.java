/*
 * Projects the globe as an azimuthal equidistant cap around the north pole down to JOIN_LAT, with
 * everything south of it split into three 120° lobes that each run out to their own south-pole
 * tip. In both regions a point's distance from the pole point equals its colatitude, and inside a
 * lobe the angle is scaled so it matches the cap at the join latitude. The forward transform, its
 * inverse, the inverse cache and the custom border, parallel and meridian drawing all use
 * outCenterYActual_, the pole's screen position. finishScaling derives that position from
 * outCenterY_ and Y_SHIFT, and it must be set before any transform runs. The center is fixed at
 * REFERENCE_LON and the north pole.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BartholomewTetrahedral
        extends BiSymmetricProjection {

    private static final Logger LOGGER
            = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static final String PROJECTION_NAME = "Bartholomew Tetrahedral";

    public final static int PROPERTIES = ProjProperties.INTERRUPTED | ProjProperties.STAR_SHAPED | ProjProperties.FUSION;

    /**
     * Latitude in degrees where the polar cap meets the lobes; JOIN_COLAT_RAD is its colatitude,
     * 66.5° ≈ 1.1606 rad.
     */
    private static final double JOIN_LAT = 23.5;

    private static final double JOIN_LAT_RAD = Math.toRadians(JOIN_LAT);

    private static final double JOIN_COLAT_RAD = Math.PI / 2. - JOIN_LAT_RAD;

    private static final double COS_JOIN = Math.cos(JOIN_LAT_RAD);

    private static final double SEC_JOIN = 1. / COS_JOIN;

    private static final int NUM_LOBES = 3;

    private static final double LOBE_WIDTH = 360. / NUM_LOBES;

    private static final double HALF_LOBE_WIDTH = .5 * LOBE_WIDTH;

    private static final double LOBE_WIDTH_RAD = Math.toRadians(LOBE_WIDTH);

    private static final double HALF_LOBE_WIDTH_RAD = .5 * LOBE_WIDTH_RAD;

    /**
     * In the forward lobe formula β = PAR_SCALING·Δλ·cosφ/α, so at φ = 23.5° (α = JOIN_COLAT_RAD,
     * cosφ = COS_JOIN) β equals Δλ and the lobes join the cap without a jump; INV_PAR_SCALING is
     * its reciprocal for the inverse.
     */
    private static final double PAR_SCALING = JOIN_COLAT_RAD * SEC_JOIN;

    private static final double INV_PAR_SCALING = COS_JOIN / JOIN_COLAT_RAD;

    private static final double COS_HALF_LOBE_WIDTH = Math.cos(HALF_LOBE_WIDTH_RAD);

    private static final double SIN_HALF_LOBE_WIDTH = Math.sin(HALF_LOBE_WIDTH_RAD);

    private static final double COS_LOBE_WIDTH = Math.cos(LOBE_WIDTH_RAD);

    private static final double SIN_LOBE_WIDTH = Math.sin(LOBE_WIDTH_RAD);

    /**
     * Unit-space x reach: the south-pole tip of lobe 0 lands at x = sin60°·π ≈ 2.7207, y = −π/2
     * before screen scaling.
     */
    private static final double WIDTH_FACTOR = SIN_HALF_LOBE_WIDTH * Math.PI;

    private static final double HEIGHT_FACTOR = .5 * (Math.PI
            + SIN_HALF_LOBE_WIDTH * (Math.PI / 2. - Math.toRadians(-44.468)));

    /**
     * Offset between the superclass center and the pole point, applied in finishScaling and in
     * calculateInverseArray.
     */
    private static final double Y_SHIFT = HEIGHT_FACTOR - Math.PI;

    //The reference longitude is -30 degrees
    private static final double REFERENCE_LON = -30.;

    /**
     * Screen y of the north pole, used in place of outCenterY_ by every transform and drawing
     * method here.
     */
    private double outCenterYActual_;

    /**
     * ***********************************************************************************
     * Constructor
     *
     * @param pwidth pixel width of display area
     * @param pheight pixel height of display area
     */
    public BartholomewTetrahedral(final int pwidth, final int pheight) {
        this(pwidth, pheight, 0, 0);
    }

    /**
     * ***********************************************************************************
     * Constructor
     *
     * @param pixDim dimension of display area
     * @param marginPixDim dimension of margins
     */
    public BartholomewTetrahedral(final Dimension pixDim, final Dimension marginPixDim) {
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
    public BartholomewTetrahedral(final int pwidth, final int pheight, final int mwidth,
                                  final int mheight) {
        super(PROJECTION_NAME, PROPERTIES, pwidth, pheight, mwidth, mheight,
                WIDTH_FACTOR, HEIGHT_FACTOR);

        // Called explicitly so that outCenterYActual_ is computed from the scale in place once the
        // superclass constructor returns.
        finishScaling();
        // Calls the superclass version directly because this class's setCenter override ignores
        // its arguments.
        super.setCenter(REFERENCE_LON, 90.);
    }

    /**
     * ***********************************************************************************
     * Unused
     *
     * @param lon new center longitude in degrees
     * @param lat ignored
     */
    @Override
    public void setCenter(final double lon, final double lat) {
        //Currently there is no way to change the center of a B-Tet projection
        LOGGER.trace("Projection does not support changing center.");
    }

    /**
     * ***********************************************************************************
     * Unused
     *
     * @return true if a new center can be specified for this projection; false otherwise.
     */
    @Override
    public boolean isRecenterableLon() {
        return false;
    }

    /**
     * ***********************************************************************************
     * Unused
     *
     * @return true if a new center can be specified for this projection; false otherwise.
     */
    @Override
    public boolean isRecenterableLat() {
        return false;
    }

    /**
     * The south is cut between its lobes.
     */
    @Override
    protected double[] getCuts() {
        return new double[] {-120., 0., 120.};
    }

    /**
     * ***********************************************************************************
     * Finish scaling procedure after parent method sets scale
     */
    @Override
    protected final void finishScaling() {
        //Because we shift XY values in the inverse calculation, we must also
        //shift the drawn center of projection downward
        outCenterYActual_ = outCenterY_ - Y_SHIFT * rS_;
        LOGGER.trace("OCY {}, shift {}, OCYA {}",
                outCenterY_, Y_SHIFT, outCenterYActual_);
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
        if (Math.abs(lat) > 90) {
            throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
        } else if (lat > 89.99999) {
            // Within 1e-5° of the north pole, z/sin z below would be 0/0, so the pole point is
            // returned directly.
            return new Point2D.Double(outCenterX_, outCenterYActual_);
        }

        // Map onto unit circle
        final double phiRad = Math.toRadians(lat);
        double x;
        double y;

        final double lambdaRad, rho;

        // Cap branch: with sin z = cosφ, k = z/sin z makes ρ equal the colatitude z, and x = ρ
        // sinλ, y = −ρ cosλ puts λ = 0 straight down from the pole.
        if (lat >= JOIN_LAT) {
            lambdaRad = lonToLambdaRad(lon);

            final double cosPhi = Math.cos(phiRad);
            final double sinPhi = Math.sin(phiRad);
            final double cosZ = sinPhi;
            final double z = Math.acos(cosZ);
            final double k = z / Math.sin(z);
            rho = k * cosPhi;
            x = rho * Math.sin(lambdaRad);
            y = -rho * Math.cos(lambdaRad);
        } else {
            //wrap longitude into 0 to 360
            double lambda;
            // Adds 360 until the value is nonnegative; values already at or above 360 are left as
            // they are.
            for (lambda = lonToLambda(lon); lambda < 0; lambda += 360.) {
            }

            // Lobe index from 120° bands; e.g. λ = 150 gives lobe 1.
            final int lobe = (int) (lambda / LOBE_WIDTH);

            final double alphaRad = Math.PI / 2. - phiRad;
            rho = alphaRad;

            //As y goes away, you should be rotating to the lobe centers
            final double rotateRad = -(LOBE_WIDTH * lobe + HALF_LOBE_WIDTH);    //degrees

            // The offset is in degrees and is applied before toRadians; for λ = 150 in lobe 1 it
            // is −180, giving Δλ = −30°, and inside a lobe Δλ always lies in [−60°, 60°).
            final double xlambdaRad = Math.toRadians(lambda + rotateRad);
            final double betaRad;
            if (lat < -89.99999) {
                // At the south pole β is pinned to 0, so every longitude of a lobe lands on that
                // lobe's single tip, at distance π along its center line.
                betaRad = 0.;
            } else {
                //here we solve for the intermediate beta (pre rotation)
                betaRad = PAR_SCALING * xlambdaRad * Math.cos(phiRad) / alphaRad;
            }
            // Before rotation the lobe hangs straight down from the pole point; the rotations
            // below keep the distance ρ from it.
            final double xx = rho * Math.sin(betaRad);
            final double yy = -rho * Math.cos(betaRad);

            //Rotate CCW by half a lobe width
            final double xRot = COS_HALF_LOBE_WIDTH * xx - SIN_HALF_LOBE_WIDTH * yy;
            final double yRot = SIN_HALF_LOBE_WIDTH * xx + COS_HALF_LOBE_WIDTH * yy;

            // Lobe 0 gets only the half-lobe turn, lobe 1 a further +120° and lobe 2 a further
            // −120°; the south-pole tips end at (2.72, −1.57), (0, π) and (−2.72, −1.57) for lobes
            // 0, 1 and 2.
            switch (lobe) {
                case 1:
                    x = COS_LOBE_WIDTH * xRot - SIN_LOBE_WIDTH * yRot;
                    y = SIN_LOBE_WIDTH * xRot + COS_LOBE_WIDTH * yRot;
                    break;
                case 2:
                    x = COS_LOBE_WIDTH * xRot + SIN_LOBE_WIDTH * yRot;
                    y = -SIN_LOBE_WIDTH * xRot + COS_LOBE_WIDTH * yRot;
                    break;
                default:
                    x = xRot;
                    y = yRot;
                    break;
            }
        }

        //Revert from unit circle to actual screen
        x = outCenterX_ + (x * rS_);
        // Offsets are taken from the pole point, not from outCenterY_, with y flipped because
        // screen y grows downward.
        y = outCenterYActual_ - (y * rS_);

        return new Point2D.Double(x, y);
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
        //Map onto unit circle
        final double x = xx - outCenterX_;
        // Measured from the pole point so the offsets match the forward transform.
        final double y = outCenterYActual_ - yy;

        if ((x == 0.) && (y == 0.)) {
            // The pole point itself returns the configured center instead of going through
            // atan2(0, 0).
            return super.getCenter();
        }

        // Only |x| is used from here on, and the sign is restored at the end, which treats the map
        // as mirror-symmetric about the vertical through the pole.
        final double absx = Math.abs(x);
        final double xOverRS = absx * invRS_;
        final double yOverRS = y * invRS_;
        final double rho = Math.sqrt(xOverRS * xOverRS + yOverRS * yOverRS);

        //If outside boundary of map, return null
        if (rho > Math.PI) {
            // ρ is the colatitude, so anything farther than π from the pole point is off the
            // globe.
            return null;
        }

        //Convert xy to lonlat
        final double phiRad = Math.PI / 2. - rho;
        double lambdaRad;

        if (phiRad >= JOIN_LAT_RAD) {
            // Cap inverse: the angle is measured from straight down, matching x = ρ sinλ, y = −ρ
            // cosλ.
            lambdaRad = Math.atan2(absx, -y);
        } else {    //Lobes
            // Because |x| is used, the angle lies in [0, π], so only lobe 0 or 1 is chosen here.
            double zetaRad = Math.atan2(absx, -y);

            //Wrap the angle into 0 to 2pi
            for (; zetaRad < 0.; zetaRad += 2 * Math.PI) {
            }

            final int lobe = (int) (zetaRad / LOBE_WIDTH_RAD);

            //As y goes away, you should be rotating to the lobe centers
            final double rotateRad = -(lobe * LOBE_WIDTH_RAD + HALF_LOBE_WIDTH_RAD);
            final double cosRotate = Math.cos(rotateRad);
            final double sinRotate = Math.sin(rotateRad);
            final double xrot = xOverRS * cosRotate - yOverRS * sinRotate;
            final double yrot = xOverRS * sinRotate + yOverRS * cosRotate;
            final double alphaRad = rho;
            // β is the unsigned angle from the rotated lobe's center line; its side is restored
            // from xrot below.
            final double betaRad = Math.atan2(Math.abs(xrot), -yrot);

            // Inverts β = PAR_SCALING·Δλ·cosφ/α; a result over 60° lies in a gap between lobes and
            // yields null.
            lambdaRad = (alphaRad * betaRad * INV_PAR_SCALING) / Math.cos(phiRad);

            if (lambdaRad > HALF_LOBE_WIDTH_RAD) {
                return null;
            }

            //Restore the sign on the left half of the lobe
            if (xrot < 0.) {
                lambdaRad = -lambdaRad;
            }

            // Subtracting the negative rotation adds back the lobe's center offset.
            lambdaRad -= rotateRad;
        }

        //Convert back to lon,lat
        if (x < 0) {
            lambdaRad = -lambdaRad;
        }

        final double phi = Math.toDegrees(phiRad);
        if (phi < -90) {
            return null;
        }

        final double lambda = Math.toDegrees(lambdaRad);

        // lambdaC_ is added back; the result is not wrapped.
        return new PointLL(lambdaC_ + lambda, phi);
    }

    /**
     * ***********************************************************************************
     * Precalculates and loads the cache array used by the inverse method transformXY2LL().
     */
    @Override
    protected void calculateInverseArray() {
        synchronized (this) {
            // Rows run iy from −dyMax_ to dyMax_ − 1, covering both vertical halves because the
            // lobes make the map asymmetric top to bottom; only x ≥ 0 is computed, and each
            // half-row pixel goes once to set2SymmetricPoints.
            for (int iiy = dyMax_; iiy > -dyMax_; iiy--) {
                int iy = -iiy;
                final double y = iy + 0.5;

                //NB this is the only place this extra y-shift shows up
                final double yOverRS = y * invRS_ - Y_SHIFT;
                final double y2OverR2S2 = yOverRS * yOverRS;

                for (int ix = 0; ix < dxMax_; ix++) {
                    final double x = ix + 0.5;
                    final double xOverRS = x * invRS_;

                    final double rho = Math.sqrt(xOverRS * xOverRS + y2OverR2S2);

                    //Punt if outside boundary of map
                    if (rho > Math.PI) {
                        continue;
                    }

                    //Convert xy to lonlat
                    final double phiRad = Math.PI / 2. - rho;

                    double lambdaRad;
                    if (phiRad >= JOIN_LAT_RAD) {
                        lambdaRad = Math.atan2(xOverRS, -yOverRS);
                    } else {    //Lobes
                        // Unlike zetaRad in transformXY2LL this is not wrapped, since xOverRS ≥ 0
                        // already keeps it in [0, π].
                        final double zetaRad = Math.atan2(xOverRS, -yOverRS);
                        final int lobe = (int) (zetaRad / LOBE_WIDTH_RAD);

                        //As y goes away, you should be rotating to the lobe centers
                        final double rotateRad = -(lobe * LOBE_WIDTH_RAD + HALF_LOBE_WIDTH_RAD);
                        final double cosRotate = Math.cos(rotateRad);
                        final double sinRotate = Math.sin(rotateRad);
                        final double xrot = xOverRS * cosRotate - yOverRS * sinRotate;
                        final double yrot = xOverRS * sinRotate + yOverRS * cosRotate;
                        final double alphaRad = rho;
                        final double betaRad = Math.atan2(Math.abs(xrot), -yrot);
                        lambdaRad = (alphaRad * betaRad * INV_PAR_SCALING) / Math.cos(phiRad);

                        if (lambdaRad > HALF_LOBE_WIDTH_RAD) {
                            continue;
                        }

                        //Restore the sign on the left half of the lobe
                        if (xrot < 0.) {
                            lambdaRad = -lambdaRad;
                        }

                        lambdaRad -= rotateRad;
                    }

                    //Need to convert the angles to degrees
                    final double lambda = Math.toDegrees(lambdaRad);
                    final double phi = Math.toDegrees(phiRad);

                    set2SymmetricPoints(ix, iy, lambda, phi);
                }
            }
        }
    }

    /**
     * Traces both edges of each lobe as meridian curves placed 1e-5° inside the boundaries at
     * lambdaC_ + i·120°, so every sample falls in the intended lobe instead of flipping to its
     * neighbour.
     */
    @Override
    protected void drawBorderLines(final Graphics2D g2d) {
        for (int i = 0; i < NUM_LOBES; i++) {
            //Draw meridian lines,
            //but we need to stay in bounds between the meridians that
            //we want to show
            final double lon1 = lambdaC_ + i * LOBE_WIDTH + 1e-5;
            final double lon2 = lambdaC_ + i * LOBE_WIDTH + LOBE_WIDTH - 1e-5;
            Bezier bcurve = makeMeridianBezier(lon1);
            if (bcurve != null) {
                bcurve.draw(g2d);
            }

            bcurve = makeMeridianBezier(lon2);
            if (bcurve != null) {
                bcurve.draw(g2d);
            }
        }
    }

    @Override
    protected void drawParallel(final Graphics2D g2d, final double lat, final String label) {
        // Cap parallels are full circles around the pole point; the radius comes from one
        // projected sample because ρ is the same at every longitude.
        if (lat >= JOIN_LAT) {
            //Draw circular latitude lines on top
            //We have the center point known, now we need only find the radius
            //which is defined by the distance to any point on the edge,
            //lon should be as good as any
            final Point2D.Double dot = transformLL2XYIgnoreMargins(lambdaC_ + HALF_LOBE_WIDTH, lat);
            if (dot == null) {
                return;
            }

            //Find dx, dy distance to center point projected on screen
            final double dx = outCenterX_ - dot.x;
            //Vertically bias the center y on the screen
            final double dy = outCenterYActual_ - dot.y;
            final double r = Math.sqrt(dx * dx + dy * dy);

            g2d.translate(outCenterX_, outCenterYActual_);
            ProjectionUtils.drawEllipse(g2d, 0., 0., r, r);
            g2d.translate(-outCenterX_, -outCenterYActual_);
        } else {
            // Lobe parallels are also arcs centred on the pole point, since ρ equals the
            // colatitude in the lobes too; three samples per lobe (both edges and the centre) fix
            // each arc.
            for (int i = 0; i < NUM_LOBES; i++) {
                //Draw the parallel lines on each sector, 
                //again bounded by the min/max lon per lobe
                final double lon1 = lambdaC_ + i * LOBE_WIDTH + 1e-5;
                final double lon2 = lambdaC_ + i * LOBE_WIDTH + HALF_LOBE_WIDTH;
                final double lon3 = lambdaC_ + i * LOBE_WIDTH + LOBE_WIDTH - 1e-5;

                final Point2D.Double dot1 = transformLL2XYIgnoreMargins(lon1, lat);
                final Point2D.Double dot2 = transformLL2XYIgnoreMargins(lon2, lat);
                final Point2D.Double dot3 = transformLL2XYIgnoreMargins(lon3, lat);

                GraphicUtils.drawCircularArc(g2d, dot1.x, dot1.y,
                        dot2.x, dot2.y, dot3.x, dot3.y);
            }
        }
    }

    @Override
    protected void drawMeridian(final Graphics2D g2d, final double lon, final String label) {
        // A meridian is drawn only in lobes whose center lies within 60° of it; other lobes are
        // skipped.
        for (int i = 0; i < NUM_LOBES; i++) {
            final double lobeCenter = MapUtils.normalizeMP180(lambdaC_ + i * LOBE_WIDTH + HALF_LOBE_WIDTH);
            final double cdiff = Math.abs(MapUtils.normalizeMP180(lon - lobeCenter));
            if (cdiff > HALF_LOBE_WIDTH) {
                continue;
            }

            final Point2D.Double dot90S = transformLL2XYIgnoreMargins(lon, -90.);

            // On a lobe center the whole meridian is one straight line from the pole point to the
            // lobe tip, and the method returns.
            if (Math.abs(cdiff) < 1e-5) {
                //We are on a lobe center, draw a straight meridian to the south pole
                GraphicUtils.drawLine(g2d, outCenterX_, outCenterYActual_, dot90S.x, dot90S.y);
                return;
            } else {
                //draw radial meridian from the center to the joint
                final Point2D.Double dotEq = transformLL2XYIgnoreMargins(lon, JOIN_LAT);
                // North of the join the meridian is a straight radius of the cap, drawn out to its
                // point at JOIN_LAT.
                GraphicUtils.drawLine(g2d, outCenterX_, outCenterYActual_, dotEq.x, dotEq.y);

                if (cdiff > HALF_LOBE_WIDTH - 1e-5) {
                    //Too close to the lobe border to draw the curve
                    return;
                }

                //Draw the curve as a bezier
                final Bezier bcurve = makeMeridianBezier(lon);
                if (bcurve != null) {
                    bcurve.draw(g2d);
                }
            }
        }
    }

    /**
     * ***********************************************************************************
     * Create a bezier that approximates the curving meridian
     *
     * @param lon meridian longitude in degrees
     * @return Bezier
     */
    private Bezier makeMeridianBezier(final double lon) {
        // Samples every 0.5° from −90 up to 23.0 (227 points), then adds one point exactly at
        // JOIN_LAT, 228 in all, within the 240 reserved.
        final ArrayList<Point2D.Double> ptlist = new ArrayList<>(NUM_LOBES * 80);
        for (double lat = -90; lat < JOIN_LAT; lat += 0.5) {
            final Point2D.Double dot = transformLL2XYIgnoreMargins(lon, lat);
            ptlist.add(new Point2D.Double(dot.x, dot.y));
        }

        // This last point goes through transformLL2XY, not the margin-ignoring variant used for
        // the other samples.
        final Point2D.Double dot = transformLL2XY(lon, JOIN_LAT);
        ptlist.add(new Point2D.Double(dot.x, dot.y));

        return new Bezier(false, ptlist);
    }

}
