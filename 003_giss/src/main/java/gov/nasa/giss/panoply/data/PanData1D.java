package gov.nasa.giss.panoply.data;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.array.NcArray1D;
import gov.nasa.giss.time.TimeFormatter;

/**
 * The data of a line plot: the values of a 1D array along its axis. When two arrays are
 * combined, they are combined point by point.
 */
public class PanData1D extends PanData
{
	public PanData1D(NcArray nca)
	{
		super(nca);
	}

	@Override
	protected boolean validateArrayType(NcArray nca)
	{
		return nca instanceof NcArray1D;
	}

	@Override
	protected double[] gridValues(int base)
	{
		NcArray1D a = (NcArray1D)ncArrays_[base];
		NcArray1D other = combination_.isCombined() ? (NcArray1D)ncArrays_[1] : null;
		double[] vals = new double[a.getLength()];
		for (int i = 0; i < vals.length; ++i) {
			vals[i] = convert(base, a.valueAt(i));
			if (other != null) {
				vals[i] = combine(vals[i], (i < other.getLength()) ? convert(1, other.valueAt(i)) : Double.NaN);
			}
		}
		return vals;
	}

	private NcArray1D base()
	{
		return (NcArray1D)ncArrays_[getBaseArrayIndex()];
	}

	/** Number of points. */
	public int getLength()
	{
		return base().getLength();
	}

	/** Axis value of a point. */
	public double getAxisValueAt(int index)
	{
		return base().getAxis().valueAt(index);
	}

	/** Shown value of a point (scaled), NaN where missing. */
	public double valueAt(int index)
	{
		return shownValues()[index] / scalingFactor_;
	}

	/** The axis dimension's long name, or "Index". */
	public String getAxisName()
	{
		NcArray1D a = base();
		return (a instanceof PanLineArray) ? ((PanLineArray)a).getDimension().getLongName() : "Index";
	}

	/** The axis dimension's units, or empty. */
	public String getAxisUnits()
	{
		NcArray1D a = base();
		return (a instanceof PanLineArray) ? ((PanLineArray)a).getDimension().getUnitsString() : "";
	}

	/** Formatter of the axis values when the axis is time, else null. */
	public TimeFormatter getAxisTimeFormatter()
	{
		NcArray1D a = base();
		return (a instanceof PanLineArray) ? ((PanLineArray)a).getTimeFormatter() : null;
	}
}
