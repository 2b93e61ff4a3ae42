package gov.nasa.giss.time;

import ucar.nc2.time.CalendarDate;
import ucar.nc2.time.CalendarDateUnit;

/**
 * Time given as an amount of a unit after a base date, as in the CF units
 * "days since 2000-01-01" or "hours since 1900-01-01 00:00:00", in one of the CF calendars.
 */
public class RelativeTime extends PatternTime
{
	private final CalendarDateUnit unit_;


	/**
	 * @param units udunits time string with " since "
	 * @param calendar the CF calendar attribute (e.g. "noleap", "360_day"), or null for the
	 *     default calendar
	 * @throws IllegalArgumentException if units is not a time unit with a base date
	 */
	public RelativeTime(String units, String calendar)
	{
		this(CalendarDateUnit.of(calendar, units));
	}


	private RelativeTime(CalendarDateUnit unit)
	{
		super(unit.getCalendar());
		unit_ = unit;
	}


	@Override
	protected CalendarDate toCalendarDate(double value)
	{
		return unit_.makeCalendarDate(value);
	}
}
