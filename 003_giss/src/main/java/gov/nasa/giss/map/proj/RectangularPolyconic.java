/*
 * Converts longitude and latitude to image points for a rectangular polyconic projection, and
 * image points back to longitude and latitude. The forward transform builds a value `a` from the
 * longitude and the sine of the standard parallel, turns it into an angle theta, and places the
 * point at x = cot(phi)·sin(theta) and y = phi + cot(phi)·(1 − cos(theta)). The inverse undoes
 * this with Newton's method on latitude in iterateXY2LL, which both transformXY2LL and
 * calculateInverseArray share. Setting the standard parallel or the height refreshes the cached
 * sinPhiTS_ and maxYLat_ and then calls autoscale. drawBorderLines probes the poles, corners and
 * edge meridian, and uses findBorderX and findBorderY to find where the frame meets the map.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * A rectangular polyconic projection.
 * The default parallel is 0.  The height of the output is in angular
 * degrees, measured from the center of the top to the center
 * of the bottom.
 */
public class RectangularPolyconic extends BiSymmetricProjection {
	
	/** The name of the projection. */
	public static final String PROJECTION_NAME = "Rectangular Polyconic";
	
	/** The properties of the projection. */
	public static final int PROPERTIES = ProjProperties.OBLIQUE | ProjProperties.POLYCONIC;
	
	/** The default latitude of the tangent parallels. */
	private static final double DEFAULT_PHI1 = 0.0;
	
	/** The default height of the projection in degrees. */
	private static final double DEFAULT_HEIGHT = 45.0;
	
	/** Width factor. */
	private static final double WIDTH_FACTOR = Math.PI;
	
	/** Height factor. */
	private static final double HEIGHT_FACTOR = Math.toRadians(22.5);
	
	/** Latitude of the standard parallel. */
	private double phiTS_ = DEFAULT_PHI1;
	
	/** Sine of the standard parallel. */
	private double sinPhiTS_;
	
	/** Height of the projection in degrees. */
	private double height_ = DEFAULT_HEIGHT;
	
	/** Latitude of maximum y. */
	private double maxYLat_ = 40.0;
	
	/** Parameter for specifying the tangent parallel. */
	private ProjDoubleParameter phi1Param_ = 
		new ProjDoubleParameter("Latitude of standard parallel", 
				"Std. Parallel", "\u00b0N", DEFAULT_PHI1, -85, 85, true,
				true);
	
	/** Parameter for specifying the height of the projection. */
	private ProjDoubleParameter hghtParam_ =
		new ProjDoubleParameter("Angular distance between top and " +
				"bottom center of map",
				"Height", "\u00b0", DEFAULT_HEIGHT, 0.002, 180, true,
				true);
	
	/**
	 * Constructs a Rectangular Polyconic projection with the default tangent
	 * parallel, sized to fit within the center of the specified view size.
	 * @param	viewWidth			width of the view.
	 * @param	viewHeight			height of the view.
	 */
	public RectangularPolyconic(int viewWidth, int viewHeight) {
		// Delegates with zero margins on every side.
		this(viewWidth, viewHeight, 0, 0);
	}
	
	/**
	 * Constructs a Rectangular Polyconic projection with the default tangent
	 * parallel, sized to fit within the center of the specified view size.
	 * @param	viewSize			size of the view, inclusive of insets.
	 * @param	viewInsets			margins for the view.
	 */
	public RectangularPolyconic(Dimension viewSize, Dimension viewInsets) {
		// The insets' width becomes the left and right margin, and their height the top and bottom
		// margin.
		this(viewSize.width, viewSize.height, viewInsets.width, viewInsets.height);
	}
	
