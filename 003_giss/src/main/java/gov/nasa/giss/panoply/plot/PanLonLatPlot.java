package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.panoply.data.PanDataLonLat;
import gov.nasa.giss.panoply.data.PanDataLonLatTrajectory;
import gov.nasa.giss.panoply.data.PanGridArray;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Base of the plots of longitude-latitude data: the map through a projection and the zonal
 * average. It keeps the data area and (for color-scaled kinds) the colorbar in the places the
 * plot's layout gives them, and can colour the data onto an equirectangular image: a source image
 * for the projection, or the icon image of a KMZ ground overlay.
 */
public abstract class PanLonLatPlot extends PanPlot
{
	protected final PanScaleMeta scaleMeta_;
	protected final PanScaleColorbar colorbar_;

	/** The data area within the plot, from the layout at the last paint. */
	protected Rectangle plotRect_ = new Rectangle();

	protected PanLonLatPlot(PanPlotMeta pmeta)
	{
		super(pmeta);
		scaleMeta_ = pmeta.getScaleMeta();
		if (pmeta.getType().isColorScaled()) {
			colorbar_ = new PanScaleColorbar(pmeta, scaleMeta_);
			attach(colorbar_);
		} else {
			colorbar_ = null;
		}
		layoutPieces();
	}

	/** The colorbar, or null for a plot drawn as a line. */
	public PanScaleColorbar getColorbar()
	{
		return colorbar_;
	}

	/** True if the plot shows a map through a projection. */
	public boolean isMap()
	{
		return false;
	}

	/** True if the plot is a map whose projection can be zoomed. */
	public boolean isZoomableMap()
	{
		return isMap() && pmeta_.getProjectionMeta().isZoomable();
	}

	/**
	 * Returns the longitude and latitude at a pixel of the plot, or null where the plot shows no
	 * map.
	 */
	public PointLL transformXY2LL(int x, int y)
	{
		return null;
	}

	/** The region the data covers. */
	public LonLatBounds getLonLatBounds()
	{
		if (data_ instanceof PanDataLonLat) {
			return ((PanDataLonLat)data_).getLonLatBounds();
		}
		PanDataLonLatTrajectory td = (PanDataLonLatTrajectory)data_;
		double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;
		double south = 90.0, north = -90.0;
		for (int t = 0; t < 2; ++t) {
			PointLL[] pts = td.getLonLatArray(t);
			if (pts == null) continue;
			for (PointLL p : pts) {
				if (p == null) continue;
				west = Math.min(west, p.getLon());
				east = Math.max(east, p.getLon());
				south = Math.min(south, p.getLat());
				north = Math.max(north, p.getLat());
			}
		}
		return (west <= east && south < north) ? new LonLatBounds(west, north, east, south) : LonLatBounds.ENTIRE_GLOBE;
	}

	/** Takes the plot's size, the data area and the colorbar's place from the layout. */
	private void layoutPieces()
	{
		Rectangle r = PanPlotAxis.applyLayout(this, colorbar_);
		if (!r.equals(plotRect_)) {
			plotRect_ = r;
			needsDataRedraw_ = true;
		}
	}

	@Override
	protected void prepareToPaint()
	{
		super.prepareToPaint();
		layoutPieces();
	}

	/**
	 * Colours the data onto an equirectangular image of the given size covering the given region
	 * (west to east, north at the top), each pixel in the colour of the cell holding its centre;
	 * pixels in no cell or on a missing value take the missing-value colour, transparent when
	 * knockout is set. Trajectory data give a transparent image.
	 */
	protected BufferedImage colorDataImage(int width, int height, LonLatBounds region, boolean knockout)
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		if (!(data_ instanceof PanDataLonLat)) return img;
		PanDataLonLat d = (PanDataLonLat)data_;
		scaleMeta_.prepareColorTable(knockout);
		int cols = d.getColumnCount();
		int rows = d.getRowCount();
		int[] cellRgb = new int[cols * rows];
		for (int j = 0; j < rows; ++j) {
			for (int i = 0; i < cols; ++i) {
				cellRgb[j * cols + i] = scaleMeta_.rgbaForValue(d.valueAt(i, j));
			}
		}
		int missing = scaleMeta_.rgbaForValue(Double.NaN);
		double[] lonEdges = d.getLongitudeEdges();
		double[] latEdges = d.getLatitudeEdges();
		double west = region.getWest();
		double east = region.getEast();
		if (east <= west) east += 360.0;
		double north = region.getNorth();
		double south = region.getSouth();

