/*
 * Implements a Bonne-style map projection, which is this Stabius-Werner III variant: each latitude
 * becomes a circle of radius cotPhi1PlusPhi1_ minus the latitude in radians, around a centre
 * cotPhi1_ above the origin, and longitude becomes an angle along that circle scaled by
 * SW_SCALING. setStandardParallel derives the shared cotangent fields, and prepareScaling then
 * uses them with two Newton searches to find the map's extent, its vertical shift yshift_ and its
 * size factors. The forward and inverse transforms, the inverse-array fill and the drawing of
 * graticule and border all read these same fields, so they are valid only after prepareScaling has
 * run.
 */
package gov.nasa.giss.map.proj;

import static java.lang.Math.*;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * <p>Stabius-Werner III projection.</p>
 */
public class StabiusWerner3 extends BiSymmetricProjection
{
	/** String giving the full name of the map projection. */
	public static final String PROJECTION_NAME = "Stabius-Werner III";
	/** Properties of the StabiusWerner3 projection class. */
	public static final int PROPERTIES = ProjProperties.PSEUDOCONIC;

	/**
	 * Starting size factors handed to the superclass; prepareScaling later passes the computed
	 * ones to setSizeFactors.
	 */
	private static final double WIDTH_FACTOR = 1.0;
	private static final double HEIGHT_FACTOR = 1.0;
	/**
	 * Multiplies the angle gamma in the forward transform and divides it out in the inverse, so
	 * the spread of the meridians depends on this value.
	 */
	private static final double SW_SCALING = Math.PI / 3.0;

	private double phi1_ = 90;
	/**
	 * Cotangent of the standard parallel; this is the distance from the origin to the common
	 * centre of the parallel circles before yshift_ is applied.
	 */
	private double cotPhi1_;
	/**
	 * A latitude in radians is subtracted from this to get that parallel's circle radius; at the
	 * standard parallel the result equals cotPhi1_.
	 */
	private double cotPhi1PlusPhi1_;
	/**
	 * Vertical offset, in projection units, that centres the map's y range on zero; it is set only
	 * by prepareScaling.
	 */
	private double yshift_;
	/**
	 * Latitude in degrees of the lobe tip found by latitudeOfLobeMaxY, or 0 when the lobes have no
	 * tip.
	 */
	private double lobeTipLat_;

	/**
	 * Default constructor, which creates a projection with dimensions <code>width</code> X <code>height</code>.
	 * @param width the X dimension of the projection coordinate system.
	 * @param height the Y dimension of the projection coordinate system.
	 */
	public StabiusWerner3(int width, int height)
	{
		this(width, height, 0, 0);
	}

	/**
	 * Constructor, which creates a projection with dimensions <code>size</code> and
	 * margins <code>margin</code>.
	 * @param size the size of the projection coordinate system.
	 * @param margin the margins of the projection.
	 */
	public StabiusWerner3(Dimension size, Dimension margin)
	{
		this(size.width, size.height, margin.width, margin.height);
	}

	/**
	 * Main constructor. Creates a StabiusWerner3 projection of <code>width</code> X
	 * <code>height</code> including margins of <code>xmargin</code> and <code>ymargin</code>.
	 * @param width the X dimension of the projection coordinate system.
	 * @param height the Y dimension of the projection coordinate system.
	 * @param xmargin the X dimension of the margins of the projection.
	 * @param ymargin the Y dimension of the margins of the projection.
	 */
	public StabiusWerner3(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, PROPERTIES,
			width, height, xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
		// At 90 degrees cotPhi1_ is almost zero, so every parallel circle is centred near the
		// origin and the north pole falls where the radius reaches zero.
		setStandardParallel(90.0);
		autoscale();
	}

