/*
 * Checks the color table reader against small files written on the fly: discrete and gradient .cpt
 * tables, .rgb lists with whole or fractional levels, files that must be refused, and the file
 * name filter. Each test writes its input into a per-test temporary directory through write, hands
 * the file to AbstractColorTable.read, and checks colors, outlier colors and range limits. Colors
 * are compared as opaque ARGB ints, and the boolean argument of the getters asks for the reversed
 * table.
 */
package gov.nasa.giss.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the color table file forms. */
public class ColorTableTest {

	/**
	 * JUnit sets this field to a fresh directory before each test and removes it afterwards, so
	 * files from one test never reach another.
	 */
	@TempDir
	File dir;

	/**
	 * The name matters as well as the text: the tests expect the suffix to pick the file form and
	 * the base name to become the table's name.
	 */
	private File write(String name, String text) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void discreteCptKeepsOneColorPerSliceWithItsOutliersAndRange() throws IOException {
		// Each slice names its color in a different notation (slash-separated, space-separated,
		// hex), with trailing label text, and B, F and N give the colors below the range, above it
		// and for missing values.
		AbstractColorTable ct = AbstractColorTable.read(write("steps.cpt",
			"# COLOR_MODEL = RGB\n"
			+ "-10 255/0/0 0 255/0/0 ; label\n"
			+ "0 0 255 0 10 0 255 0 L\n"
			+ "10 #0000ff 20 #0000ff\n"
			+ "B 9/9/9\nF 7 7 7\nN 128\n"));
		assertEquals("steps", ct.getName());
		// Each slice has the same color at both ends, so each slice keeps one color: three slices
		// give three colors.
		assertEquals(3, ct.getColorCount());
		assertEquals(0xffff0000, ct.getRgbAt(0, false));
		assertEquals(0xff00ff00, ct.getRgbAt(1, false));
		// Reversed, index 0 is the last slice, which is blue.
		assertEquals(0xff0000ff, ct.getRgbAt(0, true));
		assertEquals(0xff090909, ct.getMinOutlierRgb(false));
		assertEquals(0xff070707, ct.getMaxOutlierRgb(false));
		// Reversing also swaps the outliers, so the low outlier becomes the F color 7/7/7.
		assertEquals(0xff070707, ct.getMinOutlierRgb(true));
		assertTrue(ct.hasRangeLimits());
		// The range runs from the first slice's lower z of -10 to the last slice's upper z of 20.
		assertEquals(-10.0, ct.getRangeMinimum());
		assertEquals(20.0, ct.getRangeMaximum());
	}

	@Test
	public void gradientCptIsSampledAndANormalizedOneHasRangeOnlyFromItsHeader() throws IOException {
		// A single gradient slice in the one-number gray form, running from gray 0 at z 0 to gray
		// 255 at z 1, is sampled into SAMPLED_COUNT colors.
		AbstractColorTable ct = AbstractColorTable.read(write("ramp.cpt", "0 0 1 255\n"));
		assertEquals(CptColorTable.SAMPLED_COUNT, ct.getColorCount());
		// sample i is taken at z = (i + 0.5) / 256 between gray 0 and gray 255
		assertEquals(0xff404040, ct.getRgbAt(64, false));
		// Sample 128 lies at z 128.5/256, so gray is 255 * 0.502 ≈ 127.998, which must round to
		// 128 (0x80); sample 64 gives 64.25, which rounds to 64 (0x40).
		assertEquals(0xff808080, ct.getRgbAt(128, false));
		// Without a B line, the low outlier is the first sampled color, black.
		assertEquals(0xff000000, ct.getMinOutlierRgb(false));
		// The z values span only 0 to 1, and there is no header, so the table has no range.
		assertFalse(ct.hasRangeLimits());

		// The slices span only -1 to 0, yet the range must come from the RANGE header as -5 to 5.
		ct = AbstractColorTable.read(write("hinged.cpt", "# RANGE = -5/5\n-1 0/0/255 0 255/255/255\n"));
		assertTrue(ct.hasRangeLimits());
		assertEquals(-5.0, ct.getRangeMinimum());
		assertEquals(5.0, ct.getRangeMaximum());
	}

	@Test
	public void rgbListTakesWholeOrFractionalLevelsAndEndColorsAsOutliers() throws IOException {
		// The ncolors line, the comment line and the blank line are all skipped, which leaves
		// three colors.
		AbstractColorTable ct = AbstractColorTable.read(write("list.rgb",
			"ncolors=3\n# r g b\n0 0 0\n\n128 64 32\n255 255 255\n"));
		assertEquals(3, ct.getColorCount());
		// The levels 128, 64 and 32 become 0x80, 0x40 and 0x20.
		assertEquals(0xff804020, ct.getRgbAt(1, false));
		assertEquals(0xff000000, ct.getMinOutlierRgb(false));
		assertEquals(0xffffffff, ct.getMaxOutlierRgb(false));
		assertFalse(ct.hasRangeLimits());

		// The suffix is accepted in upper case, and levels from 0 to 1 are scaled, so 0.5 * 255 =
		// 127.5 rounds to 128, giving 0xffff8000.
		ct = AbstractColorTable.read(write("frac.RGB", "1.0 0.5 0.0\n0.0 0.0 1.0\n"));
		assertEquals(0xffff8000, ct.getRgbAt(0, false));
		// Reversed, index 1 is the first color of the two.
		assertEquals(0xffff8000, ct.getRgbAt(1, true));
	}

	@Test
	public void badFilesAreRefused() throws IOException {
		// Each case must raise IOException: an HSV model, named colors, z going down, no slices at
		// all, whole and fractional levels mixed, a level of 256, and a .txt suffix.
		assertThrows(IOException.class, () -> AbstractColorTable.read(write("hsv.cpt",
			"# COLOR_MODEL = HSV\n0 0-1-1 1 300-1-1\n")));
		assertThrows(IOException.class, () -> AbstractColorTable.read(write("named.cpt", "0 black 1 white\n")));
		assertThrows(IOException.class, () -> AbstractColorTable.read(write("down.cpt", "1 0/0/0 0 9/9/9\n")));
		assertThrows(IOException.class, () -> AbstractColorTable.read(write("empty.cpt", "# nothing\n")));
		assertThrows(IOException.class, () -> AbstractColorTable.read(write("mixed.rgb", "0 0 0\n0.5 0.5 0.5\n")));
		assertThrows(IOException.class, () -> AbstractColorTable.read(write("over.rgb", "0 0 256\n")));
		assertThrows(IOException.class, () -> AbstractColorTable.read(write("table.txt", "0 0 0\n")));
	}

	@Test
	public void filterAcceptsOnlyExistingTableFiles() throws IOException {
		// The suffix check ignores case, rejects .gmt, and rejects a missing file even when its
		// suffix fits.
		assertTrue(ColorTableFilenameFilter.isColorTableName(write("a.CPT", "")));
		assertTrue(ColorTableFilenameFilter.isColorTableName(write("b.rgb", "")));
		assertFalse(ColorTableFilenameFilter.isColorTableName(write("c.gmt", "")));
		assertFalse(ColorTableFilenameFilter.isColorTableName(new File(dir, "missing.cpt")));
	}
}
