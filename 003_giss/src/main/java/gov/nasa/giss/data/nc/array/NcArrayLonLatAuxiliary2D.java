package gov.nasa.giss.data.nc.array;

import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.NcAxisType;
import gov.nasa.giss.data.nc.NcDataGrouping;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcStringUtils;
import gov.nasa.giss.data.nc.NcVarUtils;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.data.nc.gridder.NcGridder;
import gov.nasa.giss.data.nc.gridder.NcGridderLonLatAuxiliary;
import gov.nasa.giss.math.MathUtils;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.text.PrintfFormat;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.Dimension;
import ucar.nc2.dataset.VariableDS;

/** 2D lon/lat grid where coordinate variables are NOT dimension variables.
 * Both the lon and the lat coordinate variables must be 2D. */
public class NcArrayLonLatAuxiliary2D extends NcArray2D implements NcArrayLonLat, NcArrayLonLatAuxiliary
{
	private static final Logger LOGGER = LoggerFactory
		.getLogger(MethodHandles.lookup().lookupClass());

	/** Longitude coordinate variable */
	private VariableDS lonVarDS_;
	/** Longitude array */
	private Array lonArray_;
	private Index lonIndex_;
	/** Latitude coordinate variable */
	private VariableDS latVarDS_;
	private Array latArray_;
	private Index latIndex_;
	
	/** Does this grid have bounds? */
	private boolean hasBounds_;

	private Array lonBoundsArray_;
	private Array latBoundsArray_;
	/** Access elements of [lon | lat] bounds array */
	private Index lonBoundsIndex_;
	private Index latBoundsIndex_;
	/** Dimension number which indexes over the four cell corners (0 or 2,
	 * -1 if not known).<br>
	 * The number and order of dimensions for lon/lat bounds arrays seems to
	 * vary.
	 * So find out how to interpret these attributes, and record it here. */
	private int bdsCornerDimNum_ = -1;

	/** True when reading the coordinate variable returns an array with one
	 * more dimension than the variable itself. */
	private boolean rankMismatch_;

	/** Length of the X dimension of this variable. */
	private int numXs_;
	/** Length of the Y dimension of this variable. */
	private int numYs_;
	
	/***************************************************************************
	 * Coordinate variables may not be found. */
	public NcArrayLonLatAuxiliary2D(NcVariable ncvar) throws NcException
	{
		// The order matters. setAxes finds lonVarDS_ and latVarDS_, initGridArrays reads them and
		// sets numXs_ and numYs_, and initGridBounds checks the bounds shapes against those
		// counts.
		super(ncvar);
		setAxes();
		measureAxes();
		initGridArrays();
		initGridBounds();
	}

	//// ****************************************************** setAxes()
	private final void setAxes()
	{
		VariableDS gridvars[] = NcArrayLonLatAuxiliary.getCoordinateVars(
			dataset_, ncvar_.getGrouping(), njvarDS_, 2);
		if (gridvars == null)
			throw new NcException(
				"Got null retrieving LON/LAT coordinate variable(s)");
		lonVarDS_ = gridvars[0];
		latVarDS_ = gridvars[1];

		/* Both variables should be 2-dimensional grid variables.
		 * All we need is to find out which dimensions of njvarDS
		 * are represented there. */
		if (lonVarDS_.getRank() == 2 && latVarDS_.getRank() == 2)
		{
			// Coordinate arrays are laid out [y][x], so dimension 1 is X and dimension 0 is Y.
			// Only the lon variable's dimensions are matched against the data variable.
			Dimension xdim = lonVarDS_.getDimension(1);
			Dimension ydim = lonVarDS_.getDimension(0);
			String xname = xdim.getShortName();
			String yname = ydim.getShortName();

			xDimNum_ = NcVarUtils.findDimensionIndex(njvarDS_, xdim);
			yDimNum_ = NcVarUtils.findDimensionIndex(njvarDS_, ydim);
			if (xDimNum_ < 0)
				throw new NcException("Could not find dimension " + xname);
			if (yDimNum_ < 0)
				throw new NcException("Could not find dimension " + yname);

			int xlength = xdim.getLength();
			int ylength = ydim.getLength();

			xAxis_ = new NcAxis(NcAxisType.GEOX, xname, xlength);
			yAxis_ = new NcAxis(NcAxisType.GEOY, yname, ylength);
		}
		else
			throw new NcException("Coordinate variable(s) are not 2D");
	}
	
