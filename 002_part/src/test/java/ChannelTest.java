/*
 * Tests Channel.checkData and isMyFile on channels read from small settings files that Gui.write
 * puts into a temporary folder.
 */
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ChannelTest {
	@TempDir
	File dir;

	private String check(String times, String segments) throws Exception {
		// Each case has 96 times per day and 8 expected segments; the expected segment count is
		// the upper bound in the segment messages.
		File file = Gui.write(new File(dir, "c.cfg"), "Item Name: I\nTimes per day: 96\nTimes to store: " + times + "\nExpected segments: 8\nSegments to store: " + segments + "\n");
		Channel channel = new Channel("G");
		assertTrue(channel.read(new ConfigFile(file.getPath())));
		return channel.checkData();
	}

	@Test
	void checkDataNamesTheFaultyEntry() throws Exception {
		assertEquals("", check("all", "all"));
		assertEquals("", check("0000, 2359", "1,8"));
		// Messages start with the group name then the item name, here "G:I:".
		assertEquals("G:I: Please enter at least one segment to store, or 'all'", check("all", ""));
		assertEquals("G:I: The minimum segment number possible is 1.", check("all", "0"));
		// Segment 9 is past the 8 expected segments, so the maximum named is 8.
		assertEquals("G:I: The maximum segment number possible is 8.", check("all", "2,9"));
		assertEquals("G:I: Failed to understand the segments to store. Please enter 'all' or a comma-separated list of the segment numbers to store.", check("all", "1;2"));
		assertEquals("G:I: Please enter at least one time to store, or 'all'", check("", "all"));
		String times = "G:I: Failed to understand the times to store. Please enter 'all' or a comma-separated list of four-digit times to store (e.g. 1300,1315,1330).";
		// "130" has three digits, so the list fails as a whole rather than by range.
		assertEquals(times, check("1200,130", "all"));
		assertEquals(times, check("12h0", "all"));
		// Hour 24 is out of range, while 1260 fails on its minutes 60.
		assertEquals("G:I: The hours can be between 00 and 23.", check("2400", "all"));
		assertEquals("G:I: The minutes can be between 00 and 59.", check("1260", "all"));
	}

	@Test
	void patternTakesPlusSignLiterally() throws Exception {
		File file = Gui.write(new File(dir, "c.cfg"), "Item Name: I\nPattern: *VIS+IR*.nc\n");
		Channel channel = new Channel("G");
		assertTrue(channel.read(new ConfigFile(file.getPath())));
		// The name holds "VIS+IR" literally; the second name holds "VISSIR", which a regex reading
		// of "S+" would match, so isMyFile must reject it.
		assertTrue(channel.isMyFile(new File(dir, "W_XX-EUMETSAT,VIS+IR+HRV,MSG4+SEVIRI_20261219.nc")));
		assertFalse(channel.isMyFile(new File(dir, "W_XX-EUMETSAT,VISSIR,MSG4_20261219.nc")));
	}
}
