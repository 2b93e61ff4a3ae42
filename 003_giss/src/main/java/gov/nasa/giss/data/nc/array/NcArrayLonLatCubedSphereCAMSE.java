/*
 * Presents a CAM-SE variable whose ncol dimension holds cubed-sphere corner points as a lon-lat
 * array, so that it can be gridded and probed like other lon-lat data. Construction checks the
 * ncol length, reads the one-dimensional lon and lat variables that sit beside the data variable,
 * reads the element_corners table, and inverts that table into a list, per corner, of the elements
 * sharing the corner. Values come from a slice that fixes every other dimension at sIndex_ and
 * spans all of ncol; valueAt reads it lazily whenever needsSlice_ is set. Element centres are
 * averages of their four corners, and cell lookup picks the centre with the smallest great-circle
 * angle to the query point. canGridVariable runs the same checks statically, so callers can test a
 * variable before constructing this class.
 */
package gov.nasa.giss.data.nc.array;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcStringUtils;
import gov.nasa.giss.data.nc.NcUnitUtils;
import gov.nasa.giss.data.nc.NcVarUtils;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.data.nc.gridder.NcGridder;
import gov.nasa.giss.data.nc.gridder.NcGridderLonLatCubedSphereCAMSE;
import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.text.PrintfFormat;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.Array;
import ucar.ma2.ArrayInt;
import ucar.ma2.Index;
import ucar.nc2.Dimension;
import ucar.nc2.dataset.VariableDS;

/**
   This is not an array.
   It's used to represent variables that are re-gridded
   onto cubed-sphere lon-lat grids.
   Item index is the same as the ncol index in the netCDF data.
*/
public class NcArrayLonLatCubedSphereCAMSE extends NcArray implements NcArrayLonLat {

	private static final Logger LOGGER
		= LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	// -------------------------------------------------------------------------

	protected NcAxis yAxis_;

	/**
	 * Corner longitudes and latitudes are read whole at construction and indexed by 0-based corner
	 * number; the two Index objects are reused by every lookup rather than created per call.
	 */
	private Array lonArray_;
	private Array latArray_;
	private Index lonIndex_;
	private Index latIndex_;
	/**
	 * Equals the ncol length, because getLonLatVarsDS only accepts lon and lat arrays whose length
	 * matches ncol.
	 */
	private int numCorners_;
	private int numElements_;

	/**
	 * Position of ncol among the data variable's dimensions; a slice covers it fully while every
	 * other dimension is held at one index.
	 */
	protected int cornersDimNum_;

	/**
	 * The element_corners table, shaped [4][numElements_], holding 1-based corner numbers.
	 */
	private ArrayInt.D2 elementCornersArray_;
	/**
	 * Inverse of the table: one row per corner, four slots of 0-based element numbers, with -1
	 * marking an unused slot.
	 */
	private int[][] cornerElems_;

	/** Creates new instance */
	public
	NcArrayLonLatCubedSphereCAMSE(NcVariable ncvar)
	throws NcException
	{
		// initMe must run after the superclass constructor, since it reads njvarDS_ and dataset_.
		super(ncvar);
		initMe();
	}

	// find the ncol index
	// find the variables that hold the lon/lat points
	// read them into arrays

