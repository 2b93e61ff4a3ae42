package gov.nasa.giss.panoply.data;

import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.data.nc.array.NcArray1D;
import gov.nasa.giss.time.TimeFormatter;

import ucar.nc2.dataset.VariableDS;

/**
 * A 1D array for a line plot that also knows its dimension and, for a time dimension, how to
 * format the axis values.
 */
public class PanLineArray extends NcArray1D
{
	private final TimeFormatter timeFormatter_;

	public PanLineArray(NcVariable ncvar, int dimNum) throws NcException
	{
		super(ncvar, dimNum);
		VariableDS cv = dataset_.getNjCoordinateVariable(njvarDS_.getDimension(dimNum));
		timeFormatter_ = (cv == null) ? null : PanGridArray.getTimeFormatter(dataset_, cv);
	}

	/** The dimension the line runs along. */
	public NcDimension getDimension()
	{
		return ncvar_.getDimension(dimNum_);
	}

	/** Formatter of the axis values when the axis is time, else null. */
	public TimeFormatter getTimeFormatter()
	{
		return timeFormatter_;
	}
}
