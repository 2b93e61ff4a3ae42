package gov.nasa.giss.panoply.data;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.array.NcArrayDiscreteTrajectory;
import gov.nasa.giss.data.nc.gridder.NcGridderFeatureTypeTrajectory;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.panoply.util.PanAxisMethod;
import gov.nasa.giss.panoply.util.PanCombinationType;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.units.Converter;

/**
 * PAN Data class for LonLat trajectory data.
 * 
 *
 */
public class PanDataLonLatTrajectory extends PanData
{
	
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	protected PanAxisMethod axisMethod_ = PanAxisMethod.SCALAR;
	protected double bound1_;
	protected double bound2_;
	
	/**
	 * outputCoords_[n] holds the <em>n</em>th trajectory's coordinates as interleaved
	 * lon-lat pairs:
	 * <pre> outputCoords_[n] = {lon0, lat0, lon1, lat1, ...}
	 * </pre>
	 */
	protected double outputCoords_[][] = new double[2][];	// interleaved lon-lat coordinates for each trajectory 
	
	/**
	 * Create a <code>PanDataLonLatTrajectory</code> object given an NcArray.
	 *
	 * @param nca NcArray to wrap
	 */
	public PanDataLonLatTrajectory(NcArray nca)
	{
		super(nca);
		// The span runs from the lower bound of the first axis cell to the upper bound of the
		// last, and the trajectory gridder is clipped to it. An axis of length zero would index -1
		// and throw here.
		NcAxis xAxis = ((NcArrayDiscreteTrajectory)nca).getAxis();
		double bounds[][] = xAxis.getBounds();
		bound1_ = bounds[0][0];
		bound2_ = bounds[xAxis.getLength()-1][1];
	}
	
	@Override
	protected boolean validateArrayType(NcArray nca) {
		// A wrong array type throws instead of returning false, so construction fails right away.
		if (!(nca instanceof NcArrayDiscreteTrajectory))
			throw new IllegalArgumentException("NcArray is not NcArrayDiscreteTrajectory.");
		return true;
	}
	
	@Override
	protected void prepareGrid() {}
	
	@Override
	protected synchronized void regrid() {
		// gridding_ stops a nested call on the same thread (for example through trajectoryLength)
		// from starting a second regrid. synchronized already keeps other threads out.
		if (!needsGridding_) return;
		if (gridding_) return;
		gridding_ = true;
		prepareGrid();
		double ptvals[][] = null;
		double ptvalsB[][] = null;
		
		// Only COMPARE fills the second slot. Any other combination leaves ptvals null, so both
		// outputs end up null.
		if(combination_ == PanCombinationType.A1_ONLY) {
			ptvals = getTrajectoryVals(ncArrays_[0]);
			convertValues(ptvals, ncaUnitConverters_[0]);
		}
		else if(combination_ == PanCombinationType.A2_ONLY) {
			ptvals = getTrajectoryVals(ncArrays_[1]);
			convertValues(ptvals, ncaUnitConverters_[1]);
		}
		else if(combination_ == PanCombinationType.COMPARE) {
			ptvals = getTrajectoryVals(ncArrays_[0]);
			ptvalsB = getTrajectoryVals(ncArrays_[1]);
			convertValues(ptvals, ncaUnitConverters_[0]);
			convertValues(ptvalsB, ncaUnitConverters_[1]);
		}
		if (ptvals == null) {
			LOGGER.warn("Got null array for trajectory data.");
			ptvals = null;
		}
		// A null ptvals gives null values and coordinates, which the accessors report as length 0,
		// NaN or null.
		outputVals_[0] = getValArray(ptvals);
		outputCoords_[0] = getLLArray(ptvals);
		if(ptvalsB != null) {
			outputVals_[1] = getValArray(ptvalsB);
			outputCoords_[1] = getLLArray(ptvalsB);
		}
		else {
			outputVals_[1] = null;
			outputCoords_[1] = null;
		}
		// Extrema are cleared and flagged so they are recomputed from the newly gridded values.
		dataMin_ = Double.NaN;
		dataMax_ = Double.NaN;
		
		needsGridding_ = false;
		needsExtrema_ = true;
		gridding_ = false;
	}
	
