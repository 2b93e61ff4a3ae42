/*
 * Holds a variable whose horizontal points lie along one dimension of the netCDF variable, with
 * one lon and one lat value per point, and views those points as rows of equal latitude.
 * Subclasses fill reduceDimIndex_, numPts_, the raw lon/lat arrays and the row tables
 * (rowLatValues_, latOffsets_, cellsInRow_, yAxis_), and everything here reads them. Data values
 * are read lazily: valueAt checks needsSlice_ and calls doSlice, which reads all numPts_ values
 * along the reduced dimension at fixed indices of the other dimensions, and getDoubleFromSlice
 * then picks one. getEnclosingCell maps a lon/lat to a 1D point index, which describeCell and
 * valueAt(int) accept.
 */
package gov.nasa.giss.data.nc.array;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.NcAxisType;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcStringUtils;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.data.nc.gridder.NcGridder;
import gov.nasa.giss.data.nc.gridder.NcGridderLonLatReducedCF;
import gov.nasa.giss.text.PrintfFormat;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.nc2.dataset.VariableDS;

/** A class which represents a variable with at least one dimension
 *  over which the lon-lat points are held in reduced form, i.e.,
 *  as a single dimension of numPts_ points. The remaining dimensions
 *  will be unchanged.
 *
 *  The actual file dimension names may be anything that makes
 *  sense.
 **/
abstract public class NcArrayLonLatReduced extends NcArray implements NcArrayLonLat {

  // Logging
  private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  // The index of the reduced dimension
  protected int       reduceDimIndex_ = -1;

  // The lon var. Should also have a single dimension
  // the same as the reduceDimIndex_
  protected VariableDS   lonVarDS_;

  // The lat var. (See lonVarDS description)
  protected VariableDS   latVarDS_;

  // Total number of reduced points
  protected int       numPts_ = -1;

  // The reduced lon values
  protected double[]  rawLonValues_;

  // The reduced lat values
  protected double[]  rawLatValues_;

  // Number of distinct lats ("rows")
  protected int               numRows_ = -1;

  // The lat value for each row
  protected double[]  rowLatValues_;

  // Latitude bounds for each row
  protected double[][] rowLatBounds_;

  // The offset in raw lon/lat arrays where each
  // row begins.
  protected int[]     latOffsets_;

  // Number of values in the raw lon/lat arrays for each row
  // (lon values are assumed to increase around each row).
  protected int[]     cellsInRow_;

  // The maximum number of cells in any row
  protected int               maxCols_ = -1;

  // The y axis
  protected NcAxis yAxis_;


  /**
   * Only passes the variable to the superclass; a subclass must build the row tables before any
   * accessor here is used.
   */
  public NcArrayLonLatReduced(NcVariable ncvar) throws NcException {
    super(ncvar);

  } // end of ctor


  /** Creates the array of dimensions minus the reduce dim */
  @Override
  protected void createFreeDimensions() {
    // Keeps one slot per variable dimension so positions line up with the variable; the reduced
    // dimension's slot is null because the lon/lat rows replace it.
    dimensions_ = new NcDimension[rank_];
    for (int i = 0; i < rank_; i++) {
      if (i == reduceDimIndex_) {
        dimensions_[i] = null;
      } else {
        dimensions_[i] = ncvar_.getDimension(i);
      }
    }
  } // end of createFreeDimensions


  /** Returns the X axis for the given row of the y axis.
  *   Note that the longitude values of the returned
  *   axis will be monotonically increasing.
  **/
  public NcAxis getXAxis(int row) {

    // A row's points are contiguous in the raw arrays, starting at latOffsets_[row] and running
    // for cellsInRow_[row] entries.
    int      cols = cellsInRow_[row];
    double[] vals = new double[cols];

    for (int i = 0; i < cols; i++) {
      vals[i] = rawLonValues_[latOffsets_[row] + i];
      // The test compares against the already adjusted previous value, so once a row wraps, every
      // later point stays shifted; e.g. raw 340, 350, 10, 20 becomes 340, 350, 370, 380.
      if ( (i > 0) && (vals[i] < vals[i - 1])) vals[i] += 360;
    }

    return new NcAxis(NcAxisType.LON, "Longitude", vals);

  } // end of getXAxis


