package gov.nasa.giss.text;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Formats one number as C's printf does with a format of the form "%[0][width][.precision]c",
 * where the conversion c is d, f or G, e.g. "%05d", "%.3f" or "%.7G".
 * <p>
 * Java's Formatter differs from C: its %G keeps trailing zeros ("1000.00" where C prints
 * "1000") and it rounds the shortest decimal form of a double half up, where C rounds the
 * exact binary value half to even (C prints 0.125 with "%.2f" as "0.12"). So numbers are
 * formatted here from their exact value.
 */
public class PrintfFormat
{
	public static final PrintfFormat PFORMAT_3 = new PrintfFormat("%.3f");
	public static final PrintfFormat PFORMAT_3G = new PrintfFormat("%.3G");
	public static final PrintfFormat PFORMAT_4G = new PrintfFormat("%.4G");
	public static final PrintfFormat PFORMAT_7G = new PrintfFormat("%.7G");
	public static final PrintfFormat PFORMAT_10G = new PrintfFormat("%.10G");

	private boolean zeroPad_;
	private int width_;
	private int precision_ = 6;
	private final char conversion_;


	/**
	 * @param format C format of the form above
	 * @throws IllegalArgumentException for any other format
	 */
	public PrintfFormat(String format)
	{
		int i = 1;
		if (format.startsWith("%0"))
		{
			zeroPad_ = true;
			i = 2;
		}
		for (; i < format.length() && Character.isDigit(format.charAt(i)); ++i)
			width_ = 10 * width_ + (format.charAt(i) - '0');
		if (i < format.length() && format.charAt(i) == '.')
		{
			precision_ = 0;
			for (++i; i < format.length() && Character.isDigit(format.charAt(i)); ++i)
				precision_ = 10 * precision_ + (format.charAt(i) - '0');
		}
		if (!format.startsWith("%") || i != format.length() - 1 || "dfG".indexOf(format.charAt(i)) < 0)
			throw new IllegalArgumentException("Unsupported printf format: " + format);
		conversion_ = format.charAt(i);
	}


	/** Return the formatted value, a Number. */
	public String sprintf(Object value)
	{
		if (conversion_ == 'd')
		{
			long v = ((Number) value).longValue();
			return pad(Long.toString(v), (v < 0) ? 1 : 0, true);
		}
		return formatDouble(((Number) value).doubleValue());
	}


	/** Return the formatted value of a double. */
	public String sprintg(double value)
	{
		return sprintf(Double.valueOf(value));
	}


	private String formatDouble(double value)
	{
		String sign = (Double.doubleToRawLongBits(value) < 0) ? "-" : "";
		String body;
		if (Double.isNaN(value) || Double.isInfinite(value))
			body = Double.isNaN(value) ? "nan" : "inf";
		else if (conversion_ == 'f')
			body = fixed(new BigDecimal(Math.abs(value)), precision_);
		else
		{
			// %G: style E if the exponent X (after rounding to P digits) is < -4 or >= P,
			// else style f with P-1-X decimals; trailing zeros go.
			BigDecimal exact = new BigDecimal(Math.abs(value));
			int p = (precision_ == 0) ? 1 : precision_;
			int x = exponent(exact, p);
			body = stripZeros((x < -4 || x >= p) ? exponential(exact, p - 1) : fixed(exact, p - 1 - x));
		}
		if (conversion_ == 'G')
			body = body.toUpperCase();
		return pad(sign + body, sign.length(), Double.isFinite(value));
	}


	private static String fixed(BigDecimal exact, int decimals)
	{
		return exact.setScale(decimals, RoundingMode.HALF_EVEN).toPlainString();
	}


	private static String exponential(BigDecimal exact, int decimals)
	{
		int x = exponent(exact, decimals + 1);
		// The digits of the value scaled to one digit before the point
		String s = fixed(exact.movePointLeft(x), decimals);
		return s + ((x < 0) ? "e-" : "e+") + ((Math.abs(x) < 10) ? "0" : "") + Math.abs(x);
	}


	/** Return the decimal exponent of the value rounded to digits significant digits. */
	private static int exponent(BigDecimal exact, int digits)
	{
		if (exact.signum() == 0)
			return 0;
		BigDecimal rounded = exact.round(new MathContext(digits, RoundingMode.HALF_EVEN));
		return rounded.precision() - rounded.scale() - 1;
	}


	private static String stripZeros(String body)
	{
		int e = body.indexOf('e');
		String mantissa = (e < 0) ? body : body.substring(0, e);
		String exponent = (e < 0) ? "" : body.substring(e);
		if (mantissa.indexOf('.') >= 0)
		{
			mantissa = mantissa.replaceAll("0+$", "");
			if (mantissa.endsWith("."))
				mantissa = mantissa.substring(0, mantissa.length() - 1);
		}
		return mantissa + exponent;
	}


	/**
	 * Pad s to the width: with zeros after the sign (signLength characters) when the 0 flag
	 * applies, else with spaces on the left.
	 */
	private String pad(String s, int signLength, boolean zeroAllowed)
	{
		if (s.length() >= width_)
			return s;
		StringBuilder sb = new StringBuilder(width_);
		if (zeroPad_ && zeroAllowed)
		{
			sb.append(s, 0, signLength);
			for (int n = s.length(); n < width_; ++n) sb.append('0');
			sb.append(s, signLength, s.length());
		}
		else
		{
			for (int n = s.length(); n < width_; ++n) sb.append(' ');
			sb.append(s);
		}
		return sb.toString();
	}
}