	/**
	 * Constructs a Rectangular Polyconic projection with the default tangent
	 * parallel, sized to fit within the center of the specified view size.
	 * @param	viewWidth			width of the view.
	 * @param	viewHeight			height of the view.
	 * @param	viewMarginX			margin for the view along the left and right sides.
	 * @param	viewMarginY			margin for the view along the top and bottom.
	 * These margins are enforced, while sizing the projection.
	 */
	public RectangularPolyconic(int viewWidth, int viewHeight, int viewMarginX, int viewMarginY) {
		// The width and height factors are only initial extents; prepareScaling later supplies
		// factors derived from height_. The standard-parallel parameter must be added first,
		// because parameterChanged looks up the height parameter as index 1.
		super(PROJECTION_NAME, PROPERTIES, viewWidth, viewHeight, viewMarginX, viewMarginY,
				WIDTH_FACTOR, HEIGHT_FACTOR);
		//add the tangent parallel parameter
		addParameter(phi1Param_);
		//add the height parameter
		addParameter(hghtParam_);
	}

	
	@Override
	public void parameterChanged(ProjParameterEvent e) {
		// A null event has no single source, so both parameters are reapplied.
		ProjExtraParameter p =
			e == null ? null : (ProjExtraParameter)e.getSource();
		if(p == null) {
			//use all
			setStandardParallel(phi1Param_.getValue());
			// The standard parallel is applied before the height, and each call rescales the map.
			setHeight(hghtParam_.getValue());
			
		} else if(p == phi1Param_) {
			setStandardParallel(phi1Param_.getValue());
			
		} else if(p == getParameter(1)) {
			setHeight(hghtParam_.getValue());
			
		} else {
			// Events from any parameter other than these two are rejected.
			throw new IllegalArgumentException("Unknown parameter");
		}
	}
	
	
	/**
	 * Sets the latitude of the standard parallel.
	 * @param	lat		latitude of standard parallel in degrees,
	 * which must be in [-90,90] or an exception will be thrown.
	 */
	public void setStandardParallel(double lat) {
		// The check is inclusive, so exactly ±90 passes even though the parameter itself limits
		// input to ±85.
		if(Math.abs(lat) > 90) {
			throw new IllegalArgumentException("Specified latitude "
					+"out of valid range");
		}
		
		// Magnitudes below 0.00001 become +0.00001, so sinPhiTS_ is never zero after this setter
		// and the divisions by it in the transforms stay finite. For example, 0 and −0.000005 both
		// become 0.00001.
		phiTS_ = Math.abs(lat) < 0.00001 ? 0.00001 : lat;
		sinPhiTS_ = Math.sin(Math.toRadians(phiTS_));
		// drawBorderLines uses maxYLat_ to test whether the lobe of the edge meridian reaches the
		// top or bottom.
		maxYLat_ = findMaxYLatitude(phiTS_);
		if(maxYLat_ > 90) {
			// Results above 90 are replaced by 5.
			maxYLat_ = 5;
		}
		
		// Rescales so that the new parallel takes effect in the size factors and the inverse data.
		autoscale();
	}
	
	
	/**
	 * Sets the height of the projection, measured along its center, from 
	 * the top of the map to the bottom, in degrees.
	 * @param	height			the height in degrees.
	 */
	public void setHeight(double height) {
		// There is no range check here; only hghtParam_ limits the value to 0.002–180.
		height_ = height;
		autoscale();
	}
	
	
	/**
	 * The vertical factor is half the height in radians. The horizontal factor scales that by the
	 * ratio of usable width to usable height, so the map fills the view. For example, with height
	 * 45 and 800×400 usable pixels, halfHRad ≈ 0.3927 and the horizontal factor ≈ 0.785.
	 */
	@Override
	protected void prepareScaling() {
		//scale by half the height, in radians
		double halfHRad = 0.5 * Math.toRadians(height_);

		//width by same amount
		//width
		Insets ins = getInsets();
		// The left and top insets are subtracted twice because the margins are treated as equal on
		// opposite sides.
		double uw = outWidth_ - 2 * ins.left;
		//height
		double uh = outHeight_ - 2 * ins.top;
			
		setSizeFactors(halfHRad * uw / uh, halfHRad);
	}

	
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		Point2D.Double xy;

		// Latitudes outside [-90, 90] are rejected before any trigonometry.
		if(Math.abs(lat) > 90) {
			throw new IllegalArgumentException("Latitude must be in " +
						"range [-90,90]&#176;.");
		}

