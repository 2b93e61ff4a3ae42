/*
 * Opens the dataset behind the Catalogs tab's selected entry by passing its data URI to
 * PanFileUtils.openDataset.
 */
package gov.nasa.giss.panoply.action;

import gov.nasa.giss.data.nc.NcCatalogNode;
import gov.nasa.giss.panoply.io.PanFileUtils;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanProperties;
import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the dataset selected in the Sources window's Catalogs tab into its Datasets tab.
 */
public class PanOpenCatalogDatasetAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final PanSourcesFrame sframe_;

	public PanOpenCatalogDatasetAction(PanSourcesFrame sframe) {
		super(PanProperties.SOURCES_PROPS.getString("open-catalog-data"));
		sframe_ = sframe;
		// Starts disabled, so the menu item does nothing until setEnabled(true) is called on it.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Reads the Catalogs tab's selection even when another tab is visible; any other kind of
		// node, or an entry that isn't openable, makes the action return silently.
		TreeTableNode node = sframe_.getSubpanel(PanSourcesFrame.Subpanel.CATALOGS).getSelectedNode();
		if(!(node instanceof NcCatalogNode) || !((NcCatalogNode)node).isOpenable()) return;
		PanFileUtils.openDataset(((NcCatalogNode)node).getDataURI());
	}
}