	@SuppressWarnings({"deprecation"})
	private final void
	initMe()
	{
		rank_ = njvarDS_.getRank();
		shape_ = njvarDS_.getShape();
		// getNcol gives -1 unless the ncol dimension exists and has one of the three accepted
		// lengths.
		int ncol = getNcol(njvarDS_);

		if (ncol < 0)
			throw new NcException("not NCOL = 48602");

		cornersDimNum_ = findDimensionIndex("ncol");

		if (cornersDimNum_ < 0)
			throw new NcException("Could not find NCOL dimension");

		// Null unless lon and lat are rank 1, have length ncol, and carry degrees east and degrees
		// north units.
		VariableDS [] lonlatDS = getLonLatVarsDS(dataset_, njvarDS_);

		if (lonlatDS == null)
			throw new NcException("did not get lon and lat vars");

		VariableDS lonVarDS = lonlatDS[0];

		try {
			lonArray_ = lonVarDS.read();
				lonIndex_ = lonArray_.getIndex();
		} catch (Exception exc) {
			throw new NcException("Could not read lon axis array");
		}

		VariableDS latVarDS = lonlatDS[1];

		try {
			latArray_ = latVarDS.read();
			latIndex_ = latArray_.getIndex();
		} catch (Exception exc) {
			throw new NcException("Could not read lat axis array");
		}

		int[] shape = lonArray_.getShape();
		numCorners_ = shape[0];
		// The element count is always two less than the corner count, matching the [4, ncol - 2]
		// shape that getElementCornersVarDS requires; for example, 48602 corners give 48600 elements.
		numElements_ = numCorners_ - 2;

		// All zeros, so the first slice is taken at index 0 along each dimension other than ncol.
		sIndex_ = new int[rank_];
		for (int i = 0; i < rank_; ++i) {
			sIndex_[i] = 0;
		}

		// A null result here (element_corners missing or misshapen) fails inside the read below
		// and surfaces as the same NcException.
		VariableDS elementCornersVarDS = getElementCornersVarDS(dataset_, njvarDS_);

		try {
			// The cast needs integer data of rank 2; any other storage type throws
			// ClassCastException, which the catch also turns into NcException.
			elementCornersArray_ = (ArrayInt.D2) elementCornersVarDS.read();
		} catch (Exception exc) {
			LOGGER.debug("{}", exc);
			throw new NcException("Could not read centers array");
		}

		// For each corner, the (up to four) elements it belongs to.
		// initialize to -1
		cornerElems_ = new int[numCorners_][4];

		for (int i = 0; i < numCorners_; ++i) {
			cornerElems_[i][0] = -1;
			cornerElems_[i][1] = -1;
			cornerElems_[i][2] = -1;
			cornerElems_[i][3] = -1;
		}

		// add the i'th element num to the next open slot of each of its corners

		for (int i=0; i<numElements_; ++i) {
			int[] elemCorners = getElementCorners(i);

			for (int j=0; j<4; ++j) {
				int cornerIndex = elemCorners[j];

				for (int k=0; k<4; ++k) {
					if (cornerElems_[cornerIndex][k] < 0) {
						cornerElems_[cornerIndex][k] = i;
						break;
					}
				}
			}
		}
	}

	// -------------------------------------------------------------------------

	public int	getNumCorners() { return numCorners_; }
	/**
	 * Recomputes the same value held in numElements_.
	 */
	public int	getNumElements() { return numCorners_ - 2; }

	// -------------------------------------------------------------------------
	@Override
	protected void
	createFreeDimensions()
	{
		// Don't want to make a Dimension containing all the lat/lons,
		// so the ncol dimension is left null
		if (dimensions_ != null)
			return;

		// Dimensions are built once; later calls return early because dimensions_ is no longer
		// null.
		dimensions_ = new NcDimension[rank_];
		for (int i=0; i<rank_; ++i) {
			if (i == cornersDimNum_)
				dimensions_[i] = null;
			else
				dimensions_[i] = ncvar_.getDimension(i);
		}
	}

	// -------------------------------------------------------------------------

