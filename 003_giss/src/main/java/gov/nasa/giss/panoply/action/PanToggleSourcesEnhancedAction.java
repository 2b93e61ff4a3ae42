package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanProperties;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Turns on or off the enhanced (interpreted) description in the info panel, rather than the file's own: flips the preference sources:info.enhanced, then lays the Sources window's
 * visible panel out again and refreshes the menus.
 */
public final class PanToggleSourcesEnhancedAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private static class Singleton {
		private static final PanToggleSourcesEnhancedAction INSTANCE = new PanToggleSourcesEnhancedAction();
	}

	public static PanToggleSourcesEnhancedAction getSharedInstance() {
		return Singleton.INSTANCE;
	}

	private PanToggleSourcesEnhancedAction() {
		super(PanProperties.MENU_PROPS.getString("toggle-enhanced-mode"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final PanPreferences prefs = PanPreferences.getSharedInstance();
		prefs.setBoolean("sources:info.enhanced", !prefs.getBoolean("sources:info.enhanced"));
		PanSourcesFrame sframe = PanSourcesFrame.getSharedInstance();
		sframe.remakeLayout();
		sframe.refresh();
		GuiUtils.refreshFrontFrameMenuBar();
	}
}
