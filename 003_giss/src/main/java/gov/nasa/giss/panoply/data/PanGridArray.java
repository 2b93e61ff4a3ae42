package gov.nasa.giss.panoply.data;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.NcAxisType;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcStringUtils;
import gov.nasa.giss.data.nc.NcTimeAxis;
import gov.nasa.giss.data.nc.NcVarUtils;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.data.nc.array.NcArray2D;
import gov.nasa.giss.data.nc.array.NcArrayLonLat;
import gov.nasa.giss.data.nc.gridder.NcGridder;
import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.text.PrintfFormat;
import gov.nasa.giss.time.AbsoluteTime;
import gov.nasa.giss.time.JulianTime;
import gov.nasa.giss.time.JulianType;
import gov.nasa.giss.time.TimeFormatter;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.nc2.Dimension;
import ucar.nc2.dataset.CoordinateAxis;
import ucar.nc2.dataset.CoordinateSystem;
import ucar.nc2.dataset.VariableDS;
import ucar.unidata.geoloc.LatLonPoint;
import ucar.unidata.geoloc.ProjectionImpl;
import ucar.unidata.geoloc.ProjectionPoint;

/**
 * An array over any two dimensions of a variable, each with its 1D coordinate values (or the
 * indices 1 to length when it has none). A time dimension gets an NcTimeAxis. When x is
 * longitude and y latitude, or x and y are the projection coordinates of a CF grid mapping, the
 * array is also a lon-lat array: its cells can be looked up by longitude and latitude.
 */