	@Override
	protected void
	findExtrema()
	{
		// Look for valid_range, actual_range, etc.
		double [] range = getActualRange();

		// An attribute range takes priority and skips the scan entirely.
		if (range != null) {
			minimum_ = range[0];
			maximum_ = range[1];
			needsExtrema_ = false;
			return;
		}

		// The infinities act as sentinels: maximum_ < minimum_ holds only until the first valid
		// value, which then sets both. For values NaN, 3, 1, 5: 3 sets both to 3, then 1 lowers
		// the minimum and 5 raises the maximum.
		minimum_ = Double.POSITIVE_INFINITY;
		maximum_ = Double.NEGATIVE_INFINITY;

		try {
			// The scan covers only the current slice, so the extrema describe one position of the
			// other dimensions.
			for (int i=0; i<numCorners_; ++i) {
				double value = valueAt(i);

				if (isMissingOrInvalid(value))
					continue;

				if (maximum_ < minimum_)
					minimum_ = maximum_ = value;
				else if (value < minimum_)
					minimum_ = value;
				else if (value > maximum_)
					maximum_ = value;
			}

		} catch (Exception exc) {
			LOGGER.error(exc.toString());
			minimum_ = maximum_ = Double.NaN;
			return;
		}

		// A still-infinite minimum means no valid value was found, so both ends become NaN.
		if (Double.isInfinite(minimum_))
			minimum_ = maximum_ = Double.NaN;

		needsExtrema_ = false;
	}
	// -------------------------------------------------------------------------

	@Override
	public void
	setSliceIndex(int dimNum, int index)
	{
		super.setSliceIndex(dimNum, index);
	}
	// -------------------------------------------------------------------------
	public double
	valueAt(int index)
	{
		// The index is a corner (ncol) index, not an element index.
		if ((index < 0) || (index >= numCorners_)) {
			throw new IndexOutOfBoundsException("Index out of range: "
					+ index + ", " + numCorners_);
		}

		if (needsSlice_) 
			doSlice();

		try {
			return getDoubleFromSlice(index);
		} catch (Exception exc) {
			LOGGER.error("Slice getDouble failed -  index = {}.{}", index);

			if (LOGGER.isTraceEnabled())
				exc.printStackTrace();

			throw new NcException(exc.toString());
		}
	}
	// -------------------------------------------------------------------------
	private double
	getDoubleFromSlice(int index)
	{
		// Every other slot stays 0, because the slice has length 1 along each dimension except
		// ncol.
		int[] ss = new int[rank_];
		for (int i=0; i<rank_; ++i)
			ss[i] = 0;

		ss[cornersDimNum_] = index;
			
		sliceIdx_.set(ss);
		return NcArrayUtils.
			getDoubleFromSlice(slice_, sliceIdx_, hasScaleOffset_, isUnsigned_);
	}

	// -------------------------------------------------------------------------

	private synchronized void
	doSlice()
	throws NcException
	{
		int [] sOrigin = new int[rank_];
		int [] sShape = new int[rank_];

		try {
			// needsSlice_ stays true when the read fails, so the next valueAt retries the read.
			needsSlice_ = true;

			for (int i=0; i<rank_; ++i) {
				sOrigin[i] = sIndex_[i];
				sShape[i] = 1;
			}

			// Origin 0 and length numCorners_ along ncol take every corner in one read.
			sOrigin[cornersDimNum_] = 0;
			sShape[cornersDimNum_] = numCorners_;

			slice_ = njvarDS_.read(sOrigin, sShape);
			sliceIdx_ = slice_.getIndex();
			needsSlice_ = false;

		} catch (Exception exc) {
			if (LOGGER.isTraceEnabled())
				exc.printStackTrace();

			throw new NcException("Do Slice - " + exc.toString());
		}
	}

	// -------------------------------------------------------------------------

	public double
	getCornerLongitudeAt(int cindex)
	{
		// Out-of-range indices give NaN here, whereas valueAt throws for them.
		if (cindex < 0 || cindex >= numCorners_)
			return Double.NaN;

		lonIndex_.set(cindex);
		return lonArray_.getDouble(lonIndex_);
	}

	// -------------------------------------------------------------------------

	public double
	getCornerLatitudeAt(int cindex)
	{
		if (cindex < 0 || cindex >= numCorners_)
			return Double.NaN;

		latIndex_.set(cindex);
		double lat = latArray_.getDouble(latIndex_);

		// A latitude that isBadLatitude rejects is reported as NaN, which getCornerLonLatAt then
		// turns into null.
		if (NcArrayLonLat.isBadLatitude(lat))
			return Double.NaN;

		return lat;
	}

	// -------------------------------------------------------------------------