	private final void initGridArrays()
	{
		if (lonVarDS_ == null)
			throw new NcException("Auxiliary grid has null lon var");
		if (latVarDS_ == null)
			throw new NcException("Auxiliary grid has null lat var");

		// Get Java arrays of coordinates for each axis
		try
		{
			lonArray_ = lonVarDS_.read();
			lonIndex_ = lonArray_.getIndex();

			// Does the read return an array of the correct rank?
			int vrank = lonVarDS_.getRank();
			int arank = lonArray_.getRank();
			int irank = lonIndex_.getRank();
			// rankMismatch_ is true only when the read array has exactly one extra dimension that
			// the Index also carries. It is judged from the lon array alone, and the lat array is
			// read with the same rule.
			if (vrank != arank)
				rankMismatch_ = (arank == vrank + 1 && arank == irank);
		}
		catch (Exception exc)
		{
			throw new NcException("Could not read lon axis array");
		}

		try
		{
			latArray_ = latVarDS_.read();
			latIndex_ = latArray_.getIndex();
		}
		catch (Exception exc)
		{
			throw new NcException("Could not read lat axis array");
		}
		
		// Default values to clamp indices to 2D grid of the variable
		int[] shape = lonArray_.getShape();
		// These counts bound lonLatAt and the neighbour clamps in estimateCellCornersFor.
		numYs_ = shape[rankMismatch_ ? 1 : 0];
		numXs_ = shape[rankMismatch_ ? 2 : 1];
	}

	/** If this grid has bounds, then set up the arrays etc needed to
	 * read it. Problems with the bounds are logged and the bounds ignored. */
	private final void initGridBounds()
	{
		String lonBoundsName = null;
		String latBoundsName = null;

		try {
			// Any exception here, including a missing attribute, leaves the name null, which means
			// the grid has no bounds.
			lonBoundsName = lonVarDS_.findAttribute("bounds").getStringValue();
		} catch (Exception e) {}

		try {
			latBoundsName = latVarDS_.findAttribute("bounds").getStringValue();
		} catch (Exception e) {}

		// Bounds is not required, but if you have one you must have the other
		if (lonBoundsName == null || latBoundsName == null)
			return;

		NcDataset dataset = this.getDataset();
		VariableDS lonBoundsVar = dataset.getNjVariable(lonBoundsName);
		VariableDS latBoundsVar = dataset.getNjVariable(latBoundsName);

		if (lonBoundsVar == null || latBoundsVar == null)
		{
			LOGGER.warn("Auxiliary coordinates have bounds names but no bounds vars");
			return;
		}

		if (lonBoundsVar.getRank() != 3)
		{
			LOGGER.warn("Lon bounds var does not have rank 3");
			return;
		}

		if (latBoundsVar.getRank() != 3)
		{
			LOGGER.warn("Lat bounds var does not have rank 3");
			return;
		}

		// Check dimension shapes, and go with whatever we find here
		int[] bShape = lonBoundsVar.getShape();
		// The corner dimension is either first, {4, Y, X}, or last, {Y, X, 4}. If both the first
		// and last lengths are 4, the first wins.
		if (bShape[0] == 4)
		{
			bdsCornerDimNum_ = 0;
			if ((bShape[1] != numYs_) || (bShape[2] != numXs_))
			{
				LOGGER.warn("Lon bounds var has wrong shape.");
				return;
			}
		}
		else if (bShape[2] == 4)
		{
			bdsCornerDimNum_ = 2;
			if ((bShape[0] != numYs_) || (bShape[1] != numXs_))
			{
				LOGGER.warn("Lon bounds var has wrong shape.");
				return;
			}
		}
		else
		{	// TODO need to support six-vertex polygons some day.
			LOGGER.warn("Lon bounds var definition does not seem to use four corners.");
			return;
		}

		bShape = latBoundsVar.getShape();
		// The lat bounds are assumed to use the same corner dimension as the lon bounds. Only
		// their Y and X lengths are checked.
		if (bdsCornerDimNum_ == 0)
		{
			if ((bShape[1] != numYs_) || (bShape[2] != numXs_))
			{
				LOGGER.warn("Lat bounds var has wrong shape.");
				return;
			}
		}
		else
		{
			if ((bShape[0] != numYs_) || (bShape[1] != numXs_))
			{
				LOGGER.warn("Lat bounds var has wrong shape.");
				return;
			}
		}
		try
		{
			lonBoundsArray_ = lonBoundsVar.read();
			lonBoundsIndex_ = lonBoundsArray_.getIndex();
		}
		catch (Exception exc)
		{
			LOGGER.warn("Could not read lon axis bounds array");
			return;
		}

		try
		{
			latBoundsArray_ = latBoundsVar.read();
			latBoundsIndex_ = latBoundsArray_.getIndex();		
		}
		catch (Exception exc)
		{
			LOGGER.warn("Could not read lat axis bounds array");
			return;
		}

		// This is set only after every check and both reads succeed. Any earlier return leaves
		// hasBounds_ false, so corners are estimated instead.
		hasBounds_ = true;
	}

