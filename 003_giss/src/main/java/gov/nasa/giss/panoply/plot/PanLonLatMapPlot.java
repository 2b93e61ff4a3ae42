package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.data.nc.NcStringUtils;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.map.SymbolID;
import gov.nasa.giss.map.overlay.OutlineOverlay;
import gov.nasa.giss.map.proj.AbstractProjection;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.panoply.data.PanDataLonLat;
import gov.nasa.giss.panoply.data.PanDataLonLatTrajectory;
import gov.nasa.giss.panoply.overlay.PanMaskOverlay;
import gov.nasa.giss.panoply.util.PanStrokeStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * The map of a lon-lat variable's current slice: the data coloured through the color table onto
 * an equirectangular image, shown through the plot's projection, with the overlays (an outline
 * such as the coastline, or a mask), the graticule and the map's border on top. Missing values
 * take the missing-value colour. A trajectory is drawn as its track: a line through its points,
 * each point marked in the colour of its value. Printed, each cell is filled as a shape through
 * the projection instead of the image.
 */
public class PanLonLatMapPlot extends PanLonLatPlot
{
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
		Point2D.Double p = transformXY2GridCoords(x, y);
		return (p == null) ? null : new PointLL(p.x, p.y);
	}

	/** Grid coordinates of a map are its longitude and latitude; null off the map. */
	@Override
	public Point2D.Double transformXY2GridCoords(double x, double y)
	{
		if (!plotRect_.contains(x, y)) return null;
		PointLL ll = projection().transformXY2LL(x - plotRect_.x, y - plotRect_.y);
		return (ll == null) ? null : new Point2D.Double(ll.getLon(), ll.getLat());
	}

	/**
	 * Describes the longitude and latitude at a pixel and the value there, one item a line; on a
	 * trajectory, the point nearest to the pixel if one is within a few pixels.
	 */
	@Override
	public String describePoint(int x, int y)
	{
		PointLL ll = transformXY2LL(x, y);
		if (ll == null) return null;
		double v;
		if (data_ instanceof PanDataLonLat) {
			v = ((PanDataLonLat)data_).valueAtLonLat(ll.getLon(), ll.getLat());
		} else {
			PanDataLonLatTrajectory td = (PanDataLonLatTrajectory)data_;
			AbstractProjection proj = projection();
			double best = 6 * PanPlotAxis.scaling(pmeta_);
			ll = null;
			v = Double.NaN;
			for (int t = 0; t < 2; ++t) {
				PointLL[] pts = td.getLonLatArray(t);
				for (int i = 0; pts != null && i < pts.length; ++i) {
					if (pts[i] == null) continue;
					Point2D.Double xy = proj.transformLL2XY(pts[i].getLon(), pts[i].getLat());
					if (xy == null) continue;
					double d = xy.distance(x - plotRect_.x, y - plotRect_.y);
					if (d <= best) {
						best = d;
						ll = pts[i];
						v = td.valueAt(t, i);
					}
				}
			}
			if (ll == null) return null;
		}
		return "Lon: " + NcStringUtils.formatLongitude(ll.getLon()) + "\nLat: " + NcStringUtils.formatLatitude(ll.getLat())
			+ "\nValue: " + PanPlotAxis.describeValue(pmeta_, v);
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

	/** The equirectangular image of the current data, rebuilt when the data or scale changed. */
	private BufferedImage sourceImage()
	{
		if (sourceImage_ == null || needsDataRedraw_) {
			int w = Math.max(MIN_SOURCE_WIDTH, Math.min(MAX_SOURCE_WIDTH, 4 * plotRect_.width));
			sourceImage_ = colorDataImage(w, w / 2, LonLatBounds.ENTIRE_GLOBE, false);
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
		// Printed, the cells are filled as shapes, and the image holds only a mask, if any.
		BufferedImage src = printing_ ? new BufferedImage(MIN_SOURCE_WIDTH, MIN_SOURCE_WIDTH / 2,
			BufferedImage.TYPE_INT_ARGB) : sourceImage();
		boolean image = !printing_;
		Object[] overlays = {pmeta_.get("lonlat.overlay.1.name"), pmeta_.get("lonlat.overlay.2.name")};
		for (int k = 0; k < 2; ++k) {
			if (overlays[k] instanceof PanMaskOverlay) {
				boolean inverted = Boolean.TRUE.equals(pmeta_.get("lonlat.overlay." + (k + 1) + ".invert"));
				src = withMask(src, (PanMaskOverlay)overlays[k], inverted);
				image = true;
			}
		}

		Graphics2D g = (Graphics2D)g2d.create();
		g.translate(plotRect_.x, plotRect_.y);
		g.clipRect(0, 0, plotRect_.width, plotRect_.height);
		if (printing_) {
			// The cells stay on the map, as the image does on a zoomed region.
			Graphics2D gc = (Graphics2D)g.create();
			gc.clip(proj.getMapRect());
			fillCells(gc, proj);
			gc.dispose();
		}
		if (image) {
			proj.setBackground(getBackground());
			proj.setSourceImage(src);
			proj.paintMap(g);
		}

		Graphics2D ga = GraphicUtils.createAntialiasedGfx(g);
		// Outlines, grid and track stay on the map, which a zoomed region may leave narrower than the plot.
		Shape plotClip = ga.getClip();
		ga.clip(proj.getMapRect());
		proj.setPathColor(pmeta_.getColor("lonlat.overlay.color"));
		proj.setPathStroke(PanPlotAxis.stroke(pmeta_, "lonlat.overlay.weight", null, 1f));
		for (Object o : overlays) {
			if (o instanceof OutlineOverlay) proj.drawOutline(ga, (OutlineOverlay)o);
		}

		if (PanStrokeStyle.matching(pmeta_.getString("lonlat.grid.style")) != PanStrokeStyle.NONE) {
			proj.setGridColor(pmeta_.getColor("lonlat.grid.color"));
			proj.setGridStroke(PanPlotAxis.stroke(pmeta_, "lonlat.grid.weight", "lonlat.grid.style", 1f));
			ga.setFont(PanPlotAxis.tickFont(pmeta_));
			// The grid's lines keep to the map, and the labels of points on it are drawn whole.
			ga.setClip(plotClip);
			proj.drawGrid(ga);
			ga.clip(proj.getMapRect());
		}

		if (data_ instanceof PanDataLonLatTrajectory) {
			drawTrack(ga, proj, (PanDataLonLatTrajectory)data_);
		}

		ga.setClip(plotClip);
		proj.setBorderColor(pmeta_.getColor("lonlat.border.color"));
		proj.setBorderStroke(PanPlotAxis.stroke(pmeta_, "lonlat.border.weight", null, 1f));
		proj.drawBorder(ga);
		ga.dispose();
		g.dispose();
	}

	/**
	 * Fills each cell of the data through the projection in the colour of its value, over the
	 * globe in the missing-value colour, as colorDataImage colours the pixels.
	 */
	private void fillCells(Graphics2D g, AbstractProjection proj)
	{
		if (!(data_ instanceof PanDataLonLat)) return;
		PanDataLonLat d = (PanDataLonLat)data_;
		scaleMeta_.prepareColorTable(false);
		double[] lonEdges = d.getLongitudeEdges();
		double[] latEdges = d.getLatitudeEdges();
		proj.fillCell(g, -180.0, -90.0, 180.0, 90.0, new Color(scaleMeta_.rgbaForValue(Double.NaN), true));
		for (int j = 0; j < d.getRowCount(); ++j) {
			for (int i = 0; i < d.getColumnCount(); ++i) {
				Color c = new Color(scaleMeta_.rgbaForValue(d.valueAt(i, j)), true);
				proj.fillCell(g, lonEdges[i], latEdges[j], lonEdges[i + 1], latEdges[j + 1], c);
			}
		}
	}

	/**
	 * Draws each trajectory as a line through its points in the path colour, then marks each
	 * point in the colour of its value.
	 */
	private void drawTrack(Graphics2D g, AbstractProjection proj, PanDataLonLatTrajectory td)
	{
		scaleMeta_.prepareColorTable(false);
		float s = PanPlotAxis.scaling(pmeta_);
		Color pathColor = pmeta_.getColor("lonlat.path.color");
		BasicStroke dotStroke = new BasicStroke(Math.max(1f, 0.75f * s));
		// A step across the edge of the map would streak over it.
		double maxJump = 0.25 * plotRect_.width;
		for (int t = 0; t < 2; ++t) {
			PointLL[] pts = td.getLonLatArray(t);
			if (pts == null) continue;
			g.setColor(pathColor);
			g.setStroke(PanPlotAxis.stroke(pmeta_, "lonlat.path.weight", null, 1f));
			Point2D.Double prev = null;
			for (PointLL p : pts) {
				Point2D.Double xy = (p == null) ? null : proj.transformLL2XY(p.getLon(), p.getLat());
				if (prev != null && xy != null && prev.distance(xy) <= maxJump) {
					g.draw(new Line2D.Double(prev, xy));
				}
				prev = xy;
			}
			for (int i = 0; i < pts.length; ++i) {
				if (pts[i] == null) continue;
				Color c = new Color(scaleMeta_.rgbaForValue(td.valueAt(t, i)), true);
				proj.markPoint(g, pts[i], dotStroke, SymbolID.CIRCLE, 7 * s, pathColor, c);
			}
		}
	}
}
