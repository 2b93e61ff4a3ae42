package gov.nasa.giss.panoply.sources;

import gov.nasa.giss.panoply.bookmarks.PanBookmark;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkFolder;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkList;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkNode;
import gov.nasa.giss.panoply.bookmarks.PanHistoryList;
import gov.nasa.giss.ui.treetable.TreeTable;
import gov.nasa.giss.ui.treetable.TreeTableModel;
import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The Bookmarks tab of the Sources window: the user's bookmarks, in their folders, and the
 * history of the datasets and catalogs opened, one folder per day. A double click on a
 * bookmark opens it; the context menu opens, renames or removes the selected node.
 */
public class PanBookmarksPanel extends PanSourcesPanel {

	private static final long serialVersionUID = 1L;

	private final PanBookmarkList bookmarks_ = PanBookmarkList.getSharedInstance();
	private final PanHistoryList history_ = PanHistoryList.getSharedInstance();
	private final BookmarkTreeModel tree_ = new BookmarkTreeModel();
	private final JPopupMenu popup_ = new JPopupMenu();

	public PanBookmarksPanel(PanSourcesFrame sframe) {
		super(sframe);

		TreeTable table = new TreeTable(new TreeTableModel(tree_) {
			private static final long serialVersionUID = 1L;

			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public String getColumnName(int column) {
				return (column==0) ? "Name" : "Address";
			}

			@Override
			public Object getValueAt(Object node, int column) {
				return (node==bookmarks_ || node==history_) ? "" : ((PanBookmarkNode)node).getAddress();
			}
		});
		table.setName("bookmarks-table");
		// after the table has taken the new selection (its own listener hears of it last)
		table.getSelectionModel().addListSelectionListener(e -> EventQueue.invokeLater(this::refreshFrame));
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount()==2 && SwingUtilities.isLeftMouseButton(e)
						&& getSelectedNode() instanceof PanBookmark)
					((PanBookmark)getSelectedNode()).open(sframe_);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
		});
		setTreeTable(table);
		table.getTreeTableModel().setExpanded(bookmarks_, true);

		// The lists change from anywhere (the menus, the open paths): the rows follow on the
		// event thread.
		ChangeListener cl = e -> {
			if(EventQueue.isDispatchThread()) tree_.fireStructureChanged();
			else EventQueue.invokeLater(tree_::fireStructureChanged);
		};
		bookmarks_.addChangeListener(cl);
		history_.addChangeListener(cl);
	}

	/**
	 * Adds a bookmark or folder to the folder selected among the bookmarks (or to the top of
	 * the bookmarks), and selects it.
	 */
	public PanBookmarkNode addNode(PanBookmarkNode node) {
		PanBookmarkFolder target = bookmarks_;
		TreeTableNode sel = getSelectedNode();
		if(sel instanceof PanBookmarkFolder && isBookmark((PanBookmarkNode)sel))
			target = (PanBookmarkFolder)sel;
		target.add(node);
		Runnable select = () -> {
			tree_.fireStructureChanged();
			treeTable_.setSelectedNode(node);
		};
		if(EventQueue.isDispatchThread()) select.run();
		else EventQueue.invokeLater(select);
		return node;
	}

	/** True if the node is among the user's bookmarks (not the history). */
	private boolean isBookmark(PanBookmarkNode node) {
		for(PanBookmarkNode n = node; n!=null; n = n.getParent())
			if(n==bookmarks_) return true;
		return false;
	}

	/** Removes a bookmark or folder (a day of the history too), but neither list itself. */
	@Override
	public void removeNode(PanBookmarkNode node) {
		if(node==bookmarks_ || node==history_) return;
		PanBookmarkNode parent = node.getParent();
		if(parent instanceof PanBookmarkFolder)
			((PanBookmarkFolder)parent).remove(node);
	}

	/** The bookmarks are kept unless removed one by one. */
	@Override
	public void clear() {
	}

	@Override
	public void refreshActions() {
		super.refreshActions();
		TreeTableNode node = getSelectedNode();
		enableAction("remove-one", node!=null && node!=bookmarks_ && node!=history_);
		enableAction("remove-all", false);
	}

	private void refreshFrame() {
		if(sframe_!=null && sframe_.getActionHash()!=null && sframe_.getVisibleSubpanel()==this)
			sframe_.refresh();
	}

	private void maybeShowPopup(MouseEvent e) {
		if(!e.isPopupTrigger()) return;
		int row = treeTable_.rowAtPoint(e.getPoint());
		if(row>=0) treeTable_.setRowSelectionInterval(row, row);
		showPopup(e.getX(), e.getY());
	}

	/** Shows the context menu for the selected node at a point of the table. */
	public void showPopup(int x, int y) {
		TreeTableNode node = getSelectedNode();
		if(node==null || node==bookmarks_ || node==history_) return;
		PanBookmarkNode bn = (PanBookmarkNode)node;
		popup_.removeAll();
		if(bn instanceof PanBookmark) {
			JMenuItem open = new JMenuItem("Open");
			open.setName("open");
			open.addActionListener(e -> ((PanBookmark)bn).open(sframe_));
			popup_.add(open);
		}
		if(isBookmark(bn)) {
			JMenuItem rename = new JMenuItem("Rename…");
			rename.setName("rename");
			rename.addActionListener(e -> rename(bn));
			popup_.add(rename);
		}
		JMenuItem remove = new JMenuItem("Remove");
		remove.setName("remove");
		remove.addActionListener(e -> removeNode(bn));
		popup_.add(remove);
		popup_.show(treeTable_, x, y);
	}

	private void rename(PanBookmarkNode node) {
		Object s = JOptionPane.showInputDialog(this, "Name:", "Rename Bookmark",
				JOptionPane.QUESTION_MESSAGE, null, null, node.getName());
		if(s==null || s.toString().trim().isEmpty()) return;
		node.setName(s.toString().trim());
		tree_.fireStructureChanged();
	}

	/** The bookmarks and the history under a hidden root. */
	private class BookmarkTreeModel implements TreeModel {
		private final Object root_ = "bookmarks";
		private final EventListenerList listeners_ = new EventListenerList();

		@Override
		public Object getRoot() {
			return root_;
		}

		@Override
		public Object getChild(Object parent, int index) {
			if(parent==root_) return (index==0) ? bookmarks_ : history_;
			return ((PanBookmarkNode)parent).getChildAt(index);
		}

		@Override
		public int getChildCount(Object parent) {
			if(parent==root_) return 2;
			return ((PanBookmarkNode)parent).getChildCount();
		}

		@Override
		public boolean isLeaf(Object node) {
			if(node==root_) return false;
			return ((PanBookmarkNode)node).isLeaf();
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			if(parent==root_) return (child==bookmarks_) ? 0 : (child==history_) ? 1 : -1;
			if(!(parent instanceof PanBookmarkFolder)) return -1;
			return ((PanBookmarkFolder)parent).getIndex((TreeTableNode)child);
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
