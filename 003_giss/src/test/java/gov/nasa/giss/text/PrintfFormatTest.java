/*
 * Checks PrintfFormat against strings that C's printf gives for the same format and value. One
 * test runs every floating-point format in a table over a fixed list of doubles, then checks the
 * shared preset formats. The other test checks integers, strings, text around a conversion, and
 * the format strings the constructor must reject.
 */
package gov.nasa.giss.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * PrintfFormat against the output of C's printf (glibc), which the expected strings were taken
 * from. Java's String.format differs from C in %g and in rounding, so it is no reference here.
 */
class PrintfFormatTest
{
	/**
	 * Chosen to hit edge cases: exact rounding ties (0.125, 2.5), 0.15, which a double holds just
	 * below 0.15, 9.9999996, which rounds up to 10 at six significant digits, negative zero, huge
	 * and tiny magnitudes, and the three non-finite values.
	 */
	private static final double[] VALUES = {1000.0, -72.0, 0.0, 45.0, 0.125, 0.15, 2.5, 1e-5,
		0.0001, 123456.0, 1234567.0, 9.9999996, -0.0, 1e20, 3.14159265358979, -0.000123456, 1e100,
		299792.458, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NaN};

	// format, then C's printf output for each of VALUES, separated by |
	private static final String[][] C_OUTPUT = {
		{"%G", "1000|-72|0|45|0.125|0.15|2.5|1E-05|0.0001|123456|1.23457E+06|10|-0|1E+20|3.14159|-0.000123456|1E+100|299792|INF|-INF|NAN"},
		{"%g", "1000|-72|0|45|0.125|0.15|2.5|1e-05|0.0001|123456|1.23457e+06|10|-0|1e+20|3.14159|-0.000123456|1e+100|299792|inf|-inf|nan"},
		{"%.3f", "1000.000|-72.000|0.000|45.000|0.125|0.150|2.500|0.000|0.000|123456.000|1234567.000|10.000|-0.000|100000000000000000000.000|3.142|-0.000|10000000000000000159028911097599180468360808563945281389781327557747838772170381060813469985856815104.000|299792.458|inf|-inf|nan"},
		{"%.3G", "1E+03|-72|0|45|0.125|0.15|2.5|1E-05|0.0001|1.23E+05|1.23E+06|10|-0|1E+20|3.14|-0.000123|1E+100|3E+05|INF|-INF|NAN"},
		{"%.7G", "1000|-72|0|45|0.125|0.15|2.5|1E-05|0.0001|123456|1234567|10|-0|1E+20|3.141593|-0.000123456|1E+100|299792.5|INF|-INF|NAN"},
		{"%.10G", "1000|-72|0|45|0.125|0.15|2.5|1E-05|0.0001|123456|1234567|9.9999996|-0|1E+20|3.141592654|-0.000123456|1E+100|299792.458|INF|-INF|NAN"},
		{"%+.2e", "+1.00e+03|-7.20e+01|+0.00e+00|+4.50e+01|+1.25e-01|+1.50e-01|+2.50e+00|+1.00e-05|+1.00e-04|+1.23e+05|+1.23e+06|+1.00e+01|-0.00e+00|+1.00e+20|+3.14e+00|-1.23e-04|+1.00e+100|+3.00e+05|+inf|-inf|+nan"},
		{"[%-9.3f]", "[1000.000 ]|[-72.000  ]|[0.000    ]|[45.000   ]|[0.125    ]|[0.150    ]|[2.500    ]|[0.000    ]|[0.000    ]|[123456.000]|[1234567.000]|[10.000   ]|[-0.000   ]|[100000000000000000000.000]|[3.142    ]|[-0.000   ]|[10000000000000000159028911097599180468360808563945281389781327557747838772170381060813469985856815104.000]|[299792.458]|[inf      ]|[-inf     ]|[nan      ]"},
		{"%08.2f", "01000.00|-0072.00|00000.00|00045.00|00000.12|00000.15|00002.50|00000.00|00000.00|123456.00|1234567.00|00010.00|-0000.00|100000000000000000000.00|00003.14|-0000.00|10000000000000000159028911097599180468360808563945281389781327557747838772170381060813469985856815104.00|299792.46|     inf|    -inf|     nan"},
		{"% g", " 1000|-72| 0| 45| 0.125| 0.15| 2.5| 1e-05| 0.0001| 123456| 1.23457e+06| 10|-0| 1e+20| 3.14159|-0.000123456| 1e+100| 299792| inf|-inf| nan"},
		{"%#g", "1000.00|-72.0000|0.00000|45.0000|0.125000|0.150000|2.50000|1.00000e-05|0.000100000|123456.|1.23457e+06|10.0000|-0.00000|1.00000e+20|3.14159|-0.000123456|1.00000e+100|299792.|inf|-inf|nan"},
		{"%#.0f", "1000.|-72.|0.|45.|0.|0.|2.|0.|0.|123456.|1234567.|10.|-0.|100000000000000000000.|3.|-0.|10000000000000000159028911097599180468360808563945281389781327557747838772170381060813469985856815104.|299792.|inf|-inf|nan"},
		{"%.0e", "1e+03|-7e+01|0e+00|4e+01|1e-01|1e-01|2e+00|1e-05|1e-04|1e+05|1e+06|1e+01|-0e+00|1e+20|3e+00|-1e-04|1e+100|3e+05|inf|-inf|nan"},
		{"%10.4E", "1.0000E+03|-7.2000E+01|0.0000E+00|4.5000E+01|1.2500E-01|1.5000E-01|2.5000E+00|1.0000E-05|1.0000E-04|1.2346E+05|1.2346E+06|1.0000E+01|-0.0000E+00|1.0000E+20|3.1416E+00|-1.2346E-04|1.0000E+100|2.9979E+05|       INF|      -INF|       NAN"},
		{"%.2f", "1000.00|-72.00|0.00|45.00|0.12|0.15|2.50|0.00|0.00|123456.00|1234567.00|10.00|-0.00|100000000000000000000.00|3.14|-0.00|10000000000000000159028911097599180468360808563945281389781327557747838772170381060813469985856815104.00|299792.46|inf|-inf|nan"},
		{"%.1f", "1000.0|-72.0|0.0|45.0|0.1|0.1|2.5|0.0|0.0|123456.0|1234567.0|10.0|-0.0|100000000000000000000.0|3.1|-0.0|10000000000000000159028911097599180468360808563945281389781327557747838772170381060813469985856815104.0|299792.5|inf|-inf|nan"},
		{"%.0f", "1000|-72|0|45|0|0|2|0|0|123456|1234567|10|-0|100000000000000000000|3|-0|10000000000000000159028911097599180468360808563945281389781327557747838772170381060813469985856815104|299792|inf|-inf|nan"},
		{"%+08.3G", "+001E+03|-0000072|+0000000|+0000045|+000.125|+0000.15|+00002.5|+001E-05|+00.0001|+1.23E+05|+1.23E+06|+0000010|-0000000|+001E+20|+0003.14|-0.000123|+01E+100|+003E+05|    +INF|    -INF|    +NAN"},
		{"%#.3g", "1.00e+03|-72.0|0.00|45.0|0.125|0.150|2.50|1.00e-05|0.000100|1.23e+05|1.23e+06|10.0|-0.00|1.00e+20|3.14|-0.000123|1.00e+100|3.00e+05|inf|-inf|nan"},
	};