	// ***************************************************** sliceChanged
	/** Notification that a new slice of data is being displayed */
	@Override
	public void setSliceIndex(int dimNum, int index)
	{
		super.setSliceIndex(dimNum, index);
	}
	// ****************************************************** sliceChanged

	/** Longitude at the given grid cell */
	@Override
	public double longitudeAt(int col, int row)
	{
		// With the extra leading dimension, only slice 0 is ever read.
		if (rankMismatch_)
			return lonArray_.getDouble(lonIndex_.set(0, row, col));
		else
			return lonArray_.getDouble(lonIndex_.set(row, col));
	}

	/** Latitude at the given grid cell, NaN if it is a bad latitude */
	@Override
	public double latitudeAt(int col, int row)
	{
		double lat;
		if (rankMismatch_)
			lat = latArray_.getDouble(latIndex_.set(0, row, col));
		else
			lat = latArray_.getDouble(latIndex_.set(row, col));

		// Callers see a bad latitude as NaN. That is how getEnclosingCell skips such cells.
		if (NcArrayLonLat.isBadLatitude(lat))
			return Double.NaN;
		return lat;
	}

	/** Give lon, lat at a grid cell */
	public PointLL lonLatAt(int col, int row)
	{
		// This is the only accessor here that range-checks col and row. longitudeAt and latitudeAt
		// do not.
		if (col < 0 || row < 0 || col >= numXs_ || row >= numYs_)
			return null;

		return new PointLL(
			longitudeAt(col, row),
			latitudeAt(col, row));
	}
	
