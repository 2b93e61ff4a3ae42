package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcVarUtils;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.data.nc.array.NcArrayDiscreteTrajectory;
import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.graphics.plot.PlotPropertyEvent;
import gov.nasa.giss.graphics.plot.PlotPropertyListener;
import gov.nasa.giss.panoply.data.PanData;
import gov.nasa.giss.panoply.data.PanData1D;
import gov.nasa.giss.panoply.data.PanDataEvent;
import gov.nasa.giss.panoply.data.PanDataGeneral2D;
import gov.nasa.giss.panoply.data.PanDataListener;
import gov.nasa.giss.panoply.data.PanDataLonLat;
import gov.nasa.giss.panoply.data.PanDataLonLatTrajectory;
import gov.nasa.giss.panoply.data.PanDataTimeY;
import gov.nasa.giss.panoply.data.PanDataXTime;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.util.PanCombinationType;
import gov.nasa.giss.panoply.util.PanPlotType;
import gov.nasa.giss.prefs.PreferencesHash;

import java.awt.Rectangle;
import java.util.concurrent.CopyOnWriteArrayList;

import ucar.nc2.dataset.VariableDS;

/**
 * Every setting of one plot, by key, with the plot's data, kind and (for a map) projection.
 * Setting any value tells the listeners through a PlotPropertyEvent whose message is the key.
 * <p>
 * Settings whose key appears in {@link #PREF_KEYS} start from the preference "plot:" + key. The
 * others start from the data: title.text (the variable's long name), subtitle.text (the slice,
 * kept up to date while subtitle.auto is true), footnote.left (the dataset's name),
 * scale.min/scale.max (the data's extrema), scale.units (the data's units) and scale.colorbar
 * (the colour table named by the preference plot:lonlat.colortable, an AbstractColorTable).
 * <p>
 * Keys and types: Strings title.text, subtitle.text, footnote.left, footnote.right, scale.method
 * (PanScaleMethod), scale.tick.format (printf), scale.units, scale.caption.location
 * (PanScaleCaptionLocation), scale.outlier.side (PanColorbarOutlierSide), scale.outlier.gap
 * (PanColorbarOutlierGap), contour.location (PanContourLocation), main.alpha.method
 * (PanAlphaMethod), lonlat.proj.name, lonlat.grid.style and line.style (PanStrokeStyle);
 * Floats title.size, subtitle.size, footnote.size, scale.label.size (tick labels and captions), lonlat.grid.spacing (degrees, 0 for none); Booleans
 * include.title, include.footnotes, subtitle.auto, scale.autofit, scale.reverse,
 * scale.minmax.note, lonlat.grid.labels, lonlat.overlay.1.invert; Integers size.factor, size.width.pct,
 * size.height.pct, scale.div.major, scale.div.minor, main.alpha.1, main.alpha.2,
 * lonlat.grid.weight, lonlat.border.weight, lonlat.overlay.weight, lonlat.path.weight,
 * line.weight (weights in percent of a standard line); Doubles scale.min, scale.max,
 * lonlat.proj.lon0, lonlat.proj.lat0, grid.x.min, grid.x.max, grid.y.min, grid.y.max (the
 * axis range a zoomed 2D or line plot shows, NaN for the end of the axis); Colors color.background, scale.invalids,
 * lonlat.grid.color, lonlat.border.color, lonlat.overlay.color, lonlat.path.color,
 * line.color; Objects scale.colorbar (AbstractColorTable), lonlat.overlay.1.name (the MapOverlay
 * named by the preference of that key, or null) and the optional lonlat.overlay.2.name (a mask
 * overlay) with lonlat.overlay.2.invert.
 */