	public PointLL
	getCornerLonLatAt(int cindex)
	{
		if (cindex < 0 || cindex >= numCorners_)
			return null;

		double lon = getCornerLongitudeAt(cindex);
		double lat = getCornerLatitudeAt(cindex);

		if ( Double.isNaN(lon) || Double.isNaN(lat))
			return null;

		return new PointLL(lon, lat);
	}

	// -------------------------------------------------------------------------

	public PointLL
	getElementLonLatAt(int eindex)
	{
		if (eindex < 0)
			return null;

		int[] cornerIDs = getElementCorners(eindex);

		double lon1 = getCornerLongitudeAt(cornerIDs[0]);
		double lon2 = getCornerLongitudeAt(cornerIDs[1]);
		double lon3 = getCornerLongitudeAt(cornerIDs[2]);
		double lon4 = getCornerLongitudeAt(cornerIDs[3]);

		double lat1 = getCornerLatitudeAt(cornerIDs[0]);
		double lat2 = getCornerLatitudeAt(cornerIDs[1]);
		double lat3 = getCornerLatitudeAt(cornerIDs[2]);
		double lat4 = getCornerLatitudeAt(cornerIDs[3]);

		// Select longitudes that lie on the same side of the map

		if (lon1 - lon2 > 180)
			lon2 += 360;
		else if (lon2 - lon1 > 180)
			lon2 -= 360;

		if (lon1 - lon3 > 180)
			lon3 += 360;
		else if (lon3 - lon1 > 180)
			lon3 -= 360;

		if (lon1 - lon4 > 180)
			lon4 += 360;
		else if (lon4 - lon1 > 180)
			lon4 -= 360;

		double lon = (0.25 * (lon1 + lon2 + lon3 + lon4));
		double lat = (0.25 * (lat1 + lat2 + lat3 + lat4));

		return new PointLL(lon, lat);
	}

	// -------------------------------------------------------------------------
	public int[]
	getElementCorners(int eindex)
	throws NcException
	{
		if (eindex < 0)
			return null;

		// these are indices into the lon, lat arrays
		// -1 because we're going from 1-based numbering to 0-based

		int corner1 = elementCornersArray_.get(0, eindex) - 1;
		int corner2 = elementCornersArray_.get(1, eindex) - 1;
		int corner3 = elementCornersArray_.get(2, eindex) - 1;
		int corner4 = elementCornersArray_.get(3, eindex) - 1;

		// A fresh array is built on each call.
		return new int[] { corner1, corner2, corner3, corner4 };
	}

	// -------------------------------------------------------------------------

	public int[]
	getCornerElems(int cindex)
	{
		// The row returned is the stored array itself, so writes by the caller change the
		// corner-to-element table.
		return cornerElems_[cindex];
	}

	// -------------------------------------------------------------------------

	public double[][]
	getCellCornerLonLats(int col)
	{
		return null;
	}

	// -------------------------------------------------------------------------

	@Override
	public NcGridder
	getGridder()
	{
		// Returns a new gridder object on each call.
		return new NcGridderLonLatCubedSphereCAMSE();
	}

	// -------------------------------------------------------------------------

	public static boolean
	canGridVariable(NcVariable ncvar)
	{
		// The variable's underlying object must be a VariableDS, or the cast throws.
		NcDataset ncd = ncvar.getDataset();
		VariableDS varDS = (VariableDS)(ncvar.getObject());
		return canGridVariable(ncd, varDS);
	}

	// -------------------------------------------------------------------------

