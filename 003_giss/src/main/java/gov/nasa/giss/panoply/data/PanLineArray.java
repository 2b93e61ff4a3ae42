package gov.nasa.giss.panoply.data;

import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcTimeAxis;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.data.nc.array.NcArray1D;
import gov.nasa.giss.time.TimeFormatter;

import ucar.nc2.Dimension;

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
		Dimension dim = njvarDS_.getDimension(dimNum);
		NcAxis axis = PanGridArray.makeAxis(dataset_, dim, dataset_.getNjCoordinateVariable(dim));
		timeFormatter_ = (axis instanceof NcTimeAxis) ? ((NcTimeAxis)axis).getFormatter() : null;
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