		double lambdaRad = lonToLambdaRad(lon);
		double phiRad = Math.toRadians(lat);

		// a = tan(λ·sinφ1/2)/sinφ1. As sinφ1 approaches 0 this tends to λ/2, which is the value
		// used when phiTS_ is exactly 0, its default before setStandardParallel runs.
		double a = phiTS_ == 0 ? 0.5 * lambdaRad : 
			Math.tan(0.5 * lambdaRad * sinPhiTS_) / sinPhiTS_;
		
		double x = 0;
		double yP = 0;
		// On the equator cot(phi) is infinite, so the limiting values x = 2a and y = 0 are used
		// instead.
		if(phiRad == 0) {
			x = 2 * a;
			yP = 0;
		} else {
			double sinPhi, tanPhi, cotPhi, thetaRad;
			sinPhi = Math.sin(phiRad);
			tanPhi = Math.tan(phiRad);
			cotPhi = 1 / tanPhi;
			// With λ = 0 we get a = 0 and theta = 0, which gives x = 0 and y = phi, so the central
			// meridian is straight and keeps its true length.
			thetaRad = 2 * Math.atan(a * sinPhi);
			x = cotPhi * Math.sin(thetaRad);
			yP = phiRad + cotPhi * (1 - Math.cos(thetaRad));
		}
		
		//shift yP down by phiCRad_, so we measure from 0 instead
		double y = yP - phiCRad_;
		
		//scale and flip y
		x = outCenterX_ + x * rS_;
		// Subtracting phiCRad_ measures y from the central latitude. Both axes are then scaled by
		// rS_ and offset to the center, and y is flipped because image y grows downward.
		y = outCenterY_ - y * rS_;
			
		xy = new Point2D.Double(x, y);

