package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.map.overlay.MapOverlay;
import gov.nasa.giss.map.overlay.OverlayResourceList;
import gov.nasa.giss.map.proj.AbstractProjection;
import gov.nasa.giss.map.proj.AzimuthalProjection;
import gov.nasa.giss.map.proj.ConicProjection;
import gov.nasa.giss.map.proj.Equirectangular;
import gov.nasa.giss.map.proj.EquirectangularOblique;
import gov.nasa.giss.map.proj.EquirectangularRegional;
import gov.nasa.giss.map.proj.ProjBooleanParameter;
import gov.nasa.giss.map.proj.ProjDoubleParameter;
import gov.nasa.giss.map.proj.ProjExtraParameter;
import gov.nasa.giss.map.proj.ProjIntegerParameter;
import gov.nasa.giss.map.proj.ProjListParameter;
import gov.nasa.giss.map.proj.ui.ProjBooleanComponent;
import gov.nasa.giss.map.proj.ui.ProjIntegerComponent;
import gov.nasa.giss.map.proj.ui.ProjParamComponent;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.panoply.overlay.PanMaskOverlay;
import gov.nasa.giss.panoply.plot.PanProjectionMeta;
import gov.nasa.giss.panoply.prefs.PanProjectionPrefs;
import gov.nasa.giss.panoply.ui.PanGridSpacingComboBox;
import gov.nasa.giss.panoply.util.PanParameterKeys;
import gov.nasa.giss.panoply.util.PanUtils;
import gov.nasa.giss.util.ResourceListDataEvent;
import gov.nasa.giss.util.ResourceListDataListener;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The map tab of a lon-lat map plot: the projection (favourites first), its centre and extra
 * parameters, the grid spacing and labels, the outline overlay and a mask overlay (images in the
 * user's overlays folder), and zooming. The mouse zooms and recentres through recenter, zoomIn,
 * zoomOut and dragZoom in lon/lat.
 */
public class PanLonLatMapControls extends PanZoomableGridControls
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** The choice that stands for no overlay. */
	private static final String NONE = "None";

	/** Image files in the overlays folder that are offered as masks. */
	private static final String[] MASK_SUFFIXES = {".png", ".gif", ".jpg", ".jpeg", ".bmp"};

	/** Plot setting of the mask overlay (a PanMaskOverlay, or null for none). */
	private static final String MASK_KEY = "lonlat.overlay.2.name";

	/** Plot setting that inverts the mask overlay. */
	private static final String MASK_INVERT_KEY = "lonlat.overlay.2.invert";

	private final JComboBox<String> projBox_ = new JComboBox<String>(getProjectionNames());
	private final JTextField lonField_ = createField("map-center-lon", 7, this::centerTyped);
	private final JTextField latField_ = createField("map-center-lat", 7, this::centerTyped);
	private final JPanel paramPanel_ = new JPanel();
	private final PanGridSpacingComboBox spacingBox_ = PanGridSpacingComboBox.createSmall("map-grid-spacing");
	private final JCheckBox labelsBox_ = new JCheckBox("Labels");
	private final JComboBox<Object> overlayBox_ = new JComboBox<Object>();
	private final JComboBox<Object> maskBox_ = new JComboBox<Object>();
	private final JCheckBox invertBox_ = new JCheckBox("Invert");
	private final JButton zoomInButton_ = new JButton("Zoom In");
	private final JButton zoomOutButton_ = new JButton("Zoom Out");
	private final JButton resetButton_ = new JButton("Reset");

	/** The editors of the shown projection's extra parameters, by index. */
	private final List<Component> paramEditors_ = new ArrayList<Component>();
	private AbstractProjection paramProjection_;

	/** Follows the shared overlay list until the plot window closes. */
	private ResourceListDataListener overlayListener_;

	public PanLonLatMapControls(PanPlotFrame pframe)
	{
		super(pframe, false);

		projBox_.setMaximumRowCount(24);
		projBox_.setName("map-projection");
		paramPanel_.setName("map-params");
		paramPanel_.setLayout(new BoxLayout(paramPanel_, BoxLayout.X_AXIS));
		labelsBox_.setName("map-grid-labels");
		overlayBox_.setName("map-overlay");
		maskBox_.setName("map-mask");
		invertBox_.setName("map-mask-invert");
		zoomInButton_.setName("map-zoom-in");
		zoomOutButton_.setName("map-zoom-out");
		resetButton_.setName("map-zoom-reset");

		fillOverlayBox();
		fillMaskBox();
		spacingBox_.setSpacing(pmeta_.getFloat("lonlat.grid.spacing"));
		labelsBox_.setSelected(pmeta_.getBoolean("lonlat.grid.labels"));
		createRowLayout(this, new String[] {"Projection:", "Parameters:", "Grid:", "Overlay:"},
			new Component[] {projBox_, new JLabel("Center lon"), lonField_, new JLabel("lat"), latField_},
			new Component[] {paramPanel_},
			new Component[] {spacingBox_, labelsBox_, Box.createHorizontalStrut(12),
				zoomInButton_, zoomOutButton_, resetButton_},
			new Component[] {overlayBox_, new JLabel("Mask"), maskBox_, invertBox_});
		refresh();
		attachListeners();
	}

	/** All projection names, the user's favourites first, each once. */
	private static String[] getProjectionNames()
	{
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		names.addAll(Arrays.asList(PanProjectionPrefs.getSharedInstance().getFavorites()));
		names.addAll(Arrays.asList(ProjectionFactory.getNames()));
		return names.toArray(new String[0]);
	}

	/** Offers the overlays of the overlay list, also those added to it later; shows the plot's. */
	private void fillOverlayBox()
	{
		overlayBox_.addItem(NONE);
		OverlayResourceList olist = PanUtils.getOverlayResourceList();
		for (int i = 0; i < olist.getSize(); i++) addOverlay(olist.getBackingObject(i));
		overlayListener_ = new ResourceListDataListener()
		{
			@Override
			public void intervalAdded(ResourceListDataEvent e)
			{
				for (int i = e.getIndex0(); i <= e.getIndex1(); i++) addOverlay(olist.getBackingObject(i));
			}

			@Override
			public void intervalRemoved(ResourceListDataEvent e)
			{
			}

			@Override
			public void contentsChanged(ResourceListDataEvent e)
			{
			}
		};
		olist.addListDataListener(overlayListener_);
		Object o = pmeta_.get(PanParameterKeys.P_LON_LAT_OVERLAY_NAME[1]);
		overlayBox_.setSelectedItem(o instanceof MapOverlay ? o : NONE);
	}

	/** Adds a list entry to the overlay menu; one that could not be read (null) is left out. */
	private void addOverlay(Object o)
	{
		if (o instanceof MapOverlay) overlayBox_.addItem(o);
	}

	/** Offers as masks the images in the user's overlays folder, read when the plot opens. */
	private void fillMaskBox()
	{
		maskBox_.addItem(NONE);
		File dir = new File(new File(System.getProperty("user.home"), ".giss"),
			PanUtils.getOverlayResourceList().getAppSupportDirectoryName());
		File[] files = dir.listFiles((d, name) ->
			Arrays.stream(MASK_SUFFIXES).anyMatch(name.toLowerCase(Locale.ROOT)::endsWith));
		if (files == null) return;
		Arrays.sort(files);
		for (File f : files)
		{
			try
			{
				maskBox_.addItem(new PanMaskOverlay(f));
			}
			catch (IOException exc)
			{
				LOGGER.warn("Could not read mask {}: {}", f, exc.toString());
			}
		}
	}

	private void attachListeners()
	{
		// The box is set to the plot's projection after each change, which makes no change here.
		projBox_.addActionListener(e ->
		{
			String name = (String) projBox_.getSelectedItem();
			if (name.equals(getProjection().getName())) return;
			pmeta_.setString("lonlat.proj.name", name);
			refresh();
			pframe_.repaintPlot();
		});

		spacingBox_.addActionListener(e ->
		{
			pmeta_.setFloat("lonlat.grid.spacing", spacingBox_.getSpacing());
			pframe_.repaintPlot();
		});
		labelsBox_.addActionListener(e ->
		{
			pmeta_.setBoolean("lonlat.grid.labels", labelsBox_.isSelected());
			pframe_.repaintPlot();
		});

		overlayBox_.addActionListener(e ->
		{
			Object o = overlayBox_.getSelectedItem();
			pmeta_.set(PanParameterKeys.P_LON_LAT_OVERLAY_NAME[1], (o instanceof MapOverlay) ? o : null);
			pframe_.repaintPlot();
		});
		maskBox_.addActionListener(e ->
		{
			Object o = maskBox_.getSelectedItem();
			pmeta_.set(MASK_KEY, (o instanceof PanMaskOverlay) ? o : null);
			pframe_.repaintPlot();
		});
		invertBox_.addActionListener(e ->
		{
			pmeta_.setBoolean(MASK_INVERT_KEY, invertBox_.isSelected());
			pframe_.repaintPlot();
		});

		zoomInButton_.addActionListener(e ->
		{
			PointLL c = getProjection().getCenter();
			zoomIn(c.getLon(), c.getLat());
		});
		zoomOutButton_.addActionListener(e ->
		{
			PointLL c = getProjection().getCenter();
			zoomOut(c.getLon(), c.getLat());
		});
		resetButton_.addActionListener(e -> reset());
	}

	// -----------------------------------------------------------------------------------------
	// Writing the plot's settings

	private PanProjectionMeta getProjectionMeta()
	{
		return pmeta_.getProjectionMeta();
	}

	private AbstractProjection getProjection()
	{
		return getProjectionMeta().getProjection();
	}

	/** Moves the map's centre. */
	private void setCenter(double lon, double lat)
	{
		pmeta_.setDouble("lonlat.proj.lon0", lon);
		pmeta_.setDouble("lonlat.proj.lat0", lat);
		refresh();
		pframe_.repaintPlot();
	}

	/** Sets an extra parameter of the current projection; false if it refused the value. */
	private boolean setExtraParameter(int index, Object value)
	{
		try
		{
			getProjectionMeta().setExtraParameter(index, value);
		}
		catch (IllegalArgumentException exc)
		{
			return false;
		}
		pmeta_.projectionChanged();
		refresh();
		pframe_.repaintPlot();
		return true;
	}

	/** Takes a typed centre longitude or latitude; a latitude past a pole is refused. */
	private void centerTyped(JTextField field)
	{
		PointLL c = getProjection().getCenter();
		double old = (field == lonField_) ? c.getLon() : c.getLat();
		double d = readNumber(field, old);
		if (field == latField_ && Math.abs(d) > 90.0) d = refuse(field, format(old));
		if (Double.isNaN(d) || d == old) return;
		if (field == lonField_) setCenter(d, c.getLat());
		else setCenter(c.getLon(), d);
	}

	// -----------------------------------------------------------------------------------------
	// Extra parameters

	/** Builds an editor for each extra parameter of the projection. */
	private void buildParamEditors(AbstractProjection proj)
	{
		paramPanel_.removeAll();
		paramEditors_.clear();
		int n = proj.getExtraParamCount();
		if (n == 0) paramPanel_.add(new JLabel("None"));
		for (int i = 0; i < n; i++)
		{
			final int index = i;
			ProjExtraParameter p = proj.getParameter(i);
			if (i > 0) paramPanel_.add(Box.createHorizontalStrut(10));
			JComponent editor;
			if (p instanceof ProjBooleanParameter || p instanceof ProjIntegerParameter)
			{
				// These show their own label and units.
				ProjParamComponent pc = (p instanceof ProjBooleanParameter)
					? new ProjBooleanComponent((ProjBooleanParameter) p, ((ProjBooleanParameter) p).isSelected())
					: new ProjIntegerComponent((ProjIntegerParameter) p, ((ProjIntegerParameter) p).getValue());
				pc.addPropertyChangeListener("value", e -> setExtraParameter(index, pc.getValue()));
				editor = pc;
			}
			else if (p instanceof ProjListParameter)
			{
				JComboBox<String> box = new JComboBox<String>(getListValues(proj.getName(), index));
				box.setSelectedItem(((ProjListParameter) p).getValue());
				box.addActionListener(e -> setExtraParameter(index, Integer.valueOf(box.getSelectedIndex())));
				editor = box;
			}
			else
			{
				// A number the parameter refuses is refused with a beep.
				ProjDoubleParameter dp = (ProjDoubleParameter) p;
				editor = createField(null, 6, tf ->
				{
					double d = readNumber(tf, dp.getValue());
					if (Double.isNaN(d) || d == dp.getValue()) return;
					if (!setExtraParameter(index, Double.valueOf(d))) refuse(tf, format(dp.getValue()));
				});
			}
			editor.setName("map-param-" + i);
			editor.setToolTipText(p.getDescription());
			boolean labelled = editor instanceof ProjParamComponent;
			if (!labelled) paramPanel_.add(new JLabel(p.getLabel() + " "));
			paramPanel_.add(editor);
			String units = p.getUnits();
			if (!labelled && units != null && !units.isEmpty()) paramPanel_.add(new JLabel(units));
			paramEditors_.add(editor);
		}
		paramPanel_.revalidate();
		paramPanel_.repaint();
	}

	/**
	 * The entries of a list parameter, read from a projection made for the purpose, so that the
	 * plot's own projection is not touched.
	 */
	private static String[] getListValues(String projName, int index)
	{
		List<String> values = new ArrayList<String>();
		try
		{
			AbstractProjection probe = ProjectionFactory.create(projName, 10, 10, 0, 0);
			ProjListParameter lp = (ProjListParameter) probe.getParameter(index);
			for (int k = 0; k < 1000; k++)
			{
				lp.setIndex(k);
				values.add(lp.getValue());
			}
		}
		catch (IllegalArgumentException exc)
		{
			// past the last entry
		}
		return values.toArray(new String[0]);
	}

	// -----------------------------------------------------------------------------------------
	// Zoom and recentre (lon/lat)

	/** Stops following the overlay list; called when the plot window closes. */
	public void dispose()
	{
		PanUtils.getOverlayResourceList().removeListDataListener(overlayListener_);
	}

	/** Moves the centre of the map to (lon, lat). */
	@Override
	public void recenter(double lon, double lat)
	{
		setCenter(lon, lat);
	}

	/**
	 * Zooms in by a factor of two about (lon, lat), within the projection's limits. A global
	 * Equirectangular map becomes an Equirectangular Regional map of half its extent.
	 */
	@Override
	public void zoomIn(double lon, double lat)
	{
		PanProjectionMeta pm = getProjectionMeta();
		if (!pm.canZoomIn()) return;
		AbstractProjection proj = pm.getProjection();
		if (proj instanceof Equirectangular)
		{
			pmeta_.setString("lonlat.proj.name", EquirectangularRegional.PROJECTION_NAME);
			pm.setExtraParameter(0, Double.valueOf(180.0));
			pm.setExtraParameter(1, Double.valueOf(90.0));
		}
		else
		{
			scaleSize(proj, 0.5);
		}
		setCenter(lon, lat);
	}

	/** Zooms out by a factor of two about (lon, lat), within the projection's limits. */
	@Override
	public void zoomOut(double lon, double lat)
	{
		PanProjectionMeta pm = getProjectionMeta();
		if (!pm.canZoomOut()) return;
		scaleSize(pm.getProjection(), 2.0);
		setCenter(lon, lat);
	}

	/**
	 * Zooms to the box dragged from (l, t) to (r, b), centred at (cx, cy); for a box across the
	 * dateline r is more than 360 east of l.
	 */
	@Override
	public void dragZoom(double cx, double cy, double l, double t, double r, double b)
	{
		PanProjectionMeta pm = getProjectionMeta();
		if (!pm.canZoomIn()) return;
		double w = Math.abs(r - l);
		if (w > 360.0) w -= 360.0;
		double h = Math.abs(t - b);
		AbstractProjection proj = pm.getProjection();
		if (proj instanceof Equirectangular)
		{
			pmeta_.setString("lonlat.proj.name", EquirectangularRegional.PROJECTION_NAME);
			proj = pm.getProjection();
		}
		if (proj instanceof EquirectangularRegional)
		{
			setDoubleParam(proj, 0, w);
			setDoubleParam(proj, 1, h);
		}
		else if (proj instanceof EquirectangularOblique)
		{
			setDoubleParam(proj, 0, h);
		}
		else
		{
			ProjDoubleParameter sp = getSizeParameter(proj);
			if (sp != null) setDoubleParam(proj, indexOf(proj, sp), Math.max(w, h) / 2.0);
		}
		setCenter(cx, cy);
	}

	/** Shows the whole globe: the size parameters back at their largest. */
	@Override
	public void reset()
	{
		AbstractProjection proj = getProjection();
		if (proj instanceof EquirectangularRegional)
		{
			setDoubleParam(proj, 0, 360.0);
			setDoubleParam(proj, 1, 180.0);
		}
		else
		{
			ProjDoubleParameter sp = getSizeParameter(proj);
			if (sp != null) setDoubleParam(proj, indexOf(proj, sp), sp.getMaximum());
		}
		pmeta_.projectionChanged();
		refresh();
		pframe_.repaintPlot();
	}

	/** Multiplies the size parameter(s) of a zoomable projection by a factor, within limits. */
	private void scaleSize(AbstractProjection proj, double factor)
	{
		if (proj instanceof EquirectangularRegional)
		{
			for (int i = 0; i < 2; i++)
			{
				ProjDoubleParameter p = (ProjDoubleParameter) proj.getParameter(i);
				setDoubleParam(proj, i, p.getValue() * factor);
			}
			return;
		}
		ProjDoubleParameter sp = getSizeParameter(proj);
		if (sp != null) setDoubleParam(proj, indexOf(proj, sp), sp.getValue() * factor);
	}

	/** The parameter that sets how much of the globe a zoomable projection shows, or null. */
	private static ProjDoubleParameter getSizeParameter(AbstractProjection proj)
	{
		if (proj instanceof EquirectangularOblique) return (ProjDoubleParameter) proj.getParameter(0);
		if (proj instanceof AzimuthalProjection) return ((AzimuthalProjection) proj).getEdgeRadiusParameter();
		if (proj instanceof ConicProjection) return ((ConicProjection) proj).getHeightParameter();
		return null;
	}

	private static int indexOf(AbstractProjection proj, ProjExtraParameter p)
	{
		int i = 0;
		while (proj.getParameter(i) != p) i++;
		return i;
	}

	/** Sets a size parameter, kept within its limits (an excluded minimum is approached only). */
	private void setDoubleParam(AbstractProjection proj, int index, double value)
	{
		ProjDoubleParameter p = (ProjDoubleParameter) proj.getParameter(index);
		double min = p.getMinimum();
		double v = Math.min(p.getMaximum(), value);
		// Never collapse to the minimum itself: at most halve the gap to it.
		if (v <= min) v = min + (p.getValue() - min) / 2.0;
		getProjectionMeta().setExtraParameter(index, Double.valueOf(v));
	}

	// -----------------------------------------------------------------------------------------

	/** Brings the projection's widgets in line with the plot's settings. */
	@Override
	public void refresh()
	{
		AbstractProjection proj = getProjection();
		projBox_.setSelectedItem(proj.getName());
		if (proj != paramProjection_)
		{
			buildParamEditors(proj);
			paramProjection_ = proj;
		}
		for (int i = 0; i < paramEditors_.size(); i++)
		{
			if (paramEditors_.get(i) instanceof JTextField)
			{
				double v = ((ProjDoubleParameter) proj.getParameter(i)).getValue();
				((JTextField) paramEditors_.get(i)).setText(format(v));
			}
		}
		PointLL c = proj.getCenter();
		lonField_.setText(format(c.getLon()));
		latField_.setText(format(c.getLat()));

		PanProjectionMeta pm = getProjectionMeta();
		zoomInButton_.setEnabled(pm.canZoomIn());
		zoomOutButton_.setEnabled(pm.canZoomOut());
		resetButton_.setEnabled(pm.isZoomable());
	}
}