	public static boolean
	canGridVariable(NcDataset ncd, VariableDS varDS)
	{
		// the source global attribute must be "CAM"
		String source = ncd.getNjStringAttribute("source");

		// Checks run in order and the first failing check returns false.
		if (source == null || ! source.equals("CAM"))
			return false;

		String caseStr = ncd.getNjStringAttribute("case");

		if (caseStr == null)
			return false;

		// only the ne30, ne60 and ne120 resolutions are recognized
		if (   ! caseStr.contains("ne30")
			&& ! caseStr.contains("ne60")
			&& ! caseStr.contains("ne120"))
		{
			return false;
		}

		Integer npInt = ncd.getNjIntegerAttribute("np");

		// The np global attribute must be present and equal to 4.
		if (npInt == null || npInt.intValue() != 4)
			return false;

		// does it have the ncol index and a variable with the right size?
		int ncol = getNcol(varDS);

		if (ncol < 0)
			return false;

		// are there variables giving the lon/lat of element corner points?
		VariableDS [] lonlatDS = getLonLatVarsDS(ncd, varDS);

		if (lonlatDS == null)
			return false;

		// is there a variable that maps the four element corners of each element
		VariableDS elementCornersVarDS = getElementCornersVarDS(ncd, varDS);

		if (elementCornersVarDS == null)
			return false;

		return true;
	}

	// -------------------------------------------------------------------------

	private static int
	getNcol(VariableDS varDS)
	{
		int ncolDimIndex = varDS.findDimensionIndex("ncol");

		if (ncolDimIndex < 0)
			return -1;

		Dimension ncolDim = varDS.getDimension(ncolDimIndex);
		int ncol = ncolDim.getLength();

		// Only these three ncol lengths are accepted; any other length yields -1.
		if (   ncol != 48602
			&& ncol != 194402
			&& ncol != 777602)
		{
			return -1;
		}

		return ncol;
	}

	// -------------------------------------------------------------------------

	private static VariableDS []
	getLonLatVarsDS(NcDataset ncd, VariableDS varDS)
	{
		String fname = varDS.getFullName();
		String lonName = null;
		String latName = null;

		// The lon and lat variables are looked up in the same group as the data variable; for
		// example, "/grp/T" leads to "/grp/lon" and "/grp/lat", and a name with no slash leads to
		// "lon" and "lat".
		int slash = fname.lastIndexOf('/');

		if (slash > -1) {
			lonName = fname.substring(0,slash+1) + "lon";
			latName = fname.substring(0,slash+1) + "lat";
		} else {
			lonName = "lon";
			latName = "lat";
		}

		VariableDS lonVarDS = ncd.getNjVariable(lonName);
		VariableDS latVarDS = ncd.getNjVariable(latName);

		if (lonVarDS == null || latVarDS == null)
			return null;

		int lonrank = lonVarDS.getRank();
		int latrank = latVarDS.getRank();

		if ((lonrank != latrank) || lonrank != 1 || latrank != 1)
			return null;

		int[] lonshape = lonVarDS.getShape();
		int[] latshape = latVarDS.getShape();

		int ncol = getNcol(varDS);

		// When getNcol returns -1 no shape can match, so the lookup fails.
		if ((lonshape[0] != latshape[0]) || lonshape[0] != ncol)
			return null;

		String lonUnits = NcVarUtils.getUnitsString(lonVarDS);
		String latUnits = NcVarUtils.getUnitsString(latVarDS);

		if (! NcUnitUtils.isDegreesEast(lonUnits))
			return null;

		if (! NcUnitUtils.isDegreesNorth(latUnits))
			return null;

		return new VariableDS[] {lonVarDS, latVarDS};
	}

	// -------------------------------------------------------------------------

	private static VariableDS
	getElementCornersVarDS(NcDataset ncd, VariableDS varDS)
	{
		String fname = varDS.getFullName();
		int slash = fname.lastIndexOf('/');

		// The element_corners variable has the shape [4, ncol - 2].
		// The four rows, respectively, are the indices of the 
		// element's corners in the lon and lat arrays
		// Note: these corner *indices* are 1-based, like other Fortran indices

		String elementCornersName = null;

		// The same group-prefix rule as for lon and lat is used here.
		if (slash > -1)
			elementCornersName = fname.substring(0,slash + 1) + "element_corners";
		else
			elementCornersName = "element_corners";

		VariableDS elementCornersDS = ncd.getNjVariable(elementCornersName);

		if (elementCornersDS == null)
			return null;

		int rank = elementCornersDS.getRank();

		if (rank != 2)
			return null;

		int [] shape = elementCornersDS.getShape();

		if (shape[0] != 4)
			return null;

		// The second dimension must equal ncol - 2, which ties the element count to the corner
		// count.
		int ncol = getNcol(varDS);

		// numCorners_ == numElements_ + 2; center elems are fewer
		if (shape[1] != ncol - 2)
			return null;

		return elementCornersDS;
	}

