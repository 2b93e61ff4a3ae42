/*
 * Starts the data manager on a settings file in a fresh temporary folder and drives it as a user
 * would, through the Gui helpers: set fields, click buttons, answer message boxes, then close the
 * window. Each test then checks the result on disk and in the log window: settings written back,
 * files sorted into dated folders, refusal and error messages. Most tests end through the close
 * box, so the settings are saved each time. newDayDeletesOldFiles skips the window and calls
 * GeneralConfig directly, setting its private dayNr by reflection to force the daily cleanup.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs of the data manager, each from its start. */
@Timeout(60)
class DataManagerTest {
	/**
	 * A new empty folder for each test, so no settings or files carry over between tests.
	 */
	@TempDir
	File dir;

	/** Settings of one group with two items, its source, unmatched and data folders in dir. */
	private File settings(String extra) throws Exception {
		// The folders exist before Start, so the folder checks pass; startIsRefusedWithItsMessage
		// deletes src afterwards to get the refusal.
		new File(dir, "src").mkdirs();
		new File(dir, "other").mkdirs();
		new File(dir, "data").mkdirs();
		// extra lands among the general settings before the group. IR_108 keeps cycles 1200 and
		// 1215, expects 3 segments and stores segments 1 and 2; VIS006 has only a pattern.
		return Gui.write(new File(dir, "dm.cfg"), "Title: Test Manager\n"
			+ "Source folder: " + new File(dir, "src") + "\n"
			+ "Unmatched files folder: " + new File(dir, "other") + "\n"
			+ extra
			+ "\nGroup Name: MSG\nData folder: " + new File(dir, "data") + "\n"
			+ "\nItem Name: IR_108\nPattern: *IR_108*\nTimes per day: 96\nTimes to store: 1200,1215\nExpected segments: 3\nSegments to store: 1,2\n"
			+ "\nItem Name: VIS006\nPattern: *VIS006*\n");
	}

	/**
	 * The Abort button exists only while the processor runs; waiting for an enabled Start again
	 * makes sure it has stopped before the test goes on.
	 */
	private void abort(JFrame frame) {
		Gui.waitFor(() -> Gui.button(frame, "Abort") != null, "the Abort button");
		Gui.click(Gui.button(frame, "Abort"));
		Gui.waitFor(() -> Gui.button(frame, "Start") != null && Gui.button(frame, "Start").isEnabled(), "Start again");
	}

	/**
	 * A missing settings file is replaced by a sample group and item, with the title commented
	 * out, so the window shows the default title.
	 */
	@Test
	void firstStartWritesSampleSettings() throws Exception {
		File file = new File(dir, "new.cfg");
		JFrame frame = Gui.start(file);
		String text = Files.readString(file.toPath());
		assertTrue(text.contains("\nGroup Name: Sample Group\n"), text);
		assertTrue(text.contains("\nItem Name: Sample Item\n"), text);
		assertTrue(text.contains("\n# Title: Data Manager\n"), text);
		assertEquals("Data Manager", frame.getTitle());
		JTabbedPane tabs = Gui.onEdt(() -> Gui.find(frame, JTabbedPane.class, t -> true));
		assertEquals(1, tabs.getTabCount());
		assertEquals("Sample Group", tabs.getTitleAt(0));
		Gui.close(frame);
	}

