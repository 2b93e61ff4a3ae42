package gov.nasa.giss.data.nc;

import gov.nasa.giss.time.PatternTime;
import gov.nasa.giss.time.TimeFormatter;

/**
 * A time axis, whose values are turned into date-time labels by its formatter.
 */
public class NcTimeAxis extends NcAxis {

	private final TimeFormatter formatter_;

	/**
	 * @param formatter the formatter for the values, or null if the times
	 *        are plain numbers
	 */
	public NcTimeAxis(String name, double[] values, TimeFormatter formatter) {
		super(NcAxisType.TIME, name, values);
		formatter_ = formatter;
	}

	/** True if the values are turned into labels. */
	public boolean isFormattedTime() {
		return (formatter_ != null);
	}

	/** True if the labels follow a date pattern that can be changed. */
	public boolean isPatternTime() {
		return (formatter_ instanceof PatternTime);
	}

	public TimeFormatter getFormatter() {
		return formatter_;
	}
}
