package gov.nasa.giss.panoply.data;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcTimeAxis;
import gov.nasa.giss.data.nc.array.NcArray2D;
import gov.nasa.giss.panoply.util.PanAxisMethod;
import gov.nasa.giss.time.PatternTime;

import java.awt.Dimension;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General PAN Data class for NcArray2D data with a time axis on the <em>x</em>-axis.
 */
public abstract class PanDataTimeY extends PanDataGeneral2D {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	private String timeFormat_;	// use NULL as signal to use axis pattern
	
	/** NcArray constructor.
	 * 
	 * @param nca <code>NcArray</code> to wrap
	 * @param size grid size
	 */
	public PanDataTimeY(NcArray nca, Dimension size) {
		this(nca, size.width, size.height);
	}
	
	/** NcArray constructor.
	 * 
	 * @param nca <code>NcArray</code> to wrap
	 * @param gridWidth width of grid to generate
	 * @param gridHeight height of grid to generate
	 */
	public PanDataTimeY(NcArray nca, int gridWidth, int gridHeight) {
		super(nca, gridWidth, gridHeight);
		// The y grid range is fixed to -90..90 at construction.
		this.setGridBottomAndTop(-90,  90);
	}
	
	@Override
	protected void prepareXAxisUnits() {}		// no-op:  x-axis is time axis
	
	// do nothing for X-axis interval/units (cannot be changed)
	@Override
	public String getXAxisUnits() { return "";}
	
	// do nothing for X-axis interval/units (cannot be changed)
	@Override
	public void setXAxisUnits(String units) {
		LOGGER.trace("Cannot set X-axis units for time-[Y] data grid.");
	}	// no-op:  x-axis may not be changed
	
	// always return SCALAR (cannot be changed)
	@Override
	public PanAxisMethod getXAxisMethod() {
		return PanAxisMethod.SCALAR;
	}
	
	@Override
	public String getXAxisName() {
		return "Time";
	}
	
	/** do nothing for X-axis method (cannot be changed) */
	@Override
	public void setXAxisMethod(PanAxisMethod method) {
		LOGGER.trace("Cannot set X-axis method for time-[Y] data grid. Using SCALAR.");
	}	// no-op:  axis methods do nothing on time-[Y] data
	
	
	@Override
	public void setArray(int vindex, NcArray nca) {
		synchronized(this) {
			super.setArray(vindex, nca);
			// This pushes an already chosen format onto the new array. While timeFormat_ is null
			// it does nothing.
			this.updateTimeFormats();

			if (this.timeFormat_ == null) {
				// nca must be an NcArray2D whose x-axis is an NcTimeAxis, or these casts throw
				// ClassCastException.
				NcArray2D nca2D = (NcArray2D)nca;
				NcTimeAxis tax = (NcTimeAxis)nca2D.getXAxis();
				// With no format chosen yet, the pattern of the first pattern-time array is
				// adopted and then applied to every array.
				if (tax.isPatternTime()) {
					PatternTime tt = (PatternTime)tax.getFormatter();
					this.timeFormat_ = tt.getPattern();
				}
			}
		}
		this.updateTimeFormats();
	}

	
	/**
	 * Passing null stops further overrides but leaves the patterns already applied in place.
	 */
	public void setTimeFormat(String format) {
		this.timeFormat_ = format;
		this.updateTimeFormats();
	}
	
	private final void updateTimeFormats() {
		// A null format means each axis keeps its own pattern.
		if (this.timeFormat_ == null) return;
		for (NcArray nca : super.ncArrays_) {
			if (nca == null) continue;
			NcTimeAxis tax = (NcTimeAxis)((NcArray2D)nca).getXAxis();
			if (tax.isPatternTime()) {
				PatternTime tt = (PatternTime)tax.getFormatter();
				// This changes the axis's own formatter, so everything that formats with that axis
				// sees the new pattern.
				tt.applyPattern(this.timeFormat_);
			}
		}
	}
}