  /** Returns the Y axis. */
  public NcAxis getYAxis() { return yAxis_; }


  /** Returns the total number of lon lat pairs. */
  public int getLength() { return numPts_; }


  /** Returns the longitude of the pt with the given
   *  1D index (0 - getLength() - 1).
   **/
  public double getReducedLongitudeAt(int index) {
    // index is a position along the reduced dimension, as returned by getEnclosingCell; there is
    // no range check here, so an out-of-range index throws ArrayIndexOutOfBoundsException.
    return rawLonValues_[index];
  }


  /** Returns the latitude of the pt with the given
   *  1D index (0 - getLength() - 1).
   **/
  public double getReducedLatitudeAt(int index) {
    return rawLatValues_[index];
  }


  /** Determines the variable min and max values */
  @Override
  protected void findExtrema() {

    // A range from getActualRange is used as is, and no data is read.
    double[] range = getActualRange();
    if (range != null) {
      minimum_ = range[0];
      maximum_ = range[1];
      needsExtrema_ = false;
      return;
    }

    minimum_ = Double.POSITIVE_INFINITY;
    maximum_ = Double.NEGATIVE_INFINITY;

    int i = 0;
    try {
      for (; i < numPts_; i++) {
          double value = valueAt(i);
          if (isMissingOrInvalid(value)) continue;
        // minimum_ above maximum_ means no valid value has been seen yet, so the first valid value
        // sets both.
        if (maximum_ < minimum_) {
          minimum_ = value;
          maximum_ = value;
        } else if (value < minimum_) {
          minimum_ = value;
        } else if (value > maximum_) {
          maximum_ = value;
        }
      }
    } catch(Exception exc) {
      LOGGER.error(exc.toString());
      minimum_ = maximum_ = Double.NaN;
      return;
    }

    // A value that is still infinite means no valid value was found, or numPts_ is zero, so both
    // extrema become NaN.
    if (Double.isInfinite(minimum_)) {
      minimum_ = Double.NaN;
      maximum_ = Double.NaN;
    }

    needsExtrema_ = false;

  } // end of findExtrema


  /** Build the lat bounds of each row from the row
   *  lat values.
   **/
  private final void buildLatBounds() {

    // Bounds are midpoints between neighbouring row latitudes, and the first and last rows extend
    // outward by half the gap to their only neighbour. At least two rows are needed, since row 0
    // reads rowLatValues_[1]. Example with row lats -80, -70, -60: row 0 gets -85 to -75, row 1
    // gets -75 to -65, and row 2 gets -65 to -55.
    rowLatBounds_ = new double[numRows_][2];

    for (int i = 0; i < numRows_; i++) {
      if (i == 0) {  // First row
        rowLatBounds_[0][0] = rowLatValues_[0] - 0.5d * (rowLatValues_[1] - rowLatValues_[0]);
        rowLatBounds_[0][1] = 0.5d * (rowLatValues_[0] + rowLatValues_[1]);
      } else if (i == (numRows_ - 1)) {
        rowLatBounds_[i][0] = 0.5d * (rowLatValues_[i - 1] + rowLatValues_[i]);
        rowLatBounds_[i][1] = rowLatValues_[i] + 0.5d * (rowLatValues_[i] - rowLatValues_[i - 1]);
      } else {
        rowLatBounds_[i][0] = 0.5d * (rowLatValues_[i - 1] + rowLatValues_[i]);
        rowLatBounds_[i][1] = 0.5d * (rowLatValues_[i] + rowLatValues_[i + 1]);
      }
      // Each edge is clamped into [-90, 90]; e.g. last two row lats of 85 and 89 give an upper
      // edge of 91, which is stored as 90.
      if (rowLatBounds_[i][0] < -90d) rowLatBounds_[i][0] = -90d;
      if (rowLatBounds_[i][1] < -90d) rowLatBounds_[i][1] = -90d;
      if (rowLatBounds_[i][0] > 90d)  rowLatBounds_[i][0] = 90d;
      if (rowLatBounds_[i][1] > 90d)  rowLatBounds_[i][1] = 90d;
    }

  } // end of buildLatBounds


