/*
 * Maps a hemisphere onto a square for the Guyou projection, using incomplete elliptic integrals of
 * the first kind in the forward direction and Jacobi sn in the reverse direction. Both directions
 * use parameter MODULUS2 = 0.5. transformLL2XYIgnoreMargins and transformXY2LL work on absolute
 * values in one quadrant and restore the signs afterwards. calculateInverseArray does the same for
 * each pixel and lets set4SymmetricPoints fill four mirrored pixels per call. Positions are scaled
 * by rS_ about outCenterX_/outCenterY_, with screen y growing downward, so the square reaches
 * CAP_K*rS_ on each side of the centre.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.Elliptic;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * <p>Guyou projection.  A hemisphere is mapped into a square using elliptic
 * integrals with modulus sqrt(0.5).</p>
 * 
 * <p>The projection is scaled equally in the x and y directions, so the
 * outline is a square.</p>
 */
public class Guyou extends AbstractProjection
{
public static final String PROJECTION_NAME = "Guyou";
public static final int PROPERTIES = ProjProperties.CONFORMAL;

/**
 * Both Elliptic calls are given MODULUS2, the square of this value (0.5), not the modulus itself.
 */
private static final double MODULUS = Math.sqrt(0.5);
private static final double MODULUS2 = MODULUS * MODULUS;
/**
 * Equals ellipticF(pi/2, MODULUS2), the value xx reaches at the equator 90° from the centre, so it
 * is half the side of the square in units of rS_.
 */
private static final double CAP_K = 1.854074677301372;
/**
 * Equal width and height factors make the base class fit a square of side 2*CAP_K*rS_.
 */
private static final double WIDTH_FACTOR = CAP_K;
private static final double HEIGHT_FACTOR = CAP_K;


//-------------------------------------------------------
// Constructors
//-------------------------------------------------------
/**
 * Construct a Guyou Projection with a given width and height.  
 * Max area output is obtained.
 * 
 */
public Guyou (int width, int height)
   {
   this (width, height, 0, 0);
   }


/**
 * Construct a Guyou Projection with a given size and margins.
 */
public Guyou (Dimension size, Dimension margin)
   {
   this (size.width, size.height, margin.width, margin.height);
   }


/**
 * Construct a Guyou Projection with a given width and height and margins.
 */
public Guyou (int width, int height, int xmargin, int ymargin)
   {
   super (PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
         WIDTH_FACTOR, HEIGHT_FACTOR);
   }

   
//-------------------------------------------------------
// Implementation of Abstract Methods
//-------------------------------------------------------
/**
* 
* Does the actual work of transforming a latitude/longitude into an XY point.
* 
* Returns null if the longitude is more than 90 degrees from the center.
*/
public Point2D.Double transformLL2XYIgnoreMargins (double lon, double lat)
   {
   // Only the latitude is checked here; an out-of-range longitude gives null below instead of an
   // exception.
   if (Math.abs(lat) > 90.0)
      { throw new IllegalArgumentException ("Latitude must be in range [-90,90]&#176;."); }

   // At poles, return the position
   if (lat > 89.9999999999)
      { return new Point2D.Double (outCenterX_, outCenterY_ - HEIGHT_FACTOR*rS_); }

   // The south pole maps to the bottom middle of the square, mirroring the north pole case above.
   if (lat < -89.9999999999)
      { return new Point2D.Double (outCenterX_, outCenterY_ + HEIGHT_FACTOR*rS_); }

   // Make sure the longitude is in range
   double lambda = lonToLambdaRad(lon);
   double abslambda = Math.abs(lambda);
   // Longitudes more than pi/2 from the centre lie on the hemisphere that is not drawn.
   if (abslambda > HALF_PI)
      { return null; }

   double phi = Math.toRadians(lat);
   double absphi = Math.abs(phi);
   // The checks above only catch |lat| > 89.9999999999°, so this snaps any phi within 1e-10 rad of
   // pi/2 onto the pole point.
   if (absphi > 1.5707963266948965)     // Return the pole point
      {
      double x = outCenterX_;
      double y = (phi > 0) ? outCenterY_ - HEIGHT_FACTOR*rS_ : outCenterY_ + HEIGHT_FACTOR*rS_;
      return new Point2D.Double (x,y);
      }

   double cosphi = Math.cos(absphi);       // This is +, as phi is absolutely values
   double sinphi = Math.sin(absphi);       // so phi = absphi
   double sinlambda = Math.sin (abslambda);

   double aa, bb;
   // Both special branches give the same aa and bb as the general formula with sinlambda = 0, or
   // with cosphi = 1 and sinphi = 0.
   if (abslambda < 1.e-10)    // If we are on the "y" axis
      {
      aa = -MODULUS * sinphi;
      bb = MODULUS * sinphi;
      }
   else if (absphi < 1.e-10)  // This is also at Lat = 0
      {
      aa = MODULUS * sinlambda;
      bb = MODULUS * sinlambda;
      }
   else
      {
      // |cosphi*sinlambda ± sinphi| is at most sqrt(2), so aa and bb stay in [-1,1] and can be
      // used as the cosines of angles a and b.
      aa = MODULUS * (cosphi * sinlambda - sinphi);
      bb = MODULUS * (cosphi * sinlambda + sinphi);
      }

   double cosa = aa;
   double sina = Math.sqrt (1. - cosa*cosa);
   double cosb = bb;
   double sinb = Math.sqrt (1. - cosb*cosb);

   double cosacosb = cosa * cosb;
   double sinasinb = sina * sinb;

   // These equal sqrt(1 + cos(a+b)) and sqrt(1 - cos(a-b)), the sines of the amplitudes passed to
   // ellipticF.
   double sinm = Math.sqrt (Math.max (0., 1. + cosacosb - sinasinb));
   double sinn = Math.sqrt (Math.max (0., 1. - cosacosb - sinasinb));

   double mmm = Math.asin(Math.min (1., sinm));
   double nnn = Math.asin(Math.min (1., sinn));

   // Example on the equator at 90° from the centre: aa = bb = 0.7071, cosacosb = sinasinb = 0.5,
   // sinm = 1 and sinn = 0, so xx = F(pi/2) = CAP_K and yy = 0, the right edge of the square.
   double xx = Elliptic.ellipticF (mmm, MODULUS2);
   double yy = Elliptic.ellipticF (nnn, MODULUS2);

   // Only the first quadrant was computed, so the signs of lambda and phi choose the quadrant.
   if (lambda < 0) xx = -xx;  // Mirror if necessary
   if (phi < 0) yy = -yy;  // mirror if necessary

   // and scale to get x,y on the screen (origin in upper left)
   xx = outCenterX_ + xx * rS_ ;
   // The sign is subtracted because screen y grows downward while positive latitude is up.
   yy = outCenterY_ - yy * rS_ ;

   return new Point2D.Double (xx, yy);
   }


/** 
* Does the actual work of transforming an XY point into a latitude/longitude.
*/
public PointLL transformXY2LL (double xx, double yy)
   {
   double x = xx - outCenterX_;      // Value relative to center of projection
   double y = outCenterY_ - yy;      // Origin at bottom, like Cartesian coordinates

   // Points outside the dxMax_ by dyMax_ box about the centre give null rather than a position.
   if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
      { return null; }      // Invalid

   // Scale absolute x and y by the radius
   double absx = Math.abs(x);
   double absy = Math.abs(y);

   double absxrs = absx * invRS_;
   double absyrs = absy * invRS_;

   // Only absolute values are inverted; the signs of x and y are restored on the result below.
   double[] absLLd = transformAbsXYrs2LL (absxrs, absyrs);
   double abslambda = absLLd[0];
   double absphi = absLLd[1];

   if (y < 0) absphi = -absphi;      // Mirror if necessary
   if (x < 0) abslambda = -abslambda;  // Mirror if necessary

   // The longitude is lambdaC_ plus an offset in [-90,90] and is not normalised here, unlike the
   // values stored by set4SymmetricPoints.
   return new PointLL (lambdaC_ + abslambda, absphi);
   }
   
   
/** Calculate an array of lon/lat for given x and y.*/
protected void calculateInverseArray()
   {
   // The lock on this is held for the whole fill of the inverse arrays.
   synchronized (this)
      {
      // Make it long lats for largest extent of projection
      for (int y=0; y<dyMax_; ++y)
         {
         // The half-pixel offset samples pixel centres, so offset 0 is the pair of pixels
         // straddling the centre line.
         double dY = y+0.5d;
         double yr = dY * invRS_;     // get into terms of radius;
         for (int x=0; x<dxMax_; ++x)
            {
            double dX = x+0.5d;
            double xr = dX * invRS_;     // get into terms of radius;
            double[] lonLat = transformAbsXYrs2LL (xr, yr);
            // Each call covers the matching pixel in all four quadrants, so only one quadrant is
            // looped over.
            set4SymmetricPoints (x, y, lonLat[0], lonLat[1]);
            }
         }
      }
   }


/**
 * Transform absolute values of x and y measured as fraction of rS_ into lon & lat.  
 * 
 * @return A 2 element double vector.  First is lambda, next is phi.
 */
private double[] transformAbsXYrs2LL (double xOverRS, double yOverRS)
   {
   // Example at the right edge: x/rS_ = CAP_K and y = 0 give sn = 1 and sn = 0, so sinasinb =
   // cosacosb = 0.5, a = b = pi/4, sinphi = 0 and sinlambda = 1, returning lambda 90° and phi 0°.
   double[] sn_cn_dn = Elliptic.jacobiSnCnDn (xOverRS, MODULUS2);
   double[] sn_cn_dn2 = Elliptic.jacobiSnCnDn (yOverRS, MODULUS2);

   double sn = sn_cn_dn[0];
   double sn2 = sn_cn_dn2[0];
   // sn2sn2 holds the square of the x-derived sn and snsn2 the square of the y-derived sn.
   double sn2sn2 = sn*sn;
   double snsn2 = sn2*sn2;
   double sinasinb = -0.5 * (sn2sn2 + snsn2 - 2.);
   double cosacosb = 0.5 * (sn2sn2 - snsn2);

   double cosapb = cosacosb - sinasinb;      // cos(a + b)
   double cosamb = cosacosb + sinasinb;      // cos(a - b)
   double apbrad = Math.acos(cosapb);
   double ambrad = Math.acos(cosamb);

   // a and b are recovered from their sum and difference.
   double arad = 0.5 * (apbrad + ambrad);
   double brad = 0.5 * (apbrad - ambrad);

   double cosa = Math.cos(arad);
   double cosb = Math.cos(brad);

   // Inverts the forward step: bb - aa = 2*MODULUS*sinphi and bb + aa =
   // 2*MODULUS*cosphi*sinlambda, and 2*MODULUS*MODULUS = 1.
   double sinphi = MODULUS * (cosb - cosa);
   double phi = Math.asin(sinphi);
   double cosphi = Math.cos(phi);
   double sinlambda = MODULUS * (cosa + cosb) / cosphi;
   double lambda = Math.asin(Math.min(1., sinlambda));

   double thisPhi = Math.toDegrees(phi);
   double thisLambda = Math.toDegrees(lambda);

   return new double[] {thisLambda, thisPhi};
   }
   
   
/**
 * Set inverse values for 4 symetrical points.  Pixel x is added to the 
 * center to get the right column and subtracted (minus 1) from the center to
 * get the left column.  Similarly, pixel y is subtracted (minus 1) from the
 * center of the y-axis to get the top row and added to get the bottom row.<p>
 *   
 * All 4 points are skipped if any row is outside the height or any column
 * is outside the width.<p>
 * 
 * Arrays must already be allocated prior to calling this method.
 * 
 * @param x Pixel x position relative to center of projection
 * @param y Pixel y position relative to center of projection
 * @param lon Longitude of this point
 * @param lat Latitude of this point
 */
protected void set4SymmetricPoints (int x, int y, double lon, double lat)
   {
   // Example with outCenterX_ = 100: x = 0 writes columns 100 and 99, and x = 1 writes columns 101
   // and 98.
   int left = outCenterX_ + x;          // column right of center
   int right = outCenterX_ -1 - x;      // column left of center
   int top = outCenterY_ -1 - y;        // row above center
   int lower = outCenterY_ + y;         // row below center
   // If any of the four targets falls outside the output, none of the four is written, not even
   // those inside.
   if (top < 0 || top >= outHeight_ || lower < 0 || lower >= outHeight_)
      { return; }
   if (left < 0 || left >= outWidth_ || right < 0 || right >= outWidth_)
      { return; }

   int upperLeftIndex = top * outWidth_ + left;
   int upperRightIndex = top * outWidth_ + right;
   int lowerLeftIndex = lower * outWidth_ + left;
   int lowerRightIndex = lower * outWidth_ + right;

   // Mirrored columns share a latitude but take lambdaC_ plus or minus lon, wrapped by
   // normalize360.
   invArrayLon_[upperLeftIndex] = MapUtils.normalize360(lambdaC_ + lon);
   invArrayLon_[upperRightIndex] = MapUtils.normalize360(lambdaC_ - lon);
   invArrayLon_[lowerLeftIndex] = invArrayLon_[upperLeftIndex];
   invArrayLon_[lowerRightIndex] = invArrayLon_[upperRightIndex];

   // Lower rows take -lat with the same longitudes, so one call fills all four sign combinations.
   invArrayLat_[upperLeftIndex] = lat;
   invArrayLat_[upperRightIndex] = lat;
   invArrayLat_[lowerLeftIndex] = -lat;
   invArrayLat_[lowerRightIndex] = -lat;

   // Source pixel rows for +lat/-lat and columns for +lon/-lon
   int srcUpperLeftX = getSrcPixelY(lat);
   int srcLowerLeftX = getSrcPixelY(-lat);
   int srcUpperLeftY = getSrcPixelX(lambdaC_ + lon);
   int srcUpperRightY = getSrcPixelX(lambdaC_ - lon);

   // The latitude-derived value serves as the source row and the longitude-derived value as the
   // source column in row*srcWidth_ + column. A -1 result leaves that invArray_ entry as it was.
   if (srcUpperLeftX > -1)
      {
      if (srcUpperLeftY > -1)
         { invArray_[upperLeftIndex] = srcUpperLeftX * srcWidth_ + srcUpperLeftY; }
      if (srcUpperRightY > -1)
         { invArray_[upperRightIndex] = srcUpperLeftX * srcWidth_ + srcUpperRightY; }
      }
   if (srcLowerLeftX > -1)
      {
      if (srcUpperLeftY > -1)
         { invArray_[lowerLeftIndex] = srcLowerLeftX * srcWidth_ + srcUpperLeftY; }
      if (srcUpperRightY > -1)
         { invArray_[lowerRightIndex] = srcLowerLeftX * srcWidth_ + srcUpperRightY; }
      }
   return;
   }


   
//-------------------------------------------------------
// Map Element & GUI Drawing Methods
//-------------------------------------------------------

/**
* Draw a border showing the region for which correct values are obtained.
* 
* For the Guyou Projection, scaling has made this a rectangle, so a 
* rectangle border is required.
*/
protected void drawBorderLines (Graphics2D g2d)
 {
 // The border is the square of half-side CAP_K*rS_ about the centre, the same extent as the pole
 // and equator-edge points.
 double dd = rS_ * HEIGHT_FACTOR;
 ProjectionUtils.drawRectBorder (g2d, outCenterX_- dd, outCenterY_ - dd, 2.*dd, 2.*dd);
 }


/**
 * Draw parallel.  Modified because latitude = 0 is a straight line,
 * not just const-y.
 */
protected void drawParallel (Graphics2D g2d, double lat, String label)
   {
   if (Math.abs(lat) < 0.00001)  // It's the equator
      {
      // The equator is drawn as a straight horizontal line across the full width of the square.
      double ll = outCenterX_ - HEIGHT_FACTOR * rS_;
      double rr = outCenterX_ + HEIGHT_FACTOR * rS_;
      GraphicUtils.drawLine (g2d, ll, outCenterY_, rr, outCenterY_);
      }
   else
      { super.drawParallel (g2d, lat, label); }
   }


/**
 * Draw meridian.  Modified because longitude = 0 is a straight line,
 * not just const-x.
 */
protected void drawMeridian (Graphics2D g2d, double lon, String label)
   {
   double abslambda = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));
   // Meridians within 0.00001° of ±90° from the centre lie on the square's outline and are
   // skipped.
   if (abslambda > 89.99999)    // If we are within 0.00001 degrees of the end
      { return; }

   if (abslambda < 0.00001)    // If we are within 0.00001 degrees of the middle
      {
      // The central meridian is drawn as a straight vertical line from the top edge to the bottom
      // edge.
      double tt = outCenterY_ - HEIGHT_FACTOR * rS_;
      double bb = outCenterY_ + HEIGHT_FACTOR * rS_;
      GraphicUtils.drawLine (g2d, outCenterX_, tt, outCenterX_, bb);
      }
   else
      { super.drawMeridian (g2d, lon, label); }
   }
   
}
