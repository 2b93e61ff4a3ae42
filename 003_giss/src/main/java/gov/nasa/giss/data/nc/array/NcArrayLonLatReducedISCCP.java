/*
 * Builds a reduced lon-lat array for a variable that has a dimension named eqcell, taking its lon
 * and lat from the variables eqlon and eqlat in the variable's own group. getLonLatVars holds
 * every acceptance check (names, rank, lengths matching eqcell, units) and returns null on any
 * failure. canGridVariable is just that test, while initMe runs it again and throws instead.
 * initMe then reads the lon/lat pairs and splits them into rows where latitude changes, filling
 * the tables the parent class reads.
 */
package gov.nasa.giss.data.nc.array;

import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.NcAxisType;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcUnitUtils;
import gov.nasa.giss.data.nc.NcVarUtils;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.map.LonLatBounds;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.Array;
import ucar.nc2.Dimension;
import ucar.nc2.dataset.VariableDS;

/** A reduced lon-lat array for a variable dimensioned over an
 *  eqcell dimension. The eqcell dimension is the one that gets
 *  reduced, and the lon and lat values are read from the 1D
 *  eqlon and eqlat variables in the same group as the variable.
 **/
public class NcArrayLonLatReducedISCCP extends NcArrayLonLatReduced {

  // Logging
  private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());


  /** Constructor - a function for public consumption.
   **/
  public NcArrayLonLatReducedISCCP(NcVariable ncvar) throws NcException {
    // The row tables are built in initMe, after the superclass constructor; any failed check
    // throws NcException out of the constructor.
    super(ncvar);
    initMe();

  } // end of ctor


  /** Initialize. */
  private final void initMe() {

    // Previous steps should have already checked that we have
    // this information. Even so...

    int rank = njvarDS_.getRank();
    if (rank < 1) throw new NcException("Variable has rank 0.");

    // Determine the index of the dimension for
    // this variable that will be reduced.
    reduceDimIndex_ = getEQCellIndex(njvarDS_);
    if (reduceDimIndex_ < 0) throw new NcException("Could not find eqcell dimension.");

    // dataset_ is used to look up eqlon and eqlat; the returned array holds lon first, then lat.
    VariableDS[] llvars = getLonLatVars(dataset_, njvarDS_);
    if (llvars == null) throw new NcException("Could not construct lon and lat vars.");
    lonVarDS_ = llvars[0];
    latVarDS_ = llvars[1];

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
    ArrayList<Double> latValuesAL  = new ArrayList<>( (int) Math.sqrt(numPts_));
    ArrayList<Integer> latOffsetsAL = new ArrayList<>(latValuesAL.size());
    // -9999 is only a start value, so point 0 opens the first row; a new row begins at each change
    // between consecutive latitudes.
    double lastLat = -9999;
    for (int i = 0; i < numPts_; i++) {
      double lat = rawLatValues_[i];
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
      // Row lengths are the gaps between offsets, and the last row takes the rest; e.g. offsets 0,
      // 4, 10 over 12 points give 4, 6, 2, and maxCols_ becomes 6.
      if (i < (numRows_ - 1)) {
        cellsInRow_[i] = latOffsets_[i + 1] - latOffsets_[i];
      } else {
        cellsInRow_[i] = numPts_ - latOffsets_[i];
      }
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

    // A variable is accepted exactly when getLonLatVars finds suitable eqlon and eqlat variables.
    return (getLonLatVars(ncd, varDS) != null);

  } // end of canGridVariable


  /** Returns the index of the first dimension of the given var
   *  named eqcell (case-insensitive). Returns -1 if the var
   *  does not contain a dimension with that name.
   **/
  static private int getEQCellIndex(VariableDS varDS) {

    int rank = varDS.getRank();
    if (rank < 1) return -1;
    for (int i = 0; i < rank; i++) {
      Dimension d = varDS.getDimension(i);
      // Null dimensions and null names are skipped rather than treated as failures.
      if (d == null) continue;
      if (d.getShortName() == null) continue;
      if (d.getShortName().equalsIgnoreCase("eqcell")) return i;
    }
    return -1;

  } // end of getEQCellIndex


  /** If the varDS is dimensioned over an eqcell dimension,
   *  returns the longitude and latitude VariableDS's
   *  for this file - in that order,
   *  if they exist. Null is returned
   *  if a problem occurs.
   **/
  static private VariableDS[] getLonLatVars(NcDataset ncd,
      VariableDS varDS) {

    int eqIndex = getEQCellIndex(varDS);
    if (eqIndex < 0) return null;

    // Get the dimension shape of this dim
    Dimension eqd = varDS.getDimension(eqIndex);
    if (eqd == null) return null;

    // Assume that the lon and lat vars are in the same
    // group as the variable.
    String fname = varDS.getFullName();
    String lonName = null;
    String latName = null;
    // Everything up to and including the last slash is the group path; e.g. a full name
    // grp/sub/var gives grp/sub/eqlon and grp/sub/eqlat, and a name without a slash gives plain
    // eqlon and eqlat.
    int slash = fname.lastIndexOf('/'); // Group path separator
    if (slash > -1) {
      lonName = fname.substring(0, slash + 1) + "eqlon";
      latName = fname.substring(0, slash + 1) + "eqlat";
    } else {
      lonName = "eqlon";
      latName = "eqlat";
    }

    // If either name is missing from the dataset, the variable is rejected.
    VariableDS lonVarDS = ncd.getNjVariable(lonName);
    VariableDS latVarDS = ncd.getNjVariable(latName);
    if ((lonVarDS == null) || (latVarDS == null)) return null;

    // Some checks
    int lonrank = lonVarDS.getRank();
    int latrank = latVarDS.getRank();
    if (lonrank != latrank) return null;
    if ( (lonrank != 1) || (latrank != 1)) return null;

    // Are they also 1D vectors?
    int [] lonshape = lonVarDS.getShape();
    int [] latshape = latVarDS.getShape();
    if ((lonshape.length != 1) || (latshape.length != 1)) return null;
    // Both must be vectors of at least two points.
    if (! ( (lonshape[0] >= 2) && (latshape[0] >= 2) )) return null;

    // These same length as the eqcell dim?
    if (lonshape[0] != latshape[0]) return null;
    // Each lon/lat pair must correspond to one eqcell index, so all three lengths must agree.
    if (lonshape[0] != eqd.getLength()) return null;

    // Are the units okay?
    String lonUnits = NcVarUtils.getUnitsString(lonVarDS);
    String latUnits = NcVarUtils.getUnitsString(latVarDS);
    // The units must be recognised as degrees east for lon and degrees north for lat.
    if (! NcUnitUtils.isDegreesEast(lonUnits)) return null;
    if (! NcUnitUtils.isDegreesNorth(latUnits)) return null;

    // We should be okay
    return new VariableDS[] {lonVarDS, latVarDS};

  } // end of getLonLatVars


  /** Returns the lon, lat bounds.
   *  Not yet implemented; always returns null.
   **/
  @Override
  public LonLatBounds getLonLatBounds() {
    // Logs a warning on every call.
    LOGGER.warn("Not yet implemented.");
    return null;

  } // end of getLonLatBounds()


} // end of class NcArrayLonLatReducedISCCP
