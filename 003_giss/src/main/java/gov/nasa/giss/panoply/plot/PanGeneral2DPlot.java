package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.panoply.data.PanDataGeneral2D;
import gov.nasa.giss.panoply.util.PanAxisMethod;
import gov.nasa.giss.time.TimeFormatter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A plot of a 2D grid over two dimensions other than longitude and latitude together, such as
 * latitude against level, or latitude against time (X-time) and time against latitude (time-Y),
 * whose time axis is labelled with dates. Each cell is filled in the colour its value takes
 * through the color table, missing values in the missing-value colour, inside axes spaced by each
 * axis's method (scalar, log10 or grid index).
 */
public class PanGeneral2DPlot extends PanPlot
{
	private static final long serialVersionUID = 1L;

	private final PanScaleMeta scaleMeta_;
	private final PanScaleColorbar colorbar_;
	private Rectangle plotRect_ = new Rectangle();

	public PanGeneral2DPlot(PanPlotMeta pmeta)
	{
		super(pmeta);
		scaleMeta_ = pmeta.getScaleMeta();
		colorbar_ = new PanScaleColorbar(pmeta, scaleMeta_);
		attach(colorbar_);
		plotRect_ = PanPlotAxis.applyLayout(this, colorbar_);
	}

	/** The colorbar of the plot. */
	public PanScaleColorbar getColorbar()
	{
		return colorbar_;
	}

	private PanDataGeneral2D data()
	{
		return (PanDataGeneral2D)data_;
	}

	private static PanPlotAxis.Spacing spacingOf(PanAxisMethod m)
	{
		if (m == PanAxisMethod.LOG10) return PanPlotAxis.Spacing.LOG10;
		if (m == PanAxisMethod.INDEX) return PanPlotAxis.Spacing.INDEX;
		return PanPlotAxis.Spacing.LINEAR;
	}

	/**
	 * The axis from start to end, or over the zoomed range (min and max, kept in the direction
	 * the axis runs).
	 */
	private static PanPlotAxis makeAxis(double start, double end, double zmin, double zmax,
		PanAxisMethod method, double[] edges, double[] values, TimeFormatter tf, String name, String units)
	{
		double a = start;
		double b = end;
		boolean down = start > end;
		if (!Double.isNaN(zmin)) {
			if (down) b = zmin; else a = zmin;
		}
		if (!Double.isNaN(zmax)) {
			if (down) a = zmax; else b = zmax;
		}
		String title = name;
		if (tf == null && units != null && !units.isEmpty()) title += " (" + units + ")";
		PanPlotAxis axis = new PanPlotAxis(a, b, spacingOf(method), edges, tf, title);
		axis.setLabelValues(values);
		return axis;
	}

	private double[] xValues()
	{
		PanDataGeneral2D d = data();
		double[] v = new double[d.getColumnCount()];
		for (int i = 0; i < v.length; ++i) v[i] = d.getXValueAt(i);
		return v;
	}

	private double[] yValues()
	{
		PanDataGeneral2D d = data();
		double[] v = new double[d.getRowCount()];
		for (int j = 0; j < v.length; ++j) v[j] = d.getYValueAt(j);
		return v;
	}

	private PanPlotAxis xAxis()
	{
		PanDataGeneral2D d = data();
		return makeAxis(d.getGridLeft(), d.getGridRight(), PanPlotAxis.optDouble(pmeta_, "grid.x.min"),
			PanPlotAxis.optDouble(pmeta_, "grid.x.max"), d.getXAxisMethod(), d.getXEdges(), xValues(),
			d.getXTimeFormatter(), d.getXAxisName(), d.getXAxisUnits());
	}

	private PanPlotAxis yAxis()
	{
		PanDataGeneral2D d = data();
		return makeAxis(d.getGridBottom(), d.getGridTop(), PanPlotAxis.optDouble(pmeta_, "grid.y.min"),
			PanPlotAxis.optDouble(pmeta_, "grid.y.max"), d.getYAxisMethod(), d.getYEdges(), yValues(),
			d.getYTimeFormatter(), d.getYAxisName(), d.getYAxisUnits());
	}

	@Override
	protected void prepareToPaint()
	{
		super.prepareToPaint();
		plotRect_ = PanPlotAxis.applyLayout(this, colorbar_);
	}

