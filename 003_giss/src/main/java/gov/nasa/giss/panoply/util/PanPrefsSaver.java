/*
 * Timer task that saves the shared preferences, unless the application is quitting or this task's
 * previous save has not yet finished.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.panoply.prefs.PanPreferences;

import java.util.TimerTask;

public class PanPrefsSaver 
extends TimerTask {

	private boolean saving_ = false;

	@Override
	public void run() {
		if (PanQuitHandler.isQuitting()) return;
		if (saving_) return;
		saving_ = true;
		PanPreferences.getSharedInstance().save();
		saving_ = false;
	}

}
