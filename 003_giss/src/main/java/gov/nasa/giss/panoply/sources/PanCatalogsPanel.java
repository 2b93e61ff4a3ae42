package gov.nasa.giss.panoply.sources;

import gov.nasa.giss.data.nc.NcCatalog;
import gov.nasa.giss.data.nc.NcCatalogNode;
import gov.nasa.giss.panoply.bookmarks.PanHistoryList;
import gov.nasa.giss.ui.treetable.TreeTable;
import gov.nasa.giss.ui.treetable.TreeTableModel;
import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The Catalogs tab of the Sources window: the THREDDS catalogs opened, each a tree of its
 * folders and datasets. The open-catalog-data action opens the selected dataset into the
 * Datasets tab.
 */
public class PanCatalogsPanel extends PanSourcesPanel {

	private static final long serialVersionUID = 1L;

	private final List<NcCatalog> catalogs_ = new ArrayList<>();
	private final CatalogTreeModel tree_ = new CatalogTreeModel();

	public PanCatalogsPanel(PanSourcesFrame sframe) {
		super(sframe);

		setTreeTable(tree_.newTable(this, "catalogs-table", "Type"));
	}

	/**
	 * Records the catalog in the history, and shows it (its top level opened) and selects it.
	 */
	public NcCatalogNode addCatalog(NcCatalog cat) {
		PanHistoryList.getSharedInstance().addBookmark(cat);
		catalogs_.add(cat);
		tree_.fireStructureChanged();
		treeTable_.getTreeTableModel().setExpanded(cat, true);
		treeTable_.setSelectedNode(cat);
		return cat;
	}

	@Override
	public void removeNode(NcCatalog cat) {
		catalogs_.remove(cat);
		tree_.fireStructureChanged();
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

	/** The catalogs under the hidden root, each with its folders and datasets. */
	private class CatalogTreeModel extends SourcesTreeModel {
		@Override
		public Object getChild(Object parent, int index) {
			if(parent==root_) return catalogs_.get(index);
			return ((NcCatalogNode)parent).getChildAt(index);
		}

		@Override
		public int getChildCount(Object parent) {
			if(parent==root_) return catalogs_.size();
			return ((NcCatalogNode)parent).getChildCount();
		}

		@Override
		public boolean isLeaf(Object node) {
			return node!=root_ && !((NcCatalogNode)node).isFolder();
		}

		@Override
		Object getValue(Object node) {
			if(node instanceof NcCatalog) return "Catalog";
			NcCatalogNode cn = (NcCatalogNode)node;
			if(cn.isFolder()) return "Folder";
			return cn.isOpenable() ? "Dataset" : "Dataset (no HTTP access)";
		}
	}

	/**
	 * The tree of a tab of the Sources window (this one's and the Bookmarks tab's) under a
	 * hidden root; the subclass gives the root's children, the tab's top nodes, those of the
	 * nodes, and the value of the table's second column.
	 */
	abstract static class SourcesTreeModel implements TreeModel {
		final Object root_ = "root";
		private final EventListenerList listeners_ = new EventListenerList();

		/** Returns the value of the second column for a node. */
		abstract Object getValue(Object node);

		/**
		 * Makes the tab's table of this tree: the nodes' names, and their values under the
		 * heading. A new selection refreshes the window's actions while the tab is shown.
		 */
		TreeTable newTable(PanSourcesPanel panel, String name, String heading) {
			TreeTable table = new TreeTable(new TreeTableModel(this) {
				private static final long serialVersionUID = 1L;

				@Override
				public int getColumnCount() {
					return 2;
				}

				@Override
				public String getColumnName(int column) {
					return (column==0) ? "Name" : heading;
				}

				@Override
				public Object getValueAt(Object node, int column) {
					return getValue(node);
				}
			});
			table.setName(name);
			table.getSelectionModel().addListSelectionListener(e -> {
				if(panel.sframe_.getVisibleSubpanel()==panel) panel.sframe_.refresh();
			});
			return table;
		}

		@Override
		public Object getRoot() {
			return root_;
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			for(int i=0; i<getChildCount(parent); i++)
				if(getChild(parent, i)==child) return i;
			return -1;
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

		/** Tells the listeners (the tab's table) that the tree changed. */
		void fireStructureChanged() {
			TreeModelEvent e = new TreeModelEvent(this, new Object[] { root_ });
			for(TreeModelListener l : listeners_.getListeners(TreeModelListener.class))
				l.treeStructureChanged(e);
		}
	}
}
