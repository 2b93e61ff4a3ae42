package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.map.overlay.OutlineOverlay;
import gov.nasa.giss.map.proj.AbstractProjection;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.panoply.data.PanDataLonLatTrajectory;
import gov.nasa.giss.panoply.overlay.PanMaskOverlay;
import gov.nasa.giss.panoply.util.PanStrokeStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * The map of a lon-lat variable's current slice: the data coloured through the color table onto
 * an equirectangular image, shown through the plot's projection, with the overlays (an outline
 * such as the coastline, or a mask), the graticule and the map's border on top. Missing values
 * take the missing-value colour. A trajectory is drawn as its track: a line through its points,
 * each point marked in the colour of its value.
 */
public class PanLonLatMapPlot extends PanLonLatPlot
{
	private static final long serialVersionUID = 1L;

	/** Size of the equirectangular source image: longitudes across, half as many rows. */
	private static final int MIN_SOURCE_WIDTH = 1440;
	private static final int MAX_SOURCE_WIDTH = 4096;

	private BufferedImage sourceImage_;

	public PanLonLatMapPlot(PanPlotMeta pmeta)
	{
		super(pmeta);
	}

	@Override
	public boolean isMap()
	{
		return true;
	}

	private AbstractProjection projection()
	{
		return pmeta_.getProjectionMeta().getProjection();
	}

	@Override
	public PointLL transformXY2LL(int x, int y)
	{
		if (!plotRect_.contains(x, y)) return null;
		return projection().transformXY2LL(x - plotRect_.x + 0.5, y - plotRect_.y + 0.5);
	}

	/** Grid coordinates of a map are its longitude and latitude; null off the map. */
	@Override
	public Point2D.Double transformXY2GridCoords(double x, double y)
	{
		if (!plotRect_.contains(x, y)) return null;
		PointLL ll = projection().transformXY2LL(x - plotRect_.x, y - plotRect_.y);
		return (ll == null) ? null : new Point2D.Double(ll.getLon(), ll.getLat());
	}

	@Override
	public String describePoint(int x, int y)
	{
		PointLL ll = transformXY2LL(x, y);
		if (ll == null) return null;
		if (data_ instanceof PanDataLonLatTrajectory) {
			return describeTrajectoryPoint(x, y);
		}
		return describeLonLat(ll.getLon(), ll.getLat());
	}

	/** Describes the trajectory point nearest to a pixel, if one is within a few pixels. */
	private String describeTrajectoryPoint(int x, int y)
	{
		PanDataLonLatTrajectory td = (PanDataLonLatTrajectory)data_;
		AbstractProjection proj = projection();
		double best = 6 * scaling();
		int bt = -1;
		int bi = -1;
		for (int t = 0; t < 2; ++t) {
			int n = td.trajectoryLength(t);
			for (int i = 0; i < n; ++i) {
				PointLL p = td.lonLatAt(t, i);
				if (p == null || Double.isNaN(p.getLon()) || Double.isNaN(p.getLat())) continue;
				Point2D.Double xy = proj.transformLL2XY(p.getLon(), p.getLat());
				if (xy == null) continue;
				double d = xy.distance(x - plotRect_.x, y - plotRect_.y);
				if (d <= best) {
					best = d;
					bt = t;
					bi = i;
				}
			}
		}
		if (bt < 0) return null;
		PointLL p = td.lonLatAt(bt, bi);
		double v = td.valueAt(bt, bi);
		String s = describeLonLat(p.getLon(), p.getLat()) + "\nValue: "
			+ (Double.isNaN(v) ? "NaN" : scaleMeta_.getFormatter().sprintf(v));
		String units = pmeta_.getString("scale.units");
		if (!Double.isNaN(v) && units != null && !units.isEmpty()) s += " " + units;
		return s;
	}

	@Override
	protected void parameterChangedSelf(String pname)
	{
		super.parameterChangedSelf(pname);
		// The colours of the cells depend on the scale settings.
		if (pname == null || pname.equals("all") || pname.startsWith("scale.")) {
			needsDataRedraw_ = true;
		}
	}

	/** A stroke of a weight in percent of a standard line, scaled, in a dash style. */
	private BasicStroke stroke(String weightKey, String styleKey)
	{
		int weight = pmeta_.getInt(weightKey);
		float[] dash = null;
		if (styleKey != null) {
			dash = PanStrokeStyle.matching(pmeta_.getString(styleKey)).getDashPattern();
			if (dash != null) {
				for (int i = 0; i < dash.length; ++i) dash[i] *= scaling();
			}
		}
		return GraphicUtils.buttMiterStroke(Math.max(1, Math.round(weight * scaling())), dash);
	}