	/** Grid coordinates are the x and y axis values at the point; null outside the axes. */
	@Override
	public Point2D.Double transformXY2GridCoords(double x, double y)
	{
		if (!plotRect_.contains(x, y)) return null;
		double fx = (x - plotRect_.x) / plotRect_.width;
		double fy = (plotRect_.y + plotRect_.height - y) / plotRect_.height;
		return new Point2D.Double(xAxis().valueAt(fx), yAxis().valueAt(fy));
	}

	@Override
	public String describePoint(int x, int y)
	{
		Point2D.Double p = transformXY2GridCoords(x, y);
		if (p == null) return null;
		PanDataGeneral2D d = data();
		PanPlotAxis xa = xAxis();
		PanPlotAxis ya = yAxis();
		int col = PanLonLatPlot.findCell(d.getXEdges(), p.x);
		int row = PanLonLatPlot.findCell(d.getYEdges(), p.y);
		if (col < 0 || row < 0) return null;
		StringBuilder sb = new StringBuilder();
		sb.append(d.getXAxisName()).append(": ").append(xa.format(d.getXValueAt(col))).append('\n');
		sb.append(d.getYAxisName()).append(": ").append(ya.format(d.getYValueAt(row))).append('\n');
		double v = d.valueAt(col, row);
		sb.append("Value: ").append(Double.isNaN(v) ? "NaN" : scaleMeta_.getFormatter().sprintf(v));
		String units = pmeta_.getString("scale.units");
		if (!Double.isNaN(v) && units != null && !units.isEmpty()) sb.append(' ').append(units);
		return sb.toString();
	}

	@Override
	protected String getExtremaDescription()
	{
		double min = scaleMeta_.getDataMinimum();
		double max = scaleMeta_.getDataMaximum();
		return "Min = " + (Double.isNaN(min) ? "NaN" : scaleMeta_.getFormatter().sprintf(min))
			+ ", Max = " + (Double.isNaN(max) ? "NaN" : scaleMeta_.getFormatter().sprintf(max));
	}

	@Override
	protected void paintPiece(Graphics2D g2d)
	{
		float s = PanPlotAxis.scaling(pmeta_);
		Rectangle2D.Double box = new Rectangle2D.Double(plotRect_.x, plotRect_.y, plotRect_.width, plotRect_.height);
		PanPlotAxis xa = xAxis();
		PanPlotAxis ya = yAxis();
		PanDataGeneral2D d = data();
		int cols = d.getColumnCount();
		int rows = d.getRowCount();
		double[] xe = d.getXEdges();
		double[] ye = d.getYEdges();

		// Cell edges become whole pixels, so neighbouring cells meet without gaps.
		int[] px = new int[cols + 1];
		int[] py = new int[rows + 1];
		for (int i = 0; i <= cols; ++i) px[i] = (int)Math.round(box.x + xa.fraction(xe[i]) * box.width);
		for (int j = 0; j <= rows; ++j) py[j] = (int)Math.round(box.y + box.height - ya.fraction(ye[j]) * box.height);

		scaleMeta_.prepareColorTable(false);
		Graphics2D gc = (Graphics2D)g2d.create();
		gc.clip(box);
		for (int j = 0; j < rows; ++j) {
			int y0 = Math.min(py[j], py[j + 1]);
			int y1 = Math.max(py[j], py[j + 1]);
			if (y1 == y0) continue;
			for (int i = 0; i < cols; ++i) {
				int x0 = Math.min(px[i], px[i + 1]);
				int x1 = Math.max(px[i], px[i + 1]);
				if (x1 == x0) continue;
				gc.setColor(new Color(scaleMeta_.rgbaForValue(d.valueAt(i, j)), true));
				gc.fillRect(x0, y0, x1 - x0, y1 - y0);
			}
		}
		gc.dispose();

		Graphics2D g = GraphicUtils.createAntialiasedGfx(g2d);
		PanPlotAxis.drawBox(g, box, s);
		xa.drawBottom(g, box, PanPlotAxis.tickFont(pmeta_), PanPlotAxis.titleFont(pmeta_), s);
		ya.drawLeft(g, box, PanPlotAxis.tickFont(pmeta_), PanPlotAxis.titleFont(pmeta_), s);
		g.dispose();
		needsDataRedraw_ = false;
	}
}
