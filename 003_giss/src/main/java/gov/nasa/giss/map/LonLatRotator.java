package gov.nasa.giss.map;

/**
 * Rotates longitude/latitude points on the sphere so that a chosen point moves to (0, 0), for the
 * oblique aspects of the projections. The rotation turns the globe about the polar axis by the
 * first angle, tips it about the new 0°-meridian axis by the second angle and rolls it about the
 * axis through (0, 0) by the third. All angles are in degrees.
 */
public class LonLatRotator
{
	private double lon0_;

	private double cosLat0_, sinLat0_;
	private double cosRoll_, sinRoll_;

	/**
	 * @param lon0 longitude that is moved to the central meridian
	 * @param lat0 latitude that is moved to the equator
	 */
	public LonLatRotator(double lon0, double lat0)
	{
		this(lon0, lat0, 0.0);
	}

	/**
	 * @param lon0 longitude that is moved to the central meridian
	 * @param lat0 latitude that is moved to the equator
	 * @param roll angle of turn about the axis through the new (0, 0)
	 */
	public LonLatRotator(double lon0, double lat0, double roll)
	{
		double rollRad = Math.toRadians(roll);
		cosRoll_ = Math.cos(rollRad);
		sinRoll_ = Math.sin(rollRad);
		setAngles(lon0, lat0);
	}

	/**
	 * Set the point that the rotation moves to (0, 0); the roll is kept.
	 */
	public void setAngles(double lon0, double lat0)
	{
		lon0_ = lon0;
		double lat0Rad = Math.toRadians(lat0);
		cosLat0_ = Math.cos(lat0Rad);
		sinLat0_ = Math.sin(lat0Rad);
	}

	/**
	 * Return {lon, lat} in the rotated frame, in degrees.
	 */
	public double[] rotate(double lon, double lat)
	{
		double lambdaRad = Math.toRadians(lon - lon0_);
		double phiRad = Math.toRadians(lat);
		double cosPhi = Math.cos(phiRad);
		double x = cosPhi * Math.cos(lambdaRad);
		double y = cosPhi * Math.sin(lambdaRad);
		double z = Math.sin(phiRad);

		// Tip about the y axis, then roll about the x axis.
		double x1 = x * cosLat0_ + z * sinLat0_;
		double z1 = z * cosLat0_ - x * sinLat0_;
		double y2 = y * cosRoll_ + z1 * sinRoll_;
		double z2 = z1 * cosRoll_ - y * sinRoll_;

		return toLonLat(x1, y2, z2, 0.0);
	}

	/**
	 * Return {lon, lat} in the true frame of a point given in the rotated frame, in degrees.
	 */
	public double[] inverse(double lonP, double latP)
	{
		double lambdaRad = Math.toRadians(lonP);
		double phiRad = Math.toRadians(latP);
		double cosPhi = Math.cos(phiRad);
		double x2 = cosPhi * Math.cos(lambdaRad);
		double y2 = cosPhi * Math.sin(lambdaRad);
		double z2 = Math.sin(phiRad);

		double y = y2 * cosRoll_ - z2 * sinRoll_;
		double z1 = z2 * cosRoll_ + y2 * sinRoll_;
		double x = x2 * cosLat0_ - z1 * sinLat0_;
		double z = z1 * cosLat0_ + x2 * sinLat0_;

		return toLonLat(x, y, z, lon0_);
	}

	private static double[] toLonLat(double x, double y, double z, double lonOffset)
	{
		// Rounding can carry z just past 1.
		z = Math.max(-1.0, Math.min(1.0, z));
		double lon = Math.toDegrees(Math.atan2(y, x)) + lonOffset;
		double lat = Math.toDegrees(Math.asin(z));
		return new double[] { MapUtils.normalizeMP180(lon), lat };
	}
}
