/*
 * Converts longitude/latitude to pixels and back for a pseudocylindric map whose shape follows an
 * auxiliary angle alpha, defined by sin(alpha) + P_TIMES_K·sin(alpha/q) = CONST_N·sin(phi). The
 * forward transform solves for alpha by Newton iteration. It then scales by the inherited rS_ and
 * offsets from outCenterX_/outCenterY_. The inverse works in closed form, because y fixes alpha
 * directly. calculateInverseArray computes one quadrant of pixel cells and mirrors each result
 * with set4SymmetricPoints, which relies on the map being symmetric about both centre lines.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * McBryde-Thomas II projection, using the parameters:
 *
 * p = 1.48875143, M = sqrt(0.9419769515195547), q = 1.36508592,
 * m = 4/3, n = 1.4154628, k = 0.3056447
 */
public class McBrydeThomas2 extends GlobalPseudocylindric
{
	public static final String PROJECTION_NAME = "McBryde-Thomas II";

	private static final double CONST_P = 1.48875143;
	private static final double CONST_Q = 1.36508592;
	private static final double INV_Q = 0.7325546219098062; // 1/q
	private static final double Q_OVER_P = 0.9169334064048557;
	private static final double CONST_K = 0.3056447;
	private static final double CONST_M = 1.3333333333333333;
	private static final double CONST_N = 1.4154628;
	private static final double INV_N = 0.7064827136396661;

	private static final double CAP_M = Math.sqrt(0.9419769515195547);
	private static final double CSUBX = CAP_M / CONST_M * CONST_K;
	private static final double CSUBY = CAP_M * CONST_P;

	private static final double P_TIMES_K = 0.455028984196921;
	private static final double WIDTH_FACTOR = CAP_M * 2.8806312533925587;
	private static final double HEIGHT_FACTOR = CAP_M * CONST_P * Math.sin(1.150694109272548);

	public McBrydeThomas2(int width, int height)
	{
		this(width, height, 0, 0);
	}

	public McBrydeThomas2(Dimension size, Dimension margin)
	{
		this(size.width, size.height, margin.width, margin.height);
	}

