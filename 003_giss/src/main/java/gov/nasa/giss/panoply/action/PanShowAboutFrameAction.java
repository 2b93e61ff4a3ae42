/*
 * Menu action with one shared instance; firing it has the About window's shared instance refresh
 * itself, then reveal itself.
 */
package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.about.PanAboutFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shared action that shows the About window (built on first use) in front.
 */
public final class PanShowAboutFrameAction extends AbstractAction {

	/**
	 * The holder is initialized, building the action, only when getSharedInstance first reads
	 * INSTANCE; class initialization runs that just once.
	 */
	private static class Singleton {
		private static final PanShowAboutFrameAction INSTANCE = new PanShowAboutFrameAction();
	}

	public static PanShowAboutFrameAction getSharedInstance() {
		return Singleton.INSTANCE;
	}

	private PanShowAboutFrameAction() {
		super("About");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PanAboutFrame frame = PanAboutFrame.getSharedInstance();
		frame.refresh();
		frame.reveal();
	}
}
