package gov.nasa.giss.math;

/**
 * Small numeric helpers.
 */
public final class MathUtils
{
	private MathUtils() { }


	/** Return the largest of four values. */
	public static double max(double a, double b, double c, double d)
	{
		return Math.max(Math.max(a, b), Math.max(c, d));
	}


	/** Return the largest value of an array. */
	public static int max(int[] values)
	{
		int ret = values[0];
		for (int v : values)
			if (v > ret) ret = v;
		return ret;
	}


	/** Return the smallest of three values. */
	public static float min(float a, float b, float c)
	{
		return Math.min(a, Math.min(b, c));
	}


	/** Return value clipped to the range [min, max]. */
	public static int minmax(int min, int max, int value)
	{
		return Math.max(min, Math.min(max, value));
	}
}
