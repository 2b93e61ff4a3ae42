package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.io.PanFileUtils;
import gov.nasa.giss.panoply.ui.PanFrame;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * File ▸ Open Remote Dataset (or Open Remote Catalog): asks for a URL over the frame and opens
 * the dataset (or the catalog) it names.
 */
public final class PanOpenRemoteAction extends AbstractAction {

	private final PanFrame frame_;
	private final boolean catalog_;

	/**
	 * @param catalog true for the action that opens a catalog, false for a dataset
	 */
	public PanOpenRemoteAction(PanFrame frame, boolean catalog) {
		super(PanProperties.MENU_PROPS.getString(catalog ? "open-remote-catalog" : "open-remote"));
		frame_ = frame;
		catalog_ = catalog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (catalog_) PanFileUtils.showOpenRemoteCatalogDialog(frame_);
		else PanFileUtils.showOpenRemoteDialog(frame_);
	}
}
