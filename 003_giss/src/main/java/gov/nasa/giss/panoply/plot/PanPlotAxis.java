package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.panoply.util.PanScaleMethod;
import gov.nasa.giss.panoply.util.PanStrokeStyle;
import gov.nasa.giss.text.PrintfFormat;
import gov.nasa.giss.time.TimeFormatter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One axis of a line or 2D plot: the range of values it spans from its start (left or bottom) to
 * its end (right or top), how values are spaced along it (linearly, by their log10, or by the
 * index of the cell that holds them), and how its tick labels are written (numbers, or dates
 * through a time formatter). It maps values to a position 0..1 along the axis and draws its ticks,
 * labels and title along one side of a plot box. The static methods hold what the plots share:
 * the layout, the fonts and strokes of the plot's settings, the drawing of the axes and of a
 * plot's line, and the description of a value.
 */
final class PanPlotAxis
{
	/** How values are spaced along the axis. */
	enum Spacing {LINEAR, LOG10, INDEX}

	private final double start_;
	private final double end_;
	private final Spacing spacing_;
	/** Cell edges, for INDEX spacing: value edges[i]..edges[i+1] is position i..i+1. */
	private final double[] edges_;
	private final TimeFormatter timeFormatter_;
	private final String title_;
	/** Distance between labelled values; 0 to choose round values by the room. */
	private double tickStep_ = 0;
	/** The values of the cells, at which time and index axes are labelled. */
	private final double[] labelValues_;

	private PanPlotAxis(double start, double end, Spacing spacing, double[] edges, double[] values, TimeFormatter tf,
		String title)
	{
		spacing_ = (spacing == Spacing.LOG10 && (start <= 0 || end <= 0)) ? Spacing.LINEAR : spacing;
		start_ = start;
		end_ = (start == end) ? end + 1 : end;
		edges_ = edges;
		labelValues_ = values;
		timeFormatter_ = tf;
		title_ = title;
	}

	/**
	 * An axis from start to end, or over the part of it that the plot's settings prefix + ".min"
	 * and prefix + ".max" zoom to (NaN for that end), kept in the direction the axis runs. Its
	 * title is the name, with the units in brackets unless the axis shows time.
	 *
	 * @param edges the cell edges along the axis (for INDEX spacing), or null
	 * @param values the cells' values, at which a time or index axis is labelled, or null
	 * @param tf formatter of time values, or null for a numeric axis
	 */
	static PanPlotAxis zoomed(PanPlotMeta pmeta, String prefix, double start, double end, Spacing spacing,
		double[] edges, double[] values, TimeFormatter tf, String name, String units)
	{
		double zmin = pmeta.getDouble(prefix + ".min");
		double zmax = pmeta.getDouble(prefix + ".max");
		boolean down = start > end;
		if (!Double.isNaN(zmin)) {
			if (down) end = zmin; else start = zmin;
		}
		if (!Double.isNaN(zmax)) {
			if (down) start = zmax; else end = zmax;
		}
		String title = name;
		if (tf == null && units != null && !units.isEmpty()) title += " (" + units + ")";
		return new PanPlotAxis(start, end, spacing, edges, values, tf, title);
	}

	/**
	 * The axis of the plotted values: the scale's range, spaced by log10 on a LOG10 scale, or the
	 * zoomed part of it.
	 */
	static PanPlotAxis valueAxis(PanPlotMeta pmeta, String prefix, String title)
	{
		PanScaleMeta smeta = pmeta.getScaleMeta();
		Spacing spacing = (smeta.getMethod() == PanScaleMethod.LOG10) ? Spacing.LOG10 : Spacing.LINEAR;
		return zoomed(pmeta, prefix, smeta.getScaleMinimum(), smeta.getScaleMaximum(), spacing, null, null, null, title, null);
	}

	/**
	 * Labels the axis at multiples of a step, when it spans more than two steps, instead of at
	 * round values chosen by the room.
	 */
	void setTickStep(double step)
	{
		tickStep_ = step;
	}

