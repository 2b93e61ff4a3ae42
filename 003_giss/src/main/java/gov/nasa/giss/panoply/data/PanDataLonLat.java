package gov.nasa.giss.panoply.data;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.array.NcArray2D;
import gov.nasa.giss.data.nc.array.NcArrayLonLat;
import gov.nasa.giss.data.nc.array.NcArrayLonLatAuxiliary;
import gov.nasa.giss.data.nc.array.NcArrayLonLatAuxiliary3D;
import gov.nasa.giss.data.nc.array.NcArrayLonLatCubedSphereCAMSE;
import gov.nasa.giss.data.nc.array.NcArrayLonLatCubedSphereGMAO;
import gov.nasa.giss.data.nc.array.NcArrayLonLatReduced;
import gov.nasa.giss.data.nc.array.NcArrayLonLatReduced2D;
import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.math.PointLL;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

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

		double valueAtLonLat(double lon, double lat)
		{
			int[] cell = PanGridArray.findLonLatCell(lonEdges, latEdges, lon, lat);
			return (cell == null) ? Double.NaN : vals[cell[1] * cols + cell[0]];
		}
	}

	/** Size of the regular global grid (1°) onto which arrays other than plain lon-lat grids go. */
	private static final int REGRID_LONS = 360;
	private static final int REGRID_LATS = 180;

	/**
	 * For each array slot, the array's cell at the centre of each cell of the regular grid
	 * (row-major, null where none), kept while the geometry stays: the same array and grid size,
	 * and for 3D auxiliary lon-lat (which change with the slice) the same slice.
	 */
	private final int[][][] cells_ = new int[2][][];
	private final NcArray[] cellsArray_ = new NcArray[2];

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
		g.cols = REGRID_LONS;
		g.rows = REGRID_LATS;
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
		g.vals = new double[g.cols * g.rows];
		if (!hasCellValues(nca)) {
			double[][] rg = nca.getGridder().regrid(nca, g.cols, g.rows);
			for (int j = 0; j < g.rows; ++j) {
				for (int i = 0; i < g.cols; ++i) {
					g.vals[j * g.cols + i] = convert(arr, rg[j][i]);
				}
			}
			return g;
		}
		int[][] cells = getCells(arr, g);
		for (int k = 0; k < cells.length; ++k) {
			g.vals[k] = (cells[k] == null) ? Double.NaN : convert(arr, cellValue(nca, cells[k]));
		}
		return g;
	}

	/** True if this class can read a value at a cell the array's getEnclosingCell gives. */
	private static boolean hasCellValues(NcArray nca)
	{
		return nca instanceof NcArray2D || nca instanceof NcArrayLonLatReduced
			|| nca instanceof NcArrayLonLatReduced2D || nca instanceof NcArrayLonLatCubedSphereCAMSE
			|| nca instanceof NcArrayLonLatCubedSphereGMAO;
	}

	/**
	 * The value at a cell as the array's gridder takes it: for a CAM-SE element the mean of the
	 * valid values at its four corners.
	 */
	private static double cellValue(NcArray nca, int[] cell)
	{
		if (nca instanceof NcArray2D) return ((NcArray2D)nca).valueAt(cell[0], cell[1]);
		if (nca instanceof NcArrayLonLatReduced) return ((NcArrayLonLatReduced)nca).valueAt(cell[0]);
		if (nca instanceof NcArrayLonLatReduced2D) return ((NcArrayLonLatReduced2D)nca).valueAt(cell[0], cell[1]);
		if (nca instanceof NcArrayLonLatCubedSphereGMAO) {
			return ((NcArrayLonLatCubedSphereGMAO)nca).valueAt(cell[0], cell[1], cell[2]);
		}
		NcArrayLonLatCubedSphereCAMSE cs = (NcArrayLonLatCubedSphereCAMSE)nca;
		double sum = 0;
		int n = 0;
		for (int node : cs.getElementCorners(cell[0])) {
			double v = cs.valueAt(node);
			if (nca.isMissingOrInvalid(v)) continue;
			sum += v;
			++n;
		}
		return (n == 0) ? Double.NaN : sum / n;
	}

	/** Returns the array's cell at each regular grid cell's centre, from the cache if it holds. */
	private int[][] getCells(int arr, Grid g)
	{
		NcArray nca = ncArrays_[arr];
		int[][] cells = cells_[arr];
		if (cells != null && cellsArray_[arr] == nca && cells.length == g.cols * g.rows
				&& !(nca instanceof NcArrayLonLatAuxiliary3D)) {
			return cells;
		}
		if (nca instanceof NcArrayLonLatCubedSphereCAMSE) {
			NcArrayLonLatCubedSphereCAMSE cs = (NcArrayLonLatCubedSphereCAMSE)nca;
			cells = nearestElements(cs.getNumElements(), cs::getElementLonLatAt, 180.0, g);
		} else if (nca instanceof NcArrayLonLatAuxiliary) {
			// Centre e is cell (e / rows, e % rows); getEnclosingCellNear looks for the point's cell
			// from there. A point in a cell lies no farther from the nearest centre than the farthest
			// corner of any cell is from its own.
			NcArrayLonLatAuxiliary aux = (NcArrayLonLatAuxiliary)nca;
			int rows = aux.getRowCount();
			IntFunction<PointLL> centreAt = e -> new PointLL(aux.longitudeAt(e / rows, e % rows), aux.latitudeAt(e / rows, e % rows));
			double reach = 0.0;
			for (int e = 0; e < aux.getColumnCount() * rows; ++e) {
				double[][] corners = aux.getCellCornerLonLats(e / rows, e % rows);
				for (int c = 0; corners != null && c < 4; ++c) {
					double a = angle(centreAt.apply(e), corners[c][0], corners[c][1]);
					if (a > reach) reach = a;
				}
			}
			cells = nearestElements(aux.getColumnCount() * rows, centreAt, reach, g);
			for (int k = 0; k < cells.length; ++k) {
				if (cells[k] == null) continue;
				int e = cells[k][0];
				cells[k] = aux.getEnclosingCellNear(g.lons[k % g.cols], g.lats[k / g.cols], e / rows, e % rows);
			}
		} else {
			NcArrayLonLat ll = (NcArrayLonLat)nca;
			cells = new int[g.cols * g.rows][];
			for (int j = 0; j < g.rows; ++j) {
				for (int i = 0; i < g.cols; ++i) {
					cells[j * g.cols + i] = ll.getEnclosingCell(g.lons[i], g.lats[j]);
				}
			}
		}
		cells_[arr] = cells;
		cellsArray_[arr] = nca;
		return cells;
	}

	/**
	 * The element (of ne, centres given by centreAt) nearest by great-circle angle, as a CAM-SE
	 * array's getEnclosingCell finds it, to each regular grid cell's centre, found through bins of
	 * the element centres; null where none lies within maxReach degrees.
	 */
	private static int[][] nearestElements(int ne, IntFunction<PointLL> centreAt, double maxReach, Grid g)
	{
		final double rad = Math.PI / 180.0;
		double[] sinLat = new double[ne];
		double[] cosLat = new double[ne];
		double[] lonr = new double[ne];
		int nbLon = 180;
		int nbLat = 90;
		List<List<Integer>> bins = new ArrayList<>(nbLon * nbLat);
		for (int b = 0; b < nbLon * nbLat; ++b) bins.add(new ArrayList<>());
		for (int e = 0; e < ne; ++e) {
			PointLL p = centreAt.apply(e);
			double lon = p.getLon();
			double lat = p.getLat();
			if (Double.isNaN(lon) || Double.isNaN(lat)) continue;
			sinLat[e] = Math.sin(lat * rad);
			cosLat[e] = Math.cos(lat * rad);
			lonr[e] = lon * rad;
			bins.get(latBin(lat, nbLat) * nbLon + lonBin(lon, nbLon)).add(e);
		}
		int[][] cells = new int[g.cols * g.rows][];
		for (int j = 0; j < g.rows; ++j) {
			double lat = g.lats[j];
			double sl = Math.sin(lat * rad);
			double cl = Math.cos(lat * rad);
			for (int i = 0; i < g.cols; ++i) {
				double lon = g.lons[i];
				double reach = Math.min(2.0, maxReach);
				int best = -1;
				while (true) {
					double bestAngle = Double.POSITIVE_INFINITY;
					best = -1;
					double lat0 = Math.max(-90.0, lat - reach);
					double lat1 = Math.min(90.0, lat + reach);
					double cmin = Math.min(Math.cos(lat0 * rad), Math.cos(lat1 * rad));
					double dlon = (cmin < 1e-6) ? 180.0 : Math.min(180.0, reach / cmin);
					int b0 = latBin(lat0, nbLat);
					int b1 = latBin(lat1, nbLat);
					int nl = (dlon >= 180.0) ? nbLon : (int)Math.ceil(2 * dlon / (360.0 / nbLon)) + 1;
					int l0 = lonBin(lon - dlon, nbLon);
					for (int bj = b0; bj <= b1; ++bj) {
						for (int k = 0; k < Math.min(nl, nbLon); ++k) {
							for (int e : bins.get(bj * nbLon + (l0 + k) % nbLon)) {
								double c = cl * cosLat[e] * Math.cos(lonr[e] - lon * rad) + sl * sinLat[e];
								double angle = Math.acos(Math.max(-1.0, Math.min(1.0, c)));
								if (angle < bestAngle || (angle == bestAngle && e < best)) {
									bestAngle = angle;
									best = e;
								}
							}
						}
					}
					// The nearest element is certain once it lies within the searched reach.
					if (best >= 0 && bestAngle / rad <= reach) break;
					if (reach >= maxReach) {
						best = -1;
						break;
					}
					reach = Math.min(maxReach, (best >= 0) ? bestAngle / rad + 1e-9 : reach * 2);
				}
				cells[j * g.cols + i] = (best < 0) ? null : new int[] {best};
			}
		}
		return cells;
	}

	/** Great-circle angle in degrees between a point and the point at lon, lat. */
	private static double angle(PointLL p, double lon, double lat)
	{
		final double rad = Math.PI / 180.0;
		return Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(p.getLat() * rad) * Math.sin(lat * rad)
			+ Math.cos(p.getLat() * rad) * Math.cos(lat * rad) * Math.cos((p.getLon() - lon) * rad)))) / rad;
	}

	private static int latBin(double lat, int nbLat)
	{
		return Math.max(0, Math.min(nbLat - 1, (int)Math.floor((lat + 90.0) / (180.0 / nbLat))));
	}

	private static int lonBin(double lon, int nbLon)
	{
		return Math.min(nbLon - 1, (int)Math.floor(PanGridArray.mod360(lon) / (360.0 / nbLon)));
	}

	@Override
	protected double[] gridValues(int base)
	{
		Grid g = makeGrid(base);
		if (combination_.isCombined()) {
			Grid other = makeGrid(1);
			for (int j = 0; j < g.rows; ++j) {
				for (int i = 0; i < g.cols; ++i) {
					int k = j * g.cols + i;
					g.vals[k] = combine(g.vals[k], other.valueAtLonLat(g.lons[i], g.lats[j]));
				}
			}
		}
		grid_ = g;
		findRowAverages();
		return g.vals;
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

	private synchronized Grid grid()
	{
		shownValues();
		return grid_;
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
