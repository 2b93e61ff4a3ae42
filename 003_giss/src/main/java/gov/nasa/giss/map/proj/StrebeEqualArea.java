/*
 * Implements a forward and inverse equal-area projection built in two stages. The forward
 * transform solves theta by Newton's method, turns it and the longitude into intermediate
 * coordinates (xe, ye), converts these into an auxiliary latitude and longitude, and maps that
 * point through an equal-area azimuthal step whose x and y are stretched in opposite directions by
 * KG. transformXY2LL and calculateInverseArray undo these stages in reverse order, each with its
 * own Newton search for ye. The two inverse paths repeat the same arithmetic, so a change to one
 * must be copied into the other.
 */
package gov.nasa.giss.map.proj;

import static java.lang.Math.*;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * <p>Strebe equal-area projection.</p>
 */
public class StrebeEqualArea extends ConcavePoleProjection
{
	/** String giving the full name of the map projection. */
	public static final String PROJECTION_NAME = "Strebe Equal-Area";
	/** Properties of the StrebeEqualArea projection class. */
	public static final int PROPERTIES = ProjProperties.POLYCONIC;

	/**
	 * Starting size factors given to the superclass constructor.
	 */
	private static final double WIDTH_FACTOR = Math.PI;
	private static final double HEIGHT_FACTOR = 0.5 * Math.PI;

	/**
	 * Divides x and multiplies y in the azimuthal step; the inverse multiplies x and divides y by
	 * it again first.
	 */
	private static final double KG = 1.35;
	private static final double CONST1 = 7.141592653589793;
	private static final double CONST2 = 22.43597501544853;
	// Cached square roots of the constants
	private static final double SQRT_C1 = sqrt(CONST1);
	private static final double SQRT_C2 = sqrt(CONST2);

	/**
	 * Default constructor, which creates a projection with dimensions <code>width</code> X <code>height</code>.
	 * @param width the X dimension of the projection coordinate system.
	 * @param height the Y dimension of the projection coordinate system.
	 */
	public StrebeEqualArea(int width, int height)
	{
		this(width, height, 0, 0);
	}

	/**
	 * Constructor, which creates a projection with dimensions <code>size</code> and
	 * margins <code>margin</code>.
	 * @param size the size of the projection coordinate system.
	 * @param margin the margins of the projection.
	 */
	public StrebeEqualArea(Dimension size, Dimension margin)
	{
		this(size.width, size.height, margin.width, margin.height);
	}

	/**
	 * Main constructor. Creates a StrebeEqualArea projection of <code>width</code> X
	 * <code>height</code> including margins of <code>xmargin</code> and <code>ymargin</code>.
	 * @param width the X dimension of the projection coordinate system.
	 * @param height the Y dimension of the projection coordinate system.
	 * @param xmargin the X dimension of the margins of the projection.
	 * @param ymargin the Y dimension of the margins of the projection.
	 */
	public StrebeEqualArea(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, PROPERTIES,
			width, height, xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
	}

	/**
	 * Returns the X and Y projection coordinates (not yet adjusted by margins) of the specified latitude and
	 * longitude in the projection.
	 * @param lon the longitude of this point.
	 * @param lat the latitude of this point.
	 * @return the X and Y projection coordinates of this latitude and longitude.
	 */
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if(abs(lat) > 90.0)
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		double lambdaRad = lonToLambdaRad(lon);
		double phiRad = toRadians(lat);
		double sinPhi = sin(phiRad);
		double phiFactor = 0.5 * CONST1 * sinPhi;
		// The Newton search below solves theta + sin(theta)(2 + cos(theta)) = phiFactor; dfunc,
		// 2cos(theta)(1 + cos(theta)), is the exact derivative of the left side.
		double thetaRad = 0.5 * phiRad;  // starting guess

		// Newton search
		for(int i = 0; i < 33; ++i)
		{
			double sinTheta = sin(thetaRad);
			double cosTheta = cos(thetaRad);
			double func = thetaRad + sinTheta * (2. + cosTheta) - phiFactor;
			double dfunc = 2. * cosTheta * (1. + cosTheta);
			// Newton's method:
			double dthetaRad = -func / dfunc;
			// The search ends after a step below 1e-5 radians or 33 iterations, whichever comes
			// first. At latitude 0, phiFactor and the guess are both 0, so the first step is 0 and
			// theta stays 0.
			thetaRad += dthetaRad;
			if(abs(dthetaRad) < 1.0e-5)
				break;
		}
		double sinTheta = sin(thetaRad);
		double cosTheta = cos(thetaRad);