	/** Returns true if two given points have cels that share a position!
	 * This is useful to include a timeseries if it is actually abutting a
	 * map box.
	
	 This code is hard to write because of: (1) polar data, and (2) wraparound. */
	@Override
	public boolean doCellsAbut(int col1, int row1, int col2, int row2)
	{
		double cx1[][] = getCellCornerLonLats(col1, row1);
		double cx2[][] = getCellCornerLonLats(col2, row2);
		
		if (cx1 == null || cx2 == null)
			return false;
		
		double lon11 = cx1[0][0];
		double lon12 = cx1[1][0];
		double lon13 = cx1[2][0];
		double lon14 = cx1[3][0];
		double lon21 = cx2[0][0];
		double lon22 = cx2[1][0];
		double lon23 = cx2[2][0];
		double lon24 = cx2[3][0];

		// Gracefully handle wraparound discontinuities
		if (lon21 - 90 > lon11)
		{
			lon21 -= 360;	// go < -180
			lon22 -= 360;	// go < -180
			lon23 -= 360;	// go < -180
			lon24 -= 360;	// go < -180
		}
		else if (lon11 - 90 > lon21)
		{
			lon21 += 360;    //go > 180
			lon22 += 360;    //go > 180
			lon23 += 360;    //go > 180
			lon24 += 360;    //go > 180
		}
		// Check again!
		if (Math.abs(lon11 - lon21) > 30)
			return false;

		double lat11 = cx1[0][1];
		double lat12 = cx1[1][1];
		double lat13 = cx1[2][1];
		double lat14 = cx1[3][1];
		double lat21 = cx2[0][1];
		double lat22 = cx2[1][1];
		double lat23 = cx2[2][1];
		double lat24 = cx2[3][1];
		
		// A good tolerance for lon and lat is 0.1% of the average cell diameter
		// Estimate the average diameter of a cell quadrilateral: it's a fair estimate
		double eps = 1e-3;
		// eps is 0.1% of how far corner 1 lies from the mean of the four corners. For corner lons
		// 0, 1, 1, 0 the mean is 0.5, the offset is 0.5 and eps is 5e-4.
		eps *= Math.max(Math.abs(lon11 - .25 * (lon11+lon12+lon13+lon14)),
						Math.abs(lat11 - .25 * (lat11+lat12+lat13+lat14)));	

		// Each test matches one edge of cell 1 against the facing edge of cell 2, given as corner
		// pairs (1-4 with 2-3, 1-2 with 4-3, 3-4 with 2-1, 2-3 with 1-4). This only matches when
		// both cells list their corners in the same order.
		if (dequals(lon11, lon22, eps) && dequals(lat11, lat22, eps) &&
			dequals(lon14, lon23, eps) && dequals(lat14, lat23, eps))
			return true;
		
		if (dequals(lon11, lon24, eps) && dequals(lat11, lat24, eps) &&
			dequals(lon12, lon23, eps) && dequals(lat12, lat23, eps))
			return true;

		if (dequals(lon13, lon22, eps) && dequals(lat13, lat22, eps) &&
			dequals(lon14, lon21, eps) && dequals(lat14, lat21, eps))
			return true;

		if (dequals(lon13, lon24, eps) && dequals(lat13, lat24, eps) &&
			dequals(lon12, lon21, eps) && dequals(lat12, lat21, eps))
			return true;
					
		return false;
	}

	/** Returns true if the two cells have ANY corners that share any position
	 * at all */
	@Override
	public boolean doCellsShareCorner(int col1, int row1, int col2, int row2)
	{
		double[][] b1 = getCellCornerLonLats(col1, row1);
		double[][] b2 = getCellCornerLonLats(col2, row2);

		if (b1 == null || b2 == null)
			return false;

		// Take 25% of maximum distance between corners in lon or lat
		double tolerance = .25 * MathUtils.max(
			Math.abs(b1[0][0] - b1[2][0]),
			Math.abs(b1[0][1] - b1[2][1]),
			Math.abs(b1[1][0] - b1[2][0]),
			Math.abs(b1[1][1] - b1[2][1]));
		
		// See if any corner of b1 overlaps with a corner of b2
		for (int i = 0; i < 4; ++i)
			for (int j = 0; j < 4; ++j)
			{
				double absDiff = Math.abs(b1[i][0] - b2[j][0]);	// lon difference, also across the dateline
				// A difference near 360 matches corners on opposite sides of the dateline. For
				// example, 179.9 against -180 gives 359.9, which is within 0.1 of 360.
				if (absDiff < tolerance || Math.abs(absDiff - 360) < tolerance)
					if (Math.abs(b1[i][1] - b2[j][1]) < tolerance)
						return true;
			}
		
		return false;
	}

