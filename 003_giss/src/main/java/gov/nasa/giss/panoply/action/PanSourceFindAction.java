package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shows the search bar of the Sources window's visible panel, to find a source by name.
 */
public class PanSourceFindAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final PanSourcesFrame parent_;

	public PanSourceFindAction(PanSourcesFrame f) {
		super(PanProperties.MENU_PROPS.getString("find"));
		parent_ = f;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		parent_.showSearch();
	}
}
