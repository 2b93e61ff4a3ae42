/*
 * Tests ConfigFile's write-then-read round trip and the rewrite of a settings file with groups and
 * items by GeneralConfig.store.
 */
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ConfigFileTest {
	@TempDir
	File dir;

	@Test
	void defaultsAreWrittenCommentedOutAndReadBackAsDefaults() throws Exception {
		File file = new File(dir, "a.cfg");
		ConfigFile configFile = new ConfigFile(file.getPath());
		// The file does not exist yet, so the constructor reads no lines.
		assertEquals(0, configFile.nrLines());
		configFile.newFile();
		configFile.writeToken("Title:", "Mine", "Data Manager");
		configFile.writeToken("Columns:", "2", "2");
		configFile.writeln();
		configFile.writeToken("Group Name:", "G", null);
		configFile.store();
		// Columns equals its default and is written commented out, while Group Name has no default
		// and is written as is.
		assertEquals("Title: Mine\n# Columns: 2\n\nGroup Name: G\n", Files.readString(file.toPath()));

		configFile = new ConfigFile(file.getPath());
		assertEquals(4, configFile.nrLines());
		assertEquals("Mine", configFile.readToken("Title:", "Data Manager"));
		// The commented Columns line is skipped, so the caller's default 3 comes back, not the
		// stored 2.
		assertEquals("3", configFile.readToken("Columns:", "3"));
		// The next line is Group Name, which does not match, so the default is returned and the
		// position stays on that line.
		assertEquals("default", configFile.readToken("Source folder:", "default"));
		assertEquals("G", configFile.readToken("Group Name:", "none"));
		// Past the last line readToken can only return the default.
		assertEquals("none", configFile.readToken("Group Name:", "none"));
		configFile.rewind();
		assertEquals("Mine", configFile.readToken("Title:", "Data Manager"));
	}

	@Test
	void groupsAndItemsAreReadInTurnAndWrittenBack() throws Exception {
		File file = Gui.write(new File(dir, "b.cfg"), "Columns: 3\n"
			+ "Group Name: A\nDated folders: doy\nItem Name: a1\nPattern: *a1*\nItem Name: a2\nTimes per day: 4\n"
			+ "Group Name: B\nItem Name: b1\n");
		// Reading and storing rewrites the file with a header comment and every setting, defaults
		// commented out.
		new GeneralConfig(new ConfigFile(file.getPath())).store();
		String text = Files.readString(file.toPath());
		assertTrue(text.startsWith("# This file will be automatically overwritten"), text);
		assertTrue(text.contains("\n# Title: Data Manager\n"), text);
		assertTrue(text.contains("\nColumns: 3\n"), text);
		// The data folder was not given, so its empty value equals the default "" and is written
		// as the bare label commented out.
		assertTrue(text.contains("\nGroup Name: A\n# Data folder:\nDated folders: doy\n"), text);
		// Item a2 gets its unset Pattern and Process settings commented out before its own Times
		// per day, and group B follows A in file order.
		assertTrue(text.matches("(?s).*Group Name: A\n.*Item Name: a1\nPattern: \\*a1\\*\n.*Item Name: a2\n# Pattern:\n# Process: yes\nTimes per day: 4\n.*Group Name: B\n.*Item Name: b1\n.*"), text);
	}
}
