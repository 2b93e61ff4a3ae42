package gov.nasa.giss.panoply.sources;

import gov.nasa.giss.data.nc.NcDataNode;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcDatasetList;
import gov.nasa.giss.data.nc.NcTransferableVariable;
import gov.nasa.giss.data.nc.NcVarClass;
import gov.nasa.giss.data.nc.NcVarSorting;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.ui.PanGuiUtils;
import gov.nasa.giss.ui.treetable.TreeTable;
import gov.nasa.giss.ui.treetable.TreeTableModel;

import java.awt.Font;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Comparator;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PanDnVPanel is the Datasets tab of the Sources window: the open datasets and their
 * variables (and groups) in a tree table, with the name, long name and kind of each node,
 * and below it an info panel describing the selected node, either as the file holds it
 * (plain) or as interpreted on reading (enhanced).
 * <p>
 * Preferences: sources:datasets.varclass (which variables are listed, an NcVarClass name),
 * sources:datasets.sorting (NcVarSorting name: ALPHA lists the nodes by name, NONE in file
 * order), sources:nodes.expanded (whether a newly added dataset is shown expanded),
 * sources:info.vis and sources:info.enhanced.
 */
public class PanDnVPanel extends PanSourcesPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private static final Comparator<Object> BY_NAME =
		Comparator.comparing(o -> ((NcDataNode)o).getName(), String.CASE_INSENSITIVE_ORDER);

	private final NcDatasetList root_;
	private final DefaultTreeModel treeModel_;
	private final DnVTableModel tableModel_;
	private final JScrollPane tableScroll_;
	private final JEditorPane infoPane_;
	private final JScrollPane infoScroll_;
	private final JSplitPane split_;
	private final JPopupMenu popup_;
	private final JCheckBoxMenuItem sortItem_;

	public PanDnVPanel(PanSourcesFrame sframe) {
		super(sframe);
		root_ = new NcDatasetList();
		treeModel_ = new DefaultTreeModel(root_);
		tableModel_ = new DnVTableModel(treeModel_);
		treeTable_ = new TreeTable(tableModel_);
		treeTable_.setName("datasets-table");
		treeTable_.getColumnModel().getColumn(0).setPreferredWidth(220);
		treeTable_.getColumnModel().getColumn(1).setPreferredWidth(300);
		treeTable_.getColumnModel().getColumn(2).setPreferredWidth(160);
		tableScroll_ = new JScrollPane(treeTable_);

		infoPane_ = new JEditorPane();
		infoPane_.setName("info-pane");
		infoPane_.setEditable(false);
		infoPane_.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		infoPane_.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		infoScroll_ = new JScrollPane(infoPane_);
		split_ = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		split_.setResizeWeight(0.6);
		split_.setContinuousLayout(true);

		sortItem_ = new JCheckBoxMenuItem("Sort by Name");
		sortItem_.setName("sort-by-name");
		sortItem_.addActionListener(e ->
			setSorting(sortItem_.isSelected() ? NcVarSorting.ALPHA : NcVarSorting.NONE));
		popup_ = new JPopupMenu();

		applySorting();

		treeTable_.getSelectionModel().addListSelectionListener(e -> {
			if(e.getValueIsAdjusting()) return;
			showInfo();
			refreshFrame();
		});

		treeTable_.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				// a double click on a variable plots it
				if(e.getClickCount()==2 && SwingUtilities.isLeftMouseButton(e)
						&& getSelectedVariable()!=null) {
					Action a = getAction("create-plot");
					if(a.isEnabled())
						a.actionPerformed(new java.awt.event.ActionEvent(treeTable_, 0, "create-plot"));
				}
			}
		});

		// a variable that can be plotted is dragged onto a plot window as a copy; copying to
		// the clipboard stays the table's own
		TransferHandler rows = treeTable_.getTransferHandler();
		treeTable_.setTransferHandler(new TransferHandler() {
			@Override
			public int getSourceActions(JComponent c) {
				return COPY;
			}
			@Override
			protected Transferable createTransferable(JComponent c) {
				NcVariable ncvar = getPlottableVariable();
				return (ncvar==null) ? null : new NcTransferableVariable(ncvar);
			}
			@Override
			public void exportToClipboard(JComponent c, Clipboard clip, int action) {
				rows.exportToClipboard(c, clip, action);
			}
		});
		treeTable_.setDragEnabled(true);

		remakeLayout();
	}

	// Datasets ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	/**
	 * Adds an opened dataset to the list (showing the variables of the current class), selects
	 * it, and expands it if sources:nodes.expanded is set.
	 */
	public NcDataset addDataset(NcDataset ncd) throws IOException {
		root_.addDataset(ncd, getVisibleVarClass());
		treeModel_.reload();
		if(PanPreferences.getSharedInstance().getBoolean("sources:nodes.expanded"))
			tableModel_.setExpanded(ncd, true);
		treeTable_.setSelectedNode(ncd);
		LOGGER.debug("Added dataset {}", ncd.getName());
		return ncd;
	}

	/** Removes the dataset from the list and closes it. */
	@Override
	public void removeNode(NcDataset ncd) {
		if(root_.removeDataset(ncd)) {
			closeQuietly(ncd);
			treeModel_.reload();
			refreshFrame();
		}
	}

	/** Removes and closes every dataset. */
	@Override
	public void clear() {
		for(NcDataset ncd : getDatasets()) {
			root_.removeDataset(ncd);
			closeQuietly(ncd);
		}
		treeModel_.reload();
		refreshFrame();
	}

	private static void closeQuietly(NcDataset ncd) {
		try {
			ncd.getNjDataset().close();
		} catch(IOException exc) {
			LOGGER.warn("Closing {}: {}", ncd.getName(), exc.toString());
		}
	}

	/** True if at least one dataset is open. */
	public boolean isDatasetOpen() {
		return root_.getChildCount()>0;
	}

	/** Returns the open datasets, in the order listed. */
	public NcDataset[] getDatasets() {
		NcDataset[] list = new NcDataset[root_.getChildCount()];
		for(int i=0; i<list.length; i++)
			list[i] = (NcDataset)root_.getChildAt(i);
		return list;
	}

	// Selection ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	/** Returns the selected variable, or null if no variable is selected. */
	public NcVariable getSelectedVariable() {
		Object node = treeTable_.getSelectedNode();
		return (node instanceof NcVariable) ? (NcVariable)node : null;
	}

	/** Returns the selected variable if it can be plotted, else null. */
	private NcVariable getPlottableVariable() {
		NcVariable ncvar = getSelectedVariable();
		return (ncvar!=null && ncvar.getVarType().isGriddable()) ? ncvar : null;
	}

	/** Returns the selected dataset, or the dataset of the selected variable or group; else null. */
	public NcDataset getSelectedDataset() {
		Object node = treeTable_.getSelectedNode();
		if(node instanceof NcVariable) return ((NcVariable)node).getDataset();
		for(TreeNode tn = (node instanceof TreeNode) ? (TreeNode)node : null; tn!=null; tn = tn.getParent())
			if(tn instanceof NcDataset) return (NcDataset)tn;
		return null;
	}

	/** Selects the node (a dataset, group or variable), expanding its parents. */
	public void setSelectedNode(NcDataNode node) {
		treeTable_.setSelectedNode(node);
	}

	/** Find stops at variables only. */
	@Override
	protected boolean isSearched(Object node) {
		return node instanceof NcVariable;
	}

	// View ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	/** Returns the class of variables listed, from sources:datasets.varclass. */
	public NcVarClass getVisibleVarClass() {
		String s = PanPreferences.getSharedInstance().getString("sources:datasets.varclass");
		for(NcVarClass vc : NcVarClass.values())
			if(vc.matches(s)) return vc;
		return NcVarClass.ALL;
	}

	/** Lists only the variables of the class in every dataset, and stores the choice. */
	public void setVisibleVarClass(NcVarClass vclass) {
		PanPreferences.getSharedInstance().set("sources:datasets.varclass", vclass.name());
		for(NcDataset ncd : getDatasets())
			ncd.setVisibleVarClass(null, vclass);
		treeModel_.reload();
		refreshFrame();
	}

	/** Returns the order of the list, from sources:datasets.sorting. */
	private NcVarSorting getSorting() {
		String s = PanPreferences.getSharedInstance().getString("sources:datasets.sorting");
		return NcVarSorting.ALPHA.matches(s) ? NcVarSorting.ALPHA : NcVarSorting.NONE;
	}

	/** Lists the nodes by name (ALPHA) or in file order (NONE), and stores the choice. */
	private void setSorting(NcVarSorting sorting) {
		PanPreferences.getSharedInstance().set("sources:datasets.sorting", sorting.name());
		applySorting();
	}

	private void applySorting() {
		NcVarSorting sorting = getSorting();
		sortItem_.setSelected(sorting==NcVarSorting.ALPHA);
		tableModel_.setSorter(sorting==NcVarSorting.ALPHA ? BY_NAME : null);
	}

	/** Shows or hides the info panel as sources:info.vis says, and refreshes its text. */
	@Override
	public void remakeLayout() {
		boolean vis = PanPreferences.getSharedInstance().getBoolean("sources:info.vis");
		if(vis) {
			if(split_.getParent()==null) {
				split_.setTopComponent(tableScroll_);
				split_.setBottomComponent(infoScroll_);
				setContent(split_);
			}
		} else if(tableScroll_.getParent()!=this) {
			setContent(tableScroll_);
		}
		showInfo();
		super.remakeLayout();
	}

	/** Shows the selected node's description, plain or enhanced as sources:info.enhanced says. */
	private void showInfo() {
		Object node = treeTable_.getSelectedNode();
		if(!(node instanceof NcDataNode)) {
			infoPane_.setContentType("text/plain");
			infoPane_.setText("");
			return;
		}
		NcDataNode ndn = (NcDataNode)node;
		boolean enhanced = PanPreferences.getSharedInstance().getBoolean("sources:info.enhanced");
		String text = ndn.getDetail(enhanced);
		infoPane_.setContentType(ndn.getDetailType());
		infoPane_.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		infoPane_.setText(text);
		infoPane_.setCaretPosition(0);
	}

	// Actions ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	@Override
	public void refreshActions() {
		super.refreshActions();
		NcVariable ncvar = getSelectedVariable();
		boolean plottable = getPlottableVariable()!=null;
		boolean plotsOpen = PanGuiUtils.getPlotFrames().length>0;
		enableAction("create-plot", plottable);
		enableAction("combine-plot", plottable && plotsOpen);
		enableAction("export-cdl", getSelectedDataset()!=null);
		enableAction("export-csv", ncvar!=null);
		enableAction("export-text", ncvar!=null);
		enableAction("add-bookmark", getSelectedDataset()!=null);
		enableAction("remove-one", treeTable_.getSelectedNode() instanceof NcDataset);
		enableAction("remove-all", isDatasetOpen());
		enableAction("toggle-info", true);
	}

	private Action getAction(String key) {
		return sframe_.getActionHash().get(key);
	}

	/** Refreshes the window's actions, toolbar and menus while this panel is the one shown. */
	private void refreshFrame() {
		if(sframe_.getVisibleSubpanel()==this)
			sframe_.refresh();
	}

	// Popup ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	private void maybeShowPopup(MouseEvent e) {
		if(!e.isPopupTrigger()) return;
		int row = treeTable_.rowAtPoint(e.getPoint());
		if(row>=0) treeTable_.setRowSelectionInterval(row, row);
		showPopup(e.getX(), e.getY());
	}

	/** Shows the context menu at a point of the table: the window's actions and the sorting. */
	private void showPopup(int x, int y) {
		popup_.removeAll();
		for(String key : new String[] { "create-plot", "combine-plot", null,
				"export-cdl", "export-csv", "export-text", null, "add-bookmark", "remove-one" }) {
			if(key==null) {
				popup_.addSeparator();
				continue;
			}
			Action a = getAction(key);
			popup_.add(a).setName(key);
		}
		popup_.addSeparator();
		sortItem_.setSelected(getSorting()==NcVarSorting.ALPHA);
		popup_.add(sortItem_);
		popup_.show(treeTable_, x, y);
	}

	/** Hides the context menu, if shown. */
	public void clearPopup() {
		popup_.setVisible(false);
	}

	/** The columns: the tree of names, the long name and the kind of node. */
	private static class DnVTableModel extends TreeTableModel {
		private static final long serialVersionUID = 1L;
		private static final String[] COLUMNS = { "Name", "Long Name", "Type" };

		DnVTableModel(DefaultTreeModel tree) {
			super(tree);
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Object getValueAt(Object node, int column) {
			NcDataNode ndn = (NcDataNode)node;
			return (column==1) ? ndn.getLongName() : ndn.getNcType();
		}
	}
}
