package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.panoply.data.PanDataGeneral2D;
import gov.nasa.giss.panoply.data.PanGridArray;
import gov.nasa.giss.panoply.util.PanAxisMethod;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * A plot of a 2D grid over two dimensions other than longitude and latitude together, such as
 * latitude against level, or latitude against time (X-time) and time against latitude (time-Y),
 * whose time axis is labelled with dates. Each cell is filled in the colour its value takes
 * through the color table, missing values in the missing-value colour, inside axes spaced by each
 * axis's method (scalar, log10 or grid index).
 */
public class PanGeneral2DPlot extends PanAxesPlot
{
	private final PanScaleMeta scaleMeta_;

	public PanGeneral2DPlot(PanPlotMeta pmeta)
	{
		super(pmeta, new PanScaleColorbar(pmeta, pmeta.getScaleMeta()));
		scaleMeta_ = pmeta.getScaleMeta();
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

	@Override
	PanPlotAxis xAxis()
	{
		PanDataGeneral2D d = data();
		double[] v = new double[d.getColumnCount()];
		for (int i = 0; i < v.length; ++i) v[i] = d.getXValueAt(i);
		return PanPlotAxis.zoomed(pmeta_, "grid.x", d.getGridLeft(), d.getGridRight(), spacingOf(d.getXAxisMethod()),
			d.getXEdges(), v, d.getXTimeFormatter(), d.getXAxisName(), d.getXAxisUnits());
	}

	@Override
	PanPlotAxis yAxis()
	{
		PanDataGeneral2D d = data();
		double[] v = new double[d.getRowCount()];
		for (int j = 0; j < v.length; ++j) v[j] = d.getYValueAt(j);
		return PanPlotAxis.zoomed(pmeta_, "grid.y", d.getGridBottom(), d.getGridTop(), spacingOf(d.getYAxisMethod()),
			d.getYEdges(), v, d.getYTimeFormatter(), d.getYAxisName(), d.getYAxisUnits());
	}

	@Override
	public String describePoint(int x, int y)
	{
		Point2D.Double p = transformXY2GridCoords(x, y);
		if (p == null) return null;
		PanDataGeneral2D d = data();
		int col = PanGridArray.findCell(d.getXEdges(), p.x);
		int row = PanGridArray.findCell(d.getYEdges(), p.y);
		if (col < 0 || row < 0) return null;
		return d.getXAxisName() + ": " + xAxis().format(d.getXValueAt(col)) + "\n"
			+ d.getYAxisName() + ": " + yAxis().format(d.getYValueAt(row)) + "\n"
			+ "Value: " + PanPlotAxis.describeValue(pmeta_, d.valueAt(col, row));
	}

	@Override
	protected void paintPiece(Graphics2D g2d)
	{
		PanPlotAxis xa = xAxis();
		PanPlotAxis ya = yAxis();
		PanDataGeneral2D d = data();
		int cols = d.getColumnCount();
		int rows = d.getRowCount();
		double[] xe = d.getXEdges();
		double[] ye = d.getYEdges();
		Rectangle box = plotRect_;

		// Cell edges become whole pixels, so neighbouring cells meet without gaps.
		int[] px = new int[cols + 1];
		int[] py = new int[rows + 1];
		for (int i = 0; i <= cols; ++i) px[i] = (int)Math.round(box.x + xa.fraction(xe[i]) * box.width);
		for (int j = 0; j <= rows; ++j) py[j] = (int)Math.round(box.getMaxY() - ya.fraction(ye[j]) * box.height);

		scaleMeta_.prepareColorTable(false);
		Graphics2D gc = (Graphics2D)g2d.create();
		gc.clip(box);
		for (int j = 0; j < rows; ++j) {
			int y0 = Math.min(py[j], py[j + 1]);
			int y1 = Math.max(py[j], py[j + 1]);
			for (int i = 0; i < cols; ++i) {
				int x0 = Math.min(px[i], px[i + 1]);
				int x1 = Math.max(px[i], px[i + 1]);
				gc.setColor(new Color(scaleMeta_.rgbaForValue(d.valueAt(i, j)), true));
				gc.fillRect(x0, y0, x1 - x0, y1 - y0);
			}
		}
		gc.dispose();

		Graphics2D g = GraphicUtils.createAntialiasedGfx(g2d);
		PanPlotAxis.drawAxes(g, pmeta_, box, xa, ya);
		g.dispose();
		needsDataRedraw_ = false;
	}
}
