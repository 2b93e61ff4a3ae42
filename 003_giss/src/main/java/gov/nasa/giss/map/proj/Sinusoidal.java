/*
 * Converts longitude and latitude to image points for a spherical sinusoidal projection, where y =
 * φ and x = λ·cos(φ), and converts back. When the map is shown interrupted, the forward transform
 * asks getGore for each point's central meridian and offsets x from it. The inverse and
 * calculateInverseArray take latitude directly from y and pass x, with the factor 1/(rS_·cos(φ)),
 * to getLongitudeForX, which returns NaN for points off the map.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Spherical Sinusoidal projection.
 */
public class Sinusoidal extends InterruptedPseudocylindric {
	
	/** The name of the projection. */
	public static final String PROJECTION_NAME = "Sinusoidal";
	
	/** Width factor. */
	private static final double WIDTH_FACTOR = Math.PI;
	
	/** Height factor. */
	private static final double HEIGHT_FACTOR = Math.PI / 2;
	
	
	/**
	 * Constructs a spherical Sinusoidal projection, sized to fit within 
	 * the center of the specified view size.
	 * @param	viewWidth			width of the view.
	 * @param	viewHeight			height of the view.
	 */
	public Sinusoidal(int viewWidth, int viewHeight) {
		// Delegates with zero margins.
		this(viewWidth, viewHeight, 0, 0);
	}
	
	
	/**
	 * Constructs a spherical Sinusoidal projection, sized to fit within 
	 * the center of the specified view size.
	 * @param	viewSize			size of the view, inclusive of insets.
	 * @param	viewInsets			margins for the view.
	 */
	public Sinusoidal(Dimension viewSize, Dimension viewInsets) {
		this(viewSize.width, viewSize.height, viewInsets.width, viewInsets.height);
	}
	
	
	/**
	 * Constructs a spherical Sinusoidal projection, sized to fit within
	 * the center of the specified view size.
	 * @param	viewWidth			width of the view.
	 * @param	viewHeight			height of the view.
	 * @param	viewMarginX			margin for the view along the left and right sides.
	 * @param	viewMarginY			margin for the view along the top and bottom.
	 * These margins are enforced, while sizing the projection.
	 */
	public Sinusoidal(int viewWidth, int viewHeight, int viewMarginX, 
			int viewMarginY) {
		// At unit scale the map spans pi on each side horizontally and pi/2 vertically.
		super(PROJECTION_NAME, ProjProperties.INTERRUPTED | ProjProperties.PSEUDOCYLINDRIC, 
				viewWidth, viewHeight, viewMarginX, viewMarginY,
				WIDTH_FACTOR, HEIGHT_FACTOR);
	}
	


	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		Point2D.Double xy;
		
		if(Math.abs(lat) > 90) {
			throw new IllegalArgumentException("Latitude must be in " +
						"range [-90,90]&#176;.");
		}
		
		//smooth out discontinuity at lat = 0, if non-interrupted
		if(lat == 0 && !isShowingInterrupted()) {
			// On the uninterrupted equator cos(φ) = 1, so x is simply λ.
			double x = lonToLambdaRad(lon);
			double y = 0;
			//scale and flip y, and offset x
			x = outCenterX_ + x * rS_;
			y = outCenterY_ - y * rS_;
			
			xy = new Point2D.Double(x, y);
			return xy;
		}
		
		//non-pole normal case
		double phiRad = Math.toRadians(lat);
		double cosPhi = Math.cos(phiRad);
		double x, y;
		//y doesn't depend on longitude, easy case
		//x, however, depends on longitude
		y = phiRad;
		
		// For an interrupted map, x is the gore's central x plus the longitude offset from the
		// gore's central meridian scaled by cos(φ).
		if(isShowingInterrupted()) {
			
			//gore, with knowledge of central meridian
			//start with the center, and then add the difference,
			//normalized to [-180,180]
			double[] gore = getGore(lon, lat);
			double clon = gore[1];
			double dlon = MapUtils.normalizeMP180(lon) - clon;
			// Longitudes beyond gore[2] have 360 subtracted from their offset.
			if(MapUtils.normalizeMP180(lon) > gore[2]) {
				dlon -= 360;
			}
			
			double dx = Math.toRadians(dlon) * cosPhi;
			
			//export
			double cx = lonToLambdaRad(clon);
			x = cx + dx;
			
		} else {
			//non-gore, lambda measured from center of projection
			double lambdaRad = lonToLambdaRad(lon);
			// For example, λ = 90° and φ = 60° give x = pi/2 · 0.5 ≈ 0.785 before scaling.
			x = lambdaRad * cosPhi;
		}


		//scale and flip y, and offset x
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;
		
		xy = new Point2D.Double(x, y);
		return xy;
	}
	
	
	
	//y numbers are positive upwards!!
	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		double phiRad, x, y, cosPhi, xFactor;
		
		x = xx - outCenterX_;
		y = outCenterY_ - yy;

		// Points outside the half-extents are off the map.
		if(Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
			return null;
		}
		
		phiRad = y * invRS_;
		if(Math.abs(phiRad) > Math.PI / 2) {
			return null;
		}
		
		cosPhi = Math.cos(phiRad);
		// At the poles cos(φ) is 0, so the factor is set to 0 instead of dividing by zero.
		xFactor = cosPhi == 0 ? 0 : invRS_ / cosPhi;
		
		// The last argument tells getLongitudeForX whether the point is in the northern
		// hemisphere.
		double lon = getLongitudeForX(x, xFactor, invRS_, phiRad > 0);
			
		if(Double.isNaN(lon)) {
			return null;
		}
		
		//normal exit
		double phi = Math.toDegrees(phiRad);
		return new PointLL(lon, phi);
	}	
	

	/**
	 * Fills the inverse array row by row; x depends on y as well as on x.
	 */
	@Override
	protected void calculateInverseArray() {
		int iy;
		synchronized(this) {
			// Rows are sampled at pixel centers. Rows below −pi/2 are skipped, and the first row
			// above pi/2 ends the loop, since φ only increases from row to row.
			for(iy = -dyMax_; iy < dyMax_; iy++) {
				double y = iy + 0.5;
				double phiRad = y * invRS_;	
				if(phiRad < -Math.PI / 2) {
					continue;
				}
				if(phiRad > Math.PI / 2) {
					break;
				}
				
				double phi = Math.toDegrees(phiRad);
				double cosPhi = Math.cos(phiRad);
				// The cos(φ) factor is computed once per row, because every pixel in a row shares
				// the same latitude.
				double xFactor = cosPhi == 0 ? 0 : invRS_ / cosPhi;

				for(int ix = -dxMax_; ix < dxMax_; ix++) {
					double x = ix + 0.5;
					
					double lon = getLongitudeForX(x, xFactor, invRS_, phi > 0);
					
					if(!Double.isNaN(lon)) {
						setPoint(ix, iy, lon, phi);
					}
				}
			}
		}
	}
	
}  //end of class