	/**
	 * An autostart delay of 3600 keeps the processor idle while the fields are edited.
	 */
	@Test
	void changedSettingsAreStoredOnExit() throws Exception {
		File file = settings("Autostart delay: 3600\n");
		JFrame frame = Gui.start(file);
		Gui.setText(frame, "Source folder:", "/elsewhere");
		Gui.setText(Gui.panel(frame, "IR_108"), "Times to store:", "1230");
		// The checkbox is changed on the event thread, as Swing requires.
		Gui.onEdt(() -> {
			Gui.field(Gui.panel(frame, "VIS006"), "Process:", JCheckBox.class).setSelected(false);
			return null;
		});
		Gui.close(frame);
		String text = Files.readString(file.toPath());
		assertTrue(text.contains("\nSource folder: /elsewhere\n"), text);
		assertTrue(text.contains("\nTimes to store: 1230\n"), text);
		// The item's Process line is written right after its pattern, and "no" stands for an
		// unticked box.
		assertTrue(text.contains("\nItem Name: VIS006\nPattern: *VIS006*\nProcess: no\n"), text);

		// A second start on the same file must show the stored values again.
		JFrame again = Gui.start(file);
		assertEquals("/elsewhere", Gui.onEdt(() -> Gui.field(again, "Source folder:", JTextField.class).getText()));
		assertEquals("1230", Gui.onEdt(() -> Gui.field(Gui.panel(again, "IR_108"), "Times to store:", JTextField.class).getText()));
		assertFalse(Gui.onEdt(() -> Gui.field(Gui.panel(again, "VIS006"), "Process:", JCheckBox.class).isSelected()));
		Gui.close(again);
	}

	/**
	 * Of the six satellite files, four match a stored time and segment; segment 3 and cycle 1245
	 * are not stored.
	 */
	@Test
	void startSortsIncomingFiles() throws Exception {
		JFrame frame = Gui.start(settings("Autostart delay: 3600\n"));
		File src = new File(dir, "src");
		String[] kept = { Gui.fileName("IR_108", 1, "200612011200"), Gui.fileName("IR_108", 2, "200612011200"), Gui.fileName("IR_108", 1, "200612011215"), Gui.fileName("VIS006", 1, "200612011200") };
		String[] unwanted = { Gui.fileName("IR_108", 3, "200612011200"), Gui.fileName("IR_108", 1, "200612011245") };
		for (String name : kept) {
			Gui.touch(src, name);
		}
		for (String name : unwanted) {
			Gui.touch(src, name);
		}
		// Matches neither pattern, so it must end up in the unmatched files folder.
		Gui.touch(src, "readme.txt");
		// record what the activity text and progress bar show
		List<String> texts = new ArrayList<String>();
		List<Integer> values = new ArrayList<Integer>();
		// The listeners are attached before Start, so every status change during the run is
		// recorded.
		Gui.onEdt(() -> {
			// The activity display is the only text field that can't be edited.
			JTextField activity = Gui.find(frame, JTextField.class, f -> !f.isEditable());
			activity.getDocument().addDocumentListener(new DocumentListener() {
				// Only insertions are recorded: when the text is replaced, the removal fires with
				// an empty field.
				public void insertUpdate(DocumentEvent e) { texts.add(activity.getText()); }
				public void removeUpdate(DocumentEvent e) { }
				public void changedUpdate(DocumentEvent e) { }
			});
			JProgressBar bar = Gui.find(frame, JProgressBar.class, b -> true);
			bar.addChangeListener(e -> values.add(bar.getValue()));
			return null;
		});

		Gui.click(Gui.button(frame, "Start"));
		// An empty source folder shows that every file was moved or dropped.
		Gui.waitFor(() -> src.list().length == 0, "the source folder to empty");
		// Stopping first means the processor no longer touches the files while they are checked.
		abort(frame);

		File day = new File(dir, "data/2006/12/01");
		for (String name : kept) {
			assertTrue(new File(day, name).exists(), name);
		}
		// Exactly the four kept files are in the day folder: the unwanted ones were not stored
		// there.
		assertEquals(kept.length, day.list().length);
		assertTrue(new File(dir, "other/readme.txt").exists());
		String log = Gui.log(frame);
		// Cycle 1215 has 1 of the 3 expected segments, so 2 are missing. With 96 times per day the
		// cycles are 15 minutes apart, so 1245 after 1215 leaves one cycle, 1230, missing.
		assertTrue(log.contains("Missing 2 segment(s) for MSG:IR_108 at cycle 200612011215"), log);
		assertTrue(log.contains("Missing 1 cycle(s) for MSG:IR_108 after cycle 200612011215"), log);
		// Each group's log file is named after the group and lies in its data folder.
		String logfile = Files.readString(new File(dir, "data/MSG.log").toPath());
		assertTrue(logfile.contains("Missing 1 cycle(s)") && logfile.contains("Cycle 200612011200 of MSG complete"), logfile);
		assertTrue(texts.containsAll(List.of("Reading source folder", "MSG:IR_108: Processing ...", "MSG:VIS006: Processing ...", "Moving unmatched files")), texts.toString());
		assertTrue(values.containsAll(List.of(1, 2, 3, 4, 5)), values.toString());
		Gui.close(frame);
	}

