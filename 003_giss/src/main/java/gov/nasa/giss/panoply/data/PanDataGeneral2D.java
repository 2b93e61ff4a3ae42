package gov.nasa.giss.panoply.data;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.NcTimeAxis;
import gov.nasa.giss.data.nc.array.NcArray2D;
import gov.nasa.giss.panoply.util.PanAxisMethod;
import gov.nasa.giss.time.TimeFormatter;

import ucar.units.Converter;

/**
 * The data of a general 2D plot: the current slice of a 2D array over two dimensions other than
 * longitude and latitude together (e.g. latitude against level), with its x and y axes.
 * <p>
 * The grid is the range of axis values the plot spans: from the outer edge of the first cell to
 * that of the last along each axis, unless set otherwise (setGridLeftAndRight,
 * setGridBottomAndTop; left may be above right, to run the axis the other way). Axis values
 * are shown in the axis units, converted when they are set to other compatible units; each axis
 * has a method (scalar, log10 or index) for how the plot spaces it.
 * <p>
 * When two arrays are combined, the other array's cell at the same column and row is taken.
 */
public class PanDataGeneral2D extends PanData
{
	protected double gridLeft_;
	protected double gridRight_;
	protected double gridBottom_;
	protected double gridTop_;
	private boolean gridXSet_;
	private boolean gridYSet_;

	private PanAxisMethod xMethod_ = PanAxisMethod.SCALAR;
	private PanAxisMethod yMethod_ = PanAxisMethod.SCALAR;
	private String xUnits_;
	private String yUnits_;
	/** Axis values and edges of the shown array, in the axis units. */
	private double[] xValues_;
	private double[] yValues_;
	private double[] xEdges_;
	private double[] yEdges_;
	private int cols_;
	private int rows_;

	/**
	 * @param nca a 2D array
	 * @param gridWidth width of the plot's data area; not kept, as the cells follow the array
	 * @param gridHeight height of the plot's data area; not kept
	 */
	public PanDataGeneral2D(NcArray nca, int gridWidth, int gridHeight)
	{
		super(nca);
		xUnits_ = getNativeXUnits();
		yUnits_ = getNativeYUnits();
		prepareAxes();
	}

	@Override
	protected boolean validateArrayType(NcArray nca)
	{
		return nca instanceof NcArray2D;
	}

	@Override
	public void setArray(int vindex, NcArray nca)
	{
		super.setArray(vindex, nca);
		if (vindex == 0) prepareAxes();
	}

	/** The array whose cells are shown. */
	private NcArray2D getBaseArray()
	{
		return (NcArray2D)ncArrays_[getBaseArrayIndex()];
	}

	private synchronized void prepareAxes()
	{
		NcArray2D a = (NcArray2D)ncArrays_[0];
		cols_ = a.getColumnCount();
		rows_ = a.getRowCount();
		xValues_ = valuesOf(a.getXAxis());
		xEdges_ = edgesOf(a.getXAxis());
		yValues_ = valuesOf(a.getYAxis());
		yEdges_ = edgesOf(a.getYAxis());
		prepareXAxisUnits();
		prepareYAxisUnits();
		if (!gridXSet_) {
			gridLeft_ = xEdges_[0];
			gridRight_ = xEdges_[cols_];
		}
		if (!gridYSet_) {
			gridBottom_ = yEdges_[0];
			gridTop_ = yEdges_[rows_];
		}
	}

	private static double[] edgesOf(NcAxis axis)
	{
		double[][] b = axis.getBounds();
		double[] e = new double[b.length + 1];
		for (int i = 0; i < b.length; ++i) e[i] = b[i][0];
		e[b.length] = b[b.length - 1][1];
		return e;
	}

	private static double[] valuesOf(NcAxis axis)
	{
		double[] v = new double[axis.getLength()];
		for (int i = 0; i < v.length; ++i) v[i] = axis.valueAt(i);
		return v;
	}

	private static void convertAll(double[] v, Converter c)
	{
		if (c == null) return;
		for (int i = 0; i < v.length; ++i) v[i] = c.convert(v[i]);
	}

	/** Converts the x axis values and edges, as read, to the x units. */
	protected void prepareXAxisUnits()
	{
		Converter c = makeConverter(getNativeXUnits(), xUnits_);
		convertAll(xValues_, c);
		convertAll(xEdges_, c);
	}

	/** Converts the y axis values and edges, as read, to the y units. */
	protected void prepareYAxisUnits()
	{
		Converter c = makeConverter(getNativeYUnits(), yUnits_);
		convertAll(yValues_, c);
		convertAll(yEdges_, c);
	}

	private String getNativeXUnits()
	{
		NcArray a = ncArrays_[0];
		return (a instanceof PanGridArray) ? ((PanGridArray)a).getXDimension().getUnitsString() : "";
	}

	private String getNativeYUnits()
	{
		NcArray a = ncArrays_[0];
		return (a instanceof PanGridArray) ? ((PanGridArray)a).getYDimension().getUnitsString() : "";
	}

