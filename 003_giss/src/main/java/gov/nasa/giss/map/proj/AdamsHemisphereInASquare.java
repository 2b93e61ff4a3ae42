/*
 * Maps the hemisphere within 90 degrees of the central meridian onto a diamond whose vertices lie
 * sqrt2timesKRS_ pixels from the output center. The forward transform works on absolute angles in
 * the first quadrant, evaluates two elliptic integrals, rotates them by 45 degrees and then
 * restores the signs. The inverse undoes these steps with Jacobi sn. calculateInverseArray
 * computes one quadrant, and set4SymmetricPoints mirrors each result into the other three.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.Elliptic;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Adams' Hemisphere-in-a-Square projection.
 * Meridians and Parallels are rendered as Elliptic Functions of 1st kind. 
 */
public class AdamsHemisphereInASquare extends AbstractProjection
{
	// Static data ~~~~~~~~~~~~~
	
	/** A unique string (ASCII) name for this projection. */
	public static final String PROJECTION_NAME = "Adams Hemisphere in a Square";
	
	/** Properties of this projection */
	public static final int PROPERTIES = ProjProperties.CONFORMAL;

	/**
	 * MODULUS2 is MODULUS squared and is what the Elliptic calls receive. MODULUS also serves as
	 * the sine and cosine of 45 degrees in the rotations.
	 */
	private static final double MODULUS = 0.7071067811865476;  // Often called k.  k' == k.
	private static final double MODULUS2 = 0.5000000000000001;
	private static final double CAP_K = 1.854074677301372;  // 1st quarter-period of sn(u,k).
	private static final double SQRT2_TIMES_K = 2.62205755429212;
	private static final double WIDTH_FACTOR = SQRT2_TIMES_K;
	private static final double HEIGHT_FACTOR = SQRT2_TIMES_K;

	
	// Member variables ~~~~~~~~~~~~

	/** sqrt(2.0)*K*rS_ */
	private double sqrt2timesKRS_;

	
	// Methods ~~~~~~~~~~~~~~~~~~~~~

	/** Constructor with no margins. 
	 *  @param width  of image buffer
	 *  @param height of image buffer
	 */
	public AdamsHemisphereInASquare(int width, int height)
	{
		this(width, height, 0, 0);
	}


	/** Constructor with specified margins. 
	 *  @param size    Dimension (width, height) of image buffer
	 *  @param margins Dimension (width, height) of side and top/bottom margins.
	 */
	public AdamsHemisphereInASquare(Dimension size, Dimension margins)
	{
		this(size.width, size.height, margins.width, margins.height);
	}


	/** Constructor with specified margins in both x and y. 
	 *  @param width   of image buffer
	 *  @param height  of image buffer
	 *  @param xmargin size of side margins.
	 *  @param ymargin size of top/bottom margins.
	 */
	public AdamsHemisphereInASquare(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, PROPERTIES,
			  width,  height,    xmargin,     ymargin,
			  WIDTH_FACTOR, HEIGHT_FACTOR);

