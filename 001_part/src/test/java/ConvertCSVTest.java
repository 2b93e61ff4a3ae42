/*
 * Runs ConvertCSV.main on text fed through a swapped System.in and checks what it prints to
 * System.out: the chosen columns in order, or the usage text when no column is given.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ConvertCSVTest {

	/**
	 * Restores the real streams in finally even if main throws, and turns CRLF into LF so the
	 * expected strings hold on any line separator.
	 */
	static String run(String input, String... args) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(buf, true, "UTF-8"));
			ConvertCSV.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString("UTF-8").replace("\r\n", "\n");
	}

	@Test
	void keepsChosenColumnsInOrderAndDropsThosePastTheEnd() throws Exception {
		// Columns 3 then 1 of "a,b,c,d" give "c,a", "x,y,z" gives "z,x", and the one-field line
		// "only" has no column 3, leaving just "only".
		assertEquals("c,a\nz,x\nonly\n", run("a,b,c,d\nx,y,z\nonly\n", "3", "1"));
		assertEquals("b\n", run("a,b,c\n", "0", "2"));
	}

	@Test
	void printsUsageWithoutArguments() throws Exception {
		assertTrue(run("a,b\n").contains("Usage      : java ConvertCSV"));
	}
}
