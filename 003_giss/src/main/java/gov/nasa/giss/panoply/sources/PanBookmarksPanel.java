package gov.nasa.giss.panoply.sources;

import gov.nasa.giss.panoply.bookmarks.PanBookmark;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkFolder;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkList;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkNode;
import gov.nasa.giss.panoply.bookmarks.PanHistoryList;
import gov.nasa.giss.ui.treetable.TreeTable;
import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * The Bookmarks tab of the Sources window: the user's bookmarks, in their folders, and the
 * history of the datasets and catalogs opened, one folder per day. A double click on a
 * bookmark opens it.
 */
public class PanBookmarksPanel extends PanSourcesPanel {

	private static final long serialVersionUID = 1L;

	private final PanBookmarkList bookmarks_ = PanBookmarkList.getSharedInstance();
	private final PanHistoryList history_ = PanHistoryList.getSharedInstance();
	private final BookmarkTreeModel tree_ = new BookmarkTreeModel();

	public PanBookmarksPanel(PanSourcesFrame sframe) {
		super(sframe);

		TreeTable table = tree_.newTable(this, "bookmarks-table", "Address");
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount()==2 && SwingUtilities.isLeftMouseButton(e)
						&& getSelectedNode() instanceof PanBookmark)
					((PanBookmark)getSelectedNode()).open(sframe_);
			}
		});
		setTreeTable(table);
		table.getTreeTableModel().setExpanded(bookmarks_, true);

		// the lists change from the menus and the open paths too
		ChangeListener cl = e -> tree_.fireStructureChanged();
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
		treeTable_.setSelectedNode(node);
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
		PanBookmarkNode parent = node.getParent();
		if(parent!=null)
			((PanBookmarkFolder)parent).remove(node);
	}

	@Override
	public void refreshActions() {
		super.refreshActions();
		TreeTableNode node = getSelectedNode();
		enableAction("remove-one", node!=null && node!=bookmarks_ && node!=history_);
		enableAction("remove-all", false);
	}

	/** The bookmarks and the history under the hidden root. */
	private class BookmarkTreeModel extends PanCatalogsPanel.SourcesTreeModel {
		@Override
		public Object getChild(Object parent, int index) {
			if(parent==root_) return (index==0) ? bookmarks_ : history_;
			return ((PanBookmarkFolder)parent).getChildAt(index);
		}

		@Override
		public int getChildCount(Object parent) {
			if(parent==root_) return 2;
			return ((PanBookmarkNode)parent).getChildCount();
		}

		@Override
		public boolean isLeaf(Object node) {
			return node!=root_ && ((PanBookmarkNode)node).isLeaf();
		}

		@Override
		Object getValue(Object node) {
			return (node==bookmarks_ || node==history_) ? "" : ((PanBookmarkNode)node).getAddress();
		}
	}
}
