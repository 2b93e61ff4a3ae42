package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.map.overlay.MapOverlay;
import gov.nasa.giss.map.overlay.OverlayFilenameFilter;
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The map tab of a lon-lat map plot: the projection (favourites first), its centre and extra
 * parameters, the grid spacing and labels, the outline overlay (the shipped ones and those in the
 * user's overlays folder) and a mask overlay (images in the user's overlays folder), and zooming.
 * The mouse zooms and recentres through recenter, zoomIn, zoomOut and dragZoom in lon/lat.
 */
public class PanLonLatMapControls extends PanZoomableGridControls
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** The choice that stands for no overlay. */
	private static final String NONE = "None";

	/** Image files in the overlays folder that are offered as masks. */
	private static final String[] MASK_SUFFIXES = {".png", ".gif", ".jpg", ".jpeg", ".bmp"};

	private final JComboBox<String> projBox_;
	private final JTextField lonField_ = new JTextField(7);
	private final JTextField latField_ = new JTextField(7);
	private final JPanel paramPanel_ = new JPanel();
	private final PanGridSpacingComboBox spacingBox_ = PanGridSpacingComboBox.createSmall("map-grid-spacing");
	private final JCheckBox labelsBox_ = new JCheckBox("Labels");
	private final JComboBox<Object> overlayBox_ = new JComboBox<Object>();
	private final JComboBox<Object> maskBox_ = new JComboBox<Object>();
	private final JCheckBox invertBox_ = new JCheckBox("Invert");
	private final JButton zoomInButton_ = new JButton("Zoom In");
	private final JButton zoomOutButton_ = new JButton("Zoom Out");
	private final JButton resetButton_ = new JButton("Reset");

	/** The editors of the current projection's extra parameters, by index. */
	private final List<Component> paramEditors_ = new ArrayList<Component>();

	public PanLonLatMapControls(PanPlotFrame pframe)
	{
		super(pframe, false);

		projBox_ = new JComboBox<String>(getProjectionNames());
		projBox_.setMaximumRowCount(24);
		projBox_.setName("map-projection");
		lonField_.setName("map-center-lon");
		latField_.setName("map-center-lat");
		paramPanel_.setName("map-params");
		labelsBox_.setName("map-grid-labels");
		overlayBox_.setName("map-overlay");
		maskBox_.setName("map-mask");
		invertBox_.setName("map-mask-invert");
		zoomInButton_.setName("map-zoom-in");
		zoomOutButton_.setName("map-zoom-out");
		resetButton_.setName("map-zoom-reset");

		fillOverlayBox();
		fillMaskBox();
		createLayout();
		refresh();
		attachListeners();
	}

	/** All projection names, the user's favourites first, each once. */
	static String[] getProjectionNames()
	{
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (String s : PanProjectionPrefs.getSharedInstance().getFavorites()) names.add(s);
		for (String s : ProjectionFactory.getNames()) names.add(s);
		return names.toArray(new String[0]);
	}

	/** The overlays folder in the user's application support folder. */
	private static File getUserOverlayDirectory()
	{
		return new File(new File(System.getProperty("user.home"), ".giss"),
			PanUtils.getOverlayResourceList().getAppSupportDirectoryName());
	}

	/**
	 * Adds to the overlay list the overlay files put in the user's overlays folder since the list
	 * read it, so a new plot offers them.
	 */
	private void addNewUserOverlays()
	{
		OverlayResourceList olist = PanUtils.getOverlayResourceList();
		OverlayFilenameFilter filter = new OverlayFilenameFilter();
		File[] files = getUserOverlayDirectory().listFiles(filter);
		if (files == null) return;
		java.util.Arrays.sort(files);
		List<File> fresh = new ArrayList<File>();
		for (File f : files)
		{
			boolean known = false;
			for (int i = 0; i < olist.getSize() && !known; i++)
			{
				known = f.getName().equals(olist.getName(i));
			}
			if (!known) fresh.add(f);
		}
		if (!fresh.isEmpty()) olist.addAlphabetic(pframe_, fresh);
	}

	private void fillOverlayBox()
	{
		overlayBox_.addItem(NONE);
		addNewUserOverlays();
		OverlayResourceList olist = PanUtils.getOverlayResourceList();
		for (int i = 0; i < olist.getSize(); i++)
		{
			Object o = olist.getBackingObject(i);
			if (o instanceof MapOverlay && !(o instanceof PanMaskOverlay)) overlayBox_.addItem(o);
		}
		olist.addListDataListener(new ResourceListDataListener()
		{
			@Override
			public void intervalAdded(ResourceListDataEvent e)
			{
				for (int i = e.getIndex0(); i <= e.getIndex1(); i++)
				{
					Object o = olist.getBackingObject(i);
					if (o instanceof MapOverlay && !(o instanceof PanMaskOverlay)) overlayBox_.addItem(o);
				}
			}

			@Override
			public void intervalRemoved(ResourceListDataEvent e)
			{
			}

			@Override
			public void contentsChanged(ResourceListDataEvent e)
			{
			}
		});
	}

	/**
	 * Offers as masks the images in the user's overlays folder (read when the plot opens), plus
	 * any mask overlays the overlay list holds.
	 */
	private void fillMaskBox()
	{
		maskBox_.addItem(NONE);
		OverlayResourceList olist = PanUtils.getOverlayResourceList();
		for (int i = 0; i < olist.getSize(); i++)
		{
			Object o = olist.getBackingObject(i);
			if (o instanceof PanMaskOverlay) maskBox_.addItem(o);
		}
		File[] files = getUserOverlayDirectory().listFiles((d, name) -> isMaskName(name));
		if (files == null) return;
		java.util.Arrays.sort(files);
		for (File f : files)
		{
			try
			{
				maskBox_.addItem(new PanMaskOverlay(f));
			}
			catch (Exception exc)
			{
				LOGGER.warn("Could not read mask {}: {}", f, exc.toString());
			}
		}
	}

	private static boolean isMaskName(String name)
	{
		String s = name.toLowerCase(Locale.ROOT);
		for (String suffix : MASK_SUFFIXES)
		{
			if (s.endsWith(suffix)) return true;
		}
		return false;
	}

	private void createLayout()
	{
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
		paramPanel_.setLayout(new BoxLayout(paramPanel_, BoxLayout.X_AXIS));

		int row = 0;
		addRow(row++, "Projection:", projBox_, new JLabel("Center lon"), lonField_,
			new JLabel("lat"), latField_);
		addRow(row++, "Parameters:", paramPanel_);
		addRow(row++, "Grid:", spacingBox_, labelsBox_, Box.createHorizontalStrut(12),
			zoomInButton_, zoomOutButton_, resetButton_);
		addRow(row++, "Overlay:", overlayBox_, new JLabel("Mask"), maskBox_, invertBox_);

		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = row;
		gc.weighty = 1.0;
		gc.weightx = 1.0;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		add(new JPanel(), gc);
	}

	private void addRow(int row, String title, Component... comps)
	{
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = row;
		gc.gridx = 0;
		gc.anchor = GridBagConstraints.LINE_END;
		gc.insets = new Insets(3, 2, 3, 6);
		add(new JLabel(title), gc);

		JPanel line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
		for (int i = 0; i < comps.length; i++)
		{
			if (i > 0) line.add(Box.createHorizontalStrut(6));
			line.add(comps[i]);
		}
		gc = new GridBagConstraints();
		gc.gridy = row;
		gc.gridx = 1;
		gc.anchor = GridBagConstraints.LINE_START;
		gc.weightx = 1.0;
		gc.insets = new Insets(3, 0, 3, 2);
		add(line, gc);
	}

	private void attachListeners()
	{
		projBox_.addActionListener(e ->
		{
			if (updating_) return;
			String name = (String) projBox_.getSelectedItem();
			if (name == null || name.equals(getProjection().getName())) return;
			setProjection(name);
		});

		lonField_.addActionListener(e -> centerTyped(lonField_));
		latField_.addActionListener(e -> centerTyped(latField_));
		FocusAdapter fa = new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				centerTyped((JTextField) e.getComponent());
			}
		};
		lonField_.addFocusListener(fa);
		latField_.addFocusListener(fa);

		spacingBox_.addActionListener(e ->
		{
			if (updating_ || spacingBox_.getSelectedIndex() < 0) return;
			pmeta_.setFloat("lonlat.grid.spacing", spacingBox_.getSpacing());
			changed();
		});
		labelsBox_.addActionListener(e ->
		{
			if (updating_) return;
			pmeta_.setBoolean("lonlat.grid.labels", labelsBox_.isSelected());
			changed();
		});

		overlayBox_.addActionListener(e ->
		{
			if (updating_) return;
			Object o = overlayBox_.getSelectedItem();
			pmeta_.set(PanParameterKeys.P_LON_LAT_OVERLAY_NAME[1], (o instanceof MapOverlay) ? o : null);
			changed();
		});
		maskBox_.addActionListener(e ->
		{
			if (updating_) return;
			Object o = maskBox_.getSelectedItem();
			pmeta_.set(MASK_KEY, (o instanceof PanMaskOverlay) ? o : null);
			changed();
		});
		invertBox_.addActionListener(e ->
		{
			if (updating_) return;
			pmeta_.setBoolean(MASK_INVERT_KEY, invertBox_.isSelected());
			changed();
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

	/** Plot setting of the mask overlay (a PanMaskOverlay, or null for none). */
	public static final String MASK_KEY = "lonlat.overlay.2.name";

	/** Plot setting that inverts the mask overlay. */
	public static final String MASK_INVERT_KEY = "lonlat.overlay.2.invert";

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

	/** Switches the plot to the named projection. */
	public void setProjection(String name)
	{
		pmeta_.setString("lonlat.proj.name", name);
		refresh();
		changed();
	}

	/** Moves the map's centre. */
	public void setCenter(double lon, double lat)
	{
		pmeta_.setDouble("lonlat.proj.lon0", lon);
		pmeta_.setDouble("lonlat.proj.lat0", Math.max(-90.0, Math.min(90.0, lat)));
		refresh();
		changed();
	}

	/** Sets an extra parameter of the current projection; false if it refused the value. */
	public boolean setExtraParameter(int index, Object value)
	{
		try
		{
			if (!getProjectionMeta().setExtraParameter(index, value)) return false;
		}
		catch (IllegalArgumentException exc)
		{
			LOGGER.debug("Projection parameter {} refused {}: {}", index, value, exc.toString());
			return false;
		}
		pmeta_.projectionChanged();
		changed();
		return true;
	}

	private void changed()
	{
		updateZoomButtons();
		pframe_.repaintPlot();
	}

	private void centerTyped(JTextField field)
	{
		if (updating_) return;
		PointLL c = getProjection().getCenter();
		double old = (field == lonField_) ? c.getLon() : c.getLat();
		String s = field.getText().trim();
		double d;
		try
		{
			d = Double.parseDouble(s);
			if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException(s);
			if (field == latField_ && Math.abs(d) > 90.0) throw new NumberFormatException(s);
		}
		catch (NumberFormatException exc)
		{
			Toolkit.getDefaultToolkit().beep();
			field.setText(format(old));
			return;
		}
		if (d == old) return;
		if (field == lonField_) setCenter(d, c.getLat());
		else setCenter(c.getLon(), d);
	}

	// -----------------------------------------------------------------------------------------
	// Extra parameters

	private void buildParamEditors()
	{
		paramPanel_.removeAll();
		paramEditors_.clear();
		AbstractProjection proj = getProjection();
		int n = proj.getExtraParamCount();
		if (n == 0)
		{
			paramPanel_.add(new JLabel("None"));
		}
		for (int i = 0; i < n; i++)
		{
			ProjExtraParameter p = proj.getParameter(i);
			Component editor = createParamEditor(proj.getName(), i, p);
			editor.setName("map-param-" + i);
			if (editor instanceof javax.swing.JComponent)
			{
				((javax.swing.JComponent) editor).setToolTipText(p.getDescription());
			}
			if (i > 0) paramPanel_.add(Box.createHorizontalStrut(10));
			if (!(p instanceof ProjBooleanParameter)) paramPanel_.add(new JLabel(p.getLabel() + " "));
			paramPanel_.add(editor);
			String units = p.getUnits();
			if (units != null && !units.isEmpty()) paramPanel_.add(new JLabel(units));
			paramEditors_.add(editor);
		}
		paramPanel_.revalidate();
		paramPanel_.repaint();
	}

	private Component createParamEditor(String projName, final int index, ProjExtraParameter p)
	{
		if (p instanceof ProjBooleanParameter)
		{
			JCheckBox cb = new JCheckBox(p.getLabel(), ((ProjBooleanParameter) p).isSelected());
			cb.addActionListener(e ->
			{
				if (!updating_) setExtraParameter(index, Boolean.valueOf(cb.isSelected()));
			});
			return cb;
		}
		if (p instanceof ProjIntegerParameter)
		{
			ProjIntegerParameter ip = (ProjIntegerParameter) p;
			JSpinner sp = new JSpinner(new SpinnerNumberModel(ip.getValue(), ip.getMinimum(), ip.getMaximum(), 1));
			sp.addChangeListener(e ->
			{
				if (!updating_) setExtraParameter(index, (Integer) sp.getValue());
			});
			return sp;
		}
		if (p instanceof ProjListParameter)
		{
			JComboBox<String> box = new JComboBox<String>(getListValues(projName, index));
			box.setSelectedItem(((ProjListParameter) p).getValue());
			box.addActionListener(e ->
			{
				if (!updating_ && box.getSelectedItem() != null)
					setExtraParameter(index, box.getSelectedItem().toString());
			});
			return box;
		}
		// A double parameter, typed; a number the parameter refuses is refused with a beep.
		JTextField tf = new JTextField(format(((ProjDoubleParameter) p).getValue()), 6);
		Runnable typed = () ->
		{
			if (updating_) return;
			ProjDoubleParameter dp = (ProjDoubleParameter) getProjection().getParameter(index);
			String s = tf.getText().trim();
			double d;
			try
			{
				d = Double.parseDouble(s);
				if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException(s);
			}
			catch (NumberFormatException exc)
			{
				Toolkit.getDefaultToolkit().beep();
				tf.setText(format(dp.getValue()));
				return;
			}
			if (d == dp.getValue()) return;
			if (!setExtraParameter(index, Double.valueOf(d)))
			{
				Toolkit.getDefaultToolkit().beep();
				tf.setText(format(dp.getValue()));
			}
		};
		tf.addActionListener(e -> typed.run());
		tf.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				typed.run();
			}
		});
		return tf;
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

	/** Shows the projection's current parameter values in the editors. */
	private void refreshParamEditors()
	{
		AbstractProjection proj = getProjection();
		for (int i = 0; i < paramEditors_.size() && i < proj.getExtraParamCount(); i++)
		{
			Component c = paramEditors_.get(i);
			ProjExtraParameter p = proj.getParameter(i);
			if (c instanceof JCheckBox) ((JCheckBox) c).setSelected(((ProjBooleanParameter) p).isSelected());
			else if (c instanceof JSpinner) ((JSpinner) c).setValue(((ProjIntegerParameter) p).getValue());
			else if (c instanceof JComboBox) ((JComboBox<?>) c).setSelectedItem(((ProjListParameter) p).getValue());
			else if (c instanceof JTextField) ((JTextField) c).setText(format(((ProjDoubleParameter) p).getValue()));
		}
	}

	// -----------------------------------------------------------------------------------------
	// Zoom and recentre (lon/lat)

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
			proj = pm.getProjection();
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
		changed();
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
		for (int i = 0; i < proj.getExtraParamCount(); i++)
		{
			if (proj.getParameter(i) == p) return i;
		}
		return -1;
	}

	/** Sets a size parameter, kept within its limits (an excluded minimum is approached only). */
	private void setDoubleParam(AbstractProjection proj, int index, double value)
	{
		if (index < 0) return;
		ProjDoubleParameter p = (ProjDoubleParameter) proj.getParameter(index);
		double max = p.getMaximum();
		double min = p.getMinimum();
		double v = Math.min(max, value);
		// Never collapse to the minimum itself: at most halve the gap to it.
		if (v <= min) v = min + (p.getValue() - min) / 2.0;
		getProjectionMeta().setExtraParameter(index, Double.valueOf(v));
	}

	private void updateZoomButtons()
	{
		PanProjectionMeta pm = getProjectionMeta();
		zoomInButton_.setEnabled(pm.canZoomIn());
		zoomOutButton_.setEnabled(pm.canZoomOut());
		resetButton_.setEnabled(pm.isZoomable());
	}

	// -----------------------------------------------------------------------------------------

	/** Brings every widget in line with the plot's settings. */
	@Override
	public void refresh()
	{
		updating_ = true;
		try
		{
			AbstractProjection proj = getProjection();
			String name = proj.getName();
			if (!name.equals(projBox_.getSelectedItem()))
			{
				projBox_.setSelectedItem(name);
			}
			boolean rebuild = paramEditors_.size() != proj.getExtraParamCount()
				|| !name.equals(paramProjection_);
			if (rebuild)
			{
				buildParamEditors();
				paramProjection_ = name;
			}
			refreshParamEditors();

			PointLL c = proj.getCenter();
			lonField_.setText(format(c.getLon()));
			latField_.setText(format(c.getLat()));

			spacingBox_.setSpacing(pmeta_.getFloat("lonlat.grid.spacing"));
			labelsBox_.setSelected(pmeta_.getBoolean("lonlat.grid.labels"));

			Object o = pmeta_.get(PanParameterKeys.P_LON_LAT_OVERLAY_NAME[1]);
			overlayBox_.setSelectedItem(o instanceof MapOverlay ? o : NONE);
			Object m = pmeta_.containsKey(MASK_KEY) ? pmeta_.get(MASK_KEY) : null;
			if (m instanceof PanMaskOverlay && indexOfItem(maskBox_, m) < 0) maskBox_.addItem(m);
			maskBox_.setSelectedItem(m instanceof PanMaskOverlay ? m : NONE);
			invertBox_.setSelected(pmeta_.containsKey(MASK_INVERT_KEY) && pmeta_.getBoolean(MASK_INVERT_KEY));
		}
		finally
		{
			updating_ = false;
		}
		updateZoomButtons();
	}

	private String paramProjection_;

	private static int indexOfItem(JComboBox<Object> box, Object o)
	{
		for (int i = 0; i < box.getItemCount(); i++)
		{
			if (box.getItemAt(i) == o) return i;
		}
		return -1;
	}
}
