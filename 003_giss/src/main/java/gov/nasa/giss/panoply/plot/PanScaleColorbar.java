package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.panoply.util.PanColorbarOutlierGap;
import gov.nasa.giss.panoply.util.PanColorbarOutlierSide;
import gov.nasa.giss.panoply.util.PanScaleCaptionLocation;
import gov.nasa.giss.panoply.util.PanScaleMethod;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * The horizontal colorbar of a color-scaled plot: the cells of the plot's color table from the
 * scale minimum at the left to the maximum at the right, the outlier colors as triangles at the
 * ends, the scale's ticks with the major ones labelled, and the data units as a caption above or
 * below. Everything is sized from the piece's bounds and the plot's size factor.
 */
public class PanScaleColorbar extends PanPlotPiece
{
	private final PanScaleMeta smeta_;

	public PanScaleColorbar(PanPlotMeta pmeta, PanScaleMeta smeta)
	{
		super(pmeta);
		smeta_ = smeta;
		setBackground(Color.WHITE);
	}

	/**
	 * The caption: the units of the scale, preceded by the power of ten the values are divided
	 * by.
	 */
	private String getCaption()
	{
		String units = pmeta_.getString("scale.units");
		int exp = pmeta_.getData().getScalingExponent();
		return (exp == 0) ? units : ("10^" + exp + " " + units).trim();
	}

	/**
	 * Draws an outlier triangle in a colour: its base on the bar's end at x, its tip outW further
	 * out (to the left for a negative outW).
	 */
	private static void drawOutlier(Graphics2D g2d, float x, float top, float bottom, float outW, int rgb)
	{
		Polygon p = new Polygon();
		p.addPoint(Math.round(x), Math.round(top));
		p.addPoint(Math.round(x), Math.round(bottom));
		p.addPoint(Math.round(x + outW), Math.round(0.5f * (top + bottom)));
		g2d.setColor(new Color(rgb));
		g2d.fill(p);
		g2d.setColor(Color.BLACK);
		g2d.draw(p);
	}

	@Override
	protected void paintPiece(Graphics2D g2d)
	{
		AbstractColorTable ctable = (AbstractColorTable)pmeta_.get("scale.colorbar");
		boolean reversed = pmeta_.getBoolean("scale.reverse");
		float s = PanPlotAxis.scaling(pmeta_);

		g2d = (Graphics2D)g2d.create();
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Font font = PanPlotAxis.tickFont(pmeta_);
		FontMetrics fm = g2d.getFontMetrics(font);
		g2d.setFont(font);

		// The bar sits where the layout puts it within the colorbar's area (this piece); the
		// outliers, ticks, labels and caption go around it.
		PanPlotLayout layout = pmeta_.getLayout();
		Rectangle bar = (Rectangle)layout.getParam("bounds.colorbar");
		Rectangle area = (Rectangle)layout.getParam("bounds.colorbar.area");
		float x0 = bar.x - area.x;
		float barTop = bar.y - area.y;
		float barW = bar.width;
		float barH = bar.height;
		float x1 = x0 + barW;
		float barBottom = barTop + barH;
		float pad = 2f * s;
		float majorTick = 5f * s;
		float minorTick = 3f * s;

		// Color cells.
		int n = ctable.getColorCount();
		for (int i = 0; i < n; ++i) {
			float cx0 = x0 + barW * i / n;
			float cx1 = x0 + barW * (i + 1) / n;
			g2d.setColor(new Color(ctable.getRgbAt(i, reversed)));
			g2d.fill(new Rectangle2D.Float(cx0, barTop, cx1 - cx0 + 0.5f, barH));
		}

		// Outliers.
		PanColorbarOutlierSide side = PanColorbarOutlierSide.matching(pmeta_.getString("scale.outlier.side"));
		PanColorbarOutlierGap gapKind = PanColorbarOutlierGap.matching(pmeta_.getString("scale.outlier.gap"));
		float gap = (gapKind == PanColorbarOutlierGap.NONE) ? 0f : (gapKind == PanColorbarOutlierGap.WIDE) ? 6f * s : 2f * s;
		float outW = Math.min(0.9f * barH, x0 - gap - 1f);
		g2d.setStroke(new BasicStroke(Math.max(1f, s)));
		if (side == PanColorbarOutlierSide.BOTH || side == PanColorbarOutlierSide.LEFT) {
			drawOutlier(g2d, x0 - gap, barTop, barBottom, -outW, ctable.getMinOutlierRgb(reversed));
		}
		if (side == PanColorbarOutlierSide.BOTH || side == PanColorbarOutlierSide.RIGHT) {
			drawOutlier(g2d, x1 + gap, barTop, barBottom, outW, ctable.getMaxOutlierRgb(reversed));
		}
		g2d.setColor(Color.BLACK);
		g2d.draw(new Rectangle2D.Float(x0, barTop, barW, barH));

		// Ticks and labels. On log scales a tick's alternative value is its log, and the ticks
		// are placed by it.
		PanScaleMethod method = smeta_.getMethod();
		double smin = smeta_.getScaleMinimum();
		double smax = smeta_.getScaleMaximum();
		if (method == PanScaleMethod.LOG10 || method == PanScaleMethod.LOG10_ABS) {
			smin = Math.log10(smin);
			smax = Math.log10(smax);
		} else if (method == PanScaleMethod.LOG_E) {
			smin = Math.log(smin);
			smax = Math.log(smax);
		}
		float lastLabelRight = Float.NEGATIVE_INFINITY;
		float labelBase = barBottom + majorTick + pad + fm.getAscent();
		for (PanScaleTick tick : smeta_.getTicks()) {
			float x = (float)(x0 + barW * (tick.getAlternativeValue() - smin) / (smax - smin));
			if (x < x0 - 0.5f || x > x1 + 0.5f) continue;
			boolean major = tick.isMajor();
			g2d.draw(new Line2D.Float(x, barBottom, x, barBottom + (major ? majorTick : minorTick)));
			if (!major) continue;
			String label = smeta_.getFormatter().sprintf(tick.getValue());
			float lw = fm.stringWidth(label);
			float lx = x - 0.5f * lw;
			// A label that would overlap the one before it is left out.
			if (lx < lastLabelRight + 2f * s) continue;
			g2d.drawString(label, lx, labelBase);
			lastLabelRight = lx + lw;
		}

		PanScaleCaptionLocation capLoc = PanScaleCaptionLocation.matching(pmeta_.getString("scale.caption.location"));
		String caption = getCaption();
		if (capLoc != PanScaleCaptionLocation.NONE && !caption.isEmpty()) {
			float cy = (capLoc == PanScaleCaptionLocation.ABOVE) ? barTop - pad - fm.getDescent()
				: labelBase + fm.getDescent() + pad + fm.getAscent();
			g2d.drawString(caption, 0.5f * (area.width - fm.stringWidth(caption)), cy);
		}
		g2d.dispose();
	}
}