	@Override
	public double[][] getCellCornerLonLats(int col, int row)
	{
		if (hasBounds_)
			return getCellCornersFromBounds(col, row);

		// If bounds missing, get corners from 3x3 array
		return estimateCellCornersFor(col, row);
	}


	/** Gets actual cell corner coords from bounds arrays.
	 * Should only be used if hasBounds_ == true! */
	private double[][] getCellCornersFromBounds(int col, int row)
	{
		double lon0 = this.longitudeAt(col, row);
		double lat0 = this.latitudeAt(col, row);

		// To prevent crashes, screen out all lons corresponding to missing values.
		if (NcArrayLonLat.isBadLonLat(lon0, lat0))
			return null;
		
		// Clean up lons with as much reasonability as possible
		if (lon0 > 180)
			lon0 -= 360;
		if (lon0 < -180)
			lon0 += 360;


		double lon1 = cornerLonAt(col, row, 0);
		double lon2 = cornerLonAt(col, row, 1);
		double lon3 = cornerLonAt(col, row, 2);
		double lon4 = cornerLonAt(col, row, 3);


		// Each corner is brought within 45 degrees of the centre. For example, with lon0 = 179 a
		// corner at -179.5 gives 179 - (-179.5) = 358.5 > 45, so it becomes 180.5. The add pass
		// runs before the subtract pass.
		if (lon0 - lon1 > 45) lon1 += 360;
		if (lon0 - lon2 > 45) lon2 += 360;
		if (lon0 - lon3 > 45) lon3 += 360;
		if (lon0 - lon4 > 45) lon4 += 360;

		if (lon1 - lon0 > 45) lon1 -= 360;
		if (lon2 - lon0 > 45) lon2 -= 360;
		if (lon3 - lon0 > 45) lon3 -= 360;
		if (lon4 - lon0 > 45) lon4 -= 360;

		double lat1 = cornerLatAt(col, row, 0);
		double lat2 = cornerLatAt(col, row, 1);
		double lat3 = cornerLatAt(col, row, 2);
		double lat4 = cornerLatAt(col, row, 3);

		// A NaN corner latitude falls back to the centre latitude. A NaN corner longitude is
		// passed through unchanged.
		if (Double.isNaN(lat1)) lat1 = lat0;
		if (Double.isNaN(lat2)) lat2 = lat0;
		if (Double.isNaN(lat3)) lat3 = lat0;
		if (Double.isNaN(lat4)) lat4 = lat0;

		return new double[][] {
			{lon1, lat1},
			{lon2, lat2},
			{lon3, lat3},
			{lon4, lat4}
		};
	}

	private double cornerLonAt(int col, int row, int corner)
	{
		if (bdsCornerDimNum_ == 0)
			return lonBoundsArray_.getDouble(
				lonBoundsIndex_.set(corner, row, col));
		else if (bdsCornerDimNum_ == 2)
			return lonBoundsArray_.getDouble(
				lonBoundsIndex_.set(row, col, corner));

		// This is reached only when bdsCornerDimNum_ is neither 0 nor 2. That cannot happen while
		// hasBounds_ is true.
		throw new NcException("cornerLonAt failed");
	}

	private double cornerLatAt(int col, int row, int corner)
	{
		if (bdsCornerDimNum_ == 0)
			return latBoundsArray_.getDouble(
				latBoundsIndex_.set(corner, row, col));
		else if (bdsCornerDimNum_ == 2)
			return latBoundsArray_.getDouble(
				latBoundsIndex_.set(row, col, corner));

		throw new NcException("cornerLatAt failed");
	}

