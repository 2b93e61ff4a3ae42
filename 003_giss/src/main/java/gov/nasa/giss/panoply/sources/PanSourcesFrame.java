/*
 * Builds and runs the single window that lists data sources, stacking a toolbar, a three-tab pane
 * (datasets, catalogs, bookmarks) and a status bar in a vertical box. The constructor must run its
 * steps in order: the menu bar step creates the action hash the toolbar and menus use, the layout
 * step packs the frame, placement reads the packed size, and then listeners are attached. The
 * frame's position and the content box's size are kept in preferences under "sources:bounds.*".
 * They are read at startup and written back whenever the frame moves or is resized. Most public
 * operations pass through to whichever subpanel tab is currently visible.
 */
package gov.nasa.giss.panoply.sources;

import gov.nasa.giss.data.nc.NcCatalog;
import gov.nasa.giss.data.nc.NcCatalogNode;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.panoply.action.PanAddBookmarkAction;
import gov.nasa.giss.panoply.action.PanCombinePlotAction;
import gov.nasa.giss.panoply.action.PanCreatePlotAction;
import gov.nasa.giss.panoply.action.PanExportCdlAction;
import gov.nasa.giss.panoply.action.PanExportCsvAction;
import gov.nasa.giss.panoply.action.PanExportTextAction;
import gov.nasa.giss.panoply.action.PanOpenCatalogDatasetAction;
import gov.nasa.giss.panoply.action.PanRemoveAllSourcesAction;
import gov.nasa.giss.panoply.action.PanRemoveOneSourceAction;
import gov.nasa.giss.panoply.action.PanSourceFindAction;
import gov.nasa.giss.panoply.action.PanSourceFindNextAction;
import gov.nasa.giss.panoply.action.PanToggleSourcesInfoAction;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkNode;
import gov.nasa.giss.panoply.menu.PanMenuBar;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.ui.PanContentPanel;
import gov.nasa.giss.panoply.ui.PanFrame;
import gov.nasa.giss.panoply.util.PanActionHash;
import gov.nasa.giss.panoply.util.PanProperties;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.ui.treetable.TreeTableNode;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.invoke.MethodHandles;

import javax.swing.BoxLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
	PanSourcesFrame is the window that displays a tree of the sources
	of data for potential display. The frame is composed of three
	panels, which may be selected using tabs. Each panel displays a
	different type of source: datasets, catalogs, and bookmarks.
	<p>
	Note: this class is a Singleton in the current application.
**/

public final class PanSourcesFrame extends PanFrame {

    private final static Logger LOGGER
        = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Names the three tabs for getSubpanel and showSubpanel.
     */
    public enum Subpanel { DATASETS, CATALOGS, BOOKMARKS };

    /**
     * Holder class: INSTANCE is built on the first getSharedInstance call, and JVM class
     * initialization ensures it is built only once, even across threads.
     */
    private static class Singleton {
        private static final PanSourcesFrame INSTANCE = new PanSourcesFrame();
    }
    public static PanSourcesFrame getSharedInstance() {
        return Singleton.INSTANCE;
    }

	private PanActionHash            actionHash_;
	private PanContentPanel          contentBox_;
	private PanSourcesToolBar        toolbar_;
    private PanSourcesTabbedPane     fTabbedPane_;
	private PanDnVPanel              datasetsPanel_;
	private PanCatalogsPanel         catalogsPanel_;
	private PanBookmarksPanel        bookmarksPanel_;
	/**
	 * minSize_ is the frame size at which the content box reaches its minimum. The chrome values
	 * are the width and height the frame adds around the content box, measured after pack.
	 */
	private Dimension               minSize_;
	private int                     chromeWidth_, chromeHeight_;

	// private default constructor (singleton)
	private PanSourcesFrame() {
		super(PanProperties.SOURCES_PROPS.getString("frame-title"));
        // The name is taken before the Windows prefix is added, so it stays the same on every
        // platform.
        setName(getTitle());
		if(PlatformUtils.isWindows())
			setTitle("Panoply: " + getTitle());
		setResizable(true);

		// createMenuBar must come before createLayout because it creates actionHash_.
		// placeOnScreen must follow createLayout because it centers the frame using the size set
		// by pack.
		createMenuBar();
		createLayout();
		placeOnScreen();
		attachListeners();

		refresh();
	}

