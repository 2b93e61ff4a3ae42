package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.data.nc.NcStringUtils;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.panoply.data.PanDataLonLat;
import gov.nasa.giss.panoply.util.PanScaleMethod;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The zonal average of a lon-lat variable's current slice: the mean of each latitude row drawn as
 * a line, the average along the horizontal axis (over the scale's range) against latitude up the
 * vertical axis. Rows without valid values break the line.
 */
public class PanLonLatZonalPlot extends PanLonLatPlot
{
	private static final long serialVersionUID = 1L;

	public PanLonLatZonalPlot(PanPlotMeta pmeta)
	{
		super(pmeta);
	}

	/** The horizontal axis: the row averages over the scale's range, or the zoomed range. */
	private PanPlotAxis valueAxis()
	{
		double a = PanPlotAxis.optDouble(pmeta_, "grid.x.min");
		double b = PanPlotAxis.optDouble(pmeta_, "grid.x.max");
		if (Double.isNaN(a)) a = scaleMeta_.getScaleMinimum();
		if (Double.isNaN(b)) b = scaleMeta_.getScaleMaximum();
		PanScaleMethod m = scaleMeta_.getMethod();
		String units = pmeta_.getString("scale.units");
		String title = "Zonal Average" + ((units == null || units.isEmpty()) ? "" : " (" + units + ")");
		return new PanPlotAxis(a, b, (m == PanScaleMethod.LOG10) ? PanPlotAxis.Spacing.LOG10 : PanPlotAxis.Spacing.LINEAR,
			null, null, title);
	}

	/** The vertical axis: latitude from south to north, or the zoomed range. */
	private PanPlotAxis latitudeAxis()
	{
		double a = PanPlotAxis.optDouble(pmeta_, "grid.y.min");
		double b = PanPlotAxis.optDouble(pmeta_, "grid.y.max");
		PanPlotAxis axis = new PanPlotAxis(Double.isNaN(a) ? -90.0 : a, Double.isNaN(b) ? 90.0 : b,
			PanPlotAxis.Spacing.LINEAR, null, null, "Latitude");
		if (Math.abs(axis.getEnd() - axis.getStart()) > 60) axis.setTickStep(30.0);
		return axis;
	}

	/** Grid coordinates are the value and the latitude at the point; null outside the axes. */
	@Override
	public Point2D.Double transformXY2GridCoords(double x, double y)
	{
		if (!plotRect_.contains(x, y)) return null;
		double fx = (x - plotRect_.x) / plotRect_.width;
		double fy = (plotRect_.y + plotRect_.height - y) / plotRect_.height;
		return new Point2D.Double(valueAxis().valueAt(fx), latitudeAxis().valueAt(fy));
	}

	@Override
	public String describePoint(int x, int y)
	{
		Point2D.Double p = transformXY2GridCoords(x, y);
		if (p == null) return null;
		PanDataLonLat d = (PanDataLonLat)data_;
		double[] latEdges = d.getLatitudeEdges();
		int row = findCell(latEdges, p.y);
		StringBuilder sb = new StringBuilder();
		sb.append("Lat: ").append(NcStringUtils.formatLatitude(p.y));
		sb.append('\n').append("Zonal average: ");
		double v = (row < 0) ? Double.NaN : d.getRowAverage(row);
		sb.append(Double.isNaN(v) ? "NaN" : scaleMeta_.getFormatter().sprintf(v));
		String units = pmeta_.getString("scale.units");
		if (!Double.isNaN(v) && units != null && !units.isEmpty()) sb.append(' ').append(units);
		return sb.toString();
	}

	@Override
	protected void paintPiece(Graphics2D g2d)
	{
		Graphics2D g = GraphicUtils.createAntialiasedGfx(g2d);
		float s = scaling();
		Rectangle2D.Double box = new Rectangle2D.Double(plotRect_.x, plotRect_.y, plotRect_.width, plotRect_.height);
		PanPlotAxis xa = valueAxis();
		PanPlotAxis ya = latitudeAxis();

		PanDataLonLat d = (PanDataLonLat)data_;
		int rows = d.getRowCount();
		Path2D.Double path = new Path2D.Double();
		boolean penDown = false;
		for (int j = 0; j < rows; ++j) {
			double v = d.getRowAverage(j);
			if (Double.isNaN(v)) {
				penDown = false;
				continue;
			}
			double px = box.x + xa.fraction(v) * box.width;
			double py = box.y + box.height - ya.fraction(d.getLatitudeAt(j)) * box.height;
			if (penDown) {
				path.lineTo(px, py);
			} else {
				path.moveTo(px, py);
				penDown = true;
			}
		}
		Graphics2D gc = (Graphics2D)g.create();
		gc.clip(box);
		gc.setColor(pmeta_.getColor("line.color"));
		gc.setStroke(PanPlotAxis.lineStroke(pmeta_));
		gc.draw(path);
		gc.dispose();

		PanPlotAxis.drawBox(g, box, s);
		xa.drawBottom(g, box, PanPlotAxis.tickFont(pmeta_), PanPlotAxis.titleFont(pmeta_), s);
		ya.drawLeft(g, box, PanPlotAxis.tickFont(pmeta_), PanPlotAxis.titleFont(pmeta_), s);
		g.dispose();
		needsDataRedraw_ = false;
	}
}