	public McBrydeThomas2(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, width, height, xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(final double lon, final double lat)
	{
		// Latitudes outside [-90,90] throw instead of being clamped; longitude is not checked here
		// and goes straight to lonToLambdaRad.
		if (Math.abs(lat) > 90.0) {
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		}
		final double phiRad = Math.toRadians(lat);
		final double sinPhi = Math.sin(phiRad);
		final double lambdaRad = lonToLambdaRad(lon);

		double x, y;

		// Within 1e-5 rad of the equator, alpha is 0, so the else branch uses the stretch 1 +
		// 3·1/1 = 4 and y = 0 without iterating.
		if (Math.abs(phiRad) > 1e-05) {

			double nSinPhi = CONST_N * sinPhi;
			// Newton's method starts at pi/4 and stops once a step falls below 1e-5 rad or after
			// 33 steps, keeping whatever alpha it reached. At latitude 90 the root is alpha =
			// pi/2, since 1 + P_TIMES_K·sin(pi/(2q)) ≈ 1 + 0.4155 ≈ CONST_N.
			double alphaRad = Math.PI/4;
			double func,dfunc,dalphaRad;

			// Newton iteration for the auxiliary angle alpha
			for (int i=0; i<33; i++)
			{
				double sinAlpha = Math.sin(alphaRad);
				double cosAlpha = Math.cos(alphaRad);
				double alphaOverQ = alphaRad*INV_Q;
				double sinAlphaOverQ = Math.sin(alphaOverQ);
				double cosAlphaOverQ = Math.cos(alphaOverQ);

				func = sinAlpha + P_TIMES_K*sinAlphaOverQ -nSinPhi;

				// This is the derivative of func: the factor ≈ 0.3333 equals P_TIMES_K·INV_Q,
				// which comes from differentiating sin(alpha/q).
				dfunc = cosAlpha + 0.333333585476378650 * (cosAlphaOverQ);

				dalphaRad = -func/dfunc;
				alphaRad += dalphaRad;

				 if (Math.abs(dalphaRad) < 1e-05) {
					 break;
				 }
			}

			double cosAlpha = Math.cos(alphaRad);
			double alphaOverQ = (alphaRad*INV_Q);
			double sinAlphaOverQ = Math.sin(alphaOverQ);
			double cosAlphaOverQ = Math.cos(alphaOverQ);

			// The stretch 1 + 3·cos(alpha)/cos(alpha/q) falls from 4 at the equator to 1 at the
			// poles, where cos(pi/2) = 0, so the pole line is a quarter of the equator's length.
			x = CSUBX*lambdaRad*(1.0 + 3.0*cosAlpha/cosAlphaOverQ);
			y = CSUBY*sinAlphaOverQ;

		}
		else {
			x = CSUBX*lambdaRad * 4.0;
			y = 0;
		}

		// y is subtracted because pixel rows grow downward while latitude grows northward.
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;

		return new Point2D.Double(x, y);
	}

	@Override
	public PointLL transformXY2LL(final double xx, final double yy)
	{
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;

		// Pixels farther from the centre than dxMax_/dyMax_ are outside the map and yield null.
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) return null;

		double phiRad, lambdaRad;

		// Here the threshold is in pixels; the longitude uses the equator's stretch of 4, matching
		// the forward branch.
		if (Math.abs(y) < 1e-05) {  // if at equator
			phiRad = 0;
			lambdaRad = x*invRS_ / (CSUBX*4.0);
		}
		else {
			// This undoes y = CSUBY·sin(alpha/q), then rebuilds sin(phi) from the same equation
			// that the forward Newton loop solves.
			double sinAlphaOverQ = y*invRS_/CSUBY;
			double alphaOverQ = Math.asin(sinAlphaOverQ);
			double alphaRad = CONST_Q*alphaOverQ;

			double sinPhi = (Math.sin(alphaRad) + P_TIMES_K*sinAlphaOverQ)*INV_N;

			// If sinPhi is beyond ±1, the pixel lies outside the map's outline in y, so there is
			// no point.
			if (Math.abs(sinPhi) > 1.0) {
				return null;
			}

			phiRad = Math.asin(sinPhi);
			lambdaRad = x*invRS_/ (CSUBX*(1.0 + 3.0*Math.cos(alphaRad)/Math.cos(alphaOverQ)));
		}
		// Beyond ±pi the pixel lies past the curved side edge for this row.
		if (Math.abs(lambdaRad) > Math.PI) {
			return null;
		}

		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);
		// lambdaRad is an offset from the map's centre, so lambdaC_ is added back to give the
		// longitude.
		return new PointLL(lambdaC_ + lambda, phi);
	}

	@Override
	protected void calculateInverseArray() {
		// The instance lock is held for the whole fill, so it cannot interleave with other code
		// synchronized on this projection.
		synchronized (this) {
			// Fill the inverse array with x values going in positive x direction
			for (int iy = 0; iy < dyMax_; iy++) {
				// Each cell is sampled at its centre (+0.5). Only iy ≥ 0 and ix ≥ 0 are computed
				// here.
				double y = iy + 0.5;

				double sinAlphaOverQ = y*invRS_/CSUBY;
				double alphaOverQ = Math.asin(sinAlphaOverQ);
				double alphaRad = CONST_Q*alphaOverQ;

				double sinPhi = (Math.sin(alphaRad) + P_TIMES_K*sinAlphaOverQ)*INV_N;

				// Rows outside the outline are skipped with continue, not break, so later rows are
				// still tried.
				if (Math.abs(sinPhi) > 1.0) {
					continue;
				}

				double phiRad = Math.asin(sinPhi);
				double phi = Math.toDegrees(phiRad);
				// The x factor depends only on the row, so each column just multiplies it by x.
				double xFactor = invRS_ / (CSUBX*(1.0 + 3.0*Math.cos(alphaRad)/Math.cos(alphaOverQ)));
				for (int ix = 0; ix < dxMax_; ix++)
				{
					double x = ix + 0.5;
					double lambdaRad = x*xFactor;
					// Columns run outward from the centre, so the first column past pi ends the
					// row.
					if (lambdaRad > Math.PI) {
						break;
					}
					set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi);
				}
			}
		}
	}
}
