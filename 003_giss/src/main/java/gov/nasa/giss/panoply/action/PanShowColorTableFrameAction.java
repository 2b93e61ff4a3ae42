/*
 * Shared menu action that, each time it fires, gets the Color Tables window's shared instance,
 * refreshes it, then reveals it.
 */
package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.colortable.PanColorTableFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shared action that shows the Color Tables window (built on first use) in front.
 */
public final class PanShowColorTableFrameAction extends AbstractAction {

	/**
	 * Holder idiom: INSTANCE is built on the first getSharedInstance call, and the JVM initializes
	 * this holder only once.
	 */
	private static class Singleton {
		private static final PanShowColorTableFrameAction INSTANCE = new PanShowColorTableFrameAction();
	}

	public static PanShowColorTableFrameAction getSharedInstance() {
		return Singleton.INSTANCE;
	}

	/**
	 * Private, so the holder's instance is the only one.
	 */
	private PanShowColorTableFrameAction() {
		super("Color Tables");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PanColorTableFrame frame = PanColorTableFrame.getSharedInstance();
		frame.refresh();
		frame.reveal();
	}
}