  /** Returns the cell that encloses the given point. The returned
   *  index array is always of length 1.
   *
   *  Null is returned if no enclosing cell is found.
   */
  @Override
  public int[] getEnclosingCell(double lon, double lat) {

    // The lat bounds are built lazily on first use.
    if (rowLatBounds_ == null) buildLatBounds();

    int row = -1;

    // Find which row this lat "fits" into
    for (int i = 0; i < numRows_; i++) {
      // Rows are scanned in order and the first match wins, so a lat exactly on a shared edge goes
      // to the lower-indexed row. Rows may run either way, south to north or north to south.
      if ( (lat - rowLatBounds_[i][0]) * (lat - rowLatBounds_[i][1]) <= 0 ) {
        row = i;
        break;
      }
    }
    // Cell not found in range?
    if (row < 0) return null;

    // offset is the raw index of the row's first point and rowLast is its final point; the
    // returned cell is a raw 1D index, not a column.
    int offset = latOffsets_[row];
    int rowLast = offset + cellsInRow_[row] - 1;

    // Now see which cell in this row "fits"
    // Assume longitude values for each row increase monotically,
    // so maybe need to shift the longitudinal value of the neighbouring
    // cells by 360 to get the "correct" lon value increase.
    for (int i = 0; i < cellsInRow_[row]; i++) {
      int cell = offset + i;
      // Neighbours wrap within the row: the last point's right neighbour is the row's first point
      // and the first point's left neighbour is the last, so the row is treated as a closed ring.
      int cellP1 = (i < (cellsInRow_[row] - 1)) ? (cell + 1) : offset;
      int cellM1 = (i > 0) ? (cell - 1) : rowLast;
      // NOTE: These cell bounds may not match those used for ISCCP H*.
      //       It remains to be verified.
      double lon1 = rawLonValues_[cell];
      double lonR = rawLonValues_[cellP1];  // Right side of this cell
      double lonL = rawLonValues_[cellM1];  // Left side of this cell
      // Map the left and right lon values so they are
      // numerically just left and right of lon1
      while (lonL > lon1) lonL -= 360d;
      while (lonR < lon1) lonR += 360d;
      // Each cell spans from the midpoint with its left neighbour to the midpoint with its right.
      // Example row 0, 90, 180, 270, cell 0: lonL 270 becomes -90 and lonR is 90, giving -45 to
      // 45; a query lon of 350 fails, 710 fails, then 350 - 360 = -10 fits, so cell 0 is returned.
      double cellLeft  = 0.5d * (lonL + lon1);  // Should be just west of lon
      double cellRight = 0.5d * (lon1 + lonR);  // Should be just east of lon
      if ( (lon >= cellLeft) && (lon <= cellRight) ) return new int[] { cell };
      // Try again with lon shifted by +360
      if ( ((lon + 360d) >= cellLeft) && ((lon + 360d) <= cellRight) ) return new int [] { cell };
      // Last try with lon shifted by -360
      if ( ((lon - 360d) >= cellLeft) && ((lon - 360d) <= cellRight) ) return new int [] { cell };
    }

    // Reached when lon falls in no cell span of the matched row, even after the plus and minus 360
    // shifts.
    return null;

  } // end of getEnclosingCell


  /** Generates a string describing the value of the data at the
   *  cell specified by the given index. The given StringBuilder
   *  has a prefix already added.
   */
  @Override
  public void describeCell(StringBuilder sb, PrintfFormat valFormat, int... index) {

    Objects.requireNonNull(index, "Cell index cannot be null.");
    // Only index[0] is used, as the 1D point index from getEnclosingCell. A null index throws
    // NullPointerException and an empty one throws ArrayIndexOutOfBoundsException.
    int col = index[0];

    // If col is invalid, then the given point is probably outside
    // the data range. Just say so.
    if ((col < 0) || (col >= numPts_)) {
      sb.append("Pt apparently outside data bounds");
      return;
    }

    double lon = rawLonValues_[col];
    double lat = rawLatValues_[col];

    double gv = valueAt(col);

    // The cell number is shown 1-based, while col is 0-based.
    sb.append("Cell [").
       append(col + 1).
       append(']').
       append(" at [").
       append(NcStringUtils.formatLongitude(lon)).
       append(' ').
       append(NcStringUtils.formatLatitude(lat)).
       append("], value = ").
       append(valFormat.sprintf(Double.valueOf(gv)));

  } // end of describeCell


