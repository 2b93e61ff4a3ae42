/*
 * Builds a reduced lon-lat array from a variable's first CF coordinate system, whose lon and lat
 * axes are 1D over one shared dimension of at least two points. initMe finds that shared dimension
 * among the variable's dimensions, reads every lon/lat pair, and splits the points into rows
 * wherever latitude changes, filling the tables the parent class reads. The static canGridVariable
 * repeats the same axis checks without throwing. It also requires the shared dimension's
 * coordinate variable to carry a compress attribute naming two dataset dimensions. Cell
 * description and bounds only return placeholders here.
 */
package gov.nasa.giss.data.nc.array;

import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.NcAxisType;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.text.PrintfFormat;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.Array;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.dataset.CoordinateAxis;
import ucar.nc2.dataset.CoordinateAxis1D;
import ucar.nc2.dataset.CoordinateSystem;
import ucar.nc2.dataset.VariableDS;

/** A reduced lon-lat array for a variable whose CF coordinate system
 *  has 1D lon and lat axes sharing a single "compressed grid dimension."
 *  The index of that dimension in the variable is the dimension
 *  that gets reduced.
 **/
public class NcArrayLonLatReducedCF extends NcArrayLonLatReduced {

  // Logging
  private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());


  /** Constructor - a function for public consumption.
   *
   *  @param ncvar The variable that will be sliced and CF gridded.
   *
   **/
  public NcArrayLonLatReducedCF(NcVariable ncvar) throws NcException {
    // All row tables are built in initMe, after the superclass constructor; any failed check there
    // throws NcException out of the constructor.
    super(ncvar);
    initMe();

  } // end of ctor


  /** Initialize. */
  private final void initMe() {

    // Previous steps should have already checked that we have
    // this information

    // Get the coord system this variable uses
    List<CoordinateSystem> l = njvarDS_.getCoordinateSystems();
    if ((l == null) || l.isEmpty()) throw new NcException("Coordinate system not found");
    // Only the first coordinate system is examined, as in canGridVariable.
    CoordinateSystem cs = l.get(0);
    if (cs == null) throw new NcException("Coordinate system not found");

    // The lon and lat CoordinateAxis(VarDS)
    lonVarDS_ = cs.getLonAxis();
    latVarDS_ = cs.getLatAxis();

    if ((lonVarDS_ == null) || (latVarDS_ == null)) throw new NcException("Lon or lat variable not found");

    // Each axis must be a 1D coordinate axis with at least two points; canGridVariable makes the
    // same checks in the same order.
    if (! (lonVarDS_ instanceof CoordinateAxis1D)) throw new NcException("Longitude is not CoordinateAxis1D");
    if (! (latVarDS_ instanceof CoordinateAxis1D)) throw new NcException("Latitude is not CoordinateAxis1D");

    int[] lonshape = lonVarDS_.getShape();
    if (! ((lonshape.length == 1) && (lonshape[0] >= 2))) throw new NcException("Bad longitude variable shape");

    int[] latshape = latVarDS_.getShape();
    if (! ((latshape.length == 1) && (latshape[0] >= 2))) throw new NcException("Bad latitude variable shape");

    // Are the lon and lat vars one dimensional and of the same length?
    Dimension lonDim = lonVarDS_.getDimension(0);  // What must be the dim of the variable to be gridded
    Dimension latDim = latVarDS_.getDimension(0);
    // The two axes must share the same dimension, not just the same length; that dimension is the
    // one looked for in the variable.
    if (! lonDim.equals(latDim)) throw new NcException("Lon and lat vars have different lengths");

    // Determine the index of the dimension for
    // this variable that will be reduced.
    int rank = njvarDS_.getRank();
    // The first variable dimension equal to the lon/lat dimension becomes the reduced one; if none
    // matches, reduceDimIndex_ stays -1 and construction fails.
    for (int i = 0; i < rank; i++) {
      Dimension d = njvarDS_.getDimension(i);
      if (d.equals(lonDim)) {
        reduceDimIndex_ = i;
        break;
      }
    }
    if (reduceDimIndex_ < 0) {
      throw new NcException("Var does not seem to use the compressed grid dimension used by lon/lat vars");
    }

    // Read the reduced lon and lat array values
    Array lonArray;
    try {
      lonArray = lonVarDS_.read();
    } catch(Exception exc) {
      throw new NcException("Could not read lon axis array");
    }
    Array latArray;
    try {
      latArray = latVarDS_.read();
    } catch(Exception exc) {
      throw new NcException("Could not read lat axis array");
    }

    // Raw values
    numPts_ = (int) lonArray.getSize();
    rawLonValues_ = new double[numPts_];
    rawLatValues_ = new double[numPts_];
    for (int i = 0; i < numPts_; i++) {
      rawLonValues_[i] = lonArray.getDouble(i);
      rawLatValues_[i] = latArray.getDouble(i);
    }

    // Now go through each point starting at I == 0.
    // Every time you find a new lat value have you arrived
    // at the beginning of a new row.
    ArrayList<Double> latValuesAL  = new ArrayList<>(   (int) Math.sqrt(numPts_));
    ArrayList<Integer> latOffsetsAL = new ArrayList<>(latValuesAL.size());
    // -9999 is only a start value, so that point 0 opens the first row.
    double lastLat = -9999d;
    for (int i = 0; i < numPts_; i++) {
      double lat = rawLatValues_[i];
      // Rows are runs of equal consecutive latitudes. Example lats 10, 10, 10, 20, 20 give a row
      // at 10 with offset 0 and a row at 20 with offset 3. A latitude that comes back after a
      // different one starts a new row rather than rejoining the earlier one.
      if (lat != lastLat) {  // New row found
        lastLat = lat;
        latValuesAL.add(lat);
        latOffsetsAL.add(i);
      }
    }

    // Init convenience row data containers
    numRows_ = latValuesAL.size();
    rowLatValues_ = new double[numRows_];
    latOffsets_ = new int[numRows_];
    for (int i = 0; i < numRows_; i++) {
      rowLatValues_[i] = latValuesAL.get(i);
      latOffsets_[i] = latOffsetsAL.get(i);
    }

    // Cells in each lat row.
    // This code assumes that each row's longitudes are monotonically
    // increasing... but this is not necessarily a good assumption.
    cellsInRow_ = new int[numRows_];
    for (int i = 0; i < numRows_; i++) {
      if (i < (numRows_ - 1)) {
        // A row's length is the gap to the next row's offset, and the last row takes what remains;
        // offsets 0 and 3 over 5 points give 3 and 2, and maxCols_ ends at 3.
        cellsInRow_[i] = latOffsets_[i + 1] - latOffsets_[i];
      } else {
        cellsInRow_[i] = numPts_ - latOffsets_[i];
      }
      // maxCols_ starts at -1, so the first row always sets it.
      if (cellsInRow_[i] > maxCols_) maxCols_ = cellsInRow_[i];
    }

    // The y axis
    yAxis_ = new NcAxis(NcAxisType.LAT, "Latitude", rowLatValues_);

  } // end of initMe


  /** Is the given variable something that can
   *  be represented by a compressed grid array?
   **/
  static public boolean canGridVariable(NcVariable ncvar) {

    NcDataset ncd = ncvar.getDataset();
    // The cast assumes the wrapped object is a VariableDS; anything else throws
    // ClassCastException.
    VariableDS varDS = (VariableDS) ncvar.getObject();
    return canGridVariable(ncd, varDS);

  } // end of canGridVariable


  /** Is the given variable something that can
   *  be represented by a compressed grid array?
   **/
  static public boolean canGridVariable(NcDataset ncd, VariableDS varDS) {

    List<CoordinateSystem> l = varDS.getCoordinateSystems();
    if ((l == null) || l.isEmpty()) return false;
    CoordinateSystem cs = l.get(0);
    if (cs == null) return false;

    CoordinateAxis lonax = cs.getLonAxis();
    CoordinateAxis latax = cs.getLatAxis();
    if ((lonax == null) || (latax == null)) return false;

    if (! (lonax instanceof CoordinateAxis1D)) return false;
    if (! (latax instanceof CoordinateAxis1D)) return false;

    int[] lonshape = lonax.getShape();
    int[] latshape = latax.getShape();
    if (! ((lonshape.length == 1) && (lonshape[0] >= 2))) return false;
    if (! ((latshape.length == 1) && (latshape[0] >= 2))) return false;

    // Are the lon and lat vars one dimensional and of the same length?
    Dimension d1 = lonax.getDimension(0);
    Dimension d2 = latax.getDimension(0);
    if (! d1.equals(d2)) return false;

    // Is the variable to translate one-dimensionalized
    // dependent on this lon-lat dimension?
    int rank = varDS.getRank();
    boolean found = false;
    // The variable must have the shared lon/lat dimension somewhere among its dimensions.
    for (int i = 0; i < rank; i++) {
      Dimension d = varDS.getDimension(i);
      if (d.equals(d1)) {
        found = true;
        break;
      }
    }
    if (! found) return false;

    // Do you find the coordinate variable for d1 (which should be
    // a coordinate variable), and does it have a "compress" attribute?
    // The value should be 2 dimension names separated by a space.
    Variable cv = ncd.getNjCoordinateVariable(d1);
    if (cv == null) return false;
    Attribute compressA = cv.findAttribute("compress");
    if (compressA == null) return false;
    String val = compressA.getStringValue();
    // The value is split on single spaces, so it must be exactly two names with one space between
    // them, and each name must resolve to a dataset dimension. Only the existence of those
    // dimensions is checked.
    String[] sa = val.split(" ");
    if (sa.length != 2) return false;
    Dimension dd1 = ncd.getNjDimension(sa[0]);
    Dimension dd2 = ncd.getNjDimension(sa[1]);
    return ((dd1 != null) && (dd2 != null));

  } // end of canGridVariable


  /** Generates a string describing the value of the data at the
   *  cell specified by the given index. The given StringBuilder
   *  has a prefix already added.
   */
  @Override
  public void describeCell(StringBuilder sb, PrintfFormat valFormat, int... index) {

    // Replaces the parent's description: a null index still throws NullPointerException, and
    // otherwise fixed text is appended.
    Objects.requireNonNull(index, "Cell index cannot be null.");
    sb.append("Not yet implemented");

  } // end of describeCell


  /** Returns the lon, lat bounds.
   *  Not yet implemented; always returns null.
   **/
  @Override
  public LonLatBounds getLonLatBounds() {
    // Logs a warning on every call.
    LOGGER.warn("Not yet implemented.");
    return null;

  } // end of getLonLatBounds()


} // end of class NcArrayLonLatReducedCF
