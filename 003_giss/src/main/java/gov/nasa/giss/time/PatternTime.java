package gov.nasa.giss.time;

import ucar.nc2.time.Calendar;
import ucar.nc2.time.CalendarDate;
import ucar.nc2.time.CalendarDateFormatter;
import ucar.nc2.time.CalendarTimeZone;

/**
 * Base of the time formatters that convert a value into a calendar date and print that date
 * with a date pattern. Patterns use the letters of Joda-Time, e.g. "yyyy-MM-dd HH:mm:ss", and
 * dates are printed in UTC in the calendar of the formatter.
 */
public abstract class PatternTime implements TimeFormatter
{
	private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private final Calendar calendar_;
	private String pattern_;
	private CalendarDateFormatter formatter_;


	protected PatternTime(Calendar calendar)
	{
		calendar_ = calendar;
		applyPattern(DEFAULT_PATTERN);
	}


	/** Return the date pattern in use. */
	public String getPattern()
	{
		return pattern_;
	}


	/**
	 * Use another date pattern for every later call to format. A pattern with letters that
	 * Joda-Time does not know throws IllegalArgumentException and leaves the old pattern.
	 */
	public void applyPattern(String pattern)
	{
		formatter_ = new CalendarDateFormatter(pattern, CalendarTimeZone.UTC, calendar_);
		pattern_ = pattern;
	}


	/** Return the calendar date that a time value stands for. */
	protected abstract CalendarDate toCalendarDate(double value);


	@Override
	public String format(double value)
	{
		return formatter_.toString(toCalendarDate(value));
	}


	@Override
	public String format(long value)
	{
		return format((double) value);
	}


	@Override
	public String format(Number value)
	{
		return format(value.doubleValue());
	}
}
