/*
 * Projects longitude and latitude onto a diamond, a square turned 45°, whose corners lie
 * sqrt2timesKRS_ from (outCenterX_, outCenterY_), with the poles at the top and bottom corners.
 * The forward transform works in the first quadrant and derives two elliptic amplitudes, choosing
 * their signs by side. It then rotates the two elliptic integrals by 45° into x and y. The inverse
 * rotates back and solves through Jacobi sn. The cached half-diagonal bounds both the inverse test
 * and the drawing. calculateInverseArray solves one quadrant of the lookup arrays, which
 * set4SymmetricPoints mirrors into four.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.Elliptic;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Implementation of projection "Adams World in a Square II" for Map View.
 */
public class AdamsWorldInASquare2
extends AbstractProjection {

	public static final String PROJECTION_NAME = "Adams World in a Square II";
	public static final int PROPERTIES = ProjProperties.CONFORMAL;

	/** 1/sqrt(2) */
	private static final double MODULUS = 0.70710678118654757;

	/** 1/2 */
	private static final double MODULUS2 = MODULUS * MODULUS;

	/** Complete elliptic integral of the first kind, K(1/2) = 1.8540746773013719 */
	private static final double CAP_K = 1.8540746773013719;

	/** sqrt(2) &middot; K = 2.62205755429212 */
	private static final double SQRT2_TIMES_K = 2.62205755429212;

	/** 2.62205755429212 */
	private static final double WIDTH_FACTOR = 2.62205755429212;

	/** 2.62205755429212 */
	private static final double HEIGHT_FACTOR = 2.62205755429212;

	/**
	 * Half-diagonal of the diamond in pixels, WIDTH_FACTOR·rS_; it is meaningful only after
	 * finishScaling has run.
	 */
	private double sqrt2timesKRS_;

	/**
	 * Constructs the Adams World in a Square II Projection centered at
	 * (<i>lambda<sub>c</sub>, phi<sub>c</sub></i>) = (0&#176;, 0&#176;)
	 * and output size (<i>out_width</i>, <i>out_height</i>). 
	 * @param	out_width		output width in pixels
	 * @param	out_height		output height in pixels
	 */
	public AdamsWorldInASquare2(int out_width, int out_height) {
		this(out_width, out_height, 0, 0);
	}

	/**
	 * Constructs the Adams World in a Square II Projection centered at
	 * (<i>lambda<sub>c</sub>, phi<sub>c</sub></i>) = (0&#176;, 0&#176;)
	 * and output size (<i>out_size</i>.width, <i>out_size</i>.height). 
	 * @param	out_size		output size in pixels
	 * @param	out_margins		output margins (width and height) in pixels
	 */
	public AdamsWorldInASquare2(Dimension out_size, Dimension out_margins) {
		this(out_size.width, out_size.height, out_margins.width, out_margins.height);
	}

	/**
	 * Constructs the Adams World in a Square II Projection centered at
	 * (<i>lambda<sub>c</sub>, phi<sub>c</sub></i>) = (0&#176;, 0&#176;)
	 * and output size (<i>out_width</i>, <i>out_height</i>)
	 * and output margins (<i>out_xmargin</i>, <i>out_ymargin</i>). 
	 * @param	out_width		output width in pixels
	 * @param	out_height		output height in pixels
	 * @param	out_xmargin		output x-margin in pixels
	 * @param	out_ymargin		output y-margin in pixels
	 */
	public AdamsWorldInASquare2(int out_width, int out_height, int out_xmargin, int out_ymargin) {
		super(PROJECTION_NAME, PROPERTIES, out_width, out_height, out_xmargin, out_ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
		// The half-diagonal depends on rS_, so it is computed once the base constructor has set
		// the scale.
		finishScaling();
	}

	/**
	 * Updates the scaled half-diagonal of the bounding square.
	 */
	@Override
	protected void finishScaling() {
		// Must run whenever rS_ changes, because the pole cases, the inverse diamond test and all
		// drawing read this cached value instead of recomputing it.
		sqrt2timesKRS_ = WIDTH_FACTOR * rS_;
	}

	// @see ProjectionInterface
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		if (Math.abs(lat) > 90.) throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");

		// poles to corners
		if (lat >= 90.0) {
			// The general formulas give the same corner: φ = 90° gives cosA = 0, cosB = 1 and sinM
			// = sinN = 1, so z = w = K and (x, y) = (0, √2·K).
			return new Point2D.Double(outCenterX_, outCenterY_ - sqrt2timesKRS_);
		} else if (lat <= -90.0) {
			return new Point2D.Double(outCenterX_, outCenterY_ + sqrt2timesKRS_);
		}

		double lambdaRad = lonToLambdaRad(lon);
		double absLambdaRad = Math.abs(lambdaRad);

		double sinHalfLambda = Math.sin(0.5*absLambdaRad);

		// convert to radians
		double phiRad = Math.toRadians(lat);
		double absPhiRad = Math.abs(phiRad);

		double sinPhiP = Math.tan(0.5*absPhiRad);
		double cosPhiP = Math.sqrt(1.0 - sinPhiP*sinPhiP);

		// projection equations
		double cosA = cosPhiP*sinHalfLambda;
		double cosB = sinPhiP;

		double sinA = Math.sqrt(1.0 - cosA*cosA);
		double sinB = Math.sqrt(1.0 - cosB*cosB);

		double cosAcosB = cosA*cosB;
		double sinAsinB = sinA*sinB;

		double sinM = Math.sqrt(Math.min(1.0, 1.0 + cosAcosB - sinAsinB));
		double sinN = Math.sqrt(Math.abs(1.0 - cosAcosB - sinAsinB));

		double mmm = Math.asin(sinM);
		double nnn = Math.asin(sinN);

		// choose the signs of m and n by the side of the rotated axes
		if (sinPhiP + cosA < 0.) mmm = -mmm;
		if (sinPhiP - cosA < 0.) nnn = -nnn;

		double z = Elliptic.ellipticF(mmm, MODULUS2);
		double w = Elliptic.ellipticF(nnn, MODULUS2);

		// This 45° rotation of (z, w) is what tilts the square into a diamond.
		double x = MODULUS * (z - w);
		double y = MODULUS * (z + w);

		if (lambdaRad < 0.0) x = -x; // mirror symmetry about central meridian
		if (phiRad < 0.0) y = -y; // mirror symmetry about equator

		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_; // subtract because y-axis points down

		return new Point2D.Double(x, y);
	}

	/**
	 * Recentres and flips y, and returns null outside the diamond where |x| + |y| exceeds
	 * sqrt2timesKRS_. It then solves in the first quadrant in rS_ units and restores signs.
	 * lambdaC_ is added without normalizing.
	 */
	@Override
	public PointLL transformXY2LL(double x, double y) {
		x -= outCenterX_;
		y = outCenterY_ - y; // subtract because y-axis points down
		if (Math.abs(x) + Math.abs(y) > sqrt2timesKRS_) return null;

		double xRS = Math.abs(x)*invRS_; // 1/rS_
		double yRS = Math.abs(y)*invRS_; // 1/rS_
		double[] absLL = transformAbsXYrs2LL(xRS, yRS);
		if (absLL == null) return null;
		double lambda = absLL[0];
		double phi = absLL[1];

		if (y < 0.0) phi = -phi;
		if (x < 0.0) lambda = -lambda;
		lambda += lambdaC_;

		return new PointLL(lambda, phi);
	}

	/**
	 * Fills the inverse arrays with lambda (longitude) and phi (latitude) values
	 * and source pixel indices for each output pixel. They should be recalculated
	 * if the center longitude (<i>lambda<sub>c</sub></i>) changes.
	 * 
	 * @see				#transformXY2LL
	 */
	@Override
	protected void calculateInverseArray() {
		// The fill holds this object's monitor, so code synchronized on the same instance cannot
		// interleave with a half-filled array.
		synchronized (this) {
			// take advantage of 4-fold symmetry
			for (int iy = 0; iy < dyMax_; iy++) {
				double yy = iy + 0.5;
				double yRS = yy*invRS_; // 1/rS_
				for (int ix = 0; ix < dxMax_; ix++) {
					// Once the pixel center's x + y, iy + ix + 1, passes sqrt2timesKRS_, every later
					// pixel in the row also lies outside the diamond, so the row ends and those
					// output pixels are not written.
					if (iy + ix + 1 > sqrt2timesKRS_) break; // outside the diamond
					double xx = ix + 0.5;
					double xRS = xx*invRS_; // 1/rS_
					double[] absLL = transformAbsXYrs2LL(xRS, yRS);
					if (absLL == null) break;
					set4SymmetricPoints(ix, iy,	absLL[0], absLL[1]);
				}
			}
		}
	}


	/**
	 * Inverse elliptic transformation. Preconditions:
	 * <ul><li><i>x</i>, <i>y</i> &ge; 0,</li>
	 * <li><i>x</i>/<i>Rs</i> &le; 1.8540746773013719, and</li>
	 * <li><i>y</i>/<i>Rs</i> &le; 1.8540746773013719.</li></ul>
	 * <dl><dt>postcondition:</dt>
	 * <dd>double[] LL has length 2</dd></dl>
	 * 
	 * @param	x		x value
	 * @param	y		y value
	 * @see	Elliptic#jacobiSnCnDn
	 * @see	#calculateInverseArray()
	 */
	private double[] transformAbsXYrs2LL(double x, double y) {
		// rotate by 45 degrees
		double xx = MODULUS * (x + y);
		// Reverses the forward rotation: from x = (z − w)/√2 and y = (z + w)/√2 it follows that z
		// = (x + y)/√2 and w = (y − x)/√2.
		double yy = MODULUS * (-x + y);
		double[] jacobiM = Elliptic.jacobiSnCnDn(xx, MODULUS2);
		double[] jacobiN = Elliptic.jacobiSnCnDn(yy, MODULUS2);
		double sinM = jacobiM[0];
		double sinN = jacobiN[0];
		double sinSqM = sinM*sinM;
		double sinSqN = sinN*sinN;

		// Half the sum and difference of sin²M and sin²N give sinAsinB and cosAcosB, which the
		// forward square-root formulas imply.
		double sinAsinB = -0.5*(sinSqM + sinSqN - 2.);
		double cosAcosB = 0.5*(sinSqM - sinSqN);

		double cosAplusB = cosAcosB - sinAsinB;
		double cosAminusB = cosAcosB + sinAsinB;

		double aPlusB = Math.acos(cosAplusB);
		// acos cannot give the sign of A − B. Forward, n is negative exactly when B > A, and then
		// w < 0, meaning y < x. So A − B is negated unless y exceeds x.
		double aMinusB = (y > x) ? Math.acos(cosAminusB) : -Math.acos(cosAminusB);

		double a = 0.5*(aPlusB + aMinusB);
		double b = 0.5*(aPlusB - aMinusB);

		double cosA = Math.cos(a);
		double cosB = Math.cos(b);
		// Forward, cosB was sinPhiP, which holds tan(φ/2), and cosA was cosPhiP·sin(λ/2), so these
		// lines read both straight back.
		double sinPhiP = cosB;
		double phiPRad = Math.asin(sinPhiP);
		double cosPhiP = Math.cos(phiPRad);
		double phiRad = 2.0*Math.atan(sinPhiP);
		double sinHalfLambda = cosA/cosPhiP;
		double lambdaRad = 2.0*Math.asin(Math.min(sinHalfLambda, 1.0));

		// convert output to degrees
		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);

		return new double[] { lambda, phi };
	}

	/** 
	 * Fill four symmetric points in <i>inverse</i> from the quadrant
	 * of the output.
	 * 
	 * @param	ix			x pixel in top right quadrant of destination
	 * @param	iy			y pixel in top right quadrant of destination
	 * @param	lambda		lambda (in degrees) center of top right pixel in destination
	 * @param	phi			phi (in degrees) center of top right pixel in destination
	 * @see	#calculateInverseArray
	 */
	protected void set4SymmetricPoints(int ix, int iy, double lambda, double phi) {
		// Column outCenterX_+ix mirrors outCenterX_−1−ix, and row outCenterY_−1−iy mirrors
		// outCenterY_+iy; pixels whose group falls partly off the image are skipped whole.
		int newx = outCenterX_ + ix; // column in right half of destination
		int newy = outCenterX_ - 1 - ix; // column in left half of destination
		int newz = outCenterY_ - 1 - iy; // row in top half of destination
		int neww = outCenterY_ + iy; // row in bottom half of destination
		if (newz < 0 || newz >= outHeight_ ||
				neww < 0 || neww >= outHeight_ ||
				newx < 0 || newx >= outWidth_ ||
				newy < 0 || newy >= outWidth_) return;

		int i = newz*outWidth_ + newx; // top right quadrant of destination
		int h = newz*outWidth_ + newy; // top left quadrant of destination
		int j = neww*outWidth_ + newx; // bottom right quadrant of destination
		int k = neww*outWidth_ + newy; // bottom left quadrant of destination

		// The right pair gets lambdaC_ + λ and the left pair lambdaC_ − λ, normalized with
		// MapUtils.normalize360; the bottom rows take −φ.
		invArrayLon_[i] = MapUtils.normalize360(lambdaC_ + lambda);
		invArrayLon_[h] = MapUtils.normalize360(lambdaC_ - lambda);
		invArrayLon_[j] = invArrayLon_[i];
		invArrayLon_[k] = invArrayLon_[h];

		invArrayLat_[i] = phi;
		invArrayLat_[h] = phi;
		invArrayLat_[j] = -phi;
		invArrayLat_[k] = -phi;

		// get source pixel numbers
		int srcPixVertLat = getSrcPixelY(phi);
		int srcPixVertLatMinus = getSrcPixelY(-phi);

		int srcPixVertLon = getSrcPixelX(lambdaC_ + lambda);
		int srcPixVertLonMinus = getSrcPixelX(lambdaC_ - lambda);

		// A −1 from getSrcPixelY or getSrcPixelX leaves that invArray_ entry unwritten, so those
		// pixels keep whatever they held before.
		if (srcPixVertLat > -1) {
			if (srcPixVertLon > -1)
				invArray_[i] = srcPixVertLat * srcWidth_ + srcPixVertLon;
			if (srcPixVertLonMinus > -1)
				invArray_[h] = srcPixVertLat * srcWidth_ + srcPixVertLonMinus;
		}

		if (srcPixVertLatMinus > -1) { // lat -phi
			if (srcPixVertLon > -1)
				invArray_[j] = srcPixVertLatMinus * srcWidth_ + srcPixVertLon;
			if (srcPixVertLonMinus > -1)
				invArray_[k] = srcPixVertLatMinus * srcWidth_ + srcPixVertLonMinus;
		}
	}

	/**
	 * Draws the bounding diamond of the projection.
	 * 
	 * @param	g2d					graphics object on which to draw border lines
	 */
	@Override
	protected void drawBorderLines(Graphics2D g2d) {
		// Remember the current stroke and switch to a square miter stroke
		Stroke oldstroke = g2d.getStroke();
		// The square miter stroke applies only to the outline; the saved stroke is put back
		// afterwards so later drawing keeps its own style.
		g2d.setStroke(ProjectionUtils.getSquareMiterStroke(oldstroke));
		
		// draw the projection's bounding 4-sided figure
		double dd = sqrt2timesKRS_;

		Path2D.Double path = new Path2D.Double();
		// The vertices run top, right, bottom, left, each sqrt2timesKRS_ from centre, where the
		// poles and the 180° equator points land.
		path.moveTo(outCenterX_, outCenterY_ - dd);
		path.lineTo(outCenterX_ + dd, outCenterY_);
		path.lineTo(outCenterX_, outCenterY_ + dd);
		path.lineTo(outCenterX_ - dd , outCenterY_);
		path.closePath();
		g2d.draw(path);
		
		// Return to previous stroke
		g2d.setStroke(oldstroke);
	}

	@Override
	protected void drawParallel(Graphics2D g2d, double parallel, String label) {
		// Along the equator, w = −z, so y = 0 and the parallel is a straight line between the left
		// and right corners.
		if (Math.abs(parallel) < 0.00001) {
			double ll = outCenterX_ - sqrt2timesKRS_;
			double rr = outCenterX_ + sqrt2timesKRS_;
			GraphicUtils.drawLine(g2d, ll, outCenterY_, rr, outCenterY_);
		} else
			super.drawParallel(g2d, parallel, label);
	}

	@Override
	protected void drawMeridian(Graphics2D g2d, double meridian, String label) {
		// The centre meridian has z = w, hence x = 0, so it is a straight line between the pole
		// corners. The opposite meridian is skipped. All other meridians are sampled into a Bezier
		// here rather than drawn by the base class.
		double absLambda = Math.abs(MapUtils.normalizeMP180(meridian - lambdaC_));
		if (absLambda > 179.99999) {
			return;
		} else if (absLambda < 0.00001) {
			double tt = outCenterY_ - sqrt2timesKRS_;
			double bb = outCenterY_ + sqrt2timesKRS_;
			GraphicUtils.drawLine(g2d, outCenterX_, tt, outCenterX_, bb);
		} else {
			Bezier bcurve = makeMeridianBezier(meridian);
			if (bcurve != null) bcurve.draw(g2d);
		}

	}

	private Bezier makeMeridianBezier(double meridian) {
		ArrayList<Point2D.Double> ptlist = new ArrayList<>(240);
		// finer steps near the poles
		for (double lat = -90.0; lat <= 90.0; ) {
			Point2D.Double dot = transformLL2XY(meridian, lat);
			if (dot != null) ptlist.add(new Point2D.Double(dot.x, dot.y));
			double absLat = Math.abs(lat);
			if (absLat >= 89.0)
				lat += 0.1;
			else if (absLat >= 85.0)
				lat += 0.25;
			else
				lat += 0.50;
		}
		return new Bezier(false, ptlist);
	}
}
