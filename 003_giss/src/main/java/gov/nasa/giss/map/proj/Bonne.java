/*
 * Implements the Bonne pseudoconic projection. Latitude becomes the radius alpha = cot(phi1) +
 * phi1 - phi from a cone apex, and longitude becomes the angle beta = lambda*cos(phi)/alpha.
 * setStandardParallel derives the radian and cotangent fields that every formula reads, then calls
 * autoscale. prepareScaling uses two Newton solvers to find the map's widest point and, when one
 * exists, the tip of the inner lobe; from these it sets the size factors and the vertical shift
 * yshift_. The forward, inverse and inverse-array methods all apply that same shift, and the
 * drawing overrides build their curves by sampling transformLL2XY.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Definition of a Bonne Projection, a pseudoconical projection whose shape is
 * controlled by a selectable standard parallel.
 */
public class Bonne extends BiSymmetricProjection {
	/**
	 * Name of this projection, for display purposes.
	 */
	public static final String PROJECTION_NAME = "Bonne";

	/**
	 * The properties of this projection, a combination of flags defined in
	 * ProjectionInfo.
	 */
	public static final int PROPERTIES = ProjProperties.PSEUDOCONIC;

	// default reference latitude, in degrees
	private static final double DEFAULT_PHI1 = 50.;

	/**
	 * Handed to the superclass constructor; prepareScaling later supplies its own width and height
	 * factors through setSizeFactors.
	 */
	private static final double WIDTH_FACTOR = 2.*Math.PI;
	private static final double HEIGHT_FACTOR = Math.PI;
	

	private double phi1_ = DEFAULT_PHI1;  // reference latitude, in degrees
	private double phi1Rad_;						// reference latitude, in radians
	private double cotPhi1_;			// cot(phi1_)
	/**
	 * Added to every forward y and subtracted in every inverse y, so the middle of the map's
	 * vertical extent lands on outCenterY_.
	 */
	private double yshift_;			// shift of center y scaled to [-1,1] range
	
	// an inner lobe appears when |phi1_| exceeds 11.5232593818 degrees.
	// The following says where the tip of that lobe is.
	private double lobeTipLat_;  // latitude of tip of inner lobe

	
	// the reference latitude is the only projection parameter
	private ProjDoubleParameter phi1Param_ = new ProjDoubleParameter("Latitude of standard parallel",
			"Std. Parallel", "\u00B0N", DEFAULT_PHI1, -90., 90., true, true);


	/**
	 * Constructor for Bonne with the default central lat & lon,
	 * and specified image size.
	 *
	 * @param width - int width of image in pixels
	 * @param height - int height of image in pixels
	 */
	public Bonne(int width, int height) {
		this(width, height, 0, 0);
	}
	/**
	 * Convenience interface for constructor of Bonne with the 
	 * default central lat & lon, specified image size and margins.
	 *
	 * @param size - width & height dimensions of image in pixels
	 * @param margins - horiz & vert margins, in pixels
	 */
	public Bonne(Dimension size, Dimension margins) {
		this(size.width, size.height, margins.width, margins.height);
	}
	/**
	 * Constructor which sets the image size, pixel margins, and default central 
	 * latitude and longitude.
	 *
	 * @param width - int width of image in pixels
	 * @param height - int height of image in pixels
	 * @param xmargin - horiz margin in pixels (on each of left and right sides)
	 * @param ymargin - vert margin in pixels (on each of top and bottom sides)
	 */
	public Bonne(int width, int height, int xmargin, int ymargin) {
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
				WIDTH_FACTOR, HEIGHT_FACTOR);

