package gov.nasa.giss.text;

/**
 * String helpers.
 */
public final class StringUtils
{
	private StringUtils() { }


	/**
	 * Parse a number written by Java or by C's printf, which writes "inf", "-inf" and "nan"
	 * (upper case for %E and %G) where Java writes "Infinity" and "NaN".
	 * @throws NumberFormatException if s is not a number
	 */
	public static double parseDouble(String s)
	{
		String t = s.trim().toLowerCase();
		if (t.equals("nan") || t.equals("+nan") || t.equals("-nan"))
			return Double.NaN;
		if (t.endsWith("inf"))
			t = t + "inity";
		return Double.parseDouble(t.replace("infinity", "Infinity"));
	}
}