		// Runs after the superclass constructor, so sqrt2timesKRS_ is derived from the rS_ in
		// effect once that constructor has finished.
		finishScaling();
	}


	/** Calculate rS-dependent values. */
	protected void finishScaling()
	{
		sqrt2timesKRS_ = SQRT2_TIMES_K * rS_;
	}



	/** Transform lon/lat degrees into X/Y pixels.
	 *  Ignores margins.
	 *  @param lon A longitude value.
	 *  @param lat A latitude value.
	 *  @return Null if outside hemisphere, else X/Y for lon/lat in pixels (relative to upper left corner).
	 */
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		double lambdaRad; // Central meridian works on longitude diff.

		// Within 0.00001 degree of a pole, any longitude snaps to the diamond's top or bottom
		// vertex without using the elliptic formulas.
		if(Math.abs(lat) > 90.0)
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");

		// If already at pole, do it the easy way.
		if(lat > 89.99999)
			return new Point2D.Double(outCenterX_, outCenterY_ - sqrt2timesKRS_);  // North pole
		if(lat < -89.99999)
			return new Point2D.Double(outCenterX_, outCenterY_ + sqrt2timesKRS_);  // South pole
		
		lambdaRad = lonToLambdaRad(lon);

		double absLambdaRad = Math.abs(lambdaRad);
		if(absLambdaRad > Math.PI/2.0)
			return null; // Not in this hemisphere (invisible).
		
		double sinLambda = Math.sin(absLambdaRad);
		
		double phiRad = Math.toRadians(lat);
		double absPhiRad = Math.abs(phiRad);

		double cosPhi = Math.cos(absPhiRad);
		double sinPhi = Math.sin(absPhiRad);
		
		// Since 1+cosAcosB-sinAsinB is 1+cos(A+B) and 1-cosAcosB-sinAsinB is 1-cos(A-B), sinM and
		// sinN depend on the sum and difference of the auxiliary angles A and B.
		double cosA = cosPhi * sinLambda;
		double cosB = sinPhi;

		double sinA = Math.sqrt(1.0 - cosA*cosA);
		double sinB = Math.sqrt(1.0 - cosB*cosB);

		double cosAcosB = cosA * cosB;
		double sinAsinB = sinA * sinB;
		
		double sinM = Math.sqrt(Math.min(1.0, 1.0 + cosAcosB - sinAsinB));
		double sinN = Math.sqrt(Math.abs(1.0 - cosAcosB - sinAsinB));

		// Take arc sine of each.
		double mmm = Math.asin(sinM);
		double nnn = Math.asin(sinN);
 
		// Adjust signs to make valid angles.
		if(sinPhi+cosA < 0.0)
			mmm = -mmm;
		// Example: on the equator at a 90-degree offset, cosA=1 and cosB=0, so sinM=sinN=1. Then
		// mmm=π/2, and nnn becomes -π/2 because cosA exceeds sinPhi.
		if(sinPhi-cosA < 0.0)
			nnn = -nnn;

		// Elliptic F with modulus sqrt(1/2) aka mu or k.
		double x = Elliptic.ellipticF(mmm, MODULUS2);
		double y = Elliptic.ellipticF(nnn, MODULUS2);
		
		double xx = MODULUS * (x - y); // Rotate by 45 degrees.
		// Continuing that example, if F(π/2) is the quarter-period K, then xx=sqrt(2)·K and yy=0,
		// which is the right vertex of the border.
		double yy = MODULUS * (x + y);
		
		if(lambdaRad < 0.0) // Longitude < 0
			xx = -xx;
		if(phiRad < 0.0) // Latitude < 0
			yy = -yy;
		
		// Linear mapping... 
		x = outCenterX_ + xx * rS_;
		// Pixel rows grow downward, so yy is subtracted.
		y = outCenterY_ - yy * rS_;
			
		return new Point2D.Double(x, y);
	}
	

	/** Transform X/Y pixels into Longitude and Latitude in degrees.
	 *  Input point must be within bounds (including any margins).
	 *  Un-project Adams' Hemisphere-in-a-Square.
	 *  @param xx An X (pixel) value. This point is relative to the outer image boundary.
	 *  @param yy A Y (pixel) value. This point is relative to the outer image boundary.
	 *  @return null if out of bounds, else a PointLL.
	 */
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		
		// If result is off map...
		if(Math.abs(x)+Math.abs(y) > sqrt2timesKRS_)
			return null;

		// Points outside the diamond are already rejected. Those left are folded into the first
		// quadrant and scaled by invRS_.
		double xOverRS = Math.abs(x) * invRS_;
		double yOverRS = Math.abs(y) * invRS_;

		double[] absLL = transformAbsXYrs2LL(xOverRS, yOverRS);
		if(absLL == null)
			return null;
		
		double lambda = absLL[0];
		double phi    = absLL[1];
		
		if(y < 0.0)
			phi = -phi;

		if(x < 0.0)
			lambda = -lambda;

		// lambdaC_ is added back without normalization, so 170 plus 30 returns 200.
		return new PointLL(lambdaC_+lambda, phi);		
	}
	

	/** Calculate inverse table.
	 *  Run this in a thread if you like, synchronized on this. */
	protected void calculateInverseArray()
	{
		// The fill runs under this object's lock, so a reader synchronized on the same object
		// never sees a partly built table.
		synchronized(this)
		{
			for(int iy=0; iy<dyMax_; iy++)
			{
				// The 0.5 offset samples pixel centers. iy counts rows up from the center and ix
				// counts columns to the right.
				double y = iy + 0.5;
				double yOverRS = y * invRS_;
				
				// Because the diamond's edge is a line of constant x+y, each row stops once the
				// pixel center's x+y, ix+iy+1, passes sqrt2timesKRS_.
				for(int ix=0; ix<dxMax_; ix++)
				{
					// Don't compute slightly-outside pixels.
					if(iy+ix+1 > sqrt2timesKRS_)
						break;
					
					double x = ix + 0.5;
					double xOverRS = x * invRS_;
					
					double[] absLL = transformAbsXYrs2LL(xOverRS, yOverRS);
					if(absLL == null)
						break;  // Don't scan off the map.

					set4SymmetricPoints(ix, iy, absLL[0], absLL[1]);
				}
			}
		}
	}


	/** Answer longitude,latitude coordinates for absolute x and y. 
	 *  The returned points may be off-map (outside hemisphere).
	 */
	private double[] transformAbsXYrs2LL(double x, double y)
	{
		// Undoes the forward 45-degree rotation on the absolute offsets scaled by rS_.
		double xx = MODULUS * (x + y);
		double yy = MODULUS * (-x + y);
		
		double[] jacobiM = Elliptic.jacobiSnCnDn(xx, MODULUS2);
		double[] jacobiN = Elliptic.jacobiSnCnDn(yy, MODULUS2);
		
		double sinM = jacobiM[0];
		double sinN = jacobiN[0];
		
		double sinSqM = sinM * sinM;
		double sinSqN = sinN * sinN;

		double sinAsinB = -0.5*(sinSqM + sinSqN - 2.0);
		// These give cos(A+B)=sinM²-1 and cos(A-B)=1-sinN². At the center, sinM=sinN=0, so A+B=π,
		// A-B=0 and A=B=π/2, which leads below to zero latitude and longitude.
		double cosAcosB = 0.5*(sinSqM - sinSqN);
		
		double cosAplusB = cosAcosB - sinAsinB;
		double cosAminusB = cosAcosB + sinAsinB;
		
		double aPlusB = Math.acos(cosAplusB);
		
		double aMinusB;

		// acos only returns values from 0 to π, so the sign of A-B is taken from the side of the
		// diagonal: above it, A exceeds B.
		if(y > x)
			aMinusB =  Math.acos(cosAminusB);
		else
			aMinusB = -Math.acos(cosAminusB);
		
		// Recover the two angles from their sum and difference.
		double a = 0.5 *(aPlusB + aMinusB);
		double b = 0.5 *(aPlusB - aMinusB);

		// Cosines of the angles give sine of latitude and longitude terms.
		double cosA = Math.cos(a);
		double cosB = Math.cos(b);
		double sinPhi = cosB;
		double phiRad = Math.asin(sinPhi);
		
		double cosPhi = Math.cos(phiRad);
		double sinLambda = cosA/cosPhi;

		double lambdaRad = Math.asin(Math.min(sinLambda, 1.0));
	
		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);

		return new double[] {lambda, phi};
	}


	/** Set four symmetrical points, assuming a square hemisphere map.
	 *  The X coordinates might be pointing off-map. 
	 *  @param inxl x index (offset from map center)
	 *  @param iny y index (offset from map center)
	 *  @param lambda longitude angle relative to central meridian
	 *  @param phi    latitude angle 
	 */
	protected void set4SymmetricPoints(int inxl, int iny, double lambda, double phi)
	{
		// The mirrored indices subtract an extra 1 because the center lies between pixels. With
		// center (100,100) and offsets (0,0), the four pixels are columns 99 and 100 in rows 99
		// and 100.
		int col  = outCenterX_ + inxl;
		int colF = outCenterX_ - 1 - inxl;
		int row  = outCenterY_ - 1 - iny;
		int rowF = outCenterY_ + iny;
		int indexTR, indexTL, indexBR, indexBL;

		// If any of the four pixels is off the image, none of them is written.
		if(row < 0 || row >= outHeight_ || rowF < 0 || rowF >= outHeight_)
			return;  // For robustness... can occur at high latitudes.
		if(col < 0 || col >= outWidth_ || colF < 0 || colF >= outWidth_)
			return;
		
		indexTR = row  * outWidth_ + col;  // R is rightward
		indexTL = row  * outWidth_ + colF; // L is left
		indexBR = rowF * outWidth_ + col;  // T/B are top and bottom
		indexBL = rowF * outWidth_ + colF;

		invArrayLon_[indexTR] = MapUtils.normalize360(lambdaC_+lambda);
		invArrayLon_[indexTL] = MapUtils.normalize360(lambdaC_-lambda);
		invArrayLon_[indexBR] = invArrayLon_[indexTR];
		invArrayLon_[indexBL] = invArrayLon_[indexTL];
		invArrayLat_[indexTR] = phi;
		invArrayLat_[indexTL] = phi;
		invArrayLat_[indexBR] = -phi;
		invArrayLat_[indexBL] = -phi;
		int srcY  = getSrcPixelY( phi);
		int srcYF = getSrcPixelY(-phi);
		int srcX  = getSrcPixelX(lambdaC_+lambda);
		int srcXF = getSrcPixelX(lambdaC_-lambda);
		
		// A negative source index leaves that invArray_ entry unchanged. Otherwise the entry holds
		// the row-major source index srcY*srcWidth_+srcX.
		if(srcY > -1)
		{
			if(srcX > -1)
				invArray_[indexTR] = srcY*srcWidth_ + srcX;  // Set invArray index of top right.
			if(srcXF > -1)
				invArray_[indexTL] = srcY*srcWidth_ + srcXF;
		}
		if(srcYF > -1)
		{
			if(srcX > -1)
				invArray_[indexBR] = srcYF*srcWidth_ + srcX;
			if(srcXF > -1)
				invArray_[indexBL] = srcYF*srcWidth_ + srcXF;
		}
	}


	/** Draw the diamond-shaped border around the hemisphere. */
	protected void drawBorderLines(Graphics2D g2d)
	{
		// The previous stroke is restored afterwards, so the miter stroke does not carry over into
		// later drawing.
		Stroke oldstroke = g2d.getStroke();
		g2d.setStroke(ProjectionUtils.getSquareMiterStroke(oldstroke));

		double dd = sqrt2timesKRS_;

		Path2D.Double path = new Path2D.Double();
		path.moveTo(outCenterX_,    outCenterY_ - dd);
		path.lineTo(outCenterX_ + dd, outCenterY_);
		path.lineTo(outCenterX_,    outCenterY_ + dd);
		path.lineTo(outCenterX_ - dd, outCenterY_);
		path.closePath();
		g2d.draw(path);

		g2d.setStroke(oldstroke);
	}


	/** Draw parallel of latitude, shortened for Adams projection.
	 *  @param g2d   Graphics2D instance to draw with.
	 *  @param lat   Latitude to draw parallel of.
	 *  @param label String label for parallel.
	 */
	protected void drawParallel(Graphics2D g2d, double lat, String label)
	{
		// Special-case equator draw:
		if(Math.abs(lat) < 0.00001)
		{
			// The equator is a straight line between the left and right vertices.
			double ll = outCenterX_ - sqrt2timesKRS_;
			double rr = outCenterX_ + sqrt2timesKRS_;
			GraphicUtils.drawLine(g2d, ll, outCenterY_, rr, outCenterY_);
		}
		else
			super.drawParallel(g2d, lat, label);
	}


	/** Draw meridian of longitude, shortened for Adams projection.
	 *  @param g2d   Graphics2D instance to draw with.
	 *  @param lon   Longitude to draw meridian of.
	 *  @param label String label for meridian.
	 */
	protected void drawMeridian(Graphics2D g2d, double lon, String label)
	{
		// Don't draw any meridian which lies outside of the visible hemisphere:
		double absLambda = Math.abs(MapUtils.normalizeMP180(lon-lambdaC_));
		// Meridians within 0.00001 degree of the hemisphere edge are skipped as well, since that
		// edge lies on the border.
		if(absLambda > 89.99999)
			return;

		// Special-case central meridian draw:
		if(absLambda < 0.00001)
		{
			// The central meridian is a straight line between the pole vertices.
			double tt = outCenterY_ - sqrt2timesKRS_;
			double bb = outCenterY_ + sqrt2timesKRS_;
			GraphicUtils.drawLine(g2d, outCenterX_, tt, outCenterX_, bb);
		}
		else
			super.drawMeridian(g2d, lon, label);
	}

}