	/** Position of a value in the axis's own space: the value, its log10 or its fractional index. */
	private double toSpace(double v)
	{
		switch (spacing_) {
			case LOG10:
				return (v > 0) ? Math.log10(v) : Double.NaN;
			case INDEX:
				return fractionalIndex(v);
			default:
				return v;
		}
	}

	private double fromSpace(double s)
	{
		switch (spacing_) {
			case LOG10:
				return Math.pow(10.0, s);
			case INDEX: {
				int n = edges_.length - 1;
				int i = (int)Math.floor(s);
				i = Math.max(0, Math.min(n - 1, i));
				return edges_[i] + (s - i) * (edges_[i + 1] - edges_[i]);
			}
			default:
				return s;
		}
	}

	private double fractionalIndex(double v)
	{
		int n = edges_.length - 1;
		for (int i = 0; i < n; ++i) {
			double a = edges_[i];
			double b = edges_[i + 1];
			if ((v >= Math.min(a, b) && v <= Math.max(a, b)) && a != b) {
				return i + (v - a) / (b - a);
			}
		}
		// Outside the cells: extend from the nearer end.
		boolean up = edges_[n] >= edges_[0];
		if ((v < edges_[0]) == up) {
			return (v - edges_[0]) / (edges_[1] - edges_[0]);
		}
		return n + (v - edges_[n]) / (edges_[n] - edges_[n - 1]);
	}

	/** Fraction 0..1 of the way from the start of the axis to its end; outside for values beyond. */
	double fraction(double v)
	{
		double s0 = toSpace(start_);
		double s1 = toSpace(end_);
		return (toSpace(v) - s0) / (s1 - s0);
	}

	/** The value at a fraction of the way from the start to the end. */
	double valueAt(double fraction)
	{
		double s0 = toSpace(start_);
		double s1 = toSpace(end_);
		return fromSpace(s0 + fraction * (s1 - s0));
	}

	/** Formats a value for a tick label or a description. */
	String format(double v)
	{
		if (timeFormatter_ != null) {
			return timeFormatter_.format(v);
		}
		return formatNumber(v);
	}

