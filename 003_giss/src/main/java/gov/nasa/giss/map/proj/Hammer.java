/*
 * Implements the Hammer projection on an ellipse whose half-axes are WIDTH_FACTOR*rS_ = 2√2·rS_
 * across and HEIGHT_FACTOR*rS_ = √2·rS_ down. transformLL2XYIgnoreMargins applies the closed-form
 * forward formulas. transformXY2LL and calculateInverseArray share the same inverse formulas; the
 * latter works on one quadrant of pixel centres and hands each result to set4SymmetricPoints.
 * inv2RS_ caches half of invRS_ and must be refreshed through finishScaling whenever the radius
 * changes.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Hammer projection.
 */
public class Hammer extends EllipseProjection
{
public static final String PROJECTION_NAME = "Hammer";
public static final int PROPERTIES = ProjProperties.POLYCONIC;

/**
 * Half of invRS_; it is set by finishScaling and is stale until that runs.
 */
private double inv2RS_;

//-------------------------------------------------------
// Constructors
//-------------------------------------------------------
/**
 * Construct a Hammer projection with a given width and height.  
 * Max area output is obtained.
 * 
 */
public Hammer (int width, int height)
   {
   this (width, height, 0, 0);
   }


/**
 * Construct a Hammer projection with a given size and margins.
 */
public Hammer (Dimension size, Dimension margin)
   {
   this (size.width, size.height, margin.width, margin.height);
   }


/**
 * Construct a Hammer projection with a given width and height and margins.
 */
public Hammer (int width, int height, int xmargin, int ymargin)
   {
   super (PROJECTION_NAME, PROPERTIES, width, height, 
         xmargin, ymargin, WIDTH_FACTOR, HEIGHT_FACTOR);
   // Must run after super has set invRS_, or inv2RS_ stays at zero and every inverse gives
   // latitude 0.
   finishScaling();
   }

   
/**
 * Set values which need to be changed after the radius is changed.
 */
protected final void finishScaling ()
   {
   // Declared final so the constructor's call cannot reach a subclass override.
   inv2RS_ = 0.5d * invRS_;
   }


//-------------------------------------------------------
// Implementation of Abstract Methods
//-------------------------------------------------------
/**
* 
* Does the actual work of transforming a latitude/longitude into an XY point.
*/
public Point2D.Double transformLL2XYIgnoreMargins (double lon, double lat)
   {
   if (Math.abs(lat) > 90.0)      // lat must be -90<=lat<=90
      { throw new IllegalArgumentException ("Latitude must be in range [-90,90]&#176;."); }
      
   // Not quite a straight longitude change
   double halflambda = 0.5d * lonToLambdaRad(lon);
   double phi = Math.toRadians(lat);
   double cosphi = Math.cos(phi);   
   // The denominator is sqrt((1 + cosphi*cos(halflambda))/2), which tends to zero only as
   // cosphi*cos(halflambda) tends to -1.
   double coshalfc = cosphi * Math.cos (halflambda);
   
   double coshalfcsqrd = Math.sqrt(0.5d * (1. + coshalfc)); 
   // Below 1e-5 the division would blow up, so the centre point is returned instead.
   if (coshalfcsqrd < 1.0e-5)       // Projects as center if this far in
		{ return new Point2D.Double (outCenterX_, outCenterY_); }
   
   double sinphi = Math.sin(phi);
   
   double invcoshalfc = 1.d / coshalfcsqrd;
   double twocosphisinhalflambda = 2.d * cosphi * Math.sin(halflambda);
   
   // Example: on the equator at 180° from the centre, coshalfc = 0 and the denominator is 0.7071,
   // so x = 2/0.7071 = 2.828 = WIDTH_FACTOR. At the pole, y = 1/0.7071 = 1.414 = HEIGHT_FACTOR.
   double x = invcoshalfc * twocosphisinhalflambda;
   double y = invcoshalfc * sinphi;
   
   // Scale to screen coordinates (origin in upper left)
   x = outCenterX_ + x*rS_;    
   y = outCenterY_ - y*rS_;    
   
   return new Point2D.Double (x, y);
   }


/** 
* Does the actual work of transforming an XY point into a latitude/longitude.
*/
public PointLL transformXY2LL (double xx, double yy)
   {
   double x = xx - outCenterX_;
   double y = outCenterY_ - yy;
   if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
      { return null; }
      
   // Check if we are at the center
   if (x == 0. && y == 0.)
      { return new PointLL (lambdaC_, 0.); }      
      
   // intlat = sqrt((x/4)² + (y/2)²)/rS_, so cosintlatrad is the Hammer z = sqrt(1 - (x/4rS_)² -
   // (y/2rS_)²).
   double intlat = inv2RS_ * Math.hypot(.5d*x, y);
   double intlatrad = Math.asin(intlat);
   double cosintlatrad = Math.cos(intlatrad);
   double latrad = Math.asin(y*cosintlatrad*invRS_);
   if (Double.isNaN(latrad) || Math.abs(latrad) > HALF_PI)
      { return null; }
   // cos(2·asin(intlat)) equals 2z² - 1, the second argument of the longitude atan2.
   double coslatrad = Math.cos(2.d*intlatrad);  
   // Example at x = 2.828·rS_, y = 0: intlat = 0.7071 and z = 0.7071, giving latitude 0, coslatrad
   // = 0 and lonrad = 2·atan2(1, 0) = pi, the right tip of the ellipse.
   double lonrad = (latrad == HALF_PI) ? 0.0d : 
      2.d * Math.atan2(x*cosintlatrad * inv2RS_, coslatrad);
         
   // 2·atan2 ranges over [-2pi, 2pi], and results beyond ±pi lie outside the ellipse.
   if (Math.abs(lonrad) > Math.PI)    // If we are not in range
      { return null; }

   // Convert the values to degrees
   double lon = Math.toDegrees(lonrad);
   double lat = Math.toDegrees(latrad);
   // The longitude is offset by lambdaC_ but not normalised here.
   return new PointLL (lambdaC_ + lon, lat);      
   }
   
   
/** Calculate an array of lon.lat for given x and y. */
protected void calculateInverseArray()
   {
   synchronized (this)
      {
      // Make it long lats for largest extent of projection
      double dLon, dLat;

      for (int y=0; y<dyMax_; ++y)
         {
         double dY = y+0.5d;
         
         for (int x=0; x<dxMax_; ++x)
            {
            // Pixel centres are sampled, as in transformXY2LL but with offsets known to be
            // positive.
            double dX = x+0.5d;
   
            double intlat = inv2RS_ * Math.hypot(.5d*dX, dY);
            double intlatrad = Math.asin(intlat);
            double cosintlatrad = Math.cos(intlatrad);
            double latrad = Math.asin(dY*cosintlatrad*invRS_);

            if (latrad > HALF_PI)
               { break; }

            double coslatrad = Math.cos(2.d*intlatrad);  
            double lonrad = (latrad == HALF_PI) ? 0.0d : 
               2.d * Math.atan2(dX*cosintlatrad * inv2RS_, coslatrad);
            // Longitude only grows with x along a row, so once it passes pi the rest of the row is
            // left unset.
            if (lonrad > Math.PI)    // If we are not in range
               { break; }
   
            // dLon is relative to the centre meridian; lambdaC_ is not added here, unlike in
            // transformXY2LL.
            dLon = Math.toDegrees(lonrad);
            dLat = Math.toDegrees(latrad);
            
            set4SymmetricPoints (x, y, dLon, dLat);
            }
         }
      }
   }


//-------------------------------------------------------
// Map Element & GUI Drawing Methods
//-------------------------------------------------------

/**
 * Filter meridians that are too close to the right edge.
 */
protected void drawMeridian (Graphics2D g2d, double lon, String label)
   {
   double abslambda = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));
   // Meridians within 0.00001° of 180° from the centre fall on the ellipse's outline and are
   // skipped.
   if (abslambda > 179.99999)    // If we are within 0.00001 degrees of the end
      { return; }
   super.drawMeridian(g2d, lon, label);
   }
   
   
//-------------------------------------------
// Literals
//-------------------------------------------
private static final double WIDTH_FACTOR = 2.0 * Math.sqrt(2.0);
private static final double HEIGHT_FACTOR = Math.sqrt(2.0);

}
