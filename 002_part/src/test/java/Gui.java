import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import static org.junit.jupiter.api.Assertions.fail;

/** Drives the data manager's windows from the tests; every wait ends after a timeout. */
class Gui {
	static <T> T onEdt(Supplier<T> supplier) {
		if (SwingUtilities.isEventDispatchThread()) {
			return supplier.get();
		}
		AtomicReference<T> result = new AtomicReference<T>();
		try {
			SwingUtilities.invokeAndWait(() -> result.set(supplier.get()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result.get();
	}

	static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 10000;
		while (!onEdt(() -> condition.getAsBoolean())) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the program on the settings file and returns its window. */
	static JFrame start(File settings) {
		DataManager.main(new String[] { settings.getPath() });
		AtomicReference<JFrame> frame = new AtomicReference<JFrame>();
		waitFor(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing() && f instanceof JFrame) {
					frame.set((JFrame) f);
				}
			}
			return frame.get() != null;
		}, "the window");
		return frame.get();
	}

	/** Closes the window as its close box does, and waits till it's gone. */
	static void close(JFrame frame) {
		onEdt(() -> {
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		waitFor(() -> !frame.isDisplayable(), "the window to close");
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The panel with this title in its border. */
	static JPanel panel(Container root, String title) {
		return onEdt(() -> find(root, JPanel.class, p -> p.getBorder() instanceof TitledBorder && ((TitledBorder) p.getBorder()).getTitle().equals(title)));
	}

	/** The field that the label names. */
	static <T extends Component> T field(Container root, String label, Class<T> type) {
		return type.cast(onEdt(() -> find(root, JLabel.class, l -> l.getText().equals(label)).getLabelFor()));
	}

	static void setText(Container root, String label, String text) {
		JTextField field = field(root, label, JTextField.class);
		onEdt(() -> {
			field.setText(text);
			return null;
		});
	}

	static JButton button(Container root, String text) {
		return onEdt(() -> find(root, JButton.class, b -> b.getText().equals(text)));
	}

	/** Clicks later on the event thread, as a dialog the click opens blocks it. */
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(() -> button.doClick());
	}

	/** Waits for the message box with this title, returns its message and closes it with the button. */
	static String answer(String title, String buttonText) {
		AtomicReference<JDialog> dialog = new AtomicReference<JDialog>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) {
					dialog.set((JDialog) w);
				}
			}
			return dialog.get() != null;
		}, "the message '" + title + "'");
		String message = onEdt(() -> String.valueOf(find(dialog.get(), JOptionPane.class, p -> true).getMessage()));
		click(button(dialog.get(), buttonText));
		waitFor(() -> !dialog.get().isShowing(), "the message to close");
		return message;
	}

	/** The text of the log window of the main window. */
	static String log(JFrame frame) {
		return onEdt(() -> find(frame.getOwnedWindows()[0], JTextPane.class, p -> true).getText());
	}

	static File write(File file, String text) throws Exception {
		Files.writeString(file.toPath(), text);
		return file;
	}

	/** Name of a satellite file: its segment number at 36, its date and time at 46 (the default positions). */
	static String fileName(String item, int segment, String dateTime) {
		return String.format("H-000-MSG2__-MSG2________-%-9s-%06d___-%s-C_", item, segment, dateTime).replace(' ', '_');
	}

	static String daysAgo(int days) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	static File touch(File folder, String name) throws Exception {
		folder.mkdirs();
		return write(new File(folder, name), name);
	}
}
