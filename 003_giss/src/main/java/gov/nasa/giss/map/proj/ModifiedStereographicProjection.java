/*
 * Forward, an oblique stereographic projection about a fixed center (λC, φC) gives a complex point
 * p = xp + i·yp. A complex polynomial F(p), with coefficients a + i·b, then maps that point to the
 * plane, and the result is shifted by (xshift, yshift) and scaled to pixels. knuthAlgorithm
 * evaluates F and also leaves in knuthC_ and knuthD_ the terms iterateXY2LL needs for F′, so it
 * must run just before those arrays are read. The inverse solves F(p) = target by Newton iteration
 * and then undoes the stereographic step. Subclasses supply isWithinBounds, which filters both the
 * forward map and the inverse grid. The center is fixed at construction.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.ComplexNumber;
import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Abstract class to implement the modified stereographic projection family.
* Each concrete subclass for a region will need to implement isWithinBounds,
* which determines whether a given lat-lon is within the boundaries of the
* chosen map region.
*/
public abstract class ModifiedStereographicProjection extends AbstractProjection {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public static final int PROPERTIES = ProjProperties.MODIFIED_STEREOGRAPHIC;
	
	/**
	 * Fixed at construction from the center latitude, because every setCenter override here is a
	 * no-op.
	 */
	protected double sinPhiC_, cosPhiC_, xshift_, yshift_;
	/**
	 * m_ is the polynomial degree; mp1_ and mm1_ are m+1 and m−1, used as the array length and as
	 * the last index read for the derivative terms.
	 */
	protected int m_, mp1_, mm1_;
	protected double[] capA_;
	protected double[] capB_;
	/**
	 * Scratch arrays of length m+1 that knuthAlgorithm fills from index 1. Index 0 is never set,
	 * and each call overwrites the previous call's terms.
	 */
	protected ComplexNumber[] knuthA_;
	protected ComplexNumber[] knuthB_;
	protected ComplexNumber[] knuthC_;
	protected ComplexNumber[] knuthD_;
	/**
	 * knuthG_[j] is the complex coefficient of p^j, built as a[j] + i·b[j].
	 */
	protected ComplexNumber[] knuthG_;
	
	/**
	 * Constructor with all arguments.
	 * 
	 * @param name String short name of projection
	 * @param properties bitwise ORed combination of property flags
	 * @param width  Width of projection in pixels
	 * @param height Height of projection in pixels
	 * @param xmargin the number of pixels of left margin to ignore
	 * @param ymargin the number of pixels of top margin to ignore
	 * @param widthFactor constant for transforming x to units of output width
	 * @param heightFactor constant for transforming y to units of output height
	 * @param lambdaC longitude of center of projection
	 * @param phiC latitude of center of projection
	 * @param xshift Shift of x origin in projected plane
	 * @param yshift Shift of y origin in projected plane
	 * @param a Real parts of the polynomial coefficients, degree-0 coefficient first.
	 * @param b Imaginary parts of the polynomial coefficients, degree-0 coefficient first.
	 * Array b must be at least as long as array a; the polynomial degree is a.length-1.
	 */
	public ModifiedStereographicProjection(String name, int properties,
			int width, int height, int xmargin, int ymargin,
			double widthFactor, double heightFactor,
			double lambdaC, double phiC,
			double xshift, double yshift,
			double[] a, double[] b) {
		super(name, properties, width, height, xmargin, ymargin, widthFactor, heightFactor);
		// Calls the superclass version directly because this class overrides setCenter to do
		// nothing; the phiCRad_ and lambdaCRad_ values read later come from this call.
		super.setCenter(lambdaC, phiC);
		
		sinPhiC_ = Math.sin(phiCRad_);
		cosPhiC_ = Math.cos(phiCRad_);
		xshift_ = xshift;
		yshift_ = yshift;
		m_ = a.length - 1;
		mp1_ = a.length;
		mm1_ = m_ - 1;
		
		capA_ = new double[mp1_];
		capB_ = new double[mp1_];
		knuthA_ = new ComplexNumber[mp1_];
		knuthB_ = new ComplexNumber[mp1_];
		knuthC_ = new ComplexNumber[mp1_];
		knuthD_ = new ComplexNumber[mp1_];
		knuthG_ = new ComplexNumber[mp1_];
		
		// Copies only mp1_ entries, so b must be at least as long as a, and any extra b entries
		// are ignored.
		for (int i = 0; i < mp1_; i++) {
			capA_[i] = a[i];
			capB_[i] = b[i];
			knuthG_[i] = new ComplexNumber(a[i], b[i]);
		}
	}

	@Override
	public void setCenter(double lon) {
		LOGGER.trace("Projection does not support changing center.");
	}
	
	@Override
	public void setCenter(PointLL pt) {
		LOGGER.trace("Projection does not support changing center.");
	}
	
	@Override
	public void setCenter(double lon, double lat) {
		LOGGER.trace("Projection does not support changing center.");
	}

