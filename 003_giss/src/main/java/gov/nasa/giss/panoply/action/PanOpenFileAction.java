package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.io.PanFileUtils;
import gov.nasa.giss.panoply.ui.PanFrame;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * File ▸ Open: shows the file chooser over the frame and opens each chosen dataset file in the
 * Sources window.
 */
public final class PanOpenFileAction extends AbstractAction {

	private final PanFrame frame_;

	public PanOpenFileAction(PanFrame frame) {
		super(PanProperties.MENU_PROPS.getString("open"));
		frame_ = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PanFileUtils.showOpenDialog(frame_);
	}
}