    /**
     * Registers every action under a string key in actionHash_, then binds menu items to those
     * actions, finding each item by its menu name and item name. The returned bar is already
     * installed by setPanMenuBar.
     */
    private PanMenuBar createMenuBar() {
        PanMenuBar mbar = new PanMenuBar(this);
        setPanMenuBar(mbar);

		actionHash_ = new PanActionHash(30);
		// The lambda reads toolbar_ when it runs, so it reaches the toolbar that createLayout
		// builds later.
		actionHash_.addChangeListener(e -> toolbar_.refresh());
		actionHash_.put("open-catalog-data", new PanOpenCatalogDatasetAction(this));
		actionHash_.put("create-plot", new PanCreatePlotAction(this));
		actionHash_.put("combine-plot", new PanCombinePlotAction(this));
		actionHash_.put("export-cdl", new PanExportCdlAction(this));
		actionHash_.put("export-csv", new PanExportCsvAction(this));
		actionHash_.put("export-text", new PanExportTextAction(this));
		actionHash_.put("add-bookmark", new PanAddBookmarkAction(this));
		actionHash_.put("remove-one", new PanRemoveOneSourceAction(this));
		actionHash_.put("remove-all", new PanRemoveAllSourcesAction(this));
		actionHash_.put("toggle-info", PanToggleSourcesInfoAction.getSharedInstance());
		actionHash_.put("find", new PanSourceFindAction(this));
		actionHash_.put("find-next", new PanSourceFindNextAction(this));

		mbar.getItemByName("file-export-menu", "export-cdl").setAction(actionHash_.get("export-cdl"));
		mbar.getItemByName("file-export-menu", "export-csv").setAction(actionHash_.get("export-csv"));
		mbar.getItemByName("file-export-menu", "export-text").setAction(actionHash_.get("export-text"));
		mbar.getItemByName("edit-menu", "clear").setAction(actionHash_.get("remove-one"));
		// The text has to be set after setAction, because Swing's setAction copies the action's
		// name into the item's text and would overwrite it.
		mbar.getItemByName("edit-menu", "clear").setText(PanProperties.SOURCES_PROPS.getString("remove-one"));
		mbar.getItemByName("edit-menu", "find").setAction(actionHash_.get("find"));
		mbar.getItemByName("edit-menu", "find-next").setAction(actionHash_.get("find-next"));
		mbar.getItemByName("bookmarks-menu", "add-bookmark").setAction(actionHash_.get("add-bookmark"));
		mbar.getItemByName("plot-menu", "create-plot").setAction(actionHash_.get("create-plot"));
		mbar.getItemByName("plot-menu", "combine-plot").setAction(actionHash_.get("combine-plot"));

        return mbar;
	}
	
	private final void createLayout() {
		toolbar_ = new PanSourcesToolBar(this);
		datasetsPanel_  = new PanDnVPanel(this);
		catalogsPanel_  = new PanCatalogsPanel(this);
		bookmarksPanel_ = new PanBookmarksPanel(this);

		fTabbedPane_ = new PanSourcesTabbedPane();
		fTabbedPane_.addTab(PanProperties.SOURCES_PROPS.getString("datasets-tab-label"), datasetsPanel_);
		fTabbedPane_.addTab(PanProperties.SOURCES_PROPS.getString("catalogs-tab-label"), catalogsPanel_);
		fTabbedPane_.addTab(PanProperties.SOURCES_PROPS.getString("bookmarks-tab-label"), bookmarksPanel_);

		contentBox_ = new PanContentPanel(0);
		contentBox_.setLayout(new BoxLayout(contentBox_, BoxLayout.Y_AXIS));
		contentBox_.add(toolbar_);
		contentBox_.add(fTabbedPane_);
		contentBox_.add(getStatusBar());

		// The minimum size is read before a preferred size is set, so it reflects only the
		// children.
		Dimension bbminsize = contentBox_.getMinimumSize();

		PanPreferences prefs = PanPreferences.getSharedInstance();
		int prefw = prefs.getInt("sources:bounds.width");
		int prefh = prefs.getInt("sources:bounds.height");
		// The saved size is used only if it is at least the minimum. For example, a minimum of
		// 400x300 and a saved size of 600x200 give 600x300.
		int bbwidth = Math.max(bbminsize.width, prefw);
		int bbheight = Math.max(bbminsize.height, prefh);
		contentBox_.setPreferredSize(new Dimension(bbwidth, bbheight));
		// The large maximum lets the frame's layout stretch the box to any window size.
		contentBox_.setMaximumSize(new Dimension(9999, 9999));
		getContentPane().add(contentBox_);

		pack();

		// compute the minimum size to allow for ugly container size problems
		Dimension dd = getSize();
		// For example, if the frame packs to 620x360 around a 600x300 content box, the chrome is
		// 20x60. A content minimum of 400x300 then gives minSize_ 420x360.
		chromeWidth_ = dd.width - bbwidth;
		chromeHeight_ = dd.height - bbheight;
		minSize_ = new Dimension(bbminsize.width  + chromeWidth_,
		                         bbminsize.height + chromeHeight_);
			// Only Mac and Windows get a native minimum; other platforms enforce it in
			// componentResized.
			if(PlatformUtils.isMacintosh() || PlatformUtils.isWindows())
				setMinimumSize(minSize_);

	}

