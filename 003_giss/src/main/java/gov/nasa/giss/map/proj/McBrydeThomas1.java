package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * The McBryde-Thomas I pseudocylindrical projection.
 */
public class McBrydeThomas1
    extends GlobalPseudocylindric
{


    //-----------------------------------------------------------------------
    // CONSTANTS

    public static final String PROJECTION_NAME = "McBryde-Thomas I";


    // Parameters for the forward transformation
    private static final double CONST_P = 1.48875143;
    private static final double CONST_Q = 1.36508592;
    private static final double INV_P = 0.6717038048453797;
    private static final double INV_Q = 0.7325546219098062;

    // Ratios of the above, to avoid repeated divisions.
    private static final double Q_OVER_P  = 0.9169334064048557;
    private static final double P_OVER_Q  = 1.0905917409213333;


    // For use in calculating geometry in Projection base.
    private static final double WIDTH_FACTOR = 2.8806312533925587;
    /**
     * Height in projection units given to the superclass. It is CONST_P times a sine, the same
     * form as the forward y.
     */
    private static final double HEIGHT_FACTOR = CONST_P * Math.sin(1.150694109272548);


    //-----------------------------------------------------------------------
    // CONSTRUCTORS AND SETUP

    public McBrydeThomas1(int pixWidth, int pixHeight)
    {
        this(pixWidth, pixHeight, 0, 0);
    }

    public McBrydeThomas1(Dimension size, Dimension sizeMargins)
    {
        this(size.width, size.height, sizeMargins.width, sizeMargins.height);
    }

    public McBrydeThomas1(int pixWidth, int pixHeight, int pixMarginWidth, int pixMarginHeight)
    {
        // Passes 8 as the properties value, where the McBryde Q3 and S2 classes pass their
        // PROPERTIES constant.
        super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, pixWidth, pixHeight, pixMarginWidth, pixMarginHeight,
            WIDTH_FACTOR, HEIGHT_FACTOR);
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
            throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
        }

        double phiRad = Math.toRadians(lat );
        // phi/CONST_Q feeds both lines below. At phi = 0 both cosines are 1, so x is Q_OVER_P
        // times the longitude in radians and y is 0.
        double phiOverQ = phiRad * INV_Q;
        double x = Q_OVER_P * lonToLambdaRad(lon) * Math.cos(phiRad) / Math.cos(phiOverQ);
        double y = CONST_P * Math.sin(phiOverQ);

        // Move from projection coords into output/pixel coords.
        x = outCenterX_ + x*rS_;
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

        if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
            return null;
        }

        double yOverRS = y * invRS_;
        // Inverts y = CONST_P·sin(phi/CONST_Q). Because CONST_Q is above 1, the result can pass
        // π/2, and the check below rejects such points.
        double phiRad = CONST_Q * Math.asin(INV_P * yOverRS);
        // Abort if the latitude is out of range.
        if (Math.abs(phiRad) > Math.PI * 0.5) {
            return null;
        }

        double xOverRS = x * invRS_;
        // At phi = 0 the cosine ratio is 1, so it is skipped. Otherwise lambda is the pixel offset
        // times P_OVER_Q times the inverse of the forward cosine ratio.
        double lambdaRad = (phiRad == 0.0)
            ? xOverRS * P_OVER_Q
            : xOverRS * P_OVER_Q * Math.cos(INV_Q * phiRad) / Math.cos(phiRad);

        // Abort if the longitude is out of range.
        if (Math.abs(lambdaRad) > Math.PI) return null;

        // Convert to degrees.
        double lat = Math.toDegrees(phiRad);
        // The ±π limit above applies to the offset before lambdaC_ is added here.
        double lon = lambdaC_ + Math.toDegrees(lambdaRad);

        return new PointLL(lon, lat);
    }


    /**
     * Generate the lookup table of converted LL points, using the
     * symmetry of the projection about both axes.
     */
    @Override
    protected void calculateInverseArray()
    {
        synchronized(this)
        {
            // Combines the constant ratio with invRS_ once, outside the loops.
            double pOverQRS = P_OVER_Q * invRS_;

            // Only rows with y ≥ 0 are computed, each at its pixel center v = y + 0.5.
            for (int y = 0; y < dyMax_; ++y)
            {
                double v = y + 0.5;
                double yOverRS = v * invRS_;

                double phiRad = CONST_Q * Math.asin(INV_P * yOverRS);
                // phi grows with v, so once a row passes the pole every later row does too, and
                // the loop ends.
                if (phiRad > Math.PI * 0.5) break;

                double phi = Math.toDegrees(phiRad);
                // Per-row factor, so each column costs a single multiplication.
                double xFactor = pOverQRS * Math.cos(INV_Q * phiRad) / Math.cos(phiRad);

                for (int x = 0; x < dxMax_; ++x)
                {
                    double u = x + 0.5;
                    double lambdaRad = u * xFactor;
                    // lambda grows with u, so the first column beyond π ends that row.
                    if (lambdaRad > Math.PI) break;

                    // lambda goes in as degrees without lambdaC_ added, unlike in transformXY2LL.
                    set4SymmetricPoints(x, y, Math.toDegrees(lambdaRad), phi);
                } // for x
            } // for y
        }// sync
    }  // calculateInverseArray()

}  // class
