/*
 * Converts between longitude/latitude and pixels for a flat-polar quartic pseudocylindric map,
 * which can be drawn whole or split into gores. The forward transform solves sin(alpha/2) +
 * sin(alpha) = CONST_N·sin(phi) by Newton iteration, takes y from sin(alpha/2), and stretches x by
 * 1 + 2·cos(alpha)/cos(alpha/2). When isShowingInterrupted() is true, x is measured from the
 * centre of the gore that getGore returns. The inverse and calculateInverseArray recover alpha in
 * closed form from y and pass each x offset to getLongitudeForX, together with the row's factor
 * and xFactor0_.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class McBrydeThomas4 extends InterruptedPseudocylindric
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public static final String PROJECTION_NAME = "McBryde-Thomas Flat-Polar Quartic";

	private final static double TWO_PLUS_SQRT2 = 3.414213562373095;
	private final static double CONST_K = 0.5;
	private final static double CONST_N = 1.7071067811865475; // = (2+sqrt(2)) / 2
	private final static double CAP_M = Math.sqrt(0.6443650813895955);
	private final static double CSUBX = CONST_K * CAP_M / 1.5;
	private final static double INV_CSUBX = 1.0/CSUBX;
	private final static double CSUBY = 2.0 * CAP_M;
	private final static double INV_CSUBY = 1.0/CSUBY;

	private final static double WIDTH_FACTOR = 3.0 * CSUBX * Math.PI;
	private final static double HEIGHT_FACTOR = CSUBY / Math.sqrt(2.0);
	/**
	 * xFactor0_ is the x factor of the equator row, where the stretch is 3; finishScaling derives
	 * it from invRS_.
	 */
	private double xFactor0_;

	public McBrydeThomas4(final int width, final int height)
	{
		this(width, height, 0, 0);
	}

	public McBrydeThomas4(final Dimension size, final Dimension margin)
	{
		this(size.width, size.height, margin.width, margin.height);
	}

	public McBrydeThomas4(final int width, final int height,
				final int xmargin, final int ymargin)
	{
		super(PROJECTION_NAME, ProjProperties.INTERRUPTED | ProjProperties.PSEUDOCYLINDRIC, width, height, xmargin, ymargin,
				WIDTH_FACTOR, HEIGHT_FACTOR);
		// This runs after super(...) because xFactor0_ is derived from invRS_.
		finishScaling();
	}
	
	@Override
	protected final void finishScaling() {
		xFactor0_ = invRS_*INV_CSUBX/3.0;
	}

 	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(final double lon, final double lat)
 	{
		if (Math.abs(lat) > 90.0) {
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		}

		final double phiRad = Math.toRadians(lat);

		double x, y;

		// At the equator alpha is 0 and the stretch is 1 + 2 = 3, so the gore handling is not
		// needed for x.
		if (Math.abs(phiRad) < 1e-05) {  // if at equator
			x = CSUBX*lonToLambdaRad(lon)*3.0;
			y = 0;
		}
		else {
			double nSinPhi = CONST_N * Math.sin(phiRad);
			// Newton's method starts from phi and stops after a step below 1e-5 rad or after 33
			// steps. At latitude 90 it reaches alpha = pi/2, since sin(pi/4) + 1 ≈ 1.7071 =
			// CONST_N.
			double alphaRad = phiRad; // We'll iterate to alpha

			double dalphaRad;

			// Newton iteration for the auxiliary angle alpha
			for (int i = 0; i < 33; i++)
			{
				double halfAlphaRad = 0.5*alphaRad;

				double func =  Math.sin(halfAlphaRad) + Math.sin(alphaRad) - nSinPhi;
				double dfunc = 0.5*Math.cos(halfAlphaRad) + Math.cos(alphaRad);

				dalphaRad = - func/dfunc;
				alphaRad += dalphaRad;

				if (Math.abs(dalphaRad) < 1e-05) {
					break;
				}
			} // for i

			final double halfAlphaRad = 0.5*alphaRad;
			// At the pole this gives CSUBY·sin(pi/4) = CSUBY/√2, which is HEIGHT_FACTOR, and the
			// stretch drops to 1: the pole line is a third of the equator's length.
			y = CSUBY*Math.sin(halfAlphaRad);

			final double cosAlpha = Math.cos(alphaRad);
			final double cosAlphaOver2 = Math.cos(halfAlphaRad);
			final double alphaTerm = 1.0 + 2.0*cosAlpha/cosAlphaOver2;

			if(isShowingInterrupted())
			{
				// For interrupted projection, we do not translate the longitude to center of
				// map, because the looping behaves kind of weird.

				// gore is lon0, longitudeCenter, rightEdge
				final double[] gore = getGore(lon, lat);
				final double clon = gore[1];

				// angle from inner center edge
				double dlon = MapUtils.normalizeMP180(lon) - clon;
				// A normalized longitude past gore[2] is moved down by 360, so dlon is measured
				// from clon on the correct side.
				if (MapUtils.normalizeMP180(lon) > gore[2])
				{
					dlon -= 360;
				}
				final double dx = CSUBX * Math.toRadians(dlon) * alphaTerm;
				// The gore centre always uses the equator factor 3, whatever the latitude, so each
				// gore's central meridian is a vertical line; only the offset within the gore
				// narrows with alphaTerm.
				final double cx = CSUBX * lonToLambdaRad(clon) * 3.0; // center position
				x = cx + dx;
			}
			else
			{
				x = CSUBX * lonToLambdaRad(lon) * alphaTerm;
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

		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
		{
			return null;
		}

		// No iteration is needed in this direction: y fixes alpha/2, and dividing the forward
		// equation by CONST_N = (2+√2)/2 gives sin(phi).
		final double alphaRad = 2*Math.asin(y*invRS_*INV_CSUBY);
		final double phiRad = Math.asin(2.0 * (Math.sin(alphaRad) + Math.sin(0.5*alphaRad))/TWO_PLUS_SQRT2);

		if (Math.abs(phiRad) > Math.PI / 2.0)
		{
			return null;
		}
		double xFactor = invRS_ * INV_CSUBX / (1.0 + 2.0*Math.cos(alphaRad)/Math.cos(0.5*alphaRad));

		// The last argument tells getLongitudeForX whether the row is north of the equator; a NaN
		// result means the pixel has no longitude.
		final double lon = getLongitudeForX(x, xFactor, xFactor0_, phiRad > 0);
		if (Double.isNaN(lon))
		{
			return null;
		}
		final double phi = Math.toDegrees(phiRad);
		return new PointLL(lon, phi);
	}

	@Override
	protected void calculateInverseArray(){
		synchronized (this)
		{
			// All four quadrants are walked, each cell at its centre, because longitude comes from
			// getLongitudeForX per hemisphere rather than from mirroring.
			for(int iy = -dyMax_; iy<dyMax_; iy++) {
				double y = iy + 0.5;

			 	double yOverRS = y*invRS_;
				double alphaRad = 2.0*Math.asin(yOverRS*INV_CSUBY);
				double phiRad = Math.asin(2.0 * (Math.sin(alphaRad) + Math.sin(0.5*alphaRad))/TWO_PLUS_SQRT2);

				if (phiRad < -Math.PI / 2.0) {
					continue;
				}

				if (phiRad > Math.PI / 2.0) {
					break;
				}

				double phi = Math.toDegrees(phiRad);

				// This is the same row factor as in transformXY2LL, computed once per row for the
				// inner loop.
				double xFactor = invRS_ * INV_CSUBX / (1.0 + 2.0*Math.cos(alphaRad)/Math.cos(0.5*alphaRad));
				for (int ix = -dxMax_; ix < dxMax_; ix++)
				{
					double x = ix + 0.5;
					double lon = getLongitudeForX(x, xFactor, xFactor0_, phi > 0);

					if (Double.isNaN(lon)) {
						continue;
					}

					setPoint(ix, iy, lon, phi);
				}
			}
		}
	}

	@Override
	protected void drawBorderLines(Graphics2D g2d) {
		try {
			super.drawBorderLines(g2d);
		}
		catch (Exception exc) {
			// Border drawing failures are ignored; the stack trace is only printed when tracing.
			if (LOGGER.isTraceEnabled()) {
				exc.printStackTrace();
			}
		}
	}
}