  /** Returns the value at the given 1D index. */
  public double valueAt(int index) {

    // index runs along the reduced dimension, from 0 to numPts_ - 1.
    if ( (index < 0) || (index >= numPts_)) {
      throw new IndexOutOfBoundsException("Index out of range: " + index + ", " + numPts_);
    }

    // Get the slice if necessary
    if (needsSlice_) doSlice();

    try {
      // Any read failure is logged and rethrown as NcException.
      return getDoubleFromSlice(index);
    } catch(Exception exc) {
      LOGGER.error("Slice getDouble failed -  index = {}.{}", index);
      if (LOGGER.isTraceEnabled()) exc.printStackTrace();
      throw new NcException(exc.toString());
    }

  } // end of valueAt


  /** Returns the value for the given row and column. */
  public double valueAt(int col, int row) {

    // The column comes first in the argument order; col counts within the row, from 0 to
    // cellsInRow_[row] - 1.
    if ((row < 0) || (row >= numRows_)) {
      throw new IndexOutOfBoundsException("Row index out of range: " + row + ", " + numRows_);
    }
    if ((col < 0) || (col >= cellsInRow_[row])) {
      throw new IndexOutOfBoundsException("Col index out of range: " + col + ", " + cellsInRow_[row]);
    }

    // Get the slice if necessary
    if (needsSlice_) doSlice();

    try {
      // Converts the row/column pair to the 1D point index; e.g. row 1 starting at offset 3 with
      // col 2 gives index 5.
      int index = latOffsets_[row] + col;
      return getDoubleFromSlice(index);
    } catch(Exception exc) {
      LOGGER.error("Slice getDouble failed - row,col = {}.{}", row, col);
      if (LOGGER.isTraceEnabled()) exc.printStackTrace();
      throw new NcException(exc.toString());
    }
  } // end of valueAt


  /** Get a value from the slice at the given index along
   *  the reduced dimension. All other slice dimensions
   *  have length 1 and so are indexed at 0.
   **/
  private double getDoubleFromSlice(int index) {

    // Depends on slice_ and sliceIdx_ being set by doSlice; the shared sliceIdx_ is repointed on
    // each call.
    int[] ss = new int[rank_];
    for (int i = 0; i < rank_; i++) ss[i] = 0;
    ss[reduceDimIndex_] = index;
    sliceIdx_.set(ss);

    // Get the double value in pure Java...
    return NcArrayUtils.getDoubleFromSlice(slice_, sliceIdx_, hasScaleOffset_, isUnsigned_);

  } // end of getDoubleFromSlice


  /** Create the gridder capable of gridding to the
   *  compressed grid.
   */
  @Override
  public NcGridder getGridder() { return new NcGridderLonLatReducedCF(); }


  /** Reads the netCDF file to get the underlying data.
   *  Called on first access of the data.
   *  Note that for this ncvar_, the number of lon-lat
   *  points is reduced to a single dimension.
   **/
  synchronized private void doSlice() throws NcException {

    int[] sOrigin = new int[rank_];  // Slice origin
    int[] sShape = new int[rank_];   // Slice shape

    try {

      // Set before reading, so that if the read throws, the flag stays true and the next valueAt
      // call tries again.
      needsSlice_ = true;

      // Each non-reduced dimension is fixed at the index held in sIndex_, with length 1.
      for (int i = 0; i < rank_; i++) {
        sOrigin[i] = sIndex_[i];
        sShape[i] = 1;
      }
      // The reduced dimension is read whole, from 0 for numPts_ points, so one read serves every
      // point at the current indices of the other dimensions.
      sOrigin[reduceDimIndex_] = 0;
      sShape[reduceDimIndex_] = numPts_;

      slice_ = njvarDS_.read(sOrigin, sShape);
      sliceIdx_ = slice_.getIndex();

      needsSlice_ = false;

    } catch(Exception exc) {
      if (LOGGER.isTraceEnabled()) exc.printStackTrace();
      throw new NcException("Do Slice - " + exc.toString());
    }

  } // end of doSlice()


} // end of class NcArrayLonLatReduced