	/**
	 * Uses the saved top-left corner. When both coordinates are negative, it centers the frame on
	 * the active screen and saves that spot. If only one is negative, the saved values are used as
	 * they are. Any exception falls back to the superclass placement.
	 */
	@Override
	protected void placeOnScreen() {

		// put it where user wants it... or in the center screen if not known
		PanPreferences prefs = PanPreferences.getSharedInstance();
		try {
			int whereX = prefs.getInt("sources:bounds.left");
			int whereY = prefs.getInt("sources:bounds.top");
			if(whereX<0 && whereY<0) {
				Rectangle rr = GuiUtils.getActiveScreenBounds();
				Dimension psize = getSize();
				if(rr==null)
					{ whereX = 50; whereY = 50; }
				else if(PlatformUtils.isMacintosh())
					{ whereX = rr.x + (rr.width  - psize.width )/2; 
					  whereY = rr.y + (rr.height - psize.height)/2+10; }
				else
					{ whereX = rr.x + (rr.width  - psize.width )/2; 
					  whereY = rr.y + (rr.height - psize.height)/2; }
				prefs.setInt("sources:bounds.left", whereX);
				prefs.setInt("sources:bounds.top",  whereY);
			}
			setLocation(new Point(whereX, whereY));
		} catch(Exception exc) {
			super.placeOnScreen();
		}
	}
	
	private final void attachListeners() {
		final PanPreferences prefs = PanPreferences.getSharedInstance();
		addWindowListener(new WindowAdapter() {
			@Override
            // Clear any open popup menu when the frame is deactivated
			public void windowDeactivated(WindowEvent e) {
				// Clears any open popup menu on the datasets tab when the frame loses activation
				// or focus.
				datasetsPanel_.clearPopup();
			}
            @Override
			public void windowLostFocus(WindowEvent e) {
				datasetsPanel_.clearPopup();
			}
		});

		addComponentListener(new ComponentAdapter() {
            @Override
			public void componentMoved(ComponentEvent e) {
				// getLocationOnScreen throws if the frame is not showing, so moves made while
				// hidden are ignored.
				if(isVisible()==false) return;
				Point p = getLocationOnScreen();
				prefs.setInt("sources:bounds.left", p.x);
				prefs.setInt("sources:bounds.top",  p.y);
				// After a move, the frame may sit on a smaller display, so it is shrunk to fit if
				// needed.
				if(needsResizeToFitDisplay())
					resizeToFitDisplay();
			}

            @Override // Outside Mac/Windows, enforce the minimum size by hand.
			public void componentResized(ComponentEvent e) {
				Dimension dd = getSize();
				// Example: minSize_ 420x360 and a drag to 300x500 give 420x500. With 20x60 of
				// chrome, the content box is set to 400x440. The early return keeps an undersized
				// size from being saved.
				if(!PlatformUtils.isMacintosh() && !PlatformUtils.isWindows()
                    && (dd.width < minSize_.width || dd.height < minSize_.height)) {
					dd.width  = Math.max(minSize_.width,  dd.width);
					dd.height = Math.max(minSize_.height, dd.height);
					setSize(dd);
					dd.width  -= chromeWidth_;
					dd.height -= chromeHeight_;
					contentBox_.setSize(dd);
					getContentPane().validate();
					return;
				}
				// The content box's size is saved, not the frame's, because createLayout reads
				// these keys as the content box's preferred size.
				prefs.setInt("sources:bounds.width",  contentBox_.getWidth());
				prefs.setInt("sources:bounds.height", contentBox_.getHeight());
			}

            @Override // Clear any open popup menu when the frame is hidden.
			public void componentHidden(ComponentEvent e) {
				datasetsPanel_.clearPopup();
			}
		});
	}

