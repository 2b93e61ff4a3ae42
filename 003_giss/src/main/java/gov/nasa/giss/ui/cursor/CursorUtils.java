package gov.nasa.giss.ui.cursor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

/**
 * Static methods that set the cursor of a component: the predefined wait, default and crosshair
 * cursors, and drawn cursors for zoom in, zoom out, no zoom and help.
 */
public final class CursorUtils
{
	private enum Glyph { ZOOM_IN, ZOOM_OUT, NO_ZOOM, HELP };

	private static final Map<Glyph, Cursor> CURSORS = new EnumMap<>(Glyph.class);


	private CursorUtils()
	{
	}

	public static void setWaitCursor(Component c)
	{
		c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public static void setDefaultCursor(Component c)
	{
		c.setCursor(Cursor.getDefaultCursor());
	}

	public static void setCrosshairCursor(Component c)
	{
		c.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	}

	public static void setZoomInCursor(Component c)
	{
		c.setCursor(CURSORS.computeIfAbsent(Glyph.ZOOM_IN, CursorUtils::makeCursor));
	}

	public static void setZoomOutCursor(Component c)
	{
		c.setCursor(CURSORS.computeIfAbsent(Glyph.ZOOM_OUT, CursorUtils::makeCursor));
	}

	public static void setNoZoomCursor(Component c)
	{
		c.setCursor(CURSORS.computeIfAbsent(Glyph.NO_ZOOM, CursorUtils::makeCursor));
	}

	public static void setHelpCursor(Component c)
	{
		c.setCursor(CURSORS.computeIfAbsent(Glyph.HELP, CursorUtils::makeCursor));
	}

	/**
	 * Draws the glyph into an image of the toolkit's best cursor size. Where the toolkit can't make
	 * custom cursors, the crosshair stands in.
	 */
	private static Cursor makeCursor(Glyph glyph)
	{
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension dd = tk.getBestCursorSize(32, 32);
		if (dd.width < 16 || dd.height < 16)
		{
			return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		}
		BufferedImage img = new BufferedImage(dd.width, dd.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = img.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Glyphs are drawn on a 32-pixel grid and scaled to the cursor size.
		g2d.scale(dd.width / 32.0, dd.height / 32.0);
		Point hotspot = (glyph == Glyph.HELP) ? drawHelp(g2d) : drawMagnifier(g2d, glyph);
		g2d.dispose();
		hotspot.x = hotspot.x * dd.width / 32;
		hotspot.y = hotspot.y * dd.height / 32;
		return tk.createCustomCursor(img, hotspot, glyph.name());
	}

	/** A magnifying glass whose lens centre is the hotspot, with +, - or a bar across. */
	private static Point drawMagnifier(Graphics2D g2d, Glyph glyph)
	{
		int cx = 12, cy = 12, r = 8;
		g2d.setColor(Color.WHITE);
		g2d.fillOval(cx - r, cy - r, 2 * r, 2 * r);
		// handle, drawn wide in white and narrower in black so it shows on any background
		g2d.setStroke(new BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.drawLine(cx + 6, cy + 6, 27, 27);
		g2d.setColor(Color.BLACK);
		g2d.setStroke(new BasicStroke(3.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.drawLine(cx + 6, cy + 6, 26, 26);
		g2d.setStroke(new BasicStroke(2f));
		g2d.drawOval(cx - r, cy - r, 2 * r, 2 * r);
		g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
		switch (glyph)
		{
		case ZOOM_IN:
			g2d.drawLine(cx - 4, cy, cx + 4, cy);
			g2d.drawLine(cx, cy - 4, cx, cy + 4);
			break;
		case ZOOM_OUT:
			g2d.drawLine(cx - 4, cy, cx + 4, cy);
			break;
		default:
			g2d.setColor(Color.RED);
			g2d.drawLine(cx - 6, cy + 6, cx + 6, cy - 6);
			break;
		}
		return new Point(cx, cy);
	}

	/** An arrow with a question mark beside it; the arrow tip is the hotspot. */
	private static Point drawHelp(Graphics2D g2d)
	{
		int[] xs = { 1, 1, 5, 8, 10, 7, 12 };
		int[] ys = { 1, 17, 13, 19, 18, 12, 12 };
		g2d.setColor(Color.BLACK);
		g2d.fillPolygon(xs, ys, xs.length);
		g2d.setColor(Color.WHITE);
		g2d.setStroke(new BasicStroke(1f));
		g2d.drawPolygon(xs, ys, xs.length);
		g2d.setFont(new Font("SansSerif", Font.BOLD, 14));
		g2d.setColor(Color.WHITE);
		g2d.drawString("?", 15, 18);
		g2d.setColor(Color.BLACK);
		g2d.drawString("?", 14, 17);
		return new Point(1, 1);
	}
}
