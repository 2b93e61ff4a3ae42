package gov.nasa.giss.time;

import ucar.nc2.time.Calendar;
import ucar.nc2.time.CalendarDate;

/**
 * Time given as a Julian Day number (or Modified Julian Day), shown as a date of the mixed
 * Julian/Gregorian calendar.
 */
public class JulianTime extends PatternTime
{
	// The day number of 1970-01-01 00:00 UTC in the count
	private final double unixEpoch_;


	public JulianTime()
	{
		this(JulianType.STANDARD);
	}


	public JulianTime(JulianType type)
	{
		super(Calendar.gregorian);
		unixEpoch_ = (type == JulianType.MODIFIED) ? 40587.0 : 2440587.5;
	}


	@Override
	protected CalendarDate toCalendarDate(double value)
	{
		long millis = Math.round((value - unixEpoch_) * CalendarDate.MILLISECS_IN_DAY);
		return CalendarDate.of(Calendar.gregorian, millis);
	}
}
