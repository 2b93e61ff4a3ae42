package gov.nasa.giss.text;

/**
 * String helpers.
 */
public final class StringUtils
{
	private StringUtils() { }


	/**
	 * Parse a number as Java writes it.
	 * @throws NumberFormatException if s is not a number
	 */
	public static double parseDouble(String s)
	{
		return Double.parseDouble(s);
	}
}
