/*
 * Runs the config's file processing on a daemon thread that the constructor starts, repeating it
 * every ten seconds until abort() is called. When the loop ends the registered listeners get an
 * ActionEvent on the event thread whose command is "Ready" after an abort or the exception's
 * message after a failure. abort() sets the volatile flag and wakes the waiting thread through the
 * shared lock.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class FileProcessor implements Runnable {
	private GeneralConfig config;
	private LogWindow logWindow;
	private List<ActionListener> listeners;
	private volatile boolean aborted;
	private Object lock;
	
	private static final long WAIT_BETWEEN_RUNS = 10000; // milliseconds
	
	// Start processing the files of the config until aborted
	public FileProcessor(GeneralConfig config, LogWindow logWindow) {
		this.config = config;
		this.logWindow = logWindow;
		this.listeners = new ArrayList<ActionListener>();
		this.aborted = false;
		this.lock = new Object();
		Thread thread = new Thread(this, "FileProcessor");
		// A daemon thread does not keep the JVM running once the window is gone.
		thread.setDaemon(true);
		thread.start();
	}
	
	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}
	
	public void abort() {
		aborted = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}
	
	public void run() {
		String msg = "Ready";
		try {
			while (!aborted) {
				config.processFiles();
				synchronized (lock) {
					// Checking the flag while holding the lock means an abort that arrives after
					// processFiles returns is not missed; abort notifies under the same lock, so
					// the thread stops at once instead of waiting ten seconds.
					if (!aborted) {
						lock.wait(WAIT_BETWEEN_RUNS);
					}
				}
			}
			logWindow.log("Aborted", false);
		} catch (Exception exception) {
			// Some exceptions have no message, so their toString is sent instead of null.
			msg = (exception.getMessage() != null) ? exception.getMessage() : exception.toString();
		}
		// tell the listeners on the event thread that processing stopped
		final ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, msg);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (ActionListener listener : listeners) {
					listener.actionPerformed(event);
				}
			}
		});
	}
	
	// Returns true if the file was copied
	public static boolean copyFile(File source, File destination) {
		try {
			// Without copy options Files.copy fails when the destination already exists, and that
			// case returns false like any other I/O error.
			Files.copy(source.toPath(), destination.toPath());
			return true;
		} catch (IOException exception) {
			return false;
		}
	}
}
