package gov.nasa.giss.panoply.util;

import gov.nasa.giss.panoply.bookmarks.PanBookmarkList;
import gov.nasa.giss.panoply.bookmarks.PanHistoryList;
import gov.nasa.giss.panoply.prefs.PanPreferences;

/**
 * Ends the application: stores the preferences, bookmarks and history, then exits. Once quitting
 * has begun, the background preference saver stands aside (isQuitting).
 */
public final class PanQuitHandler {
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
	 * bookmarks and the history to the user's folder (each store logs its own failure).
	 */
	public static synchronized void saveAll() {
		quitting_ = true;
		PanPreferences.getSharedInstance().save();
		PanBookmarkList.getSharedInstance().save();
		PanHistoryList.getSharedInstance().save();
	}
}
