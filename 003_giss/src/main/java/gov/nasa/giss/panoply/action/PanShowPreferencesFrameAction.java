package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.prefsui.PanPreferencesFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shared action that shows the Preferences window (built on first use), reloaded from the current preferences, in front.
 */
public final class PanShowPreferencesFrameAction extends AbstractAction {

	/**
	 * The holder class creates the single shared instance on the first getSharedInstance call.
	 */
	private static class Singleton {
		private static final PanShowPreferencesFrameAction INSTANCE = new PanShowPreferencesFrameAction();
	}

	public static PanShowPreferencesFrameAction getSharedInstance() {
		return Singleton.INSTANCE;
	}

	private PanShowPreferencesFrameAction() {
		super("Preferences...");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PanPreferencesFrame frame = PanPreferencesFrame.getSharedInstance();
		frame.refresh();
		frame.reveal();
	}
}
