/*
 * Converts between longitude/latitude and pixels for a flat-polar parabolic pseudocylindric map,
 * which can be drawn whole or split into gores. The forward transform reaches the auxiliary angle
 * alpha in closed form through an intermediate angle u. It takes y from sin(alpha/3) and stretches
 * x by 1 + 2·cos(alpha)/cos(alpha/3); with isShowingInterrupted(), x is offset from the centre of
 * the gore returned by getGore. transformXY2LL and calculateInverseArray turn y back into alpha,
 * rebuild sin(phi) = (sin alpha + 1.5·sin(alpha/3))/CONST_N, and leave longitude to
 * getLongitudeForX, using the row's factor and the equator factor xFactor0_.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

public class McBrydeThomas5 extends InterruptedPseudocylindric
{
	public static final String PROJECTION_NAME = "McBryde-Thomas Flat-Polar Parabolic";

	private final static double CONST_K = 0.5;
	private final static double CONST_N = 1.75;
	private final static double THREE_N = 3 * CONST_N; //5.25
	private final static double TWO_N_PLUS_1 = 2 * CONST_N + 1;  // 4.5
	private final static double CAP_M = Math.sqrt(9.0/10.5);       // sqrt(6/7)
	private final static double CSUBX = CAP_M/3.0;                 // = sqrt(6/7)/3
	private final static double CSUBY = 3.0*CAP_M;                 // = 3*sqrt(6/7)
	private final static double INV_CSUBX = 1.0/CSUBX;
	private final static double INV_CSUBY = 1.0/CSUBY;

	private final static double SEVEN_SQRT6_OVER_18 = 7.0*Math.sqrt(6.0)/18.0;
	private final static double SQRT6_OVER_2 = 0.5*Math.sqrt(6.0);

	private final static double WIDTH_FACTOR = CSUBX*Math.PI*3.0;
	private final static double HEIGHT_FACTOR = CSUBY * CONST_K;
	/**
	 * xFactor0_ is the equator row's x factor: invRS_/CAP_M equals invRS_·INV_CSUBX/3 because
	 * CSUBX = CAP_M/3.
	 */
	private double xFactor0_;

	public McBrydeThomas5(final Dimension size, final Dimension margin)
	{
		this(size.width, size.height, margin.width, margin.height);
	}

	public McBrydeThomas5(final int width, final int height)
	{
		this(width, height, 0, 0);
	}

	/**
	 * Construct the projection
	 * @param width
	 * @param height
	 * @param xmargin
	 * @param ymargin
	 */
	public McBrydeThomas5(final int width, final int height,
		final int xmargin, final int ymargin)
	{
		super(PROJECTION_NAME, ProjProperties.INTERRUPTED | ProjProperties.PSEUDOCYLINDRIC, width, height, xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
		// This must follow super(...) because xFactor0_ is derived from invRS_.
		finishScaling();
	}

	@Override
	protected final void finishScaling()
	{
		xFactor0_ = invRS_/CAP_M;
	}

 	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(final double lon, final double lat)
	{
		if (Math.abs(lat) > 90.0) {
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		}

		double phiRad = Math.toRadians(lat);
		double sinPhi = Math.sin(phiRad);

		double x, y;

		if (Math.abs(phiRad) < 1e-05) {  // if at equator
			x = CSUBX*lonToLambdaRad(lon)*3.0;  // 3*sqrt(6/7)/3 * x = sqrt(6/7) * x = CAP_M*lonToLambdaRad(lon)
			y = 0;
		}
		else {

			// At latitude 90: sinU = 7√6/18 ≈ 0.9526, so u ≈ 1.2616, and sin(u/3) ≈ 0.4082 times
			// √6/2 gives 0.5. That makes alpha/3 = pi/6, alpha = pi/2, and y = CSUBY/2, which is
			// HEIGHT_FACTOR.
			double sinU = SEVEN_SQRT6_OVER_18 * sinPhi;
			double uRad = Math.asin(sinU);
			double sinAlphaOver3 = SQRT6_OVER_2*Math.sin(uRad/3.0);
			double alphaRadOver3 = Math.asin(sinAlphaOver3);
			double alphaRad = 3.0*alphaRadOver3;

			y = CSUBY*sinAlphaOver3;                                      // alphaRadOver3 = alphaRad/3;
			final double cosAlpha = Math.cos(alphaRad);
			final double cosAlphaOver3 = Math.cos(alphaRadOver3);
			// The stretch is 3 at the equator and 1 at the pole, where cos(pi/2) = 0, so the pole
			// line is a third of the equator's length.
			final double alphaTerm = 1.0+2.0*cosAlpha/cosAlphaOver3;

			if(isShowingInterrupted())
			{
				// For interrupted projection, we do not translate the longitude to center of
				// map, because the looping behaves kind of weird.

				// gore is lon0, longitudeCenter, rightEdge
				final double[] gore = getGore(lon, lat);
				final double clon = gore[1];

				// angle from inner center edge
				double dlon = MapUtils.normalizeMP180(lon) - clon;
				// A normalized longitude beyond gore[2] is shifted by -360, so dlon is measured
				// from clon on the correct side.
				if(MapUtils.normalizeMP180(lon) > gore[2] )
				{
					dlon -= 360;
				}
				final double dx = CSUBX * Math.toRadians(dlon)*alphaTerm;
				// The gore centre uses the equator factor 3 at every latitude, keeping each gore's
				// central meridian vertical; only the offset within the gore narrows with
				// alphaTerm.
				final double cx = CSUBX * lonToLambdaRad(clon)*3.0; // center position
				x = cx + dx;
			}
			else
			{
				x = CSUBX*lonToLambdaRad(lon)*alphaTerm;
			}

		} // else from equator

		// Scale and translate
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;

		return new Point2D.Double(x,y);
	} // transformLL2XY(lon,lat)

	@Override
	public PointLL transformXY2LL(final double xx, final double yy)
	{
		final double x = xx - outCenterX_;
		final double y = outCenterY_ - yy;

		if (Math.abs(x) > dxMax_  ||  Math.abs(y) > dyMax_)
		{
			return null;
		}

		// y fixes alpha/3 directly, so no iteration is needed. At the pole row, alpha = pi/2 gives
		// 1 + 1.5·0.5 = 1.75 = CONST_N, so phi comes out as 90 degrees.
		final double alphaRad = 3*Math.asin(y*invRS_*INV_CSUBY);
		final double sinAlpha = Math.sin(alphaRad);
		final double sinAlphaOver3 = Math.sin(alphaRad/3.0);
		final double nSinPhi = sinAlpha + 1.5*sinAlphaOver3;
		final double phiRad = Math.asin(nSinPhi/CONST_N);

		if (Double.isNaN(phiRad) || Math.abs(phiRad) > Math.PI/2.0) {
			return null;
		}

		final double cosAlpha = Math.cos(alphaRad);
		final double cosAlphaOver3 = Math.cos(alphaRad/3.0);

		final double alphaTerm = 1.0+2.0*cosAlpha/cosAlphaOver3;
		double xFactor = invRS_*INV_CSUBX / alphaTerm;
		// The last argument tells getLongitudeForX whether the row is north of the equator; a NaN
		// result means the pixel maps to no longitude.
		final double lon = getLongitudeForX(x, xFactor, xFactor0_, phiRad > 0.0);
		if (Double.isNaN(lon)) {
			return null;
		}

		final double phi = Math.toDegrees(phiRad);
		return new PointLL(lon, phi);
	}

	@Override
	protected void calculateInverseArray()
	{
		synchronized (this)
		{
			// Every cell, with both signs of ix and iy, is sampled at its centre, because
			// longitude depends on hemisphere and gore through getLongitudeForX rather than on
			// mirroring.
			for(int iy = -dyMax_; iy<dyMax_; iy++) {
				double y = iy+0.5;
				double yOverRS = y*invRS_;
				double alphaRad = 3*Math.asin(yOverRS*INV_CSUBY);       // alphaRadOver3 = alphaRad/3;
				double sinAlpha = Math.sin(alphaRad);
				double sinAlphaOver3 = Math.sin(alphaRad/3.0);
				double nSinPhi = sinAlpha + 1.5*sinAlphaOver3;

				double phiRad = Math.asin(nSinPhi/CONST_N);

				if (phiRad < -Math.PI / 2.0) {
					continue;
				}

				if (phiRad > Math.PI / 2.0) {
					break;
				}

				double phi = Math.toDegrees(phiRad);
				double cosAlpha = Math.cos(alphaRad);
				double cosAlphaOver3 = Math.cos(alphaRad/3.0);

				final double alphaTerm = 1.0 + 2.0*cosAlpha/cosAlphaOver3;
				// This is computed once per row; the inner loop only varies x.
				double xFactor = invRS_*INV_CSUBX / alphaTerm;

				for (int ix = -dxMax_; ix < dxMax_; ix++)
				{
					double x = ix+0.5;
					double lon = getLongitudeForX(x, xFactor, xFactor0_, phi > 0.0);
					if( Double.isNaN(lon))
					{
						continue;
					}
					setPoint(ix, iy, lon, phi);
				}
			}
		}
	}
}
