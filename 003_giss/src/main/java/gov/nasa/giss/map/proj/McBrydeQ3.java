/*
 * Converts longitude/latitude to pixel positions and back for the McBryde Q3 projection. Below
 * JOIN_LAT it uses one closed-form pair, and above it an auxiliary angle theta, found by Newton
 * iteration, sets both y and the x scale. The constructor selects the CONTINENTS_MCBRYDE
 * interruption, and finishScaling then turns the join latitude into a pixel height, joinYRS_,
 * which the inverse methods use to pick a zone. transformLL2XYIgnoreMargins measures x from the
 * center of the gore holding the point, or from the whole longitude when the map is not
 * interrupted. transformXY2LL inverts one pixel, and calculateInverseArray inverts every pixel
 * center under the object's lock and passes each result to setPoint.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * The McBryde Q3 projection, an interrupted pseudocylindrical projection.
 */
public class McBrydeQ3
    extends InterruptedPseudocylindric
{


    //-----------------------------------------------------------------------
    // CONSTANTS

    public static final String PROJECTION_NAME = "McBryde Q3";
    public static final int PROPERTIES = ProjProperties.INTERRUPTED | ProjProperties.PSEUDOCYLINDRIC | ProjProperties.FUSION;

    // Parameters for the forward transformation
    // join = 52.15
    private static final double JOIN_LAT = 52.15;
    private static final double  JOIN_LAT_RAD = Math.toRadians(JOIN_LAT);

    /**
     * Distance in projection units by which the polar-zone y is pulled toward the equator. The
     * forward method subtracts it, and both inverse methods add it back before solving for theta.
     */
    private static final double YSHIFT = 0.042686;
    private static final double PQ = 3.414213562373095;
    /**
     * Exactly half of PQ. The forward Newton target is HALF_PQ·sin(phi), and the inverse doubles
     * and then divides by PQ, which is the same scale.
     */
    private static final double HALF_PQ = 1.7071067811865475;

    // Calculated constants....
    private static final double CONST_FPQ_1 = 3.4641016151377544 / Math.sqrt(PQ);
    /**
     * CONST_FPQ_1 scales sin(theta/2) into polar y, and INV_CONST_FPQ_1, its reciprocal, undoes
     * that. CONST_FPQ_2 and its reciprocal do the same for the polar x factor, in opposite
     * directions.
     */
    private static final double CONST_FPQ_2 = 1.7320508075688772 * Math.sqrt(PQ);
    private static final double INV_CONST_FPQ_1 = 1.0 / CONST_FPQ_1;
    private static final double INV_CONST_FPQ_2 = 1.0 / CONST_FPQ_2;

    // For use in calculating geometry in Projection base.
    private static final double WIDTH_FACTOR = Math.PI;
    /**
     * Goes to the superclass constructor with the pixel sizes. It has the same form as the polar
     * y: CONST_FPQ_1 times a factor, less YSHIFT.
     */
    private static final double HEIGHT_FACTOR = CONST_FPQ_1 / SQRT2 - YSHIFT;


    //-----------------------------------------------------------------------
    // MEMBER VARIABLES

    // Y offset of the join latitude, scaled by rS_.
    private double  joinYRS_;


    //-----------------------------------------------------------------------
    // CONSTRUCTORS AND SETUP

    public McBrydeQ3(int pixWidth, int pixHeight)
    {
        this(pixWidth, pixHeight, 0, 0);
    }

    public McBrydeQ3(Dimension size, Dimension sizeMargins)
    {
        this(size.width, size.height, sizeMargins.width, sizeMargins.height);
    }

    public McBrydeQ3(int pixWidth, int pixHeight, int pixMarginWidth, int pixMarginHeight)
    {
        // The superclass receives the size factors here, but joinYRS_ is not set until
        // finishScaling runs at the end of this constructor.
        super(PROJECTION_NAME, PROPERTIES, pixWidth, pixHeight, pixMarginWidth, pixMarginHeight,
            WIDTH_FACTOR, HEIGHT_FACTOR);

        // vvv  This code is duplicated in compatible projections
        ProjListParameter interrupt = (ProjListParameter)getParameter(0);
        // The interruption list parameter at index 0 gets CONTINENTS_MCBRYDE as both its default
        // and its current value. parameterChanged(null) is then called so the new value is acted
        // on before scaling is finished.
        interrupt.setDefault(Interruption.CONTINENTS_MCBRYDE.toString());
        interrupt.setValue(Interruption.CONTINENTS_MCBRYDE.toString());
        parameterChanged(null);

        // Called last, so joinYRS_ is computed from rS_ as it stands after the parameter change
        // has been applied.
        finishScaling();
    }

    @Override
    protected final void finishScaling()
    {
        // Determine transition latitude.  Used frequently.
        double yy = 2.0*Math.sin(0.5*JOIN_LAT_RAD);
        // joinYRS_ is the equatorial-zone y at JOIN_LAT, 2·sin(phi/2), times rS_. 52.15° is 0.9102
        // rad, which gives 2·sin(0.4551) ≈ 0.879, so with rS_ = 100 the zone switch happens about
        // 87.9 pixels from the center row.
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
            // Latitudes beyond ±90 are rejected with an exception, not clamped.
            throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
        }

        double phiRad = Math.toRadians(lat);
        // theta stays 0 in the equatorial zone and is read only by the polar branches below.
        double thetaRad = 0.0;
        double x, y;

        // Beyond the join latitude, solve for the auxiliary angle theta.
        if (Math.abs(lat) > JOIN_LAT)
        {
            // Newton solves sin(theta/2) + sin(theta) = HALF_PQ·sin(phi) for theta, starting from
            // theta = phi.
            double sp = HALF_PQ * Math.sin(phiRad);

            // We need a first value of theta to initiate the interative process.
            thetaRad = phiRad;

            // Newton iteration for theta.
            for (int j=0; j<33; j++)
            {
                // f is the residual and fp is its derivative, 0.5·cos(theta/2) + cos(theta). Each
                // step moves theta by -f/fp.
                double f = Math.sin(0.5*thetaRad) + Math.sin(thetaRad) - sp;
                double fp = 0.5 * Math.cos(0.5*thetaRad) + Math.cos(thetaRad);
                double dthetaRad = -f / fp;

                thetaRad += dthetaRad;

                // Ends once a step is smaller than 1e-5 rad, or after 33 steps whatever the
                // remaining error. No failure is reported.
                if (Math.abs(dthetaRad) < 1.e-5) break;
            }
            // Polar y is CONST_FPQ_1·sin(theta/2) moved YSHIFT toward the equator: subtracted in
            // the north and added in the south.
            y = CONST_FPQ_1 * Math.sin(0.5*thetaRad)  - ((lat > 0.0) ? YSHIFT : -YSHIFT);
        }
        else
        {
            // Between the join latitudes, y is 2·sin(phi/2). At phi = 30° that is 2·sin(15°) ≈
            // 0.518 projection units.
            y = 2.0 * Math.sin(0.5 * phiRad);
        }

        // For interrupted projections, x is measured from the center
        // of the gore containing the point.
        if (isShowingInterrupted())
        {
            double dx;

            // In the array from getGore, index 1 is used as the gore center and index 2 is the
            // bound tested below.
            double[] centerAndBorders = getGore(lon, lat);
            double goreCenter = centerAndBorders[1];

            // Diff in deg from center of relevant gore, normalizes, and accounts for 360 to -360.
            double donorLon = MapUtils.normalizeMP180(lon);
            double dLon = donorLon - goreCenter;
            // When the normalized longitude is above the value at index 2, 360 is subtracted from
            // the offset, so it is measured the other way round the globe.
            if (MapUtils.normalizeMP180(lon) > centerAndBorders[2]) {
                // Catches any drawing past 180/-180 wrap edge...
                dLon -= 360.0;
            }
            // The offset in radians is scaled by the same latitude factor that the whole-map
            // branch applies to the full longitude.
            dx = Math.toRadians(dLon);
            if (Math.abs(lat) > JOIN_LAT)
            {
                // Polar rows scale by (1 + 2·cos(theta)/cos(theta/2)) / CONST_FPQ_2, using the
                // theta from the Newton loop.
                double cosPhi2 = Math.cos(0.5*thetaRad);
                // Eliminate redundant multiplication and division factors
                dx *= (1.0 + 2.0*Math.cos(thetaRad) / cosPhi2)*INV_CONST_FPQ_2;
            }
            else
            {
                // Equatorial rows scale by cos(phi)/cos(phi/2). That is 1 at the equator and about
                // 0.614/0.898 ≈ 0.68 at 52.15°.
                dx *= Math.cos(phiRad) / Math.cos(0.5*phiRad);
            }

            // New x-coordinate for longitude of the interruption goreCenter.
            double newx = lonToLambdaRad(goreCenter);
            x = newx + dx;
        }
        else
        {
            // Without interruption, the full longitude from lonToLambdaRad is scaled by the row
            // factor.
            x = lonToLambdaRad(lon);
            if (Math.abs(lat) > JOIN_LAT)
            {
                double cosPhi2 = Math.cos(0.5*thetaRad);
                // Eliminate redundant multiplication and division factors
                x *= (1.0 + 2.0*Math.cos(thetaRad) / cosPhi2)*INV_CONST_FPQ_2;
            }
            else
            {
                x *= Math.cos(phiRad) / Math.cos(0.5*phiRad);
            }
        }

        // Move from projection coords into output/pixel coords.
        x = outCenterX_ + x*rS_;
        // rS_ turns projection units into pixels. y is subtracted because pixel rows grow
        // downward, which puts north above outCenterY_.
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
        // x and y are now pixel offsets from the map center, with y positive to the north.
        double y = outCenterY_ - yy;

        // Points outside the dxMax_ by dyMax_ box around the center return null before any
        // trigonometry is done.
        if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
            return null;
        }

        double phiRad;
        double xFactor;
        // Compares the pixel height with joinYRS_ to choose the same zone that the forward method
        // chose from latitude.
        if (Math.abs(y) > joinYRS_)
        {
            // Works on |y| and adds YSHIFT back to undo the forward shift. The sign of phi is
            // restored once phi is found.
            double yOverRS = Math.abs(y) * invRS_ + YSHIFT;

            // Inverts y = CONST_FPQ_1·sin(theta/2) directly, with no iteration.
            double thetaRad = 2.0 * Math.asin(yOverRS * INV_CONST_FPQ_1);
            // Solves the same equation the forward Newton loop solved, this time for phi.
            phiRad = Math.asin(2.0 * (Math.sin(thetaRad) + Math.sin(0.5*thetaRad)) / PQ);

            if (Double.isNaN(phiRad) || phiRad > Math.PI * 0.5) return null;

            if (y < 0.0) {
                // Below the equator
                phiRad = 0.0 - phiRad;
            }

            // Turns a pixel x offset into longitude radians. invRS_ undoes rS_, and CONST_FPQ_2
            // divided by the polar term undoes the forward polar x factor.
            xFactor = (invRS_ * CONST_FPQ_2) /
                        (1.0 + 2.0 * Math.cos(thetaRad) / Math.cos(.5 * thetaRad));
        }
        else
        {
            // Equatorial inverse of y = 2·sin(phi/2). xFactor is invRS_ times the reciprocal of
            // the forward factor cos(phi)/cos(phi/2).
            phiRad = 2.0 * Math.asin((y * 0.5) * (invRS_));
            xFactor = (invRS_) * Math.cos(.5 * phiRad) / Math.cos(phiRad);
        }

        // getLongitudeForX receives the pixel offset, the row factor and whether phi is north. A
        // point exactly on the equator (phi = 0) is passed as not north.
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
        // The whole table fill holds this object's monitor, so no other block synchronized on the
        // same object runs until every row is done.
        synchronized(this)
        {
            // Rows run from -dyMax_ to dyMax_ - 1 and each row is evaluated at its center, v = y +
            // 0.5, so no row lies exactly on the equator.
            for (int y=-dyMax_; y<dyMax_; ++y)
            {
                double v = y + 0.5;

                double phiRad;
                double xFactor;

                // Above "|y|>eta" limit the switch to the cusps happens
                if (Math.abs(v) > joinYRS_)
                {
                    // Here v keeps its sign and YSHIFT is added with the same sign. Both asin
                    // steps are odd functions, so phi comes out signed without the flip that
                    // transformXY2LL needs.
                    double yOverRS = (v * invRS_);
                    yOverRS += (v > 0.0) ? YSHIFT : -YSHIFT;

                    double thetaRad = 2.0 * Math.asin(yOverRS * INV_CONST_FPQ_1);
                    phiRad = Math.asin(2.0 * (Math.sin(thetaRad) + Math.sin(0.5*thetaRad)) / PQ);
                    // Stop once past the pole.
                    if (phiRad > Math.PI * 0.5)
                        return;

                    // eliminate redundant multiplication and division factors
                    xFactor = (invRS_ * CONST_FPQ_2) /
                                (1.0 + 2.0 * Math.cos(thetaRad) / Math.cos(.5 * thetaRad));
                }
                else
                {
                    phiRad = 2.0 * Math.asin((v * 0.5) * (invRS_));
                    xFactor = (invRS_) * Math.cos(.5 * phiRad) / Math.cos(phiRad);
                }
                // Latitude is computed once per row and reused for every column in it.
                double phi = Math.toDegrees(phiRad);

                for (int x = -dxMax_; x < dxMax_; ++x)
                {
                    // Each column is evaluated at its center, u = x + 0.5. Columns that fall in no
                    // gore give NaN and are skipped, so setPoint never receives them.
                    double u = x + 0.5;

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
