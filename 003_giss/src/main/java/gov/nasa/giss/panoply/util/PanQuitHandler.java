package gov.nasa.giss.panoply.util;

import gov.nasa.giss.panoply.bookmarks.PanBookmarkList;
import gov.nasa.giss.panoply.bookmarks.PanHistoryList;
import gov.nasa.giss.panoply.prefs.PanPreferences;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ends the application: stores the preferences, bookmarks and history, then exits. Once quitting
 * has begun, the background preference saver stands aside (isQuitting).
 */
public final class PanQuitHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private static volatile boolean quitting_ = false;

	private PanQuitHandler() {}

	public static boolean isQuitting() {
		return quitting_;
	}

	/**
	 * Save everything and exit the JVM.
	 */
	public static void quit() {
		saveAll();
		System.exit(0);
	}

	/**
	 * The saving part of quit: marks the application as quitting and writes the preferences, the
	 * bookmarks and the history to the user's folder. A failure in one store is logged and does
	 * not keep the others from being written.
	 */
	public static synchronized void saveAll() {
		quitting_ = true;
		LOGGER.debug("Quitting: saving preferences, bookmarks and history");
		try {
			PanPreferences.getSharedInstance().save();
		} catch (Exception exc) {
			LOGGER.error("Could not save preferences: {}", exc.toString());
		}
		try {
			PanBookmarkList.getSharedInstance().save();
		} catch (Exception exc) {
			LOGGER.error("Could not save bookmarks: {}", exc.toString());
		}
		try {
			PanHistoryList.getSharedInstance().save();
		} catch (Exception exc) {
			LOGGER.error("Could not save history: {}", exc.toString());
		}
	}
}
