/*
 * Checks what DateUtils reads from the 12-digit date and time in a file name, and the folders and
 * minute differences it derives from it.
 */
import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DateUtilsTest {
	@Test
	void dateAndTimeAreReadFromTheFileName() {
		DateUtils du = new DateUtils(2, 0);
		File file = new File("x_200612312345_y");
		assertEquals("200612312345", du.getCycle(file));
		assertEquals("2345", du.getTime(file));
		// 1 Jan 2007 00:00 UTC is 1167609600 seconds; 900 seconds earlier gives 23:45 on 31 Dec,
		// read as UTC.
		assertEquals(1167608700000L, du.getFileDateTime(file).getTime());
		assertEquals("2006" + File.separator + "12" + File.separator + "31", du.getDatedFolder(file));
		// 2006 is not a leap year, so 31 December is day 365.
		assertEquals("2006" + File.separator + "365", du.getDoyFolder(file));
		assertEquals(45, du.diffInMins(file, "200612312300"));
		assertEquals(1440 + 45, du.diffInMins(file, "200612302300"));
		assertFalse(du.fileIsOld(file), "0 days: kept for ever");
	}
}
