package gov.nasa.giss.text;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Formats one value as C's printf does with a format such as "%8.3f", "%05d", "%.3e" or "%G";
 * text before and after the conversion is kept, and "%%" stands for "%". The conversions are
 * d, i, f, F, e, E, g, G and s, with the flags "-+ 0#", a width and a precision.
 * <p>
 * Java's Formatter differs from C: its %g keeps trailing zeros ("1000.00" where C prints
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

	private final String prefix_;
	private final String suffix_;
	private boolean leftAlign_;
	private boolean plusSign_;
	private boolean spaceSign_;
	private boolean zeroPad_;
	private boolean alternate_;
	private int width_;
	private int precision_ = -1;
	// 0 when the format has no conversion
	private char conversion_;


	/**
	 * @param format C format with at most one conversion
	 * @throws IllegalArgumentException for a conversion this class does not do
	 */
	public PrintfFormat(String format)
	{
		int start = format.indexOf('%');
		while (start >= 0 && start + 1 < format.length() && format.charAt(start + 1) == '%')
			start = format.indexOf('%', start + 2);
		if (start < 0)
		{
			prefix_ = format.replace("%%", "%");
			suffix_ = "";
			return;
		}
		prefix_ = format.substring(0, start).replace("%%", "%");

		int i = start + 1;
		for (; i < format.length() && "-+ 0#".indexOf(format.charAt(i)) >= 0; ++i)
		{
			switch (format.charAt(i))
			{
				case '-': leftAlign_ = true; break;
				case '+': plusSign_ = true; break;
				case ' ': spaceSign_ = true; break;
				case '0': zeroPad_ = true; break;
				default: alternate_ = true; break;
			}
		}
		for (; i < format.length() && Character.isDigit(format.charAt(i)); ++i)
			width_ = 10 * width_ + (format.charAt(i) - '0');
		if (i < format.length() && format.charAt(i) == '.')
		{
			precision_ = 0;
			for (++i; i < format.length() && Character.isDigit(format.charAt(i)); ++i)
				precision_ = 10 * precision_ + (format.charAt(i) - '0');
		}
		// Length modifiers (%ld, %lf, %Lg) change nothing here.
		while (i < format.length() && "hlLqjzt".indexOf(format.charAt(i)) >= 0)
			++i;
		if (i == format.length() || "diFfeEgGs".indexOf(format.charAt(i)) < 0)
			throw new IllegalArgumentException("Unsupported printf format: " + format);
		conversion_ = format.charAt(i);
		suffix_ = format.substring(i + 1).replace("%%", "%");
	}


	/**
	 * Return the formatted value. Numbers are converted as the conversion needs (a Double for
	 * %d is truncated); %s uses the value's toString.
	 */
	public String sprintf(Object value)
	{
		String body;
		switch (conversion_)
		{
			case 0:
				return prefix_;
			case 's':
				body = String.valueOf(value);
				if (precision_ >= 0 && precision_ < body.length())
					body = body.substring(0, precision_);
				return prefix_ + pad(body, 0, false) + suffix_;
			case 'd':
			case 'i':
				return prefix_ + formatInteger(((Number) value).longValue()) + suffix_;
			default:
				return prefix_ + formatDouble(((Number) value).doubleValue()) + suffix_;
		}
	}


	/** Return the formatted value of a double. */
	public String sprintg(double value)
	{
		return sprintf(Double.valueOf(value));
	}


	private String formatInteger(long value)
	{
		String digits = (value < 0) ? Long.toString(value).substring(1) : Long.toString(value);
		if (precision_ == 0 && value == 0)
			digits = "";
		while (digits.length() < precision_)
			digits = "0" + digits;
		String sign = sign(value < 0);
		// As in C, the 0 flag is ignored when a precision is given.
		return pad(sign + digits, sign.length(), precision_ < 0);
	}


	private String formatDouble(double value)
	{
		boolean upper = Character.isUpperCase(conversion_);
		String sign = sign(Double.doubleToRawLongBits(value) < 0);
		if (Double.isNaN(value) || Double.isInfinite(value))
		{
			String s = Double.isNaN(value) ? "nan" : "inf";
			return pad(sign + (upper ? s.toUpperCase() : s), sign.length(), false);
		}

		BigDecimal exact = new BigDecimal(Math.abs(value));
		int precision = (precision_ < 0) ? 6 : precision_;
		String body;
		switch (Character.toLowerCase(conversion_))
		{
			case 'f':
				body = fixed(exact, precision);
				break;
			case 'e':
				body = exponential(exact, precision);
				break;
			default:
				// %g: style e if the exponent X (after rounding to P digits) is < -4 or >= P,
				// else style f with P-1-X decimals; trailing zeros go unless the # flag is set.
				int p = (precision == 0) ? 1 : precision;
				int x = exponent(exact, p);
				body = (x < -4 || x >= p) ? exponential(exact, p - 1) : fixed(exact, p - 1 - x);
				if (!alternate_)
					body = stripZeros(body);
				break;
		}
		if (upper)
			body = body.toUpperCase();
		return pad(sign + body, sign.length(), true);
	}


	private String fixed(BigDecimal exact, int decimals)
	{
		String s = exact.setScale(decimals, RoundingMode.HALF_EVEN).toPlainString();
		return (decimals == 0 && alternate_) ? s + "." : s;
	}


	private String exponential(BigDecimal exact, int decimals)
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


	private String sign(boolean negative)
	{
		if (negative) return "-";
		if (plusSign_) return "+";
		if (spaceSign_) return " ";
		return "";
	}


	/**
	 * Pad s to the width: on the right with the - flag, else with zeros after the sign
	 * (signLength characters) when the 0 flag applies, else with spaces on the left.
	 */
	private String pad(String s, int signLength, boolean zeroAllowed)
	{
		if (s.length() >= width_)
			return s;
		StringBuilder sb = new StringBuilder(width_);
		if (leftAlign_)
		{
			sb.append(s);
			while (sb.length() < width_) sb.append(' ');
		}
		else if (zeroPad_ && zeroAllowed)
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
