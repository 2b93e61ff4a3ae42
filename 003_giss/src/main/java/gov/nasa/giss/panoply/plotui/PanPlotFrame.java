package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.graphics.GPrintable;
import gov.nasa.giss.graphics.plot.PlotPropertyEvent;
import gov.nasa.giss.graphics.plot.PlotPropertyListener;
import gov.nasa.giss.panoply.action.PanExportAnimationAction;
import gov.nasa.giss.panoply.action.PanExportCLScriptAction;
import gov.nasa.giss.panoply.action.PanExportKmzAction;
import gov.nasa.giss.panoply.action.PanSaveImageAction;
import gov.nasa.giss.panoply.action.task.PanCombinePlotTask;
import gov.nasa.giss.panoply.data.PanData;
import gov.nasa.giss.panoply.menu.PanMenuBar;
import gov.nasa.giss.panoply.plot.PanLonLatPlot;
import gov.nasa.giss.panoply.plot.PanPlot;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.ui.PanDisplayFrame;
import gov.nasa.giss.panoply.ui.PanGuiUtils;
import gov.nasa.giss.panoply.util.PanPlotHeight;
import gov.nasa.giss.panoply.util.PanPlotSize;
import gov.nasa.giss.panoply.util.PanPlotWidth;
import gov.nasa.giss.panoply.util.PanProperties;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.util.task.Task;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The window of one plot: the plot in a scroll pane, under it the tabs of controls and the status
 * line, which reads out what lies under the pointer. The frame listens to its plot's settings and
 * resizes itself when the plot's size changes.
 */
