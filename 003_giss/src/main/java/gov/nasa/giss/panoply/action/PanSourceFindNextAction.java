package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Selects the next source in the Sources window's visible panel whose name holds the search
 * bar's text; the search bar says so when none does.
 */
public class PanSourceFindNextAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final PanSourcesFrame parent_;

	public PanSourceFindNextAction(PanSourcesFrame f) {
		super(PanProperties.MENU_PROPS.getString("find-next"));
		parent_ = f;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		parent_.findNext();
	}
}