	/** The equirectangular image of the current data, rebuilt when the data or scale changed. */
	private BufferedImage sourceImage()
	{
		if (sourceImage_ == null || needsDataRedraw_) {
			int w = Math.max(MIN_SOURCE_WIDTH, Math.min(MAX_SOURCE_WIDTH, 4 * plotRect_.width));
			if (data_ instanceof PanDataLonLatTrajectory) {
				// A track is drawn on a blank map.
				BufferedImage img = new BufferedImage(w, w / 2, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = img.createGraphics();
				g.setColor(getBackground());
				g.fillRect(0, 0, w, w / 2);
				g.dispose();
				sourceImage_ = img;
			} else {
				sourceImage_ = colorDataImage(w, w / 2, LonLatBounds.ENTIRE_GLOBE, false);
			}
			needsDataRedraw_ = false;
		}
		return sourceImage_;
	}

	/** Draws a mask overlay, scaled to the whole globe, over a copy of the source image. */
	private BufferedImage withMask(BufferedImage src, PanMaskOverlay mask, boolean inverted)
	{
		BufferedImage img = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(src, 0, 0, null);
		BufferedImage m = mask.getMask(pmeta_.getColor("lonlat.overlay.color"), inverted);
		g.drawImage(m, 0, 0, img.getWidth(), img.getHeight(), 0, 0, m.getWidth(), m.getHeight(), null);
		g.dispose();
		return img;
	}

	@Override
	protected void paintPiece(Graphics2D g2d)
	{
		AbstractProjection proj = projection();
		BufferedImage src = sourceImage();
		Object o1 = pmeta_.containsKey("lonlat.overlay.1.name") ? pmeta_.get("lonlat.overlay.1.name") : null;
		Object o2 = pmeta_.containsKey("lonlat.overlay.2.name") ? pmeta_.get("lonlat.overlay.2.name") : null;
		if (o1 instanceof PanMaskOverlay) {
			src = withMask(src, (PanMaskOverlay)o1, pmeta_.getBoolean("lonlat.overlay.1.invert"));
		}
		if (o2 instanceof PanMaskOverlay) {
			boolean inv = pmeta_.containsKey("lonlat.overlay.2.invert") && pmeta_.getBoolean("lonlat.overlay.2.invert");
			src = withMask(src, (PanMaskOverlay)o2, inv);
		}

		Graphics2D g = (Graphics2D)g2d.create();
		g.translate(plotRect_.x, plotRect_.y);
		g.clipRect(0, 0, plotRect_.width, plotRect_.height);
		proj.setBackground(getBackground());
		proj.setSourceImage(src);
		proj.paintMap(g);

		Graphics2D ga = GraphicUtils.createAntialiasedGfx(g);
		Color oldPathColor = proj.getPathColor();
		BasicStroke oldPathStroke = proj.getPathStroke();
		proj.setPathColor(pmeta_.getColor("lonlat.overlay.color"));
		proj.setPathStroke(stroke("lonlat.overlay.weight", null));
		if (o1 instanceof OutlineOverlay) proj.drawOutline(ga, (OutlineOverlay)o1);
		if (o2 instanceof OutlineOverlay) proj.drawOutline(ga, (OutlineOverlay)o2);
		proj.setPathColor(oldPathColor);
		proj.setPathStroke(oldPathStroke);

		PanStrokeStyle gridStyle = PanStrokeStyle.matching(pmeta_.getString("lonlat.grid.style"));
		if (gridStyle != PanStrokeStyle.NONE && proj.getLonGridSpacing() > 0) {
			proj.setGridColor(pmeta_.getColor("lonlat.grid.color"));
			proj.setGridStroke(stroke("lonlat.grid.weight", "lonlat.grid.style"));
			ga.setFont(PanPlotAxis.tickFont(pmeta_).deriveFont(0.9f * PanPlotAxis.tickFont(pmeta_).getSize2D()));
			proj.drawGrid(ga);
		}

		if (data_ instanceof PanDataLonLatTrajectory) {
			drawTrack(ga, proj, (PanDataLonLatTrajectory)data_);
		}

		proj.setBorderColor(pmeta_.getColor("lonlat.border.color"));
		proj.setBorderStroke(stroke("lonlat.border.weight", null));
		proj.drawBorder(ga);
		ga.dispose();
		g.dispose();
	}

	/**
	 * Draws each trajectory as a line through its points in the path colour, then marks each
	 * point in the colour of its value.
	 */
	private void drawTrack(Graphics2D g, AbstractProjection proj, PanDataLonLatTrajectory td)
	{
		scaleMeta_.prepareColorTable(false);
		float s = scaling();
		double r = 3.5 * s;
		BasicStroke pathStroke = stroke("lonlat.path.weight", null);
		for (int t = 0; t < 2; ++t) {
			int n = td.trajectoryLength(t);
			Point2D.Double[] xy = new Point2D.Double[n];
			for (int i = 0; i < n; ++i) {
				PointLL p = td.lonLatAt(t, i);
				if (p == null || Double.isNaN(p.getLon()) || Double.isNaN(p.getLat())) continue;
				xy[i] = proj.transformLL2XY(p.getLon(), p.getLat());
			}
			g.setColor(pmeta_.getColor("lonlat.path.color"));
			g.setStroke(pathStroke);
			double maxJump = 0.25 * plotRect_.width;
			for (int i = 1; i < n; ++i) {
				if (xy[i - 1] == null || xy[i] == null) continue;
				// A step across the edge of the map would streak over it.
				if (xy[i - 1].distance(xy[i]) > maxJump) continue;
				g.draw(new Line2D.Double(xy[i - 1], xy[i]));
			}
			g.setStroke(new BasicStroke(Math.max(1f, 0.75f * s)));
			for (int i = 0; i < n; ++i) {
				if (xy[i] == null) continue;
				Ellipse2D.Double dot = new Ellipse2D.Double(xy[i].x - r, xy[i].y - r, 2 * r, 2 * r);
				g.setColor(new Color(scaleMeta_.rgbaForValue(td.valueAt(t, i)), true));
				g.fill(dot);
				g.setColor(pmeta_.getColor("lonlat.path.color"));
				g.draw(dot);
			}
		}
	}
}
