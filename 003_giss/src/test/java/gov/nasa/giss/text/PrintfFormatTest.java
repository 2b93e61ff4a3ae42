package gov.nasa.giss.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * PrintfFormat against the output of C's printf (glibc), which the expected strings were taken
 * from. Java's String.format differs from C in %G and in rounding, so it is no reference here.
 */
class PrintfFormatTest
{
	private static final double[] VALUES = {1000.0, -72.0, 0.0, 45.0, 0.125, 0.15, 2.5, 1e-5,
		0.0001, 123456.0, 1234567.0, 9.9999996, -0.0, 1e20, 3.14159265358979, -0.000123456, 1e100,
		299792.458, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NaN};

	// format, then C's printf output for each of VALUES, separated by |
	private static final String[][] C_OUTPUT = {
		{"%G", "1000|-72|0|45|0.125|0.15|2.5|1E-05|0.0001|123456|1.23457E+06|10|-0|1E+20|3.14159|-0.000123456|1E+100|299792|INF|-INF|NAN"},
		{"%.3f", "1000.000|-72.000|0.000|45.000|0.125|0.150|2.500|0.000|0.000|123456.000|1234567.000|10.000|-0.000|100000000000000000000.000|3.142|-0.000|10000000000000000159028911097599180468360808563945281389781327557747838772170381060813469985856815104.000|299792.458|inf|-inf|nan"},
		{"%.3G", "1E+03|-72|0|45|0.125|0.15|2.5|1E-05|0.0001|1.23E+05|1.23E+06|10|-0|1E+20|3.14|-0.000123|1E+100|3E+05|INF|-INF|NAN"},
		{"%.7G", "1000|-72|0|45|0.125|0.15|2.5|1E-05|0.0001|123456|1234567|10|-0|1E+20|3.141593|-0.000123456|1E+100|299792.5|INF|-INF|NAN"},
		{"%.10G", "1000|-72|0|45|0.125|0.15|2.5|1E-05|0.0001|123456|1234567|9.9999996|-0|1E+20|3.141592654|-0.000123456|1E+100|299792.458|INF|-INF|NAN"},
		{"%08.2f", "01000.00|-0072.00|00000.00|00045.00|00000.12|00000.15|00002.50|00000.00|00000.00|123456.00|1234567.00|00010.00|-0000.00|100000000000000000000.00|00003.14|-0000.00|10000000000000000159028911097599180468360808563945281389781327557747838772170381060813469985856815104.00|299792.46|     inf|    -inf|     nan"},
		{"%.2f", "1000.00|-72.00|0.00|45.00|0.12|0.15|2.50|0.00|0.00|123456.00|1234567.00|10.00|-0.00|100000000000000000000.00|3.14|-0.00|10000000000000000159028911097599180468360808563945281389781327557747838772170381060813469985856815104.00|299792.46|inf|-inf|nan"},
		{"%.1f", "1000.0|-72.0|0.0|45.0|0.1|0.1|2.5|0.0|0.0|123456.0|1234567.0|10.0|-0.0|100000000000000000000.0|3.1|-0.0|10000000000000000159028911097599180468360808563945281389781327557747838772170381060813469985856815104.0|299792.5|inf|-inf|nan"},
		{"%.0f", "1000|-72|0|45|0|0|2|0|0|123456|1234567|10|-0|100000000000000000000|3|-0|10000000000000000159028911097599180468360808563945281389781327557747838772170381060813469985856815104|299792|inf|-inf|nan"},
		{"%08.3G", "0001E+03|-0000072|00000000|00000045|0000.125|00000.15|000002.5|0001E-05|000.0001|1.23E+05|1.23E+06|00000010|-0000000|0001E+20|00003.14|-0.000123|001E+100|0003E+05|     INF|    -INF|     NAN"},
	};


	@Test
	void floatingConversionsMatchC()
	{
		for (String[] row : C_OUTPUT)
		{
			PrintfFormat pf = new PrintfFormat(row[0]);
			String[] expected = row[1].split("\\|");
			for (int i = 0; i < VALUES.length; ++i)
				assertEquals(expected[i], pf.sprintf(Double.valueOf(VALUES[i])), row[0] + " of " + VALUES[i]);
		}
		// sprintg and the shared formats give the same as sprintf
		assertEquals("1.23E+06", PrintfFormat.PFORMAT_3G.sprintg(1234567.0));
		assertEquals("299792.5", PrintfFormat.PFORMAT_7G.sprintg(299792.458));
		assertEquals("-0.000", PrintfFormat.PFORMAT_3.sprintf(Double.valueOf(-0.0001)));
		assertEquals("0.1", PrintfFormat.PFORMAT_4G.sprintg(0.1f));
	}


	@Test
	void integersMatchC()
	{
		// C: printf("%02d|%04d|%05d|%05d|%d", 7, 2000, 12, -42, INT_MIN)
		assertEquals("07", new PrintfFormat("%02d").sprintf(7));
		assertEquals("2000", new PrintfFormat("%04d").sprintf(2000));
		assertEquals("00012", new PrintfFormat("%05d").sprintf(Integer.valueOf(12)));
		assertEquals("-0042", new PrintfFormat("%05d").sprintf(-42));
		assertEquals("-2147483648", new PrintfFormat("%d").sprintf(Integer.MIN_VALUE));

		assertThrows(IllegalArgumentException.class, () -> new PrintfFormat("%x"));
		assertThrows(IllegalArgumentException.class, () -> new PrintfFormat("value %d"));
		assertThrows(IllegalArgumentException.class, () -> new PrintfFormat("%d%%"));
	}
}
