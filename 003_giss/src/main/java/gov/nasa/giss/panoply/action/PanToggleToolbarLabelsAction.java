/*
 * Toggles whether the sources window's toolbar shows labels. It flips a stored preference and then
 * refreshes the sources window and the front frame's menu bar. A single shared instance ignores
 * repeat triggers that come too close together.
 */
package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanProperties;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.event.ActionEvent;
import java.lang.invoke.MethodHandles;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PanToggleToolbarLabelsAction extends AbstractAction {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private static final String ACTION_NAME = PanProperties.MENU_PROPS.getString("toggle-toolbar-labels");
	
	/**
	 * The nested holder class creates the instance only when getSharedInstance is first called.
	 */
	private static class Singleton {
		private static final PanToggleToolbarLabelsAction INSTANCE = new PanToggleToolbarLabelsAction();
	}
	
	public static synchronized PanToggleToolbarLabelsAction getSharedInstance() {
		return Singleton.INSTANCE;
	}

	/**
	 * Holds the time of the last toggle that took effect. It starts at 0, so the first action
	 * always passes the 200 ms check.
	 */
	private long last_;
	
	private PanToggleToolbarLabelsAction() {
		super(ACTION_NAME);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		/* Ignore an action that arrives within 200 ms of the previous one. */
		long now = System.currentTimeMillis();
		// For example, actions at 1000 ms and 1150 ms differ by 150, so the second is dropped.
		if( (now - last_) < 200 ) {
			LOGGER.debug("Too soon, {}; do nothing", (now - last_));
			return;
		}
		
		final PanPreferences prefs = PanPreferences.getSharedInstance();
		final boolean newVal = ! prefs.getBoolean("sources:toolbar.labels");
		prefs.setBoolean("sources:toolbar.labels", newVal);
		PanSourcesFrame.getSharedInstance().refresh();

		GuiUtils.refreshFrontFrameMenuBar();
		
		// This is updated only after a toggle takes effect, so ignored actions do not push the 200
		// ms window forward.
		last_ = now;
	}
}