	private double[][] getTrajectoryVals(NcArray nca) {
		NcGridderFeatureTypeTrajectory gridder = (NcGridderFeatureTypeTrajectory) nca.getGridder();
		gridder.setBounds(bound1_, bound2_);
		return gridder.regridAsIs(nca);
	}
	
	protected void convertValues(double ptvals[][], Converter converter) {
		if (ptvals == null) {
			LOGGER.debug("ptvals is null");
			return;
		}
		if (converter == null) return;
		int isize = ptvals.length;
		for (int i=0; i<isize; i++) {
			// Only column 2 (the value) is converted; lon and lat are left as they are. NaN
			// entries are left unconverted.
			if (Double.isNaN(ptvals[i][2])) continue;
			ptvals[i][2] = converter.convert(ptvals[i][2]);
		}
	}
	
	/**
	 * Copy values from the trajectory 2D array [lon, lat, value] into a 1D
	 * value array.
	 */
	private double[] getValArray(double tdata[][]) {
		
		if (tdata == null) {
			LOGGER.warn("Cannot work with null trajectory data");
			return null;
		}
		
		// Each row of tdata is {lon, lat, value}.
		double target[] = new double[tdata.length];
		for(int i=0;i<tdata.length;++i)
			target[i] = tdata[i][2];
		return target;
	}
	
	/**
	 * Copy coordinates from the trajectory 2D array [lon, lat, value] into a 1D
	 * interleaved lon-lat coordinate array.
	 */
	private double[] getLLArray(double tdata[][]) {
		
		if (tdata == null) {
			LOGGER.warn("Cannot work with null trajectory data");
			return null;
		}
		
		// Two slots per point. For example, 3 points give 6 doubles, and point i sits at indices
		// 2i and 2i+1.
		double target[] = new double[2*(tdata.length)];
		for(int i=0;i<tdata.length;++i) {
			target[i*2] = tdata[i][0];
			target[(i*2)+1] = tdata[i][1];
		}
		return target;
	}
	
	
	
	
	public int trajectoryLength(int trajNum) {
		// Pending data is regridded first, and a null slot returns 0. An empty array triggers a
		// regrid and is then checked again.
		if(needsGridding_) regrid();
		if (outputVals_[trajNum] == null) return 0;
		if (outputVals_[trajNum].length == 0) this.regrid();
		if (outputVals_[trajNum] == null) return 0;
		return outputVals_[trajNum].length;
	}

	public double valueAt (int trajNum, int index) {
		if(needsGridding_) regrid();
		if (outputVals_[trajNum] == null) return Double.NaN;
		double result = outputVals_[trajNum][index];
		if(scalingExponent_ != 0)
			result = result/scalingFactor_;
		return result;
	}
	
	/**
	 * Return the lon-lat coordinate for a point specified by the trajectory number (0/1)
	 * and index.
	 */
	public PointLL lonLatAt (int trajNum, int idx) {
		if(needsGridding_) regrid();
		if (outputCoords_[trajNum] == null) return null;
		// idx must be below trajectoryLength(trajNum), or the array access throws.
		return new PointLL(outputCoords_[trajNum][(idx*2)], outputCoords_[trajNum][(idx*2)+1]);
	}
	
	/**
	 * Return the array of all grid point coordinates for the specified trajectory number (0/1).
	 */
	public PointLL[] getLonLatArray(int trajNum) {
		if(needsGridding_) regrid();
		if (outputCoords_[trajNum] == null) return null;
		PointLL ret[];
		int icount = (outputCoords_[trajNum].length)/2;
		ret = new PointLL[icount];
		for (int i=0; i<icount; i++) {
			double lon = outputCoords_[trajNum][(i*2)];
			double lat = outputCoords_[trajNum][(i*2)+1];
			// A point with a NaN lon or lat becomes a null entry, so callers must skip nulls.
			if (Double.isNaN(lon) || Double.isNaN(lat)) ret[i] = null;
			else ret[i] = new PointLL(lon,lat);
		}
		return ret;
	}
	
	public void describeDataAtAxisPt(StringBuilder sb, double axval) {
		if(needsGridding_) regrid();
		Objects.requireNonNull(sb, "StringBuilder cannot be null.");
	}
}