		// Set the available parameters for this projection.
		addParameter(phi1Param_);
		// The parameter is registered before autoscale runs, so scaling happens with the parameter
		// list already complete.
		setStandardParallel(phi1_);
	}

	/* (non-Javadoc)
		 * @see gov.nasa.giss.map.proj.MapProjection#parameterChanged(gov.nasa.giss.map.proj.ProjParameterEvent)
		 */
	@Override
	public void parameterChanged(ProjParameterEvent e) {
		// A null event, or one whose source is the standard-parallel parameter, re-reads that
		// parameter's value. Any other source is rejected with an exception.
		final ProjExtraParameter p = (e == null) ? null : (ProjExtraParameter) e.getSource();
		if (p == null || p == phi1Param_) {
			setStandardParallel(phi1Param_.getValue());
		} else {
			throw new IllegalArgumentException("Unknown parameter");
		}
	}

	/**
	 * Set the standard parallel (reference latitude) and rescale.
	 *
	 * @param lat - reference latitude in degrees, in range [-90,90]
	 */
	public void setStandardParallel(double lat) {
		if (Math.abs(lat) > 90.)
			throw new IllegalArgumentException("Reference latitude out of valid range");
		phi1_ = lat;
		// An exact zero would make the tangent zero and cotPhi1_ infinite, so it is nudged to 1e-6
		// degrees.
		if (phi1_ == 0.) phi1_ = 1.e-6;
		phi1Rad_ = Math.toRadians(phi1_);
		// cotPhi1_ and phi1Rad_ must be updated before autoscale, because prepareScaling and all
		// the transforms read them.
		cotPhi1_ = 1./Math.tan(phi1Rad_);
		autoscale();
	}

	
	/**
	 * Prepare for scaling by updating variables as necessary for projection computations.
	 * Do whatever needs to be done to allow calls to transformLL2XYIgnoreMargins
	 * without having regard regard to the width, height or margins of the generated image.
	 */
	@Override
	protected void prepareScaling() {
		// Half-width is x on the edge meridian (lambda = pi) at the latitude where that x peaks;
		// the latitude is found by Newton iteration in latitudeOfMaxX.
		final double latX = latitudeOfMaxX();
		final double phiRad = Math.toRadians(latX);
		final double alphaRad = cotPhi1_ + phi1Rad_ - phiRad;
		final double betaRad = Math.PI * Math.cos(phiRad)/alphaRad;
		final double widthFactor = alphaRad * Math.sin(betaRad);
		
		// height factor based on largest positive or negative extent of data coordinate y
		// as reckoned from the "scaled" center, yScaledCenter
		final double phiRad1 = (phi1_ > 0.) ? Math.PI/2. : -Math.PI/2.;
		// y1 is the y of the pole on the same side as phi1. Because a pole has beta = 0, this
		// reduces to y1 = -(phi1Rad_ - pi/2); for phi1 = 10 degrees, y1 = 1.5708 - 0.1745 =
		// 1.3963.
		final double alphaRad1 = cotPhi1_ + phi1Rad_ - phiRad1;
		final double y1 = cotPhi1_ - alphaRad1;


		// y2 is the opposite pole, which comes out as -(phi1Rad_ + pi/2). For phi1 = 10 degrees it
		// is -1.7453.
		final double phiRad2 = (phi1_ > 0.) ? -Math.PI/2. : Math.PI/2.;
		final double alphaRad2 = cotPhi1_ + phi1Rad_ - phiRad2;
		final double y2 = cotPhi1_ - alphaRad2;
			
		// height factor based on either the pole or the lobe, whichever is lower (if low enough)
		// as determined by the lobe tip latitude when/if it exists and the phi1_ limit
		// on where the inner lobe appears
		double yy;
		// Only beyond this |phi1| is an inner lobe looked for; below it the vertical extent runs
		// from pole to pole.
		if (Math.abs(phi1_) > 11.5232593818) {
			lobeTipLat_ = latitudeOfLobeMaxY();
			// NaN from the solver is treated as no lobe, so the near pole is used.
			if (Double.isNaN(lobeTipLat_)) {
				lobeTipLat_ = 0.;
				yy = y1;
			} else {
				final double phiRad3 = Math.toRadians(lobeTipLat_);
				final double alphaRad3 = cotPhi1_ + phi1Rad_ - phiRad3;
				final double betaRad1 = Math.PI * Math.cos(phiRad3)/alphaRad3;
				yy = (cotPhi1_ - alphaRad3 * Math.cos(betaRad1));
			}
		} else {
			lobeTipLat_ = 0.;
			yy = y1;
		}
		// The extent is taken from whichever of the lobe tip and the near pole lies farther from y
		// = 0.
		if (Math.abs(y1) > Math.abs(yy)) yy = y1;
		// yshift_ shifts height factor's center above/below the y = 0 "natural" center
		yshift_  = -0.5 * (yy + y2);

		// With no lobe this gives yshift_ = phi1Rad_ and a height factor of pi/2. For phi1 = 10
		// degrees: yshift_ = -0.5*(1.3963 - 1.7453) = 0.1745, and the height factor is 0.5*3.1416
		// = 1.5708.
		final double heightFactor = 0.5 * Math.abs(yy - y2);
		setSizeFactors(widthFactor, heightFactor);
	}
	
	
	/**
	 * Get map coordinates, image based, for a given lat/long, with NO regard to
	 * margins.
	 * <p> The latitude must be in the range [-90,90]&#176;.
     * Note the returned x,y coordinates might lie outside of the image bounds.
	 *
	 * @param lon = Longitude, in degrees
	 * @param lat = Latitude, in degrees
	 * 
	 * @return Point2D.Double(x,y) in image pixels (origin at top left)
	 */
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		if (Math.abs(lat) > 90.) 
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		final double phiRad = Math.toRadians(lat);
		final double alphaRad = cotPhi1_ + phi1Rad_ - phiRad;
		// A near-zero alpha is the cone apex (for example phi1 = 90 at the north pole, where alpha
		// = pi/2 - pi/2). Dividing by it would blow up beta, so the point is placed on the central
		// x at the shifted centre.
		if (Math.abs(alphaRad) < 1.e-5) {
			// top or bottom limits
			return new Point2D.Double(outCenterX_,
					outCenterY_ - yshift_ * rS_);
		}
		final double lambdaRad = lonToLambdaRad(lon);
		final double betaRad = lambdaRad * Math.cos(phiRad)/alphaRad;
		double x = alphaRad * Math.sin(betaRad);
		// The cone apex sits at y = cotPhi1_. For lat = phi1 and lambda = 0, alpha equals cotPhi1_
		// and beta is 0, so y reduces to yshift_.
		double y = yshift_ + cotPhi1_ - alphaRad * Math.cos(betaRad);
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;
		return new Point2D.Double(x, y);
	}


	/**
	 * Get lat/long values for a given map coordinate, image based.
	 *
	 * @param xx = map coordinate, in image pixels (origin at top left)
	 * @param yy = map coordinate, in image pixels 
	 * @return PointLL(lambda,phi), in degrees, or null if outside the map
	 */
	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		final double x = xx - outCenterX_;  // relative to central x
		final double y = outCenterY_ - yy;

		// Anything beyond the precomputed pixel half-extents is rejected before any trigonometry
		// is done.
		if (Math.abs(x) > dxMax_)
			return null;
		if (Math.abs(y) > dyMax_)
			return null;
		
		// scaled x,y
		double xOverRS = x * invRS_;
		// Undoing the shift makes yOverRS = 0 on the central meridian map back to phi = phi1.
		// There x = 0 gives alpha = y1 and beta = 0, so phiRad = phi1Rad_ + yOverRS.
		double yOverRS = y * invRS_ - yshift_;
		// y offset from pole
		double y1 = cotPhi1_ - yOverRS;

		// For a southern standard parallel the apex lies below the map and cotPhi1_ is negative,
		// so the radius and both atan2 arguments are negated to keep alpha's sign consistent with
		// the forward formula.
		final double pmFac = phi1_ < 0. ? -1. : 1.;  // preserves sign of distance from pole
		final double alphaRad = pmFac * Math.hypot(xOverRS, y1);
		final double phiRad = cotPhi1_ + phi1Rad_ - alphaRad;
		// Radii that would put the latitude past a pole lie outside the map.
		if (Math.abs(phiRad) > Math.PI/2.)
			return null;
		final double betaRad = Math.atan2(pmFac * xOverRS, pmFac * y1);
		final double lambdaRad = betaRad*alphaRad/Math.cos(phiRad);
		// A longitude offset past 180 degrees means the pixel lies outside the east or west
		// border.
		if (Math.abs(lambdaRad) > Math.PI)
			return null;
		final double lambda = Math.toDegrees(lambdaRad);
		final double phi = Math.toDegrees(phiRad);
		// The returned longitude is the central longitude plus the offset; it is not wrapped here.
		return new PointLL(lambdaC_ + lambda, phi);
	}
	
	
	/**
	 * Calculate arrays of valid reverse transformed lat/lon, indexed by x,y pixel number.
	 * <p> A unique latitude/longitude is computed for every valid pixel with
	 * non-negative x and placed in that pixel and its x-reflected counterpart.
	 */
	@Override
	protected void calculateInverseArray() {
		synchronized (this) {
			final double pmFac = phi1_ < 0. ? -1. : 1.;  // preserves sign of distance from pole
			// Rows and columns are pixel-centre offsets (+0.5) from the output centre. Only x >= 0
			// is computed, and set2SymmetricPoints fills in the mirrored pixel.
			for (int iy = -dyMax_; iy < dyMax_; iy++) {
				double y = iy + 0.5;
				// scaled y
				double yOverRS = y * invRS_ - yshift_;
				// y offset from pole
				double y1 = cotPhi1_ - yOverRS;
				for (int ix = 0; ix < dxMax_; ix++) {
					double x = ix + 0.5;
					double xOverRS = x * invRS_;
					final double alphaRad = pmFac * Math.hypot(xOverRS, y1);
					final double phiRad = cotPhi1_ + phi1Rad_ - alphaRad;
					if (Math.abs(phiRad) > Math.PI/2.)
						continue;
					final double betaRad = Math.atan2(pmFac * xOverRS, pmFac * y1);
					final double lambdaRad = betaRad*alphaRad/Math.cos(phiRad);
					// Along a row lambda grows with x, so without a lobe the rest of the row is
					// off the map. With a lobe, pixels farther out can fall back inside it, so the
					// scan keeps going.
					if (lambdaRad > Math.PI) {
                                            // if there is no lobe, can break out now
                                            if (Math.abs(phi1_) < 11.5232593818) break;
                                            // but if there is a lobe, can't break out that way;
                                            // must continue to look to map what is in the lobe!!!
				    } else {
                                        	set2SymmetricPoints(ix, iy, 
					        Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));
                                    }
				}
			}
		}
	}

	
	//-------------------------------------------------------------------------
	// OVERRIDDEN PLOTTING FUNCTIONS

	/**
	 * Draw the eastern and western exterior border lines.
	 */
	@Override
	protected void drawBorderLines(Graphics2D g2d) {
		// The borders are drawn as meridians just inside plus and minus 180 degrees, so each stays
		// on its own side of the cut.
		Bezier bcurve = makeMeridianBezier(lambdaC_ + 179.99999);
		if (bcurve != null)
			bcurve.draw(g2d);
		bcurve = makeMeridianBezier(lambdaC_ - 179.99999);
		if (bcurve != null)
			bcurve.draw(g2d);
	}
	
	
	/**
	 * Draw a complete parallel of latitude as an arc or circle.
	 * Override is necessary because the parallel appears as an arc but with
	 * a different projection center.
	 * Note that the label argument is ignored.
	 *
	 * @param g2d - Graphics2D for drawing
	 * @param lat - latitude in degrees
	 * @param label - label for this parallel
	 */
	@Override
	protected void drawParallel(Graphics2D g2d, double lat, String label) {
		// Parallels are circular arcs centred on the cone apex, so the west-edge, central and
		// east-edge points fix the whole arc.
		double lon1 = lambdaC_ - 179.99999;
		double lon2 = lambdaC_;
		double lon3 = lambdaC_ + 179.99999;
		Point2D.Double dot1 = transformLL2XY(lon1, lat);
		Point2D.Double dot2 = transformLL2XY(lon2, lat);
		Point2D.Double dot3 = transformLL2XY(lon3, lat);
		GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
	}
	
	
	/**
	 * Draw a complete meridian (line of longitude).
	 * The meridian opposite the central meridian is skipped.
	 * Note that the label argument is ignored.
	 *
	 * @param g2d - Graphics2D for drawing
	 * @param lon - longitude in degrees
	 * @param label - label for this meridian
	 */
	@Override
	protected void drawMeridian(Graphics2D g2d, double lon, String label) {
		double dlon = MapUtils.normalize360(lon - lambdaC_);
		// The meridian opposite the centre is the split line already drawn by drawBorderLines, so
		// it is skipped here.
		if (Math.abs(dlon - 180) < 1.e-5) return;
		
		Bezier bcurve = makeMeridianBezier(lon);
		if (bcurve != null)
			bcurve.draw(g2d);
	}
	
	
	
