/*
 * Projects the globe so that each meridian is a circular arc through both poles. Each parallel is
 * a circular arc ending on the outer boundary circle, centred at (3π/8, 0) with radius 5π/8 in
 * unscaled units. The forward transform intersects those two circles. The inverse reads longitude
 * straight from the meridian circle through the point and finds latitude by Newton iteration. Both
 * solve only the first quadrant and restore signs, and the same solver fills the
 * quadrant-symmetric inverse table.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.Circles;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public class MaurerS159 extends QuadSymmetricProjection {
	
	public static final String PROJECTION_NAME = "Maurer SNo. 159 Full Globular";
	public static final int PROPERTIES = ProjProperties.POLYCONIC;
	
	private static final double WIDTH_FACTOR  = Math.PI;
	private static final double HEIGHT_FACTOR = 5.0 * Math.PI / 8.0;

	private static final double PI_OVER_8 = Math.PI/8.0;
	private static final double THREE_PI_OVER_8 = 3.0*PI_OVER_8;
	private static final double FIVE_PI_OVER_8 = 5.0*PI_OVER_8;
	private static final double LOBE_X_UNSCALED = THREE_PI_OVER_8;
	
	private static final double OUTER_ARC_RAD = 2.2142974356;
	private static final double TWO_OUTER_ARC_OVER_PI = 2.0*OUTER_ARC_RAD/Math.PI;

	public MaurerS159(int globeWidth, int globeHeight) {
		this(globeWidth, globeHeight, 0, 0);
	}

	
	public MaurerS159(Dimension globe, Dimension margin) {
		this(globe.width, globe.height, margin.width, margin.height);
	}

	public MaurerS159(int globeWidth, int globeHeight, int marginX, int marginY) {
		super(PROJECTION_NAME, PROPERTIES, globeWidth, globeHeight,
				marginX, marginY,
				WIDTH_FACTOR, HEIGHT_FACTOR);
	}


	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lambda, double phi) {
		
		double phiAbs = Math.abs(phi);
		if (phiAbs > 90)
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");

		double lambdaRad = lonToLambdaRad(lambda);
		double phiRad = Math.toRadians(phi);

		double x = 0;
		double y = 0;

		double lambdaAbs = Math.abs(lambdaRad);
		double phiRadAbs = Math.abs(phiRad);

		// The axes and the pole are placed directly: x = 0 and y = |φ| on the central meridian, y
		// = 0 and x = |λ| on the equator.
		if (lambdaAbs < 1.0e-5) {
			x = 0.0;
			y = phiRadAbs;
		} else if (phiRadAbs < 1.0e-5) {
			x = lambdaAbs;
			y = 0.0;
		} else if (phiRadAbs > 1.5707963266948965) {
			x = 0.0;
			y = Math.PI/2.0;
		}

		else {
			// Point of the parallel on the outer boundary arc
			double theta = phiRadAbs * TWO_OUTER_ARC_OVER_PI;
			// The parallel's end lies on the outer circle at angle theta about its centre; φ = 0
			// gives (π, 0), the end of the equator.
			double xa = THREE_PI_OVER_8 + FIVE_PI_OVER_8 * Math.cos(theta);
			double ya = FIVE_PI_OVER_8 * Math.sin(theta);


			if (lambdaAbs > 3.1415426535897932) {
				x = xa;
				y = ya;
			} else {

				// Intersect the meridian circle with the parallel circle
				double ix0 = (Math.PI * Math.PI + 4 * lambdaAbs * lambdaAbs) / (8 * lambdaAbs);
				// The meridian circle has centre (x0, 0) and radius ix0, and passes through (λ, 0)
				// and both poles. For example, λ = π/2 gives the circle of radius π/2 about the
				// origin.
				double x0 = lambdaAbs - ix0;
				double bb = ya - phiRadAbs;
				// The parallel circle is centred at (0, φ + rho) and passes through (0, φ) and
				// (xa, ya). Solving xa² + (bb − rho)² = rho² gives rho = (xa² + bb²)/(2bb).
				double rho = 0.5 * xa * (xa / bb + bb / xa);
				double y1 = phiRadAbs + rho;

				Point2D.Double[] ipts = Circles.getIntersectionPoints(x0, 0.0, ix0, 0.0, y1, rho);
				// When there are exactly two intersections, the one with the larger x is used;
				// otherwise the result is null.
				if (ipts == null || ipts.length != 2) {
					return null;
				} else {
					
					if (ipts[0].x > ipts[1].x) {
						x = ipts[0].x;
						y = ipts[0].y;
					} else {
						x = ipts[1].x;
						y = ipts[1].y;
					}
				}
			}
		}
				

		if (lambdaRad < 0)
			x = -x;
		if (phiRad < 0)
			y = -y;

		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;

		return new Point2D.Double(x, y);
	}
	
	
	@Override
	public PointLL transformXY2LL(double xx, double yy) {

		// Solves on absolute offsets, then restores the signs and adds lambdaC_.
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;

		double dxAbs = Math.abs(x);
		double dyAbs =Math.abs(y);


		if (dxAbs > dxMax_ || dyAbs > dyMax_)
			return null;

		double dxAbsRS = dxAbs * invRS_;
		double dyAbsRS = dyAbs * invRS_;

		double[] lambdaPhi = transformUnscaledXYtoLambdaPhi(dxAbsRS, dyAbsRS);
		if (lambdaPhi == null)
			return null;

		double phiRad = lambdaPhi[1];
		
		if (Double.isNaN(phiRad) || phiRad > Math.PI / 2)
			return null;

		
		double lambdaRad = lambdaPhi[0];
		double lambda = Math.toDegrees(lambdaRad);
		double phi = Math.toDegrees(phiRad);

		if (x < 0)
			lambda = -lambda;
		if (y < 0)
			phi = -phi;

		return new PointLL(lambdaC_ + lambda, phi);
	}
	
	@Override
	protected void calculateInverseArray() {
		synchronized (this) {
		

			// Scans the pixel centres of one quadrant, with longitudes relative to the centre. A
			// null ends the row, except above pole height while still left of the lobe centre,
			// where scanning goes on.
			for (int iy = 0; iy < dyMax_; iy++) {
				double y = iy + 0.5;
				double ya = Math.abs(invRS_ * y);

				for (int ix = 0; ix < dxMax_; ix++) {


					
					double x = ix + 0.5;
					
					

					double xa = Math.abs(invRS_ * x);
					
					double[] lambdaPhi = transformUnscaledXYtoLambdaPhi(xa, ya); 

					if (lambdaPhi == null) {
						// Rest of the row lies outside the map
						if (ya < Math.PI / 2 || xa > LOBE_X_UNSCALED)
							break;
					}

					else {
						double lambdaRad = lambdaPhi[0];
						double phiRad = lambdaPhi[1];

						double lambda = Math.toDegrees(lambdaRad);
						double phi = Math.toDegrees(phiRad);

						set4SymmetricPoints(ix, iy, lambda, phi);
					}
				}
			}
		}
	}

	private double[] transformUnscaledXYtoLambdaPhi(double xa, double ya) {
		double lambdaAbsMax = Math.PI;

		// Points outside the box or the outer circle give null. On x = 0 latitude is y up to π/2,
		// and on y = 0 longitude is x.
		if (xa > lambdaAbsMax || ya > FIVE_PI_OVER_8)
			return null;

		double dzx = xa - LOBE_X_UNSCALED;
		double yaSq = ya * ya;

		// Outside the outer boundary arc
		if ( dzx*dzx + yaSq > FIVE_PI_OVER_8 * FIVE_PI_OVER_8)
			return null;

		if (xa < 1e-10) {
			if (ya > Math.PI/2)
				return null;
			return new double[] {xa, ya};
		}
		
		if (ya < 1e-10) 
			return new double[] {xa, ya};

		double piSqOver4 = Math.PI * Math.PI / 4.0;

		// Longitude from the meridian circle through the poles and (x, y)
		double xaSq = xa * xa;
		double xaSqPlusYaSq = xaSq + yaSq;
		// The meridian circle through (xa, ya) and (0, π/2) has centre x0, found from (xa − x0)² +
		// ya² = x0² + π²/4. λ = x0 + √(x0² + π²/4) is where it crosses the equator. For example,
		// xa² + ya² = π²/4 gives x0 = 0 and λ = π/2.
		double x0 = 0.5 / xa * (xaSqPlusYaSq - piSqOver4);
		double rho0Sq = x0 * x0 + piSqOver4;
		double rho0 = Math.sqrt(rho0Sq);
		double lambda = x0 + rho0;

		if (Double.isNaN(lambda) || lambda > Math.PI)
			return null;

		// Newton iteration for the latitude
		double ownPhi = Math.min(ya, Math.PI/2 - 1.0e-4);

		// Newton iteration, starting from ya just short of the pole, on f(φ) = q/(2rp) − d, with d =
		// ya − φ and q = xa² + d². That is zero when (xa, ya) lies on the parallel circle of radius
		// rp, on either side of its widest point. If that parallel ends left of the axis, φ drops
		// by 1° instead. It stops on a step under 1e-5 or after 33 passes, returning the last
		// estimate either way.
		for (int i = 0; i < 33; i++) {
			double tri = ownPhi * TWO_OUTER_ARC_OVER_PI;
			double dtridp = TWO_OUTER_ARC_OVER_PI;
			double cosTri = Math.cos(tri);
			double sinTri = Math.sin(tri);
			double xArc = LOBE_X_UNSCALED + FIVE_PI_OVER_8 * cosTri;
			double yArc = FIVE_PI_OVER_8 * sinTri;

			if (xArc < 0.0) {
				ownPhi -= Math.toRadians(1.0);
			} else {
				double aa = xArc;
				double bb = yArc - ownPhi;
				double aSqPlusBSq = aa * aa + bb * bb;
				double invB = 1.0 / bb;
				double inv2B = 0.5 * invB;
				double rp = inv2B * aSqPlusBSq;
				double daDphi = -FIVE_PI_OVER_8 * sinTri * TWO_OUTER_ARC_OVER_PI;
				double dbDphi = FIVE_PI_OVER_8 * cosTri * TWO_OUTER_ARC_OVER_PI - 1.0;
				// Quotient-rule derivative of rp = (aa² + bb²)/(2bb).
				double drpDphi = inv2B * (2.0 * (aa * daDphi + bb * dbDphi) - invB * aSqPlusBSq * dbDphi);
				double dd = ya - ownPhi;
				double qq = xaSq + dd * dd;
				double func = 0.5 * qq / rp - dd;
				double dfunc = 1.0 - dd / rp - 0.5 * qq * drpDphi / (rp * rp);
				double dft = -func / dfunc;

				ownPhi = ownPhi + dft;
				if (Math.abs(dft) < 1.0e-5) break;
			}
		}

		
		return new double[] {lambda, ownPhi};

	}

	@Override
	protected void drawBorderLines(Graphics2D g2d) {
		// The boundary arcs pass through the poles and (±π, 0), the same circle the forward
		// transform uses for the boundary meridian.
		GraphicUtils.drawCircularArc(g2d, outCenterX_, outCenterY_ - Math.PI/2.0 * rS_,
				                          outCenterX_ + Math.PI * rS_, outCenterY_, 
				                          outCenterX_, outCenterY_ + Math.PI/2.0 * rS_);
		
		GraphicUtils.drawCircularArc(g2d, outCenterX_, outCenterY_ + Math.PI/2.0 * rS_,
				                          outCenterX_ - Math.PI * rS_, outCenterY_, 
				                          outCenterX_, outCenterY_ - Math.PI/2.0 * rS_);
	}
	
	
	@Override
	protected void drawParallel(Graphics2D g2d, double plat, String label) {
		// The equator is a straight line across the full width. Other parallels are arcs through
		// three projected points, with the ends just inside ±180° of lambdaC_.
		if (Math.abs(plat) < 1e-5) {
			GraphicUtils.drawLine(g2d, outCenterX_ - Math.PI*rS_, outCenterY_, outCenterX_ + Math.PI*rS_, outCenterY_);

		} else {

			double lon1 = lambdaC_ - 179.99999;
			double lon2 = lambdaC_;
			double lon3 = lambdaC_ + 179.99999;


			Point2D.Double dot1 = transformLL2XYIgnoreMargins(lon1, plat);
			Point2D.Double dot2 = transformLL2XYIgnoreMargins(lon2, plat);
			Point2D.Double dot3 = transformLL2XYIgnoreMargins(lon3, plat);

			GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
		}
	}

	@Override
	protected void drawMeridian(Graphics2D g2d, double lon, String label) {
		double lonNormOf360 = MapUtils.normalize360(lon - lambdaC_);
		double absLon = Math.abs(MapUtils.normalizeMP180(lon - this.lambdaC_));
		
		// The central meridian is straight, and the ±180° meridian lies on the border and is
		// skipped. Others are arcs through both poles and (Δλ, 0), with Δλ above π shifted by −2π
		// so western meridians fall left of centre.
		if (absLon < 1.0e-5) {        
			GraphicUtils.drawLine(g2d, outCenterX_, outCenterY_- Math.PI/2.0 * rS_, outCenterX_, outCenterY_ + Math.PI/2.0 * rS_);
		} else {
			if (absLon > 179.99999)
				return;

					
			

			double dlonRad = Math.toRadians(lonNormOf360);
						
			if (dlonRad > Math.PI)
				dlonRad -= 2*Math.PI; 
						
			GraphicUtils.drawCircularArc(g2d, outCenterX_, outCenterY_ - Math.PI/2.0 * rS_,
					                          outCenterX_ + dlonRad * rS_, outCenterY_, 
					                          outCenterX_, outCenterY_ + Math.PI/2.0 * rS_);
			
		}		
	}

	

}
