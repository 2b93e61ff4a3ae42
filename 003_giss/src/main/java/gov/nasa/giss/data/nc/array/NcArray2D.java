package gov.nasa.giss.data.nc.array;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcVariable;

/**
 * An array whose slice spans two dimensions of the variable, the x
 * (column) and y (row) dimensions, at the current indices of the others.
 * <p>
 * A subclass sets xDimNum_, yDimNum_, xAxis_ and yAxis_ and then calls
 * measureAxes.
 */
public abstract class NcArray2D extends NcArray {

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

	/** The slice spans the x and y dimensions. */
	@Override
	protected boolean isSpanned(int dimNum) {
		return dimNum == xDimNum_ || dimNum == yDimNum_;
	}

	/** Returns the value at a column and row of the current slice. */
	public double valueAt(int col, int row) {
		if (col < 0 || col >= numCols_ || row < 0 || row >= numRows_) {
			throw new IndexOutOfBoundsException("Cell out of range: " + col + "," + row);
		}
		if (needsSlice_) {
			readSlice();
		}
		int[] ss = new int[rank_];
		ss[xDimNum_] = col;
		ss[yDimNum_] = row;
		sliceIdx_.set(ss);
		return NcArrayUtils.getDoubleFromSlice(slice_, sliceIdx_, hasScaleOffset_, isUnsigned_);
	}
}