	/**
	 * Sets the standard parallel.
	 * @param lat the standard parallel (positive or negative).
	 */
	private void setStandardParallel(double lat)
	{
		if(abs(lat) > 90.0)
			throw new IllegalArgumentException("Reference latitude out of valid range");
		phi1_ = lat;
		// An exact zero is nudged to 1.0e-6 degrees so that tan is not zero and the cotangent
		// stays finite.
		if(phi1_ == 0.0)  // avoid an infinite cotangent
			phi1_ = 1.0e-6;
		double phi1rad = toRadians(phi1_);
		cotPhi1_ = 1.0 / tan(phi1rad);
		cotPhi1PlusPhi1_ = cotPhi1_ + phi1rad;
		// The cached values change the map's extent, so the scale is recomputed on every call.
		autoscale();
	}

	/**
	 * Used in autoscaling, to work out the maximum extents of the projection.
	 */
	@Override
	protected void prepareScaling()
	{
		// Width: x of the edge meridian at the latitude where it reaches farthest out.
		double phimaxX = latitudeOfMaxX();
		double maxPhiRad = toRadians(phimaxX);
		// Radius of the parallel at that latitude; gamma uses a longitude of PI, so widthFactor is
		// the x of the edge meridian there.
		double alphaDenom = cotPhi1PlusPhi1_ - maxPhiRad;
		double gamma = PI * SW_SCALING * cos(maxPhiRad) / alphaDenom;
		double widthFactor = alphaDenom * sin(gamma);

		// Height: y at both poles, and at the lobe tip when there is one.
		double currY;
		double maxY, minY;

		double y_phiM90;
		// Works out y at the pole on the side of the standard parallel, where the radius is
		// smallest: for phi1_ = 90, alpham90 is about 0 and maxY is about 0.
		if(phi1_ > 0.0)
		{
			y_phiM90 = 0.5 * PI;
		}
		else
		{
			y_phiM90 = -0.5 * PI;
		}
		double alpham90 = cotPhi1PlusPhi1_ - y_phiM90;
		maxY = cotPhi1_ - alpham90;

		// Opposite pole
		double alphaOpposite = cotPhi1PlusPhi1_ + y_phiM90;
		// The opposite pole has the largest radius: for phi1_ = 90, alphaOpposite is about PI and
		// minY is about -PI.
		minY = cotPhi1_ - alphaOpposite;

		// Beyond this standard parallel the lobes have a tip of their own
		if(abs(phi1_) > 11.5232593818)
		{
			phimaxX = latitudeOfLobeMaxY();
			if(!Double.isNaN(phimaxX))
			{
				maxPhiRad = toRadians(phimaxX);
				alphaDenom = cotPhi1PlusPhi1_ - maxPhiRad;
				gamma = PI * SW_SCALING * cos(maxPhiRad) / alphaDenom;
				// At the tip, y is the circle centre minus the radius times cos(gamma), which is
				// the same y formula the forward transform uses.
				currY = cotPhi1_ - alphaDenom * cos(gamma);
				lobeTipLat_ = phimaxX;
			}
			else
			{
				lobeTipLat_ = 0.0;
				currY = maxY;
			}
		}
		else
		{
			lobeTipLat_ = 0.0;
			currY = maxY;
		}

		// Use whichever of pole and lobe tip lies farther out
		if(abs(maxY) > abs(currY))
			currY = maxY;
		// Centres the y range on zero: for phi1_ = 90 this gives yshift_ = PI/2 and heightFactor =
		// PI/2, so the poles map to y = +PI/2 and y = -PI/2.
		yshift_ = -0.5 * (currY + minY);
		double heightFactor = 0.5 * abs(currY - minY);

		setSizeFactors(widthFactor, heightFactor);
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if(abs(lat) > 90.0)
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		double latRad = toRadians(lat);

		// Avoid dividing by zero at the point where all meridians meet.
		double alphaDenom = cotPhi1PlusPhi1_ - latRad;
		// Where the radius is zero, gamma would divide by zero, so the common point is returned
		// directly; for phi1_ = 90 this is the north pole, at the top of the map.
		if(abs(alphaDenom) < 1.0e-5)
			return new Point2D.Double(outCenterX_, outCenterY_ - yshift_ * rS_);

		double lonRad = lonToLambdaRad(lon);
		// The angle along the parallel circle shrinks with cos(lat) and grows as the radius
		// shrinks; at the south pole for phi1_ = 90, cos(lat) is 0, so gamma is 0 and y is PI/2 -
		// PI = -PI/2.
		double gamma = lonRad * SW_SCALING * cos(latRad) / alphaDenom;
		double currX = alphaDenom * sin(gamma);
		// x changes sign past the edge of the lobe
		if(lonRad > 0.0 && currX < 0.0 || lonRad < 0.0 && currX > 0.0)
			return null;
		// Screen y grows downward, so the projected y is subtracted from the centre.
		double currY = yshift_ + cotPhi1_ - alphaDenom * cos(gamma);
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
	public PointLL transformXY2LL(double xx, double yy)
	{
		double currX = xx - outCenterX_;
		double currY = outCenterY_ - yy;
		//Test margins
		if(abs(currX) > dxMax_ || abs(currY) > dyMax_)
			return null;
		currX *= invRS_;
		// yshift_ is removed first so that the circle centre is back at (0, cotPhi1_).
		currY = currY * invRS_ - yshift_;
		double beta = cotPhi1_ - currY;
		double PM = phi1_ < 0 ? -1.0 : 1.0;
		// The distance to the circle centre is the radius, given the sign of the standard parallel
		// so that a southern standard parallel inverts to southern latitudes.
		double alpha = PM * hypot(currX, beta);
		// Despite its name, this is the latitude in radians, because radius = cotPhi1PlusPhi1_ -
		// latitude; anything beyond plus or minus PI/2 lies off the globe.
		double alphaDenom = cotPhi1PlusPhi1_ - alpha;
		if(abs(alphaDenom) > 0.5 * PI)
			return null;
		double gamma = atan2(PM * currX, PM * beta);
		// Undoes gamma = lon * SW_SCALING * cos(lat) / radius; a result beyond PI is past the back
		// meridian.
		double lonRad = gamma * alpha / cos(alphaDenom) / SW_SCALING;
		if(abs(lonRad) > PI)
			return null;  // outside projection
		double currLon = toDegrees(lonRad);
		double currLat = toDegrees(alphaDenom);
		// The longitude is offset by the central meridian without being normalised.
		return new PointLL(lambdaC_ + currLon, currLat);
	}

	/**
	 * Fill the inverse array, <code>invArray_</code>.
	 * The contents of the inverse array are discussed at the definition of this array.
	 */
	@Override
	protected void calculateInverseArray()
	{
		// Holds the instance lock for the whole fill, so other code that synchronizes on this
		// projection cannot run while the array is only partly written.
		synchronized(this)
		{
			double PM = phi1_ < 0 ? -1.0 : 1.0;
			// Only columns with ix >= 0 are computed, but every row is covered because the map is
			// not symmetric north to south; the 0.5 offsets sample pixel centres.
			for(int iy = -dyMax_; iy < dyMax_; ++iy)
			{
				double y = iy + 0.5;
				double currY = y * invRS_ - yshift_;
				double beta = cotPhi1_ - currY;
				for(int ix = 0; ix < dxMax_; ++ix)
				{
					double x = ix + 0.5;
					double currX = x * invRS_;
					double alpha = PM * hypot(currX, beta);
					double alphaDenom = cotPhi1PlusPhi1_ - alpha;
					if(abs(alphaDenom) > 0.5 * PI)
						continue;  // outside projection
					double gamma = atan2(PM * currX, PM * beta);
					double lonRad = gamma * alpha / cos(alphaDenom) / SW_SCALING;
					// Without a lobe tip, a row that has passed the back meridian stays outside,
					// so the loop stops; with a tip the row can enter the lobe again, so only this
					// pixel is skipped.
					if(lonRad > PI) // past the edge of the lobe
						if(abs(phi1_) < 11.5232593818) // no lobe tip: the rest of the row is outside too
							break;
						else
							continue;
					set2SymmetricPoints(ix, iy, toDegrees(lonRad), toDegrees(alphaDenom));
				}
			}
		}
	}

	/**
	 * Draws the curve (or line, if perfectly straight) that bounds the map.
	 * @param g2d the Graphics2D context with which to draw.
	 */
	@Override
	protected void drawBorderLines(Graphics2D g2d)
	{
		// Both edge meridians are traced just short of plus or minus 180 degrees from the central
		// meridian.
		Bezier bcurve = makeBezier(lambdaC_ + 179.99999);
		if(bcurve != null)
			bcurve.draw(g2d);
		bcurve = makeBezier(lambdaC_ + -179.99999);
		if(bcurve != null)
			bcurve.draw(g2d);
		// Joins the back meridian's point at latitude 60 to its pole point with a straight
		// segment.
		Point2D.Double dot1 = transformLL2XY(lambdaC_ + 180., 60.);
		Point2D.Double dot2 = transformLL2XY(lambdaC_ + 180., 90.0);
		GraphicUtils.drawLine(g2d, dot1, dot2);
	}

	/**
	 * Draws the specified parallel (West-to-East) on the Graphics2D object context as a circular arc
	 * through its two ends and its point on the central meridian.
	 * @param g2d with which to draw, such as one from AWT or java2d.
	 * @param lat the latitude of this parallel.
	 * @param label if non-null, write this label next to the parallel.
	 */
	@Override
	protected void drawParallel(Graphics2D g2d, double lat, String label)
	{
		double minLon = lambdaC_ + -179.99999;
		double midLon = lambdaC_;
		double maxLon = lambdaC_ + 179.99999;
		Point2D.Double P1 = transformLL2XY(minLon, lat);
		Point2D.Double P2 = transformLL2XY(midLon, lat);
		Point2D.Double P3 = transformLL2XY(maxLon, lat);

		// The parallel ends before the back meridian: find the longitudes where it ends
		if(P1 == null || P3 == null)
		{
			double latRad = toRadians(lat);
			// Solves gamma = PI for this latitude's longitude, which is where x changes sign and
			// the parallel meets the lobe edge.
			double lonRad = PI * (cotPhi1PlusPhi1_ - latRad) / (SW_SCALING * cos(latRad));
			lonRad = abs(lonRad);
			// Folds the longitude back into the range 0 to PI: 1.5*PI gives deltaRad = 0.5*PI and
			// deltaDeg = 90; 0.6*PI gives deltaDeg = 108.
			double deltaRad = abs(lonRad - PI);
			double deltaDeg = toDegrees(PI - deltaRad);
			// The 1.0e-5 pulls both ends just inside the edge so that transformLL2XY does not
			// return null for them.
			minLon = lambdaC_ - deltaDeg + 1.0e-5;
			maxLon = lambdaC_ + deltaDeg - 1.0e-5;
			P1 = transformLL2XY(minLon, lat);
			P3 = transformLL2XY(maxLon, lat);
		}
		GraphicUtils.drawCircularArc(g2d, P1, P2, P3);
	}

	/**
	 * Draws the specified meridian on the Graphics2D object context.
	 * @param g2d with which to draw, such as one from AWT or java2d.
	 * @param lon the longitude of this meridian.
	 * @param label if non-null, write this label next to the meridian.
	 */
	@Override
	protected void drawMeridian(Graphics2D g2d, double lon, String label)
	{
		// The meridian is compared with the central one, so any longitude 180 degrees away is left
		// out.
		double dlon = MapUtils.normalize360(lon - lambdaC_);
		// The back meridian is drawn as part of the border.
		if(abs(dlon - 180.0) < 1.0e-5)
			return;
		Bezier bcurve = makeBezier(lon);
		if(bcurve != null)
			bcurve.draw(g2d);
	}

	/**
	 * Builds a curve along the given meridian from the south pole northward, stopping at the first
	 * point that cannot be projected.
	 * @param lon the longitude of the meridian.
	 * @return the curve along the meridian.
	 */
	private Bezier makeBezier(double lon)
	{
		ArrayList<Point2D.Double> ptlist = new ArrayList<Point2D.Double>(100);
		double lat = -90.0;
		Point2D.Double dot;
		while(lat <= 90.0)
		{
			dot = transformLL2XY(lon, lat);
			if(dot == null)
				return new Bezier(false, ptlist);  // reached outside of valid range mid-meridian
			ptlist.add(new Point2D.Double(dot.x, dot.y));
			double lat0 = 0.0;
			// The step shrinks near the poles, from 0.5 to 0.25 to 0.1 degrees, where the curve
			// bends most sharply.
			if(abs(lat) >= 89.0)
				lat0 = lat + 0.1;
			else if(abs(lat) >= 85.0)
				lat0 = lat + 0.25;
			else
				lat0 = lat + 0.5;
			// Add pole if will be skipped
			if(lat < 90.0 && lat0 > 90.0)
				lat0 = 90.0;
			lat = lat0;
		}
		return new Bezier(false, ptlist);
	}

	/**
	 * Finds by Newton's method the latitude at which the edge meridian reaches its largest x.
	 * @return that latitude in degrees.
	 */
	private double latitudeOfMaxX()
	{
		if(phi1_ == 0.0)
			return 0;
		// Newton's iteration starts at minus half the standard parallel, uses f0 as the derivative
		// of f, and stops after a step below 1e-5 radians or 33 iterations, returning the last
		// estimate whether or not it has converged.
		double latRad = -toRadians(0.5 * phi1_);
		for(int i = 0; i < 33; ++i)
		{
			double sinLat = sin(latRad);
			double cosLat = cos(latRad);
			double eps = cotPhi1PlusPhi1_ - latRad;
			double theta = PI * SW_SCALING * cosLat / eps;
			double sinTheta = sin(theta);
			double cosTheta = cos(theta);
			double theta0 = (-PI * SW_SCALING * sinLat + theta) / eps;
			double sinTheta0 = cosTheta * theta0;
			double cosTheta0 = -sinTheta * theta0;
			double f = -sinTheta + eps * sinTheta0;
			double f0 = eps * cosTheta0 * theta0 - cosTheta * PI * SW_SCALING * cosLat;
			double dlatRad = -f / f0;  // Newton's method
			latRad += dlatRad;
			if(abs(dlatRad) < 1e-5)
				break;
		}
		return toDegrees(latRad);
	}

	/**
	 * Finds by Newton's method the latitude of the lobe tip, where y has a local extreme along the edge meridian.
	 * @return that latitude in degrees, or NaN if the lobes have no tip.
	 */
	private double latitudeOfLobeMaxY()
	{
		if(abs(phi1_) <= 11.5232593818)
			return Double.NaN;  // return NaN if no lobe
		// The search starts at 45 degrees on the side of the standard parallel; f and f0 play the
		// same roles as in latitudeOfMaxX, using the y slope instead of x.
		double latRad = toRadians(45.0);
		if(phi1_ < 0.0)
			latRad = -latRad;
		for(int i = 0; i < 33; ++i)
		{
			double sinLat = sin(latRad);
			double cosLat = cos(latRad);
			double eps = cotPhi1PlusPhi1_ - latRad;
			double theta = PI * SW_SCALING * cosLat / eps;
			double sinTheta = sin(theta), cosTheta = cos(theta);
			double theta0 = (-PI * SW_SCALING * sinLat + theta) / eps;
			double sinTheta0 = cosTheta * theta0;
			double cosTheta0 = -sinTheta * theta0;
			double f = cosTheta - eps * cosTheta0;
			double f0 = eps * sinTheta0 * theta0 - sinTheta * PI * SW_SCALING * cosLat;
			double dlatRad = -f / f0;  // Newton's method
			latRad += dlatRad;
			if(abs(dlatRad) < 1e-5)
				break;
		}
		return toDegrees(latRad);
	}
}
