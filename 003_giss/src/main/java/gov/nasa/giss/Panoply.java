package gov.nasa.giss;

import gov.nasa.giss.panoply.bookmarks.PanBookmarkList;
import gov.nasa.giss.panoply.bookmarks.PanHistoryList;
import gov.nasa.giss.panoply.io.PanFileUtils;
import gov.nasa.giss.panoply.macos.PanMacApplication;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanNetcdfUtils;
import gov.nasa.giss.panoply.util.PanPrefsSaver;
import gov.nasa.giss.panoply.util.PanQuitHandler;
import gov.nasa.giss.panoply.util.PanUtils;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.regex.Pattern;

import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the viewer: reads the preferences, sets up the netCDF library, schedules the
 * background saving of preferences, shows the Sources window (on macOS after the desktop
 * integration), then opens each dataset file or URL given as an argument, or, with none given and
 * the preference files:launch.dialog set, shows the open-file dialog.
 * <p>
 * Usage: java gov.nasa.giss.Panoply [file-or-URL ...]
 */
public final class Panoply {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** Milliseconds between background saves of the preferences. */
	private static final long SAVE_PERIOD = 60_000L;

	/** An argument that starts with a URL scheme (two or more letters, then ":"). */
	private static final Pattern URL_ARG = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]+:.*");

	private static boolean started_ = false;

	private Panoply() {}

	/**
	 * Start the viewer with the given files or URLs. If the viewer is already running in this
	 * JVM, only opens them.
	 */
	public static void main(String[] args) {
		synchronized (Panoply.class) {
			if (started_) {
				openArguments(args);
				return;
			}
			started_ = true;
		}

		PanPreferences prefs = PanPreferences.getSharedInstance();
		PanNetcdfUtils.initNetcdf(new Hashtable<PanNetcdfUtils.Key, Object>());
		new Timer("preferences-saver", true).schedule(new PanPrefsSaver(), SAVE_PERIOD, SAVE_PERIOD);

		// The desktop integration must come before any other window work; it throws on any other
		// platform.
		if (PlatformUtils.isMacintosh()) PanMacApplication.initiate();

		PanUtils.getColorTableResourceList();
		PanBookmarkList.getSharedInstance();
		PanHistoryList.getSharedInstance().enforceAgeLimit(prefs.getInt("history:age.limit"));

		try {
			EventQueue.invokeAndWait(Panoply::showSourcesFrame);
		} catch (Exception exc) {
			LOGGER.error("Could not show the Sources window: {}", exc.toString());
			throw new IllegalStateException("Could not show the Sources window", exc);
		}

		if (args.length > 0) {
			openArguments(args);
		} else if (prefs.getBoolean("files:launch.dialog")) {
			EventQueue.invokeLater(() -> PanFileUtils.showOpenDialog(PanSourcesFrame.getSharedInstance()));
		}
	}

	private static void showSourcesFrame() {
		PanSourcesFrame sframe = PanSourcesFrame.getSharedInstance();
		if (!PlatformUtils.isMacintosh()) {
			// Elsewhere no hidden frame keeps the application going: closing the Sources window
			// quits, saving as File > Quit does.
			sframe.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			sframe.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					PanQuitHandler.quit();
				}
			});
		}
		sframe.setVisible(true);
	}

	/**
	 * Open each argument, in order, each in its own turn on the event thread (so that a message
	 * about one that fails doesn't hold up the others): a local path or file: URL as a local
	 * dataset, a URL ending in .xml as a remote catalog, any other URL as a remote dataset.
	 */
	public static void openArguments(String... args) {
		for (final String arg : args) {
			if (arg.isEmpty()) continue;
			EventQueue.invokeLater(() -> openArgument(arg));
		}
	}

	private static void openArgument(String arg) {
		PanSourcesFrame sframe = PanSourcesFrame.getSharedInstance();
		// A Windows path such as C:\data\x.nc has a one-letter "scheme", which the pattern skips.
		if (URL_ARG.matcher(arg).matches()) {
			URI uri;
			try {
				uri = new URI(arg);
			} catch (URISyntaxException exc) {
				LOGGER.error("Not a valid URL: {} ({})", arg, exc.getReason());
				return;
			}
			if ("file".equalsIgnoreCase(uri.getScheme())) {
				PanFileUtils.openLocalDataset(sframe, uri);
			} else if (uri.getPath() != null && uri.getPath().toLowerCase().endsWith(".xml")) {
				PanFileUtils.openRemoteCatalog(sframe, uri);
			} else {
				PanFileUtils.openDataset(uri);
			}
		} else {
			PanFileUtils.openLocalDataset(sframe, new File(arg).getAbsoluteFile().toURI());
		}
	}
}