	@Override
	public boolean isRecenterableLon() {
		return false;
	}
	
	@Override
	public boolean isRecenterableLat() {
		return false;
	}
	
	public abstract boolean isWithinBounds(double lon, double lat);
	
	/**
	 * Determine the screen x,y coordinates of the point described by the passed-in longitude
	 * and latitude. If the given lon and lat are within the bounds of the projection,
	 * returns the appropriate coordinates within the map. Otherwise, returns null.
	 * NOTE: Returns (x,y) measured from the TOP LEFT because of the way images
	 * are stored in raster files.
	 * 
	 * @param lon Longitude in degrees
	 * @param lat Latitude in degrees
	 * @return (x,y) screen coordinates
	 */
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		// Check that we are in range
		if (!isWithinBounds(lon, lat))
			return null;
		
		double lambdaRad = lonToLambdaRad(lon);
		double cosLambda = Math.cos(lambdaRad), sinLambda = Math.sin(lambdaRad);
		double phiRad = Math.toRadians(lat);
		double cosPhi = Math.cos(phiRad), sinPhi = Math.sin(phiRad);
		
		// Stereographic scale factor for a unit sphere. The denominator is 1 + cos of the angular
		// distance from the center, so kp = 1 at the center and grows without bound toward the
		// antipode.
		double kp = 2D / (1D + sinPhiC_ * sinPhi + cosPhiC_ * cosPhi * cosLambda);
		double xp = kp * cosPhi * sinLambda;
		double yp = kp * (cosPhiC_ * sinPhi - sinPhiC_ * cosPhi * cosLambda);
		
		// F(p) carries the stereographic point into the final plane; its real and imaginary parts
		// become x and y before the shift.
		ComplexNumber xpyi = knuthAlgorithm(xp, yp);
		double x = xpyi.getReal() + xshift_;
		double y = xpyi.getImaginary() + yshift_;
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;

