/*
 * Plate carrée map in an oblique aspect: the globe is first turned so that the map's centre lies
 * at longitude 0 on the equator. Parameter 0 gives the angular height of the map in degrees; the
 * map is twice as wide as high.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.LonLatRotator;
import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

public class EquirectangularOblique
extends AbstractProjection
{
	public static final String PROJECTION_NAME = "Equirectangular Oblique";

	private final ProjDoubleParameter heightParam_ = new ProjDoubleParameter(
			"Height of the map in degrees", "Height", "\u00B0", 180.0, 0.0, 180.0, false, true);
	/** Null while the superclass constructor sets the first centre. */
	private LonLatRotator rotator_;

	public EquirectangularOblique(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, ProjProperties.CYLINDRIC | ProjProperties.OBLIQUE, width, height,
				xmargin, ymargin, Math.PI, 0.5 * Math.PI);
		// The rotator is built from the centre the superclass constructor already stored, so that
		// first centre is not lost while rotator_ was null.
		rotator_ = new LonLatRotator(lambdaC_, phiC_);
		addParameter(heightParam_);
		// Scaling needs heightParam_ registered; parameterChanged repeats this whenever a
		// parameter changes.
		autoscale();
	}

	@Override
	public void setCenter(double lon, double lat)
	{
		super.setCenter(lon, lat);
		if (rotator_ != null)
			rotator_.setAngles(lon, lat);
	}

	@Override
	public void parameterChanged(ProjParameterEvent e)
	{
		super.parameterChanged(e);
		autoscale();
	}

	@Override
	protected void prepareScaling()
	{
		double h = Math.toRadians(heightParam_.getValue());
		// Example: a height of 90° gives h = π/2, so the map spans ±90° of rotated longitude and
		// ±45° of rotated latitude.
		setSizeFactors(h, 0.5 * h);
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
			throws IllegalArgumentException
	{
		if (Math.abs(lat) > 90.0)
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		// After rotation the centre sits at (0, 0), so plain plate carrée scaling applies.
		double[] llP = rotator_.rotate(lon, lat);
		double x = Math.toRadians(llP[0]) * rS_;
		double y = Math.toRadians(llP[1]) * rS_;
		// Points beyond the map's half axes give null rather than an exception.
		if (Math.abs(x) > xmRS_ || Math.abs(y) > ymRS_)
			return null;
		return new Point2D.Double(outCenterX_ + x, outCenterY_ - y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
			return null;
		double lambdaP = Math.toDegrees(x * invRS_);
		double phiP = Math.toDegrees(y * invRS_);
		// Pixels inside the raster can still lie beyond the rotated globe; these give null.
		if (Math.abs(lambdaP) > 180.0 || Math.abs(phiP) > 90.0)
			return null;
		double[] ll = rotator_.inverse(lambdaP, phiP);
		return new PointLL(ll[0], ll[1]);
	}

	@Override
	protected void calculateInverseArray()
	{
		synchronized (this)
		{
			// Rotation breaks the quadrant symmetry, so the whole raster is walked with signed
			// offsets; out-of-range rows and columns are skipped with continue, because the
			// negative side starts outside and moves inward.
			for (int iy = -dyMax_; iy < dyMax_; iy++)
			{
				double phiP = Math.toDegrees((iy + 0.5) * invRS_);
				if (Math.abs(phiP) > 90.0)
					continue;
				for (int ix = -dxMax_; ix < dxMax_; ix++)
				{
					double lambdaP = Math.toDegrees((ix + 0.5) * invRS_);
					if (Math.abs(lambdaP) > 180.0)
						continue;
					double[] ll = rotator_.inverse(lambdaP, phiP);
					// Each pixel centre is rotated back to true longitude and latitude before
					// being stored.
					setPoint(ix, iy, ll[0], ll[1]);
				}
			}
		}
	}
}