	/** Estimates cell corner coordinates when actual cell corners missing,
	 * using 3x3 quad around the given point. */
	private double[][] estimateCellCornersFor(
		int col, int row)
	{
		int i = col;
		int j = row;
		
		// Cell center
		double lon00 = longitudeAt(i, j);
		double lat00 = latitudeAt(i, j);
		
		if (NcArrayLonLat.isBadLonLat(lon00, lat00))
			return null;
		
		// Clean up lons with as much reasonability as possible
		if (lon00 > 180)
			lon00 -= 360;
		if (lon00 < -180)
			lon00 += 360;
		
		// Estimate cell corner grid using 3x3 quad around (i,j)
		int im1 = Math.max(i-1, 0);			// peel back the layers
		int ip1 = Math.min(i+1, numXs_-1);
		int jm1 = Math.max(j-1, 0);
		int jp1 = Math.min(j+1, numYs_-1);

		// Possibly bogus values of lon and lat on 3x3 quad
		double lonMM = longitudeAt(im1,jm1);
		double lon0M = longitudeAt(i,jm1);
		double lonPM = longitudeAt(ip1,jm1);
		double lonP0 = longitudeAt(ip1,j);
		double lonPP = longitudeAt(ip1,jp1);
		double lon0P = longitudeAt(i,jp1);
		double lonMP = longitudeAt(im1,jp1);
		double lonM0 = longitudeAt(im1,j);
		double latMM = latitudeAt(im1,jm1);
		double lat0M = latitudeAt(i,jm1);
		double latPM = latitudeAt(ip1,jm1);
		double latP0 = latitudeAt(ip1,j);
		double latPP = latitudeAt(ip1,jp1);
		double lat0P = latitudeAt(i,jp1);
		double latMP = latitudeAt(im1,jp1);
		double latM0 = latitudeAt(im1,j);
		
		// If some of 3x3 quad are missing values, replace with (lon00, lat00)
		// PROBLEM: We make quad degenerate, messing up calculations!
		// lon00 and lat00 are legit.  If others are missing, extrapolate them.
		if (NcArrayLonLat.isBadLonLat(lonM0, latM0))
			{ lonM0 = lon00; latM0 = lat00; }
		if (NcArrayLonLat.isBadLonLat(lonMM, latMM))
			{ lonMM = lon00; latMM = lat00; }
		if (NcArrayLonLat.isBadLonLat(lon0M, lat0M))
			{ lon0M = lon00; lat0M = lat00; }
		
		if (NcArrayLonLat.isBadLonLat(lonPM, latPM))
			{ lonPM = lon00; latPM = lat00; }
		if (NcArrayLonLat.isBadLonLat(lonP0, latP0))
			{ lonP0 = lon00; latP0 = lat00; }
		if (NcArrayLonLat.isBadLonLat(lonPP, latPP))
			{ lonPP = lon00; latPP = lat00; }
		
		if (NcArrayLonLat.isBadLonLat(lon0P, lat0P))
			{ lon0P = lon00; lat0P = lat00; }
		if (NcArrayLonLat.isBadLonLat(lonMP, latMP))
			{ lonMP = lon00; latMP = lat00; }


		// ------- Clean up discontinuity of longitude around +- 180
		// See if lon00 is way out of range of neighbors' Lons
		if (lon00 - lonMM > 45) lonMM += 360;
		if (lon00 - lon0M > 45) lon0M += 360;
		if (lon00 - lonPM > 45) lonPM += 360;
		if (lon00 - lonP0 > 45) lonP0 += 360;
		if (lon00 - lonPP > 45) lonPP += 360;
		if (lon00 - lon0P > 45) lon0P += 360;
		if (lon00 - lonMP > 45) lonMP += 360;
		if (lon00 - lonM0 > 45) lonM0 += 360;

		if (lonMM - lon00 > 45) lonMM -= 360;
		if (lon0M - lon00 > 45) lon0M -= 360;
		if (lonPM - lon00 > 45) lonPM -= 360;
		if (lonP0 - lon00 > 45) lonP0 -= 360;
		if (lonPP - lon00 > 45) lonPP -= 360;
		if (lon0P - lon00 > 45) lon0P -= 360;
		if (lonMP - lon00 > 45) lonMP -= 360;
		if (lonM0 - lon00 > 45) lonM0 -= 360;


		// Extrapolate/interpolate edge points if missing
		// Try extrapolating and/or reflecting points around edges and corners.
		if (lonM0 == lon00 && latM0 == lat00)	// missing -- Linear extrapolate
		{
			lonMM = lon0M - (lonPM - lon0M);
			latMM = lat0M - (latPM - lat0M);
			lonM0 = lon00 - (lonP0 - lon00);
			latM0 = lat00 - (latP0 - lat00);
			lonMP = lon0P - (lonPP - lon0P);
			latMP = lat0P - (latPP - lat0P);
		}
		else if (lonP0 == lon00 && latP0 == lat00)	// missing
		{
			lonPM = lon0M + (lon0M - lonMM);
			latPM = lat0M + (lat0M - latMM);
			lonP0 = lon00 + (lon00 - lonM0);
			latP0 = lat00 + (lat00 - latM0);
			lonPP = lon0P + (lon0P - lonMP);
			latPP = lat0P + (lat0P - latMP);
		}

		// The Y pass runs after the X pass and reads the corner neighbours the X pass may have
		// rebuilt. At a grid corner, lonMM and the others come from both passes, so the two passes
		// must not be swapped.
		if (lon0M == lon00 && lat0M == lat00)	// missing
		{
			lonMM = lonM0 - (lonMP - lonM0);
			latMM = latM0 - (latMP - latM0);
			lon0M = lon00 - (lon0P - lon00);
			lat0M = lat00 - (lat0P - lat00);
			lonPM = lonP0 - (lonPP - lonP0);
			latPM = latP0 - (latPP - latP0);
		}
		else if (lon0P == lon00 && lat0P == lat00)	// missing
		{
			lonMP = lonM0 + (lonM0 - lonMM);
			latMP = latM0 + (latM0 - latMM);
			lon0P = lon00 + (lon00 - lon0M);
			lat0P = lat00 + (lat00 - lat0M);
			lonPP = lonP0 + (lonP0 - lonPM);
			latPP = latP0 + (latP0 - latPM);
		}


		// Here we specify each corner in counter-clockwise order
		// (Theoretically, the corners can be given in either CCW or CW order!)
		// Four cell corners: average the center with its neighbours around each corner.
		double[] cMM = aveFourLL(lon00, lat00, lon0M, lat0M, lonMM, latMM, lonM0, latM0);
		double[] cPM = aveFourLL(lon00, lat00, lon0M, lat0M, lonPM, latPM, lonP0, latP0);
		double[] cPP = aveFourLL(lon00, lat00, lon0P, lat0P, lonPP, latPP, lonP0, latP0);
		double[] cMP = aveFourLL(lon00, lat00, lon0P, lat0P, lonMP, latMP, lonM0, latM0);

		return new double[][] { cMM, cPM, cPP, cMP };
	}

