/*
 * Projects a fixed region, latitudes 15 to 75 running from longitude 170 east across the 180th
 * meridian to 50 west. The ModifiedStereographicProjection parent does the transforms, using the
 * constants passed to its constructor. This class adds the region's stepped outline, the point
 * test and the bounding box. The outline is cached as Bezier curves: finishScaling clears the
 * cache, and the next drawBorderLines rebuilds it from BORDER_SEGMENTS through transformLL2XY, so
 * the curves always follow the current scaling.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.map.MapUtils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Snyder GS50 modified stereographic projection, drawn inside a
 * regional border.
 */
public class SnyderGS50 extends ModifiedStereographicProjection {

    private final static Logger LOGGER =
            LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static final String PROJECTION_NAME = "Snyder GS50";

    public static final int PROPERTIES = ProjProperties.CONFORMAL | ProjProperties.MODIFIED_STEREOGRAPHIC;

    private static final double WIDTH_FACTOR = 0.9757624759866018;
    private static final double HEIGHT_FACTOR = 0.6376693045070022;
    private static final double LAMBDA0 = -120.0;
    private static final double PHI1 = 45.0;
    private static final double XSHIFT = 0.02324157951940409000;
    private static final double YSHIFT = -0.08330131808400791000;
    private static final double A1 = 0.9842990;
    private static final double A2 = 0.0211642;
    private static final double A3 = -0.1036018;
    private static final double A4 = -0.0329095;
    private static final double A5 = 0.0499471;
    private static final double A6 = 0.0260460;
    private static final double A7 = 0.0007388;
    private static final double A8 = 0.0075848;
    private static final double A9 = -0.0216473;
    private static final double A10 = -0.0225161;
    private static final double B1 = 0.0;
    private static final double B2 = 0.0037608;
    private static final double B3 = -0.0575102;
    private static final double B4 = -0.0320119;
    private static final double B5 = 0.1223335;
    private static final double B6 = 0.0899805;
    private static final double B7 = -0.1435792;
    private static final double B8 = -0.1334108;
    private static final double B9 = 0.0776645;
    private static final double B10 = 0.0853673;

    /**
     * Element 0 is zero so that An sits at index n, and likewise Bn in CAP_B.
     */
    private static final double[] CAP_A = {
            0, A1, A2, A3, A4, A5, A6, A7, A8, A9, A10
    };
    private static final double[] CAP_B = {
            0, B1, B2, B3, B4, B5, B6, B7, B8, B9, B10
    };

    /**
     * Lon1, lon2, lat1, lat2, where lon2 is either lon1 or lon1+dlon
     * (depending on whether it's a LAT or LON segment), etc.
     */
    private static final double[][] BORDER_SEGMENTS = {
        {170d, 170d, 25d, 75d},
        {170d, 295d, 75d, 75d},

        {-65d, -65d, 75d, 70d},
        {-65d, -60d, 70d, 70d},
        {-60d, -60d, 70d, 65d},
        {-60d, -55d, 65d, 65d},
        {-55d, -55d, 65d, 60d},
        {-55d, -50d, 60d, 60d},

        {-50d, -50d, 60d, 40d},
        {-50d, -55d, 40d, 40d},
        {-55d, -55d, 40d, 30d},

        {-55d, -65d, 30d, 30d},

        {-65d, -65d, 30d, 15d},

        {-65d, -180d, 15d, 15d},

        {180d, 180d, 15d, 25d},
        {180d, 170d, 25d, 25d},
    };

    /**
     * One curve per BORDER_SEGMENTS row, in the same order; null means the curves must be rebuilt
     * from the current scaling before drawing.
     */
    private Bezier[] borderCurves_;


    public SnyderGS50(int width, int height) {
        this(width, height, 0, 0);
    }

    public SnyderGS50(Dimension size, Dimension margin) {
        this(size.width, size.height, margin.width, margin.height);
    }

