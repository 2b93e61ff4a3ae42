package gov.nasa.giss.ui.treetable;

import gov.nasa.giss.ui.table.GissTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * TreeTable is a table whose first column shows a tree: each row's node is indented by its
 * depth, with a triangle that expands or collapses a node that has children. A click on the
 * triangle, a double click on the row, or the right and left arrow keys expand and collapse.
 * One row at a time may be selected; the selected node stays selected while the rows are
 * laid out again, as long as it stays shown.
 */
public class TreeTable extends GissTable {

	private static final long serialVersionUID = 1L;

	private static final int INDENT = 16;
	private static final int HANDLE = 14;

	/** The selected node, kept to select it again after the rows are laid out again. */
	private Object selected_;
	private boolean reloading_;

	public TreeTable(TreeTableModel model) {
		super(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setAutoCreateRowSorter(false);
		getColumnModel().getColumn(0).setCellRenderer(new TreeCellRenderer());
		getTableHeader().setReorderingAllowed(false);

		getSelectionModel().addListSelectionListener(e -> {
			if(reloading_) return;
			int row = getSelectedRow();
			selected_ = (row<0) ? null : getTreeTableModel().getNodeAt(row);
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if(!SwingUtilities.isLeftMouseButton(e)) return;
				int row = rowAtPoint(e.getPoint());
				int col = columnAtPoint(e.getPoint());
				if(row<0) return;
				Object node = getTreeTableModel().getNodeAt(row);
				if(getTreeTableModel().isLeaf(node)) return;
				if(e.getClickCount()==2) {
					toggle(node);
				} else if(col==0) {
					int x = e.getX() - getCellRect(row, 0, false).x;
					int depth = getTreeTableModel().getDepthAt(row);
					int left = 3 + depth*INDENT;
					if(x>=left && x<left+HANDLE) toggle(node);
				}
			}
		});

		getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "tree-expand");
		getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "tree-collapse");
		getActionMap().put("tree-expand", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object node = getSelectedNode();
				if(node!=null && !getTreeTableModel().isLeaf(node))
					getTreeTableModel().setExpanded(node, true);
			}
		});
		getActionMap().put("tree-collapse", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object node = getSelectedNode();
				if(node==null) return;
				TreeTableModel m = getTreeTableModel();
				if(!m.isLeaf(node) && m.isExpanded(node)) {
					m.setExpanded(node, false);
				} else {
					// go up to the parent
					List<Object> path = m.getPath(node);
					if(path!=null && path.size()>1)
						setSelectedNode(path.get(path.size()-2));
				}
			}
		});
	}

	public TreeTableModel getTreeTableModel() {
		return (TreeTableModel)getModel();
	}

	/** Expands a collapsed node, collapses an expanded one. */
	private void toggle(Object node) {
		TreeTableModel m = getTreeTableModel();
		m.setExpanded(node, !m.isExpanded(node));
	}

	/**
	 * Returns the selected node, or null. While the rows are laid out again (when selection
	 * listeners hear of the cleared selection) it is null.
	 */
	public Object getSelectedNode() {
		if(reloading_) return null;
		int row = getSelectedRow();
		return (row<0) ? null : getTreeTableModel().getNodeAt(row);
	}

	/**
	 * Selects the node, first expanding its parents so that it is shown, and scrolls to it.
	 * A null node, or one not in the tree, clears the selection.
	 */
	public void setSelectedNode(Object node) {
		TreeTableModel m = getTreeTableModel();
		if(node!=null) m.expandTo(node);
		int row = (node==null) ? -1 : m.getRowOf(node);
		if(row<0) {
			clearSelection();
			return;
		}
		setRowSelectionInterval(row, row);
		scrollRectToVisible(getCellRect(row, 0, true));
	}

	/**
	 * Selects the next node after the selected one, in tree order and wrapping round to the
	 * top, whose name holds the text (ignoring case) and which the filter accepts.
	 *
	 * @return true if such a node was found
	 */
	public boolean findNext(String text, Predicate<Object> filter) {
		String key = text.toLowerCase(Locale.ROOT);
		List<Object> all = getTreeTableModel().getAllNodes();
		int n = all.size();
		int start = 0;
		Object selected = getSelectedNode();
		if(selected!=null) {
			for(int i=0; i<n; i++)
				if(all.get(i)==selected) { start = i+1; break; }
		}
		for(int k=0; k<n; k++) {
			Object node = all.get((start+k) % n);
			if(filter.test(node) && nameOf(node).toLowerCase(Locale.ROOT).contains(key)) {
				setSelectedNode(node);
				return true;
			}
		}
		return false;
	}

	/** The name of a node as shown in the tree column. */
	private static String nameOf(Object node) {
		if(node instanceof TreeTableNode) {
			String s = ((TreeTableNode)node).getName();
			return (s==null) ? "" : s;
		}
		return String.valueOf(node);
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		Object keep = selected_;
		reloading_ = true;
		try {
			super.tableChanged(e);
		} finally {
			reloading_ = false;
		}
		int row = (keep==null) ? -1 : getTreeTableModel().getRowOf(keep);
		if(row>=0) {
			if(getSelectedRow()!=row) setRowSelectionInterval(row, row);
		} else {
			selected_ = null;
		}
	}

	/** Renders the tree column: indentation, the expand triangle, and the node's name. */
	private class TreeCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		private final HandleIcon icon_ = new HandleIcon();

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, nameOf(value), isSelected, hasFocus, row, column);
			TreeTableModel m = getTreeTableModel();
			icon_.depth_ = m.getDepthAt(row);
			icon_.leaf_ = m.isLeaf(value);
			icon_.expanded_ = m.isExpanded(value);
			icon_.color_ = getForeground();
			setIcon(icon_);
			setIconTextGap(2);
			return this;
		}
	}

	private static class HandleIcon implements Icon {
		int depth_;
		boolean leaf_, expanded_;
		Color color_ = Color.DARK_GRAY;

		@Override
		public int getIconWidth() {
			return depth_*INDENT + HANDLE;
		}

		@Override
		public int getIconHeight() {
			return HANDLE;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if(leaf_) return;
			Graphics2D g2 = (Graphics2D)g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(new Color(color_.getRed(), color_.getGreen(), color_.getBlue(), 160));
			int x0 = x + depth_*INDENT + 3;
			int y0 = y + 3;
			Polygon p = new Polygon();
			if(expanded_) {
				p.addPoint(x0, y0+1); p.addPoint(x0+8, y0+1); p.addPoint(x0+4, y0+7);
			} else {
				p.addPoint(x0+1, y0); p.addPoint(x0+7, y0+4); p.addPoint(x0+1, y0+8);
			}
			g2.fill(p);
			g2.dispose();
		}
	}
}