public class PanGridArray extends NcArray2D implements NcArrayLonLat
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final boolean lonLat_;
	private ProjectionImpl projection_;
	/** Factor from the x/y coordinate units to the projection's kilometres. */
	private double projScale_ = 1.0;

	private double[] xEdges_;
	private double[] yEdges_;

	/**
	 * @param ncvar the variable
	 * @param xDim position of the x (column) dimension in the variable
	 * @param yDim position of the y (row) dimension in the variable
	 */
	public PanGridArray(NcVariable ncvar, int xDim, int yDim) throws NcException
	{
		super(ncvar);
		if (xDim < 0 || yDim < 0 || xDim >= rank_ || yDim >= rank_ || xDim == yDim) {
			throw new NcException("Bad dimensions " + xDim + ", " + yDim + " for " + ncvar.getName());
		}
		xDimNum_ = xDim;
		yDimNum_ = yDim;
		VariableDS xcv = dataset_.getNjCoordinateVariable(njvarDS_.getDimension(xDim));
		VariableDS ycv = dataset_.getNjCoordinateVariable(njvarDS_.getDimension(yDim));
		xAxis_ = makeAxis(dataset_, njvarDS_.getDimension(xDim), xcv);
		yAxis_ = makeAxis(dataset_, njvarDS_.getDimension(yDim), ycv);
		measureAxes();
		lonLat_ = xcv != null && ycv != null
			&& NcVarUtils.isLongitudeVar1D(xcv) && NcVarUtils.isLatitudeVar1D(ycv);
		xEdges_ = edges(xAxis_);
		yEdges_ = edges(yAxis_);
	}

	/**
	 * Returns the array of a variable on a CF projected grid (x and y projection coordinates and
	 * a grid mapping the library understands), or null if the variable is not on one.
	 */
	public static PanGridArray createProjected(NcVariable ncvar) throws NcException
	{
		VariableDS varDS = (VariableDS)ncvar.getObject();
		CoordinateSystem cs = findProjectedSystem(varDS);
		if (cs == null) return null;
		ProjectionImpl proj = cs.getProjection();
		CoordinateAxis xa = cs.getXaxis();
		CoordinateAxis ya = cs.getYaxis();
		int xd = NcVarUtils.findDimensionIndex(varDS, xa.getDimension(0));
		int yd = NcVarUtils.findDimensionIndex(varDS, ya.getDimension(0));
		PanGridArray pga = new PanGridArray(ncvar, xd, yd);
		pga.projection_ = proj;
		String units = NcVarUtils.getUnitsString(xa).trim().toLowerCase();
		if (units.equals("m") || units.startsWith("meter") || units.startsWith("metre")) {
			pga.projScale_ = 0.001;
		}
		return pga;
	}

	/** True if the variable is on a CF projected grid (see createProjected). */
	public static boolean isProjected(NcVariable ncvar)
	{
		return findProjectedSystem((VariableDS)ncvar.getObject()) != null;
	}

	/**
	 * The first coordinate system of the variable with a map projection other than lon-lat and
	 * 1D x and y axes along dimensions of the variable, or null.
	 */
	private static CoordinateSystem findProjectedSystem(VariableDS varDS)
	{
		for (CoordinateSystem cs : varDS.getCoordinateSystems()) {
			ProjectionImpl proj = cs.getProjection();
			if (proj == null || !cs.isGeoXY() || proj.isLatLon()) continue;
			CoordinateAxis xa = cs.getXaxis();
			CoordinateAxis ya = cs.getYaxis();
			if (xa == null || ya == null || xa.getRank() != 1 || ya.getRank() != 1) continue;
			if (NcVarUtils.findDimensionIndex(varDS, xa.getDimension(0)) < 0
					|| NcVarUtils.findDimensionIndex(varDS, ya.getDimension(0)) < 0) continue;
			return cs;
		}
		return null;
	}

	/** Builds the axis of a dimension: time, coordinate values or indices. */
	private static NcAxis makeAxis(NcDataset ncd, Dimension dim, VariableDS cv)
	{
		String name = dim.getShortName();
		if (cv == null || cv.getRank() != 1 || !cv.getDataType().isNumeric()) {
			return new NcAxis(NcAxisType.OTHER, name, dim.getLength());
		}
		double[] values;
		try {
			values = (double[])cv.read().get1DJavaArray(double.class);
		} catch (Exception exc) {
			LOGGER.debug("Could not read axis {}: {}", name, exc.toString());
			return new NcAxis(NcAxisType.OTHER, name, dim.getLength());
		}
		TimeFormatter tf = getTimeFormatter(ncd, cv);
		if (tf != null) return new NcTimeAxis(name, values, tf);
		if (NcVarUtils.isLongitudeVar1D(cv)) return new NcAxis(NcAxisType.LON, name, values);
		if (NcVarUtils.isLatitudeVar1D(cv)) return new NcAxis(NcAxisType.LAT, name, values);
		return new NcAxis(NcAxisType.OTHER, name, values);
	}

	/**
	 * Returns the formatter of a coordinate variable of relative, Julian or absolute times, or
	 * null if its values are not times.
	 */
	public static TimeFormatter getTimeFormatter(NcDataset ncd, VariableDS cv)
	{
		try {
			if (NcVarUtils.isRelativeTimeVar(ncd, cv)) return NcVarUtils.getRelativeTimeHandler(ncd, cv);
			if (NcVarUtils.isJulianTimeVar(cv)) {
				return new JulianTime(NcVarUtils.getUnitsString(cv).toLowerCase().startsWith("modified")
					? JulianType.MODIFIED : JulianType.STANDARD);
			}
			if (NcVarUtils.isAbsoluteTimeVar(cv)) return new AbsoluteTime(NcVarUtils.getUnitsString(cv));
		} catch (Exception exc) {
			LOGGER.debug("No time formatter for {}: {}", cv.getShortName(), exc.toString());
		}
		return null;
	}

	/** The n+1 cell edges of an axis, from its cell bounds. */
	static double[] edges(NcAxis axis)
	{
		double[][] b = axis.getBounds();
		int n = b.length;
		double[] e = new double[n + 1];
		for (int i = 0; i < n; ++i) e[i] = b[i][0];
		e[n] = b[n - 1][1];
		return e;
	}

	/** Returns the index of the cell whose edges hold v, or -1; edges may run either way. */
	public static int findCell(double[] edges, double v)
	{
		int n = edges.length - 1;
		boolean up = edges[n] >= edges[0];
		double lo = up ? edges[0] : edges[n];
		double hi = up ? edges[n] : edges[0];
		if (Double.isNaN(v) || v < lo || v > hi) return -1;
		int a = 0;
		int b = n;
		while (b - a > 1) {
			int m = (a + b) >>> 1;
			if ((edges[m] <= v) == up) a = m; else b = m;
		}
		return a;
	}

	/** True when x is longitude and y latitude. */
	public boolean isLonLatGrid()
	{
		return lonLat_;
	}

	/** The x dimension with its names, units and formatted values. */
	public NcDimension getXDimension()
	{
		return ncvar_.getDimension(xDimNum_);
	}

	public NcDimension getYDimension()
	{
		return ncvar_.getDimension(yDimNum_);
	}

	/** The n+1 cell edges along x, in axis values. */
	public double[] getXEdges()
	{
		return xEdges_.clone();
	}

	public double[] getYEdges()
	{
		return yEdges_.clone();
	}

	/** Returns {col, row} of the cell holding x, y on a grid with these edges, or null. */
	private static int[] findCell(double[] xEdges, double[] yEdges, double x, double y)
	{
		int col = findCell(xEdges, x);
		int row = findCell(yEdges, y);
		if (col < 0 || row < 0) return null;
		return new int[] {col, row};
	}

	/**
	 * Returns {col, row} of the cell holding lon, lat on a lon-lat grid with these edges, or
	 * null; longitudes wrap around, whatever range the edges span.
	 */
	static int[] findLonLatCell(double[] lonEdges, double[] latEdges, double lon, double lat)
	{
		double w = Math.min(lonEdges[0], lonEdges[lonEdges.length - 1]);
		return findCell(lonEdges, latEdges, w + mod360(lon - w), lat);
	}

	@Override
	public int[] getEnclosingCell(double lon, double lat)
	{
		if (NcArrayLonLat.isBadLonLat(lon, lat)) return null;
		if (projection_ != null) {
			ProjectionPoint pp = projection_.latLonToProj(lat, lon);
			return findCell(xEdges_, yEdges_, pp.getX() / projScale_, pp.getY() / projScale_);
		}
		if (!lonLat_) return null;
		return findLonLatCell(xEdges_, yEdges_, lon, lat);
	}

	/** Returns d modulo 360, from 0 up to 360. */
	static double mod360(double d)
	{
		double m = d % 360.0;
		return (m < 0) ? m + 360.0 : m;
	}

	/** Returns the longitude and latitude of a cell centre, or null if not georeferenced. */
	public double[] getCellCenterLonLat(int col, int row)
	{
		if (projection_ != null) {
			LatLonPoint ll = projection_.projToLatLon(xAxis_.valueAt(col) * projScale_,
				yAxis_.valueAt(row) * projScale_);
			return new double[] {ll.getLongitude(), ll.getLatitude()};
		}
		if (!lonLat_) return null;
		return new double[] {xAxis_.valueAt(col), yAxis_.valueAt(row)};
	}

	@Override
	public LonLatBounds getLonLatBounds()
	{
		if (projection_ != null) {
			double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;
			double south = 90.0, north = -90.0;
			int nx = xEdges_.length;
			int ny = yEdges_.length;
			for (int i = 0; i < nx; ++i) {
				for (int j = 0; j < ny; ++j) {
					if (i != 0 && i != nx - 1 && j != 0 && j != ny - 1) continue;
					LatLonPoint ll = projection_.projToLatLon(xEdges_[i] * projScale_, yEdges_[j] * projScale_);
					double lon = ll.getLongitude();
					double lat = ll.getLatitude();
					if (Double.isNaN(lon) || Double.isNaN(lat)) continue;
					west = Math.min(west, lon);
					east = Math.max(east, lon);
					south = Math.min(south, lat);
					north = Math.max(north, lat);
				}
			}
			if (west > east) return LonLatBounds.ENTIRE_GLOBE;
			return new LonLatBounds(west, north, east, south);
		}
		if (!lonLat_) return LonLatBounds.ENTIRE_GLOBE;
		double w = Math.min(xEdges_[0], xEdges_[xEdges_.length - 1]);
		double e = Math.max(xEdges_[0], xEdges_[xEdges_.length - 1]);
		if (e - w >= 360.0) {
			e = w + 360.0;
		}
		double s = Math.max(-90.0, Math.min(yEdges_[0], yEdges_[yEdges_.length - 1]));
		double n = Math.min(90.0, Math.max(yEdges_[0], yEdges_[yEdges_.length - 1]));
		return new LonLatBounds(w, n, e, s);
	}

	@Override
	public NcGridder getGridder()
	{
		return new NcGridder() {
			@Override
			protected double cellValue(NcArray nca, int[] cell)
			{
				return ((NcArray2D)nca).valueAt(cell[0], cell[1]);
			}
		};
	}

	@Override
	public void describeCell(StringBuilder sb, PrintfFormat valFormat, int... index)
	{
		int col = index[0];
		int row = index[1];
		if (col < 0 || col >= getColumnCount() || row < 0 || row >= getRowCount()) {
			sb.append("Pt apparently outside data bounds");
			return;
		}
		double[] ll = getCellCenterLonLat(col, row);
		sb.append("Cell [").append(col + 1).append(',').append(row + 1).append("] at ");
		if (ll != null) {
			sb.append(NcStringUtils.formatLongitude(ll[0])).append(' ')
				.append(NcStringUtils.formatLatitude(ll[1]));
		} else {
			sb.append(getXDimension().formattedValueAt(col)).append(", ")
				.append(getYDimension().formattedValueAt(row));
		}
		double v = valueAt(col, row);
		sb.append(", value = ");
		sb.append(isMissingOrInvalid(v) ? "NaN" : valFormat.sprintf(v));
		String units = getUnitsString();
		if (units != null && !units.isEmpty()) sb.append(' ').append(units);
	}
}