    public SnyderGS50(int width, int height, int xmargin, int ymargin) {
        super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
                WIDTH_FACTOR, HEIGHT_FACTOR, LAMBDA0, PHI1, XSHIFT, YSHIFT,
                CAP_A, CAP_B);
        // Starts with an empty cache, so the first draw builds the border from the scaling just
        // set up.
        finishScaling();

    }

    @Override
    protected final void finishScaling() {
        // Cached points are screen positions, so after a rescale they would sit at the old size;
        // dropping them forces drawBorderLines to recompute every point.
        borderCurves_ = null;
    }


    @Override
    protected void drawBorderLines(Graphics2D g2d) {
        // Built lazily here rather than in finishScaling, so the transform is only run when a
        // border is actually drawn.
        if (borderCurves_ == null) {
            borderCurves_ = makeBorderBezier();
        }

        int icount = 0;
        for (Bezier curve : borderCurves_) {
            // Each segment is drawn in its own try, so a failure is logged with that segment's
            // index and the remaining segments are still drawn.
            try {
                if (curve != null) {
                    curve.draw(g2d);
                }
            }
            catch (Exception exc) {
                LOGGER.error("Exception drawing segment {}", icount);
            }
            icount++;
        }
    }


    /**
     * Creates the array of segments making up the borders.
     *
     * @return the array of bezier objects
     */
    private Bezier[] makeBorderBezier() {
        Bezier[] curves = new Bezier[BORDER_SEGMENTS.length];

        for (int i = 0; i < BORDER_SEGMENTS.length; i++) {
            double lon1 = BORDER_SEGMENTS[i][0];
            double lon2 = BORDER_SEGMENTS[i][1];
            double lat1 = BORDER_SEGMENTS[i][2];
            double lat2 = BORDER_SEGMENTS[i][3];

            ArrayList<Point2D.Double> alist = new ArrayList<>(100);

            // Each row varies only one coordinate: equal longitudes mean a meridian run stepped in
            // latitude, otherwise a parallel run at lat1 stepped in longitude, with lat2 unused.
            if (lon1 == lon2) {
            // One point per whole degree, endpoints included: row {-50, -50, 60, 40} gives np 20,
            // dlat -1 and 21 points from 60 down to 40.
            int np = (int)Math.abs(lat2-lat1);
            double dlat = (lat2 - lat1) /np;
            for (int j=0; j<=np; j++) {
                double lat = lat1 + dlat * j;
                Point2D.Double dot = transformLL2XY(lon1, lat);
                // The first point the transform cannot place ends this segment; points already
                // collected still form its curve.
                if (dot == null) {
                    LOGGER.warn("LON segment {} : {}, {}", i, lon1, lat);
                    break;
                }
                alist.add(new Point2D.Double(dot.x, dot.y));
            }
            }else{
            // Example: row {-65, -180, 15, 15} gives np 115, dlon -1 and 116 points stepping west
            // from -65 to -180 along latitude 15.
            int np = (int)Math.abs(lon2-lon1);
            double dlon = (lon2 - lon1) / np;
            for (int j=0; j<=np; j++) {
                double lon = lon1 + dlon * j;
                Point2D.Double dot = transformLL2XY(lon, lat1);
                if (dot == null) {
                    LOGGER.warn("LAT segment {} : {}, {}", i, lon, lat1);
                    break;
                }
                alist.add(new Point2D.Double(dot.x, dot.y));
            }
            }
            curves[i] = new Bezier(false, alist);
        } // i-loop over segments

        return curves;
    }


    // Regional boundaries.


    /**
     * Determines if lon,lat is within bounds of SnyderGS50 projection.
     */
    @Override
    public boolean isWithinBounds(double lon, double lat) {
        if ((lat > 75) || (lat < 15)) {
            return false;
        }

        // After normalization the tests below treat the region as two pieces: positive xlon from
        // 170 to the 180th meridian, and negative xlon from -180 east to -50.
        double xlon = MapUtils.normalizeMP180(lon);

        // Reject points between -50 and 170 longitude.
        if (xlon > -50 && xlon < 170) {
            return false;
        }

        // Reject the southern part east of 170.
        if (xlon > 0 && xlon < 180 && lat < 25) {
            return false;
        }

        // Accept everything else east of the "date line".
        if (xlon > 0) {
            return true;
        }

        // Reject the stepped corners of the western border.
        if (xlon > -55 && lat > 60) {
            // The remaining tests cut the stepped notches of the border's eastern edge, matching
            // the segments from (-65, 75) down to (-65, 15).
            return false;
        }
        if (xlon > -55 && lat < 40) {
            return false;
        }
        if (xlon > -60 && lat > 65) {
            return false;
        }
        if (xlon > -65 && lat < 30) {
            return false;
        }
        if (xlon > -65 && lat > 70) {
            return false;
        }

        // Example: lon -52, lat 50 passes every notch test and is accepted; lon -52, lat 62 is
        // rejected by the first notch test.
        return true;
    }


    @Override
    public LonLatBounds getBounds() {
        // The box spans the outline's extremes, with 170 east written as -190, so the longitudes
        // run continuously from -190 to -50 between latitudes 15 and 75.
        return new LonLatBounds(-190, 75, -50, 15);
    }

}
