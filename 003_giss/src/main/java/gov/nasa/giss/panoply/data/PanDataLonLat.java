package gov.nasa.giss.panoply.data;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.array.NcArrayLonLat;
import gov.nasa.giss.map.LonLatBounds;

/**
 * The data of a lon-lat plot: the current slice as a grid of longitude columns and latitude rows,
 * as the plot draws it. An array on a plain lon-lat grid keeps its own cells (longitudes in any
 * range, latitudes either way); any other lon-lat array (projected, curvilinear, reduced, cubed
 * sphere) is put onto a regular global grid by its gridder, rows from the south and columns from
 * 180°W.
 * <p>
 * When two arrays are combined, the shown grid is that of array 1 (of array 2 for A2_ONLY) and the
 * other array is looked up at each cell's centre. The zonal plot uses the row averages: the mean of
 * the valid values of each row.
 */
public class PanDataLonLat extends PanData
{
	/** One array's slice on its grid. */
	private static final class Grid
	{
		double[] lonEdges;
		double[] latEdges;
		double[] lons;
		double[] lats;
		int cols;
		int rows;
		/** Row-major values in display units, NaN where missing. */
		double[] vals;

		int[] findCell(double lon, double lat)
		{
			double w = Math.min(lonEdges[0], lonEdges[cols]);
			double m = (lon - w) % 360.0;
			if (m < 0) m += 360.0;
			int col = PanGridArray.findCell(lonEdges, w + m);
			int row = PanGridArray.findCell(latEdges, lat);
			if (col < 0 || row < 0) return null;
			return new int[] {col, row};
		}

		double valueAtLonLat(double lon, double lat)
		{
			int[] cell = findCell(lon, lat);
			return (cell == null) ? Double.NaN : vals[cell[1] * cols + cell[0]];
		}
	}

	private int regridLons_ = 360;
	private int regridLats_ = 180;

	private Grid grid_;
	private double[] rowAverages_;
	private double minRowAve_ = Double.NaN;
	private double maxRowAve_ = Double.NaN;

	public PanDataLonLat(NcArray nca)
	{
		super(nca);
	}

	@Override
	protected boolean validateArrayType(NcArray nca)
	{
		return nca instanceof NcArrayLonLat;
	}

	/**
	 * Sets the size of the regular global grid onto which arrays other than plain lon-lat grids
	 * are put; 360 by 180 (1°) to start with.
	 */
	public void setRegridSize(int numLons, int numLats)
	{
		regridLons_ = numLons;
		regridLats_ = numLats;
		dataChanged();
	}

	/** Puts the current slice of an array on its grid, in display units. */
	private Grid makeGrid(int arr)
	{
		NcArray nca = ncArrays_[arr];
		Grid g = new Grid();
		if (nca instanceof PanGridArray && ((PanGridArray)nca).isLonLatGrid()) {
			PanGridArray pga = (PanGridArray)nca;
			g.cols = pga.getColumnCount();
			g.rows = pga.getRowCount();
			g.lonEdges = pga.getXEdges();
			g.latEdges = pga.getYEdges();
			g.lons = new double[g.cols];
			g.lats = new double[g.rows];
			for (int i = 0; i < g.cols; ++i) g.lons[i] = pga.getXAxis().valueAt(i);
			for (int j = 0; j < g.rows; ++j) g.lats[j] = pga.getYAxis().valueAt(j);
			g.vals = new double[g.cols * g.rows];
			for (int j = 0; j < g.rows; ++j) {
				for (int i = 0; i < g.cols; ++i) {
					g.vals[j * g.cols + i] = convert(arr, pga.valueAt(i, j));
				}
			}
			return g;
		}
		g.cols = regridLons_;
		g.rows = regridLats_;
		g.lonEdges = new double[g.cols + 1];
		g.latEdges = new double[g.rows + 1];
		g.lons = new double[g.cols];
		g.lats = new double[g.rows];
		double dlon = 360.0 / g.cols;
		double dlat = 180.0 / g.rows;
		for (int i = 0; i <= g.cols; ++i) g.lonEdges[i] = -180.0 + i * dlon;
		for (int j = 0; j <= g.rows; ++j) g.latEdges[j] = -90.0 + j * dlat;
		for (int i = 0; i < g.cols; ++i) g.lons[i] = -180.0 + (i + 0.5) * dlon;
		for (int j = 0; j < g.rows; ++j) g.lats[j] = -90.0 + (j + 0.5) * dlat;
		double[][] rg = nca.getGridder().regrid(nca, g.cols, g.rows);
		g.vals = new double[g.cols * g.rows];
		for (int j = 0; j < g.rows; ++j) {
			for (int i = 0; i < g.cols; ++i) {
				g.vals[j * g.cols + i] = convert(arr, rg[j][i]);
			}
		}
		return g;
	}