	// ---------------------------------------------------------------------------------------

	@Override
	protected synchronized void regrid()
	{
		if (!needsGridding_ || gridding_) return;
		gridding_ = true;
		try {
			prepareGrid();
			int base = getBaseArrayIndex();
			NcArray2D a = (NcArray2D)ncArrays_[base];
			int cols = a.getColumnCount();
			int rows = a.getRowCount();
			double[] vals = new double[cols * rows];
			NcArray2D other = combination_.isCombined() ? (NcArray2D)ncArrays_[1 - base] : null;
			for (int j = 0; j < rows; ++j) {
				for (int i = 0; i < cols; ++i) {
					double v = convert(base, a.valueAt(i, j));
					if (other != null) {
						double w = Double.NaN;
						if (i < other.getColumnCount() && j < other.getRowCount()) {
							w = convert(1 - base, other.valueAt(i, j));
						}
						v = (base == 0) ? combine(v, w) : combine(w, v);
					}
					vals[j * cols + i] = v;
				}
			}
			outputVals_[0] = vals;
			outputVals_[1] = null;
			needsGridding_ = false;
			needsExtrema_ = true;
		} finally {
			gridding_ = false;
		}
	}

	private double[] vals()
	{
		synchronized (this) {
			if (needsGridding_) regrid();
			return outputVals_[0];
		}
	}

	/** Number of columns (cells along x). */
	public int getColumnCount()
	{
		return cols_;
	}

	/** Number of rows (cells along y). */
	public int getRowCount()
	{
		return rows_;
	}

	/** Shown value of a cell (scaled), NaN where missing. */
	public double valueAt(int col, int row)
	{
		return vals()[row * cols_ + col] / scalingFactor_;
	}

	/** X value of a column's centre, in the x units. */
	public double getXValueAt(int col)
	{
		return xValues_[col];
	}

	/** Y value of a row's centre, in the y units. */
	public double getYValueAt(int row)
	{
		return yValues_[row];
	}

	/** The cols+1 cell edges along x. */
	public double[] getXEdges()
	{
		return xEdges_.clone();
	}

	/** The rows+1 cell edges along y. */
	public double[] getYEdges()
	{
		return yEdges_.clone();
	}

	/** Formatter of the x values when x is time, else null. */
	public TimeFormatter getXTimeFormatter()
	{
		NcAxis axis = getBaseArray().getXAxis();
		return (axis instanceof NcTimeAxis) ? ((NcTimeAxis)axis).getFormatter() : null;
	}

	/** Formatter of the y values when y is time, else null. */
	public TimeFormatter getYTimeFormatter()
	{
		NcAxis axis = getBaseArray().getYAxis();
		return (axis instanceof NcTimeAxis) ? ((NcTimeAxis)axis).getFormatter() : null;
	}

	// ---------------------------------------------------------------------------------------
	// Grid range

	public double getGridLeft()
	{
		return gridLeft_;
	}

	public double getGridRight()
	{
		return gridRight_;
	}

	public double getGridBottom()
	{
		return gridBottom_;
	}

	public double getGridTop()
	{
		return gridTop_;
	}

	/** Sets the x values at the left and right of the plot. */
	public void setGridLeftAndRight(int left, int right)
	{
		gridLeft_ = left;
		gridRight_ = right;
		gridXSet_ = true;
		fireDataChanged();
	}

	/** Sets the y values at the bottom and top of the plot. */
	public void setGridBottomAndTop(int bottom, int top)
	{
		gridBottom_ = bottom;
		gridTop_ = top;
		gridYSet_ = true;
		fireDataChanged();
	}

	// ---------------------------------------------------------------------------------------
	// Axes

	/** The x dimension's long name, or "X". */
	public String getXAxisName()
	{
		NcArray a = ncArrays_[0];
		return (a instanceof PanGridArray) ? ((PanGridArray)a).getXDimension().getLongName() : "X";
	}

	/** The y dimension's long name, or "Y". */
	public String getYAxisName()
	{
		NcArray a = ncArrays_[0];
		return (a instanceof PanGridArray) ? ((PanGridArray)a).getYDimension().getLongName() : "Y";
	}

	public String getXAxisUnits()
	{
		return xUnits_;
	}

	public String getYAxisUnits()
	{
		return yUnits_;
	}

	/** Shows the x values in other units; units that can't be converted to leave them as read. */
	public void setXAxisUnits(String units)
	{
		xUnits_ = units;
		prepareAxes();
		fireDataChanged();
	}

	public void setYAxisUnits(String units)
	{
		yUnits_ = units;
		prepareAxes();
		fireDataChanged();
	}

	public PanAxisMethod getXAxisMethod()
	{
		return xMethod_;
	}

	public PanAxisMethod getYAxisMethod()
	{
		return yMethod_;
	}

	public void setXAxisMethod(PanAxisMethod method)
	{
		xMethod_ = method;
		fireDataChanged();
	}

	public void setYAxisMethod(PanAxisMethod method)
	{
		yMethod_ = method;
		fireDataChanged();
	}
}
