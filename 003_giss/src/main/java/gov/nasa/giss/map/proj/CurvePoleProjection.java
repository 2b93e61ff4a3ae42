/*
 * Draws the whole outline of a quad-symmetric projection as a single Bezier, poles included. It
 * samples the edge meridian from the equator to the pole once and mirrors each point into the
 * other three quadrants about outCenterX_ and outCenterY_.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Parent for quad-symmetric projections whose border, poles included,
 * is drawn as one closed curve. 
 */
public abstract class CurvePoleProjection extends QuadSymmetricProjection {

	public CurvePoleProjection(String name, int projProperties,
			int w, int h, int xmargins, int ymargins,
			double widthFactor, double heightFactor) {
		super(name, projProperties, w,h,  xmargins, ymargins, widthFactor, heightFactor);
	}
	
	/**
	 * Draws quad symmetric border for pole-concave projections. 
	 */
	@Override
	protected void drawBorderLines(Graphics2D g2d) {
		makeBorderBezier().draw(g2d);
	}
	
	private Bezier makeBorderBezier() {
		final double edgeLon = lambdaC_ + 179.99999;
		final int np1 = 40;   // starting section
		final int np2 = 60;   // curving section
		final int np = np1 + np2;
		// Steps of 60/40 = 1.5° cover 0 to 58.5°, and steps of 30/60 = 0.5° cover 60 to 90°.
		final double np1fact = 60./np1;
		final double np2fact = 30./np2;   // finer steps toward the pole
		// The array holds four runs of np = 100 segments: indices 0–100 go from the equator to the
		// north pole on the east side, 100–200 come back down the west, 200–300 go to the south
		// pole on the west, and 300–400 return east. Index 400 therefore meets index 0 on the
		// equator.
		Point2D.Double[] dots = new Point2D.Double[4*np + 1];
		Point2D.Double dot;
		double jj;
		
		for (int j = 0; j < np1; j++) {
			jj = j*np1fact;
			dot = transformLL2XY(edgeLon,jj);
  		// unwrap concave side of pole curve from hook
			if (dot.x < outCenterX_) dot.x += 2*(outCenterX_-dot.x);
			dots[j] = new Point2D.Double(dot.x,dot.y);
			dots[2*np-j] = new Point2D.Double(2*outCenterX_ - dot.x,dot.y);
			dots[2*np+j] = new Point2D.Double(2*outCenterX_ - dot.x,2*outCenterY_ - dot.y);
			dots[4*np-j] = new Point2D.Double(dot.x,2*outCenterY_ - dot.y);
		}
		for (int j =0; j <=np2; j++) {
			// This continues from 40 × 1.5 = 60°, so j = np2 reaches exactly 90° at index np.
			jj = np1fact*np1 + j*np2fact;
			dot = transformLL2XY(edgeLon,jj);
  		// unwrap concave side of pole curve from hook
			if (dot.x < outCenterX_) dot.x += 2*(outCenterX_-dot.x);
			dots[np1+j] = new Point2D.Double(dot.x,dot.y);
			dots[2*np-(np1+j)] = new Point2D.Double(2*outCenterX_ - dot.x,dot.y);
			dots[2*np+(np1+j)] = new Point2D.Double(2*outCenterX_ - dot.x,2*outCenterY_ - dot.y);
			dots[4*np-(np1+j)] = new Point2D.Double(dot.x,2*outCenterY_ - dot.y);
		}
		
		return new Bezier(true, dots);
	}	
	
}   //^ end of class
