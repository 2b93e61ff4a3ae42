package gov.nasa.giss.panoply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.overlay.MapOverlay;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.util.PanParameterKeys;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The preference store's rules that the start and quit rest on: typed defaults, typed values
 * written and read back, and stored text that doesn't fit a key's type.
 */
public class PanPreferencesTest {

	@TempDir
	Path dir;

	@Test
	public void valuesKeepTheirTypesThroughTheStore() throws Exception {
		File file = dir.resolve("prefs.xml").toFile();
		PanPreferences prefs = new PanPreferences(file);

		// The defaults give each key its type: a typed setter only changes a key of that type.
		assertThrows(IllegalArgumentException.class, () -> prefs.setInt("sources:info.vis", 3));

		// (Ints, booleans and strings go through the store in the quit test of PanStartTest.)
		prefs.setDouble("plot:lonlat.proj.lon0", -97.25);
		// New keys, in a new group, of the types without a default here.
		prefs.set("extra:tint", new Color(12, 34, 56));
		prefs.set("extra:factor", 1.25f);
		prefs.set("extra:caption", "two  words ");
		prefs.save();
		assertTrue(file.isFile());

		PanPreferences next = new PanPreferences(file);
		assertEquals(-97.25, next.getDouble("plot:lonlat.proj.lon0"));
		assertEquals(new Color(12, 34, 56), next.getColor("extra:tint"));
		assertEquals(1.25f, next.getFloat("extra:factor"));
		assertEquals("two  words ", next.getString("extra:caption"));
	}

	@Test
	public void storedTextIsReadAsTheDefaultsType() throws Exception {
		File file = dir.resolve("prefs.xml").toFile();
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<preferences>\n"
				+ "  <pref key=\"sources:bounds.width\" type=\"int\" value=\"wide\" />\n"
				+ "  <pref key=\"files:launch.dialog\" type=\"string\" value=\"TRUE\" />\n"
				+ "  <pref key=\"files:save.animation.frate\" type=\"string\" value=\" 24 \" />\n"
				+ "  <pref key=\"beta:newer.key\" type=\"double\" value=\"2.5\" />\n"
				+ "</preferences>\n";
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));

		PanPreferences prefs = new PanPreferences(file);
		// A value that doesn't parse as the default's type leaves the default.
		assertEquals(680, prefs.getInt("sources:bounds.width"));
		// The default's type wins over the stored one.
		assertTrue(prefs.getBoolean("files:launch.dialog"));
		assertEquals(24, prefs.getInt("files:save.animation.frate"));
		// A key without a default is read as the type it was stored with.
		assertEquals(2.5, prefs.getDouble("beta:newer.key"));
	}

	@Test
	public void overlayPreferenceIsStoredByName() throws Exception {
		File file = dir.resolve("prefs.xml").toFile();
		PanPreferences prefs = new PanPreferences(file);
		String key = PanParameterKeys.P_LON_LAT_OVERLAY_NAME[0];

		Object overlay = prefs.get(key);
		assertTrue(overlay instanceof MapOverlay, "overlay looked up by name: " + overlay);
		assertEquals("world_coast.gmt", ((MapOverlay) overlay).getName());

		prefs.save();
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("key=\"" + key + "\" type=\"string\" value=\"world_coast.gmt\""), text);
		assertTrue(new PanPreferences(file).get(key) instanceof MapOverlay);
	}
}