		// The grid is rectilinear in longitude and latitude, so each pixel column has one
		// column of cells and each pixel row one row.
		int[] colOf = new int[width];
		double lonW = Math.min(lonEdges[0], lonEdges[cols]);
		for (int x = 0; x < width; ++x) {
			double lon = west + (x + 0.5) * (east - west) / width;
			double m = (lon - lonW) % 360.0;
			if (m < 0) m += 360.0;
			colOf[x] = PanGridArray.findCell(lonEdges, lonW + m);
		}
		int[] rgb = new int[width * height];
		for (int y = 0; y < height; ++y) {
			int row = PanGridArray.findCell(latEdges, north - (y + 0.5) * (north - south) / height);
			int base = y * width;
			for (int x = 0; x < width; ++x) {
				int col = colOf[x];
				rgb[base + x] = (row < 0 || col < 0) ? missing : cellRgb[row * cols + col];
			}
		}
		img.setRGB(0, 0, width, height, rgb, 0, width);
		return img;
	}

	/**
	 * Draws the data over getLonLatBounds() as an equirectangular image, for a KMZ ground
	 * overlay: about 4 pixels a degree, at most 4096 wide. A trajectory is drawn as a dot a point
	 * in the colour of its value.
	 *
	 * @param knockout missing values transparent
	 * @param border a black line round the image
	 */
	public BufferedImage drawKmlIconImage(boolean knockout, boolean border)
	{
		LonLatBounds b = getLonLatBounds();
		double west = b.getWest();
		double dlon = b.getEast() - west;
		if (dlon <= 0) dlon += 360.0;
		double dlat = b.getNorth() - b.getSouth();
		int w = (int)Math.max(16, Math.min(4096, Math.round(dlon * 4)));
		int h = (int)Math.max(8, Math.min(2048, Math.round(w * dlat / dlon)));
		BufferedImage img = colorDataImage(w, h, b, knockout);
		Graphics2D g2d = img.createGraphics();
		if (data_ instanceof PanDataLonLatTrajectory) {
			PanDataLonLatTrajectory td = (PanDataLonLatTrajectory)data_;
			scaleMeta_.prepareColorTable(knockout);
			int r = Math.max(2, Math.round(3 * PanPlotAxis.scaling(pmeta_)));
			for (int t = 0; t < 2; ++t) {
				PointLL[] pts = td.getLonLatArray(t);
				for (int i = 0; pts != null && i < pts.length; ++i) {
					PointLL p = pts[i];
					if (p == null) continue;
					int x = (int)Math.round((p.getLon() - west) / dlon * (w - 1));
					int y = (int)Math.round((b.getNorth() - p.getLat()) / dlat * (h - 1));
					g2d.setColor(new Color(scaleMeta_.rgbaForValue(td.valueAt(t, i)), true));
					g2d.fillOval(x - r, y - r, 2 * r, 2 * r);
				}
			}
		}
		if (border) {
			g2d.setColor(Color.BLACK);
			g2d.drawRect(0, 0, w - 1, h - 1);
		}
		g2d.dispose();
		return img;
	}

	/** The extrema of the plotted data, as the min/max note gives them. */
	@Override
	protected String getExtremaDescription()
	{
		return new PanMinMaxNote(pmeta_, data_).getText();
	}
}