public class PanPlotMeta extends PreferencesHash implements PanDataListener
{
	/** Keys whose start value is the preference "plot:" + key. */
	public static final String[] PREF_KEYS = {
		"include.title", "title.size", "subtitle.size", "subtitle.auto",
		"include.footnotes", "footnote.right", "footnote.size",
		"size.factor", "size.width.pct", "size.height.pct",
		"color.background",
		"scale.method", "scale.autofit", "scale.reverse", "scale.div.major", "scale.div.minor",
		"scale.tick.format", "scale.minmax.note", "scale.invalids", "scale.caption.location",
		"scale.outlier.side", "scale.outlier.gap", "scale.label.size", "contour.location",
		"main.alpha.method", "main.alpha.1", "main.alpha.2",
		"lonlat.proj.name", "lonlat.proj.lon0", "lonlat.proj.lat0",
		"lonlat.grid.spacing", "lonlat.grid.color", "lonlat.grid.weight", "lonlat.grid.style",
		"lonlat.grid.labels", "lonlat.border.color", "lonlat.border.weight",
		"lonlat.overlay.1.invert", "lonlat.overlay.color",
		"lonlat.overlay.weight", "lonlat.path.color", "lonlat.path.weight",
		"line.color", "line.weight", "line.style"
	};

	private final PanPlotType type_;
	private final PanData data_;
	private final PanScaleMeta scaleMeta_;
	private PanProjectionMeta projMeta_;
	private final CopyOnWriteArrayList<PlotPropertyListener> listeners_ = new CopyOnWriteArrayList<>();
	private boolean ready_ = false;

	/**
	 * Builds the settings of a plot of the given kind of an array, with the data of the right
	 * kind for it.
	 */
	public PanPlotMeta(PanPlotType type, NcArray nca)
	{
		type_ = type;
		setName("plot");
		PanPreferences prefs = PanPreferences.getSharedInstance();
		for (String key : PREF_KEYS) {
			super.set(key, prefs.get("plot:" + key));
		}
		Rectangle area = (Rectangle)getLayout().getParam("bounds.plot");
		data_ = createData(type, nca, area.width, area.height);
		scaleMeta_ = new PanScaleMeta(this, data_);

		super.set("title.text", longName(nca));
		super.set("subtitle.text", data_.getSliceDescription(0));
		super.set("footnote.left", nca.getDataset().getName());
		super.set("scale.units", data_.getUnits() == null ? "" : data_.getUnits());
		super.set("scale.colorbar", AbstractColorTable.get(prefs.getString("plot:lonlat.colortable")));
		double min = scaleMeta_.getDataMinimum();
		double max = scaleMeta_.getDataMaximum();
		super.set("scale.min", Double.valueOf(Double.isNaN(min) ? 0.0 : min));
		super.set("scale.max", Double.valueOf(Double.isNaN(max) ? 1.0 : max));
		for (String key : new String[] {"grid.x.min", "grid.x.max", "grid.y.min", "grid.y.max"}) {
			super.set(key, Double.valueOf(Double.NaN));
		}
		super.set("lonlat.overlay.1.name", prefs.get("plot:lonlat.overlay.1.name"));

		if (type.isLonLatMap()) {
			projMeta_ = new PanProjectionMeta();
			projMeta_.setProjection(getString("lonlat.proj.name"));
			projMeta_.setCenterLon(getDouble("lonlat.proj.lon0"));
			projMeta_.setCenterLat(getDouble("lonlat.proj.lat0"));
			applyGrid();
			sizeProjection();
		}
		data_.addDataListener(this);
		ready_ = true;
	}

	/**
	 * Builds the settings of a plot of the given kind of a variable, over the kind's default
	 * dimensions.
	 */
	public PanPlotMeta(PanPlotType type, NcVariable ncvar) throws NcException
	{
		this(type, type.createArray(ncvar));
	}

	/** Makes the data of the kind a plot type shows. */
	private static PanData createData(PanPlotType type, NcArray nca, int width, int height)
	{
		switch (type) {
			case LON_LAT:
			case LON_LAT_ZONAL:
				if (nca instanceof NcArrayDiscreteTrajectory) return new PanDataLonLatTrajectory(nca);
				return new PanDataLonLat(nca);
			// X-time and time-Y data need nothing beyond what their abstract classes give.
			case X_TIME:
				return new PanDataXTime(nca, width, height) {};
			case TIME_Y:
				return new PanDataTimeY(nca, width, height) {};
			case GENERAL_2D:
				return new PanDataGeneral2D(nca, width, height);
			default:
				return new PanData1D(nca);
		}
	}

	/** The long name of an array's variable, found in its dataset by name. */
	private static String longName(NcArray nca)
	{
		VariableDS v = nca.getDataset().getNjVariable(nca.getShortName());
		return (v == null) ? nca.getShortName() : NcVarUtils.getLongName(v);
	}

