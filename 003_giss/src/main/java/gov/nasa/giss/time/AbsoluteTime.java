package gov.nasa.giss.time;

import ucar.nc2.time.Calendar;
import ucar.nc2.time.CalendarDate;
import ucar.nc2.time.CalendarPeriod;

/**
 * Time whose value spells the date in its digits, given by units of the form "unit as format",
 * e.g. "day as %Y%m%d.%f" for values like 20000101.5 (noon of 1 January 2000), "month as %Y%m.%f"
 * or "year as %Y.%f". The fields %Y, %m, %d, %H, %M and %S may be used; each after the first
 * takes two digits and the year takes the digits that are left. %f is the fraction of the last
 * field.
 */
public class AbsoluteTime extends PatternTime
{
	private static final Calendar CALENDAR = Calendar.getDefault();
	// Field letters in the order of CalendarDate.of(calendar, year, month, day, hour, min, sec)
	private static final String LETTERS = "YmdHMS";
	private static final CalendarPeriod.Field[] PERIODS = {
		CalendarPeriod.Field.Year, CalendarPeriod.Field.Month, CalendarPeriod.Field.Day,
		CalendarPeriod.Field.Hour, CalendarPeriod.Field.Minute, CalendarPeriod.Field.Second };

	private final String units_;
	private final int[] slots_;


	/**
	 * @param unitsString units of the form "unit as format"
	 * @throws IllegalArgumentException if the format is not a year field followed by any of the
	 *     other fields, with an optional ".%f" at the end
	 */
	public AbsoluteTime(String unitsString)
	{
		super(CALENDAR);
		int as = unitsString.indexOf(" as ");
		units_ = unitsString.substring(0, as).trim();
		String format = unitsString.substring(as + 4).trim();
		if (format.endsWith(".%f"))
			format = format.substring(0, format.length() - 3);
		slots_ = new int[format.length() / 2];
		for (int i = 0; i < slots_.length; ++i)
		{
			slots_[i] = (format.charAt(2 * i) == '%') ? LETTERS.indexOf(format.charAt(2 * i + 1)) : -1;
			if (slots_[i] < 0)
				throw new IllegalArgumentException("Bad absolute time format: " + unitsString);
		}
		if (slots_.length == 0 || slots_[0] != 0 || format.length() % 2 != 0)
			throw new IllegalArgumentException("Bad absolute time format: " + unitsString);
	}


	/** Return the unit part of the units string, e.g. "day" for "day as %Y%m%d.%f". */
	public String getUnits()
	{
		return units_;
	}


	@Override
	protected CalendarDate toCalendarDate(double value)
	{
		double whole = Math.floor(value);
		double fraction = value - whole;
		long digits = (long) whole;

		// Fields are taken from the right, two digits each; the year keeps what is left.
		int[] ymdhms = {0, 1, 1, 0, 0, 0};
		for (int i = slots_.length - 1; i > 0; --i)
		{
			ymdhms[slots_[i]] = (int) (digits % 100);
			digits /= 100;
		}
		ymdhms[0] = (int) digits;

		CalendarDate start = CalendarDate.of(CALENDAR, ymdhms[0], ymdhms[1], ymdhms[2],
			ymdhms[3], ymdhms[4], ymdhms[5]);
		if (fraction == 0)
			return start;
		// The fraction is of the last field's period, e.g. of the month that the date is in.
		CalendarDate end = start.add(CalendarPeriod.of(1, PERIODS[slots_[slots_.length - 1]]));
		long length = end.getMillis() - start.getMillis();
		return CalendarDate.of(CALENDAR, start.getMillis() + Math.round(fraction * length));
	}
}
