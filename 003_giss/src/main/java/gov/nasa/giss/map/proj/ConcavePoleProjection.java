/*
 * Draws the outline of quad-symmetric projections in which each pole is a line rather than a
 * point. The east and west edges are sampled along the meridian just short of 180° from the
 * center, and the north and south pole lines are sampled along latitude 90°. Each curve is built
 * from one quadrant's samples mirrored about outCenterX_ and outCenterY_. drawMeridian leaves out
 * the edge meridian so the border is not drawn twice.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.map.MapUtils;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent for quad-symmetric projections whose poles are drawn
 * as separate border curves.
 */
public abstract class ConcavePoleProjection extends QuadSymmetricProjection {
private static final Logger LOGGER =
   LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public ConcavePoleProjection(String name, int projProperties,
				int w, int h, int xmargins, int ymargins,
				double widthFactor, double heightFactor) {
		super(name, projProperties, w,h,  xmargins, ymargins, widthFactor, heightFactor);
	}
	
	/**
	 * Draws quad symmetric border for pole-concave projections, with separate
	 * line drawing of the pole. 
	 */
	@Override
	protected void drawBorderLines(Graphics2D g2d) {
		// Either array is null when a border point failed to project, in which case a warning was
		// already logged. That pair is then skipped while the other pair is still drawn.
		Bezier[] edgeBezs = makeOuterBezier();   // for curves
		if (edgeBezs != null) {
			if (edgeBezs[0] != null) {
				edgeBezs[0].draw(g2d);
			}
			if (edgeBezs[1] != null) {
				edgeBezs[1].draw(g2d);
			}
		}
		Bezier[] poleBezs = makePoleBezier();   // pole lines are separate
		if (poleBezs != null) {
			if (poleBezs[0] != null) {
				poleBezs[0].draw(g2d);
			}
			if (poleBezs[1] != null) {
				poleBezs[1].draw(g2d);
			}
		}
	}

	/** Builds the east and west outer border curves along the edge meridian,
	 *  or returns null if a border point cannot be projected. */
protected Bezier[] makeOuterBezier() {
	// The edge is sampled 0.00001° short of 180° east of the center. The west edge comes from
	// mirroring these points, not from projecting the opposite longitude.
	final double edgeLon = lambdaC_ + 179.99999;
	final int np = 105;
	// Each step is 90/105 ≈ 0.857°, which gives 106 latitudes from 0 to 90.
	final double fact = 90./np;   // latitude step in degrees
	Point2D.Double[] dotsE = new Point2D.Double[2*np + 1];
	Point2D.Double[] dotsW = new Point2D.Double[2*np + 1];
	Point2D.Double dot;
	double jj;
	for (int j = 0; j <= np; j++) {
		jj = j*fact;
		dot = transformLL2XY(edgeLon,jj);
		if (dot == null) {
			LOGGER.warn("Null outer border point");
			return null;
		}
		// Index np − j climbs from the equator (np) to the north pole (0), and np + j is the
		// southern mirror. Each edge curve therefore runs from pole to pole through 2np + 1 = 211
		// points.
		dotsE[np - j] = new Point2D.Double(dot.x,dot.y);
		dotsE[np + j] = new Point2D.Double(dot.x,2*outCenterY_ - dot.y);
		dotsW[np - j] = new Point2D.Double(2*outCenterX_ - dot.x,dot.y);
		dotsW[np + j] = new Point2D.Double(2*outCenterX_ - dot.x,2*outCenterY_ - dot.y);
	}
	Bezier[] bezs = new Bezier[]{
			new Bezier(false,dotsE),
			new Bezier(false,dotsW)
	};
	return bezs;
}

/** Pole points 4 degrees apart, with the last one pulled in by 0.1 degree
 *  to avoid hook overlap. */
protected Bezier[] makePoleBezier() {
	final int np = 45;
	// Each step is 180/45 = 4°, and the last sample lands at 179.9° rather than 180°.
	final double npfact = 180./np;   // longitude step in degrees
	Point2D.Double[] dotsN = new Point2D.Double[2*np + 1];
	Point2D.Double[] dotsS = new Point2D.Double[2*np + 1];
	Point2D.Double dot;
	double ii;
	for (int i = 0; i <= np; i++) {
		ii = i*npfact;
		if (i == np) ii -= 0.1;   // narrow endpoints
		dot = transformLL2XY(lambdaC_+ii, 90.);
		if (dot == null) {
			LOGGER.warn("Null pole border point");
			return null;
		}
		// Index np holds the central meridian, with the east half below it and the mirrored west
		// half above, for 91 points edge to edge. dotsS reflects the same points about
		// outCenterY_.
		dotsN[np - i] = new Point2D.Double(dot.x,dot.y);
		dotsN[np + i] = new Point2D.Double(2*outCenterX_ - dot.x,dot.y);
		dotsS[np - i] = new Point2D.Double(dot.x,2*outCenterY_ - dot.y);
		dotsS[np + i] = new Point2D.Double(2*outCenterX_ - dot.x, 2*outCenterY_ - dot.y);
	}
	Bezier[] bezs = new Bezier[]{
			new Bezier(false,dotsN),
			new Bezier(false,dotsS)
	};
	return bezs;
}

/**
 * Skips the edge meridian, which is drawn as part of the border. 
 */
@Override
protected void drawMeridian(Graphics2D g2d, double lon, String label) {
	// The magnitude of the offset from the central meridian, after MapUtils.normalizeMP180, is
	// compared to the edge. Meridians within 0.00001° of the edge are left to the border curves.
	final double absLambda = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));
	if (absLambda > 179.99999) return;   // edge meridian
		super.drawMeridian(g2d, lon, label);
}

}   //^ end of class
