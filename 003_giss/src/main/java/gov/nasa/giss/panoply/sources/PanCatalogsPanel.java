package gov.nasa.giss.panoply.sources;

import gov.nasa.giss.data.nc.NcCatalog;
import gov.nasa.giss.data.nc.NcCatalogNode;
import gov.nasa.giss.panoply.bookmarks.PanHistoryList;
import gov.nasa.giss.ui.treetable.TreeTable;
import gov.nasa.giss.ui.treetable.TreeTableModel;
import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Catalogs tab of the Sources window: the THREDDS catalogs opened, each a tree of its
 * folders and datasets. A double click on a dataset (or the open-catalog-data action) opens
 * it into the Datasets tab.
 */
public class PanCatalogsPanel extends PanSourcesPanel {

	private static final long serialVersionUID = 1L;

	private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final List<NcCatalog> catalogs_ = new ArrayList<>();
	private final CatalogTreeModel tree_ = new CatalogTreeModel();

	public PanCatalogsPanel(PanSourcesFrame sframe) {
		super(sframe);

		TreeTable table = new TreeTable(new TreeTableModel(tree_) {
			private static final long serialVersionUID = 1L;

			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public String getColumnName(int column) {
				return (column==0) ? "Name" : "Type";
			}

			@Override
			public Object getValueAt(Object node, int column) {
				if(node instanceof NcCatalog) return "Catalog";
				NcCatalogNode cn = (NcCatalogNode)node;
				if(cn.isFolder()) return "Folder";
				return cn.isOpenable() ? "Dataset" : "Dataset (no HTTP access)";
			}
		});
		table.setName("catalogs-table");
		// after the table has taken the new selection (its own listener hears of it last)
		table.getSelectionModel().addListSelectionListener(e -> EventQueue.invokeLater(this::refreshFrame));
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount()!=2 || !SwingUtilities.isLeftMouseButton(e)) return;
				TreeTableNode node = getSelectedNode();
				if(node instanceof NcCatalogNode && ((NcCatalogNode)node).isOpenable())
					openSelectedDataset();
			}
		});
		setTreeTable(table);
	}

	/**
	 * Reads the catalog at the URL, records it in the history, and shows it (its top level
	 * opened) and selects it.
	 *
	 * @throws IOException if the URL holds no THREDDS catalog, saying why
	 */
	public NcCatalogNode addCatalog(URL url) throws IOException, URISyntaxException {
		final NcCatalog cat = new NcCatalog(url.toURI());
		PanHistoryList.getSharedInstance().addBookmark(cat);
		// The tree changes on the event thread only; a later turn there if called off it.
		Runnable show = () -> {
			catalogs_.add(cat);
			tree_.fireStructureChanged();
			treeTable_.getTreeTableModel().setExpanded(cat, true);
			treeTable_.setSelectedNode(cat);
		};
		if(EventQueue.isDispatchThread())
			show.run();
		else
			EventQueue.invokeLater(show);
		return cat;
	}

	/** Returns the catalogs shown, in the order they were opened. */
	public NcCatalog[] getCatalogs() {
		return catalogs_.toArray(new NcCatalog[0]);
	}

	@Override
	public void removeNode(NcCatalog cat) {
		if(catalogs_.remove(cat)) tree_.fireStructureChanged();
	}

	@Override
	public void clear() {
		catalogs_.clear();
		tree_.fireStructureChanged();
	}

	@Override
	public void refreshActions() {
		super.refreshActions();
		TreeTableNode node = getSelectedNode();
		boolean openable = (node instanceof NcCatalogNode) && ((NcCatalogNode)node).isOpenable();
		enableAction("open-catalog-data", openable);
		enableAction("add-bookmark", openable || (node instanceof NcCatalog));
		enableAction("remove-one", node instanceof NcCatalog);
	}

	private void openSelectedDataset() {
		Action a = (sframe_==null || sframe_.getActionHash()==null) ? null
				: sframe_.getActionHash().get("open-catalog-data");
		if(a!=null && a.isEnabled())
			a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "open-catalog-data"));
	}

	private void refreshFrame() {
		if(sframe_!=null && sframe_.getActionHash()!=null && sframe_.getVisibleSubpanel()==this)
			sframe_.refresh();
	}

	/** The catalogs under a hidden root, each with its folders and datasets. */
	private class CatalogTreeModel implements TreeModel {
		private final Object root_ = "catalogs";
		private final EventListenerList listeners_ = new EventListenerList();

		@Override
		public Object getRoot() {
			return root_;
		}

		@Override
		public Object getChild(Object parent, int index) {
			if(parent==root_) return catalogs_.get(index);
			return ((NcCatalogNode)parent).getChildAt(index);
		}

		@Override
		public int getChildCount(Object parent) {
			if(parent==root_) return catalogs_.size();
			try {
				return ((NcCatalogNode)parent).getChildCount();
			} catch(RuntimeException exc) {
				// a referenced catalog that can't be read shows as an empty folder
				LOGGER.warn("Could not read the catalog folder {}: {}", parent, exc.toString());
				return 0;
			}
		}

		@Override
		public boolean isLeaf(Object node) {
			if(node==root_) return false;
			return ((NcCatalogNode)node).isLeaf();
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			if(parent==root_) return catalogs_.indexOf(child);
			return ((NcCatalogNode)parent).getIndex((NcCatalogNode)child);
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
			listeners_.add(TreeModelListener.class, l);
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
			listeners_.remove(TreeModelListener.class, l);
		}

		void fireStructureChanged() {
			TreeModelEvent e = new TreeModelEvent(this, new Object[] { root_ });
			for(TreeModelListener l : listeners_.getListeners(TreeModelListener.class))
				l.treeStructureChanged(e);
		}
	}
}
