/*
 * Projects longitude and latitude onto a globular map with a straight central meridian and a
 * straight equator, and draws its grid, in either full-globe or hemisphere mode. The forward
 * transform puts each parallel on a circle centred on the central meridian and each meridian on an
 * ellipse through both poles, and places the point where the two meet. The inverse transform gets
 * longitude directly from the ellipse and finds latitude by Newton iteration on the circle
 * equation. calculateInverseArray repeats that iteration over one quadrant of pixels. The global_
 * flag is read by scaling, by both transforms and by grid drawing, and setGlobal re-runs autoscale
 * so the size factors follow it.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

public class Fournier1
	extends EllipseProjection
{
	public static final String PROJECTION_NAME = "Fournier Globular I";
	/**
	 * Passed unchanged to the superclass constructor along with the name.
	 */
	public static final int PROPERTIES = ProjProperties.GLOBULAR | ProjProperties.POLYCONIC;

	private static final double WIDTH_FACTOR = Math.PI;
		// If full globe, width range is [-PI..PI]
	private static final double HEIGHT_FACTOR = Math.PI/2.;
	
	/**
	 * User-facing checkbox whose state is copied into global_ on each parameter event.
	 */
	private ProjBooleanParameter globalParam_;
	private boolean global_;
	
	public Fournier1(int width, int height) {
		this(width, height, 0, 0);
	}
	
	public Fournier1(Dimension size, Dimension margin) {
		this(size.width, size.height, margin.width, margin.height);
	}
	
	public Fournier1(int width, int height, int xmargin, int ymargin) {
		super(PROJECTION_NAME, PROPERTIES, 
				width, height, xmargin, ymargin,
				WIDTH_FACTOR, HEIGHT_FACTOR);
		
		// Set before the parameter is built so the checkbox starts selected, in agreement with the
		// field.
		global_ = true;
		globalParam_ = new ProjBooleanParameter("Show full globe rather than hemisphere",
				"Global", global_);
		addParameter(globalParam_);
	}
	
	@Override
	public void parameterChanged(ProjParameterEvent e) {
		super.parameterChanged(e);
		// Runs after the superclass has handled the event, and always calls autoscale, even when
		// the checkbox did not change.
		setGlobal(globalParam_.isSelected());
	}
	
	public void setGlobal(boolean b) {
		this.global_ = b;
		// autoscale has to follow the flag change, because prepareScaling reads global_ to pick
		// the size factors.
		autoscale();
	}
	
	@Override
	protected void prepareScaling() {
		// Full globe gives a box of π by π/2 radii, twice as wide as tall; the hemisphere passes
		// the single factor π/2.
		if (global_) {
			setSizeFactors(WIDTH_FACTOR, HEIGHT_FACTOR);
		} else {
			setSizeFactor(HEIGHT_FACTOR);
		}
	}
	
	@Override
	protected void drawParallel(Graphics2D g2d, double lat, String label)
	{
		// The equator is a straight line reaching dxMax_ to each side of the centre.
		if (lat == 0) {
			GraphicUtils.drawLine(g2d, outCenterX_+dxMax_, outCenterY_,
					outCenterX_-dxMax_, outCenterY_);
			return;
		}

		// The parallel is drawn as circular arcs whose center lies on the
		// central meridian. Find the points where the parallel crosses the
		// central meridian and where it meets the outer edge.
		double right = global_ ? lambdaC_ + 179.99999 : lambdaC_ + 89.99999;
		// dot0 is where the parallel crosses the central meridian; dot1 is at a longitude just
		// inside the outer edge, ±180° or ±90°.
		Point2D.Double dot0 = transformLL2XY(lambdaC_, lat);
		Point2D.Double dot1 = transformLL2XY(right, lat);

		// Midpoint of the chord between the two points
		double px = 0.5 * (dot0.x + dot1.x);
		double py = 0.5 * (dot0.y + dot1.y);
		
		// The circle's centre lies on the perpendicular bisector of the chord, slope -1/s1, taken
		// where it meets the vertical x = cx. Example: dot0 (0,0), dot1 (4,2) give px 2, py 1, s1
		// 0.5, cy = 1 - 2*(0-2) = 5, and both points are 5 from (0,5).
		double s1 = (dot1.y - dot0.y) / (dot1.x - dot0.x);
		double s2 = 1. / s1;
		double cx = outCenterX_;
		double cy = py - s2 * (cx - px);
		
		double dx = dot1.x - cx;
		double dy = dot1.y - cy;
		// d is the radius; aa is the angle of dot1 from the centre. In the example dx 4 and d 5
		// give aa ≈ 36.87°.
		double d = Math.hypot(dx, dy);
		// Then get the slope (as an angle)
		double aa = Math.toDegrees(Math.acos(dx/d));
		// The arc runs from aa+180 through 2*(90-aa) degrees, symmetric about 270°, so one arc
		// covers east and west and its ends have x = cx ± dx. Example: 216.87° to 323.13°.
		double ee = 2 * (90 - aa);
		
		Arc2D.Double arc = new Arc2D.Double();
		arc.setArcByCenter(cx, cy, d, aa + 180, ee, Arc2D.OPEN);
		g2d.draw(arc);
		// Mirror the center across the equator for the second arc
		arc.setArcByCenter(cx, (2 * outCenterY_ - cy), d, aa, ee, Arc2D.OPEN);
		g2d.draw(arc);

	}
	
	/**
	 * Draws a meridian as a half ellipse (or a straight line for the
	 * central meridian). Meridians on the outer edge are skipped.
	 */
	@Override
	protected void drawMeridian(Graphics2D g2d, double lon, String label)
	{
		// Angular distance of the outer edge from the central meridian.
		double dist = global_ ? 180 : 90;
		// Skip the meridians that lie on the outer edge
		double dlon = MapUtils.normalize360(lon - lambdaC_);
		// Example with lambdaC_ 0: in full-globe mode lon 180 gives dlon 180 and is skipped; in
		// hemisphere mode lon -90 gives dlon 270 = 360-90 and is skipped. The 0.00001 tolerance
		// absorbs rounding.
		if (Math.abs(dlon - dist) < 0.00001 || Math.abs(dlon - (360. - dist)) < 0.00001) {
			return;
		}

		// Get the point where the meridian crosses the equator
		Point2D.Double dot0 = transformLL2XY(lon, 0);
		// transformLL2XY gives null for longitudes outside the visible range, such as beyond ±90°
		// in hemisphere mode.
		if (dot0 == null) {	return;	}
		
		// Calculate the boundary points
		double hw = dot0.x - outCenterX_;
		// Every meridian passes through both poles, at π/2 radii above and below the centre.
		double yn = outCenterY_ - HEIGHT_FACTOR * rS_;
		double ys = outCenterY_ + HEIGHT_FACTOR * rS_;
		double h = ys - yn;
		
		if (hw == 0) {
			GraphicUtils.drawLine(g2d, outCenterX_, yn, outCenterX_, ys);
		} else if (hw > 0) {
			// East meridian: the right half of an ellipse whose box is centred on the map.
			// Example: centre 200, dot0.x 260 give a box from 140, 120 wide, and the arc reaches x
			// 260.
			Arc2D.Double arc = new Arc2D.Double(outCenterX_-hw, yn,
					2*hw, h, -90, 180, Arc2D.OPEN);
			g2d.draw(arc);			
		} else {	// hw < 0
			// West meridian: the left half, with the box starting at the equator crossing.
			Arc2D.Double arc = new Arc2D.Double(dot0.x, yn,
					-2*hw, h, 90, 180, Arc2D.OPEN);
			g2d.draw(arc);
		}
	
		
		
	}

	
	/**
	 * Compute x, y for at longitude @param lon and latitude @param lat.
	 * 
	 * This code if for a full-globe projection, with some side constraints.
	 * @param lon Longitude in range [-180..180]&#176;.
	 * @param lat Latitude in range [-90..90]&#176;.
	 * @return x, y coordinate on the projected map.
	 * @throws IllegalArgumentException If LAT is out of range.
	 */
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)	{
		if (Math.abs(lat) > 90) {
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		}
		// Calculate the distance from central meridian
		double lambdaRad = lonToLambdaRad(lon);
		
		// Take care of trivial cases
		if (Math.abs(lambdaRad) > Math.PI) { return null; }
		// Longitudes more than π from the centre, or more than π/2 in hemisphere mode, have no
		// position and give null.
		if (!global_ && Math.abs(lambdaRad) > Math.PI/2.) { return null; }

		double phiRad = Math.toRadians(lat);
		double x = 0;
		double y = 0;

		if (lambdaRad == 0) {
			// This one is simple because there's no expansion in x,
			// then we can just use the formula from y.
			x = 0;
			// On the central meridian y equals φ in radians, so pole to pole spans π radii.
			y = phiRad;
		} else if (phiRad == 0) {
			// On the equator x grows linearly with λ, spanning ±π when global.
			x = lambdaRad;
			y = 0;
		} else if (Math.abs(lambdaRad) == Math.PI/2) {
			// At |λ| = π/2 the meridian is a circle of radius π/2.
			x = lambdaRad * Math.cos(phiRad);
			y = Math.PI/2 * Math.sin(phiRad);
		} else if (Math.abs(lat) == 90.0) {
			// At a pole, where the parallel's circle below is 0/0, all meridians meet on the central one.
			x = 0;
			y = phiRad;
		} else {
			// Constants
			double absPhiRad = Math.abs(phiRad);
			double lambdaRad2 = lambdaRad * lambdaRad;
			double fourLambdaRad2 = 4 * lambdaRad2;
			double phiRad2 = phiRad * phiRad;
			double sinPhi = Math.sin(absPhiRad);
			double c = Math.PI * Math.PI / 4;
			double p = Math.PI * sinPhi;			// 3.1415927 * sin(phi)
			// s and r are the centre height and radius of the parallel's circle. s is chosen so
			// the circle passes through (0,|φ|) and through the point at λ = π/2, (π/2·cos φ,
			// π/2·sin φ). Example: φ = 45° gives s ≈ 2.844 and r ≈ 2.059.
			double s = (c - phiRad2) / (p - 2*absPhiRad);
			double r = s - absPhiRad;
			
			double sqTerm = fourLambdaRad2 * lambdaRad2 
					+ 2*Math.PI * lambdaRad2 * (2*s*sinPhi - Math.PI)
					+ Math.PI*Math.PI * r*r;
			
			// cosT is the root of the quadratic obtained by requiring the circle point (r·sinT, s
			// - r·cosT) to lie on this meridian's ellipse.
			double cosT = (Math.PI * Math.sqrt(sqTerm) - fourLambdaRad2 * s) /
					(r * (Math.PI*Math.PI - fourLambdaRad2));
			
			// These are straight forward
			y = s - r * cosT;
			// The meridian's ellipse has half-width λ at the equator and passes through y = ±π/2.
			x = lambdaRad * Math.sqrt(1 - (y*y) / (Math.PI*Math.PI/4));
			
			if (phiRad < 0) {
				y = -y;
			}
		}
		
		// Last, scale and shift to the map center
		x = outCenterX_ + x * rS_;
		// y is subtracted because screen y grows downward.
		y = outCenterY_ - y * rS_;
		
		return new Point2D.Double(x, y);
	}

	/**
	 * Convert (x,y) coordinate on the projected map back to (lon,lat)
	 * @param xx x-coordinate on the projected map.
	 * @param yy y-coordinate on the projected map.
	 * @return (lon,lat) or <code>null</code> if not a valid point.
	 */
	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;

		// Anything outside the bounding box of dxMax_ by dyMax_ is rejected.
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) { return null; }
		if (x == 0 && y == 0) {
			return new PointLL(lambdaC_, 0);
		}

		double lambda;
		double phi;
		double xOverRs = x * invRS_;
		double yOverRs = y * invRS_;
		// Inverts the ellipse relation from the forward transform. On the equator this reduces to
		// λ = x/rS_.
		double lambdaRad = xOverRs / Math.sqrt(1 - (yOverRs*yOverRs) / (Math.PI*Math.PI/4));
		if (Double.isNaN(lambdaRad) || Math.abs(lambdaRad) > Math.PI) { return null; }
		if (!global_ && Math.abs(lambdaRad) > Math.PI/2) { return null; }
		if (y == 0) {
			return new PointLL(lambdaC_ + Math.toDegrees(lambdaRad), 0);
		} else {
			lambda = Math.toDegrees(lambdaRad);
			
			double x2PlusY2 = xOverRs*xOverRs + yOverRs*yOverRs;
			// Initial guess: y/R near the central meridian, otherwise the
			// angle of the point as seen from the map center.
			boolean foundResult = false;
			
			// Start from y/R within 45° of the central meridian, where it is exact on that
			// meridian. Elsewhere start from the angle seen from the centre, which is exact on the
			// λ = ±π/2 circle.
			double phiRad0 = (Math.abs(lambda) < 45.)
					? yOverRs : Math.asin(yOverRs / Math.sqrt(x2PlusY2));
			double phiRad = phiRad0;
			// Newton iteration for the latitude
			for (int ii = 0; ii < 33; ii++) {			
				double cosPhi = Math.cos(phiRad);
				double sinPhi = Math.sin(phiRad);
				double p = Math.PI * sinPhi;			// 3.1415927 * sin(phi)
				double s = (Math.PI*Math.PI/4 - phiRad*phiRad) / (p - 2*phiRad);
				double r = s - phiRad;
				double dsdphi = (2*r - Math.PI * s * cosPhi) / (p - 2*phiRad);
				// func is zero when the point lies on the circle for phiRad: x²+y²-2ys+s²-r² with
				// s²-r² rewritten as s·p - π²/4.
				double func = x2PlusY2 - Math.PI*Math.PI/4 - 2 * yOverRs * s + s * p;
				// Derivative of func with respect to φ, taking s as a function of φ.
				double dfunc = (p - 2 * yOverRs) * dsdphi + Math.PI * s * cosPhi;
				
				double dphiRad = -func / dfunc;
				phiRad += dphiRad;

				// Stops once a step is below 0.00001 rad; after 33 steps without that, null is
				// returned.
				if (Math.abs(dphiRad) < .00001) {	
					foundResult = true;
					break;
				}
			}
			if (!foundResult) { return null; }
			
			phi = Math.toDegrees(phiRad);
		}
		
		try {
			return new PointLL(lambdaC_ + lambda, phi);
		} catch (Exception exc){
			return null;
		}
	}

	
	/**
	 * Fills in the inverse array with longitude and latitude data.<p>
	 * The latitude of each projected point (x,y) is found by Newton
	 * iteration, starting from the result of the previous point in the row.
	  */
	@Override
	protected void calculateInverseArray()
	{
		// Holds the object's lock for the whole fill.
		synchronized (this) {
			for (int iy = 0; iy < dyMax_; iy++) {
				// Pixel centres in the quadrant with x, y ≥ 0 relative to the map centre.
				double y = iy + .5;
				double yOverRs = y * invRS_;
				// The latitude guess is reset at each row start and then carried along the row, so
				// each pixel begins from its neighbour's answer.
				double phiRad0 = y/dyMax_ * Math.PI/2;
				double phiRad = phiRad0;

				for (int ix = 0; ix < dxMax_; ix++) {
					double x = ix + .5;
					double xOverRs = x * invRS_;
					double lambdaRad = xOverRs / Math.sqrt(1 - (yOverRs*yOverRs) / (Math.PI*Math.PI/4));
					// Moving right, x grows while y is fixed, so lambdaRad only grows and the row
					// can stop.
					if (lambdaRad > Math.PI || (!global_ && lambdaRad > Math.PI/2)) {
						// lambdaRad only grows, so we can quit
						break;
					}

					double x2PlusY2 = xOverRs*xOverRs + yOverRs*yOverRs;
					
					for (int ii = 0; ii < 33; ii++) {			
						double cosPhi = Math.cos(phiRad);
						double sinPhi = Math.sin(phiRad);
						double p = Math.PI * sinPhi;			// 3.1415927 * sin(phi)
						double s = (Math.PI*Math.PI/4 - phiRad*phiRad) / (p - 2*phiRad);
						double r = s - phiRad;
						double dsdphi = (2*r - Math.PI * s * cosPhi) / (p - 2*phiRad);
						double func = x2PlusY2 - Math.PI*Math.PI/4 - 2 * yOverRs * s + s * p;
						double dfunc = (p - 2 * yOverRs) * dsdphi + Math.PI * s * cosPhi;
						
						double dphiRad = -func / dfunc;
						phiRad += dphiRad;

						if (Math.abs(dphiRad) < .00001) {	
							// There is no failure case here: the last iterate is stored even if
							// the step never fell below the tolerance.
							break;
						}
					}
			
					set4SymmetricPoints(ix, iy,
							Math.toDegrees(lambdaRad),
							Math.toDegrees(phiRad));
				}
			}
		}
	}

}
