/*
 * One shared menu action, got from getSharedInstance, that ends the program by calling
 * PanQuitHandler.quit.
 */
package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.util.PanProperties;
import gov.nasa.giss.panoply.util.PanQuitHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * File ▸ Quit: saves the preferences, bookmarks and history, then ends the application.
 */
public final class PanQuitAction extends AbstractAction {

	/**
	 * Holder class: INSTANCE is created on the first getSharedInstance call, and only once.
	 */
	private static class Singleton {
		private static final PanQuitAction INSTANCE = new PanQuitAction();
	}

	public static PanQuitAction getSharedInstance() {
		return Singleton.INSTANCE;
	}

	private PanQuitAction() {
		super(PanProperties.MENU_PROPS.getString("quit"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PanQuitHandler.quit();
	}
}
