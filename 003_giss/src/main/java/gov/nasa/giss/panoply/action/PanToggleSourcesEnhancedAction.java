package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Turns on or off the enhanced (interpreted) description in the info panel, rather than the
 * file's own: flips the preference sources:info.enhanced, as PanToggleSourcesInfoAction does
 * sources:info.vis.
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
		PanToggleSourcesInfoAction.flip("sources:info.enhanced");
	}
}
