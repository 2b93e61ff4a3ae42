/*
 * Converts between longitude/latitude and pixels for the McBryde S2 projection. Up to JOIN_LAT, y
 * equals latitude in radians and x is longitude scaled by cos(phi). Beyond that, an auxiliary
 * angle theta from Newton iteration gives both y and the x scale. The constructor installs the
 * CONTINENTS_MCBRYDE interruption, and finishScaling then stores the join height in pixels,
 * joinYRS_, which the inverse methods use to choose a zone. The forward method measures x from the
 * center of the containing gore when interrupted. transformXY2LL inverts one pixel, and
 * calculateInverseArray inverts every pixel center under the object's lock.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * The McBryde S2 projection, an interrupted pseudocylindrical projection.
 */
public class McBrydeS2
    extends InterruptedPseudocylindric
{


    //-----------------------------------------------------------------------
    // CONSTANTS

    public static final String PROJECTION_NAME = "McBryde S2";
    public static final int PROPERTIES = ProjProperties.INTERRUPTED | ProjProperties.PSEUDOCYLINDRIC | ProjProperties.FUSION;

    // Parameters for the forward transformation
    private static final double JOIN_LAT = 49.2666666667;
    private static final double  JOIN_LAT_RAD = Math.toRadians(JOIN_LAT);

    /**
     * Distance in projection units by which polar y is moved toward the equator. The forward
     * method removes it and the inverse methods add it back.
     */
    private static final double  YSHIFT = 0.084398;


    // Calculated constants....
    private static final double  TWO_PLUS_PI = 2.0 + Math.PI;
    private static final double  TERM1 = Math.sqrt(TWO_PLUS_PI);
    private static final double  INV_TERM1 = 1.0 / TERM1;
    private static final double  TWO_OVER_TERM1 = 2.0 * INV_TERM1;
    /**
     * TWO_OVER_TERM1 is 2/TERM1. Since TERM1 squared is TWO_PLUS_PI, TERM3 reduces to
     * 2/TWO_PLUS_PI, which the inverse uses to recover sin(phi) from theta.
     */
    private static final double  TERM3 = 0.5 * TWO_OVER_TERM1 * TWO_OVER_TERM1;

    // For use in calculating geometry in Projection base.
    private static final double WIDTH_FACTOR = Math.PI;
    /**
     * Equals the forward polar y, 2·theta/TERM1 − YSHIFT, evaluated at theta = π/2.
     */
    private static final double HEIGHT_FACTOR = INV_TERM1 * Math.PI - YSHIFT;


    //-----------------------------------------------------------------------
    // MEMBER VARIABLES

    // Y offset of the join latitude, scaled by rS_.
    private double  joinYRS_;


    //-----------------------------------------------------------------------
    // CONSTRUCTORS AND SETUP

    public McBrydeS2(int pixWidth, int pixHeight)
    {
        this(pixWidth, pixHeight, 0, 0);
    }

    public McBrydeS2(Dimension size, Dimension sizeMargins)
    {
        this(size.width, size.height, sizeMargins.width, sizeMargins.height);
    }

    public McBrydeS2(int pixWidth, int pixHeight, int pixMarginWidth, int pixMarginHeight)
    {
        super(PROJECTION_NAME, PROPERTIES, pixWidth, pixHeight, pixMarginWidth, pixMarginHeight,
            WIDTH_FACTOR, HEIGHT_FACTOR);

        // vvv  This code is duplicated in compatible projections
        ProjListParameter interrupt = (ProjListParameter)getParameter(0);
        interrupt.setDefault(Interruption.CONTINENTS_MCBRYDE.toString());
        interrupt.setValue(Interruption.CONTINENTS_MCBRYDE.toString());
        // The interruption parameter at index 0 gets CONTINENTS_MCBRYDE as default and value, and
        // parameterChanged(null) applies it. finishScaling follows so joinYRS_ is based on the
        // resulting rS_.
        parameterChanged(null);

        finishScaling();
    }

    @Override
    protected final void finishScaling()
    {
        // Determine transition latitude.  Used frequently.
        double yy = JOIN_LAT_RAD;
        // In the equatorial zone y equals phi in radians, so the join height is just
        // JOIN_LAT_RAD·rS_. 49.2667° ≈ 0.8599 rad, which is about 86 pixels from center when rS_ =
        // 100.
        joinYRS_ = yy * rS_;
    }


    //-----------------------------------------------------------------------
    // COORDINATE TRANSFORMATIONS

    /**
     * Base projection calculations - convert a latitude / longitude location into X / Y
     * coordinates at TOP-LEFT of map space.
     *
     * @param lon  Longitude coordinate of point to transform.
     * @param lat  Latitude coordinate of point to transform.
     *
     * @return Point in units of pixels measured from top-left corner of
     *         projection area (not margins), as calculated by this implementation.
     */
    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
    {
        // Make sure lat is not out of range.
        if (Math.abs(lat) > 90.0) {
            // Latitudes beyond ±90 throw an exception instead of being clamped.
            throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
        }

        double thetaRad = 0.0;
        double phiRad = Math.toRadians(lat);
        double x, y;

        // Beyond the join latitude, solve for the auxiliary angle theta.
        if (Math.abs(lat) > JOIN_LAT)
        {
            // Newton solves theta + sin(theta) = 2.5707963267948966·sin(phi) for theta, starting
            // from theta = phi. Each step uses the derivative 1 + cos(theta).
            double sp = 2.5707963267948966 * Math.sin(phiRad);

            // We need a first value of theta to initiate the iterative process.
            thetaRad = Math.toRadians(lat);

            // Newton iteration for theta.
            for (int j=0; j<33; j++)
            {
                double f = thetaRad + Math.sin(thetaRad) - sp;
                double fp = 1.0 + Math.cos(thetaRad);
                double dthetaRad = -f / fp;

                thetaRad += dthetaRad;

                // Ends when a step falls below 1e-5 rad, or after 33 steps with no error reported.
                if (Math.abs(dthetaRad) < 1.e-5) break;
            }
            // Polar y is 2·theta/TERM1. The next line moves it YSHIFT toward the equator in either
            // hemisphere.
            y = 2.0 * thetaRad * INV_TERM1;
            y -= ((lat > 0.0) ? YSHIFT : -YSHIFT);
        }
        else
        {
            // Between the join latitudes, y is phi itself, so 30° gives 0.5236 projection units.
            y = phiRad;
        }

        // For interrupted projections, x is measured from the center
        // of the gore containing the point.
        if (isShowingInterrupted())
        {
            double dx;

            // getGore's index 1 is taken as the gore center, and index 2 is the bound checked
            // below for wrapping.
            double[] centerAndBorders = getGore(lon, lat);
            double goreCenter = centerAndBorders[1];

            // Diff in deg from center of relevant gore, normalizes, and accounts for 360 to -360.
            double donorLon = MapUtils.normalizeMP180(lon);
            double dLon = donorLon - goreCenter;
            // When the normalized longitude exceeds the index 2 value, 360 is taken off so the
            // offset is measured the other way round the globe.
            if (MapUtils.normalizeMP180(lon) > centerAndBorders[2]) {
                // Catches any drawing past 180/-180 wrap edge...
                dLon -= 360.0;
            }
            dx = Math.toRadians(dLon);
            if (Math.abs(lat) > JOIN_LAT)
            {
                // Polar rows scale the offset by (1 + cos(theta))/TERM1, using theta from the
                // Newton loop.
                dx *= (1.0 + Math.cos(thetaRad))*INV_TERM1;
            }
            else
            {
                // Equatorial rows scale by cos(phi). At 45° that is about 0.707.
                dx *= Math.cos(phiRad);
            }

            // New x-coordinate for longitude of the interruption goreCenter.
            double newx = lonToLambdaRad(goreCenter);
            // The gore center's x does not depend on latitude, so each gore's central meridian is
            // vertical and the scaled offset is added to it.
            x = newx + dx;
        }
        else
        {
            x = lonToLambdaRad(lon);
            if (Math.abs(lat) > JOIN_LAT)
            {
                x *= (1.0 + Math.cos(thetaRad))*INV_TERM1;
            }
            else
            {
                x *= Math.cos(phiRad);
            }
        }

        // Move from projection coords into output/pixel coords.
        x = outCenterX_ + x*rS_;
        // rS_ converts to pixels, and y is subtracted because pixel rows grow downward.
        y = outCenterY_ - y*rS_;

        return new Point2D.Double(x, y);
    }


    /**
     * Base projection calculations - Convert X / Y map location in TOP-LEFT margin-
     * relative coordinates into a longitude / latitude location.
     *
     * @return LL coordinates of point, in degrees, or null if conversion failed.
     */
    @Override
    public PointLL transformXY2LL(double xx, double yy)
    {
        // Use projection coordinates, but ignore margins.
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy;

        // Offsets beyond dxMax_ or dyMax_ from the center return null at once.
        if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
            return null;
        }

        double phiRad;
        double xFactor;
        if (Math.abs(y) > joinYRS_)
        {
            // Uses |y| plus YSHIFT to undo the forward shift. Dividing by TWO_OVER_TERM1 then
            // inverts y = theta·2/TERM1 directly, with no iteration.
            double yOverRS = Math.abs(y) * invRS_;
            yOverRS += YSHIFT;

            double thetaRad = yOverRS / TWO_OVER_TERM1;
            double sinTheta = Math.sin(thetaRad);
            // Multiplying by TERM3 recovers sin(phi) from theta + sin(theta), the left side of the
            // forward Newton equation.
            phiRad = Math.asin((thetaRad + sinTheta) * TERM3);

            if (Double.isNaN(phiRad) || phiRad > Math.PI * 0.5) return null;

            if(y < 0) {
                // Below the equator
                phiRad = 0.0 - phiRad;
            }

            // Simplifies to invRS_·TERM1/(1 + cos(theta)), the reciprocal of the forward polar x
            // factor times invRS_.
            xFactor = 2.0 * invRS_ / (TWO_OVER_TERM1 * (1.0 + Math.cos(thetaRad)));
        }
        else
        {
            // Equatorial inverse: phi is y over rS_, and xFactor is invRS_/cos(phi), the
            // reciprocal of the forward cos(phi).
            phiRad = y * invRS_;
            xFactor = invRS_ / Math.cos(phiRad);
        }

        // The hemisphere flag is phiRad > 0, so a point exactly on the equator is passed as not
        // north.
        double lon = getLongitudeForX(x, xFactor, invRS_,  (phiRad>0));
        if (Double.isNaN(lon)) {
            // Outside the map
            return null;
        }

        double lat = Math.toDegrees(phiRad);

        return new PointLL(lon, lat);
    }

    /**
     * Generate the lookup table of converted LL points.
     */
    @Override
    protected void calculateInverseArray()
    {
        // Does not depend on row or column, so it is computed once before the loops.
        double twoOverRS = (2.0 * invRS_);

        synchronized(this)
        {
            for (int y=-dyMax_; y<dyMax_; ++y)
            {
                // Rows run from -dyMax_ to dyMax_ - 1 and are evaluated at their centers, so no
                // row sits exactly on the equator.
                double v = y + 0.5;

                double phiRad;
                double xFactor;
                // Above "|y|>eta" limit the switch to the cusps happens
                if (Math.abs(v) > joinYRS_)
                {
                    // v keeps its sign and YSHIFT is added with that sign, so theta and phi come
                    // out signed without a later flip.
                    double yOverRS = (v * invRS_);
                    yOverRS += (v > 0.0) ? YSHIFT : -YSHIFT;

                    double thetaRad = yOverRS / TWO_OVER_TERM1;
                    double sinTheta = Math.sin(thetaRad);
                    phiRad = Math.asin((thetaRad + sinTheta) * TERM3);

                    // Stop once past the pole.
                    if (phiRad > Math.PI * 0.5) return;

                    // Same reciprocal polar factor as in transformXY2LL, using the hoisted
                    // twoOverRS.
                    xFactor = twoOverRS / (TWO_OVER_TERM1 * (1.0 + Math.cos(thetaRad)));
                }
                else
                {
                    phiRad = v * invRS_;
                    xFactor = invRS_ / Math.cos(phiRad);
                }
                double phi = Math.toDegrees(phiRad);

                for (int x = -dxMax_; x < dxMax_; ++x)
                {
                    double u = x + 0.5;

                    // Each column is evaluated at its center. NaN marks a pixel in no gore, and
                    // that pixel is never passed to setPoint.
                    double lon = getLongitudeForX(u, xFactor, invRS_,  (phi>0));
                    if (Double.isNaN(lon)) {
                        // Outside the map; skip this point.
                        continue;
                    }

                    setPoint(x, y, lon, phi);
                } // for x
            } // for y
        }// sync
    }  // calculateInverseArray()

}  // class