	@Override
	protected synchronized void regrid()
	{
		if (!needsGridding_ || gridding_) return;
		gridding_ = true;
		try {
			prepareGrid();
			int base = getBaseArrayIndex();
			Grid g = makeGrid(base);
			if (combination_.isCombined()) {
				Grid other = makeGrid(1 - base);
				double[] vals = new double[g.vals.length];
				for (int j = 0; j < g.rows; ++j) {
					for (int i = 0; i < g.cols; ++i) {
						double v = g.vals[j * g.cols + i];
						double w = other.valueAtLonLat(g.lons[i], g.lats[j]);
						vals[j * g.cols + i] = (base == 0) ? combine(v, w) : combine(w, v);
					}
				}
				g.vals = vals;
			}
			grid_ = g;
			outputVals_[0] = g.vals;
			outputVals_[1] = null;
			findRowAverages();
			needsGridding_ = false;
			needsExtrema_ = true;
		} finally {
			gridding_ = false;
		}
	}

	private void findRowAverages()
	{
		Grid g = grid_;
		rowAverages_ = new double[g.rows];
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int j = 0; j < g.rows; ++j) {
			double sum = 0;
			int n = 0;
			for (int i = 0; i < g.cols; ++i) {
				double v = g.vals[j * g.cols + i];
				if (Double.isNaN(v)) continue;
				sum += v;
				++n;
			}
			double ave = (n == 0) ? Double.NaN : sum / n;
			rowAverages_[j] = ave;
			if (n > 0) {
				min = Math.min(min, ave);
				max = Math.max(max, ave);
			}
		}
		minRowAve_ = (min > max) ? Double.NaN : min;
		maxRowAve_ = (min > max) ? Double.NaN : max;
	}

	private Grid grid()
	{
		synchronized (this) {
			if (needsGridding_) regrid();
			return grid_;
		}
	}

	// ---------------------------------------------------------------------------------------

	/** Number of longitude columns of the shown grid. */
	public int getColumnCount()
	{
		return grid().cols;
	}

	/** Number of latitude rows of the shown grid. */
	public int getRowCount()
	{
		return grid().rows;
	}

	/** Longitude of the centre of a column. */
	public double getLongitudeAt(int col)
	{
		return grid().lons[col];
	}

	/** Latitude of the centre of a row. */
	public double getLatitudeAt(int row)
	{
		return grid().lats[row];
	}

	/** The cols+1 longitude edges of the columns, in column order. */
	public double[] getLongitudeEdges()
	{
		return grid().lonEdges.clone();
	}

	/** The rows+1 latitude edges of the rows, in row order (south to north or north to south). */
	public double[] getLatitudeEdges()
	{
		return grid().latEdges.clone();
	}

	/** Shown value of a cell (scaled), NaN where missing. */
	public double valueAt(int col, int row)
	{
		Grid g = grid();
		return g.vals[row * g.cols + col] / scalingFactor_;
	}

	/** Returns {col, row} of the cell holding a point, or null; longitudes wrap around. */
	public int[] findCell(double lon, double lat)
	{
		return grid().findCell(lon, lat);
	}

	/** Shown value (scaled) at a point, NaN outside the grid or where missing. */
	public double valueAtLonLat(double lon, double lat)
	{
		return grid().valueAtLonLat(lon, lat) / scalingFactor_;
	}

	/** Mean of the valid shown values of a row (scaled), NaN if the row has none. */
	public double getRowAverage(int row)
	{
		grid();
		return rowAverages_[row] / scalingFactor_;
	}

	/** The row averages (scaled), in row order. */
	public double[] getRowAverages()
	{
		grid();
		double[] a = new double[rowAverages_.length];
		for (int j = 0; j < a.length; ++j) a[j] = rowAverages_[j] / scalingFactor_;
		return a;
	}

	public double getMinimumRowAverage()
	{
		grid();
		return minRowAve_ / scalingFactor_;
	}

	public double getMaximumRowAverage()
	{
		grid();
		return maxRowAve_ / scalingFactor_;
	}

	/** The region the shown array covers; the whole globe when the array can't tell. */
	public LonLatBounds getLonLatBounds()
	{
		LonLatBounds b = ((NcArrayLonLat)ncArrays_[getBaseArrayIndex()]).getLonLatBounds();
		return (b == null) ? LonLatBounds.ENTIRE_GLOBE : b;
	}
}
