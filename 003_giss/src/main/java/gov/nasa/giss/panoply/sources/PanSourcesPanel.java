package gov.nasa.giss.panoply.sources;

import gov.nasa.giss.data.nc.NcCatalog;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkNode;
import gov.nasa.giss.ui.treetable.TreeTable;
import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * PanSourcesPanel is the common base of the three tab panels of the Sources window
 * (datasets, catalogs and bookmarks). It lays out the panel's content with a search bar
 * above it, which {@link #showSearch(boolean)} shows or hides, and implements "find next"
 * on the panel's tree table.
 * <p>
 * A subclass shows its sources in a {@link TreeTable} handed to {@link #setTreeTable(TreeTable)}
 * (or sets treeTable_ and puts its own component in place with {@link #setContent(JComponent)});
 * the selection and the search work on that table. A subclass overrides {@link #clear()},
 * {@link #refreshActions()} (calling this one for the common actions) and the removeNode
 * variant for the type of source it holds.
 */
public abstract class PanSourcesPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	protected final PanSourcesFrame sframe_;

	private final JPanel searchBar_;
	private final JTextField searchField_;
	private final JLabel searchNote_;
	private JComponent content_;
	protected TreeTable treeTable_;

	protected PanSourcesPanel(PanSourcesFrame sframe) {
		super(new BorderLayout());
		sframe_ = sframe;

		searchField_ = new JTextField(20);
		searchField_.setName("search-field");
		searchField_.addActionListener(e -> findNext());
		searchField_.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "hide-search");
		searchField_.getActionMap().put("hide-search", new AbstractAction() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				showSearch(false);
			}
		});

		JButton nextButton = new JButton("Find Next");
		nextButton.setName("search-next");
		nextButton.addActionListener(e -> findNext());
		JButton doneButton = new JButton("Done");
		doneButton.setName("search-done");
		doneButton.addActionListener(e -> showSearch(false));

		searchNote_ = new JLabel(" ");
		searchNote_.setName("search-note");
		searchNote_.setForeground(Color.RED.darker());

		searchBar_ = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		searchBar_.setName("search-bar");
		searchBar_.add(new JLabel("Find:"));
		searchBar_.add(searchField_);
		searchBar_.add(nextButton);
		searchBar_.add(doneButton);
		searchBar_.add(searchNote_);
		searchBar_.setVisible(false);
		add(searchBar_, BorderLayout.NORTH);
	}

	/** Puts the panel's main component (e.g. its tree table) below the search bar. */
	protected void setContent(JComponent content) {
		if(content_!=null) remove(content_);
		content_ = content;
		add(content_, BorderLayout.CENTER);
		revalidate();
	}

	/**
	 * Shows the tree table (in a scroll pane) as the panel's content; selection and search
	 * work on it.
	 */
	protected void setTreeTable(TreeTable table) {
		treeTable_ = table;
		setContent(new JScrollPane(table));
	}

	/** Removes every source this panel holds; a panel that holds sources overrides it. */
	public void clear() {
	}

	/** Returns the selected node, or null if nothing (or no TreeTableNode) is selected. */
	public TreeTableNode getSelectedNode() {
		Object node = treeTable_.getSelectedNode();
		return (node instanceof TreeTableNode) ? (TreeTableNode)node : null;
	}

	/**
	 * Enables or disables the Sources window's actions (its action hash) to suit the current
	 * selection in this panel. This base disables the actions that work on a particular kind
	 * of source (create-plot, combine-plot, export-*, add-bookmark, open-catalog-data), enables
	 * remove-one for a selection, and remove-all, find and find-next when the table has rows;
	 * subclasses enable their own actions after calling it.
	 */
	public void refreshActions() {
		for(String key : new String[] { "create-plot", "combine-plot", "export-cdl", "export-csv",
				"export-text", "add-bookmark", "open-catalog-data" })
			enableAction(key, false);
		boolean hasRows = treeTable_.getRowCount()>0;
		enableAction("remove-one", getSelectedNode()!=null);
		enableAction("remove-all", hasRows);
		enableAction("find", hasRows);
		enableAction("find-next", hasRows);
	}

	/** True if a search may stop at the node; every node, unless a subclass says otherwise. */
	protected boolean isSearched(Object node) {
		return true;
	}

	/** Shows the search bar and puts the focus in its text field, or hides it. */
	public void showSearch(boolean vis) {
		searchBar_.setVisible(vis);
		searchNote_.setText(" ");
		if(vis) {
			searchField_.selectAll();
			searchField_.requestFocusInWindow();
		}
		revalidate();
		repaint();
	}

	/**
	 * Selects the next node after the current selection (wrapping round to the top) whose name
	 * holds the search bar's text, ignoring case, among the nodes {@link #isSearched(Object)}
	 * accepts. With no text the search bar is shown instead; when nothing matches, the search
	 * bar says so.
	 */
	public void findNext() {
		String text = searchField_.getText().trim();
		if(text.isEmpty()) {
			showSearch(true);
			return;
		}
		boolean found = treeTable_.findNext(text, this::isSearched);
		searchNote_.setText(found ? " " : "\u201C" + text + "\u201D not found");
		if(!found && !searchBar_.isVisible()) {
			searchBar_.setVisible(true);
			revalidate();
		}
	}

	/** Lays out the panel again, e.g. after a change of fonts or preferences. */
	public void remakeLayout() {
		revalidate();
		repaint();
	}

	/** Removes a dataset; only the datasets panel holds datasets. */
	public void removeNode(NcDataset ncd) {
	}

	/** Removes a catalog; only the catalogs panel holds catalogs. */
	public void removeNode(NcCatalog cat) {
	}

	/** Removes a bookmark or folder; only the bookmarks panel holds bookmarks. */
	public void removeNode(PanBookmarkNode node) {
	}

	/** Enables or disables one of the Sources window's actions by its key. */
	protected void enableAction(String key, boolean enabled) {
		sframe_.getActionHash().enable(key, enabled);
	}
}
