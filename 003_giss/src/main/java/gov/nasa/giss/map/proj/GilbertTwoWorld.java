package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.SymbolID;
import gov.nasa.giss.math.PointLL;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Gilbert Two-World projection.
 */
public class GilbertTwoWorld extends BiSymmetricProjection {
	/** Projection name. */
	public static final String PROJECTION_NAME = "Gilbert Two-World";
	
	// Projection properties.
	public static final int PROPERTIES = ProjProperties.OBLIQUE | ProjProperties.ORTHOAPSIDAL;

	// Specific properties of this projection
	private double rhoBorder_;
	/**
	 * These are the center latitude after the same asin(tan(phi/2)) remap applied to points. They
	 * are set in setCenter.
	 */
	private double cosPhiCP_;
	private double sinPhiCP_;
	private GilbertTwoWorld dummyProj_;
	private boolean isDummy_;
	

	/**
	 * Constructor
	 * @param width Total width of drawing area.
	 * @param height Total height of drawing area.
	 */
	public GilbertTwoWorld(int width, int height) {
		this(width, height, 0, 0);
	}
	
	/**
	 * Constructor
	 * @param size	Total size of drawing area.
	 * @param margin Size of the margins
	 */
	public GilbertTwoWorld(Dimension size, Dimension margin) {
		this(size.width, size.height, margin.width, margin.height);
	}
	
