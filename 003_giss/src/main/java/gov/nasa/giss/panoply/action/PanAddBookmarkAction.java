/*
 * Builds a bookmark from the Sources window's visible tab and passes it to the frame. On the
 * Datasets tab it uses the dataset's URL, typed as local or remote. On other tabs it uses a
 * catalog's URI, or an openable catalog entry's data URI, together with its name.
 */
package gov.nasa.giss.panoply.action;

import gov.nasa.giss.data.nc.NcCatalog;
import gov.nasa.giss.data.nc.NcCatalogNode;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.panoply.bookmarks.PanBookmark;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkType;
import gov.nasa.giss.panoply.sources.PanDnVPanel;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.sources.PanSourcesPanel;
import gov.nasa.giss.panoply.util.PanProperties;
import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds a bookmark for the source selected in the Sources window: the dataset (of a selected
 * variable too) in the Datasets tab, or in the Catalogs tab a catalog or one of its datasets.
 */
public class PanAddBookmarkAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final PanSourcesFrame sframe_;

	public PanAddBookmarkAction(PanSourcesFrame sframe) {
		super(PanProperties.MENU_PROPS.getString("add-bookmark"));
		sframe_ = sframe;
		// Starts disabled, so the menu item does nothing until setEnabled(true) is called on it.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PanSourcesPanel panel = sframe_.getVisibleSubpanel();
		try {
			PanBookmark b = null;
			if(panel instanceof PanDnVPanel) {
				NcDataset ncd = ((PanDnVPanel)panel).getSelectedDataset();
				if(ncd!=null) {
					URL url = ncd.getURL();
					// Only a file: URL counts as local; any other protocol, https for example,
					// gives REMOTE_DATASET.
					PanBookmarkType type = "file".equals(url.getProtocol())
						? PanBookmarkType.LOCAL_DATASET : PanBookmarkType.REMOTE_DATASET;
					// A dataset bookmark gets no name here, unlike the two catalog cases below.
					b = new PanBookmark(type, url, null);
				}
			} else {
				TreeTableNode node = panel.getSelectedNode();
				if(node instanceof NcCatalog) {
					NcCatalog cat = (NcCatalog)node;
					b = new PanBookmark(PanBookmarkType.CATALOG, cat.getURI(), cat.getName());
				} else if(node instanceof NcCatalogNode && ((NcCatalogNode)node).isOpenable()) {
					NcCatalogNode cn = (NcCatalogNode)node;
					b = new PanBookmark(PanBookmarkType.REMOTE_DATASET, cn.getDataURI(), cn.getName());
				}
			}
			sframe_.addBookmarksNode(b);
		} catch(IOException | URISyntaxException exc) {
			LOGGER.warn("Could not add bookmark: {}", exc.toString());
		}
	}
}
