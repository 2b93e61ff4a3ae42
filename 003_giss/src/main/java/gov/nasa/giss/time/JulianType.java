package gov.nasa.giss.time;

/**
 * The day counts of Julian time: the Julian Day (JD, days since noon of 1 January 4713 BC in
 * the Julian calendar) and the Modified Julian Day (MJD = JD - 2400000.5).
 */
public enum JulianType
{
	STANDARD,
	MODIFIED
}
