package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Removes every source from the Sources window's visible panel (closing the datasets, on the
 * Datasets tab).
 */
public class PanRemoveAllSourcesAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final PanSourcesFrame parent_;

	public PanRemoveAllSourcesAction(PanSourcesFrame f) {
		super(PanProperties.SOURCES_PROPS.getString("remove-all"));
		parent_ = f;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		parent_.clear();
		parent_.refresh();
	}
}