	/**
	 * Each row of C_OUTPUT is checked against all of VALUES. The second half checks the preset
	 * formats and sprintg on single values.
	 */
	@Test
	void floatingConversionsMatchC()
	{
		for (String[] row : C_OUTPUT)
		{
			PrintfFormat pf = new PrintfFormat(row[0]);
			// The regex needs the escaped bar. The split must give exactly one string per entry of
			// VALUES, in the same order; a row with a missing field would fail on a wrong pairing
			// or go out of bounds.
			String[] expected = row[1].split("\\|");
			// The message names both the format and the value, so a failure shows which cell of
			// the table broke.
			for (int i = 0; i < VALUES.length; ++i)
				assertEquals(expected[i], pf.sprintf(Double.valueOf(VALUES[i])), row[0] + " of " + VALUES[i]);
		}
		// sprintg and the shared formats give the same as sprintf
		assertEquals("1.23E+06", PrintfFormat.PFORMAT_3G.sprintg(1234567.0));
		// Seven significant digits of 299792.458 round the last kept digit up, giving 299792.5.
		assertEquals("299792.5", PrintfFormat.PFORMAT_7G.sprintg(299792.458));
		// The sign of a negative value that rounds to zero is kept, as C keeps it.
		assertEquals("-0.000", PrintfFormat.PFORMAT_3.sprintf(Double.valueOf(-0.0001)));
		// The float 0.1f is not exactly one tenth, but four significant digits still print it as
		// 0.1.
		assertEquals("0.1", PrintfFormat.PFORMAT_4G.sprintg(0.1f));
	}