	// ------------------------------------------------------------------------
	// return index of the element closest to the location

	@Override
	public int[] getEnclosingCell(double lon, double lat) {
		// get distances of all element, find the closest

		double mindist = Double.POSITIVE_INFINITY;
		// The sine and cosine of the query latitude are computed once for the whole scan; the
		// constant converts degrees to radians.
		double cosLat = Math.cos(lat * 0.017453292519943295);
		double sinLat = Math.sin(lat * 0.017453292519943295);
		int elemId = -1;

		// A linear scan over every element, rebuilding each centre through getElementLonLatAt, so
		// each call costs time in proportion to the number of elements.
		for (int i=0; i<numElements_; ++i)
		{
			PointLL ll = getElementLonLatAt(i);

			double lon1 = ll.getLon();
			double lat1 = ll.getLat();

			double dlon = lon1 - lon;

			// acos(sin A sin B + cos A cos B cos (LonA-LonB))
			double cosLat1 = Math.cos(lat1 * 0.017453292519943295);
			double sinLat1 = Math.sin(lat1 * 0.017453292519943295);

			// This is the spherical law of cosines. If rounding pushes cosAngle just past 1, acos
			// gives NaN, and a NaN angle never passes the comparisons below, so that element is
			// skipped.
			double cosAngle = (cosLat * cosLat1 * Math.cos(dlon * 0.017453292519943295))
							+ (sinLat * sinLat1);

			double angle = Math.acos(cosAngle);

			// An exact match returns at once without scanning the remaining elements.
			if (angle == 0.0)
				return new int[] { i };

			if (angle < mindist) {
				mindist = angle;
				elemId = i;
			}
		}

		// elemId stays -1 only when there are no elements or every angle came out NaN.
		return elemId < 0 ? null : new int[] { elemId };
	}

	// ------------------------------------------------------------------------
	/**
	    Write some text describing the input cell.
	    Appends the information to the given StringBuilder.
	    @param sb StringBuilder to be appended to
	    @param valFormat PrintfFormat for converting grid value to a string
	    @param index array  of length 1 containing grid cell index
	*/
	@Override
	public void
	describeCell(StringBuilder sb, PrintfFormat valFormat, int... index)
	{
		Objects.requireNonNull(index, "Cell index cannot be null.");

		// index[0] is the element number that getEnclosingCell returned; a negative number means
		// no element was found.
		int elemId = index[0];

		if (elemId < 0) {
			sb.append("Pt apparently outside data bounds");
			return;
		}

		// The value reported is the data at the element's first corner, not an average over its
		// corners.
		double gv = valueAt(getElementCorners(elemId)[0]);
		PointLL ll = getElementLonLatAt(elemId);
		double lon = ll.getLon();
		double lat = ll.getLat();

		// The printed element number is 1-based.
		sb.append("Grid pt ").append('[').append(elemId + 1).append("] at [")
			.append(NcStringUtils.formatLongitude(lon)).append(' ')
			.append(NcStringUtils.formatLatitude(lat)).append("], value = ")
			.append(valFormat.sprintf(gv));

		// No units are appended after a NaN value.
		if (Double.isNaN(gv))
			return;

		String unitsStr = getUnitsString();

		// Empty units, or units of "1", are left out of the text.
		if (unitsStr == null || unitsStr.isEmpty() || unitsStr.equals("1"))
			return;

		sb.append(' ').append(unitsStr);
	}

	@Override
	public LonLatBounds getLonLatBounds() {
		// Always reports the whole globe, whatever the corner coordinates hold.
		return LonLatBounds.ENTIRE_GLOBE;
	}
}
