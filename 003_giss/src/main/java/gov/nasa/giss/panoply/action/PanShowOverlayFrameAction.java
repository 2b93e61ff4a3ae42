/*
 * Shared menu action that refreshes the Overlays window's shared instance and then reveals it,
 * each time it fires.
 */
package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.overlay.PanOverlayFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shared action that shows the Overlays window (built on first use) in front.
 */
public final class PanShowOverlayFrameAction extends AbstractAction {

	/**
	 * The nested holder defers building the action until getSharedInstance first runs; the JVM
	 * initializes this class once.
	 */
	private static class Singleton {
		private static final PanShowOverlayFrameAction INSTANCE = new PanShowOverlayFrameAction();
	}

	public static PanShowOverlayFrameAction getSharedInstance() {
		return Singleton.INSTANCE;
	}

	private PanShowOverlayFrameAction() {
		super("Overlays");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PanOverlayFrame frame = PanOverlayFrame.getSharedInstance();
		frame.refresh();
		frame.reveal();
	}
}
