/*
 * Removes the selected source node from the sources window. Datasets, catalogs and bookmarks are
 * each removed through their own subpanel.
 */
package gov.nasa.giss.panoply.action;

import gov.nasa.giss.data.nc.NcCatalog;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkNode;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class PanRemoveOneSourceAction extends AbstractAction {
	private final PanSourcesFrame parent_;
	
	public PanRemoveOneSourceAction(PanSourcesFrame f) {
		super(PanProperties.MENU_PROPS.getString("clear"));
		parent_ = f;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object node = parent_.getSelectedNode();
		if( node == null ) return;
		
		// The node's runtime type picks the subpanel. Any other node type, like a null selection,
		// is ignored.
		if( node instanceof NcDataset ) {
			parent_.getSubpanel(PanSourcesFrame.Subpanel.DATASETS)
				.removeNode((NcDataset)node);
		}
		else if( node instanceof NcCatalog ) {
			parent_.getSubpanel(PanSourcesFrame.Subpanel.CATALOGS)
				.removeNode((NcCatalog)node);
		}
		else if( node instanceof PanBookmarkNode ) {
			parent_.getSubpanel(PanSourcesFrame.Subpanel.BOOKMARKS)
				.removeNode((PanBookmarkNode)node);
		}
	}
}
