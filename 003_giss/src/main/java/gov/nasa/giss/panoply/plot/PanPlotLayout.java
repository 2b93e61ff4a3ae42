package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.panoply.util.PanPlotType;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * Where the parts of a plot go, in pixels within the plot, for the plot's current settings. All
 * sizes grow with the size factor (size.factor, a percentage). Parameters:
 * <ul>
 * <li>"size.pixels" (Dimension): the whole plot.
 * <li>"bounds.title", "bounds.subtitle" (Rectangle): the title lines.
 * <li>"bounds.plot" (Rectangle): the data area: the map, or the area inside the axes.
 * <li>"bounds.colorbar" (Rectangle): the colour bar itself, without outlier boxes, tick labels or
 * caption; "bounds.colorbar.area" (Rectangle) takes them in. Both are empty (0 by 0) for plots
 * drawn as lines.
 * <li>"bounds.note.left", "bounds.note.center", "bounds.note.right" (Rectangle): the footnotes.
 * </ul>
 * A map's data area is 2:1 at 100% width and height (size.width.pct, size.height.pct); the other
 * kinds leave room at the left and bottom for axis ticks and labels.
 */
public class PanPlotLayout
{
	/** Data area of a map at size factor 100, 100% width and height. */
	private static final int MAP_WIDTH = 500;
	private static final int MAP_HEIGHT = 250;
	/** Data area of the other kinds at size factor 100. */
	private static final int GRID_WIDTH = 440;
	private static final int GRID_HEIGHT = 300;

	private final Map<String, Object> params_ = new HashMap<>();

	/**
	 * @param type the kind of plot
	 * @param sizeFactor size factor, percent
	 * @param widthPct width of a map's data area, percent
	 * @param heightPct height of a map's data area, percent
	 * @param titleSize title font size at factor 100
	 * @param subtitleSize subtitle font size at factor 100
	 * @param footnoteSize footnote font size at factor 100
	 * @param titles whether the title lines take room
	 * @param footnotes whether the footnotes take room
	 */
	public PanPlotLayout(PanPlotType type, int sizeFactor, int widthPct, int heightPct,
		float titleSize, float subtitleSize, float footnoteSize, boolean titles, boolean footnotes)
	{
		float s = 0.01f * sizeFactor;
		int pad = r(8 * s);
		boolean map = type.isLonLatMap();
		boolean colorbar = type.isColorScaled();

		int pw = map ? r(MAP_WIDTH * s * widthPct * 0.01f) : r(GRID_WIDTH * s);
		int ph = map ? r(MAP_HEIGHT * s * heightPct * 0.01f) : r(GRID_HEIGHT * s);
		// Time labels along y (X_TIME) need a wider left margin than numbers.
		int left = map ? r(32 * s) : r((type.isXTime() ? 140 : 80) * s);
		int right = map ? r(32 * s) : r(24 * s);
		int width = Math.max(left + pw + right, r(420 * s));
		int px = map ? (width - pw) / 2 : left;

		int titleH = titles ? r(titleSize * 1.5f * s) : 0;
		int subtitleH = titles ? r(subtitleSize * 1.5f * s) : 0;
		params_.put("bounds.title", new Rectangle(0, pad, width, titleH));
		params_.put("bounds.subtitle", new Rectangle(0, pad + titleH, width, subtitleH));

		int py = pad + titleH + subtitleH + r(map ? 16 * s : 12 * s);
		params_.put("bounds.plot", new Rectangle(px, py, pw, ph));
		int y = py + ph + (map ? r(24 * s) : r(52 * s));

		if (colorbar) {
			int cbw = Math.min(pw, r(400 * s));
			int cbh = r(16 * s);
			int cbx = (width - cbw) / 2;
			int areaTop = y;
			int cby = areaTop + r(14 * s);
			params_.put("bounds.colorbar", new Rectangle(cbx, cby, cbw, cbh));
			int areaH = cbh + r(54 * s);
			params_.put("bounds.colorbar.area", new Rectangle(cbx - r(24 * s), areaTop, cbw + r(48 * s), areaH));
			y = areaTop + areaH;
		} else {
			params_.put("bounds.colorbar", new Rectangle(0, 0, 0, 0));
			params_.put("bounds.colorbar.area", new Rectangle(0, 0, 0, 0));
		}

		int noteH = footnotes ? r(footnoteSize * 1.6f * s) : 0;
		int third = (width - 2 * pad) / 10;
		params_.put("bounds.note.left", new Rectangle(pad, y, 3 * third, noteH));
		params_.put("bounds.note.center", new Rectangle(pad + 3 * third, y, 4 * third, noteH));
		params_.put("bounds.note.right", new Rectangle(pad + 7 * third, y, 3 * third, noteH));
		y += noteH + pad;

		params_.put("size.pixels", new Dimension(width, y));
	}

	private static int r(float f)
	{
		return Math.round(f);
	}

	/** Returns a parameter (see the class comment), or null for an unknown name. */
	public Object getParam(String name)
	{
		return params_.get(name);
	}
}
