package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanProperties;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Turns on or off the info panel below the Datasets and Catalogs lists: flips the preference sources:info.vis, then lays the Sources window's
 * visible panel out again and refreshes the menus.
 */
public final class PanToggleSourcesInfoAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private static class Singleton {
		private static final PanToggleSourcesInfoAction INSTANCE = new PanToggleSourcesInfoAction();
	}

	public static PanToggleSourcesInfoAction getSharedInstance() {
		return Singleton.INSTANCE;
	}

	private PanToggleSourcesInfoAction() {
		super(PanProperties.MENU_PROPS.getString("toggle-info"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		flip("sources:info.vis");
	}

	/**
	 * Flips the boolean preference, then lays the Sources window's visible panel out again and
	 * refreshes the menus.
	 */
	static void flip(String key) {
		final PanPreferences prefs = PanPreferences.getSharedInstance();
		prefs.setBoolean(key, !prefs.getBoolean(key));
		PanSourcesFrame sframe = PanSourcesFrame.getSharedInstance();
		sframe.remakeLayout();
		sframe.refresh();
		GuiUtils.refreshFrontFrameMenuBar();
	}
}