	/** Creates the plot of this meta's kind. */
	public PanPlot createPlot()
	{
		switch (type_) {
			case LON_LAT:
				return new PanLonLatMapPlot(this);
			case LON_LAT_ZONAL:
				return new PanLonLatZonalPlot(this);
			case LINE:
				return new PanLinePlot(this);
			default:
				return new PanGeneral2DPlot(this);
		}
	}

	// ---------------------------------------------------------------------------------------

	public PanData getData()
	{
		return data_;
	}

	public PanPlotType getType()
	{
		return type_;
	}

	public boolean isLonLatMap()
	{
		return type_.isLonLatMap();
	}

	public boolean isLonLatZonal()
	{
		return type_.isLonLatZonal();
	}

	/** The projection of a map; null for the other kinds. */
	public PanProjectionMeta getProjectionMeta()
	{
		return projMeta_;
	}

	/** The colour scale of this plot. */
	public PanScaleMeta getScaleMeta()
	{
		return scaleMeta_;
	}

	/** Where the parts of the plot go for the current settings. */
	public PanPlotLayout getLayout()
	{
		return new PanPlotLayout(type_, getInt("size.factor"), getInt("size.width.pct"),
			getInt("size.height.pct"), getFloat("title.size"), getFloat("subtitle.size"),
			getFloat("footnote.size"), getBoolean("include.title"), getBoolean("include.footnotes"));
	}

	/** Gives the projection the size of the data area. */
	private void sizeProjection()
	{
		Rectangle r = (Rectangle)getLayout().getParam("bounds.plot");
		projMeta_.setSize(r.width, r.height);
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Sets a value (adding the key if new) and tells the listeners. A map follows changes of
	 * lonlat.proj.name, lonlat.proj.lon0/lat0 and the size keys at once.
	 */
	@Override
	public void set(String key, Object value)
	{
		super.set(key, value);
		if (!ready_) return;
		if (projMeta_ != null) {
			if (key.equals("lonlat.proj.name")) {
				projMeta_.setProjection((String)value);
				// The settings' centre holds, whatever centre a projection took on creation.
				projMeta_.setCenterLon(getDouble("lonlat.proj.lon0"));
				projMeta_.setCenterLat(getDouble("lonlat.proj.lat0"));
				applyGrid();
				sizeProjection();
			} else if (key.equals("lonlat.grid.spacing") || key.equals("lonlat.grid.labels")) {
				applyGrid();
			} else if (key.equals("lonlat.proj.lon0")) {
				projMeta_.setCenterLon((Double)value);
			} else if (key.equals("lonlat.proj.lat0")) {
				projMeta_.setCenterLat((Double)value);
			} else if (key.startsWith("size.") || key.startsWith("include.") || key.endsWith(".size")) {
				sizeProjection();
			}
		}
		firePlotPropertyChanged(key);
	}

	/** Gives the projection the grid spacing and labelling of the settings. */
	private void applyGrid()
	{
		projMeta_.getProjection().setGridSpacing(getFloat("lonlat.grid.spacing"));
		projMeta_.getProjection().setGridLabeled(getBoolean("lonlat.grid.labels"));
	}

	/**
	 * Tells the listeners that the projection changed in a way no key records (an extra
	 * parameter, zoom), with the message "lonlat.proj".
	 */
	public void projectionChanged()
	{
		firePlotPropertyChanged("lonlat.proj");
	}

	private void firePlotPropertyChanged(String key)
	{
		PlotPropertyEvent e = new PlotPropertyEvent(this, key);
		for (PlotPropertyListener l : listeners_) {
			l.plotPropertyChanged(e);
		}
	}

	public void addPlotPropertyListener(PlotPropertyListener l)
	{
		listeners_.addIfAbsent(l);
	}

	public void removePlotPropertyListener(PlotPropertyListener l)
	{
		listeners_.remove(l);
	}

	/** Keeps the subtitle on the current slice while subtitle.auto is on. */
	@Override
	public void dataChanged(PanDataEvent e)
	{
		if (getBoolean("subtitle.auto")) {
			set("subtitle.text", data_.getSliceDescription(data_.getCombinationType() == PanCombinationType.A2_ONLY ? 1 : 0));
		}
	}
}
