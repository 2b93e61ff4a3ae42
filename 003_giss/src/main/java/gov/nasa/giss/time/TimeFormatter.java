package gov.nasa.giss.time;

/**
 * Turns a numeric time value, as stored in a netCDF time variable, into a date-time string.
 */
public interface TimeFormatter
{
	/** Return the date-time that value stands for. */
	String format(double value);

	/** Return the date-time that value stands for. */
	String format(long value);

	/** Return the date-time that value stands for. */
	String format(Number value);
}
