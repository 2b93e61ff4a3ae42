package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.panoply.data.PanData1D;
import gov.nasa.giss.panoply.util.PanScaleMethod;
import gov.nasa.giss.time.TimeFormatter;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A line plot of a 1D variable (or a 1D slice of one): the values up the vertical axis, over the
 * scale's range, against the dimension's values along the horizontal axis, labelled as dates when
 * the dimension is time. Missing values break the line.
 */
public class PanLinePlot extends PanPlot
{
	private static final long serialVersionUID = 1L;

	private final PanScaleMeta scaleMeta_;
	private Rectangle plotRect_ = new Rectangle();

	public PanLinePlot(PanPlotMeta pmeta)
	{
		super(pmeta);
		scaleMeta_ = pmeta.getScaleMeta();
		plotRect_ = PanPlotAxis.applyLayout(this, null);
	}

	private PanData1D data()
	{
		return (PanData1D)data_;
	}

	/** Cell edges around the axis values: halfway between neighbours, half a step beyond the ends. */
	private double[] axisEdges()
	{
		PanData1D d = data();
		int n = d.getLength();
		double[] e = new double[n + 1];
		if (n == 1) {
			e[0] = d.getAxisValueAt(0) - 0.5;
			e[1] = d.getAxisValueAt(0) + 0.5;
			return e;
		}
		for (int i = 1; i < n; ++i) e[i] = 0.5 * (d.getAxisValueAt(i - 1) + d.getAxisValueAt(i));
		e[0] = d.getAxisValueAt(0) - 0.5 * (d.getAxisValueAt(1) - d.getAxisValueAt(0));
		e[n] = d.getAxisValueAt(n - 1) + 0.5 * (d.getAxisValueAt(n - 1) - d.getAxisValueAt(n - 2));
		return e;
	}

	/** The horizontal axis: the dimension's values from first to last, or the zoomed range. */
	private PanPlotAxis xAxis()
	{
		PanData1D d = data();
		int n = d.getLength();
		double a = PanPlotAxis.optDouble(pmeta_, "grid.x.min");
		double b = PanPlotAxis.optDouble(pmeta_, "grid.x.max");
		if (Double.isNaN(a)) a = d.getAxisValueAt(0);
		if (Double.isNaN(b)) b = d.getAxisValueAt(n - 1);
		TimeFormatter tf = d.getAxisTimeFormatter();
		String title = d.getAxisName();
		String units = d.getAxisUnits();
		if (tf == null && units != null && !units.isEmpty()) title += " (" + units + ")";
		PanPlotAxis axis = new PanPlotAxis(a, b, PanPlotAxis.Spacing.LINEAR, axisEdges(), tf, title);
		double[] values = new double[n];
		for (int i = 0; i < n; ++i) values[i] = d.getAxisValueAt(i);
		axis.setLabelValues(values);
		return axis;
	}

	/** The vertical axis: the scale's range, or the zoomed range. */
	private PanPlotAxis yAxis()
	{
		double a = PanPlotAxis.optDouble(pmeta_, "grid.y.min");
		double b = PanPlotAxis.optDouble(pmeta_, "grid.y.max");
		if (Double.isNaN(a)) a = scaleMeta_.getScaleMinimum();
		if (Double.isNaN(b)) b = scaleMeta_.getScaleMaximum();
		String units = pmeta_.getString("scale.units");
		String title = (units == null || units.isEmpty()) ? null : units;
		return new PanPlotAxis(a, b, (scaleMeta_.getMethod() == PanScaleMethod.LOG10)
			? PanPlotAxis.Spacing.LOG10 : PanPlotAxis.Spacing.LINEAR, null, null, title);
	}

	@Override
	protected void prepareToPaint()
	{
		super.prepareToPaint();
		plotRect_ = PanPlotAxis.applyLayout(this, null);
	}

	/** Grid coordinates are the axis value and the data value at the point; null outside the axes. */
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
		PanData1D d = data();
		int i = PanLonLatPlot.findCell(axisEdges(), p.x);
		if (i < 0) return null;
		PanPlotAxis xa = xAxis();
		StringBuilder sb = new StringBuilder();
		sb.append(d.getAxisName()).append(": ").append(xa.format(d.getAxisValueAt(i)));
		double v = d.valueAt(i);
		sb.append('\n').append("Value: ").append(Double.isNaN(v) ? "NaN" : scaleMeta_.getFormatter().sprintf(v));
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
		Graphics2D g = GraphicUtils.createAntialiasedGfx(g2d);
		float s = PanPlotAxis.scaling(pmeta_);
		Rectangle2D.Double box = new Rectangle2D.Double(plotRect_.x, plotRect_.y, plotRect_.width, plotRect_.height);
		PanPlotAxis xa = xAxis();
		PanPlotAxis ya = yAxis();
		PanData1D d = data();
		int n = d.getLength();

		Graphics2D gc = (Graphics2D)g.create();
		gc.clip(box);
		gc.setColor(pmeta_.getColor("line.color"));
		gc.setStroke(PanPlotAxis.lineStroke(pmeta_));
		Path2D.Double path = new Path2D.Double();
		boolean penDown = false;
		for (int i = 0; i < n; ++i) {
			double v = d.valueAt(i);
			if (Double.isNaN(v)) {
				penDown = false;
				continue;
			}
			double px = box.x + xa.fraction(d.getAxisValueAt(i)) * box.width;
			double py = box.y + box.height - ya.fraction(v) * box.height;
			boolean alone = (i == 0 || Double.isNaN(d.valueAt(i - 1))) && (i == n - 1 || Double.isNaN(d.valueAt(i + 1)));
			if (alone) {
				double r = 2 * s;
				gc.fill(new Ellipse2D.Double(px - r, py - r, 2 * r, 2 * r));
			}
			if (penDown) {
				path.lineTo(px, py);
			} else {
				path.moveTo(px, py);
				penDown = true;
			}
		}
		gc.draw(path);
		gc.dispose();

		PanPlotAxis.drawBox(g, box, s);
		xa.drawBottom(g, box, PanPlotAxis.tickFont(pmeta_), PanPlotAxis.titleFont(pmeta_), s);
		ya.drawLeft(g, box, PanPlotAxis.tickFont(pmeta_), PanPlotAxis.titleFont(pmeta_), s);
		g.dispose();
		needsDataRedraw_ = false;
	}
}
