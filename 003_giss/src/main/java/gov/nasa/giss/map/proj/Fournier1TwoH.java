/*
 * Projects the globe as two side-by-side hemispheres, each drawn with the hemisphere form of the
 * Fournier globular projection. The left one is centred on lambdaC_ at leftCenterX_ and the right
 * one on lambdaC_+180 at rightCenterX_. The forward transform picks a side and shifts the
 * longitude by 180° into that hemisphere's ±90° range. It then projects relative to the hemisphere
 * centre and adds that centre's x. The inverse transform picks the side from the pixel's position
 * against outCenterX_, solves latitude by Newton iteration, and adds 180° on the right.
 * Inverse-array filling and grid drawing reuse the same formulas for each hemisphere.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

public class Fournier1TwoH extends TwoHemisphereGlobularProjection {
	public static final String PROJECTION_NAME =
			"Fournier Globular I (Two-Hemisphere)";
	/**
	 * Passed unchanged to the superclass constructor along with the name.
	 */
	public static final int PROPERTIES = ProjProperties.GLOBULAR | ProjProperties.TWO_HEMISPHERE | ProjProperties.POLYCONIC;

	/**
	 * Radius of each hemisphere disc in units of rS_; it also places the poles in drawMeridian.
	 */
	private static final double RADIUS_FACTOR = Math.PI/2.;

	public Fournier1TwoH(int width, int height) {
		this(width, height, 0, 0);
	}
	
	public Fournier1TwoH(Dimension size, Dimension margin) {
		this(size.width, size.height, margin.width, margin.height);
	}
	
	public Fournier1TwoH(int width, int height, int xmargin, int ymargin) {
		super(PROJECTION_NAME, PROPERTIES, 
				width, height, xmargin, ymargin,
				RADIUS_FACTOR);
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if (Math.abs(lat) > 90) {
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		}
			
		// Calculate the distance from central meridian
		double lambdaRad = lonToLambdaRad(lon);
		// Example with lambdaC_ 0: lon 135 is more than 90° out, so it goes right, and altLon
		// becomes -45; lon -135 becomes 45.
		boolean rightside = (Math.abs(lambdaRad) > Math.PI/2);
		double altLon = MapUtils.normalizeMP180(lon);
		if (rightside) {
			if (altLon < 0) { altLon += 180; }
			else { altLon -= 180; }
		} 
		Point2D.Double altXY = transformAltLL2XYIgnoreMargins(altLon, lat);
		// Null when the shifted longitude still falls outside ±90° of the centre.
		if (altXY == null) { return null; }

		// Shift to the center of the matching hemisphere
		double x;
		if (rightside) {
			// altXY.x is relative to the hemisphere centre, so the side's centre is added here.
			x = altXY.x + rightCenterX_;
		} else {
			x = altXY.x + leftCenterX_;
		}
		double y = altXY.y;
		
		return new Point2D.Double(x, y);
	}

	/**
	 * Hemisphere-only forward formula; it returns x relative to the hemisphere centre but y in map
	 * pixels. The latitude range check is left to the caller.
	 */
	private Point2D.Double transformAltLL2XYIgnoreMargins(double lon, double lat)
	{
		// Calculate the distance from central meridian
		double lambdaRad = lonToLambdaRad(lon);
		double absLambdaRad = Math.abs(lambdaRad);
		if (absLambdaRad > Math.PI/2) { return null; }

		double phiRad = Math.toRadians(lat);
		double absPhiRad = Math.abs(phiRad);
		double x = 0;
		double y = 0;
		
		// Equator: y stays 0 and x is linear in λ.
		if (lat == 0) {
			x = lambdaRad;
		} else if (absLambdaRad < .00001) {
			y = phiRad;
		} else if (absLambdaRad > 1.5707863267948965) {
			x = lambdaRad * Math.cos(phiRad);
			y = Math.PI/2 * Math.sin(phiRad);
		} else {
			// Constants
			double lambdaRad2 = lambdaRad * lambdaRad;
			double fourLambdaRad2 = 4 * lambdaRad2;
			double phiRad2 = phiRad * phiRad;
			double sinPhi = Math.sin(absPhiRad);
			double c = Math.PI * Math.PI / 4;
			double p = Math.PI * sinPhi;			// 3.1415927 * sin(phi)
			// Same circle centre s and radius r as in Fournier1.transformLL2XYIgnoreMargins.
			double s = (c - phiRad2) / (p - 2*absPhiRad);
			double r = s - absPhiRad;
			
			double sqTerm = fourLambdaRad2 * lambdaRad2 
					+ 2*Math.PI * lambdaRad2 * (2*s*sinPhi - Math.PI)
					+ Math.PI*Math.PI * r*r;
			
			double cosT = (Math.PI * Math.sqrt(sqTerm) - fourLambdaRad2 * s) /
					(r * (Math.PI*Math.PI - fourLambdaRad2));
			
			// These are straight forward
			y = s - r * cosT;
			x = lambdaRad * Math.sqrt(1 - (y*y) / (Math.PI*Math.PI/4));

			if (phiRad < 0) {
				y = -y;
			}
		}
		
		// Last, scale (x relative to the hemisphere center)
		x *= rS_;
		// Only y gets the map centre here; x is shifted by the caller.
		y = outCenterY_ - y * rS_;
		
		return new Point2D.Double(x, y);
	}

	
	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		// Points left of the map centre belong to the left hemisphere; all others belong to the
		// right.
		boolean leftside = (xx < outCenterX_);

		double x = (leftside ? xx - leftCenterX_
				: xx - rightCenterX_);
		double y = outCenterY_ - yy;

		double xOverRS = x * invRS_;
		double yOverRS = y * invRS_;
		double absXOverRS = Math.abs(xOverRS);
		double absYOverRS = Math.abs(yOverRS);
		
		// Each hemisphere fits in a square of ±π/2 radii around its centre.
		if (absXOverRS > Math.PI/2 || absYOverRS > Math.PI/2) { return null; }
		if (x == 0 && y == 0) {
			// A hemisphere centre maps to its central longitude: lambdaC_ or lambdaC_+180.
			return (leftside ? new PointLL(lambdaC_, 0)
				: new PointLL(lambdaC_ + 180, 0));
		}

		double lambda;
		double phi;
		double xOverRs = x * invRS_;
		double yOverRs = y * invRS_;
		
		// Inverts the meridian ellipse, as in the full-globe class.
		double lambdaRad = xOverRs / Math.sqrt(1 - (yOverRs*yOverRs) / (Math.PI*Math.PI/4));
		if (Math.abs(lambdaRad) > Math.PI/2) { return null; }
		if (y == 0) {
			// The right hemisphere is centred 180° away, so π is added before converting.
			lambda = Math.toDegrees(leftside ? lambdaRad : lambdaRad + Math.PI);
			phi = 0;
		} else {
			double x2PlusY2 = xOverRs*xOverRs + yOverRs*yOverRs;
			// Initial guess: y/R near the central meridian, otherwise the
			// angle of the point as seen from the hemisphere center.
			boolean foundResult = false;
			
			// Initial guess, y/R close to the central meridian and the angle from the hemisphere
			// centre beyond this fixed threshold, the same scheme as in Fournier1.transformXY2LL.
			double phiRad0 = (Math.abs(lambdaRad) < Math.PI/4)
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
				double func = x2PlusY2 - Math.PI*Math.PI/4 - 2 * yOverRs * s + s * p;
				double dfunc = (p - 2 * yOverRs) * dsdphi + Math.PI * s * cosPhi;
				
				double dphiRad = -func / dfunc;
				phiRad += dphiRad;

				if (Math.abs(dphiRad) < .00001) {	
					foundResult = true;
					break;
				}
			}
			// No convergence within 33 steps gives null.
			if (!foundResult) { return null; }
			if (leftside) {
				lambda = Math.toDegrees(lambdaRad);				
			} else {
				lambda = Math.toDegrees(lambdaRad + Math.PI);
			}
			phi = Math.toDegrees(phiRad);
			
		}
		
		return new PointLL(lambdaC_ + lambda, phi);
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
				double y = iy + .5;
				double yOverRs = y * invRS_;
				// The guess is reset per row and carried across it, starting each pixel from its
				// neighbour's latitude.
				double phiRad0 = y/dyMax_ * Math.PI/2;
				double phiRad = phiRad0;

				for (int ix = 0; ix < dxMax_; ix++) {
					double x = ix + .5;
					double xOverRs = x * invRS_;
					double lambdaRad = xOverRs / Math.sqrt(1 - (yOverRs*yOverRs) / (Math.PI*Math.PI/4));
					// lambdaRad grows with ix, so past the hemisphere edge the rest of the row is
					// skipped.
					if (lambdaRad > Math.PI/2) {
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
							break;
						}
					}
					double lambdaP = Math.toDegrees(lambdaRad);
					double phiP = Math.toDegrees(phiRad);
			
					// Only one quadrant of one hemisphere is computed; setEightPoints receives
					// each result.
					setEightPoints(ix, iy, lambdaP, phiP);
				}
			}
		}
	}

	@Override
	protected void drawParallel(Graphics2D g2d, double lat, String label)
	{
		// Pass 0 draws the left hemisphere, centred on lambdaC_; pass 1 draws the right, centred
		// on lambdaC_+180.
		for (int i = 0; i < 2; i++) {
			double lambdaCH = (i == 0 ? lambdaC_ : lambdaC_ + 180);
			double outCenterHX = (i == 0 ? leftCenterX_ : rightCenterX_);

			// The parallel is drawn as circular arcs whose center lies on the
			// hemisphere's central meridian. Find the points where the parallel
			// crosses the central meridian and where it meets the edges.
			Point2D.Double cent = transformLL2XY(lambdaCH, lat);
			// East and west points are just inside ±90° so they stay in the same hemisphere as
			// cent.
			Point2D.Double east = transformLL2XY(lambdaCH + 89.99999, lat);
			Point2D.Double west = transformLL2XY(lambdaCH + -89.99999, lat);

			// The equator is a straight segment between the two edge points.
			if (lat == 0) {
				GraphicUtils.drawLine(g2d, west.x, outCenterY_, east.x, outCenterY_);
				continue;
			}
			
			// Midpoint of the chord between the two points
			double px = 0.5 * (cent.x + east.x);
			double py = 0.5 * (cent.y + east.y);
			// Circle centre on the hemisphere's central meridian, found from the chord's
			// perpendicular bisector as in Fournier1.drawParallel.
			double s1 = (east.y - cent.y) / (east.x - cent.x);
			double s2 = 1. / s1;
			double cx = outCenterHX;
			double cy = py - s2 * (cx - px);
			
			double dx = east.x - cx;
			double dy = east.y - cy;
			double d = Math.hypot(dx, dy);
			double aa = Math.toDegrees(Math.acos(dx/d));
			// Sweep symmetric about the vertical, so one arc spans from the west edge to the east
			// edge.
			double ee = 2*(90 - aa);
			
			Arc2D.Double arc = new Arc2D.Double();
			arc.setArcByCenter(cx, cy, d, aa + 180, ee, Arc2D.OPEN);
			g2d.draw(arc);
			// Mirror the center across the equator for the second arc
			arc.setArcByCenter(cx, (2 * outCenterY_ - cy), d, aa, ee, Arc2D.OPEN);
			g2d.draw(arc);
		}
	}
	
	/**
	 * Draws a meridian as a half ellipse (or a straight line for a
	 * hemisphere's central meridian). Meridians at +/-90&#176; from the
	 * center are skipped.
	 */
	@Override
	protected void drawMeridian(Graphics2D g2d, double lon, String label)
	{
		double lambda = lonToLambda(lon);
		// Meridians exactly 90° from the centre are hemisphere boundaries and are skipped. Example
		// with lambdaC_ 0: lon 90.
		if (Math.abs(lambda) == 90) { return; }
		Point2D.Double cent = transformLL2XY(lon, 0);
		if (cent == null) { return; }
		
		double lambdaRad = Math.toRadians(lambda);
		// Decides which hemisphere centre the half-ellipse is measured from.
		boolean rightside = (Math.abs(lambdaRad) > Math.PI/2);
		
		// Calculate the boundary points
		double yn = outCenterY_ - RADIUS_FACTOR * rS_;
		double ys = outCenterY_ + RADIUS_FACTOR * rS_;
		
		double centerX = (rightside ? rightCenterX_ : leftCenterX_);
		double w = cent.x - centerX;
		double h = ys - yn;
		
		if (w == 0) {
			GraphicUtils.drawLine(g2d, centerX, yn, centerX, ys);
		} else if (w > 0) {
			// East of its hemisphere centre: the right half of the ellipse.
			Arc2D.Double arc = new Arc2D.Double(centerX-w, yn,
					2*w, h, -90, 180, Arc2D.OPEN);
			g2d.draw(arc);			
		} else {	// w < 0
			// West of its hemisphere centre: the left half, with the box starting at the equator
			// crossing.
			Arc2D.Double arc = new Arc2D.Double(cent.x, yn,
					-2*w, h, 90, 180, Arc2D.OPEN);
			g2d.draw(arc);
		}
	}
}
