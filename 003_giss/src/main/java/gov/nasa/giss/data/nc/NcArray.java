package gov.nasa.giss.data.nc;

import gov.nasa.giss.data.nc.array.NcArrayUtils;
import gov.nasa.giss.data.nc.gridder.NcGridder;
import gov.nasa.giss.text.PrintfFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.Attribute;
import ucar.nc2.dataset.VariableDS;

/**
 * The values of a variable as seen by a plot: a slice along some of the
 * variable's dimensions, taken at the current indices (sIndex_) of the
 * others, the free dimensions.
 * <p>
 * Subclasses read their slice lazily when needsSlice_ is set, and find the
 * extrema of the current slice when needsExtrema_ is set. Values are read
 * through the enhanced VariableDS, so scale/offset are applied and missing
 * values of floating point data come back as NaN.
 */
public abstract class NcArray {

	protected NcVariable ncvar_;
	protected NcDataset dataset_;
	protected VariableDS njvarDS_;
	protected int rank_;
	protected int[] shape_;

	/** One slot per dimension of the variable; null for the dimensions the slice spans. */
	protected NcDimension[] dimensions_;

	/** Current index along each dimension; the entries of spanned dimensions are unused. */
	protected int[] sIndex_;
	protected boolean needsSlice_ = true;
	protected Array slice_;
	protected Index sliceIdx_;

	protected boolean hasScaleOffset_;
	protected boolean isUnsigned_;

	protected double minimum_ = Double.NaN;
	protected double maximum_ = Double.NaN;
	protected boolean needsExtrema_ = true;

	public NcArray(NcVariable ncvar) throws NcException {
		Objects.requireNonNull(ncvar, "Null variable argument.");
		ncvar_ = ncvar;
		dataset_ = ncvar.getDataset();
		njvarDS_ = (VariableDS)ncvar.getObject();
		rank_ = njvarDS_.getRank();
		shape_ = njvarDS_.getShape();
		sIndex_ = new int[rank_];
		hasScaleOffset_ = njvarDS_.hasScaleOffset();
		isUnsigned_ = njvarDS_.isUnsigned();
	}

	/**
	 * Fills dimensions_ with the variable's dimensions, leaving null the
	 * slots of the dimensions the slice spans. Called on first need, after
	 * the subclass is fully set up.
	 */
	protected void createFreeDimensions() {
		dimensions_ = new NcDimension[rank_];
		for (int i = 0; i < rank_; ++i) {
			dimensions_[i] = isSpanned(i) ? null : ncvar_.getDimension(i);
		}
	}

	/** True if the slice spans the whole of the given dimension; subclasses say which. */
	protected boolean isSpanned(int dimNum) {
		return false;
	}

	/** Reads the slice: the spanned dimensions whole, the others at sIndex_. */
	protected synchronized void readSlice() throws NcException {
		int[] sOrigin = sIndex_.clone();
		int[] sShape = shape_.clone();
		for (int i = 0; i < rank_; ++i) {
			if (isSpanned(i)) {
				sOrigin[i] = 0;
			} else {
				sShape[i] = 1;
			}
		}
		try {
			slice_ = njvarDS_.read(sOrigin, sShape);
			sliceIdx_ = slice_.getIndex();
			needsSlice_ = false;
		} catch (Exception exc) {
			throw new NcException("Do Slice - " + exc.toString());
		}
	}