	/** For a given longitude and latitude, return the col, rol indices */
	@Override
	public int[] getEnclosingCell(double lon, double lat)
	{
		// SLOW, TODO: Eventually write code to use grid ordering to iteratively
		//   zero in on enclosing quadrilateral.

		// Get dot product of point [lon, lat] with each center of grid.
		// We can only handle diameters < 180 deg
		
		double mindist = Double.POSITIVE_INFINITY;
		double cosLat = Math.cos(Math.PI/180. * lat);
		double sinLat = Math.sin(Math.PI/180. * lat);

		int col = -1;
		int row = -1;
						
		// Look for [col, row] pair that gives minimum distance
		for (int i = 0; i < numXs_; ++i)
		 for (int j = 0; j < numYs_; ++j)
		 {
			double lon1, lat1;
			try {
				lon1 = longitudeAt(i, j);
				lat1 = latitudeAt(i, j);
			} catch(Exception exc) {	// Index out of range
				continue;
			}
			if (Double.isNaN(lon1) || Double.isNaN(lat1)) continue;

			double dlon = lon1 - lon;
			double cosLat1 = Math.cos(Math.PI/180. * lat1);
			double sinLat1 = Math.sin(Math.PI/180. * lat1);

			// cos of the angle between the two points:
			double cosAngle = cosLat * cosLat1 * Math.cos(Math.PI/180. * dlon)
				+ sinLat * sinLat1;
			
			// The angle is in radians. Rounding can push cosAngle just past 1, and acos then gives
			// NaN, which never compares below mindist, so that cell is skipped.
			double angle = Math.acos(cosAngle);
			// Only an exact match returns early. Otherwise every cell is scanned.
			if (angle == 0) return new int[] {i, j};
			
			if (angle < mindist)
			{
				mindist = angle;
				col = i;
				row = j;
			}
		}
		
		// col stays -1 when the grid is empty or every centre is NaN.
		if (col < 0)	// Should not happen unless we give lousy parameters.
			return null;
		
		// Verify that the point is really in this quad, or else in one beside it
		return getEnclosingCellNear(lon, lat, col, row);
	}

