package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.panoply.util.PanColorbarOutlierGap;
import gov.nasa.giss.panoply.util.PanColorbarOutlierSide;
import gov.nasa.giss.panoply.util.PanScaleCaptionLocation;
import gov.nasa.giss.panoply.util.PanScaleMethod;
import gov.nasa.giss.text.PrintfFormat;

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
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The horizontal colorbar of a color-scaled plot: the cells of the plot's color table from the
 * scale minimum at the left to the maximum at the right, the outlier colors as triangles at the
 * ends, the scale's ticks with the major ones labelled, and the data units as a caption above or
 * below. Everything is sized from the piece's bounds and the plot's size factor.
 */
public class PanScaleColorbar extends PanPlotPiece
{
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final PanScaleMeta smeta_;

	public PanScaleColorbar(PanPlotMeta pmeta, PanScaleMeta smeta)
	{
		super(pmeta);
		smeta_ = smeta;
		setOpaque(false);
		setBackground(Color.WHITE);
	}

	/**
	 * The bar's place within this piece: the layout's colorbar bounds relative to the colorbar
	 * area this piece covers, or null when the layout has no colorbar.
	 */
	private Rectangle barBounds()
	{
		PanPlotLayout layout = pmeta_.getLayout();
		Rectangle bar = (layout == null) ? null : (Rectangle)layout.getParam("bounds.colorbar");
		Rectangle area = (layout == null) ? null : (Rectangle)layout.getParam("bounds.colorbar.area");
		if (bar == null || area == null || bar.width <= 0 || bar.height <= 0) return null;
		return new Rectangle(bar.x - area.x, bar.y - area.y, bar.width, bar.height);
	}

	/**
	 * The caption: the units of the scale (the data's units unless set otherwise), preceded by
	 * the power of ten the values are divided by.
	 */
	public String getCaption()
	{
		String units = pmeta_.containsKey("scale.units") && pmeta_.get("scale.units") != null
			? pmeta_.getString("scale.units") : smeta_.data_.getUnits();
		if (units == null) units = "";
		int exp = smeta_.data_.getScalingExponent();
		if (exp != 0) {
			return ("10^" + exp + " " + units).trim();
		}
		return units;
	}

	private float scaling()
	{
		return (pmeta_.containsKey("size.factor") ? pmeta_.getInt("size.factor") : 100) * 0.01f;
	}

	private String optString(String key, String dflt)
	{
		if (!pmeta_.containsKey(key) || pmeta_.get(key) == null) return dflt;
		return pmeta_.getString(key);
	}

	/** Font of the tick labels and the caption. */
	Font getLabelFont()
	{
		float size = pmeta_.containsKey("scale.label.size") ? pmeta_.getFloat("scale.label.size")
			: pmeta_.containsKey("footnote.size") ? pmeta_.getFloat("footnote.size") : 10f;
		return new Font(PanPlotLabel.FONT_FAMILY, Font.PLAIN, 1).deriveFont(size * scaling());
	}

