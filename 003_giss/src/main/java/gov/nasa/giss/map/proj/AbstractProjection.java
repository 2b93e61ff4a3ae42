/*
 * Base of every map projection. It keeps the output frame (full size with margins, origin at the
 * top left, y down), the scale rS_ in pixels per unit-sphere radius that fits the map's width and
 * height factors inside the margins, the centre, the extra parameters and the display settings.
 * Subclasses give the forward and inverse transforms and fill the per-pixel inverse table, which
 * is built lazily the first time the map is painted after a change of size, centre, parameter or
 * source image. The table writers take pixel-centre offsets (ix, iy) from the centre with y up:
 * pixel (ix, iy) is column outCenterX_+ix, row outCenterY_-1-iy. The default graticule and border
 * are drawn by sampling the forward transform.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.map.SymbolID;
import gov.nasa.giss.map.overlay.OutlineArea;
import gov.nasa.giss.map.overlay.OutlineOverlay;
import gov.nasa.giss.math.PointLL;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

public abstract class AbstractProjection
implements ProjParameterListener
{
	protected static final double PI = Math.PI;
	protected static final double M_PI = Math.PI;
	protected static final double HALFPI = 0.5 * Math.PI;
	protected static final double HALF_PI = 0.5 * Math.PI;
	protected static final double M_PI_2 = 0.5 * Math.PI;
	protected static final double FOURTH_PI = 0.25 * Math.PI;
	protected static final double M_PI2OVER4 = 0.25 * Math.PI * Math.PI;
	protected static final double SQRT2 = Math.sqrt(2.0);
	protected static final double M_1_SQRT2 = 1.0 / Math.sqrt(2.0);
	protected static final double TWO_SQRT_TWO = 2.0 * Math.sqrt(2.0);
	protected static final double M_1OVERPI = 1.0 / Math.PI;
	protected static final double M_2OVERPI = 2.0 / Math.PI;

	/** Degrees between the samples of the default graticule and border curves. */
	private static final double CURVE_STEP = 1.0;

	private final String name_;
	private final int properties_;

	private int xmargin_;
	private int ymargin_;
	private double widthFactor_;
	private double heightFactor_;
	private float zoom_ = 1f;

	/** Full output size, margins included. */
	protected int outWidth_;
	protected int outHeight_;
	/** Pixel of the projection origin. */
	protected int outCenterX_;
	protected int outCenterY_;
	/** Pixels per unit-sphere radius, and its inverse. */
	protected double rS_;
	protected double invRS_;
	/** Half extents of the map in pixels. */
	protected double xmRS_;
	protected double ymRS_;
	protected int dxMax_;
	protected int dyMax_;

	/** Centre of the projection in degrees and radians. */
	protected double lambdaC_;
	protected double phiC_;
	protected double lambdaCRad_;
	protected double phiCRad_;

	/** Per output pixel: longitude [0,360), latitude and source-image index. */
	protected double[] invArrayLon_;
	protected double[] invArrayLat_;
	protected int[] invArray_;
	private boolean inverseValid_;

	private BufferedImage srcImage_;
	protected int srcWidth_;
	private int srcHeight_;

	private final ArrayList<ProjExtraParameter> params_ = new ArrayList<ProjExtraParameter>();

	private Color background_ = Color.WHITE;
	private Color borderColor_ = Color.BLACK;
	private Stroke borderStroke_ = new BasicStroke(1f);
	private Color gridColor_ = Color.GRAY;
	private Stroke gridStroke_ = new BasicStroke(0.5f);
	private boolean gridLabeled_;
	private double lonGridSpacing_ = 30.0;
	private double latGridSpacing_ = 30.0;
	private double latGridOffset_;
	private PointLL[] pathPoints_;
	private Color pathColor_ = Color.BLACK;
	private BasicStroke pathStroke_ = new BasicStroke(1f);
	/** Set while drawPathChunk fills its runs of points rather than drawing them. */
	private boolean fillRuns_;
	/** The clip drawGrid was given, in which the labels are drawn whole; its lines keep to the map. */
	protected Shape labelClip_;

	/**
	 * @param name name of the projection
	 * @param properties bits of ProjProperties
	 * @param width width of the output in pixels, margins included
	 * @param height height of the output in pixels, margins included
	 * @param xmargin margin on the left and on the right
	 * @param ymargin margin at the top and at the bottom
	 * @param widthFactor half width of the map on the unit sphere
	 * @param heightFactor half height of the map on the unit sphere
	 */
	public AbstractProjection(String name, int properties, int width, int height, int xmargin,
			int ymargin, double widthFactor, double heightFactor)
	{
		name_ = name;
		properties_ = properties;
		outWidth_ = width;
		outHeight_ = height;
		xmargin_ = xmargin;
		ymargin_ = ymargin;
		widthFactor_ = widthFactor;
		heightFactor_ = heightFactor;
		// The scale comes from the given factors; the scaling hooks are left to the subclasses,
		// whose fields are not set yet.
		calculateScale();
		setCenter(0.0, 0.0);
	}

	public String getName()
	{
		return name_;
	}

	public boolean hasProperty(int property)
	{
		return (properties_ & property) != 0;
	}

	// ---------------------------------------------------------------------------------------------
	// Scaling

	/**
	 * Hook run before the scale is computed; it may change the size factors.
	 */
	protected void prepareScaling()
	{}

	/**
	 * Hook run after the scale is computed, to cache values that depend on it.
	 */
	protected void finishScaling()
	{}

	/**
	 * Compute the scale again from the current size, margins and size factors.
	 */
	protected void autoscale()
	{
		prepareScaling();
		calculateScale();
		finishScaling();
		inverseValid_ = false;
	}

	protected void setSizeFactors(double widthFactor, double heightFactor)
	{
		widthFactor_ = widthFactor;
		heightFactor_ = heightFactor;
	}

	private void calculateScale()
	{
		double rw = (outWidth_ - 2 * xmargin_) / (2.0 * widthFactor_);
		double rh = (outHeight_ - 2 * ymargin_) / (2.0 * heightFactor_);
		rS_ = Math.min(rw, rh) * zoom_;
		invRS_ = 1.0 / rS_;
		xmRS_ = widthFactor_ * rS_;
		ymRS_ = heightFactor_ * rS_;
		// Rounded so that the centre of the outermost pixel lies inside the map, never beyond it
		// nor on its edge (a half-way extent, to rounding, rounds down), where the inverses cannot
		// agree.
		dxMax_ = (int)Math.ceil(xmRS_ - 0.5 - 1e-9);
		dyMax_ = (int)Math.ceil(ymRS_ - 0.5 - 1e-9);
		outCenterX_ = outWidth_ / 2;
		outCenterY_ = outHeight_ / 2;
	}

	public void setSizeAndMargins(int width, int height, int xmargin, int ymargin)
	{
		outWidth_ = width;
		outHeight_ = height;
		xmargin_ = xmargin;
		ymargin_ = ymargin;
		autoscale();
	}

	/**
	 * Return the margins as insets: left and right are the x margin, top and bottom the y margin.
	 */
	public Insets getInsets()
	{
		return new Insets(ymargin_, xmargin_, ymargin_, xmargin_);
	}

	/**
	 * Return the rectangle that holds the map, in pixels: a region whose shape is not the view's
	 * leaves blank margins beside it.
	 */
	public Rectangle2D.Double getMapRect()
	{
		return new Rectangle2D.Double(outCenterX_ - xmRS_, outCenterY_ - ymRS_, 2 * xmRS_, 2 * ymRS_);
	}

	public void setZoom(float zoom)
	{
		zoom_ = zoom;
		autoscale();
	}

	public float getZoom()
	{
		return zoom_;
	}

	// ---------------------------------------------------------------------------------------------
	// Centre

	public void setCenter(double lon, double lat)
	{
		if (Math.abs(lat) > 90.0)
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		lambdaC_ = lon;
		phiC_ = lat;
		lambdaCRad_ = Math.toRadians(lon);
		phiCRad_ = Math.toRadians(lat);
		inverseValid_ = false;
	}

	public void setCenter(double lon)
	{
		setCenter(lon, phiC_);
	}

	public void setCenter(PointLL center)
	{
		setCenter(center.getLon(), center.getLat());
	}

	public PointLL getCenter()
	{
		return new PointLL(lambdaC_, phiC_);
	}

	public boolean isRecenterableLon()
	{
		return true;
	}

	public boolean isRecenterableLat()
	{
		return true;
	}

	/**
	 * Return the longitude in degrees relative to the central meridian, in [-180,180). One already
	 * in range is kept exact, so that a longitude an inverse gives just inside a gore's edge does
	 * not round onto the edge and into the next gore.
	 */
	protected double lonToLambda(double lon)
	{
		double lambda = lon - lambdaC_;
		if (lambda >= -180.0 && lambda < 180.0)
			return lambda;
		return MapUtils.normalizeMP180(lambda);
	}

	/**
	 * Return the longitude in radians relative to the central meridian, in [-pi,pi).
	 */
	protected double lonToLambdaRad(double lon)
	{
		return Math.toRadians(lonToLambda(lon));
	}

	// ---------------------------------------------------------------------------------------------
	// Transforms

	/**
	 * Return the pixel of a point, or null if the point is not on the map.
	 * @throws IllegalArgumentException if the latitude is outside [-90,90]
	 */
	public abstract Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
			throws IllegalArgumentException;

	/**
	 * Return the point at a pixel, or null if the pixel is not on the map.
	 */
	public abstract PointLL transformXY2LL(double x, double y);

	/**
	 * Fill the inverse table through setPoint, set2SymmetricPoints or set4SymmetricPoints. The
	 * tables are allocated and cleared before this is called.
	 */
	protected abstract void calculateInverseArray();

	/**
	 * Return the pixel of a point, or null if the point is not on the map.
	 */
	public Point2D.Double transformLL2XY(double lon, double lat)
	{
		return transformLL2XYIgnoreMargins(lon, lat);
	}

	/**
	 * Return the region that the map shows.
	 */
	public LonLatBounds getBounds()
	{
		return LonLatBounds.ENTIRE_GLOBE;
	}

	// ---------------------------------------------------------------------------------------------
	// Inverse table

	/**
	 * Build the inverse table if a change made it stale.
	 */
	private synchronized void checkInverseArray()
	{
		if (inverseValid_)
			return;
		int n = outWidth_ * outHeight_;
		if (invArrayLon_ == null || invArrayLon_.length != n)
		{
			invArrayLon_ = new double[n];
			invArrayLat_ = new double[n];
			invArray_ = new int[n];
		}
		Arrays.fill(invArrayLon_, Double.NaN);
		Arrays.fill(invArrayLat_, Double.NaN);
		Arrays.fill(invArray_, -1);
		calculateInverseArray();
		inverseValid_ = true;
	}

	/**
	 * Return the column of the source image for a longitude, or -1 if there is none.
	 */
	protected int getSrcPixelX(double lon)
	{
		if (srcWidth_ <= 0 || Double.isNaN(lon))
			return -1;
		// The source image runs from 180W at its left edge to 180E.
		double x = (MapUtils.normalizeMP180(lon) + 180.0) * srcWidth_ / 360.0;
		return Math.min(srcWidth_ - 1, (int)x);
	}

	/**
	 * Return the row of the source image for a latitude, or -1 if there is none.
	 */
	protected int getSrcPixelY(double lat)
	{
		if (srcHeight_ <= 0 || Double.isNaN(lat) || Math.abs(lat) > 90.0)
			return -1;
		// The source image runs from 90N at its top edge to 90S.
		double y = (90.0 - lat) * srcHeight_ / 180.0;
		return Math.min(srcHeight_ - 1, (int)y);
	}

	/**
	 * Set the inverse values of one pixel.
	 * @param ix pixel offset right of the centre
	 * @param iy pixel offset above the centre
	 * @param lon longitude in degrees
	 * @param lat latitude in degrees
	 */
	protected void setPoint(int ix, int iy, double lon, double lat)
	{
		int col = outCenterX_ + ix;
		int row = outCenterY_ - 1 - iy;
		if (row < 0 || row >= outHeight_ || col < 0 || col >= outWidth_)
			return;
		setIndex(row * outWidth_ + col, lon, lat);
	}

	/**
	 * Set the inverse values of a pixel and of its mirror across the central meridian.
	 * @param ix pixel offset right of the centre
	 * @param iy pixel offset above the centre
	 * @param dLambda longitude in degrees relative to the central meridian
	 * @param lat latitude in degrees
	 */
	protected void set2SymmetricPoints(int ix, int iy, double dLambda, double lat)
	{
		setPoint(ix, iy, lambdaC_ + dLambda, lat);
		setPoint(-ix - 1, iy, lambdaC_ - dLambda, lat);
	}

	/**
	 * Set the inverse values of a pixel and of its mirrors across the central meridian and the
	 * equator, which take -lat. All four are skipped if any of them is off the output.
	 * @param ix pixel offset right of the centre
	 * @param iy pixel offset above the centre
	 * @param dLambda longitude in degrees relative to the central meridian
	 * @param lat latitude in degrees
	 */
	protected void set4SymmetricPoints(int ix, int iy, double dLambda, double lat)
	{
		int right = outCenterX_ + ix;
		int left = outCenterX_ - 1 - ix;
		int top = outCenterY_ - 1 - iy;
		int lower = outCenterY_ + iy;
		if (top < 0 || top >= outHeight_ || lower < 0 || lower >= outHeight_)
			return;
		if (left < 0 || left >= outWidth_ || right < 0 || right >= outWidth_)
			return;

		setIndex(top * outWidth_ + right, lambdaC_ + dLambda, lat);
		setIndex(top * outWidth_ + left, lambdaC_ - dLambda, lat);
		setIndex(lower * outWidth_ + right, lambdaC_ + dLambda, -lat);
		setIndex(lower * outWidth_ + left, lambdaC_ - dLambda, -lat);
	}

	private void setIndex(int index, double lon, double lat)
	{
		invArrayLon_[index] = MapUtils.normalize360(lon);
		invArrayLat_[index] = lat;
		int srcY = getSrcPixelY(lat);
		if (srcY > -1)
		{
			int srcX = getSrcPixelX(lon);
			if (srcX > -1)
				invArray_[index] = srcY * srcWidth_ + srcX;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Extra parameters

	/**
	 * Add an extra parameter; the projection listens to its changes.
	 */
	protected void addParameter(ProjExtraParameter param)
	{
		params_.add(param);
		param.addParameterListener(this);
	}

	public int getExtraParamCount()
	{
		return params_.size();
	}

	public ProjExtraParameter getParameter(int index)
	{
		return params_.get(index);
	}

	/**
	 * Apply a changed parameter; a null event applies all of them. Subclasses that own
	 * parameters override this and call autoscale as needed.
	 */
	@Override
	public void parameterChanged(ProjParameterEvent e)
	{
		inverseValid_ = false;
	}

	// ---------------------------------------------------------------------------------------------
	// Display settings

	public void setBackground(Color c)
	{
		background_ = c;
	}

	public Color getBackground()
	{
		return background_;
	}

	public void setBorderColor(Color c)
	{
		borderColor_ = c;
	}

	public Color getBorderColor()
	{
		return borderColor_;
	}

	public void setBorderStroke(Stroke s)
	{
		borderStroke_ = s;
	}

	public Stroke getBorderStroke()
	{
		return borderStroke_;
	}

	public void setGridColor(Color c)
	{
		gridColor_ = c;
	}

	public Color getGridColor()
	{
		return gridColor_;
	}

	public void setGridStroke(Stroke s)
	{
		gridStroke_ = s;
	}

	public Stroke getGridStroke()
	{
		return gridStroke_;
	}

	public void setGridLabeled(boolean b)
	{
		gridLabeled_ = b;
	}

	public boolean isGridLabeled()
	{
		return gridLabeled_;
	}

	/**
	 * Set both the longitude and the latitude spacing of the graticule, in degrees.
	 */
	public void setGridSpacing(double spacing)
	{
		setLonGridSpacing(spacing);
		setLatGridSpacing(spacing);
	}

	public void setLonGridSpacing(double spacing)
	{
		lonGridSpacing_ = spacing;
	}

	public double getLonGridSpacing()
	{
		return lonGridSpacing_;
	}

	public void setLatGridSpacing(double spacing)
	{
		latGridSpacing_ = spacing;
	}

	public double getLatGridSpacing()
	{
		return latGridSpacing_;
	}

	/**
	 * Set the latitude of one parallel of the graticule; the others follow at the spacing.
	 */
	public void setLatGridOffset(double offset)
	{
		latGridOffset_ = offset;
	}

	public double getLatGridOffset()
	{
		return latGridOffset_;
	}

	public void setPathPoints(PointLL[] points)
	{
		pathPoints_ = points;
	}

	public PointLL[] getPathPoints()
	{
		return pathPoints_;
	}

	public void setPathColor(Color c)
	{
		pathColor_ = c;
	}

	public Color getPathColor()
	{
		return pathColor_;
	}

	public void setPathStroke(BasicStroke s)
	{
		pathStroke_ = s;
	}

	public BasicStroke getPathStroke()
	{
		return pathStroke_;
	}

	/**
	 * Set the equirectangular image, 180W to 180E and 90N to 90S, that paintMap shows through the
	 * projection.
	 */
	public void setSourceImage(BufferedImage image)
	{
		int w = (image == null) ? 0 : image.getWidth();
		int h = (image == null) ? 0 : image.getHeight();
		if (w != srcWidth_ || h != srcHeight_)
			inverseValid_ = false;
		srcImage_ = image;
		srcWidth_ = w;
		srcHeight_ = h;
	}

	// ---------------------------------------------------------------------------------------------
	// Drawing

	/**
	 * Paint the source image through the projection; pixels off the map take the background.
	 */
	public void paintMap(Graphics2D g2d)
	{
		checkInverseArray();
		BufferedImage img = new BufferedImage(outWidth_, outHeight_, BufferedImage.TYPE_INT_ARGB);
		int bg = (background_ == null) ? 0 : background_.getRGB();
		int[] rgb = new int[outWidth_ * outHeight_];
		for (int i = 0; i < rgb.length; i++)
		{
			int src = invArray_[i];
			if (src > -1 && srcImage_ != null)
				rgb[i] = srcImage_.getRGB(src % srcWidth_, src / srcWidth_);
			else if (Double.isNaN(invArrayLat_[i]))
				rgb[i] = bg;
		}
		img.setRGB(0, 0, outWidth_, outHeight_, rgb, 0, outWidth_);
		g2d.drawImage(img, 0, 0, null);
	}

	/**
	 * Draw the graticule: the meridians at multiples of the longitude spacing and the parallels
	 * at the latitude offset plus multiples of the latitude spacing, poles excluded.
	 */
	public void drawGrid(Graphics2D g2d)
	{
		Color oldColor = g2d.getColor();
		Stroke oldStroke = g2d.getStroke();
		g2d.setColor(gridColor_);
		g2d.setStroke(gridStroke_);
		labelClip_ = g2d.getClip();
		g2d.clip(getMapRect());

		if (lonGridSpacing_ > 0)
		{
			double lon0 = Math.ceil((lambdaC_ - 180.0) / lonGridSpacing_) * lonGridSpacing_;
			for (double lon = lon0; lon < lambdaC_ + 180.0; lon += lonGridSpacing_)
			{
				String label = gridLabeled_ ? lonLabel(lon) : null;
				drawMeridian(g2d, lon, label);
			}
		}
		if (latGridSpacing_ > 0)
		{
			double lat0 = latGridOffset_ - Math.floor((latGridOffset_ + 90.0) / latGridSpacing_)
					* latGridSpacing_;
			for (double lat = lat0; lat < 90.0; lat += latGridSpacing_)
			{
				if (lat <= -90.0)
					continue;
				String label = gridLabeled_ ? latLabel(lat) : null;
				drawParallel(g2d, lat, label);
			}
		}

		g2d.setClip(labelClip_);
		g2d.setColor(oldColor);
		g2d.setStroke(oldStroke);
	}

	/**
	 * Draw each segment of an outline overlay, such as coastlines, in the path colour and stroke.
	 * A segment breaks where it leaves the map, wraps around or crosses a cut.
	 */
	public void drawOutline(Graphics2D g2d, OutlineOverlay overlay)
	{
		OutlineArea area = overlay.getArea();
		for (int i = 0; i < area.size(); i++)
		{
			// Each step is drawn along its way, the shorter one in longitude, a point every degree.
			PointLL[] seg = area.getSegment(i).getPoints();
			ArrayList<PointLL> way = new ArrayList<PointLL>(Arrays.asList(seg).subList(0, Math.min(1, seg.length)));
			for (int j = 1; j < seg.length; j++)
			{
				PointLL p = seg[j - 1];
				PointLL[] step = llLine(p.getLon(), p.getLat(),
						p.getLon() + MapUtils.normalizeMP180(seg[j].getLon() - p.getLon()), seg[j].getLat());
				way.addAll(Arrays.asList(step).subList(1, step.length));
			}
			drawChunks(g2d, way.toArray(new PointLL[0]), pathStroke_, pathColor_);
		}
	}

	/**
	 * Draw a line through points as chunks through drawPathChunk, breaking it where a step
	 * crosses a cut.
	 */
	private void drawChunks(Graphics2D g2d, PointLL[] pts, BasicStroke stroke, Color color)
	{
		int start = 0;
		for (int j = 1; j < pts.length; j++)
		{
			if (crossesCut(pts[j - 1], pts[j]))
			{
				drawPathChunk(g2d, Arrays.copyOfRange(pts, start, j), stroke, color, null, null);
				start = j;
			}
		}
		drawPathChunk(g2d, Arrays.copyOfRange(pts, start, pts.length), stroke, color, null, null);
	}

	/**
	 * Fill a cell of a longitude-latitude grid in a colour: its edges are traced every degree and
	 * filled as an outline is drawn, so the cell breaks where it leaves the map or crosses a cut.
	 * The edges are traced twice round, so that a part of a broken cell that runs past the start
	 * is whole the second time. A cell across the map's edge meridian is filled in two parts, and
	 * one across a cut of getCuts in a part each side. An edge at a pole is traced just off it,
	 * where some maps have no point.
	 */
	public void fillCell(Graphics2D g2d, double west, double south, double east, double north, Color color)
	{
		double w = lonToLambda(Math.min(west, east));
		double e = w + Math.abs(east - west);
		if (e > 180.0)
			fillCell(g2d, lambdaC_ - 180.0, south, lambdaC_ + e - 360.0, north, color);
		fillPart(g2d, w, Math.max(-89.99999, Math.min(south, north)), Math.min(e, 180.0),
				Math.min(89.99999, Math.max(south, north)), color);
	}

	/**
	 * Fill the part of a cell between two meridians, in degrees from the central one: one part each
	 * side of a cut, each traced just inside its edges, so that an edge on a cut stays on its side.
	 */
	private void fillPart(Graphics2D g2d, double w, double s, double e, double n, Color color)
	{
		for (double cut : getCuts())
		{
			if (cut > w && cut < e)
			{
				fillPart(g2d, w, s, cut, n, color);
				fillPart(g2d, cut, s, e, n, color);
				return;
			}
		}
		w = lambdaC_ + w + 0.00001;
		e = lambdaC_ + e - 0.00001;
		TreeSet<Double> lats = new TreeSet<Double>();
		for (PointLL p : llLine(w, s, w, n))
			lats.add(p.getLat());
		for (double lat : getCornerLats())
		{
			if (lat > s && lat < n)
				lats.add(lat);
		}
		// Within a degree of a pole, which some maps (Adams's squares) stretch over much of their
		// height, the sides close in on it a tenth of the way left at a time.
		for (double d = 1.0; d > 0.00001; d *= 0.1)
		{
			for (double lat : new double[] {d - 90.0, 90.0 - d})
			{
				if (lat > s && lat < n)
					lats.add(lat);
			}
		}
		ArrayList<PointLL> ring = new ArrayList<PointLL>();
		for (int k = 0; k < 2; k++)
		{
			ring.addAll(Arrays.asList(llLine(w, s, e, s)));
			for (double lat : lats)
				ring.add(new PointLL(e, lat));
			ring.addAll(Arrays.asList(llLine(e, n, w, n)));
			for (double lat : lats.descendingSet())
				ring.add(new PointLL(w, lat));
		}
		drawChunks(g2d, ring.toArray(new PointLL[0]), null, color);
	}

	/**
	 * Return the meridians, in degrees from the central one, along which the map is cut inside its
	 * edge meridian; none by default.
	 */
	protected double[] getCuts()
	{
		return new double[0];
	}

	/**
	 * Return the latitudes at which the map's edge turns a corner on its edge meridian, which a
	 * filled cell's side there passes through instead of cutting the corner; none by default.
	 */
	protected double[] getCornerLats()
	{
		return new double[0];
	}

	/**
	 * Return true if the step between two points on the map crosses a cut or the edge: then its
	 * middle point does not fall near the middle of the line between the two ends.
	 */
	private boolean crossesCut(PointLL p1, PointLL p2)
	{
		Point2D.Double a = transformLL2XY(p1.getLon(), p1.getLat());
		Point2D.Double b = transformLL2XY(p2.getLon(), p2.getLat());
		if (a == null || b == null)
			return false;

		double dLon = MapUtils.normalizeMP180(p2.getLon() - p1.getLon());
		Point2D.Double m = transformLL2XY(p1.getLon() + 0.5 * dLon, 0.5 * (p1.getLat() + p2.getLat()));
		return m == null || m.distance(0.5 * (a.x + b.x), 0.5 * (a.y + b.y)) > 0.25 * a.distance(b) + 1.0;
	}

	/**
	 * Draw the outline of the map.
	 */
	public void drawBorder(Graphics2D g2d)
	{
		Color oldColor = g2d.getColor();
		Stroke oldStroke = g2d.getStroke();
		g2d.setColor(borderColor_);
		g2d.setStroke(borderStroke_);
		drawBorderLines(g2d);
		g2d.setColor(oldColor);
		g2d.setStroke(oldStroke);
	}

	/**
	 * Draw the outline: the meridians just inside 180 degrees from the centre and the two pole
	 * lines.
	 */
	protected void drawBorderLines(Graphics2D g2d)
	{
		drawLLCurve(g2d, lambdaC_ - 179.99999, -90.0, lambdaC_ - 179.99999, 90.0);
		drawLLCurve(g2d, lambdaC_ + 179.99999, -90.0, lambdaC_ + 179.99999, 90.0);
		drawLLCurve(g2d, lambdaC_ - 179.99999, 90.0, lambdaC_ + 179.99999, 90.0);
		drawLLCurve(g2d, lambdaC_ - 179.99999, -90.0, lambdaC_ + 179.99999, -90.0);
	}

	/**
	 * Draw one parallel from edge to edge.
	 */
	protected void drawParallel(Graphics2D g2d, double lat, String label)
	{
		drawLLCurve(g2d, lambdaC_ - 179.99999, lat, lambdaC_ + 179.99999, lat);
		if (label != null)
			drawLabel(g2d, lambdaC_, lat, label);
	}

	/**
	 * Draw one meridian from pole to pole.
	 */
	protected void drawMeridian(Graphics2D g2d, double lon, String label)
	{
		drawLLCurve(g2d, lon, -90.0, lon, 90.0);
		if (label != null)
			drawLabel(g2d, lon, 0.0, label);
	}

	/**
	 * Draw the curve between two points along a straight line in longitude and latitude,
	 * sampled every degree. The curve breaks where a point is off the map or where it jumps
	 * across an interruption.
	 */
	protected void drawLLCurve(Graphics2D g2d, double lon1, double lat1, double lon2, double lat2)
	{
		drawLLPoints(g2d, llLine(lon1, lat1, lon2, lat2));
	}

	private void drawLLPoints(Graphics2D g2d, PointLL[] pts)
	{
		// A step longer than a tenth of the map's width or height, whichever is larger (xmRS_ and
		// ymRS_ are halves of them), is taken for a jump across a cut; callers pass points a degree
		// apart or less.
		double maxJump = 0.2 * Math.max(xmRS_, ymRS_);
		ArrayList<Point2D.Double> run = new ArrayList<Point2D.Double>();
		for (PointLL p : pts)
		{
			Point2D.Double xy = transformLL2XY(p.getLon(), p.getLat());
			if (xy == null || Double.isNaN(xy.x) || Double.isNaN(xy.y))
			{
				drawRun(g2d, run);
				continue;
			}
			if (!run.isEmpty() && xy.distance(run.get(run.size() - 1)) > maxJump)
				drawRun(g2d, run);
			run.add(xy);
		}
		drawRun(g2d, run);
	}

	private void drawRun(Graphics2D g2d, ArrayList<Point2D.Double> run)
	{
		if (run.size() > 1 && fillRuns_)
			new Bezier(false, run).fill(g2d);
		else if (run.size() > 1)
			new Bezier(false, run).draw(g2d);
		run.clear();
	}

	private void drawLabel(Graphics2D g2d, double lon, double lat, String label)
	{
		Point2D.Double xy = transformLL2XY(lon, lat);
		// A point on the map's left edge, whose label runs onto the map, may come out a rounding
		// error outside it.
		if (xy != null && !Double.isNaN(xy.x) && !Double.isNaN(xy.y)
				&& getMapRect().contains(xy.x + 1e-9, xy.y))
		{
			Shape clip = g2d.getClip();
			g2d.setClip(labelClip_);
			g2d.drawString(label, (float)xy.x + 2f, (float)xy.y - 2f);
			g2d.setClip(clip);
		}
	}

	/**
	 * Return the points every degree, both ends included, along a straight line in longitude and
	 * latitude.
	 */
	private static PointLL[] llLine(double lon1, double lat1, double lon2, double lat2)
	{
		int n = Math.max(2, (int)Math.ceil(Math.max(Math.abs(lon2 - lon1), Math.abs(lat2 - lat1))
				/ CURVE_STEP) + 1);
		PointLL[] pts = new PointLL[n];
		for (int i = 0; i < n; i++)
		{
			double f = i / (n - 1.0);
			pts[i] = new PointLL(lon1 + f * (lon2 - lon1), lat1 + f * (lat2 - lat1));
		}
		return pts;
	}

	private static String lonLabel(double lon)
	{
		double x = MapUtils.normalizeMP180(lon);
		if (x == 0.0 || x == -180.0)
			return Math.round(Math.abs(x)) + "\u00B0";
		return Math.round(Math.abs(x)) + (x < 0 ? "\u00B0W" : "\u00B0E");
	}

	private static String latLabel(double lat)
	{
		if (lat == 0.0)
			return "0\u00B0";
		return Math.round(Math.abs(lat)) + (lat < 0 ? "\u00B0S" : "\u00B0N");
	}

	/**
	 * Draw one chunk of a path, a run of points in one colour, and its label at its middle point.
	 * A null stroke fills each unbroken run of the chunk instead, closed back to its first point.
	 */
	protected void drawPathChunk(Graphics2D g2d, PointLL[] llPoints, BasicStroke stroke,
			Color color, String ltext, Font lfont)
	{
		Color oldColor = g2d.getColor();
		Stroke oldStroke = g2d.getStroke();
		Font oldFont = g2d.getFont();
		g2d.setColor(color);
		fillRuns_ = (stroke == null);
		if (stroke != null)
			g2d.setStroke(stroke);
		drawLLPoints(g2d, llPoints);
		fillRuns_ = false;
		if (ltext != null && llPoints.length > 0)
		{
			if (lfont != null)
				g2d.setFont(lfont);
			PointLL mid = llPoints[llPoints.length / 2];
			drawLabel(g2d, mid.getLon(), mid.getLat(), ltext);
		}
		g2d.setColor(oldColor);
		g2d.setStroke(oldStroke);
		g2d.setFont(oldFont);
	}

	/**
	 * Draw a symbol of the given size in pixels, filled and edged, at a point on the map.
	 */
	public void markPoint(Graphics2D g2d, PointLL llPoint, BasicStroke stroke, SymbolID symbolID,
			float symbolSize, Color edgeColor, Color fillColor)
	{
		Point2D.Double xy = transformLL2XY(llPoint.getLon(), llPoint.getLat());
		if (xy == null || Double.isNaN(xy.x) || Double.isNaN(xy.y))
			return;
		double r = 0.5 * symbolSize;
		Shape shape;
		switch (symbolID)
		{
			case SQUARE:
				shape = new Rectangle2D.Double(xy.x - r, xy.y - r, 2 * r, 2 * r);
				break;
			case DIAMOND:
			case TRIANGLE:
				Path2D.Double path = new Path2D.Double();
				path.moveTo(xy.x, xy.y - r);
				if (symbolID == SymbolID.DIAMOND)
				{
					path.lineTo(xy.x + r, xy.y);
					path.lineTo(xy.x, xy.y + r);
					path.lineTo(xy.x - r, xy.y);
				}
				else
				{
					path.lineTo(xy.x + r, xy.y + r);
					path.lineTo(xy.x - r, xy.y + r);
				}
				path.closePath();
				shape = path;
				break;
			default:
				shape = new Ellipse2D.Double(xy.x - r, xy.y - r, 2 * r, 2 * r);
		}
		Color oldColor = g2d.getColor();
		Stroke oldStroke = g2d.getStroke();
		if (fillColor != null)
		{
			g2d.setColor(fillColor);
			g2d.fill(shape);
		}
		if (edgeColor != null)
		{
			g2d.setColor(edgeColor);
			g2d.setStroke(stroke);
			g2d.draw(shape);
		}
		g2d.setColor(oldColor);
		g2d.setStroke(oldStroke);
	}

	/**
	 * Draw a symbol at each of several points on the map.
	 */
	public void markPoints(Graphics2D g2d, PointLL[] llPoints, BasicStroke stroke,
			SymbolID symbolID, float symbolSize, Color edgeColor, Color fillColor)
	{
		for (PointLL p : llPoints)
			markPoint(g2d, p, stroke, symbolID, symbolSize, edgeColor, fillColor);
	}
}