	// ************************************************************* getGridder
	@Override
	public NcGridder getGridder()
		{ return new NcGridderLonLatAuxiliary(); }
	// ************************************************************* getGridder
	
	// ******************************************************* describeCell()
	@Override
	public void describeCell(
		StringBuilder sb, PrintfFormat valFormat, int ... index)
	{
		Objects.requireNonNull(index, "Cell index cannot be null.");
		
		// index must hold at least col and row. Both are shown 1-based.
		int col = index[0];
		int row = index[1];
		if (col < 0 || row < 0)
			{ sb.append("Pt apparently outside data bounds"); return; }
		
		PointLL ll = lonLatAt(col, row);
		if (ll == null)
			{ sb.append("Pt apparently outside data bounds"); return; }
		double lon = ll.getLon();
		double lat = ll.getLat();
	
		double gv = valueAt(col, row);
		sb.append("Cell [").append(col+1).append(',').append(row+1).append(']')
			.append(" at [")
			.append(NcStringUtils.formatLongitude(lon)).append(' ')
			.append(NcStringUtils.formatLatitude(lat))
			.append(']')
			.append(", value = ").append(valFormat.sprintf(gv));
		
		// No units are appended when the value is NaN.
		if (Double.isNaN(gv)) return;

		String unitsStr = getUnitsString();
		// The units string "1" marks a dimensionless quantity and is left out.
		if (unitsStr != null && !unitsStr.isEmpty() && !unitsStr.equals("1"))
			sb.append(' ').append(unitsStr);
	}
	// ******************************************************* describeCell()
	
	// ********************************************************************
	// ********** Statics

	/** Can we read this variable as if it were on a projected grid,
	 * which contains lon and lat coordinates? */
	public static boolean canGridVariable(NcVariable ncvar)
	{
		NcDataset ncd = ncvar.getDataset();
		NcDataGrouping ncg = ncvar.getGrouping();
		VariableDS varDS = (VariableDS)ncvar.getObject();
		
		return canGridVariable(ncd, ncg, varDS);
	}
	
	/** Can we read this variable as if it were on a projected grid,
	 * which contains lon and lat coordinates?
	 * @param ncg  the data grouping to which this var should belong
	 * (yes, we could pass in the var and extract this, but it makes for
	 * less redundancy). */
	public static boolean canGridVariable(
		NcDataset ncd, NcDataGrouping ncg, VariableDS varDS)
	{
		VariableDS gridvars[] = NcArrayLonLatAuxiliary.getCoordinateVars(
			ncd, ncg, varDS, 2);
		// A true result only means the coordinate variables were found. The constructor also
		// requires them to be 2D with dimensions shared by the variable.
		return gridvars != null;
	}

}