public class PanPlotFrame extends PanDisplayFrame implements PlotPropertyListener
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** Height limits of the controls under the plot. */
	private static final int CONTROLS_MAX_HEIGHT = 240;
	private static final int CONTROLS_MIN_HEIGHT = 120;

	private final PanPlotMeta pmeta_;
	private PanPlot plot_;
	private final PanPlotHolder pholder_;
	private final PanPlotScrollPane pspane_;
	private final PanControlsTabbedPane ctpane_;
	private PanPlotMouseListener mouseListener_;
	private final List<Task> tasks_ = new ArrayList<>();

	private Dimension plotSize_;
	private boolean closed_;

	private PanExportAnimationAction exportAnimationAction_;


	/**
	 * Builds the plot of the settings, the window around it and its controls, and shows it.
	 */
	public PanPlotFrame(PanPlotMeta pmeta)
	{
		super(makeTitle(pmeta));
		pmeta_ = pmeta;

		plot_ = pmeta.createPlot();
		plotSize_ = getLayoutSize();
		plot_.setSize(plotSize_.width, plotSize_.height);

		pholder_ = new PanPlotHolder(plot_);
		pspane_ = new PanPlotScrollPane(pholder_);
		pspane_.setPlotBackground(plot_.getBackground());

		PanPlotGlass glass = new PanPlotGlass(this);
		setGlassPane(glass);
		glass.setVisible(false);

		ctpane_ = new PanControlsTabbedPane(this);

		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		createMenuBar();
		createLayout();
		attachListeners();

		pack();
		placeOnScreen();
		if (needsResizeToFitDisplay()) resizeToFitDisplay();
		setVisible(true);
		refreshSources();
	}

	/**
	 * The variable's name and its dataset's; a number is added when another plot window already
	 * has that title, so each plot window's title is its own.
	 */
	private static String makeTitle(PanPlotMeta pmeta)
	{
		NcArray nca = pmeta.getData().getArray(0);
		String title = nca.getShortName();
		if (nca.getDataset() != null) title += " in " + nca.getDataset().getName();
		String base = title;
		for (int n = 2; titleInUse(title); n++)
		{
			title = base + " (" + n + ")";
		}
		return title;
	}

	private static boolean titleInUse(String title)
	{
		for (PanPlotFrame pf : PanGuiUtils.getPlotFrames())
		{
			if (title.equals(pf.getTitle())) return true;
		}
		return false;
	}

	// ------------------------------------------------------------------------
	// Layout
	// ------------------------------------------------------------------------

	private final void createMenuBar()
	{
		PanMenuBar mbar = new PanMenuBar(this);
		setPanMenuBar(mbar);

		mbar.getItemByName("file-menu", "save-image").setAction(new PanSaveImageAction(this));
		exportAnimationAction_ = new PanExportAnimationAction(this);
		mbar.getItemByName("file-export-menu", "export-animation").setAction(exportAnimationAction_);
		mbar.getItemByName("file-export-menu", "export-kmz").setAction(new PanExportKmzAction(this));
		mbar.getItemByName("file-export-menu", "export-cl-script").setAction(new PanExportCLScriptAction(this));

		// Create and combine act on the Sources window's selection, through its own actions.
		PanSourcesFrame sframe = PanSourcesFrame.getSharedInstance();
		mbar.getItemByName("plot-menu", "create-plot").setAction(sframe.getActionHash().get("create-plot"));
		mbar.getItemByName("plot-menu", "combine-plot").setAction(sframe.getActionHash().get("combine-plot"));
		// With one array the array controls say that there is nothing to link.
		mbar.getItemByName("plot-menu", "link-dimensions").setAction(
			new AbstractAction(PanProperties.MENU_PROPS.getString("link-dimensions"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ctpane_.getArrayControls().linkDimensions();
			}
		});

		createSizeMenus(mbar);
	}

	/**
	 * Fills the View menu's size submenus: the named sizes that fit the screen, and for maps the
	 * width and height of the map.
	 */
	private final void createSizeMenus(PanMenuBar mbar)
	{
		JMenu sizeMenu = (JMenu) mbar.getItemByName("view-menu", "plot-size");
		ButtonGroup sgroup = new ButtonGroup();
		int factor = pmeta_.getInt("size.factor");
		for (PanPlotSize ps : PanPlotSize.values())
		{
			if (ps.getActionID() == null && ps.getSizeFactor() != factor) continue;
			if (!PanPlotSize.fitsDisplay(ps.getSizeFactor()) && ps.getSizeFactor() != factor) continue;
			addSizeItem(sizeMenu, sgroup, ps.getDescription(), String.format("size-%03d", ps.getSizeFactor()),
				ps.getSizeFactor() == factor, e -> pmeta_.setInt("size.factor", ps.getSizeFactor()));
		}
		// Other plots leave the width and height menus empty, and so disabled.
		if (!pmeta_.isLonLatMap()) return;

		JMenu widthMenu = (JMenu) mbar.getItemByName("view-menu", "plot-width");
		ButtonGroup wgroup = new ButtonGroup();
		int wpct = pmeta_.getInt("size.width.pct");
		for (PanPlotWidth pw : PanPlotWidth.values())
		{
			addSizeItem(widthMenu, wgroup, pw.getDescription(), pw.getActionID(), pw.getWidthFactor() == wpct,
				e -> pmeta_.setInt("size.width.pct", pw.getWidthFactor()));
		}

		JMenu heightMenu = (JMenu) mbar.getItemByName("view-menu", "plot-height");
		ButtonGroup hgroup = new ButtonGroup();
		int hpct = pmeta_.getInt("size.height.pct");
		for (PanPlotHeight ph : PanPlotHeight.values())
		{
			addSizeItem(heightMenu, hgroup, ph.getDescription(), ph.getActionID(), ph.getHeightFactor() == hpct,
				e -> pmeta_.setInt("size.height.pct", ph.getHeightFactor()));
		}
	}

	private static void addSizeItem(JMenu menu, ButtonGroup group, String text, String name, boolean selected,
		ActionListener listener)
	{
		JRadioButtonMenuItem mi = new JRadioButtonMenuItem(text);
		mi.setName(name);
		mi.setSelected(selected);
		mi.addActionListener(listener);
		group.add(mi);
		menu.add(mi);
	}

	private final void createLayout()
	{
		JPanel contentBox = new JPanel();
		contentBox.setLayout(new BoxLayout(contentBox, BoxLayout.Y_AXIS));
		contentBox.add(pspane_);
		contentBox.add(ctpane_);
		contentBox.add(getStatusBar());
		fitScrollPane();
		getContentPane().add(contentBox);
	}

	/**
	 * Asks for room for the whole plot; the controls keep their own height, up to a limit (a
	 * tab taller than that, such as the table, scrolls).
	 */
	private final void fitScrollPane()
	{
		Dimension dd = pspane_.getFullPlotSize();
		pspane_.setPreferredSize(dd);
		ctpane_.setPreferredSize(null);
		Dimension cd = ctpane_.getPreferredSize();
		cd.height = Math.min(cd.height, CONTROLS_MAX_HEIGHT);
		ctpane_.setPreferredSize(cd);
		ctpane_.setMinimumSize(new Dimension(0, Math.min(cd.height, CONTROLS_MIN_HEIGHT)));
		ctpane_.setMaximumSize(new Dimension(Integer.MAX_VALUE, cd.height));
	}

	private final void attachListeners()
	{
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});

		if (plot_ instanceof PanLonLatPlot)
		{
			mouseListener_ = new PanPlotMouseListenerLonLat(this, pmeta_);
		}
		else if (ctpane_.getComponent("grid-controls") != null)
		{
			mouseListener_ = new PanPlotMouseListener(this);
		}
		if (mouseListener_ != null)
		{
			pholder_.addMouseListener(mouseListener_);
			pholder_.addMouseMotionListener(mouseListener_);
			pholder_.addKeyListener(mouseListener_);
		}

		// The status line reads out the point under the pointer.
		MouseAdapter readout = new MouseAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				setStatusText(describePointAt(e.getX(), e.getY()));
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				setStatusText(describePointAt(e.getX(), e.getY()));
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				setStatusText(null);
			}
		};
		pholder_.addMouseMotionListener(readout);
		pholder_.addMouseListener(readout);

		new DropTarget(pspane_, DnDConstants.ACTION_COPY, new PanPlotDropTargetListener(this, pspane_), true);

		pmeta_.addPlotPropertyListener(this);
	}

	/**
	 * What the plot shows at a point of the plot holder, on one line; null off the plot.
	 */
	private String describePointAt(int x, int y)
	{
		String text = pholder_.describePoint(x, y);
		if (text == null || text.isEmpty()) return null;
		return text.trim().replaceAll("\\s*\\n\\s*", "   ");
	}

	// ------------------------------------------------------------------------
	// Size
	// ------------------------------------------------------------------------

	private Dimension getLayoutSize()
	{
		return new Dimension((Dimension) pmeta_.getLayout().getParam("size.pixels"));
	}

	/**
	 * Follows changes of the plot's settings: a new size resizes the plot and the window;
	 * anything else repaints the plot.
	 */
	@Override
	public void plotPropertyChanged(PlotPropertyEvent e)
	{
		Runnable r = () -> { if (!closed_) plotChanged(e.getMessage()); };
		if (EventQueue.isDispatchThread()) r.run(); else EventQueue.invokeLater(r);
	}

	private final void plotChanged(String key)
	{
		if (key == null || key.equals("all") || key.equals("color.background"))
		{
			pspane_.setPlotBackground(pmeta_.getColor("color.background"));
		}
		updatePlotSize();
	}

	private final void updatePlotSize()
	{
		Dimension dd = getLayoutSize();
		if (!dd.equals(plotSize_))
		{
			LOGGER.debug("Plot size {} -> {}", plotSize_, dd);
			plotSize_ = dd;
			plot_.setSize(dd.width, dd.height);
			pholder_.invalidate();
			fitScrollPane();
			pack();
			if (needsResizeToFitDisplay()) resizeToFitDisplay();
		}
		pholder_.repaint();
	}

	// ------------------------------------------------------------------------
	// Members the controls, actions and tasks call
	// ------------------------------------------------------------------------

	public PanPlotMeta getMeta()
	{
		return pmeta_;
	}

	/** The plot; null once the window is closed. */
	public PanPlot getPlot()
	{
		return plot_;
	}

	public PanData getData()
	{
		return pmeta_.getData();
	}

	public PanPlotHolder getPlotHolder()
	{
		return pholder_;
	}

	public PanPlotScrollPane getPlotScrollPane()
	{
		return pspane_;
	}

	public PanControlsTabbedPane getControlsTabbedPane()
	{
		return ctpane_;
	}

	/** Redraws the plot after its settings or data changed. */
	public void repaintPlot()
	{
		pholder_.repaint();
	}

	@Override
	public GPrintable getPrintable()
	{
		final PanPlot plot = plot_;
		return new GPrintable()
		{
			@Override
			public Dimension getSize()
			{
				return plot.getSize();
			}

			@Override
			public void paint(Graphics2D g2d)
			{
				plot.paint(g2d);
			}

			@Override
			public void print(Graphics2D g2d)
			{
				plot.print(g2d);
			}
		};
	}

	/** Returns the control tab of that name, or null. */
	public Component findComponentNamed(String name)
	{
		return ctpane_.getComponent(name);
	}

	/**
	 * Adds a second array to the plot; the plot then shows the two combined.
	 */
	public void addArray(NcArray nca)
	{
		PanData data = pmeta_.getData();
		data.setArray(1, nca);
		pmeta_.setString("title.text", data.getArray(0).getShortName() + " - " + nca.getShortName());
		ctpane_.arraysChanged();
		repaintPlot();
	}

	/** Adds a variable to the plot as its second array, read in the background. */
	public void addVariable(NcVariable ncvar)
	{
		addTask(new PanCombinePlotTask(this, ncvar));
	}

	/** Runs a task for this plot; it is cancelled if the window closes first. */
	public void addTask(Task task)
	{
		synchronized (tasks_)
		{
			tasks_.removeIf(t -> t.isDone());
			tasks_.add(task);
		}
		task.execute();
	}

	/** While an animation of this plot is being written, no other can be started. */
	public void setAnimationInProgress(boolean b)
	{
		exportAnimationAction_.setEnabled(!b);
	}

	/**
	 * Closes the window: stops its tasks and lets go of the plot, its listeners and its data.
	 */
	private void close()
	{
		if (closed_) return;
		closed_ = true;
		synchronized (tasks_)
		{
			for (Task t : tasks_)
			{
				if (!t.isDone()) t.cancel(true);
			}
			tasks_.clear();
		}
		pmeta_.removePlotPropertyListener(this);
		if (mouseListener_ != null) mouseListener_.flush();
		pholder_.flush();
		ctpane_.dispose();
		PanPlot plot = plot_;
		plot_ = null;
		plot.flush();
		setVisible(false);
		dispose();
		refreshSources();
	}

	/** The Sources window's actions depend on which plot windows are open. */
	private static void refreshSources()
	{
		PanSourcesFrame.getSharedInstance().refresh();
		GuiUtils.refreshFrontFrameMenuBar();
	}
}
