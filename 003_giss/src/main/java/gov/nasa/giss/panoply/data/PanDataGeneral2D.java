package gov.nasa.giss.panoply.data;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.NcTimeAxis;
import gov.nasa.giss.data.nc.array.NcArray2D;
import gov.nasa.giss.panoply.util.PanAxisMethod;
import gov.nasa.giss.time.TimeFormatter;

import ucar.units.Converter;

/**
 * The data of a general 2D plot: the current slice of a PanGridArray over two dimensions other
 * than longitude and latitude together (e.g. latitude against level), with its x and y axes.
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
		return nca instanceof PanGridArray;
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
		xEdges_ = PanGridArray.edges(a.getXAxis());
		yValues_ = valuesOf(a.getYAxis());
		yEdges_ = PanGridArray.edges(a.getYAxis());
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
		return ((PanGridArray)ncArrays_[0]).getXDimension().getUnitsString();
	}

	private String getNativeYUnits()
	{
		return ((PanGridArray)ncArrays_[0]).getYDimension().getUnitsString();
	}

	// ---------------------------------------------------------------------------------------

	@Override
	protected double[] gridValues(int base)
	{
		NcArray2D a = (NcArray2D)ncArrays_[base];
		NcArray2D other = combination_.isCombined() ? (NcArray2D)ncArrays_[1] : null;
		int cols = a.getColumnCount();
		double[] vals = new double[cols * a.getRowCount()];
		for (int j = 0; j < a.getRowCount(); ++j) {
			for (int i = 0; i < cols; ++i) {
				double v = convert(base, a.valueAt(i, j));
				if (other != null) {
					boolean inside = i < other.getColumnCount() && j < other.getRowCount();
					v = combine(v, inside ? convert(1, other.valueAt(i, j)) : Double.NaN);
				}
				vals[j * cols + i] = v;
			}
		}
		return vals;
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
		return shownValues()[row * cols_ + col] / scalingFactor_;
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
		return formatterOf(getBaseArray().getXAxis());
	}

	/** Formatter of the y values when y is time, else null. */
	public TimeFormatter getYTimeFormatter()
	{
		return formatterOf(getBaseArray().getYAxis());
	}

	private static TimeFormatter formatterOf(NcAxis axis)
	{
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
	public void setGridLeftAndRight(double left, double right)
	{
		gridLeft_ = left;
		gridRight_ = right;
		gridXSet_ = true;
		fireDataChanged();
	}

	/** Sets the y values at the bottom and top of the plot. */
	public void setGridBottomAndTop(double bottom, double top)
	{
		gridBottom_ = bottom;
		gridTop_ = top;
		gridYSet_ = true;
		fireDataChanged();
	}

	// ---------------------------------------------------------------------------------------
	// Axes

	/** The x dimension's long name. */
	public String getXAxisName()
	{
		return ((PanGridArray)ncArrays_[0]).getXDimension().getLongName();
	}

	/** The y dimension's long name. */
	public String getYAxisName()
	{
		return ((PanGridArray)ncArrays_[0]).getYDimension().getLongName();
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
