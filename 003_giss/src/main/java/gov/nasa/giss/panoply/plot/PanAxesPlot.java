package gov.nasa.giss.panoply.plot;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * A plot drawn inside a box of two axes rather than on a map: the box is the layout's data area,
 * the grid coordinates of a point are the axis values there, and the extrema are those of the
 * min/max note.
 */
abstract class PanAxesPlot extends PanPlot
{
	private final PanScaleColorbar colorbar_;
	protected Rectangle plotRect_;

	/** A null colorbar for a plot without one. */
	PanAxesPlot(PanPlotMeta pmeta, PanScaleColorbar colorbar)
	{
		super(pmeta);
		colorbar_ = colorbar;
		if (colorbar != null) attach(colorbar);
		plotRect_ = PanPlotAxis.applyLayout(this, colorbar);
	}

	abstract PanPlotAxis xAxis();

	abstract PanPlotAxis yAxis();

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
		return PanPlotAxis.valuesAt(plotRect_, xAxis(), yAxis(), x, y);
	}

	/** The extrema of the plotted data, as the min/max note gives them. */
	@Override
	protected String getExtremaDescription()
	{
		return new PanMinMaxNote(pmeta_, data_).getText();
	}
}