    /**
     * Measures against the frame's own screen when visible, otherwise the main screen. Insets
     * count as at least 24 on each axis.
     */
    @Override // Shrinks contentBox_ so the frame fits within the display.
	public void resizeToFitDisplay() {
		Dimension dd = getSize();
		Rectangle rr = this.isVisible() ? GuiUtils.getFrameScreenBounds(this)
		                                : GuiUtils.getMainScreenBounds();
		Insets ins = this.isVisible() ? GuiUtils.getFrameScreenInsets(this)
		                              : GuiUtils.getMainScreenInsets();
		int insW = Math.max( 24, ins.left + ins.right );
		int insH = Math.max( 24, ins.top + ins.bottom );
		int availW = rr.width  - insW;
		int availH = rr.height - insH;
		// Example: an 800-high screen with insets of 25 gives 775 available height. A 900-high
		// frame has 125 too many, so an 840-high content box is reduced to 715.
		int excessW = Math.max(0, dd.width  - availW);
		int excessH = Math.max(0, dd.height - availH);
		Dimension bbSize = contentBox_.getSize();
		bbSize.width -= excessW;
		bbSize.height -= excessH;
		contentBox_.setPreferredSize(bbSize);
		contentBox_.invalidate();
		contentBox_.validate();
		pack();
		repaint();
	}

	public PanSourcesPanel getVisibleSubpanel() {
        // Returns null before the tabbed pane exists, as can happen during construction.
        if (fTabbedPane_==null)  return null;
		return fTabbedPane_.getVisibleSubpanel();
	}

	public PanSourcesPanel getSubpanel(Subpanel panelID) {
		switch(panelID) {
			case DATASETS:  return datasetsPanel_;
			case CATALOGS:  return catalogsPanel_;
			case BOOKMARKS: return bookmarksPanel_;
			default:  return null;
		}
	}

	public void showSubpanel(final Subpanel panelID) {
        // The tab switch is queued on the event thread, so this returns before the tab changes. In
        // addDataset, the dataset is added first and the tab switches afterwards.
        EventQueue.invokeLater(() -> {
			switch(panelID) {
				case DATASETS:  fTabbedPane_.setSelectedComponent(datasetsPanel_);  break;
				case CATALOGS:  fTabbedPane_.setSelectedComponent(catalogsPanel_);  break;
				case BOOKMARKS: fTabbedPane_.setSelectedComponent(bookmarksPanel_);  break;
				default: break;
			}
        });
	}

	public boolean isDatasetOpen() {
		return datasetsPanel_.isDatasetOpen();
	}

	public NcDataset addDataset(NcDataset ncd) throws IOException {
		showSubpanel(Subpanel.DATASETS);
		return datasetsPanel_.addDataset(ncd);
	}

	public NcCatalogNode addCatalog(NcCatalog cat) {
		NcCatalogNode node;
		// Uses the same monitor as refresh and remakeLayout. Only adding the catalog is guarded,
		// because the tab switch is merely queued.
		synchronized(this) {
			showSubpanel(Subpanel.CATALOGS);
			node = catalogsPanel_.addCatalog(cat);
		}
		return node;
	}

	public PanBookmarkNode addBookmarksNode(PanBookmarkNode node) {
		// A null node returns null and leaves the bookmarks panel untouched.
		if(node==null) return null;
		return bookmarksPanel_.addNode(node);
	}

	public void clear() {
		// Acts on the visible tab only; the other tabs keep their contents.
		fTabbedPane_.getVisibleSubpanel().clear();
	}

	public TreeTableNode getSelectedNode() {
		return fTabbedPane_.getVisibleSubpanel().getSelectedNode();
	}

	public void showSearch() {
		fTabbedPane_.getVisibleSubpanel().showSearch(true);
    }

	public void findNext() {
		fTabbedPane_.getVisibleSubpanel().findNext();
    }

	@Override
	public void setVisible(boolean vis) {
		// Refreshes before showing, so actions and toolbar state are current when the frame
		// appears.
		if(vis)	refresh();
		super.setVisible(vis);
	}

	@Override
	public void refresh() {
		synchronized(this) {
			super.refresh();

			// The toolbar's height is locked to its preferred height, so the vertical box cannot
			// stretch it. Its minimum width is held at 540.
			fTabbedPane_.getVisibleSubpanel().refreshActions();
			toolbar_.refresh();
			int ph = toolbar_.getPreferredSize().height;
			toolbar_.setMinimumSize(new Dimension(540, ph));
			toolbar_.setMaximumSize(new Dimension(9999, ph));
			if(getSize()!=null) {
				toolbar_.setSize(new Dimension(getWidth(), ph));
			}

			contentBox_.validate();
		}
	}

	public void remakeLayout() {
		synchronized(this) {
			// Only the visible tab is rebuilt; the box is validated afterwards so the new layout
			// takes effect.
			fTabbedPane_.getVisibleSubpanel().remakeLayout();
			contentBox_.validate();
		}
	}

	/**
	 * Callers share this same hash and look actions up by the keys registered in createMenuBar.
	 */
	public PanActionHash getActionHash() {
		return actionHash_;
	}
}
