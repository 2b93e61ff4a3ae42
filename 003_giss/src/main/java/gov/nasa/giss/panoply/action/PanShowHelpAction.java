package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.help.PanHelpFrame;
import gov.nasa.giss.panoply.help.PanHelpFrameJFX;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Help ▸ Help: shows the help window, either the Swing one or the JavaFX one.
 */
public final class PanShowHelpAction extends AbstractAction {

	private static class Swing {
		private static final PanShowHelpAction INSTANCE = new PanShowHelpAction(false);
	}

	private static class JFX {
		private static final PanShowHelpAction INSTANCE = new PanShowHelpAction(true);
	}

	/** The action showing the Swing help window. */
	public static PanShowHelpAction getSharedInstance() {
		return Swing.INSTANCE;
	}

	/** The action showing the JavaFX help window. */
	public static PanShowHelpAction getJFXInstance() {
		return JFX.INSTANCE;
	}

	private final boolean jfx_;

	private PanShowHelpAction(boolean jfx) {
		super(PanProperties.MENU_PROPS.getString(jfx ? "help-jfx" : "help"));
		jfx_ = jfx;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (jfx_) PanHelpFrameJFX.getSharedInstance().reveal();
		else PanHelpFrame.getSharedInstance().reveal();
	}
}
