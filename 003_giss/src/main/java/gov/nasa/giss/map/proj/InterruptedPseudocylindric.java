/*
 * Base of the pseudocylindric world maps that can be shown interrupted: the globe is cut along
 * some meridians into gores, each drawn about its own central meridian. The layout is extra
 * parameter 0, a list of the Interruption values. The gores move with the map's centre. In
 * getGore a gore is given in absolute longitudes, with its east edge in (-180, 180] and its west
 * edge possibly below -180, so that a longitude east of the east edge lies 360 degrees to the west.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;

import java.awt.Graphics2D;

public abstract class InterruptedPseudocylindric
extends AbstractProjection
{
	/**
	 * Latitude in degrees below which the map is not cut, although it is interrupted above it.
	 */
	protected double cylindricLatLimit_;

	private final ProjListParameter interruptParam_;
	private Interruption interruption_ = Interruption.NONE;

	public InterruptedPseudocylindric(String name, int properties, int width, int height,
			int xmargin, int ymargin, double widthFactor, double heightFactor)
	{
		super(name, properties, width, height, xmargin, ymargin, widthFactor, heightFactor);

		Interruption[] values = Interruption.values();
		String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++)
			names[i] = values[i].toString();
		interruptParam_ = new ProjListParameter("Interruption of the map into gores",
				"Interruption", names, interruption_.ordinal());
		addParameter(interruptParam_);
	}

	@Override
	public void parameterChanged(ProjParameterEvent e)
	{
		super.parameterChanged(e);
		String value = interruptParam_.getValue();
		for (Interruption ii : Interruption.values())
		{
			if (ii.toString().equals(value))
				interruption_ = ii;
		}
	}

	protected boolean isShowingInterrupted()
	{
		return interruption_ != Interruption.NONE;
	}

	/**
	 * Return the gore that holds a point, as {west edge, central meridian, east edge} in absolute
	 * degrees.
	 */
	protected double[] getGore(double lon, double lat)
	{
		double lambda = lonToLambda(lon);
		double[][] gores = interruption_.getGores(lat >= 0.0);
		double[] gore = gores[gores.length - 1];
		for (double[] g : gores)
		{
			if (lambda >= g[0] && lambda < g[2])
			{
				gore = g;
				break;
			}
		}
		double east = MapUtils.normalizeMP180(lambdaC_ + gore[2]);
		// normalizeMP180 gives [-180,180); the east edge is wanted in (-180,180].
		if (east == -180.0)
			east = 180.0;
		double shift = east - (lambdaC_ + gore[2]);
		return new double[] { lambdaC_ + gore[0] + shift, lambdaC_ + gore[1] + shift, east };
	}

	/**
	 * The gores of both hemispheres are cut at their west edges.
	 */
	@Override
	protected double[] getCuts()
	{
		double[][] north = interruption_.getGores(true);
		double[][] south = interruption_.getGores(false);
		double[] cuts = new double[north.length + south.length];
		for (int i = 0; i < cuts.length; i++)
			cuts[i] = (i < north.length) ? north[i][0] : south[i - north.length][0];
		return cuts;
	}

	/**
	 * Return the longitude in degrees of a point in a row of the map, or NaN if the point is in no
	 * gore.
	 * @param x pixel offset from the centre of the map
	 * @param xFactor radians of longitude per pixel in this row
	 * @param xFactor0 radians of longitude per pixel on the equator, which places the gore centres
	 * @param north whether the row is in the northern hemisphere
	 */
	protected double getLongitudeForX(double x, double xFactor, double xFactor0, boolean north)
	{
		for (double[] g : interruption_.getGores(north))
		{
			double centerX = Math.toRadians(g[1]) / xFactor0;
			double lambda = g[1] + Math.toDegrees((x - centerX) * xFactor);
			if (lambda >= g[0] && lambda <= g[2])
				return lambdaC_ + lambda;
		}
		return Double.NaN;
	}

	/**
	 * Draw the outline; when interrupted, the edges of every gore and their pole lines.
	 */
	@Override
	protected void drawBorderLines(Graphics2D g2d)
	{
		if (!isShowingInterrupted())
		{
			super.drawBorderLines(g2d);
			return;
		}
		for (int h = 0; h < 2; h++)
		{
			boolean north = (h == 0);
			double pole = north ? 90.0 : -90.0;
			double limit = north ? cylindricLatLimit_ : -cylindricLatLimit_;
			for (double[] g : interruption_.getGores(north))
			{
				double west = lambdaC_ + g[0] + 0.00001;
				double east = lambdaC_ + g[2] - 0.00001;
				// Cuts inside the map start at the latitude limit; the outer edges at the equator.
				drawLLCurve(g2d, west, (g[0] <= -180.0) ? 0.0 : limit, west, pole);
				drawLLCurve(g2d, east, (g[2] >= 180.0) ? 0.0 : limit, east, pole);
				drawLLCurve(g2d, west, pole, east, pole);
			}
		}
	}

	/**
	 * Draw a parallel; when interrupted, one piece in each gore.
	 */
	@Override
	protected void drawParallel(Graphics2D g2d, double lat, String label)
	{
		if (!isShowingInterrupted() || Math.abs(lat) < cylindricLatLimit_)
		{
			super.drawParallel(g2d, lat, label);
			return;
		}
		for (double[] g : interruption_.getGores(lat >= 0.0))
			drawLLCurve(g2d, lambdaC_ + g[0] + 0.00001, lat, lambdaC_ + g[2] - 0.00001, lat);
	}
}
