/*
 * Menu action that iconifies the frame it was built for.
 */
package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.ui.PanFrame;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Minimizes (iconifies) the frame whose Window menu holds this action.
 */
public final class PanMinimizeFrameAction extends AbstractAction {

	private final PanFrame frame_;

	public PanMinimizeFrameAction(PanFrame frame) {
		super(PanProperties.MENU_PROPS.getString("minimize-window"));
		frame_ = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// OR-ing in ICONIFIED keeps any maximized bits, so restoring the frame brings it back
		// maximized.
		frame_.setExtendedState(frame_.getExtendedState() | Frame.ICONIFIED);
	}
}
