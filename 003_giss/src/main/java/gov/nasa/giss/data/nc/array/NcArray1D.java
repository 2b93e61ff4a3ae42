package gov.nasa.giss.data.nc.array;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.NcAxisType;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.data.nc.gridder.NcGridder;
import gov.nasa.giss.text.PrintfFormat;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.nc2.Dimension;
import ucar.nc2.dataset.VariableDS;

/**
 * An array whose slice runs along one dimension of the variable, for a
 * line plot. The axis holds the dimension's coordinate values if they are
 * numbers, else the indices 1 to length.
 */
public class NcArray1D extends NcArray {
	private static final Logger LOGGER = LoggerFactory
		.getLogger(MethodHandles.lookup().lookupClass());

	/** Position of the spanned dimension in the variable. */
	protected int dimNum_;
	protected NcAxis axis_;

	public NcArray1D(NcVariable ncvar, int dimNum) throws NcException {
		super(ncvar);
		dimNum_ = dimNum;
		Dimension dim = njvarDS_.getDimension(dimNum);
		String name = dim.getShortName();
		VariableDS cv = dataset_.getNjCoordinateVariable(dim);
		double[] values = null;
		if (cv != null && cv.getRank() == 1 && cv.getDataType().isNumeric()) {
			try {
				values = (double[])cv.read().get1DJavaArray(double.class);
			} catch (Exception exc) {
				LOGGER.debug("Could not read axis {}: {}", name, exc.toString());
			}
		}
		axis_ = (values == null)
			? new NcAxis(NcAxisType.OTHER, name, dim.getLength())
			: new NcAxis(NcAxisType.OTHER, name, values);
	}

	public NcAxis getAxis() {
		return axis_;
	}

	public int getLength() {
		return shape_[dimNum_];
	}

	/** The slice spans the one dimension. */
	@Override
	protected boolean isSpanned(int dimNum) {
		return dimNum == dimNum_;
	}

	/** Returns the value at a position of the current slice. */
	public double valueAt(int index) {
		if (index < 0 || index >= getLength()) {
			throw new IndexOutOfBoundsException("Index out of range: " + index + ", " + getLength());
		}
		if (needsSlice_) {
			readSlice();
		}
		int[] ss = new int[rank_];
		ss[dimNum_] = index;
		sliceIdx_.set(ss);
		return NcArrayUtils.getDoubleFromSlice(slice_, sliceIdx_, hasScaleOffset_, isUnsigned_);
	}

	/** A line is not put on a lon-lat grid. */
	@Override
	public NcGridder getGridder() {
		return null;
	}

	@Override
	public void describeCell(StringBuilder sb, PrintfFormat valFormat, int... index) {
		int i = index[0];
		if (i < 0 || i >= getLength()) {
			sb.append("Pt apparently outside data bounds");
			return;
		}
		sb.append("Value [").append(i + 1).append("] = ").append(valFormat.sprintf(valueAt(i)));
	}
}