		// Intermediate x grows linearly with longitude and shrinks toward the poles through (1 +
		// cos(theta)).
		double xe = 2. * KG * lambdaRad * (1. + cosTheta) / SQRT_C2;
		double ye = 3.544907701811032 * sinTheta / (KG * SQRT_C1);  // 2 sqrt(pi)

		// Map the intermediate coordinates on through an equal-area azimuthal step
		double r = sqrt(2. - ye * ye);
		// Converts (xe, ye) into an auxiliary longitude and latitude, and km is the azimuthal
		// equal-area radial factor for that auxiliary point.
		double lambdaPRad = 0.25 * PI * xe / r;
		double sinLambdaP = sin(lambdaPRad);
		double cosLambdaP = cos(lambdaPRad);
		double sinPhiP = (2. * asin(0.7071067811865476 * ye) + r * ye) * (1. / PI);  // 1/sqrt(2)
		double cosPhiP = sqrt(1. - sinPhiP * sinPhiP);
		double km = sqrt(2. / (1 + cosPhiP * cosLambdaP));
		double currX = 2. * km / KG * cosPhiP * sinLambdaP;
		double currY = km * KG * sinPhiP;
		currX = outCenterX_ + currX * rS_;
		currY = outCenterY_ - currY * rS_;
		return new Point2D.Double(currX, currY);
	}

	/**
	 * Returns the degrees latitude and longitude of the specified screen coordinates in the projection.
	 * If the coordinates are not within the projection, or if the inverse projection is not defined for these coordinates,
	 * returns null.
	 * @param xx the screen X position.
	 * @param yy the screen Y position.
	 * @return the degree latitude and longitude of these projection coordinates, or null if they are not available.
	 */
	@Override
	public PointLL transformXY2LL
		(
		double xx,
		double yy
		)
	{
		double currX = xx - outCenterX_;
		double currY = outCenterY_ - yy;
		//Test margins
		if(abs(currX) > dxMax_ || abs(currY) > dyMax_ )
			return null;
		// Exact center
		if(currX == 0.0 && currY == 0.)
			return new PointLL(lambdaC_, 0.0);
		currX *= invRS_;
		currY *= invRS_;

		// Undoes the KG stretch; sinHalfBeta is half the distance from the centre, so any value
		// above 1 lies outside the azimuthal disk.
		double xde = 0.5 * currX * KG;
		double yde = currY / KG;
		double sinHalfBeta = 0.5 * hypot(xde, yde);
		if(abs(sinHalfBeta) > 1)
			return null;
		double halfBetaRad = asin(sinHalfBeta);
		double cosHalfBeta = cos(halfBetaRad);
		double cosBeta = cos(2. * halfBetaRad);

		// Inverts the azimuthal step to get the auxiliary latitude, and atan2 gives the auxiliary
		// longitude; at the pole the longitude is set to 0.
		double phiPRad = asin(cosHalfBeta * currY / KG);
		if(abs(phiPRad) > 0.5 * PI)
			return null;
		double lambdaPRad = phiPRad == 0.5 * PI ? 0.0 : atan2(0.5 * KG * cosHalfBeta * currX, cosBeta);
		if(abs(lambdaPRad) > PI)
			return null;

		double phiPFactor = PI * sin(phiPRad);  // for Newton search

		// Newton search for the intermediate y
		double ye = 0.5;
		for(int i = 0; i < 33; ++i)
		{
			double r2 = 2. - ye * ye;
			double r = sqrt(r2);
			double func = 2. * asin(0.7071067811865476 * ye) + ye * r - phiPFactor;  // 1/sqrt(2)
			double dfunc = TWO_SQRT_TWO / r2 - ye * ye / r + r;
			// Newton's method:
			double dye = -func / dfunc;
			ye += dye;
			if(abs(dye) < 1.0e-5)
				break;
		}
		double r2 = 2. - ye * ye;
		double r = sqrt(r2);
		// Rebuilds intermediate x from the auxiliary longitude, the reverse of lambdaPRad =
		// 0.25*PI*xe/r.
		double xe = 4. * r * lambdaPRad * (1. / PI);
		double sinTheta = 0.5 * KG * ye * SQRT_C1 / 1.772453850905516;  // sqrt(pi)
		if(abs(sinTheta) > 1)
			return null;
		// Recovers theta from ye; latitude and longitude then follow in closed form, each rejected
		// if it falls outside plus or minus PI/2 or plus or minus PI.
		double thetaRad = asin(0.5 * KG * ye * SQRT_C1 / 1.772453850905516);
		double cosTheta = cos(thetaRad);
		double phiRad = asin(2. * (thetaRad + sinTheta * (2. + cosTheta)) / CONST1);
		if(abs(phiRad) > 0.5 * PI)
			return null;
		double lambdaRad = 0.37037037037037035 * xe * SQRT_C2 / (1. + cosTheta);  // 1 / (2 KG)
		if(abs(lambdaRad) > PI)
			return null;
		// Return overall degree coordinates
		double lat = toDegrees(phiRad);
		double lon = toDegrees(lambdaRad);
		// As in the forward transform, longitude is relative to lambdaC_, and the sum is not
		// normalised.
		return new PointLL(lambdaC_ + lon, lat);
	}

	/**
	 * Fills the inverse array for the upper right quadrant and mirrors each point into the other three quadrants.
	 */
	@Override
	protected void calculateInverseArray()
	{
		// Holds the instance lock for the whole fill, so other code that synchronizes on this
		// projection cannot run while the array is only partly written.
		synchronized(this)
		{
			for(int iy = 0; iy < dyMax_; ++iy)
			{
				// Samples pixel centres, offset by 0.5, within one quadrant; the arithmetic below
				// repeats transformXY2LL step for step, with continue in place of returning null.
				double y = (double) iy + 0.5;
				double currY = y * invRS_;
				for(int ix = 0; ix < dxMax_; ++ix)
				{
					double x = (double) ix + 0.5;
					double currX = x * invRS_;
					double xde = 0.5 * currX * KG;
					double yde = currY / KG;
					double sinHalfBeta = 0.5 * hypot(xde, yde);
					if(abs(sinHalfBeta) > 1)
						continue;  // outside projection
					double halfBetaRad = asin(sinHalfBeta);
					double cosHalfBeta = cos(halfBetaRad);
					double cosBeta = cos(2. * halfBetaRad);

					double phiPRad = asin(cosHalfBeta * currY / KG);
					if(abs(phiPRad) > 0.5 * PI)
						continue;
					double lambdaPRad = phiPRad == 0.5 * PI ? 0.0 : atan2(0.5 * KG * cosHalfBeta * currX, cosBeta);
					if(abs(lambdaPRad) > PI)
						continue;

					double phiPFactor = PI * sin(phiPRad);  // for Newton search

					// Newton search for the intermediate y
					double ye = 0.5;
					for(int j = 0; j < 33; ++j)
					{
						double r2 = 2. - ye * ye;
						double r = sqrt(r2);
						double func = 2. * asin(0.7071067811865476 * ye) + ye * r - phiPFactor;  // 1/sqrt(2)
						double dfunc = TWO_SQRT_TWO / r2 - ye * ye / r + r;
						// Newton's method:
						double dye = -func / dfunc;
						ye += dye;
						if(abs(dye) < 1.0e-5)
							break;
					}
					double r2 = 2. - ye * ye;
					double r = sqrt(r2);
					double xe = 4. * r * lambdaPRad * (1. / PI);
					double sinTheta = 0.5 * KG * ye * SQRT_C1 / 1.772453850905516;  // sqrt(pi)
					if(abs(sinTheta) > 1)
						continue;
					double thetaRad = asin(0.5 * KG * ye * SQRT_C1 / 1.772453850905516);
					// Here sinTheta is recomputed from the angle, whereas transformXY2LL keeps the
					// value it tested.
					sinTheta = sin(thetaRad);
					double cosTheta = cos(thetaRad);
					double phiRad = asin(2. * (thetaRad + sinTheta * (2. + cosTheta)) / CONST1);
					if(abs(phiRad) > 0.5 * PI)
						continue;
					double lambdaRad = 0.37037037037037035 * xe * SQRT_C2 / (1. + cosTheta);  // 1 / (2 KG)
					if(abs(lambdaRad) > PI)
						continue;
					// set as four quadrants around center
					set4SymmetricPoints(ix, iy, toDegrees(lambdaRad), toDegrees(phiRad));
				} // for ix
			} // for iy
		} // synchronized
	}

}
