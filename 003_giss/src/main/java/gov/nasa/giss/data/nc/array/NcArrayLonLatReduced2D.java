/*
 * Presents a netCDF variable stored on a reduced grid, where one dimension lists only selected
 * cells of a 2D lon/lat grid, as if it were a full col/row lon/lat array. initMe checks the 2D
 * coordinate axes and finds the dimension whose coordinate variable carries a matching "compress"
 * attribute. It reads that variable once to build a col/row-to-position table, and optionally
 * loads corner bounds. Value lookups go through getDoubleFromSlice, which lazily reads one slice
 * holding every stored point for the current non-reduced indices. Geometry helpers (corners,
 * abutment, enclosing cell) work on the full col/row grid and ignore which cells are stored.
 */
package gov.nasa.giss.data.nc.array;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.NcAxisType;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.data.nc.gridder.NcGridder;
import gov.nasa.giss.data.nc.gridder.NcGridderLonLatReduced2D;
import gov.nasa.giss.data.nc.gridder.NcGridderUtils;
import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.math.MathUtils;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.text.PrintfFormat;

import java.lang.invoke.MethodHandles;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.dataset.CoordinateAxis;
import ucar.nc2.dataset.CoordinateAxis2D;
import ucar.nc2.dataset.CoordinateSystem;
import ucar.nc2.dataset.VariableDS;