		return xy;
	}
	
	
	
	//y numbers are positive upwards!!
	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		// Converts to offsets from the center with y positive upward.
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		
		// Points beyond the half-extents dxMax_ or dyMax_ are off the map.
		if(Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
			return null;
		}
		

		// Adds back the central-latitude shift, so yP is measured in pixels from the equator.
		double yP = y + phiCRad_ * rS_;
		
		// The work is done in the first quadrant; signs are restored after solving.
		double absX = Math.abs(x);
		double absYP = Math.abs(yP);
		
		//unscaled values
		double xOverRS = absX * invRS_;
		double yPOverRS = absYP * invRS_;
		
		//test for the pole and equator cases
		if(yP == 0) {
			// On the equator row, points more than pi from the central meridian are off the map.
			double a = 0.5 * xOverRS;
			double lambdaRad = phiTS_ == 0 ? 2 * a :
				2 * Math.atan(a * sinPhiTS_) / sinPhiTS_;
			if(lambdaRad > Math.PI) {
				return null;
			}
			return new PointLL(lambdaC_ + Math.toDegrees(x < 0 ? -lambdaRad : lambdaRad), 0.0);
		}
		if(x == 0) {
			// On the central meridian, points more than pi/2 unscaled units from the center lie
			// past a pole.
			if(Math.abs(yPOverRS) > Math.PI / 2) {
				return null;
			}
			return new PointLL(lambdaC_, Math.toDegrees(yP < 0 ? -yPOverRS : yPOverRS));
		}
		
		//what is a good starting value for Newton's method?
		//y / RS corresponds to the actual latitude for an equatorial projection
		//otherwise, start at 30 degrees
		double phiRad0 = absYP < Math.PI / 2 * rS_ ? yPOverRS : 30 * Math.PI / 180;
		
		// Below the pole's height the starting guess is yP/rS_, which is exact for the equatorial
		// case; otherwise the search starts at 30°.
		double[] llRad = iterateXY2LL(absX, absYP, phiRad0);
		// Null means Newton's method did not converge or the result fell outside the map.
		if(llRad == null) {
			return null;
		}
		
		//normal exit
		double lambda = Math.toDegrees(llRad[0]);
		double phi = Math.toDegrees(llRad[1]);
		
		// Mirrors the first-quadrant result back into the quadrant of the input point.
		if(x < 0) {
			lambda = -lambda;
		}
		if(yP < 0) {
			phi = -phi;
		}
		
		//test validity using transformLL2XY
		double lon = lambdaC_ + lambda;
		double lat = phi;
		// Accepts the point only if the forward transform lands within 5 pixels of the input on
		// both axes, which discards Newton roots that do not map back.
		Point2D.Double xy = transformLL2XY(lon, lat);
		if(xy != null && Math.abs(xy.x - xx) < 5 && Math.abs(xy.y - yy) < 5) {
			return new PointLL(lon, lat);
		}
		
		return null;
	}	
	

	@Override
	protected void calculateInverseArray() {

		// Rows cover the full vertical extent but columns cover only 0 to dxMax_, with each sample
		// taken at a pixel center (+0.5).
		int iy = 0;
		// Holds the object's lock for the whole fill.
		synchronized(this) {
			//scaled distance from the equator to the pole
			double yyy = Math.PI / 2 * rS_;
			for(iy = -dyMax_; iy < dyMax_; iy++) {
				double y = iy + 0.5;
				double yP = y + phiCRad_ * rS_;
				double absYP = Math.abs(yP);
				double yPOverRS = absYP * invRS_;
				// The starting guess follows the same rule as in transformXY2LL; yyy is the
				// equator-to-pole distance in pixels.
				double phiRad = absYP < yyy ? yPOverRS : 30 * Math.PI / 180;
				for(int ix = 0; ix < dxMax_; ix++) {
					double x = ix + 0.5;
					double[] llRad = iterateXY2LL(x, absYP, phiRad);
					if(llRad != null) {
						double lambdaRad = llRad[0];
						// The solved latitude overwrites phiRad, so it becomes the starting value
						// for the next column's iteration.
						phiRad = llRad[1];
						double latRad = yP < 0 ? -phiRad : phiRad;

						// Lambda needs no flip here because x is never negative in this loop.
						set2SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), Math.toDegrees(latRad));
					}
				}
			}
		}
	}
		

	/**
	 * Iterates Newton's method and returns [lambda, phi]
	 * in radians.  Returns null if it fails.
	 * @param	x			the x coordinate, centered on center of projection.
	 * @param	y			the absolute y coordinate, measured from the equator.
	 * @param	phiRad0		first value of the latitude.
	 * @returns  [lamdaRad, phiRad] or null.
	 */
	private double[] iterateXY2LL(double x, double y, double phiRad0) {
		// If the step has not dropped below 0.00001 within 33 iterations, the method returns null.
		final int MAX_ITER = 33;  //max iterations
		
		//unscale the values
		double yOverRS = y * invRS_;
		double xOverRS = x * invRS_;
		double yy = yOverRS;
		// rho2 is the squared unscaled distance of the point from the origin.
		double rho2 = xOverRS * xOverRS + yOverRS * yOverRS;  //squared radius
		double twoYY = 2 * yy;
		double twoPhiRad;
		
		//use Newton's method to find the value of phiRad
		double phiRad = phiRad0;
		boolean found = false;
		int iter = 0;
		for(iter = 0; iter < MAX_ITER; iter++) {
			twoPhiRad = 2 * phiRad;
			double phiRad2 = phiRad * phiRad;
			double tanPhi = Math.tan(phiRad);
			double phiTanPhi = phiRad * tanPhi;
			double sec2Phi = 1 + tanPhi * tanPhi;
			
			// f(phi) = 2y(phi·tan(phi) + 1) − 2phi − (phi² + rho²)·tan(phi), and dfunc is its
			// exact derivative; each step moves phi by −f/f′.
			double func = twoYY * (phiTanPhi + 1) - twoPhiRad - (phiRad2 + rho2) * tanPhi;
			double dfunc = twoYY * (tanPhi + phiRad * sec2Phi) - 2 - twoPhiRad * tanPhi - (phiRad2 + rho2) * sec2Phi;
			double dphiRad = -func / dfunc;
			phiRad += dphiRad;
			
			// Convergence means a step smaller than 0.00001 rad.
			if(Math.abs(dphiRad) < 0.00001) {
				found = true;
				break;
			}
		}

		if(!found) {
			return null;
		}

		// A root beyond ±pi/2 is not a valid latitude.
		if(Math.abs(phiRad) > Math.PI / 2) {
			return null;
		}

		double tanPhi = Math.tan(phiRad);
		// Rearranges y = phi + cot(phi)·(1 − cos(theta)) to get 1 − cos(theta) = (y −
		// phi)·tan(phi).
		double cosTheta = 1 - (yOverRS - phiRad) * tanPhi;
		
		double thetaRad = Math.acos(cosTheta);
		//two possible values of yP and theta.  but, the
		//one in [0,pi] is always correct, I believe.
		double sinPhi = Math.sin(phiRad);
		// Inverts theta = 2·atan(a·sin(phi)). On the equator the forward transform used x = 2a, so
		// there a = x/2.
		double a = phiRad == 0 ? 0.5 * xOverRS : 
			Math.tan(0.5 * thetaRad) / sinPhi;
		// Inverts a = tan(λ·sinφ1/2)/sinφ1 to λ = 2·atan(a·sinφ1)/sinφ1, or λ = 2a when phiTS_ is
		// 0.
		double lambdaRad = phiTS_ == 0 ? 2 * a :
			2 * Math.atan(a * sinPhiTS_) / sinPhiTS_;
		
		// A longitude offset beyond ±pi lies outside the map.
		if(Math.abs(lambdaRad) > Math.PI) {
			return null;
		}

		//caller will need to flip lambda and phi
		return new double[] { lambdaRad, phiRad };
	}
		

	@Override
	protected void drawBorderLines(Graphics2D g2d) {
		Path2D.Double path = new Path2D.Double();
		Insets ins = getInsets();
		double tt = ins.top;
		// The right and bottom edges sit at the same inset as the left and top.
		double rr = outWidth_ - ins.left;
		double bb = outHeight_ - ins.top;
		double ll = ins.left;
		
		// npole and spole record whether each pole is on the map; nlobe and slobe whether the edge
		// meridian reaches maxYLat_; tr and br whether the top-right and bottom-right corners fall
		// off the map; equ whether the edge meridian's equator point is visible. The value
		// 179.99999 keeps probes just inside the antimeridian.
		boolean npole = transformLL2XY(lambdaC_, 90) != null;
		boolean spole = transformLL2XY(lambdaC_, -90) != null;
		boolean nlobe = transformLL2XY(lambdaC_ + 179.99999, maxYLat_) != null;
		boolean slobe = transformLL2XY(lambdaC_ + 179.99999, -maxYLat_) != null;
		boolean tr = transformXY2LL(rr, tt) == null;
		boolean br = transformXY2LL(rr, bb) == null;
		boolean equ = transformLL2XY(lambdaC_ + 179.99999, 0) != null;
						
		
		//draw top edge
		if(!nlobe) {
			// The top edge is drawn whole only when neither the pole nor the corner cuts into it.
			// Otherwise Newton's method finds the crossings, starting from 60° near the pole and
			// 5° near the corner.
			if(!npole && !tr) {
				path.reset();
				path.moveTo(ll, tt);
				path.lineTo(rr, tt);
			} else {
				// findBorderX returns a right-half x; the left half is mirrored as outWidth_ − x.
				double llx = npole ? findBorderX(tt, 60) : Double.NaN;
				double rrx = tr ? findBorderX(tt, 5) : Double.NaN;
				// When both crossings are found, two segments are drawn symmetrically between the
				// gap at the pole and the cut corners.
				if(!Double.isNaN(llx) && !Double.isNaN(rrx)) {
					path.reset();
					path.moveTo(outWidth_ - rrx, tt);
					path.lineTo(outWidth_ - llx, tt);
					path.moveTo(llx, tt);
					path.lineTo(rrx, tt);
				} else if(Double.isNaN(rrx)) {
					//phi = 60 did reach top
					path.reset();
					path.moveTo(ll, tt);
					path.lineTo(outWidth_ - llx, tt);
					path.moveTo(llx, tt);
					path.lineTo(rr, tt);
				} else if(Double.isNaN(llx)) {
					//phi = 5 didn't reach top
					path.reset();
					path.moveTo(outWidth_ - rrx, tt);
					path.lineTo(rrx, tt);
				}
			}
		}
		// The path stays empty if no top segment was added, so nothing is drawn in that case.
		g2d.draw(path);
		
		//left and right edges
		if(!equ) {
			// The sides span the full height only when both right corners are on the map.
			// Otherwise the ends come from findBorderY, starting at ±20°.
			if(!tr && !br) {
				path.reset();
				path.moveTo(rr, tt);
				path.lineTo(rr, bb);
				path.moveTo(ll, bb);
				path.lineTo(ll, tt);
				g2d.draw(path);
			} else {
				double tty = tr ? findBorderY(rr, 20) : Double.NaN;
				double bby = br ? findBorderY(rr, -20) : Double.NaN;
				if(!Double.isNaN(tty) && !Double.isNaN(bby)) {
					path.reset();
					path.moveTo(rr, tty);
					path.lineTo(rr, bby);
					path.moveTo(ll, tty);
					path.lineTo(ll, bby);
				} else if(Double.isNaN(tty)) {
					//bby < 0
					path.reset();
					path.moveTo(rr, tt);
					path.lineTo(rr, bby);
					path.moveTo(ll, tt);
					path.lineTo(ll, bby);
				} else {
					//tty > 0
					path.reset();
					path.moveTo(rr, tty);
					path.lineTo(rr, bb);
					path.moveTo(ll, tty);
					path.lineTo(ll, bb);
				}
				g2d.draw(path);
			}
		}
		
		//draw bottom edge
		if(!slobe) {
			// The bottom edge mirrors the top-edge logic with negative starting latitudes.
			if(!spole && !br) {
				path.reset();
				path.moveTo(ll, bb);
				path.lineTo(rr, bb);
				g2d.draw(path);
			} else {
				double llx = spole ? findBorderX(bb, -60) : Double.NaN;
				double rrx = br ? findBorderX(bb, -5) : Double.NaN;
				if(!Double.isNaN(llx) && !Double.isNaN(rrx)) {
					path.reset();
					path.moveTo(outWidth_ - rrx, bb);
					path.lineTo(outWidth_ - llx, bb);
					path.moveTo(llx, bb);
					path.lineTo(rrx, bb);
				} else if(Double.isNaN(rrx)) {
					//phi = -60 did reach bottom
					path.reset();
					path.moveTo(ll, bb);
					path.lineTo(outWidth_ - llx, bb);
					path.moveTo(llx, bb);
					path.lineTo(rr, bb);
				} else if(Double.isNaN(llx)) {
					//phi = -60 didn't reach bottom
					path.reset();
					path.moveTo(outWidth_ - rrx, bb);
					path.lineTo(rrx, bb);
				}
				g2d.draw(path);
			}
		}
		
		//draw the two meridians in case of poles.  the bottom of this
		//might be chopped off, so let the user know.
		if(npole || spole || tr || br) {
			// When a pole or corner cuts into the frame, the meridians at ±179.99999 trace the map
			// outline. They are drawn with a stroke from ProjectionUtils, and the previous stroke
			// is restored afterwards.
			Stroke oldstroke = g2d.getStroke();
			g2d.setStroke(ProjectionUtils.getButtRoundStroke(oldstroke));
			// Calls the superclass directly, because this class's drawMeridian override skips
			// meridians this close to the antimeridian.
			super.drawMeridian(g2d, lambdaC_ + 179.99999, null);
			super.drawMeridian(g2d, lambdaC_ + -179.99999, null);

			g2d.setStroke(oldstroke);
		}
	}
	
	
	/**
	 * Finds the x coordinate of an edge.
	 * @param	yy		the y coordinate in output image
	 * @param	phi0	the starting value of phi.
	 * @return  the x coordinate, or NaN
	 */
	private double findBorderX(double yy, double phi0) {
		// Solves φ + cot(φ)·(1 − cos(θ)) = yP/rS_ for the latitude where the edge meridian (λ =
		// pi) crosses the given row, then returns that point's scaled x on the right half.
		double y = outCenterY_ - yy;
		double yP = y + phiCRad_ * rS_;
		double yPOverRS = yP * invRS_;
		// This is a for λ = pi, so theta traces the edge meridian.
		double a = Math.tan(0.5 * Math.PI * sinPhiTS_) / sinPhiTS_;
		double a2 = a * a;
		boolean found = false;
		double phiRad = Math.toRadians(phi0);
		
		for(int iter = 0; iter < 33; iter++) {
			double sinPhi = Math.sin(phiRad);
			double cosPhi = Math.cos(phiRad);
			double tanPhi = sinPhi / cosPhi;
			double cotPhi = 1 / tanPhi;
			double cscPhi = 1 / sinPhi;
			double thetaRad = 2 * Math.atan(a * sinPhi);
			double sinTheta = Math.sin(thetaRad);
			double cosTheta = Math.cos(thetaRad);
			double onePlusA2SinsqPhi = 1 + a2 * sinPhi * sinPhi;
			// dθ/dφ = 2a·cos(φ)/(1 + a²·sin²(φ)), from θ = 2·atan(a·sin(φ)).
			double dthetaDphi = 2 * a * cosPhi / onePlusA2SinsqPhi;
			
			double func = phiRad + cotPhi * (1 - cosTheta) - yPOverRS;
			double dfunc = 1 - cscPhi * cscPhi * (1 - cosTheta) + cotPhi * sinTheta * dthetaDphi;
			double dphiRad = -func / dfunc;
			
			phiRad += dphiRad;

			if(Math.abs(dphiRad) < 0.00001) {
				found = true;
				break;
			}

		}
		
		// Callers treat NaN as "no crossing found".
		if(!found) {
			return Double.NaN;
		}
		
		double sinPhi = Math.sin(phiRad);
		double tanPhi = Math.tan(phiRad);
		double cotPhi = 1 / tanPhi;
		double thetaRad = 2 * Math.atan(a * sinPhi);
		double x = cotPhi * Math.sin(thetaRad);   //delta x
		
		x = outCenterX_ + x * rS_;  //scaled and offset x
		return x;
	}
	
	
	/**
	 * Finds the y coordinate of an edge.
	 * @param	xx		the x coordinate in output image
	 * @param	phi0	the starting value of phi.
	 * @return  the y coordinate, or NaN
	 */
	private double findBorderY(double xx, double phi0) {
		// Solves cot(φ)·sin(θ) = x/rS_ along the edge meridian for the given column, then returns
		// that point's y, including the shift by phiCRad_.
		double x = xx - outCenterX_;
		double xOverRS = x * invRS_;
		double a = Math.tan(0.5 * Math.PI * sinPhiTS_) / sinPhiTS_;
		double a2 = a * a;
		boolean found = false;
		double phiRad = Math.toRadians(phi0);
		
		for(int iter = 0; iter < 33; iter++) {
			double sinPhi = Math.sin(phiRad);
			double cosPhi = Math.cos(phiRad);
			double tanPhi = Math.tan(phiRad);
			double cotPhi = 1 / tanPhi;
			double cscPhi = 1 / sinPhi;
			double thetaRad = 2 * Math.atan(a * sinPhi);
			double cosTheta = Math.cos(thetaRad);
			double sinTheta = Math.sin(thetaRad);
			double onePlusA2SinsqPhi = 1 + a2 * sinPhi * sinPhi;
			double dthetaDphi = 2 * a * cosPhi / onePlusA2SinsqPhi;
			
			double func = cotPhi * sinTheta - xOverRS;
			double dfunc = -cscPhi * cscPhi * sinTheta + cotPhi * cosTheta * dthetaDphi;
			double dphiRad = -func / dfunc;
			phiRad += dphiRad;

			if(Math.abs(dphiRad) < 0.00001) {
				found = true;
				break;
			}
		}
		
		if(!found) {
			return Double.NaN;
		}
		
		double sinPhi = Math.sin(phiRad);
		double tanPhi = Math.tan(phiRad);
		double cotPhi = 1 / tanPhi;
		double thetaRad = 2 * Math.atan(a * sinPhi);
		double y = (phiRad - phiCRad_) + cotPhi * (1 - Math.cos(thetaRad));   //delta y
		
		y = outCenterY_ - y * rS_;  //scaled and offset y (flipped sign)
		return y;
	}
	

	
	/**
	 * @param phiTS		latitude of the standard parallel
	 * @return  the latitude of the max y
	 */
	private static double findMaxYLatitude(double phiTS) {
		// Finds where dy/dφ along the edge meridian is zero, using the same derivative as dfunc in
		// findBorderX. The search starts at 42° with a step of −2°, and reverses and halves the
		// step each time the derivative changes sign. It stops when |func| < 0.00001 or |step| <
		// 0.00001; after 132 iterations it returns the current latitude.
		double absPhiTS = Math.abs(phiTS);
		
		// Near-zero parallels return a fixed latitude without iterating.
		if(absPhiTS < 0.00001) {
			//equatorial case, phiTS = 0
			return 39.540039;
		}
		
		double phiTSRad = Math.toRadians(absPhiTS);
		double sinPhiTS = Math.sin(phiTSRad);
		double a = Math.tan(0.5 * Math.PI * sinPhiTS) / sinPhiTS;
		double a2 = a * a;
		double phiRad = Math.toRadians(42.0);
		//Begin with a negative step.
		double step = -Math.toRadians(2.0);
		// A sign of zero on the first pass means no reversal can be detected yet.
		double sign = 0;
		
		for(int iter = 0; iter < 132; iter++) {
			double phi = Math.toDegrees(phiRad);
			double sinPhi = Math.sin(phiRad);
			double sinsqPhi = sinPhi * sinPhi;
			double cosPhi = Math.cos(phiRad);
			double tanPhi = sinPhi / cosPhi;
			double cotPhi = 1 / tanPhi;
			double cscPhi = 1 / sinPhi;
			double csc2Phi = cscPhi * cscPhi;
			double thetaRad = 2 * Math.atan(a * sinPhi);
			double sinTheta = Math.sin(thetaRad);
			double cosTheta = Math.cos(thetaRad);
			double onePlusA2SinsqPhi = 1 + a2 * sinsqPhi;
			double dthetaDphi = 2 * a * cosPhi / onePlusA2SinsqPhi;
			double func = 1 - csc2Phi * (1 - cosTheta) + cotPhi * sinTheta * dthetaDphi;
			if(Math.abs(func) < 0.00001) {
				return phi;
			} else if( (func > 0 && sign < 0) || (func < 0 && sign > 0)) {
				if(Math.abs(step) < 0.00001) {
					return phi;
				}
				//we went thru zero
				step = -0.5 * step;
			} 
			//reduce step size near the equator
			if(phi < 10 && Math.abs(step) > 1) {
				step = 0.5 * step;
			}
			phiRad += step;
			
			// Records the sign of this pass so the next pass can detect a crossing through zero.
			if(func > 0) {
				sign = 1;
			} else {
				sign = -1;
			}
		}
		
		return Math.toDegrees(phiRad);
	}
	
	@Override
	protected void drawMeridian(Graphics2D g2d, double lon, String label) {
		// Meridians farther than 179.99999° from the center are left to drawBorderLines, which
		// draws them itself through the superclass.
		double absLambda = Math.abs(
				MapUtils.normalizeMP180(lon - lambdaC_));
		if(absLambda > 179.99999) {
			return;  //don't draw a meridian here
		}
		super.drawMeridian(g2d, lon, label);
	}
	
}  //end of class