//-----------------------------------------------------------------
	
	// Function returns a Bezier representing a meridian subject to
	// range limits of the projection.
	private Bezier makeMeridianBezier(double lon) {
		// start from south:
		ArrayList<Point2D.Double> ptlist = new ArrayList<>(240);
		// Steps are 0.5 degrees below |lat| 85, 0.25 degrees up to 89, and 0.1 degrees beyond.
		// That gives roughly 390 samples, with the extra ones near the poles, where meridians
		// curve most sharply.
		double lat = -90.;
		while (lat < 90.) {
			Point2D.Double dot = transformLL2XY(lon, lat);
			if (dot != null)
				ptlist.add(new Point2D.Double(dot.x, dot.y));
			
			// make subdivisions finer as we approach pole
			double absLat = Math.abs(lat);
			if (absLat >= 89.)
				lat += 0.1;
			else if (absLat >= 85.)
				lat += 0.25;
			else
				lat += 0.5;
		}
		// wrap up at north pole
		Point2D.Double dot = transformLL2XY(lon, 90.);
		// The loop stops short of 90 degrees, so the north pole is added explicitly to make the
		// curve end there.
		ptlist.add(new Point2D.Double(dot.x, dot.y));
		return new Bezier(false, ptlist);
	}

	
	/**
	 * Get latitude of the point in an octant having the maximum value of x (scaled coordinate
	 * relative to center) for a given phi_1.
	 * 
	 * @return latitude in degrees
	 */
	private double latitudeOfMaxX() {
		// Bonne x = a(phi)sin(b(phi)) = alpha * sin(beta)
		// with alpha = cot(phi1) + phi1 - phi, in radians
		//    beta = pi * cos(phi) / alpha
		//
		// Note alpha can be zero at one if not both extremes
		// dx/dphi = dalpha/dphi * sin(beta) + alpha * dbeta/dphi *cos(beta)
		//  dalpha/dphi = -1
		// dbeta/dphi = ( (cos(phi)*(-1) - pi * -sin(phi)) * alpha - (pi * cos(phi)) * -1)/alpha^2
		// or
		// dbeta/dphi = (-pi * sin(phi) + beta)/alpha

		if (phi1_ == 0.) return 0.;  // handle degenerate case
		// set a first guess for phiRad by putting phi1 near x = 0
		double phiRad = -Math.toRadians(0.5 * phi1_);
		// Newton approach to find zero of dx/dphi of form f(x + dx) = 0 = f(x) + dx * f'(x)
		for (int iter = 0; iter < 33; iter++) {
			// The Newton step drives func, which is dx/dphi for lambda = pi, toward zero. It
			// starts from -phi1/2, takes at most 33 steps, and stops once a step is under 1e-5
			// radians.
			final double sinPhi = Math.sin(phiRad);
			final double cosPhi = Math.cos(phiRad);
			final double alphaRad = cotPhi1_ + phi1Rad_ - phiRad;
			final double betaRad = Math.PI * cosPhi/ alphaRad;
			final double sinBeta = Math.sin(betaRad);
			final double cosBeta = Math.cos(betaRad);
			final double dbetaRad = (-Math.PI * sinPhi + betaRad)/ alphaRad;
			final double dsinBeta = cosBeta * dbetaRad;
			final double dcosBeta = -sinBeta * dbetaRad;
			// func = d(alpha*sin(beta))/dphi. This uses dalpha/dphi = -1 and dbeta/dphi = (beta -
			// pi*sin(phi))/alpha.
			final double func = -sinBeta + alphaRad * dsinBeta;
			final double dfunc = (alphaRad * dcosBeta) * dbetaRad
					- cosBeta * Math.PI * cosPhi;
			final double dphiRad = -func/dfunc;
			phiRad += dphiRad;
			if (Math.abs(dphiRad) < 1.e-5) break;  // close enough
		}
		return Math.toDegrees(phiRad);
	}

	
	/**
	 * Get latitude of the point in an octant having the maximum value of y (scaled coordinate
	 * relative to center) for a given phi_1.
	 * First checks to see if using a lobe makes sense, only if |phi1| > 11.5232593818 degrees.
	 * <p> Uses, in one octant, y = cot(phi1) - alpha * cos(beta).
	 * @return latitude in degrees if it exists; else NaN.
	 */
	private double latitudeOfLobeMaxY() {
		// Returns NaN when |phi1| is at or below the threshold, and prepareScaling treats that as
		// having no lobe.
		if (Math.abs(phi1_) <= 11.5232593818) return Double.NaN;
		
		// Bonne y = cot(phi1) - alpha * cos(beta),  alpha and beta as above.
		// dy/dphi = -dalpha/dphi * cos(beta) + alpha * sin(beta)*dbeta/dphi
		//  dalpha/dphi = -1
		// dbeta/dphi = (-pi * sin(phi) + beta)/alpha
		// d2alpha/dphi2 = 0
		// Newton iteration on the zero of dy/dphi

		double dalphaRad = -1.;
		
		// Newton iteration starts at 45 degrees in the hemisphere of phi1 and uses the same
		// 33-step limit and 1e-5 radian stopping rule as latitudeOfMaxX.
		double phiRad = Math.toRadians(45.);
		if (phi1_ < 0.) phiRad = -phiRad;
		for (int iter = 0; iter < 33; iter++) {
			final double sinPhi = Math.sin(phiRad);
			final double cosPhi = Math.cos(phiRad);
			final double alphaRad = cotPhi1_ + phi1Rad_ - phiRad;
			final double alphaRad2 = alphaRad * alphaRad;
			final double betaRad = Math.PI * cosPhi/ alphaRad;
			final double sinBeta = Math.sin(betaRad);
			final double cosBeta = Math.cos(betaRad);
			final double dbetaRad = (-Math.PI * sinPhi)/ alphaRad
					+ betaRad / alphaRad;
			final double d2betaRad = (-Math.PI * cosPhi) / alphaRad
					+ Math.PI * sinPhi * dalphaRad / alphaRad2
					+ dbetaRad / alphaRad + betaRad / alphaRad2;
			final double dsinBeta = cosBeta * dbetaRad;
			final double dcosBeta = -sinBeta * dbetaRad;
			final double d2cosBeta = -(dsinBeta * dbetaRad
					+ sinBeta * d2betaRad);
			// func is dy/dphi for y = cot(phi1) - alpha*cos(beta), and dfunc is its derivative
			// with dalphaRad fixed at -1. The root is where the lobe's y peaks.
			final double func = cosBeta - alphaRad * dcosBeta;
			final double dfunc = dcosBeta - dalphaRad * dcosBeta
					- alphaRad * d2cosBeta;
			final double dphiRad = -func/dfunc;
			phiRad += dphiRad;
			if (Math.abs(dphiRad) < 1.e-5) break;  // close enough
		}
		return Math.toDegrees(phiRad);
	}
	
}
