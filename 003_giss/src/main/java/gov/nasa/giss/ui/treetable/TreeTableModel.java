package gov.nasa.giss.ui.treetable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreeModel;

/**
 * TreeTableModel lays a {@link TreeModel} out as table rows: one row per node whose parents
 * are all expanded, in tree order, the root itself not shown. Column 0 is the tree column
 * (its value is the node); a subclass gives the other columns through
 * {@link #getValueAt(Object, int)}. The children of every node may be listed in the order of
 * a comparator (see {@link #setSorter(Comparator)}); otherwise they keep the tree's order.
 * <p>
 * The rows are rebuilt whenever the tree model reports a change.
 */
public abstract class TreeTableModel extends AbstractTableModel implements TreeModelListener {

	private static final long serialVersionUID = 1L;

	private final TreeModel tree_;
	private final List<Object> rows_ = new ArrayList<>();
	private final List<Integer> depths_ = new ArrayList<>();
	private final Set<Object> expanded_ = Collections.newSetFromMap(new IdentityHashMap<>());
	private Comparator<Object> sorter_;

	protected TreeTableModel(TreeModel tree) {
		tree_ = tree;
		tree_.addTreeModelListener(this);
		buildRows();
	}

	/** Returns the value of a column other than the tree column (column 0) for a node. */
	public abstract Object getValueAt(Object node, int column);

	@Override
	public int getRowCount() {
		return rows_.size();
	}

	@Override
	public Object getValueAt(int row, int column) {
		Object node = rows_.get(row);
		return (column==0) ? node : getValueAt(node, column);
	}

	/** Returns the node shown in the row. */
	public Object getNodeAt(int row) {
		return rows_.get(row);
	}

	/** Returns the depth of the row's node: 0 for a child of the root. */
	public int getDepthAt(int row) {
		return depths_.get(row);
	}

	/** Returns the row showing the node, or -1 if it is not shown. */
	public int getRowOf(Object node) {
		for(int i=0; i<rows_.size(); i++)
			if(rows_.get(i)==node) return i;
		return -1;
	}

	public boolean isLeaf(Object node) {
		return tree_.isLeaf(node);
	}

	public boolean isExpanded(Object node) {
		return expanded_.contains(node);
	}

	/** Expands or collapses a node and lays the rows out again. */
	public void setExpanded(Object node, boolean expanded) {
		boolean changed = expanded ? expanded_.add(node) : expanded_.remove(node);
		if(changed) reload();
	}

	/** Expands every node on the way from the root down to the node (not the node itself). */
	public void expandTo(Object node) {
		List<Object> path = getPath(node);
		if(path==null) return;
		boolean changed = false;
		for(int i=0; i<path.size()-1; i++)
			changed |= expanded_.add(path.get(i));
		if(changed) reload();
	}

	/** Sets the order of the children of every node (null for the tree's own order). */
	public void setSorter(Comparator<Object> sorter) {
		sorter_ = sorter;
		reload();
	}

	/** Returns the node's children in the order they are shown. */
	private List<Object> getChildren(Object parent) {
		int count = tree_.getChildCount(parent);
		List<Object> kids = new ArrayList<>(count);
		for(int i=0; i<count; i++)
			kids.add(tree_.getChild(parent, i));
		if(sorter_!=null)
			kids.sort(sorter_);
		return kids;
	}

	/**
	 * Returns the nodes from a child of the root down to the node, or null if the node is not
	 * in the tree.
	 */
	public List<Object> getPath(Object node) {
		List<Object> path = new ArrayList<>();
		return findPath(tree_.getRoot(), node, path) ? path : null;
	}

	private boolean findPath(Object parent, Object node, List<Object> path) {
		for(Object kid : getChildren(parent)) {
			path.add(kid);
			if(kid==node || findPath(kid, node, path)) return true;
			path.remove(path.size()-1);
		}
		return false;
	}

	/** Returns every node of the tree but the root, in the order shown when all are expanded. */
	public List<Object> getAllNodes() {
		List<Object> all = new ArrayList<>();
		addAll(tree_.getRoot(), all);
		return all;
	}

	private void addAll(Object parent, List<Object> all) {
		for(Object kid : getChildren(parent)) {
			all.add(kid);
			addAll(kid, all);
		}
	}

	/** Lays the rows out again from the tree and tells the table. */
	private void reload() {
		buildRows();
		fireTableDataChanged();
	}

	private void buildRows() {
		rows_.clear();
		depths_.clear();
		addRows(tree_.getRoot(), 0);
		// forget nodes that are no longer shown (left the tree, or under a collapsed node),
		// without walking the tree's hidden nodes, which may each be read only when opened
		Set<Object> present = Collections.newSetFromMap(new IdentityHashMap<>());
		present.addAll(rows_);
		expanded_.retainAll(present);
	}

	private void addRows(Object parent, int depth) {
		for(Object kid : getChildren(parent)) {
			rows_.add(kid);
			depths_.add(depth);
			if(expanded_.contains(kid) && !tree_.isLeaf(kid))
				addRows(kid, depth+1);
		}
	}

	@Override
	public void treeNodesChanged(TreeModelEvent e) {
		reload();
	}

	@Override
	public void treeNodesInserted(TreeModelEvent e) {
		reload();
	}

	@Override
	public void treeNodesRemoved(TreeModelEvent e) {
		reload();
	}

	@Override
	public void treeStructureChanged(TreeModelEvent e) {
		reload();
	}
}