	@Override
	protected void paintPiece(Graphics2D g2d)
	{
		int w = getWidth();
		int h = getHeight();
		if (w <= 4 || h <= 4) return;

		AbstractColorTable ctable = (AbstractColorTable)pmeta_.get("scale.colorbar");
		if (ctable == null || ctable.getColorCount() == 0) {
			LOGGER.debug("No color table to draw the colorbar with.");
			return;
		}
		boolean reversed = pmeta_.getBoolean("scale.reverse");
		float s = scaling();

		g2d = (Graphics2D)g2d.create();
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Font font = getLabelFont();
		FontMetrics fm = g2d.getFontMetrics(font);
		g2d.setFont(font);

		PanScaleCaptionLocation capLoc = PanScaleCaptionLocation.matching(optString("scale.caption.location", "BELOW"));
		if (capLoc == null) capLoc = PanScaleCaptionLocation.BELOW;
		String caption = getCaption();
		boolean hasCaption = capLoc != PanScaleCaptionLocation.NONE && !caption.isEmpty();

		PanColorbarOutlierSide side = PanColorbarOutlierSide.matching(optString("scale.outlier.side", "BOTH"));
		PanColorbarOutlierGap gapKind = PanColorbarOutlierGap.matching(optString("scale.outlier.gap", "THIN"));
		if (gapKind == null) gapKind = PanColorbarOutlierGap.THIN;
		boolean leftOutlier = side == PanColorbarOutlierSide.BOTH || side == PanColorbarOutlierSide.LEFT;
		boolean rightOutlier = side == PanColorbarOutlierSide.BOTH || side == PanColorbarOutlierSide.RIGHT;

		// The bar sits where the layout puts it within the colorbar's area; the outliers, ticks,
		// labels and caption go around it.
		float pad = 2f * s;
		float majorTick = 5f * s;
		float minorTick = 3f * s;
		Rectangle bar = barBounds();
		if (bar == null) {
			g2d.dispose();
			return;
		}
		float x0 = bar.x;
		float x1 = bar.x + bar.width;
		float barTop = bar.y;
		float barH = bar.height;
		float barBottom = barTop + barH;
		float barW = x1 - x0;

		PrintfFormat fmt = smeta_.getFormatter();
		PanScaleTick[] ticks = smeta_.getTicks();
		float outW = Math.min(barH * 0.9f, Math.max(0f, x0 - 2f * s));
		float gap;
		switch (gapKind) {
			case NONE:
				gap = 0f;
				break;
			case WIDE:
				gap = 6f * s;
				break;
			default:
				gap = 2f * s;
				break;
		}
		outW = Math.max(0f, Math.min(outW, x0 - gap - 1f));

		// Color cells.
		int n = ctable.getColorCount();
		for (int i = 0; i < n; ++i) {
			float cx0 = x0 + barW * i / n;
			float cx1 = x0 + barW * (i + 1) / n;
			g2d.setColor(new Color(ctable.getRgbAt(i, reversed)));
			g2d.fill(new Rectangle2D.Float(cx0, barTop, cx1 - cx0 + 0.5f, barH));
		}

		// Outliers.
		g2d.setStroke(new BasicStroke(Math.max(1f, s)));
		float midY = barTop + 0.5f * barH;
		if (leftOutlier) {
			Polygon p = new Polygon();
			p.addPoint(Math.round(x0 - gap), Math.round(barTop));
			p.addPoint(Math.round(x0 - gap), Math.round(barBottom));
			p.addPoint(Math.round(x0 - gap - outW), Math.round(midY));
			g2d.setColor(new Color(ctable.getMinOutlierRgb(reversed)));
			g2d.fill(p);
			g2d.setColor(Color.BLACK);
			g2d.draw(p);
		}
		if (rightOutlier) {
			Polygon p = new Polygon();
			p.addPoint(Math.round(x1 + gap), Math.round(barTop));
			p.addPoint(Math.round(x1 + gap), Math.round(barBottom));
			p.addPoint(Math.round(x1 + gap + outW), Math.round(midY));
			g2d.setColor(new Color(ctable.getMaxOutlierRgb(reversed)));
			g2d.fill(p);
			g2d.setColor(Color.BLACK);
			g2d.draw(p);
		}
		g2d.setColor(Color.BLACK);
		g2d.draw(new Rectangle2D.Float(x0, barTop, barW, barH));

		// Ticks and labels. Log scales place ticks by the log of the value.
		PanScaleMethod method = smeta_.getMethod();
		boolean log = method == PanScaleMethod.LOG10 || method == PanScaleMethod.LOG10_ABS
			|| method == PanScaleMethod.LOG_E;
		double smin = smeta_.getScaleMinimum();
		double smax = smeta_.getScaleMaximum();
		if (log) {
			smin = (method == PanScaleMethod.LOG_E) ? Math.log(smin) : Math.log10(smin);
			smax = (method == PanScaleMethod.LOG_E) ? Math.log(smax) : Math.log10(smax);
		}
		double span = smax - smin;
		float lastLabelRight = Float.NEGATIVE_INFINITY;
		float labelBase = barBottom + majorTick + pad + fm.getAscent();
		for (PanScaleTick tick : ticks) {
			double pos = log ? tick.getAlternativeValue() : tick.getValue();
			if (span == 0 || Double.isNaN(pos)) continue;
			float x = (float)(x0 + barW * (pos - smin) / span);
			if (x < x0 - 0.5f || x > x1 + 0.5f) continue;
			boolean major = tick.isMajor();
			g2d.draw(new Line2D.Float(x, barBottom, x, barBottom + (major ? majorTick : minorTick)));
			if (!major) continue;
			String label = fmt.sprintf(tick.getValue());
			float lw = fm.stringWidth(label);
			float lx = x - 0.5f * lw;
			// A label that would overlap the one before it is left out.
			if (lx < lastLabelRight + 2f * s) continue;
			g2d.drawString(label, lx, labelBase);
			lastLabelRight = lx + lw;
		}

		if (hasCaption) {
			float cw = fm.stringWidth(caption);
			float cx = 0.5f * (w - cw);
			float cy = (capLoc == PanScaleCaptionLocation.ABOVE) ? barTop - pad - fm.getDescent()
				: labelBase + fm.getDescent() + pad + fm.getAscent();
			g2d.drawString(caption, cx, cy);
		}
		g2d.dispose();
	}
}