	/**
	 * Three refusals in turn: a missing source folder, an hour out of range, and a missing data
	 * folder, which the user is offered to create.
	 */
	@Test
	void startIsRefusedWithItsMessage() throws Exception {
		File file = settings("Autostart delay: 3600\n");
		new File(dir, "src").delete();
		JFrame frame = Gui.start(file);
		Gui.click(Gui.button(frame, "Start"));
		// answer returns the dialog's message and dismisses it with OK.
		assertEquals("Please ensure that the source folder exists.", Gui.answer("Incorrect input", "OK"));

		Gui.setText(frame, "Source folder:", new File(dir, "other").getPath());
		// Hour 24 lies outside 00 to 23.
		Gui.setText(Gui.panel(frame, "IR_108"), "Times to store:", "1200,2400");
		Gui.click(Gui.button(frame, "Start"));
		assertEquals("MSG:IR_108: The hours can be between 00 and 23.", Gui.answer("Incorrect input", "OK"));

		// "all" stores every time, which gets past the time check.
		Gui.setText(Gui.panel(frame, "IR_108"), "Times to store:", "all");
		File data = new File(dir, "new/data");
		// Neither new nor new/data exists, so both must be created.
		Gui.setText(frame, "Data folder:", data.getPath());
		Gui.click(Gui.button(frame, "Start"));
		assertEquals("MSG: folder '" + data.getAbsolutePath() + "' does not exist.\nCreate all folders?", Gui.answer("Output folders do not exist", "Yes"));
		// With the folders made, the run starts, so it is aborted before closing.
		Gui.answer("Output folders created.", "OK");
		assertTrue(data.isDirectory());
		abort(frame);
		Gui.close(frame);
	}

	@Test
	void abortStopsTheProcessor() throws Exception {
		JFrame frame = Gui.start(settings("Autostart delay: 3600\n"));
		JButton button = Gui.button(frame, "Start");
		Gui.click(button);
		// The same button is relabelled Abort while the processor runs.
		Gui.waitFor(() -> button.getText().equals("Abort"), "the Abort button");
		JTextField source = Gui.field(frame, "Source folder:", JTextField.class);
		assertTrue(Gui.onEdt(() -> source.getWidth() >= source.getPreferredSize().width), "the wider button doesn't squeeze the fields");
		abort(frame);
		assertEquals("Start", button.getText());
		Gui.waitFor(() -> Gui.log(frame).contains("Stopped"), "Stopped in the log");
		// A file added after the stop must stay put; 300 ms gives a running processor time to move
		// it.
		Gui.touch(new File(dir, "src"), "later.txt");
		Thread.sleep(300);
		assertFalse(new File(dir, "other/later.txt").exists());
		Gui.close(frame);
	}

	@Test
	void errorStopsTheProcessorWithItsMessage() throws Exception {
		JFrame frame = Gui.start(settings("Autostart delay: 3600\n"));
		// "xx" in the minutes makes the date and time unreadable.
		Gui.touch(new File(dir, "src"), Gui.fileName("VIS006", 1, "2006120112xx"));
		Gui.click(Gui.button(frame, "Start"));
		assertEquals("Failed to read the date and time from '2006120112xx'", Gui.answer("Error", "OK"));
		Gui.waitFor(() -> Gui.button(frame, "Start") != null, "Start again");
		assertTrue(Gui.log(frame).contains("Error: Failed to read the date and time"));
		Gui.close(frame);
	}