	/**
	 * Finds minimum_ and maximum_ of the current slice and clears needsExtrema_:
	 * the range the variable declares, else the extrema of the valid values.
	 */
	protected void findExtrema() {
		double[] range = getActualRange();
		if (range != null) {
			minimum_ = range[0];
			maximum_ = range[1];
			needsExtrema_ = false;
			return;
		}
		if (needsSlice_) {
			readSlice();
		}
		minimum_ = Double.POSITIVE_INFINITY;
		maximum_ = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < slice_.getSize(); ++i) {
			sliceIdx_.setCurrentCounter(i);
			double value = NcArrayUtils.getDoubleFromSlice(slice_, sliceIdx_, hasScaleOffset_, isUnsigned_);
			if (isMissingOrInvalid(value)) {
				continue;
			}
			minimum_ = Math.min(minimum_, value);
			maximum_ = Math.max(maximum_, value);
		}
		if (Double.isInfinite(minimum_)) {
			minimum_ = maximum_ = Double.NaN;
		}
		needsExtrema_ = false;
	}

	/** Returns the gridder that puts this array onto a regular lon-lat grid. */
	public abstract NcGridder getGridder();

	/**
	 * Appends to sb a description of the value at the given cell, as found
	 * by getEnclosingCell of a lon-lat array.
	 */
	public abstract void describeCell(StringBuilder sb, PrintfFormat valFormat, int... index);

	/** Returns the dimensions along which a slice can be chosen. */
	public List<NcDimension> getFreeDimensions() {
		if (dimensions_ == null) {
			createFreeDimensions();
		}
		List<NcDimension> list = new ArrayList<>();
		for (NcDimension d : dimensions_) {
			if (d != null) {
				list.add(d);
			}
		}
		return list;
	}

	/** Returns the position of a free dimension in the variable, or -1. */
	public int getDimensionId(NcDimension ncdim) {
		if (dimensions_ == null) {
			createFreeDimensions();
		}
		for (int i = 0; i < rank_; ++i) {
			if (ncdim.equals(dimensions_[i])) {
				return i;
			}
		}
		return -1;
	}

	/** Selects the slice at the given index along a free dimension. */
	public void setSliceIndex(int dimNum, int index) {
		sIndex_[dimNum] = index;
		needsSlice_ = true;
		needsExtrema_ = true;
	}

	/** Returns the smallest valid value of the current slice, NaN if none. */
	public double getMinimum() {
		if (needsExtrema_) {
			findExtrema();
		}
		return minimum_;
	}

	/** Returns the largest valid value of the current slice, NaN if none. */
	public double getMaximum() {
		if (needsExtrema_) {
			findExtrema();
		}
		return maximum_;
	}

	/**
	 * Returns the range the variable declares in its actual_range or, failing
	 * that, valid_range attribute; null if it declares none.
	 */
	public double[] getActualRange() {
		for (String name : new String[] {"actual_range", "valid_range"}) {
			Attribute a = njvarDS_.findAttribute(name);
			if (a != null && !a.isString() && a.getLength() == 2) {
				return new double[] {
					a.getNumericValue(0).doubleValue(),
					a.getNumericValue(1).doubleValue()};
			}
		}
		return null;
	}

	/** True for NaN or a missing, fill or invalid value of the variable. */
	public boolean isMissingOrInvalid(double value) {
		if (isUnsigned_ && !hasScaleOffset_) {
			// 4.5.5 reads unsigned values unsigned but keeps their missing and fill values signed.
			int shift = 64 - 8 * njvarDS_.getElementSize();
			long signed = ((long)value << shift) >> shift;
			if (njvarDS_.isMissingValue(signed) || njvarDS_.isFillValue(signed)) {
				return true;
			}
		}
		return Double.isNaN(value) || njvarDS_.isMissing(value);
	}

	/** Returns the position of the named dimension in the variable, or -1. */
	public int findDimensionIndex(String name) {
		return njvarDS_.findDimensionIndex(name);
	}

	public NcDataset getDataset() {
		return dataset_;
	}

	public String getShortName() {
		return njvarDS_.getShortName();
	}

	public String getUnitsString() {
		return NcVarUtils.getUnitsString(njvarDS_);
	}

	/** True if a and b differ by no more than eps. */
	protected boolean dequals(double a, double b, double eps) {
		return Math.abs(a - b) <= eps;
	}

	/**
	 * Returns {lon, lat}, the mean of four points given as lon, lat pairs,
	 * leaving out points with a NaN coordinate; the first point if all are NaN.
	 * The longitudes must already be on the same side of the dateline.
	 */
	protected double[] aveFourLL(
		double lon1, double lat1,
		double lon2, double lat2,
		double lon3, double lat3,
		double lon4, double lat4)
	{
		double[] lons = {lon1, lon2, lon3, lon4};
		double[] lats = {lat1, lat2, lat3, lat4};
		double lonSum = 0;
		double latSum = 0;
		int n = 0;
		for (int i = 0; i < 4; ++i) {
			if (Double.isNaN(lons[i]) || Double.isNaN(lats[i])) {
				continue;
			}
			lonSum += lons[i];
			latSum += lats[i];
			++n;
		}
		if (n == 0) {
			return new double[] {lon1, lat1};
		}
		return new double[] {lonSum / n, latSum / n};
	}
}
