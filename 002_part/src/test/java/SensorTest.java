/*
 * Builds the settings and processor without a window and runs processFiles twice with copying on.
 * It checks that group D stores only cycle 1200 in year/day-of-year folders, that F stores flat,
 * and that the sources stay in place.
 */
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SensorTest {
	@TempDir
	File dir;

	@Test
	void copiedFilesGoToDayOfYearAndFlatFolders() throws Exception {
		File src = new File(dir, "src");
		File doy = new File(dir, "doy");
		File flat = new File(dir, "flat");
		File other = new File(dir, "other");
		other.mkdirs();
		doy.mkdirs();
		// D expects 2 segments per cycle but only segment 1 arrives, so its cycle can't be
		// complete.
		ConfigFile configFile = new ConfigFile(Gui.write(new File(dir, "s.cfg"), "Source folder: " + src + "\nUnmatched files folder: " + other + "\nCopy files: yes\n"
			+ "Group Name: D\nData folder: " + doy + "\nDated folders: doy\nItem Name: IR\nPattern: *IR_108*\nTimes per day: 96\nTimes to store: 1200\nExpected segments: 2\n"
			+ "Group Name: F\nData folder: " + flat + "\nDated folders: no\nItem Name: VIS\nPattern: *VIS006*\n").getPath());
		File ir = Gui.touch(src, Gui.fileName("IR_108", 1, "200702031200"));
		File notKept = Gui.touch(src, Gui.fileName("IR_108", 1, "200702031215"));
		File vis = Gui.touch(src, Gui.fileName("VIS006", 1, "200702031215"));
		File unmatched = Gui.touch(src, "readme.txt");
		GeneralConfig config = new GeneralConfig(configFile);
		Gui.onEdt(() -> config.addToPanel(new JFrame()));
		config.processFiles();
		// The second pass sees the same source files again, since copying leaves them in place.
		config.processFiles();

		// 3 February 2007 is day 034: 31 days of January plus 3.
		assertTrue(new File(doy, "2007/034/" + ir.getName()).exists());
		assertFalse(new File(doy, "2007/034/" + notKept.getName()).exists());
		assertTrue(new File(flat, vis.getName()).exists());
		assertTrue(new File(other, unmatched.getName()).exists());
		assertTrue(ir.exists() && notKept.exists() && vis.exists() && unmatched.exists(), "copied, not moved");
		// Counting segment 1 again on the second pass would reach 2 of 2 and wrongly mark the
		// cycle complete.
		assertFalse(Files.readString(new File(doy, "D.log").toPath()).contains("complete"), "files copied again are counted once");
	}
}