	/**
	 * Constructor
	 * @param width Total width of drawing area in pixels.
	 * @param height Total height of drawing area in pixels.
	 * @param xmargin Width of left and right margins in pixels
	 * @param ymargin Height of top and bottom margins in pixels
	 */
	public GilbertTwoWorld(int width, int height,
			int xmargin, int ymargin) {
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, 1., 1.);
		// The dummy comes from the private constructor, which leaves its own dummyProj_ null, so
		// forwarding to it stops after one level. The null checks in the overrides also cover any
		// call made before this field is assigned.
		dummyProj_ = new GilbertTwoWorld(width, height, xmargin, ymargin, true);
		finishScaling();
	}
	
	/**
	 * Constructor used internally to create a dummy projection to be added to
	 * the right of the main one.
	 * @param width Total width of drawing area in pixels.
	 * @param height Total height of drawing area in pixels.
	 * @param xmargin Width of left and right margins in pixels
	 * @param ymargin Height of top and bottom margins in pixels
	 * @param isDummy Whether this is the dummy projection
	 */
	private GilbertTwoWorld(int width, int height,
			int xmargin, int ymargin, boolean isDummy) {
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, 1., 1.);
		isDummy_ = isDummy;
	}

	/**
	 * Calculate the coordinate transform parameters after the 'setSizeAndMargins'
	 * method has been called to change the size of the map window.
	 */
	@Override
	protected final void finishScaling() {
		// The border circle has radius rS_, the same limit on rho that transformXY2LL tests.
		rhoBorder_ = rS_;
	}
	
	/**
	 * Convert LON-LAT coordinates to XY coordinates.
	 * @see MapProjection#transformLL2XY(double, double) 
	 * @return null if point is off map
	 */
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		// "lat" must be in the range of +/- 90.
		if (Math.abs(lat) > 90.) {
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		}
		
		// Check for dummy projection
		double lambdaRad = lonToLambdaRad(lon);
		if (isDummy_) {
			// Adding 2*PI shifts the half-longitude by PI, which negates its sine and cosine. The
			// dummy therefore draws the copy of the globe placed opposite the main one.
			lambdaRad += 2. * Math.PI;
		}

		double phiRad = Math.toRadians(lat);	// Convert to radians
		// Halving maps the full ±180° of longitude into ±90°.
		double lambdaPRad = 0.5*lambdaRad;
		// For |lat| ≤ 90, tan(phi/2) lies in [-1,1], so asin is defined. Example: lat 60 gives
		// asin(0.5774) ≈ 35.26°, and lat 90 gives 90°.
		double phiPRad = Math.asin(Math.tan(0.5*phiRad));
		double cosLambdaP = Math.cos(lambdaPRad);
		double cosPhiP = Math.cos(phiPRad);
		double sinPhiP = Math.sin(phiPRad);

		// This is an orthographic view of the remapped point. cosZ < 0 means the point faces away
		// from the center.
		double cosZ = sinPhiCP_*sinPhiP + cosPhiCP_*cosPhiP*cosLambdaP;
		if (cosZ < 0) {
			return null;		// Point is off map.
		}
		if (cosZ == 1.) {
			return new Point2D.Double(outCenterX_, outCenterY_);	// Near center
		}

		double x = cosPhiP*Math.sin(lambdaPRad);
		double y = cosPhiCP_*sinPhiP - sinPhiCP_*cosPhiP*cosLambdaP;

		// Convert to output pixel coords
		x = outCenterX_ + x*rS_;
		y = outCenterY_ - y*rS_;	// y-axis is positive downward.
		return new Point2D.Double(x,y);
	}

	public PointLL transformXY2LL(double xx, double yy) {
		// Set origin at center of map & flip coordinate system.
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;

		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
			return null;
		}
		// The origin is handled here because rho would be zero in the division when phiPRad is
		// computed.
		if (x == 0. && y == 0.) {
			return getCenter();
		}
		
		double rho2 = x*x + y*y;
		if (rho2 > rS_*rS_) {
			return null;
		}

		double rho = Math.sqrt(rho2);
		double sinZ = rho*invRS_;
		// sinZ is at most 1 here, because rho ≤ rS_ was checked above.
		double cosZ = Math.sqrt(1. - sinZ*sinZ);	// cosZ is always > 0.
		double phiPRad = Math.asin(cosZ*sinPhiCP_ + (y*sinZ*cosPhiCP_)/rho);
		double lambdaPRad = Math.atan2(x*sinZ,
				(rho*cosPhiCP_*cosZ - y*sinPhiCP_*sinZ));
		// This undoes the latitude remap: sin(phiP) = tan(phi/2), so phi = 2*atan(sin(phiP)).
		double phiRad = 2.*Math.atan(Math.sin(phiPRad));
		double lambdaRad = 2.*lambdaPRad;

		// Convert to degrees.
		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);
		
		return new PointLL(lambdaC_ + lambda, phi);
	}

	/**
	 * Fill the pixel-to-LL-coordinate inverse array.
	 */
	protected void calculateInverseArray() {
		synchronized (this) {
		final double r2s2 = rS_*rS_;
		// Rows cover both signs of y, because a tilted center breaks north-south symmetry. Only x
		// ≥ 0 is computed and then mirrored by set2SymmetricPoints.
		for (int iy = -dyMax_; iy < dyMax_; iy++) {
			double y = (double) iy + 0.5;
			double y2 = y * y;
			for (int ix = 0; ix < dxMax_; ix++) {
				double x = (double) ix + 0.5;
				double rho2 = x * x + y2;
				if (rho2 > r2s2) {
					continue;	// Point is off map
				}

				double rho = Math.sqrt(rho2);
				double sinZ = rho * invRS_;
				double cosZ = Math.sqrt(1. - sinZ * sinZ);	// cosZ is always > 0.
				double phiPRad = Math.asin(cosZ * sinPhiCP_ + (y * sinZ * cosPhiCP_) / rho);
				double lambdaPRad = Math.atan2(x * sinZ,
						(rho * cosPhiCP_ * cosZ - y * sinPhiCP_ * sinZ));
				double phiRad = 2. * Math.atan(Math.sin(phiPRad));
				double lambdaRad = 2. * lambdaPRad;

				// Convert to degrees.
				set2SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));
			}
		}
		}
	}
	
	/**
	 * Draw the circular border.
	 * @param g2d Graphics device.
	 */
	protected void drawBorderLines(Graphics2D g2d) {
		ProjectionUtils.drawEllipse(g2d, outCenterX_, outCenterY_, rhoBorder_, rhoBorder_);
	}

	/**
	 * Draw the circular parallel of latitude.
	 * @param g2d Graphics device.
	 * @param lat Latitude (degrees).
	 * @param label Optional text label.
	 */
	protected void drawParallel(Graphics2D g2d, double lat, String label) {
		// With the center at a pole, the equator maps onto the border circle (cosZ = 0), and
		// parallels of the far hemisphere give cosZ < 0. Both are skipped.
		if (phiC_ > 89.99999 || phiC_ < -89.99999) {
			// Special case - center point is at a pole. Parallels are concentric circles. 
			if (lat == 0. || (phiC_ > 0. && lat < 0.) || (phiC_ < 0. && lat > 0.)) {
				return;
			}
			Point2D.Double p2d = transformLL2XY(lambdaC_, lat);
			if (p2d == null) {
				return;
			}
			double dx = p2d.x - outCenterX_;
			double dy = p2d. y - outCenterY_;
			double radius = Math.hypot(dx, dy);
			ProjectionUtils.drawEllipse(g2d, outCenterX_, outCenterY_, radius, radius);
		} else if (Math.abs(phiC_) < 0.00001) {
			// Special case - center point is at the equator. Parallel is a straight line. 
			Point2D.Double dot1 = transformLL2XYIgnoreMargins(lambdaC_ - 179.99999, lat);
			Point2D.Double dot2 = transformLL2XYIgnoreMargins(lambdaC_ + 179.99999, lat);
			GraphicUtils.drawLine(g2d, dot1, dot2);
		} else {
			super.drawParallel(g2d, lat, label);
			if (dummyProj_ != null) {
				dummyProj_.drawParallel(g2d, lat, null);	// Mirror image on right
			}
		}
	}	
	
	/**
	 * Draw a meridian of longitude.
	 * @param g2d Graphics device.
	 * @param lon Longitude (degrees).
	 * @param label Optional text label.
	 */
	protected void drawMeridian(Graphics2D g2d, double lon, String label) {
		if (phiC_ > 89.99999 || phiC_ < -89.99999) {
			// Special case - center point is at a pole.
			if (dummyProj_ == null) {	// Check whether mirror image is needed
				return;
			}
			// The latitude is nudged off the equator toward the center's pole so cosZ stays
			// positive instead of sitting at zero, where rounding could turn the point into null.
			// At a pole center the dummy's point is the main one reflected through the center, so
			// the line crosses the map.
			double small = phiC_ > 0. ? 0.00001 : -0.00001;
			Point2D.Double dot1 = transformLL2XYIgnoreMargins(lon, small);
			Point2D.Double dot2 = dummyProj_.transformLL2XYIgnoreMargins(lon, small);
			GraphicUtils.drawLine(g2d, dot1, dot2);
		} else {
			super.drawMeridian(g2d, lon, label);
			if (dummyProj_ != null) {
				dummyProj_.labelClip_ = labelClip_;
				dummyProj_.drawMeridian(g2d, lon, label);	// Mirror image
			}
		}		
	}

	// OVERRIDDEN METHODS
	
	/**
	 * Set the pixel size and margins for the window.
	 * @param w Total width in pixels.
	 * @param h Total height in pixels.
	 * @param xm Horizontal margins in pixels
	 * @param ym Vertical margins in pixels
	 */
	@Override
	public void setSizeAndMargins(int w, int h, int xm, int ym) {
		// Forwarding keeps the dummy's size in step, so the mirrored drawing lines up with this
		// map.
		super.setSizeAndMargins(w, h, xm, ym);
		if (dummyProj_ != null) {
			dummyProj_.setSizeAndMargins(w, h, xm, ym);
		}
	}	
	
	/**
	 * Set the center point of the projection.
	 * @param lon Longitude of the central point in degrees East of Greenwich.
	 * @param lat Latitude of the central point in degrees North of equator.
	 */
	public void setCenter(double lon, double lat) {
		super.setCenter(lon, lat);
		// Set parameters specific to this projection.
		double phiCPRad = Math.asin(Math.tan(0.5*phiCRad_));
		cosPhiCP_ = Math.cos(phiCPRad);
		sinPhiCP_ = Math.sin(phiCPRad);
		
		if (dummyProj_ != null) {
			dummyProj_.setCenter(lon, lat);
		}
	}

	/**
	 * Draw a chunk (continuous-color line segment, typically only part of a path 
	 * with varying colors) and label it if desired.
	 * @param g2d Graphics device object
	 * @param llPoints Array of PointLL values to be plotted.
	 * @param stroke Type of stroke to be used for the chunk.
	 * @param color Draw color
	 * @param ltext Text label of the chunk to be rotated and centered on the it
	 * @param lfont Font of the text label.
	 */
	protected void drawPathChunk(Graphics2D g2d, PointLL[] llPoints,
			BasicStroke stroke, Color color, String ltext, Font lfont) {
		// The main map and the dummy each draw the chunk, so paths appear in both copies of the
		// globe.
		super.drawPathChunk(g2d, llPoints, stroke, color, ltext, lfont);
		if (dummyProj_ != null) {
			// Draw the same line in the second hemisphere.
			dummyProj_.drawPathChunk(g2d, llPoints, stroke, color, ltext, lfont);
		}
	}

	/**
	 * Draw the specified graphical symbol at a single point with the specified
	 * stroke type, width, and color. The symbol can be one of those defined
	 * as part of the SymbolID class.
	 * @param g2d Graphics device object.
	 * @param llPoint LON-LAT coordinates of the point.
	 * @param stroke Type of stroke to be used for the path.
	 * @param symbolID Symbol identifier
	 * @param symbolSize Size of the symbol in pixels.
	 * @param edgeColor Color of the symbol edges.
	 * @param fillColor Color of the symbol fill.
	 */
	public void markPoint(Graphics2D g2d, PointLL llPoint, BasicStroke stroke,
			SymbolID symbolID, float symbolSize,
			Color edgeColor, Color fillColor) {
		super.markPoint(g2d, llPoint, stroke, symbolID, symbolSize, edgeColor, fillColor);
		if (dummyProj_ != null) {
			// Draw the same symbol in the second hemisphere.
			dummyProj_.markPoint(g2d, llPoint, stroke, symbolID, symbolSize, edgeColor, fillColor);
		}
	}

	/**
	 * Draw the specified graphical symbol at multiple points with the specified
	 * stroke type, width, and color. The symbol can be one of those defined
	 * as part of the SymbolID class.
	 * @param g2d Graphics device object.
	 * @param llPoints LON-LAT coordinates of the points.
	 * @param stroke Type of stroke to be used for the path.
	 * @param symbolID Symbol identifier
	 * @param symbolSize Size of the symbol in pixels.
	 * @param edgeColor Color of the symbol edges.
	 * @param fillColor Color of the symbol fill.
	 */
	public void markPoints(Graphics2D g2d, PointLL[] llPoints,
			BasicStroke stroke, SymbolID symbolID, float symbolSize,
			Color edgeColor, Color fillColor) {
		super.markPoints(g2d, llPoints, stroke, symbolID, symbolSize, edgeColor, fillColor);
		if (dummyProj_ != null) {
			// Draw the same symbol in the second hemisphere.
			dummyProj_.markPoints(g2d, llPoints, stroke, symbolID, symbolSize, edgeColor, fillColor);
		}
	}	
}
