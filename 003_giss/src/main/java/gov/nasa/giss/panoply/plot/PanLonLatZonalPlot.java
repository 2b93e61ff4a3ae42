package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.data.nc.NcStringUtils;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.panoply.data.PanDataLonLat;
import gov.nasa.giss.panoply.data.PanGridArray;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * The zonal average of a lon-lat variable's current slice: the mean of each latitude row drawn as
 * a line, the average along the horizontal axis (over the scale's range) against latitude up the
 * vertical axis. Rows without valid values break the line.
 */
public class PanLonLatZonalPlot extends PanLonLatPlot
{
	public PanLonLatZonalPlot(PanPlotMeta pmeta)
	{
		super(pmeta);
	}

	/** The horizontal axis: the row averages over the scale's range, or the zoomed range. */
	private PanPlotAxis valueAxis()
	{
		String units = pmeta_.getString("scale.units");
		return PanPlotAxis.valueAxis(pmeta_, "grid.x", "Zonal Average" + (units.isEmpty() ? "" : " (" + units + ")"));
	}

	/** The vertical axis: latitude from south to north, or the zoomed range. */
	private PanPlotAxis latitudeAxis()
	{
		PanPlotAxis axis = PanPlotAxis.zoomed(pmeta_, "grid.y", -90.0, 90.0, PanPlotAxis.Spacing.LINEAR, null, null, null, "Latitude", null);
		axis.setTickStep(30.0);
		return axis;
	}

	/** Grid coordinates are the value and the latitude at the point; null outside the axes. */
	@Override
	public Point2D.Double transformXY2GridCoords(double x, double y)
	{
		return PanPlotAxis.valuesAt(plotRect_, valueAxis(), latitudeAxis(), x, y);
	}

	@Override
	public String describePoint(int x, int y)
	{
		Point2D.Double p = transformXY2GridCoords(x, y);
		if (p == null) return null;
		PanDataLonLat d = (PanDataLonLat)data_;
		int row = PanGridArray.findCell(d.getLatitudeEdges(), p.y);
		double v = (row < 0) ? Double.NaN : d.getRowAverage(row);
		return "Lat: " + NcStringUtils.formatLatitude(p.y) + "\nZonal average: " + PanPlotAxis.describeValue(pmeta_, v);
	}

	@Override
	protected void paintPiece(Graphics2D g2d)
	{
		PanDataLonLat d = (PanDataLonLat)data_;
		int rows = d.getRowCount();
		double[] averages = new double[rows];
		double[] lats = new double[rows];
		for (int j = 0; j < rows; ++j) {
			averages[j] = d.getRowAverage(j);
			lats[j] = d.getLatitudeAt(j);
		}
		PanPlotAxis xa = valueAxis();
		PanPlotAxis ya = latitudeAxis();
		Graphics2D g = GraphicUtils.createAntialiasedGfx(g2d);
		PanPlotAxis.drawLine(g, pmeta_, plotRect_, xa, ya, averages, lats);
		PanPlotAxis.drawAxes(g, pmeta_, plotRect_, xa, ya);
		g.dispose();
		needsDataRedraw_ = false;
	}
}