public class NcArrayLonLatReduced2D
extends NcArray
implements NcArrayLonLat
{

    static private final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Taken from the first coordinate system of the variable; initMe rejects anything that is not
     * a CoordinateAxis2D. Their isMissing is used to screen centre and corner values.
     */
    private CoordinateAxis lonVarDS_;
    private CoordinateAxis latVarDS_;

    /**
     * Sized from the lon array shape: its first dimension gives the x (col) axis and its second
     * the y (row) axis.
     */
    protected NcAxis xAxis_;
    protected NcAxis yAxis_;

    /**
     * The lon/lat arrays are read in full once in initMe. Each Index is reused and reset on every
     * lookup, so all lookups share and overwrite its position.
     */
    private Array lonArray_;
    private Array latArray_;
    private Index lonIndex_;
    private Index latIndex_;
    /**
     * Becomes true only at the very end of initMe, after every bounds shape check and read has
     * succeeded; while false, corners are estimated from neighbouring centres instead.
     */
    private boolean hasBounds_;
    private VariableDS lonBoundsVar_;
    private VariableDS latBoundsVar_;
    private Array lonBoundsArray_;
    private Array latBoundsArray_;
    private Index lonBoundsIndex_;
    private Index latBoundsIndex_;
    /**
     * 0 when the bounds arrays are laid out (corner, col, row), 2 when (col, row, corner), and
     * left at -1 when neither the first nor the last dimension has length 4.
     */
    private int bdsCornerDimNum_ = -1;

    /**
     * Length of the reduction coordinate variable, which is the number of stored points along the
     * reduce dimension of the data variable.
     */
    private int numReducePts_ = -1;
    private int numXs_;
    private int numYs_;

    /**
     * Position of the reduce dimension among the data variable's dimensions; initMe fails if it
     * stays -1.
     */
    private int reduceDimIndex_ = -1;
    /**
     * Indexed [col][row]; holds the position along the reduce dimension where that cell's value is
     * stored, or -1 for cells that are not stored.
     */
    private int[][] reversedGrid_;

    /**
     * Set when the lon array comes back with one more dimension than the variable declares, so
     * lon/lat lookups must supply a leading 0 index.
     */
    private boolean rankMismatch_;

    /**
     * super runs first because initMe reads inherited state such as njvarDS_ and dataset_; any
     * failure in initMe propagates as NcException out of the constructor.
     */
    public NcArrayLonLatReduced2D(NcVariable ncvar)
    throws NcException
    {
        super(ncvar);
        initMe();
    }

    /**
     * Checks run in a fixed order and each structural failure throws, while problems with the
     * optional bounds only log a warning and return early, leaving hasBounds_ false.
     */
    private final void initMe()
    {
        List<CoordinateSystem> csList = njvarDS_.getCoordinateSystems();
        if (csList == null || csList.isEmpty()) {
            throw new NcException("Coordinate system not found");
        }
        CoordinateSystem cs = csList.get(0);
        if (cs == null) {
            throw new NcException("Coordinate system not found");
        }

        lonVarDS_ = cs.getLonAxis();
        latVarDS_ = cs.getLatAxis();
        if (lonVarDS_ == null || latVarDS_ == null) {
            throw new NcException("Lon or lat variable not found");
        }

        if (lonVarDS_ instanceof CoordinateAxis2D == false) {
            throw new NcException("Longitude is not CoordinateAxis2D");
        }

        if (latVarDS_ instanceof CoordinateAxis2D == false) {
            throw new NcException("Latitude is not CoordinateAxis2D");
        }


        int [] lonshape = lonVarDS_.getShape();
        if (lonshape.length != 2) {
            throw new NcException("Bad longitude variable shape");
        }
        int [] latshape = latVarDS_.getShape();
        if (latshape.length != 2) {
            throw new NcException("Bad latitude variable shape");
        }

        // Both axes must share the same dimension at each position, so one (col, row) pair
        // addresses both lon and lat.
        Dimension lonDim0 = lonVarDS_.getDimension(0);
        Dimension latDim0 = latVarDS_.getDimension(0);
        if (lonDim0.equals(latDim0) == false) {
            throw new NcException("Dimension mismatch");
        }

        Dimension lonDim1 = lonVarDS_.getDimension(1);
        Dimension latDim1 = latVarDS_.getDimension(1);
        if (lonDim1.equals(latDim1) == false) {
            throw new NcException("Dimension mismatch");
        }

        // Find the reduction variable -- should be only relevant one in njvarDS_ ...
        VariableDS dimVar = null;
        int rank = njvarDS_.getRank();
        // Scans the data variable's dimensions for a coordinate variable whose "compress"
        // attribute names exactly the lon axis's two dimensions; the break leaves dimVar pointing
        // at the match.
        for (int i=0; i<rank; ++i) {
            Dimension d = njvarDS_.getDimension(i);
            dimVar = dataset_.getNjCoordinateVariable(d);
            if (dimVar != null) {
                Attribute compressA = dimVar.findAttribute("compress");
                if (compressA != null) {
                    // Does the compress attribute match the lon/lat dims that we have?
                    String compress = compressA.getStringValue();
                    // The attribute must hold exactly two names separated by a single space, for
                    // example "x y"; any other token count is skipped.
                    String [] tokens = compress.split(" ");
                    if (tokens.length == 2) {
                        Dimension dd1 = dataset_.getNjDimension(tokens[0]);
                        Dimension dd2 = dataset_.getNjDimension(tokens[1]);
                        // Order matters: the first name must be the lon axis's first dimension and
                        // the second its second dimension.
                        if (lonDim0.equals(dd1) && lonDim1.equals(dd2)) {
                            reduceDimIndex_ = i;
                            break;
                        }
                    }
                }
            }
        }
        if (dimVar == null) {
            throw new NcException("Could not find reduction dim var");
        }

        if (reduceDimIndex_ < 0) {
            throw new NcException("Could not find reduction dimensions");
        }

        try {
            lonArray_ = lonVarDS_.read();
            lonIndex_ = lonArray_.getIndex();
            int vrank = lonVarDS_.getRank();
            int arank = lonArray_.getRank();
            int irank = lonIndex_.getRank();

            // Look for bogus rank 1 value in lon/lat variables
            if (vrank != arank && arank == vrank+1 && arank == irank) {
                rankMismatch_ = true;
            }
        } catch (Exception exc) {
            throw new NcException("Could not read lon axis array");
        }
        try {
            latArray_ = latVarDS_.read();
            latIndex_ = latArray_.getIndex();
        } catch (Exception exc) {
            throw new NcException("Could not read lat axis array");
        }

        // Now initialize some fields
        int [] shape = lonArray_.getShape();
        if (rankMismatch_) {
            shape = new int[] {shape[1], shape[2]};
        }
        // numXs_ and numYs_ come from the lon array; if rankMismatch_ is set, the extra leading
        // dimension is dropped first.
        numXs_ = shape[0];
        numYs_ = shape[1];

        xAxis_ = new NcAxis(NcAxisType.GEOX, lonDim0.getShortName(), numXs_);
        yAxis_ = new NcAxis(NcAxisType.GEOY, lonDim1.getShortName(), numYs_);


        // Now prepare the expansion array

        reversedGrid_ = new int[numXs_][numYs_];
        // Starts every cell at -1, so cells never named by the reduction variable read as not
        // stored.
        for (int jj=0; jj<numYs_; ++jj) {
            for (int ii=0; ii<numXs_; ++ii) {
                reversedGrid_[ii][jj] = -1;
            }
        }

        try {
            // Figure out all this by reading the array...
            Array dimArray = dimVar.read();
            numReducePts_ = (int) dimArray.getSize();
            for (int i=0; i<numReducePts_; ++i) {
                // Each stored value is a row-major flat cell number: with numYs_ = 10, the value
                // 37 gives x = 3 and y = 7, so reversedGrid_[3][7] records position i.
                int index = dimArray.getInt(i); 
                int x = index/numYs_;
                int y = index - (x*numYs_);
                reversedGrid_[x][y] = i;
            }
        } catch (Exception exc) { // Lots of different things can happen ...
            if (LOGGER.isTraceEnabled()) {
                exc.printStackTrace();
            }
            // A value outside the grid triggers ArrayIndexOutOfBoundsException here, which is
            // turned into this NcException.
            throw new NcException("Could not prepare expansion array");
        }

        //------ See if we have bounds values for each axis; if so, try to set them up

        String lonBoundsName = null;
        String latBoundsName = null;
        try {
            // If the attribute is absent, findAttribute's null result throws inside the try and
            // the name stays null.
            lonBoundsName = lonVarDS_.findAttribute("bounds").getStringValue();
        } catch (Exception exc) {
            // Won't be found in this case 
        }
        try {
            latBoundsName = latVarDS_.findAttribute("bounds").getStringValue();
        } catch (Exception exc) {
            // Won't be found in this case 
        }

        // Bounds are used only if both axes name a bounds variable; otherwise the object stays
        // usable without them.
        if (lonBoundsName == null || latBoundsName == null) {
            LOGGER.warn("Bounds name is null");
            return;
        }
        NcDataset dataset = getDataset();
        lonBoundsVar_ = dataset.getNjVariable(lonBoundsName);
        latBoundsVar_ = dataset.getNjVariable(latBoundsName);
        if (lonBoundsVar_ == null || latBoundsVar_ == null) {
            LOGGER.warn("Auxiliary coordinates have bounds names but no bounds vars");
            return;
        }

        if (lonBoundsVar_.getRank() != 3) {
            LOGGER.warn("Lon bounds var does not have rank 3");
            return;
        }
        if (latBoundsVar_.getRank() != 3) {
            LOGGER.warn("Lat bounds var does not have rank 3");
            return;
        }

        // We *could* have ( corners, x, y ) or ( x, y, corners ) ...
        int [] bShape = lonBoundsVar_.getShape();
        // The corner count is taken as 4, and the other two lengths must equal the lon array's
        // shape in the matching order.
        if (bShape[0] == 4) {
            bdsCornerDimNum_ = 0;
            if (bShape[1] != shape[0] || bShape[2] != shape[1]) { 
                LOGGER.warn("Lon bounds var has wrong shape (C).");
                return;
            }
        } else if (bShape[2] == 4) {
            bdsCornerDimNum_ = 2;
            if (bShape[0] != shape[0] || bShape[1] != shape[1]) { 
                LOGGER.warn("Lon bounds var has wrong shape (D).");
                return;
            }
        } else {
            // Neither end has length 4, so bdsCornerDimNum_ stays -1 and bounds are not used.
            LOGGER.warn("bdsCornerDimNum_ == 1?");
            return;
        }

        // The lat bounds are checked against the layout chosen from the lon bounds; both must use
        // the same corner position.
        bShape = latBoundsVar_.getShape();
        if (bdsCornerDimNum_ == 0) {
            if (bShape[1] != shape[0] || bShape[2] != shape[1]) { 
                LOGGER.warn("Lat bounds var has wrong shape (E).");
                return;
            }
        } else {
            if (bShape[0] != shape[0] || bShape[1] != shape[1]) { 
                LOGGER.warn("Lat bounds var has wrong shape (F).");
                return;
            }
        }

        // OK, at least read them in...
        try {
            lonBoundsArray_ = lonBoundsVar_.read();
            lonBoundsIndex_ = lonBoundsArray_.getIndex();
        } catch (Exception exc) {
            LOGGER.warn("Could not read lon axis bounds array");
            return;
        }
        try {
            latBoundsArray_ = latBoundsVar_.read();
            latBoundsIndex_ = latBoundsArray_.getIndex();
        } catch (Exception exc) {
            LOGGER.warn("Could not read lat axis bounds array");
            return;
        }

        // Reached only when every bounds step above succeeded.
        hasBounds_ = true;
    }


    public NcAxis getXAxis()
    {
        return xAxis_;
    }

    public NcAxis getYAxis()
    {
        return yAxis_;
    }

    /**
     * The reduce dimension gets a null slot because its positions are reached through col/row via
     * reversedGrid_, not as a free index.
     */
    @Override
    protected void createFreeDimensions()
    {

        // Create and array of free dimensions.  The reduce dim will not be
        // included as one of these.

        dimensions_ = new NcDimension[rank_];
        for (int i=0; i<rank_; ++i) {
            if (i == reduceDimIndex_) {
                dimensions_[i] = null;
            } else {
                // Other slots reuse the variable's own dimensions at the same positions, so
                // indices stay aligned with rank_.
                dimensions_[i] = ncvar_.getDimension(i);
            }
        }
    }

    /**
     * A declared actual range, when present, wins and the stored points are not scanned.
     */
    @Override
    protected void findExtrema() {
        double [] range = getActualRange();
        if (range != null) {
            minimum_ = range[0];
            maximum_ = range[1];
            needsExtrema_ = false;
            return;
        }
        minimum_ = Double.POSITIVE_INFINITY;
        maximum_ = Double.NEGATIVE_INFINITY;
        // Scans only the stored points of the current slice, skipping missing or invalid values.
        int i = 0;
        try {
            for (i=0; i<numReducePts_; ++i) {
                double value = valueAt(i);
                if (isMissingOrInvalid(value)) {
                    continue;
                }
                // Holds only before the first valid value (positive infinity exceeds negative
                // infinity), so that value seeds both ends; after that the usual min/max updates
                // apply.
                if (maximum_ < minimum_) {
                    minimum_ = value;
                    maximum_ = value;
                } else if (value < minimum_) {
                    minimum_ = value;
                } else if (value > maximum_) {
                    maximum_ = value;
                }
            }
        } catch (Exception exc) {
            LOGGER.error(exc.toString());
            minimum_ = maximum_ = Double.NaN;
            return;
        }
        // If no valid value was found, both extrema become NaN rather than staying infinite.
        if (Double.isInfinite(minimum_)) {
            minimum_ = Double.NaN;
            maximum_ = Double.NaN;
        }
        needsExtrema_ = false;
    }

    /**
     * Position along the reduce dimension, from 0 to numReducePts_ - 1; out-of-range positions
     * throw, and read failures are rethrown as NcException.
     */
    public double valueAt(int index)
    {
        if (index < 0 || index >= numReducePts_) {
            throw new IndexOutOfBoundsException("Index out of range: " + index + ", " + numReducePts_);
        }
        try {
            return getDoubleFromSlice(index);
        } catch (Exception exc) {
            LOGGER.error("Slice getDouble failed - index = {}.{}", index);
            if (LOGGER.isTraceEnabled()) {
                exc.printStackTrace();
            }
            throw new NcException(exc.toString());
        }
    }

    /**
     * Maps the grid cell through reversedGrid_: unstored cells give NaN without touching the data,
     * and failures are logged and give NaN instead of throwing.
     */
    public double valueAt(int col, int row)
    {
        try {
            if (reversedGrid_[col][row] < 0) {
                return Double.NaN;
            }
            return getDoubleFromSlice(reversedGrid_[col][row]);
        } catch (Exception exc) {
            LOGGER.error("Slice getDouble failed -  row,col = {}.{}", row, col);
            return Double.NaN;
        }
    }


    /**
     * All value() calls for a non native horizontal grid will end up here
     */
    private double getDoubleFromSlice(int index)
    {

      // The slice is read lazily on first use and again whenever needsSlice_ has been set.
      if (needsSlice_) {
          doSlice();
      }

      // Get the double find in slice[ sliceIndex ]

      int [] sliceIndex = new int[rank_];
      for (int i=0; i<rank_; ++i) {
          sliceIndex[i] = 0;
      }
      sliceIndex[reduceDimIndex_] = index;

      sliceIdx_.set(sliceIndex);
      // Scale/offset and unsigned handling are applied through the shared utility, using flags
      // held by the superclass.
      return  NcArrayUtils.getDoubleFromSlice(slice_, sliceIdx_, hasScaleOffset_, isUnsigned_);
   }

    /**
     * Take a slice of the data according to the current sIndex_
     */
    private synchronized void doSlice()
    throws NcException
    {

        // Synchronized so concurrent callers do not interleave the fields this method rewrites.
        int [] sOrigin = new int[rank_];
        int [] sShape = new int[rank_];

        try {
            // needsSlice_ is cleared only after a successful read, so a failed read is retried on
            // the next value request.
            needsSlice_ = true; // stays set if the read fails

            for (int i=0; i<rank_; ++i) {
                sOrigin[i] = sIndex_[i];
                sShape[i] = 1;
            }

            // Get all the reduction dimension data

            sOrigin[reduceDimIndex_] = 0;
            sShape[reduceDimIndex_] = numReducePts_;

            slice_ = njvarDS_.read(sOrigin, sShape);
            sliceIdx_ = slice_.getIndex();

            needsSlice_ = false;

        } catch (Exception exc) {
            if (LOGGER.isTraceEnabled()) {
                exc.printStackTrace();
            }
            throw new NcException("Do Slice - " + exc.toString());
        }

    }

    @Override
    public NcGridder getGridder()
    {
        // A fresh gridder is created on every call.
        return new NcGridderLonLatReduced2D();
    }

    /**
     * No range check here: col and row go straight into the shared lon index.
     */
    public double longitudeAt(int col, int row)
    {
        if (rankMismatch_) {
            return lonArray_.getDouble(lonIndex_.set(0, col, row));
        } else {
            return lonArray_.getDouble(lonIndex_.set(col, row));
        }
    }

    public double latitudeAt(int col, int row)
    {
        double lat;
        if (rankMismatch_) {
            lat = latArray_.getDouble(latIndex_.set(0, col, row));
        } else {
            lat = latArray_.getDouble(latIndex_.set(col, row));
        }
        // Latitudes rejected by NcArrayLonLat.isBadLatitude come back as NaN, which
        // getEnclosingCell and aveFourLL treat as unusable.
        if (NcArrayLonLat.isBadLatitude(lat)) {
            return Double.NaN;
        }
        return lat;
    }

    /**
     * Unlike longitudeAt and latitudeAt, this guards the range and returns null outside the grid.
     */
    public PointLL lonLatAt(int col, int row) {
        if (col < 0 || row < 0 || col >= numXs_ || row >= numYs_) {
            return null;
        }
        return new PointLL(longitudeAt(col, row), latitudeAt(col, row));
    }

    /**
     * Corners come in the order bottom-left, bottom-right, top-right, top-left; the cells abut
     * when an edge of cell 1 matches the opposite edge of cell 2. A null corner set on either side
     * gives false.
     */
    public boolean doCellsAbut(int col1, int row1, int col2, int row2) {

        double [][] cx1 = getCellCornerLonLats(col1, row1);
        double [][] cx2 = getCellCornerLonLats(col2, row2);
        if (cx1 == null) {
            return false;
        }
        if (cx2 == null) {
            return false;
        }
        double lon11 = cx1[0][0];
        double lon12 = cx1[1][0];
        double lon13 = cx1[2][0];
        double lon14 = cx1[3][0];

        double lon21 = cx2[0][0];
        double lon22 = cx2[1][0];
        double lon23 = cx2[2][0];
        double lon24 = cx2[3][0];

        // Shifts cell 2 by 360 when its first corner lies more than 90 degrees from cell 1's: for
        // lon11 = -179 and lon21 = 179, lon21 - 90 = 89 > -179, so cell 2's longitudes drop by 360
        // and lon21 becomes -181.
        if (lon21-90 > lon11) {
            lon21 -= 360d;
            lon22 -= 360d;
            lon23 -= 360d;
            lon24 -= 360d;
        } else if (lon11-90 > lon21) {
            lon21 += 360d;
            lon22 += 360d;
            lon23 += 360d;
            lon24 += 360d;
        }
        // Check longitude difference of first corners
        if (Math.abs(lon11 - lon21) > 30d) {
            // Longitude is runaway
            return false;
        }

        // After unwrapping, first corners more than 30 degrees apart in longitude already returned
        // false before the latitudes are read.
        double lat11 = cx1[0][1];
        double lat12 = cx1[1][1];
        double lat13 = cx1[2][1];
        double lat14 = cx1[3][1];

        double lat21 = cx2[0][1];
        double lat22 = cx2[1][1];
        double lat23 = cx2[2][1];
        double lat24 = cx2[3][1];

        // The tolerance is one thousandth of the larger offset of cell 1's first corner from its
        // corner average, so it grows with cell size.
        double eps = 0.001d*Math.max(
                Math.abs(lon11 - 0.25d*(lon11 + lon12 + lon13 + lon14)),
                Math.abs(lat11 - 0.25d*(lat11 + lat12 + lat13 + lat14)));

        // These tests cover, in turn, cell 2 to the west (cell 1's left edge on cell 2's right),
        // below, above, and to the east (cell 1's right edge on cell 2's left).
        if (dequals(lon11, lon22, eps) && dequals(lat11, lat22, eps) &&
            dequals(lon14, lon23, eps) && dequals(lat14, lat23, eps) ) {
            return true;
        }
        if (dequals(lon11, lon24, eps) && dequals(lat11, lat24, eps) &&
            dequals(lon12, lon23, eps) && dequals(lat12, lat23, eps) ) {
            return true;
        }
        if (dequals(lon13, lon22, eps) && dequals(lat13, lat22, eps) &&
            dequals(lon14, lon21, eps) && dequals(lat14, lat21, eps) ) {
            return true;
        }
        if (dequals(lon13, lon24, eps) && dequals(lat13, lat24, eps) &&
            dequals(lon12, lon21, eps) && dequals(lat12, lat21, eps) ) {
            return true;
        }

        return false;
    }

    public boolean doCellsShareCorner(int col1, int row1, int col2, int row2)
    {
        double [][] b1 = getCellCornerLonLats(col1, row1);
        double [][] b2 = getCellCornerLonLats(col2, row2);

        if (b1 == null || b2 == null) {
            return false;
        }
        // The tolerance is a quarter of the largest offset from corner 3 to corners 1 and 2 of
        // cell 1, in either coordinate.
        double tolerance = 0.25*MathUtils.max( 
                Math.abs(b1[0][0] - b1[2][0]),
                Math.abs(b1[0][1] - b1[2][1]),
                Math.abs(b1[1][0] - b1[2][0]),
                Math.abs(b1[1][1] - b1[2][1]) );

        // Tests all 16 corner pairs; a longitude gap near 360 also counts as equal, so corners
        // across the dateline can still match.
        for (int i = 0; i<4; ++i) {
            for (int j = 0; j<4; ++j) {
                double absDiff = Math.abs(b1[i][0] - b2[j][0]);
                if (absDiff < tolerance ||
                    Math.abs(absDiff - 360d) < tolerance) {
                    if (Math.abs(b1[i][1] - b2[j][1]) < tolerance) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * In order, starting with bottom/left, counterclockwise
     */
    public double [][] getCellCornerLonLats(int col, int row)
    {
        // Real bounds are used when initMe loaded them; otherwise corners are estimated from
        // neighbouring centres. Both paths can return null.
        if (hasBounds_) {
            return getCellCornersFromBounds(col, row);
        } else {
            return estimateCellCornersFor(col, row);
        }
    }


    /**
     * Return the cell corners for the array cell at col, row, taken from the bounds variables.
     */
    private double [][] getCellCornersFromBounds(int col, int row)
    {
        // Longitude and latitude at center point
        double lon0= longitudeAt(col, row);
        double lat0 = latitudeAt(col, row);

        // Brings the centre longitude into -180..180 with a single 360 step, so only values within
        // one turn are normalized.
        if (lon0 > 180) {
            lon0 -= 360;
        } else if (lon0 < -180) {
            lon0 += 360;
        }

        if (lonVarDS_.isMissing(lon0) || latVarDS_.isMissing(lat0)) {
            return null;
        }

        // Longitudes of four corners
        double lon1 = cornerLonAt(col, row, 0);
        double lon2 = cornerLonAt(col, row, 1);
        double lon3 = cornerLonAt(col, row, 2);
        double lon4 = cornerLonAt(col, row, 3);

        // Returns null only when all four corner longitudes are missing; any single missing corner
        // falls back to the centre longitude.
        if (lonBoundsVar_.isMissing(lon1) && lonBoundsVar_.isMissing(lon2) &&
            lonBoundsVar_.isMissing(lon3) && lonBoundsVar_.isMissing(lon4) ) {
            return null;
        } else {
            if (lonBoundsVar_.isMissing(lon1)) {
                lon1 = lon0;
            }
            if (lonBoundsVar_.isMissing(lon2)) {
                lon2 = lon0;
            }
            if (lonBoundsVar_.isMissing(lon3)) {
                lon3 = lon0;
            }
            if (lonBoundsVar_.isMissing(lon4)) {
                lon4 = lon0;
            }
        }

        // Keep corner longitudes within 45 degrees of the center longitude

        while (lon0 - lon1 > 45) {
            lon1 += 360d;
        }
        while (lon0 - lon2 > 45) {
            lon2 += 360d;
        }
        while (lon0 - lon3 > 45) {
            lon3 += 360d;
        }
        while (lon0 - lon4 > 45) {
            lon4 += 360d;
        }

        // With the loops above, each corner ends within 45 degrees of the centre: for lon0 = -179
        // and lon1 = 179, the difference is 358, so lon1 becomes -181.
        while (lon1 - lon0 > 45) {
            lon1 -= 360d;
        }
        while (lon2 - lon0 > 45) {
            lon2 -= 360d;
        }
        while (lon3 - lon0 > 45) {
            lon3 -= 360d;
        }
        while (lon4 - lon0 > 45) {
            lon4 -= 360d;
        }

        // Latitudes of four corners
        double lat1 = cornerLatAt(col, row, 0);
        double lat2 = cornerLatAt(col, row, 1);
        double lat3 = cornerLatAt(col, row, 2);
        double lat4 = cornerLatAt(col, row, 3);

        // Missing latitude corners also fall back to the centre value, so a partly missing cell
        // shrinks toward its centre.
        if (latBoundsVar_.isMissing(lat1)) {
            lat1 = lat0;
        }
        if (latBoundsVar_.isMissing(lat2)) {
            lat2 = lat0;
        }
        if (latBoundsVar_.isMissing(lat3)) {
            lat3 = lat0;
        }
        if (latBoundsVar_.isMissing(lat4)) {
            lat4 = lat0;
        }

        // Same corner order as getCellCornerLonLats: one {lon, lat} pair per corner.
        return new double[][] {
            {lon1, lat1},
            {lon2, lat2},
            {lon3, lat3},
            {lon4, lat4},
        };
    }

    /**
     * Selects the index order from the layout found in initMe; a layout of -1 throws.
     */
    private double cornerLonAt(int col, int row, int corner)
    {
        if (bdsCornerDimNum_ == 0) {
            return lonBoundsArray_.getDouble(lonBoundsIndex_.set(corner, col, row));
        }
        if (bdsCornerDimNum_ == 2) {
            return lonBoundsArray_.getDouble(lonBoundsIndex_.set(col, row, corner));
        }
        throw new NcException("cornerLonAt failed");
    }

    private double cornerLatAt(int col, int row, int corner)
    {
        if (bdsCornerDimNum_ == 0) {
            return latBoundsArray_.getDouble(latBoundsIndex_.set(corner, col, row));
        }
        if (bdsCornerDimNum_ == 2) {
            return latBoundsArray_.getDouble(latBoundsIndex_.set(col, row, corner));
        }
        throw new NcException("cornerLatAt failed");
    }

    /**
     * Return the estimated cell corners for the array cell at col, row -- this is used when they
     * are not provided some other way.
     */
    private double [][] estimateCellCornersFor(int col, int row)
    {
        // Center point, column index = i, row index = j
        int i = col;
        int j = row;
        
        // Longitude and latitude at center point
        double lon00 = longitudeAt(col, row);
        double lat00 = latitudeAt(col, row);

        // Same one-step normalization of the centre longitude as the bounds path.
        if (lon00 > 180) {
            lon00 -= 360;
        } else if (lon00 < -180) {
            lon00 += 360;
        }

        // Compute (column,row) values to use for each of the neighboring cells.
        // Use the computed cell(s) to get the lon/lat of neighboring centerpoints.
        // Each corner is the average of the four surrounding center points.

        int im1 = Math.max(i - 1, 0);
        // Neighbour indices are clamped at the grid edges, so an edge cell's missing neighbour is
        // the cell itself; the equality tests below rely on this to detect edges.
        int ip1 = Math.min(i + 1, numXs_ - 1);
        int jm1 = Math.max(j - 1, 0);
        int jp1 = Math.min(j + 1, numYs_ - 1);

        // ---  MM   0M   PM
        // ---  M0   00   P0
        // ---  MP   0P   PP

        double lonMM = longitudeAt(im1, jm1);
        // The letters name the col offset and then the row offset: M is -1, 0 is the centre, P is
        // +1.
        double lon0M = longitudeAt(i  , jm1);
        double lonPM = longitudeAt(ip1, jm1);

        double lonP0 = longitudeAt(ip1, j  );
        double lonPP = longitudeAt(ip1, jp1);

        double lon0P = longitudeAt(i  , jp1);
        double lonMP = longitudeAt(im1, jp1);

        double lonM0 = longitudeAt(im1, j  );

        // Latitudes
        double latMM = latitudeAt(im1, jm1);
        double lat0M = latitudeAt(i  , jm1);
        double latPM = latitudeAt(ip1, jm1);

        double latP0 = latitudeAt(ip1, j  );
        double latPP = latitudeAt(ip1, jp1);

        double lat0P = latitudeAt(i  , jp1);
        double latMP = latitudeAt(im1, jp1);

        double latM0 = latitudeAt(im1, j  );

        // Keep neighbor longitudes within 45 degrees of the center longitude
        while (lon00 - lonMM > 45) { lonMM += 360; }
        while (lon00 - lon0M > 45) { lon0M += 360; }
        while (lon00 - lonPM > 45) { lonPM += 360; }

        while (lon00 - lonP0 > 45) { lonP0 += 360; }
        while (lon00 - lonPP > 45) { lonPP += 360; }
        while (lon00 - lon0P > 45) { lon0P += 360; }

        while (lon00 - lonMP > 45) { lonMP += 360; }
        while (lon00 - lonM0 > 45) { lonM0 += 360; }

        // With the loops above, every neighbour longitude is shifted by whole turns to within 45
        // degrees of the centre, so the averages do not straddle the dateline.
        while (lonMM - lon00 > 45) { lonMM -= 360; }
        while (lon0M - lon00 > 45) { lon0M -= 360; }
        while (lonPM - lon00 > 45) { lonPM -= 360; }

        while (lonP0 - lon00 > 45) { lonP0 -= 360; }
        while (lonPP - lon00 > 45) { lonPP -= 360; }
        while (lon0P - lon00 > 45) { lon0P -= 360; }

        while (lonMP - lon00 > 45) { lonMP -= 360; }
        while (lonM0 - lon00 > 45) { lonM0 -= 360; }

        // At the low column edge the clamped neighbour equals the centre, so the missing column is
        // mirrored: lon00 = 10 and lonP0 = 12 give lonM0 = 8. The high-column branch mirrors the
        // other way.
        if (lonM0 == lon00 && latM0 == lat00) {
            // We are at the low column edge, so the M column
            // has to be simulated by mirroring the P column.
            lonMM = lon0M - (lonPM - lon0M);
            latMM = lat0M - (latPM - lat0M);

            lonM0 = lon00 - (lonP0 - lon00);
            latM0 = lat00 - (latP0 - lat00);

            lonMP = lon0P - (lonPP - lon0P);
            latMP = lat0P - (latPP - lat0P);
        }
        else if (lonP0 == lon00 && latP0 == lat00) {
            // We are at the high column edge. Need to simulate the P column.
            lonPM = lon0M + (lon0M - lonMM);
            latPM = lat0M + (lat0M - latMM);

            lonP0 = lon00 + (lon00 - lonM0);
            latP0 = lat00 + (lat00 - latM0);

            lonPP = lon0P + (lon0P - lonMP);
            latPP = lat0P + (lat0P - latMP);
        }

        // The row edges are handled after the columns, so a corner cell first gets its missing
        // column and then its missing row, using the mirrored values.
        if (lon0M == lon00 && lat0M == lat00) {
            // We are at the low row edge, mirror the P row...
            lonMM = lonM0 - (lonMP - lonM0);
            latMM = latM0 - (latMP - latM0);

            lon0M = lon00 - (lon0P - lon00);
            lat0M = lat00 - (lat0P - lat00);

            lonPM = lonP0 - (lonPP - lonP0);
            latPM = latP0 - (latPP - latP0);
        } else if (lon0P == lon00 && lat0P == lat00) {
            // Other end of mirror
            lonMP = lonM0 + (lonM0 - lonMM);
            latMP = latM0 + (latM0 - latMM);

            lon0P = lon00 + (lon00 - lon0M);
            lat0P = lat00 + (lat00 - lat0M);

            lonPP = lonP0 + (lonP0 - lonPM);
            latPP = latP0 + (latP0 - latPM);

        }

        // Each corner is the average of the centre, the two edge neighbours and the diagonal
        // neighbour around it; the first argument is always the centre.
        double [] cornerMM = aveFourLL( // SW 
                lon00, lat00, lon0M, lat0M,
                lonMM, latMM, lonM0, latM0);

        double [] cornerPM = aveFourLL( // SE
                lon00, lat00, lon0M, lat0M,
                lonPM, latPM, lonP0, latP0);

        double [] cornerPP = aveFourLL( //NE
                lon00, lat00, lon0P, lat0P,
                lonPP, latPP, lonP0, latP0);

        double [] cornerMP = aveFourLL( //NW
                lon00, lat00, lon0P, lat0P,
                lonMP, latMP, lonM0, latM0);

        // Returned in the order SW, SE, NE, NW, matching the bottom-left counterclockwise order
        // used by the bounds path.
        return new double[][] {
            cornerMM,
            cornerPM,
            cornerPP,
            cornerMP,
        };
    }

    /**
     * The first point is taken as valid without checks; the other three are judged only by
     * latitude being neither NaN nor the lat axis's missing value.
     */
    @Override
    protected double [] aveFourLL(
            double lon1, double lat1,
            double lon2, double lat2,
            double lon3, double lat3,
            double lon4, double lat4)
    {
        boolean good2 = !Double.isNaN(lat2) && !latVarDS_.isMissing(lat2);
        boolean good3 = !Double.isNaN(lat3) && !latVarDS_.isMissing(lat3);
        boolean good4 = !Double.isNaN(lat4) && !latVarDS_.isMissing(lat4);

        double lonAve;
        double latAve;
        // With all four points usable, the corner is a plain mean, for example latitudes 10, 12,
        // 12 and 10 give 11.
        if (good2 && good3 && good4) {
            lonAve = 0.25d*(lon1 + lon2 + lon3 + lon4);
            latAve = 0.25d*(lat1 + lat2 + lat3 + lat4);
            return new double[] {lonAve, latAve};
        }

        // With fewer points, pairs of usable points are averaged instead, and when no pair
        // qualifies the first point is returned as is.
        if (good2 && good3) {
            return new double[] {0.5d*(lon1 + lon3), 0.5d*(lat1 + lat3)};
        }

        if (good3 && good4) {
            return new double[] {0.5d*(lon1 + lon3), 0.5d*(lat1 + lat3)};
        }

        if (good2 && good4) {
            return new double[] {0.5d*(lon2 + lon4), 0.5d*(lat2 + lat4)};
        }

        if (good2) {
            return new double[] {0.5d*(lon1 + lon2), 0.5d*(lat1 + lat2)};
        }

        if (good4) {
            return new double[] {0.5d*(lon1 + lon4), 0.5d*(lat1 + lat4)};
        }

        if (good3) {
            return new double[] {lon1, lat1};
        }

        return new double[] {lon1, lat1};

    }


    /**
     * Find the cell in the grid that contains the lon,lat point.  Return
     * col/row indices.  May return null if nothing contains this point.
     */
    @Override
    public int [] getEnclosingCell(double lon, double lat) {

        // Finds the nearest grid centre by brute force over every cell, then checks that the point
        // lies inside the quadrilateral formed by that centre's four direct neighbours.
        double mindist = Double.POSITIVE_INFINITY;
        // 0.017453292519943295 is pi/180, converting degrees to radians.
        double cosLat = Math.cos(lat * 0.017453292519943295);
        double sinLat = Math.sin(lat * 0.017453292519943295);


        int col = -1;
        int row = -1;
        for (int i=0; i<numXs_; ++i) {
            for (int j=0; j<numYs_; ++j) {

                // Could this point contain the lon/lat?

                double lon1;
                double lat1;
                try {
                    lon1 = longitudeAt(i,  j);
                    lat1 = latitudeAt(i, j);
                } catch (Exception exc) {
                    continue;
                }
                // Cells with a NaN coordinate, including latitudes rejected by latitudeAt, are
                // never candidates.
                if (Double.isNaN(lon1) || Double.isNaN(lat1)) {
                    continue;
                }

                // Great-circle angle between the center point and the target point

                double dlon = lon1 - lon;
                double cosLat1 = Math.cos(lat1 * 0.017453292519943295);
                double sinLat1 = Math.sin(lat1 * 0.017453292519943295);
                // Spherical law of cosines: the cosine of the central angle between the target and
                // this cell's centre.
                double cosAngle = cosLat*cosLat1*Math.cos(dlon * 0.017453292519943295) + sinLat*sinLat1;
                double angle = Math.acos(cosAngle);
                // An exact hit returns at once without the quadrilateral test.
                if (angle == 0.0) {
                    return new int[] {i, j};
                }
                if (angle < mindist) {
                    mindist = angle;
                    col = i;
                    row = j;
                }
            }
        }

        // No cell had usable coordinates.
        if (col < 0) {
            return null;
        }

        double lon0 = longitudeAt(col, row);
        double lat0 = latitudeAt(col, row);

        // If reading a neighbour throws, the centre stands in for it, which collapses that side of
        // the quadrilateral.
        double lonA;
        double latA;
        try {
            lonA = longitudeAt(col-1, row);
            latA = latitudeAt(col-1, row);
        } catch (Exception exc) {
            lonA = lon0;
            latA = lat0;
        }

        double lonB;
        double latB;
        try {
            lonB = longitudeAt(col, row-1);
            latB = latitudeAt(col, row-1);
        } catch (Exception exc) {
            lonB = lon0;
            latB = lat0;
        }

        double lonC;
        double latC;
        try {
            lonC = longitudeAt(col+1, row);
            latC = latitudeAt(col+1, row);
        } catch (Exception exc) {
            lonC = lon0;
            latC = lat0;
        }

        double lonD;
        double latD;
        try {
            lonD = longitudeAt(col, row+1);
            latD = latitudeAt(col, row+1);
        } catch (Exception exc) {
            lonD = lon0;
            latD = lat0;
        }

        // At this point we have 5 points
        if (NcGridderUtils.isPointInQuadrilateral(lon, lat, lonA, latA, lonB, latB, lonC, latC, lonD, latD)) {
            return new int[] {col, row};
        } else {
            return null;
        }
    }


    @Override
    public void describeCell(StringBuilder sb, PrintfFormat valFormat, int ... index)
    {
        sb.append("Not yet implemented.");
    }


    /**
     * Reads the dataset and the underlying VariableDS from the wrapper and defers to the full
     * check.
     */
    public static boolean canGridVariable(NcVariable ncvar) {
        NcDataset ncd = ncvar.getDataset();
        VariableDS varDS = (VariableDS) ncvar.getObject();
        return canGridVariable(ncd, varDS);
    }

    /**
     * Determine whether the variable is on a reduced 2D lon/lat grid that
     * this class can handle.
     */
    public static boolean canGridVariable(NcDataset ncd, VariableDS varDS)
    {

        // Repeats the structural checks of initMe but returns false instead of throwing, so
        // callers can test a variable before constructing this class.
        List<CoordinateSystem> csList = varDS.getCoordinateSystems();
        if (csList == null || csList.isEmpty()) {
            return false;
        }
        CoordinateSystem cs = csList.get(0);
        if (cs == null) {
            return false;
        }

        CoordinateAxis lonax = cs.getLonAxis();
        CoordinateAxis latax = cs.getLatAxis();
        if (lonax == null || latax == null) {
            return false;
        }
        if (lonax instanceof CoordinateAxis2D == false) {
            return false;
        }
        if (latax instanceof CoordinateAxis2D == false) {
            return false;
        }

        int [] lonshape = lonax.getShape();
        int [] latshape = latax.getShape();
        if (lonshape.length != 2 || latshape.length != 2) {
            return false;
        }

        Dimension lonDim0 = lonax.getDimension(0);
        Dimension latDim0 = latax.getDimension(0);
        if (lonDim0.equals(latDim0) == false) {
            return false;
        }

        Dimension lonDim1 = lonax.getDimension(1);
        Dimension latDim1 = latax.getDimension(1);
        if (lonDim1.equals(latDim1) == false) {
            return false;
        }

        // Find the reduction variable among the dimensions of varDS ...
        int rank = varDS.getRank();
        for (int i=0; i<rank; ++i) {
            Dimension d = varDS.getDimension(i);
            if (d == null) {
                LOGGER.debug("Dimension # {} is apparently null", i); // Can this happen?
                return false;
            }
            // Stricter than initMe: any dimension without a coordinate variable fails at once,
            // even if a later dimension would match.
            Variable cv = ncd.getNjCoordinateVariable(d);
            if (cv == null) {
                LOGGER.debug("Dimension '{}' does not have matching coordinate variable", d);
                return false;
            }
            Attribute compressA = cv.findAttribute("compress");
            if (compressA != null) {
                // Does the compress attribute match the lon/lat dims that we have?
                String compress = compressA.getStringValue();
                String [] tokens = compress.split(" ");
                if (tokens.length == 2) {
                    Dimension dd1 = ncd.getNjDimension(tokens[0]);
                    Dimension dd2 = ncd.getNjDimension(tokens[1]);
                    // Succeeds on the first dimension whose compress names match the lon axis
                    // dimensions in order; the bounds variables are not examined here.
                    if (lonDim0.equals(dd1) && lonDim1.equals(dd2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public LonLatBounds getLonLatBounds() {
        // Always reports the whole globe; the bounds are not computed from the coordinate values.
        return LonLatBounds.ENTIRE_GLOBE;
    }
}
