package gov.nasa.giss.panoply.data;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcTimeAxis;
import gov.nasa.giss.data.nc.array.NcArray2D;
import gov.nasa.giss.panoply.util.PanAxisMethod;
import gov.nasa.giss.time.PatternTime;
import gov.nasa.giss.time.TimeFormatter;

import java.awt.Dimension;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** General PAN Data class for NcArray2D data with a time axis on the <em>y</em>-axis.
 */
public abstract class PanDataXTime extends PanDataGeneral2D
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private String timeFormat_;
	
	/**
	 * Construct object with NcArray and Dimension
	 * @param nca NcArray to wrap
	 * @param size grid size
	 */
	public PanDataXTime(NcArray nca, Dimension size) {
		this(nca, size.width, size.height);
	}
	
	/**
	 * Construct object with NcArray and resolution
	 * @param nca NcArray to wrap
	 * @param gridWidth width of grid to generate
	 * @param gridHeight height of grid to generate
	 */
	public PanDataXTime(NcArray nca, int gridWidth, int gridHeight) {
		super(nca, gridWidth, gridHeight);
		// Left is 90 and right is -90, so the x range runs from high to low.
		this.setGridLeftAndRight(90,  -90);
	}
	
	@Override
	protected void prepareXAxisUnits() {}		// no-op
	
	// do nothing for X-axis units (cannot be changed)
	@Override
	public void setXAxisUnits(String unitsStr)
	{
		LOGGER.trace("Cannot set X-axis units for [X]-time data grid.");
	}
		
	@Override
	public PanAxisMethod getXAxisMethod()
	{
		return PanAxisMethod.SCALAR;
	}
	
	/** do nothing for X-axis method (cannot be changed) */
	@Override
	public void setXAxisMethod(PanAxisMethod method)
	{
		LOGGER.trace("Cannot set X-axis method for [X]-time data grid. Using SCALAR.");
	}
	
	@Override
	protected void prepareYAxisUnits() {}	// no-op: y-axis is time axis
	
	@Override
	public String getYAxisName()
	{
		return "Time";
	}
	
	// y-axis is time: return ""
	@Override
	public String getYAxisUnits()
	{
		return "";
	}
	
	/** do nothing for Y-axis units (cannot be changed) */
	@Override
	public void setYAxisUnits(String unitsStr)
	{
		LOGGER.trace("Cannot set Y-axis units for [X]-time data grid.");
	}
	
	/** Always return {@link PanAxisMethod#SCALAR} for Y-axis method (cannot be changed).
	 * 
	 * <p>Y-axis is time: return scalar
	 */
	@Override
	public PanAxisMethod getYAxisMethod() { return PanAxisMethod.SCALAR; }
	
	/** Do nothing for Y-axis method (cannot be changed). */
	@Override
	public void setYAxisMethod(PanAxisMethod method) {
		LOGGER.trace("Cannot set Y-axis method for degree-time data grid. Using SCALAR.");
	}
	
	
	/**
	 * Specifies NcArray (and the y-axis timeline) to wrap
	 * @param vindex variable index
	 * @param nca NcArray object
	 */
	@Override
	public void setArray(int vindex, NcArray nca) {
		synchronized(this) {
			super.setArray(vindex, nca);
			// With no format chosen yet, the pattern of this array's y time axis is adopted. A
			// later array never replaces it.
			if (timeFormat_ == null) {
				NcArray2D nca2D = (NcArray2D)nca;
				// nca must be an NcArray2D whose y-axis is an NcTimeAxis, or these casts throw
				// ClassCastException.
				NcTimeAxis tax = (NcTimeAxis)nca2D.getYAxis();
				if (tax.isPatternTime()) {
					PatternTime tt = (PatternTime)tax.getFormatter();
					timeFormat_ = tt.getPattern();
				}
			}
		}
		// This runs outside the lock and applies the chosen format to every array, including the
		// one just set.
		this.updateTimeFormats();
	}
	
	
	public void setTimeFormat(String format) {
		timeFormat_ = format;
		this.updateTimeFormats();
	}
	
	private final void updateTimeFormats() {
		// A null format means each axis keeps its own pattern.
		if (timeFormat_ == null) return;
		for (NcArray nca : super.ncArrays_) {
			if (nca == null) continue;
			NcTimeAxis tax = (NcTimeAxis)((NcArray2D)nca).getYAxis();
			// Only formatted-time axes whose formatter is a PatternTime are changed. Other
			// formatters are left alone.
			if (tax.isFormattedTime()) {
				TimeFormatter formatter = tax.getFormatter();
				if (formatter instanceof PatternTime) ((PatternTime)formatter).applyPattern(timeFormat_);
			}
		}
	}

}
