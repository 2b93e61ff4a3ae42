/*
 * Checks the three time formatters, which turn numbers into date strings: relative to an epoch in
 * CF calendars, Julian day counts, and dates spelled out in a number's digits. The last test
 * covers the pattern they share, used through PatternTime.
 */
package gov.nasa.giss.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimeFormatterTest
{
	@Test
	void relativeTimeInCfCalendars()
	{
		// With a null calendar, 2000 counts as a leap year, so day 59 lands on 29 February.
		TimeFormatter days = new RelativeTime("days since 2000-01-01", null);
		assertEquals("2000-01-16 12:00:00", days.format(15.5));
		assertEquals("2000-02-29 00:00:00", days.format(59L));
		assertEquals("2001-01-01 00:00:00", days.format(Integer.valueOf(366)));
		// A negative offset counts back from the epoch: a quarter day before midnight is 18:00 on
		// the previous day.
		assertEquals("1999-12-31 18:00:00", days.format(-0.25));

		// Day 59 after 1 January is 29 February, 1 March with no leap days, 30 February in 360_day.
		assertEquals("2000-03-01 00:00:00", new RelativeTime("days since 2000-01-01", "noleap").format(59));
		assertEquals("2000-03-01 00:00:00", new RelativeTime("days since 2000-01-01", "365_day").format(59));
		// Every month has 30 days here, so day 59 is 30 days of January plus 29 more, which gives
		// 30 February.
		assertEquals("2000-02-30 00:00:00", new RelativeTime("days since 2000-01-01", "360_day").format(59));
		// 1900 is a leap year in the Julian calendar only.
		assertEquals("1900-03-01 00:00:00", new RelativeTime("days since 1900-01-01", "standard").format(59));
		assertEquals("1900-02-29 00:00:00", new RelativeTime("days since 1900-01-01", "julian").format(59));

		TimeFormatter hours = new RelativeTime("hours since 1900-01-01 00:00:0.0", "standard");
		// 876582 hours is 36524.25 days. 1900 to 2000 is 36524 days (24 leap years, 1900 not being
		// one), so the quarter day left over gives 06:00.
		assertEquals("2000-01-01 06:00:00", hours.format((Number) Double.valueOf(876582.0)));
		assertEquals("1970-01-01 00:00:00",
			new RelativeTime("seconds since 1970-01-01T00:00:00Z", "gregorian").format(0));

		// Only the word "since" links the unit to the epoch, so any other word is rejected.
		assertThrows(IllegalArgumentException.class, () -> new RelativeTime("days after 2000-01-01", null));
	}


	@Test
	void julianDays()
	{
		JulianTime jd = new JulianTime();
		assertEquals("2000-01-01 12:00:00", jd.format(2451545.0));
		assertEquals("1970-01-01 00:00:00", jd.format(2440587.5));
		// The day after 4 October 1582 (Julian calendar) is 15 October 1582 (Gregorian).
		assertEquals("1582-10-04 00:00:00", jd.format(2299159.5));
		assertEquals("1582-10-15 00:00:00", jd.format(2299160.5));
		// A whole-number long gives the same result as the equal double, so .0 in a Julian day
		// still means noon.
		assertEquals("2000-01-01 12:00:00", jd.format(2451545L));

		JulianTime mjd = new JulianTime(JulianType.MODIFIED);
		assertEquals("1858-11-17 00:00:00", mjd.format(0));
		assertEquals("2000-01-01 12:00:00", mjd.format(51544.5));
		// Three quarters of a day after midnight is 18:00.
		assertEquals("2000-01-01 18:00:00", mjd.format(51544.75));
	}


	@Test
	void absoluteTimeSpellsTheDateInItsDigits()
	{
		AbsoluteTime day = new AbsoluteTime("day as %Y%m%d.%f");
		assertEquals("day", day.getUnits());
		// The integer part gives the date and the fraction is part of that day, so .5 is noon.
		assertEquals("2000-01-01 12:00:00", day.format(20000101.5));
		assertEquals("2000-02-29 00:00:00", day.format(20000229));
		// A year with fewer than four digits is padded with zeros: 99 becomes 0099, and .75 of a
		// day is 18:00.
		assertEquals("0099-12-31 18:00:00", day.format(991231.75));

		// The fraction is of the period of the last field: half of February 2000 is 14.5 days,
		// a quarter of 2001 is 91.25 days.
		assertEquals("2000-02-15 12:00:00", new AbsoluteTime("month as %Y%m.%f").format(200002.5));
		// A quarter of 365 days is 91.25 days. January to March take 90 days, so the remaining
		// 1.25 days give 2 April at 06:00.
		assertEquals("2001-04-02 06:00:00", new AbsoluteTime("year as %Y.%f").format(2001.25));
		assertEquals("2003-07-04 13:30:00", new AbsoluteTime("hour as %Y%m%d%H.%f").format(2003070413.5));

		// The fields must be digits with no separators between them.
		assertThrows(IllegalArgumentException.class, () -> new AbsoluteTime("day as %Y-%m-%d"));
		// The fields must run from the year down, so this order is rejected.
		assertThrows(IllegalArgumentException.class, () -> new AbsoluteTime("day as %m%d%Y"));
	}


	@Test
	void patternIsSharedByAllFormattersAndCanBeChanged()
	{
		TimeFormatter[] formatters = {new RelativeTime("days since 2000-01-01", "noleap"),
			new JulianTime(), new AbsoluteTime("day as %Y%m%d.%f")};
		// All three values mean 1 March 2000 at noon: 59 noleap days plus a half, 60 days after
		// the Julian noon of 1 January, and the digits themselves.
		double[] values = {59.5, 2451605.0, 20000301.5};
		for (int i = 0; i < formatters.length; ++i)
		{
			assertTrue(formatters[i] instanceof PatternTime);
			PatternTime pt = (PatternTime) formatters[i];
			assertEquals("yyyy-MM-dd HH:mm:ss", pt.getPattern());
			pt.applyPattern("dd.MM.yy, HH'h'");
			assertEquals("dd.MM.yy, HH'h'", pt.getPattern());
			assertEquals("01.03.00, 12h", pt.format(values[i]));
			// A bad pattern throws and leaves the pattern in use.
			assertThrows(IllegalArgumentException.class, () -> pt.applyPattern("yyyy-bb"));
			assertEquals("01.03.00, 12h", pt.format(values[i]));
		}
	}
}