		// Return the result
		return new Point2D.Double(x, y);
	}
	
	/**
	 * Inverse projection.
	 * 
	 * @param xx x-coordinate, unmodified and measured from the TOP LEFT of image (because of the
	 * way images are stored in raster files)
	 * @param yy y-coordinate, unmodified and measured from the TOP LEFT of image
	 * @return PointLL(lon,lat) location in degrees
	 */
	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		// Get screen coordinates relative to the center of the grid
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		
		// iterateXY2LL already adds the center longitude, so the result is not offset again here.
		double[] llRad = iterateXY2LL(x, y);
		if (llRad == null)
			return null;
		double lambdaRad = llRad[0];
		double phiRad = llRad[1];
		double lambda = Math.toDegrees(lambdaRad);
		double phi = Math.toDegrees(phiRad);
		if (!isWithinBounds(lambda, phi))
			return null;
		return new PointLL(lambda, phi);
	}

	@Override
	protected void calculateInverseArray() {
		synchronized (this) {
			// The oblique center removes the axis symmetry, so every pixel center in [−dxMax_,
			// dxMax_) × [−dyMax_, dyMax_) is inverted on its own.
			for (int iy = -dyMax_; iy < dyMax_; iy++) {
				double y = iy + 0.5; /* use center of pixel */
				for (int ix = -dxMax_; ix < dxMax_; ix++) {
					double x = ix + 0.5;
					double[] llRad = iterateXY2LL(x, y);
					if (llRad == null)
						break;
					double lambdaRad = llRad[0];
					double phiRad = llRad[1];
					double lambda = Math.toDegrees(lambdaRad);
					double phi = Math.toDegrees(phiRad);
					// Points the inversion lands on outside the subclass's region are left unset
					// in the grid.
					if (!isWithinBounds(lambda, phi))
						continue;
					setGridPoint(ix, iy, lambda, phi);
				}
			}
		}
	}
	
	/**
	 * Evaluate the complex polynomial at xp + i*yp with Knuth's algorithm.
	 * Also fills the terms knuthC_ and knuthD_ used for the derivative.
	 * 
	 * @param xp real part of the stereographic coordinate
	 * @param yp imaginary part of the stereographic coordinate
	 * @return ComplexNumber value of the polynomial
	 */
	protected ComplexNumber knuthAlgorithm(double xp, double yp) {
		// Knuth's method uses r = 2·Re(p) and s = |p|², the coefficients of p² − r·p + s, so the
		// loop multiplies complex values only by the real numbers r and s.
		double r = 2D * xp;
		double sp = xp*xp + yp*yp;
		// Recurrence: a1 = g_m and b1 = g_{m−1}, then a_j = b_{j−1} + r·a_{j−1} and b_j = g_{m−j}
		// − s·a_{j−1}; after m steps F(p) = p·a_m + b_m.
		knuthA_[1] = knuthG_[m_];
		knuthB_[1] = knuthG_[mm1_];
		// The same recurrence run on the coefficients j·g_j yields the derivative F′(p), of degree
		// m−1, whose value is p·c_{m−1} + d_{m−1}. The last pass also computes c_m and d_m, which
		// are not read.
		knuthC_[1] = knuthA_[1].multiplyBy(m_);
		knuthD_[1] = knuthB_[1].multiplyBy(mm1_);
		for (int j = 2; j < mp1_; j++) {
			knuthA_[j] = knuthB_[j-1].add(knuthA_[j-1].multiplyBy(r));
			knuthB_[j] = knuthG_[m_-j].subtract(knuthA_[j-1].multiplyBy(sp));
			knuthC_[j] = knuthD_[j-1].add(knuthC_[j-1].multiplyBy(r));
			knuthD_[j] = knuthG_[m_-j].multiplyBy(m_-j).subtract(knuthC_[j-1].multiplyBy(sp));
		}
		// Example with m = 2: a2 = g1 + 2x·g2 and b2 = g0 − s·g2, so p·a2 + b2 = g0 + g1·p +
		// g2·(2x·p − s), and 2x·p − s equals p².
		ComplexNumber capFofP = (new ComplexNumber(xp, yp)).multiplyBy(knuthA_[m_]).add(knuthB_[m_]);
		return capFofP;
	}
	
	/**
	 * Calculate latitude and longitude corresponding to screen coordinates x,y.
	 * 
	 * @param x Screen coordinate relative to grid center
	 * @param y Screen coordinate relative to grid center
	 * @return array of double [lambdaRad, phiRad]
	 */
	private double[] iterateXY2LL(double x, double y) {
		// Removes the pixel scale and the shift to get the target value w that F(p) must reach.
		double xOverRS = x*invRS_ - xshift_;
		double yOverRS = y*invRS_ - yshift_;
		ComplexNumber xyOverR = new ComplexNumber(xOverRS, yOverRS);
		double xp = xOverRS, yp = yOverRS;
		
		// Newton-Raphson iteration on the complex polynomial
		ComplexNumber guess = new ComplexNumber(xOverRS, yOverRS);
		ComplexNumber negdelta;
		for (int i = 0; i < 33; i++) {	
			xp = guess.getReal();
			yp = guess.getImaginary();

			// Newton step for F(p) − w = 0 is delta = (F(p) − w)/F′(p). F′(p) is assembled from
			// the knuthC_ and knuthD_ terms that this knuthAlgorithm call just produced, so these
			// two lines must stay in this order.
			ComplexNumber numerator = knuthAlgorithm(xp, yp).subtract(xyOverR);
			ComplexNumber divisor = (new ComplexNumber(xp, yp)).multiplyBy(knuthC_[mm1_]).add(knuthD_[mm1_]);
			negdelta = numerator.divideBy(divisor);
			guess = guess.subtract(negdelta);
			double dx = negdelta.getReal();
			double dy = negdelta.getImaginary();
			// Stops when both parts of the step fall below 1e-05; after 33 passes the last guess
			// is used regardless.
			if (Math.abs(dx) < 1e-05 && Math.abs(dy) < 1e-05)
				break;
		}
		xp = guess.getReal();
		yp = guess.getImaginary();
		
		// Inverse stereographic projection of xp,yp to lambdaRad,phiRad
		double rho = Math.sqrt(xp*xp + yp*yp);
		// Inverse of the unit-sphere stereographic map: ρ = 2·tan(c/2), so c is the angular
		// distance of the point from the center.
		double c = 2D * Math.atan2(rho, 2D);
		double cosC= Math.cos(c), sinC = Math.sin(c);
		double dlambdaRad = Math.atan2(xp*sinC, rho*cosPhiC_*cosC - yp*sinPhiC_*sinC);
		double phiRad = Math.asin(cosC*sinPhiC_ + yp*sinC*cosPhiC_/rho);
	
		return new double[]{ lambdaCRad_ + dlambdaRad, phiRad };
	}
	
	protected void setGridPoint(int ix, int iy, double lambda, double phi) {
		// Grid offsets count pixel centers from the center with y pointing up. row = outCenterY_ −
		// iy − 1 puts iy = 0 (y = 0.5) just above the center: with outCenterY_ = 100, iy = 0 gives
		// row 99 and iy = −1 gives row 100.
		int row = outCenterY_ - iy - 1;
		int col = outCenterX_ + ix;
		// Pixels outside the output image are skipped rather than wrapped.
		if (row < 0 || row >= outHeight_ || col < 0 || col >= outWidth_)
			return;
		int index = row * outWidth_ + col;
		invArrayLon_[index] = MapUtils.normalize360(lambda);
		invArrayLat_[index] = phi;

		int srcY = getSrcPixelY(phi);
		// A negative source pixel index marks a point outside the source image, and invArray_ is
		// then left untouched; otherwise it stores the flat index row·srcWidth_ + column.
		if (srcY > -1) {
			int srcX = getSrcPixelX(lambda);
			if (srcX > -1)
				invArray_[index] = srcY * srcWidth_ + srcX;
		}
	}
}
