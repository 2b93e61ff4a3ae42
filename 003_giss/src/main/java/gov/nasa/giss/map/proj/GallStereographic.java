package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Gall Stereographic projection.
 */
public class GallStereographic extends GlobalCylindric {
	/** Projection name. */
	public static final String PROJECTION_NAME = "Gall Stereographic";

	// Properties specific to this projection
	private static final double COS_PHI_SP = 0.7071067811865476;				// = 1/sqrt(2)
    /**
     * 1/sqrt(2) is the cosine of 45°. Both axis scalings below are built from it.
     */
    private static final double ONE_PLUS_COS_PHI_SP = 1.7071067811865475;		// = 1 + COS_PHI_SP
    
    // Factors by which unscaled projected coordinates must be multiplied to
    // scale the map to fit the screen.
    private static final double WIDTH_FACTOR = 2.221441469079183;				// = PI*COS_PHI_SP
    /**
     * These are the half-extents of the unscaled map. |x| peaks at PI*COS_PHI_SP when lambda is
     * ±PI, and |y| peaks at ONE_PLUS_COS_PHI_SP when lat is ±90, since tan(45°) = 1.
     */
    private static final double HEIGHT_FACTOR = ONE_PLUS_COS_PHI_SP;
    
	
	/**
	 * Constructor
	 * @param width Total width of drawing area.
	 * @param height Total height of drawing area.
	 */
	public GallStereographic(int width, int height) {
		this(width, height, 0, 0);
	}
	
	/**
	 * Constructor
	 * @param size	Total size of drawing area.
	 * @param margin Size of the margins
	 */
	public GallStereographic(Dimension size, Dimension margin) {
		this(size.width, size.height, margin.width, margin.height);
	}
	
	/**
	 * Constructor
	 * @param width Total width of drawing area.
	 * @param height Total height of drawing area.
	 * @param xmargin Width of left and right margins
	 * @param ymargin Height of top and bottom margins
	 */
	public GallStereographic(int width, int height,
			int xmargin, int ymargin) {
		super(PROJECTION_NAME, ProjProperties.CYLINDRIC, width, height,
				xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
	}
	
	/**
	 * Convert LON-LAT coordinates to XY coordinates ignoring margins.
	 * @see MapProjection#transformLL2XY(double, double) 
	 */
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		// "lat" must be in the range of +/- 90.
		if (Math.abs(lat) > 90.) {
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		}

		double x = COS_PHI_SP * lonToLambdaRad(lon);
		// Example: lat 45 gives tan(22.5°) ≈ 0.4142, so y ≈ 0.7071 before scaling. Lat 90 lands
		// exactly on the top edge.
		double y = ONE_PLUS_COS_PHI_SP * Math.tan(0.5*Math.toRadians(lat));
		
		// Convert to output pixel coords
		x = outCenterX_ + x*rS_;
		y = outCenterY_ - y*rS_;	// y-axis is positive downward.
		return new Point2D.Double(x,y);
	}

	/**
	 * Convert window pixel coordinates to Lon-Lat coordinates.
	 * @see MapProjection#transformXY2LL(double, double) 
	 * @return null if out of range.
	 */
	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		// Set origin at center of map & flip coordinate system.
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;

		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
			return null;
		}
		
		// Calculate phi.
		double phiRad = 2. * Math.atan(y * invRS_ / ONE_PLUS_COS_PHI_SP);
		// 2*atan stays within ±PI, so anything beyond ±PI/2 is a pixel past a pole.
		if (Math.abs(phiRad) > 0.5 * Math.PI) {
			return null;
		}
		
		// Calculate lambda.
		double lambdaRad = (x*(2.*COS_PHI_SP)) * invRS_;
		// 2*COS_PHI_SP equals 1/COS_PHI_SP, so this inverts x = COS_PHI_SP*lambda. The inverse
		// array uses the division form.
		if (Math.abs(lambdaRad) > Math.PI) {
			return null;
		}
		
		// Convert to degrees.
		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);
		
		return new PointLL(lambdaC_ + lambda, phi);
	}

	/**
	 * Fill the pixel-to-LL-coordinate inverse array.
	 */
	@Override
	protected void calculateInverseArray() {
		synchronized (this) {
		// Calculate one quadrant only; the other three follow by symmetry.
		for (int iy = 0; iy < dyMax_; iy++) {
			double y = (double) iy + 0.5;	// Pixel midpoint
			double phiRad = 2. * Math.atan(y * invRS_ / ONE_PLUS_COS_PHI_SP);
			if (phiRad > 0.5 * Math.PI) {
				break;	// Skip out-of-range phi.
			}
			double phi = Math.toDegrees(phiRad);
			for (int ix = 0; ix < dxMax_; ix++) {	// Only dxMax_ is in range.
				// Convert location to LON-LAT coordinates.
				double x = (double) ix + 0.5;	// Pixel midpoint
				double lambdaRad = x * invRS_ / COS_PHI_SP;
				if (lambdaRad > Math.PI) {
					break;	// Skip out-of-range x.
				}
				
				set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi);
			}
		}
		}
	}
}
