package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shared action that brings the Sources window to the front (showing it if it was closed).
 */
public final class PanShowSourcesFrameAction extends AbstractAction {

	/** The holder class creates the single shared instance on the first getSharedInstance call. */
	private static class Singleton {
		private static final PanShowSourcesFrameAction INSTANCE = new PanShowSourcesFrameAction();
	}

	public static PanShowSourcesFrameAction getSharedInstance() {
		return Singleton.INSTANCE;
	}

	private PanShowSourcesFrameAction() {
		super(PanProperties.MENU_PROPS.getString("show-sources-window"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The frame is looked up only here, never while menus are being built: the Sources window
		// builds its own menus inside its constructor.
		PanSourcesFrame.getSharedInstance().reveal();
	}
}
