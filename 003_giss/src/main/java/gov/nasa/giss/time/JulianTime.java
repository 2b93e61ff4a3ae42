package gov.nasa.giss.time;

import ucar.nc2.time.Calendar;
import ucar.nc2.time.CalendarDate;

/**
 * Time given as a Julian Day number (or Modified Julian Day), shown as a date of the mixed
 * Julian/Gregorian calendar.
 */
public class JulianTime extends PatternTime
{
	private final JulianType type_;


	public JulianTime()
	{
		this(JulianType.STANDARD);
	}


	public JulianTime(JulianType type)
	{
		super(Calendar.gregorian);
		type_ = type;
	}


	@Override
	protected CalendarDate toCalendarDate(double value)
	{
		long millis = Math.round((value - type_.unixEpoch_) * CalendarDate.MILLISECS_IN_DAY);
		return CalendarDate.of(Calendar.gregorian, millis);
	}
}
