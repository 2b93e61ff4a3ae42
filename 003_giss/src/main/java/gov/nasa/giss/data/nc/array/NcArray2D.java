package gov.nasa.giss.data.nc.array;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcVariable;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An array whose slice spans two dimensions of the variable, the x
 * (column) and y (row) dimensions, at the current indices of the others.
 * <p>
 * A subclass sets xDimNum_, yDimNum_, xAxis_ and yAxis_ and then calls
 * measureAxes.
 */
public abstract class NcArray2D extends NcArray {
	private static final Logger LOGGER = LoggerFactory
		.getLogger(MethodHandles.lookup().lookupClass());

	/** Position of the x (column) dimension in the variable. */
	protected int xDimNum_ = -1;
	/** Position of the y (row) dimension in the variable. */
	protected int yDimNum_ = -1;

	protected NcAxis xAxis_;
	protected NcAxis yAxis_;

	private int numCols_;
	private int numRows_;

	public NcArray2D(NcVariable ncvar) throws NcException {
		super(ncvar);
	}

	/** Takes the column and row counts from the axes. */
	protected void measureAxes() {
		numCols_ = xAxis_.getLength();
		numRows_ = yAxis_.getLength();
	}

	public NcAxis getXAxis() {
		return xAxis_;
	}

	public NcAxis getYAxis() {
		return yAxis_;
	}

	public int getColumnCount() {
		return numCols_;
	}

	public int getRowCount() {
		return numRows_;
	}

	/** The x and y dimensions are not free. */
	@Override
	protected void createFreeDimensions() {
		dimensions_ = new NcDimension[rank_];
		for (int i = 0; i < rank_; ++i) {
			if (i == xDimNum_ || i == yDimNum_) {
				dimensions_[i] = null;
			} else {
				dimensions_[i] = ncvar_.getDimension(i);
			}
		}
	}

	/** Returns the value at a column and row of the current slice. */
	public double valueAt(int col, int row) {
		if (col < 0 || col >= numCols_ || row < 0 || row >= numRows_) {
			throw new IndexOutOfBoundsException("Cell out of range: " + col + "," + row);
		}
		if (needsSlice_) {
			doSlice();
		}
		int[] ss = new int[rank_];
		ss[xDimNum_] = col;
		ss[yDimNum_] = row;
		sliceIdx_.set(ss);
		return NcArrayUtils.getDoubleFromSlice(slice_, sliceIdx_, hasScaleOffset_, isUnsigned_);
	}

	/** Reads the x-y slice at the current indices of the other dimensions. */
	private synchronized void doSlice() throws NcException {
		int[] sOrigin = new int[rank_];
		int[] sShape = new int[rank_];
		for (int i = 0; i < rank_; ++i) {
			sOrigin[i] = sIndex_[i];
			sShape[i] = 1;
		}
		sOrigin[xDimNum_] = 0;
		sShape[xDimNum_] = numCols_;
		sOrigin[yDimNum_] = 0;
		sShape[yDimNum_] = numRows_;
		try {
			slice_ = njvarDS_.read(sOrigin, sShape);
			sliceIdx_ = slice_.getIndex();
			needsSlice_ = false;
		} catch (Exception exc) {
			LOGGER.debug("{}", exc.toString());
			throw new NcException("Do Slice - " + exc.toString());
		}
	}

	@Override
	protected void findExtrema() {
		double[] range = getActualRange();
		if (range != null) {
			minimum_ = range[0];
			maximum_ = range[1];
			needsExtrema_ = false;
			return;
		}
		minimum_ = Double.POSITIVE_INFINITY;
		maximum_ = Double.NEGATIVE_INFINITY;
		for (int col = 0; col < numCols_; ++col) {
			for (int row = 0; row < numRows_; ++row) {
				double value = valueAt(col, row);
				if (isMissingOrInvalid(value)) {
					continue;
				}
				minimum_ = Math.min(minimum_, value);
				maximum_ = Math.max(maximum_, value);
			}
		}
		if (Double.isInfinite(minimum_)) {
			minimum_ = maximum_ = Double.NaN;
		}
		needsExtrema_ = false;
	}
}