	/**
	 * Expected strings come from the C call in the comment below, checked one conversion at a
	 * time.
	 */
	@Test
	void integersTextAndStringsMatchC()
	{
		// C: printf("%02d|%04d|%05d|%5.3d|%-5d||%+d|%.0d||% d|%05d|%d", 7, 2000, 12, 7, 42, 5, 0, 3, -42, INT_MIN)
		assertEquals("07", new PrintfFormat("%02d").sprintf(7));
		assertEquals("2000", new PrintfFormat("%04d").sprintf(2000));
		assertEquals("00012", new PrintfFormat("%05d").sprintf(Integer.valueOf(12)));
		// Precision 3 pads the digits to 007, then width 5 adds two leading spaces.
		assertEquals("  007", new PrintfFormat("%5.3d").sprintf(7));
		assertEquals("42   |", new PrintfFormat("%-5d|").sprintf(42));
		assertEquals("+5", new PrintfFormat("%+d").sprintf(5L));
		// Precision 0 with the value 0 prints no digits at all, so only the literal bar is left.
		assertEquals("|", new PrintfFormat("%.0d|").sprintf(0));
		assertEquals(" 3", new PrintfFormat("% d").sprintf(3));
		// Zero padding goes after the sign, so width 5 for -42 gives a minus sign and then 0042.
		assertEquals("-0042", new PrintfFormat("%05d").sprintf(-42));
		// The most negative int has no positive counterpart, yet it must print in full.
		assertEquals("-2147483648", new PrintfFormat("%d").sprintf(Integer.MIN_VALUE));
		// %ld takes a long; a Double given to %d is truncated
		assertEquals("-9223372036854775808 x", new PrintfFormat("%ld x").sprintf(Long.MIN_VALUE));
		assertEquals("3", new PrintfFormat("%d").sprintf(3.9));

		// Text around the conversion and %% are kept: printf("pct: 100%% %5.1f%%", 99.44)
		assertEquals("pct: 100%  99.4%", new PrintfFormat("pct: 100%% %5.1f%%").sprintf(99.44));
		// A format with no conversion still takes the argument, ignores it, and turns %% into a
		// single percent sign.
		assertEquals("no conversion 5%", new PrintfFormat("no conversion 5%%").sprintf(1.0));
		// printf("%-6s|%.2s|%6s", "ab", "abcdef", "xyz")
		assertEquals("ab    |", new PrintfFormat("%-6s|").sprintf("ab"));
		assertEquals("ab", new PrintfFormat("%.2s").sprintf("abcdef"));
		assertEquals("   xyz", new PrintfFormat("%6s").sprintf("xyz"));

		// The constructor rejects conversions it does not support, before any value is formatted.
		assertThrows(IllegalArgumentException.class, () -> new PrintfFormat("%x"));
		// A lone percent sign at the end is rejected, not printed as a literal.
		assertThrows(IllegalArgumentException.class, () -> new PrintfFormat("value %"));
	}
}