	private static String formatNumber(double v)
	{
		if (v == 0) return "0";
		double a = Math.abs(v);
		if (a >= 1e6 || a < 1e-3) return PrintfFormat.PFORMAT_3G.sprintf(v);
		String s = PrintfFormat.PFORMAT_4G.sprintf(v);
		// %G keeps trailing zeros; drop them and a trailing point.
		if (s.indexOf('.') >= 0 && s.indexOf('E') < 0) {
			s = s.replaceAll("0+$", "");
			if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** Values at which the axis is labelled, about maxCount of them at most. */
	private double[] getTickValues(int maxCount)
	{
		double lo = Math.min(start_, end_);
		double hi = Math.max(start_, end_);
		List<Double> list = new ArrayList<>();
		if ((timeFormatter_ != null || spacing_ == Spacing.INDEX) && labelValues_ != null) {
			// Time and index axes are labelled at the cells' values, thinned to fit.
			List<Double> inside = new ArrayList<>();
			for (double c : labelValues_) {
				if (c >= lo && c <= hi) inside.add(c);
			}
			int step = Math.max(1, (int)Math.ceil(inside.size() / (double)maxCount));
			for (int i = 0; i < inside.size(); i += step) list.add(inside.get(i));
		} else if (tickStep_ > 0 && spacing_ == Spacing.LINEAR && hi - lo > 2 * tickStep_) {
			double first = Math.ceil(lo / tickStep_ - 1e-9) * tickStep_;
			for (int k = 0; first + k * tickStep_ <= hi + 1e-9 * tickStep_; ++k) {
				double v = first + k * tickStep_;
				list.add(Math.abs(v) < 1e-9 * tickStep_ ? 0.0 : v);
			}
		} else if (spacing_ == Spacing.LOG10) {
			int d0 = (int)Math.ceil(Math.log10(lo) - 1e-9);
			int d1 = (int)Math.floor(Math.log10(hi) + 1e-9);
			if (d1 - d0 >= 1) {
				int step = Math.max(1, (d1 - d0 + 1 + maxCount - 1) / maxCount);
				for (int d = d0; d <= d1; d += step) list.add(Math.pow(10.0, d));
			} else {
				for (double v : niceTicks(lo, hi, maxCount)) list.add(v);
			}
		} else {
			for (double v : niceTicks(lo, hi, maxCount)) list.add(v);
		}
		double[] out = new double[list.size()];
		for (int i = 0; i < out.length; ++i) out[i] = list.get(i);
		return out;
	}

	/** The values in the order they lie from the start of the axis to its end. */
	private double[] inAxisOrder(double[] values)
	{
		double[] v = values.clone();
		Arrays.sort(v);
		if (v.length > 1 && fraction(v[1]) < fraction(v[0])) {
			for (int i = 0; i < v.length / 2; ++i) {
				double t = v[i];
				v[i] = v[v.length - 1 - i];
				v[v.length - 1 - i] = t;
			}
		}
		return v;
	}

	/** Round values (1, 2 or 5 times a power of ten apart) between lo and hi. */
	private static double[] niceTicks(double lo, double hi, int maxCount)
	{
		double raw = (hi - lo) / maxCount;
		double p = Math.pow(10.0, Math.floor(Math.log10(raw)));
		double step;
		if (raw <= p) step = p;
		else if (raw <= 2 * p) step = 2 * p;
		else if (raw <= 5 * p) step = 5 * p;
		else step = 10 * p;
		double first = Math.ceil(lo / step - 1e-9) * step;
		List<Double> list = new ArrayList<>();
		for (int k = 0; first + k * step <= hi + step * 1e-9; ++k) {
			double v = first + k * step;
			list.add(Math.abs(v) < step * 1e-9 ? 0.0 : v);
		}
		double[] out = new double[list.size()];
		for (int i = 0; i < out.length; ++i) out[i] = list.get(i);
		return out;
	}

	/**
	 * Draws the ticks and labels along the bottom of the box, and the title under them.
	 */
	private void drawBottom(Graphics2D g2d, Rectangle2D box, Font tickFont, Font titleFont, float scaling)
	{
		FontMetrics fm = g2d.getFontMetrics(tickFont);
		float tick = 5f * scaling;
		float pad = 3f * scaling;
		int maxCount = Math.max(2, (int)(box.getWidth() / (fm.stringWidth(format(start_)) + 20f * scaling)));
		double[] ticks = inAxisOrder(getTickValues(Math.min(10, maxCount)));
		g2d.setFont(tickFont);
		float lastRight = Float.NEGATIVE_INFINITY;
		float base = (float)box.getMaxY() + tick + pad + fm.getAscent();
		for (double v : ticks) {
			double f = fraction(v);
			if (!(f >= -1e-9 && f <= 1 + 1e-9)) continue;
			float x = (float)(box.getX() + f * box.getWidth());
			g2d.draw(new Line2D.Float(x, (float)box.getMaxY(), x, (float)box.getMaxY() + tick));
			String label = format(v);
			float lw = fm.stringWidth(label);
			float lx = x - 0.5f * lw;
			if (lx < lastRight + 4f * scaling) continue;
			g2d.drawString(label, lx, base);
			lastRight = lx + lw;
		}
		if (title_ != null && !title_.isEmpty()) {
			float below = tick + pad + fm.getAscent() + fm.getDescent();
			FontMetrics tfm = g2d.getFontMetrics(titleFont);
			g2d.setFont(titleFont);
			float tw = tfm.stringWidth(title_);
			g2d.drawString(title_, (float)(box.getCenterX() - 0.5 * tw), (float)box.getMaxY() + below + pad + tfm.getAscent());
		}
	}

	/**
	 * Draws the ticks and labels along the left of the box, and the title, turned, left of them.
	 * Labels too wide for the room left of the box are broken at their first space (a date from
	 * its time of day) and, if still too wide, drawn smaller.
	 */
	private void drawLeft(Graphics2D g2d, Rectangle2D box, Font tickFont, Font titleFont, float scaling)
	{
		float tick = 5f * scaling;
		float pad = 3f * scaling;
		boolean hasTitle = title_ != null && !title_.isEmpty();
		FontMetrics tfm = g2d.getFontMetrics(titleFont);
		float room = (float)box.getX() - tick - 2 * pad - (hasTitle ? tfm.getHeight() + pad : 0f);

		FontMetrics fm = g2d.getFontMetrics(tickFont);
		int maxCount = Math.max(2, (int)(box.getHeight() / (2.5f * fm.getHeight())));
		double[] ticks = inAxisOrder(getTickValues(Math.min(10, maxCount)));
		String[][] labels = new String[ticks.length][];
		float widest = 0f;
		for (int i = 0; i < ticks.length; ++i) {
			labels[i] = new String[] {format(ticks[i])};
			widest = Math.max(widest, fm.stringWidth(labels[i][0]));
		}
		if (widest > room) {
			float w2 = 0f;
			for (int i = 0; i < ticks.length; ++i) {
				String l = labels[i][0];
				int sp = l.indexOf(' ');
				if (sp > 0) labels[i] = new String[] {l.substring(0, sp), l.substring(sp + 1).trim()};
				for (String part : labels[i]) w2 = Math.max(w2, fm.stringWidth(part));
			}
			widest = w2;
		}
		Font font = tickFont;
		if (widest > room && room > 0) {
			font = tickFont.deriveFont(tickFont.getSize2D() * room / widest);
			fm = g2d.getFontMetrics(font);
			widest = room;
		}
		g2d.setFont(font);
		float lastTop = Float.POSITIVE_INFINITY;
		for (int i = 0; i < ticks.length; ++i) {
			double f = fraction(ticks[i]);
			if (!(f >= -1e-9 && f <= 1 + 1e-9)) continue;
			float y = (float)(box.getMaxY() - f * box.getHeight());
			g2d.draw(new Line2D.Float((float)box.getX() - tick, y, (float)box.getX(), y));
			int lines = labels[i].length;
			float blockH = lines * fm.getHeight();
			float top = y - 0.5f * blockH;
			if (top + blockH > lastTop - 2f * scaling) continue;
			for (int k = 0; k < lines; ++k) {
				String part = labels[i][k];
				g2d.drawString(part, (float)box.getX() - tick - pad - fm.stringWidth(part),
					top + k * fm.getHeight() + fm.getAscent());
			}
			lastTop = top;
		}
		if (hasTitle) {
			float tw = tfm.stringWidth(title_);
			float x = (float)box.getX() - tick - pad - widest - pad - tfm.getDescent();
			AffineTransform old = g2d.getTransform();
			g2d.setFont(titleFont);
			g2d.translate(x, box.getCenterY() + 0.5 * tw);
			g2d.rotate(-0.5 * Math.PI);
			g2d.drawString(title_, 0f, 0f);
			g2d.setTransform(old);
		}
	}

	/**
	 * Gives a plot the size, and its colorbar (if any) the place, that the plot's layout has for
	 * them, and returns the layout's data area.
	 */
	static Rectangle applyLayout(PanPlot plot, PanScaleColorbar colorbar)
	{
		PanPlotLayout layout = plot.getMeta().getLayout();
		Dimension d = (Dimension)layout.getParam("size.pixels");
		if (d.width != plot.getWidth() || d.height != plot.getHeight()) {
			plot.setSize(d.width, d.height);
		}
		if (colorbar != null) {
			colorbar.setBounds((Rectangle)layout.getParam("bounds.colorbar.area"));
		}
		return new Rectangle((Rectangle)layout.getParam("bounds.plot"));
	}

	/** Scaling of fonts and lines: the plot's size factor as a fraction. */
	static float scaling(PanPlotMeta pmeta)
	{
		return 0.01f * pmeta.getInt("size.factor");
	}

	/** Font of tick labels and captions. */
	static Font tickFont(PanPlotMeta pmeta)
	{
		return new Font(PanPlotLabel.FONT_FAMILY, Font.PLAIN, 1).deriveFont(pmeta.getFloat("scale.label.size") * scaling(pmeta));
	}

	/**
	 * A stroke of a weight setting (percent of a standard line, of the given width in pixels) in
	 * the dash style setting (solid for a null key), scaled by the size factor.
	 */
	static BasicStroke stroke(PanPlotMeta pmeta, String weightKey, String styleKey, float standard)
	{
		float s = scaling(pmeta);
		float[] dash = (styleKey == null) ? null : PanStrokeStyle.matching(pmeta.getString(styleKey)).getDashPattern();
		if (dash != null) {
			for (int i = 0; i < dash.length; ++i) dash[i] *= s;
		}
		return GraphicUtils.buttMiterStroke(Math.round(pmeta.getInt(weightKey) * standard * s), dash);
	}

	/** The axis values at a point of the plot box; null outside the box. */
	static Point2D.Double valuesAt(Rectangle box, PanPlotAxis xa, PanPlotAxis ya, double x, double y)
	{
		if (!box.contains(x, y)) return null;
		return new Point2D.Double(xa.valueAt((x - box.x) / box.width), ya.valueAt((box.getMaxY() - y) / box.height));
	}

	/** Draws the box's outline and the axes along its bottom (xa) and left (ya). */
	static void drawAxes(Graphics2D g2d, PanPlotMeta pmeta, Rectangle2D box, PanPlotAxis xa, PanPlotAxis ya)
	{
		float s = scaling(pmeta);
		Font tickFont = tickFont(pmeta);
		Font titleFont = tickFont.deriveFont(1.1f * tickFont.getSize2D());
		g2d.setColor(Color.BLACK);
		g2d.setStroke(new BasicStroke(Math.max(1f, s)));
		g2d.draw(box);
		xa.drawBottom(g2d, box, tickFont, titleFont, s);
		ya.drawLeft(g2d, box, tickFont, titleFont, s);
	}

	/**
	 * Draws a plot's line through the points (x[i], y[i]) within the box, in the line settings'
	 * colour and stroke (a standard line 1.5 pixels wide). A point with a missing value breaks
	 * the line; a point alone between breaks is drawn as a dot.
	 */
	static void drawLine(Graphics2D g2d, PanPlotMeta pmeta, Rectangle2D box, PanPlotAxis xa, PanPlotAxis ya,
		double[] x, double[] y)
	{
		Graphics2D g = (Graphics2D)g2d.create();
		g.clip(box);
		g.setColor(pmeta.getColor("line.color"));
		g.setStroke(stroke(pmeta, "line.weight", "line.style", 1.5f));
		double r = 2 * scaling(pmeta);
		int n = x.length;
		Path2D.Double path = new Path2D.Double();
		boolean penDown = false;
		for (int i = 0; i < n; ++i) {
			if (Double.isNaN(x[i]) || Double.isNaN(y[i])) {
				penDown = false;
				continue;
			}
			double px = box.getX() + xa.fraction(x[i]) * box.getWidth();
			double py = box.getMaxY() - ya.fraction(y[i]) * box.getHeight();
			if (penDown) {
				path.lineTo(px, py);
			} else {
				path.moveTo(px, py);
				penDown = true;
				if (i == n - 1 || Double.isNaN(x[i + 1]) || Double.isNaN(y[i + 1])) {
					g.fill(new Ellipse2D.Double(px - r, py - r, 2 * r, 2 * r));
				}
			}
		}
		g.draw(path);
		g.dispose();
	}

	/** A value as the plots describe it: in the scale's format, with the scale's units. */
	static String describeValue(PanPlotMeta pmeta, double v)
	{
		if (Double.isNaN(v)) return "NaN";
		String units = pmeta.getString("scale.units");
		String s = pmeta.getScaleMeta().getFormatter().sprintf(v);
		return units.isEmpty() ? s : s + " " + units;
	}
}