	@Test
	void logWindowFollowsTheMainWindow() throws Exception {
		JFrame frame = Gui.start(settings("Autostart delay: 3600\n"));
		Gui.click(Gui.button(frame, "View Log"));
		// The log window is taken to be the first window the main window owns.
		Gui.waitFor(() -> frame.getOwnedWindows()[0].isShowing(), "the log window");
		// The log window sits against the right edge of the main window.
		Gui.waitFor(() -> frame.getOwnedWindows()[0].getX() == frame.getX() + frame.getWidth(), "the log window beside");
		Gui.onEdt(() -> {
			frame.setLocation(frame.getX() + 37, frame.getY() + 21);
			return null;
		});
		// After the main window moves by 37 and 21 pixels, the log window must keep its place
		// beside it, top edges level.
		Gui.waitFor(() -> frame.getOwnedWindows()[0].getX() == frame.getX() + frame.getWidth() && frame.getOwnedWindows()[0].getY() == frame.getY(), "the log window to follow");
		Gui.close(frame);
	}

	@Test
	void autostartAfterTheDelay() throws Exception {
		JFrame frame = Gui.start(settings("Autostart delay: 1\n"));
		Gui.touch(new File(dir, "src"), "readme.txt");
		// Right after opening, the Start button is still shown, so nothing started before the
		// 1-second delay.
		assertNotNull(Gui.button(frame, "Start"), "not started before the delay");
		// Only an automatic start can move the file, since Start is never clicked.
		Gui.waitFor(() -> new File(dir, "other/readme.txt").exists(), "the autostart");
		abort(frame);
		Gui.close(frame);
	}

	/**
	 * Group A keeps 2 days. B's data folder lies inside A's and sets no limit, so A's cleanup must
	 * leave B's files alone.
	 */
	@Test
	void newDayDeletesOldFiles() throws Exception {
		File data = new File(dir, "data");
		File ownData = new File(dir, "data/B");
		ConfigFile configFile = new ConfigFile(Gui.write(new File(dir, "days.cfg"), "Source folder: " + dir + "/src\nUnmatched files folder: " + dir + "/other\n"
			+ "Group Name: A\nData folder: " + data + "\nDays to keep: 2\nItem Name: IR\nPattern: *IR_108*\n"
			+ "Group Name: B\nData folder: " + ownData + "\nItem Name: IR\nPattern: *IR_108*\n").getPath());
		// Three days old, in a subfolder, so the cleanup must remove the emptied folder as well.
		File old = Gui.touch(new File(data, "old"), Gui.fileName("IR_108", 1, Gui.daysAgo(3)));
		File recent = Gui.touch(data, Gui.fileName("IR_108", 1, Gui.daysAgo(1)));
		File otherGroups = Gui.touch(ownData, Gui.fileName("IR_108", 1, Gui.daysAgo(3)));
		new File(dir, "src").mkdirs();
		GeneralConfig config = new GeneralConfig(configFile);
		// The settings panel is built on the event thread before any processing.
		Gui.onEdt(() -> config.addToPanel(new JFrame()));
		// The first pass only records the day, so nothing is deleted yet.
		config.processFiles();
		assertTrue(old.exists(), "not a new day yet");
		Field dayNr = GeneralConfig.class.getDeclaredField("dayNr");
		dayNr.setAccessible(true);
		// Setting the stored day number to 0 makes the next pass see a new day.
		dayNr.setInt(config, 0);
		config.processFiles();
		assertFalse(old.getParentFile().exists());
		// One day old is within the 2 days kept.
		assertTrue(recent.exists());
		assertTrue(otherGroups.exists());
	}
}
