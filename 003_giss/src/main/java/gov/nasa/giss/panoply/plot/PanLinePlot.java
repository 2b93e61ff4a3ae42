package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.panoply.data.PanData1D;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * A line plot of a 1D variable (or a 1D slice of one): the values up the vertical axis, over the
 * scale's range, against the dimension's values along the horizontal axis, labelled as dates when
 * the dimension is time. Missing values break the line.
 */
public class PanLinePlot extends PanAxesPlot
{
	public PanLinePlot(PanPlotMeta pmeta)
	{
		super(pmeta, null);
	}

	private PanData1D data()
	{
		return (PanData1D)data_;
	}

	private double[] axisValues()
	{
		PanData1D d = data();
		double[] v = new double[d.getLength()];
		for (int i = 0; i < v.length; ++i) v[i] = d.getAxisValueAt(i);
		return v;
	}

	/** The horizontal axis: the dimension's values from first to last, or the zoomed range. */
	@Override
	PanPlotAxis xAxis()
	{
		PanData1D d = data();
		double[] values = axisValues();
		return PanPlotAxis.zoomed(pmeta_, "grid.x", values[0], values[values.length - 1], PanPlotAxis.Spacing.LINEAR,
			null, values, d.getAxisTimeFormatter(), d.getAxisName(), d.getAxisUnits());
	}

	/** The vertical axis: the scale's range, or the zoomed range, titled with the units. */
	@Override
	PanPlotAxis yAxis()
	{
		return PanPlotAxis.valueAxis(pmeta_, "grid.y", pmeta_.getString("scale.units"));
	}

	/** Describes the point of the line nearest along the horizontal axis. */
	@Override
	public String describePoint(int x, int y)
	{
		Point2D.Double p = transformXY2GridCoords(x, y);
		if (p == null) return null;
		PanData1D d = data();
		double[] values = axisValues();
		int i = 0;
		for (int k = 1; k < values.length; ++k) {
			if (Math.abs(values[k] - p.x) < Math.abs(values[i] - p.x)) i = k;
		}
		return d.getAxisName() + ": " + xAxis().format(values[i]) + "\nValue: " + PanPlotAxis.describeValue(pmeta_, d.valueAt(i));
	}

	@Override
	protected void paintPiece(Graphics2D g2d)
	{
		PanData1D d = data();
		double[] values = new double[d.getLength()];
		for (int i = 0; i < values.length; ++i) values[i] = d.valueAt(i);
		PanPlotAxis xa = xAxis();
		PanPlotAxis ya = yAxis();
		Graphics2D g = GraphicUtils.createAntialiasedGfx(g2d);
		PanPlotAxis.drawLine(g, pmeta_, plotRect_, xa, ya, axisValues(), values);
		PanPlotAxis.drawAxes(g, pmeta_, plotRect_, xa, ya);
		g.dispose();
		needsDataRedraw_ = false;
	}
}
