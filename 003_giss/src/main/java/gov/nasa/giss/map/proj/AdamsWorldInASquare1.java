/*
 * Projects longitude and latitude onto a square of half-side CAP_K·rS_ about (outCenterX_,
 * outCenterY_), with the poles at the midpoints of the top and bottom edges. The forward transform
 * folds a point into the first quadrant and builds two angles A and B from half-longitude and
 * auxiliary-latitude terms. It turns them into elliptic-integral amplitudes and restores the signs
 * at the end. The inverse runs the same chain backwards through Jacobi sn. calculateInverseArray
 * solves only one quadrant of the per-pixel lookup arrays, and set4SymmetricPoints mirrors each
 * result into all four.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.Elliptic;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Implementation of projection "Adams World in a Square I" for Map View.
 */
public class AdamsWorldInASquare1
extends AbstractProjection {

	public static final String PROJECTION_NAME = "Adams World in a Square I";
	public static final int PROPERTIES = ProjProperties.CONFORMAL;

	/** 1/sqrt(2) */
	private static final double MODULUS = 0.70710678118654757;

	/** 1/2 */
	private static final double MODULUS2 = MODULUS * MODULUS;

	/** Complete elliptic integral of the first kind, K(1/2) = 1.8540746773013719 */
	private static final double CAP_K = 1.8540746773013719;

	/** 1.854074677301372 */
	private static final double WIDTH_FACTOR = 1.854074677301372;

	/** 1.854074677301372 */
	private static final double HEIGHT_FACTOR = 1.854074677301372;

	/**
	 * Constructs the Adams World in a Square I Projection centered at
	 * (<i>lambda<sub>c</sub>, phi<sub>c</sub></i>) = (0&#176;, 0&#176;)
	 * and output size (<i>out_width</i>, <i>out_height</i>). 
	 * @param	out_width		output width in pixels
	 * @param	out_height		output height in pixels
	 */
	public AdamsWorldInASquare1(int out_width, int out_height) {
		this(out_width, out_height, 0, 0);
	}

	/**
	 * Constructs the Adams World in a Square I Projection centered at
	 * (<i>lambda<sub>c</sub>, phi<sub>c</sub></i>) = (0&#176;, 0&#176;)
	 * and output size (<i>out_size</i>.width, <i>out_size</i>.height). 
	 * @param	out_size		output size in pixels
	 * @param	out_margins		output margins (width and height) in pixels
	 */
	public AdamsWorldInASquare1(Dimension out_size, Dimension out_margins) {
		this(out_size.width, out_size.height, out_margins.width, out_margins.height);
	}

	/**
	 * Constructs the Adams World in a Square I Projection centered at
	 * (<i>lambda<sub>c</sub>, phi<sub>c</sub></i>) = (0&#176;, 0&#176;)
	 * and output size (<i>out_width</i>, <i>out_height</i>)
	 * and output margins (<i>out_xmargin</i>, <i>out_ymargin</i>). 
	 * @param	out_width		output width in pixels
	 * @param	out_height		output height in pixels
	 * @param	out_xmargin		output x-margin in pixels
	 * @param	out_ymargin		output y-margin in pixels
	 */
	public AdamsWorldInASquare1(int out_width, int out_height, int out_xmargin, int out_ymargin) {
		// Both extent factors equal CAP_K, the square's half-side in rS_ units, which
		// drawBorderLines and the pole cases also use.
		super(PROJECTION_NAME, PROPERTIES,
				out_width, out_height, out_xmargin, out_ymargin,
				WIDTH_FACTOR, HEIGHT_FACTOR);
	}

	// @see ProjectionInterface
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		if (Math.abs(lat) > 90.) throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");

		// poles to the middle of the top and bottom edges
		if (lat > 89.99999) {
			// All longitudes meet at the pole, so it maps straight to the top-edge midpoint, K·rS_
			// above centre, without the elliptic formulas; the south pole mirrors it below.
			return new Point2D.Double(outCenterX_, outCenterY_ - CAP_K*rS_);
		} else if (lat < -89.99999) {
			return new Point2D.Double(outCenterX_, outCenterY_ + CAP_K*rS_);
		}

		// convert to radians

		double phiRad = Math.toRadians(lat);
		double absPhiRad = Math.abs(phiRad);
		// A second cutoff, in radians, sends the remaining near-pole latitudes to the same edge
		// midpoints, so the formulas below never run this close to a pole.
		if (absPhiRad > 1.5707863267948965) {
			double xx = outCenterX_;
			double yy;
			if (phiRad > 0.)
				yy = outCenterY_ - CAP_K*rS_;
			else
				yy = outCenterY_ + CAP_K*rS_;
			return new Point2D.Double(xx, yy);
		}

		double lambdaRad = lonToLambdaRad(lon);
		double absLambdaRad = Math.abs(lambdaRad);

		double sinHalfLambda = Math.sin(0.5*absLambdaRad);

		double cosA, cosB;

		// On the equator both cosines reduce to MODULUS·sin(λ/2); for example λ = 180° gives cosA
		// = cosB = MODULUS, sinM = 1 and sinN = 0, so x = K and y = 0, the right edge midpoint.
		if (absPhiRad < 0.00001) {
			// equator
			cosA = MODULUS * sinHalfLambda;
			cosB = MODULUS * sinHalfLambda;
		} else {
			// The value named sinPhiP is tan(|φ|/2), which stays in (0, 1) below the poles, so
			// cosPhiP is real.
			double sinPhiP = Math.tan(0.5*absPhiRad);
			double cosPhiP = Math.sqrt(1.0 - sinPhiP*sinPhiP);
			
			if (absLambdaRad < 0.00001) {
				// prime meridian
				cosA = MODULUS * -sinPhiP;
				cosB = MODULUS * sinPhiP;
			} else {
				// other
				// projection equations
				cosA = MODULUS * (cosPhiP*sinHalfLambda - sinPhiP);
				// cosA and cosB differ only in the sign of sinPhiP; the inverse recovers both
				// terms from their difference and sum.
				cosB = MODULUS * (cosPhiP*sinHalfLambda + sinPhiP);
			}
		}
		double sinA = Math.sqrt(1.0 - cosA*cosA);
		double sinB = Math.sqrt(1.0 - cosB*cosB);

		double cosAcosB = cosA*cosB;
		double sinAsinB = sinA*sinB;

		// These equal √(1 + cos(A+B)) and √(1 − cos(A−B)); at the map centre cosA = cosB = 0, so
		// sinM = sinN = 0 and the point lands exactly on centre. Rounding can take the squares just
		// past 0 or 1 on the centre lines and the edges, so they are kept within [0, 1].
		double sinM = Math.sqrt(Math.max(0.0, Math.min(1.0, 1.0 + cosAcosB - sinAsinB)));
		double sinN = Math.sqrt(Math.max(0.0, Math.min(1.0, 1.0 - cosAcosB - sinAsinB)));

		double mmm = Math.asin(sinM);
		double nnn = Math.asin(sinN);

		double x = Elliptic.ellipticF(mmm, MODULUS2);
		double y = Elliptic.ellipticF(nnn, MODULUS2);

		// The first-quadrant result is mirrored by the original signs, so the map is symmetric
		// about the centre column and the centre row.
		if (lambdaRad < 0.0) x = -x; // mirror symmetry about central meridian
		if (phiRad < 0.0) y = -y; // mirror symmetry about equator

		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_; // subtract because y-axis points down

		return new Point2D.Double(x, y);
	}

	/**
	 * Recentres and flips y, and returns null outside ±dxMax_ by ±dyMax_. It then solves in the
	 * first quadrant in rS_ units and restores signs. lambdaC_ is added to the longitude, but the
	 * result is not normalized.
	 */
	@Override
	public PointLL transformXY2LL(double x, double y) {
		x -= outCenterX_;
		y = outCenterY_ - y; // subtract because y-axis points down
		if (Math.abs(x) > dxMax_) return null;
		if (Math.abs(y) > dyMax_) return null;

		double xRS = Math.abs(x)*invRS_; // 1/rS_
		double yRS = Math.abs(y)*invRS_; // 1/rS_
		double[] absLL = transformAbsXYrs2LL(xRS, yRS);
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
		// The fill holds this object's monitor, so other code synchronized on the instance cannot
		// interleave with a half-filled array.
		synchronized (this) {
			// take advantage of 4-fold symmetry
			for (int iy = 0; iy < dyMax_; iy++) {
				// Sampling pixel centres makes columns outCenterX_+ix and outCenterX_−1−ix equally
				// far from the middle, so one inverse result serves both.
				double yy = iy + 0.5;
				double yRS = yy*invRS_; // 1/rS_
				for (int ix = 0; ix < dxMax_; ix++) {
					double xx = ix + 0.5;
					double xRS = xx*invRS_; // 1/rS_
					double[] absLL = transformAbsXYrs2LL(xRS, yRS);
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
	 * @param	x		scaled and offset x value
	 * @param	y		scaled and offset y value
	 * @see	Elliptic#jacobiSnCnDn
	 * @see	#calculateInverseArray()
	 */
	private double[] transformAbsXYrs2LL(double x, double y) {
		double[] jacobiM = Elliptic.jacobiSnCnDn(x, MODULUS2);
		double[] jacobiN = Elliptic.jacobiSnCnDn(y, MODULUS2);
		double sinM = jacobiM[0];
		double sinN = jacobiN[0];
		double sinSqM = sinM*sinM;
		double sinSqN = sinN*sinN;

		// Since sin²M = 1 + cosAcosB − sinAsinB and sin²N = 1 − cosAcosB − sinAsinB, half their
		// sum and difference give the two products; sinM = sinN = 0 gives A = B = 90°, the centre.
		double sinAsinB = -0.5*(sinSqM + sinSqN - 2.);
		double cosAcosB = 0.5*(sinSqM - sinSqN);

		double cosAplusB = cosAcosB - sinAsinB;
		double cosAminusB = cosAcosB + sinAsinB;

		// acos returns values in [0, π], so A−B is taken as non-negative and A ≥ B here.
		double aPlusB = Math.acos(cosAplusB);
		double aMinusB = Math.acos(cosAminusB);

		double a = 0.5*(aPlusB + aMinusB);
		double b = 0.5*(aPlusB - aMinusB);

		double cosA = Math.cos(a);
		double cosB = Math.cos(b);
		// Forward, cosB − cosA = 2·MODULUS·sinPhiP and cosA + cosB = 2·MODULUS·cosPhiP·sin(λ/2);
		// since 1/(2·MODULUS) = MODULUS, these lines solve both terms back.
		double sinPhiP = MODULUS * (cosB - cosA);
		double phiPRad = Math.asin(sinPhiP);
		double cosPhiP = Math.cos(phiPRad);
		double phiRad = 2.0*Math.atan(sinPhiP);
		double sinHalfLambda = MODULUS * (cosA + cosB)/cosPhiP;
		double lambdaRad = 2.0*Math.asin(Math.min(1.0, sinHalfLambda));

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
		// With outCenterX_ = 100 and ix = 0, the mirrored columns are 100 and 99.
		int newx = outCenterX_ + ix; // column in right half of destination
		int newy = outCenterX_ - 1 - ix; // column in left half of destination
		int newz = outCenterY_ - 1 - iy; // row in top half of destination
		int neww = outCenterY_ + iy; // row in bottom half of destination
		// If any of the four mirrored pixels falls off the image, none of them is written.
		if (newz < 0 || newz >= outHeight_ ||
				neww < 0 || neww >= outHeight_ ||
				newx < 0 || newx >= outWidth_ ||
				newy < 0 || newy >= outWidth_) return;

		int i = newz*outWidth_ + newx; // top right quadrant of destination
		int h = newz*outWidth_ + newy; // top left quadrant of destination
		int j = neww*outWidth_ + newx; // bottom right quadrant of destination
		int k = neww*outWidth_ + newy; // bottom left quadrant of destination

		// The right pair gets lambdaC_ + λ and the left pair lambdaC_ − λ; the top and bottom rows
		// differ only in the sign of the latitude.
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
	 * The square's corners lie on the edge meridian where cosA = 0, that is tan(|phi|/2) = MODULUS:
	 * at latitudes of about &#177;70.53&#176;.
	 */
	@Override
	protected double[] getCornerLats() {
		double corner = Math.toDegrees(2.0*Math.atan(MODULUS));
		return new double[] { -corner, corner };
	}

	/**
	 * Draws border lines (left, right, top, bottom) for projection.
	 * 
	 * @param	g2d					graphics object on which to draw border lines
	 */
	@Override
	protected void drawBorderLines(Graphics2D g2d) {
		double dd = rS_ * CAP_K;
		ProjectionUtils.drawRectBorder(g2d, outCenterX_ - dd, outCenterY_ - dd, 2.0 * dd, 2.0 * dd);
	}

	@Override
	protected void drawParallel(Graphics2D g2d, double parallel, String label) {
		// The equator has y = 0 at every longitude, so it is drawn as one straight line across the
		// full width.
		if (Math.abs(parallel) < 0.00001) {
			double ll = outCenterX_ - rS_ * CAP_K;
			double rr = outCenterX_ + rS_ * CAP_K;
			GraphicUtils.drawLine(g2d, ll, outCenterY_, rr, outCenterY_);
		} else
			super.drawParallel(g2d, parallel, label);
	}

	@Override
	protected void drawMeridian(Graphics2D g2d, double meridian, String label) {
		// The centre meridian has x = 0 at every latitude and is drawn as a straight line through
		// both poles; the meridian opposite the centre is not drawn.
		double absLambda = Math.abs(MapUtils.normalizeMP180(meridian - lambdaC_));
		if (absLambda > 179.99999) {
			return;
		} else if (absLambda < 0.00001) {
			double tt = outCenterY_ - rS_ * CAP_K;
			double bb = outCenterY_ + rS_ * CAP_K;
			GraphicUtils.drawLine(g2d, outCenterX_, tt, outCenterX_, bb);
		} else
			super.drawMeridian(g2d, meridian, label);

	}
}
