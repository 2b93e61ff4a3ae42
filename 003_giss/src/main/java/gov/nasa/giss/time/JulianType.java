package gov.nasa.giss.time;

/**
 * The day counts of Julian time: the Julian Day (JD, days since noon of 1 January 4713 BC in
 * the Julian calendar) and the Modified Julian Day (MJD = JD - 2400000.5).
 */
public enum JulianType
{
	STANDARD(2440587.5),
	MODIFIED(40587.0);

	/** The day number of 1970-01-01 00:00 UTC in this count. */
	final double unixEpoch_;

	JulianType(double unixEpoch)
	{
		unixEpoch_ = unixEpoch;
	}
}
