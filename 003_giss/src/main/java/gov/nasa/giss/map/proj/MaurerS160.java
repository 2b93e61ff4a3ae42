/*
 * Maps longitude and latitude to a globe-like map built from circular arcs, and maps pixels back.
 * All work is done on absolute values in the first quadrant, and the signs are restored at the
 * end. The forward transform intersects two circles. The meridian circle is fixed by the
 * longitude. The parallel circle runs from the latitude's point on the central axis to that
 * latitude's point on the outer arc. The inverse finds the longitude in closed form from the
 * meridian circle and the latitude by iterating on the parallel circle. calculateInverseArray
 * fills one pixel quadrant with it and mirrors each result through set4SymmetricPoints.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.Circles;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public class MaurerS160 extends  QuadSymmetricProjection {

  public static final String PROJECTION_NAME = "Maurer SNo. 160 Apparent Globular";
  
  public static final int PROPERTIES = ProjProperties.POLYCONIC;
  
  /**
   * In unscaled units the equator runs from x = -π to π. The outer arc, a circle of radius 5π/8
   * about (3π/8, 0), reaches its greatest height of 5π/8 at x = 3π/8, so these factors match the
   * lobe's extent.
   */
  private final static double WIDTH_FACTOR = Math.PI;
  private final static double HEIGHT_FACTOR = 5 * Math.PI / 8;
  
  private final static double PI_OVER_8 = Math.PI / 8;
  private final static double THREE_PI_OVER_8 = 3 * PI_OVER_8;
  private final static double FIVE_PI_OVER_8 = 5 * PI_OVER_8;
  
  /**
   * The outer arc has radius HEIGHT_FACTOR about (LOBE_X_UNSCALED, 0), so at arc angle 0 it meets
   * the equator at 3π/8 + 5π/8 = π, the same x as longitude 180.
   */
  private final static double LOBE_X_UNSCALED = THREE_PI_OVER_8;  // x of the center of the outer arc
  private final static double OUTER_ARC_RAD = 1.6607230766999999;
  /**
   * Multiplying a latitude in radians by this gives the same outer-arc angle as (|lat|/90) *
   * OUTER_ARC_RAD in the forward transform.
   */
  private final static double TWO_OUTER_ARC_OVER_PI = 2 * OUTER_ARC_RAD / Math.PI;  
  

  
    /**
    * @param width  map width in pixels
    * @param height  map height in pixels
    */
   public MaurerS160(
      int width,
      int height) {
      
      // Delegates with zero margins on both axes.
      this(width, height, 0, 0);
   }


  /**
   * 
   * @param imgDim  map dimensions in pixels
   * @param margin  map margins in pixels
   */
   public MaurerS160(
         Dimension imgDim,
         Dimension margin) {
      this(imgDim.width, imgDim.height, margin.width, margin.height);
   }

  /**
   * 
   * @param _width  map width in pixels
   * @param _height  map height in pixels
   * @param _xmargin  horizontal margin in pixels
   * @param _ymargin  vertical margin in pixels
   */
   public MaurerS160(
      int _width,
      int _height,
      int _xmargin,
      int _ymargin) {
    super(PROJECTION_NAME, PROPERTIES,
        _width, _height,
        _xmargin, _ymargin,
        WIDTH_FACTOR, HEIGHT_FACTOR);
  }

   
   /**
    * Transforms latitude and longitude to x and y in the map, before any margins are applied.
    * map center is x=0 y=0.
    * map edges depend on the scale of the map as well as the projection.
    *
    * @param lon  longitude in degrees
    * @param lat  latitude in degrees 
    * @return x,y coordinates in the initial map, or null if the arcs do not intersect
    */
  @Override
   public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {

     // Latitude is checked on its absolute value; longitude is converted by lonToLambdaRad without
     // a range check here.
     double absLat = Math.abs(lat);
     if (absLat > 90.0) {
         throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
     }
     
       // Radian forms of input variables.
       double lambdaRad = lonToLambdaRad(lon);
       double phiRad = Math.toRadians(lat);

       // Only the first quadrant is computed; the signs of lambdaRad and phiRad are applied after
       // the geometry.
       double absLambdaRad = Math.abs(lambdaRad);
       double absPhiRad = Math.abs(phiRad);
       
       // Including exact handling for points on the major axes.
      double x = 0;
      double y = 0;
      
      // On Major Axes
      if (absLambdaRad < 1e-5) {
         x = 0;
         // On the central meridian latitude maps linearly to y, so the pole sits at y = π/2.
         y = absPhiRad;
      }
      else if (absPhiRad < 1e-5) {
         // On the equator longitude maps linearly to x, so ±180 reaches x = ±π.
         x = absLambdaRad;
         y = 0;
      }
      // Generic points
      else {
         // Get the point of the outer arc fitting this latitude
         double thetaRad = (absLat/90.0) * OUTER_ARC_RAD;
         // (xa, ya) is where this latitude's parallel meets the outer arc; at the equator the arc
         // angle is 0 and the point is (π, 0).
         double xa = LOBE_X_UNSCALED + HEIGHT_FACTOR * Math.cos(thetaRad);
         double ya = HEIGHT_FACTOR * Math.sin(thetaRad);
         
         // Points at the -pi and pi bounds lie on the outer arc.
         if (absLambdaRad > Math.PI - 1e-5) {
            // Near ±180 the meridian circle is the outer arc itself (for theta0 = π, rho0 = 5π/8
            // and x0 = 3π/8), so the arc point is already the answer.
            x = xa;
            y = ya;
         } else {
            double theta0 = absLambdaRad;

            // The meridian circle passes through (theta0, 0) and through both poles (0, ±π/2). For
            // example, theta0 = π/2 gives rho0 = π/2 and x0 = 0, a circle about the origin.
            double rho0 = (Math.PI * Math.PI + 4 * theta0 * theta0) / (8 * theta0);
            double x0 = theta0 - rho0;  // center of the meridian arc through [theta0,0]
            
            double bb = ya - absPhiRad;
            // rho1 = (xa² + bb²)/(2·bb) is the radius of the circle centred on the y axis at y1
            // that passes through both (0, absPhiRad) and (xa, ya). Here bb is the outer-arc
            // point's height above the latitude's axis point.
            double rho1 = (1/2.0) * xa * (xa / bb + bb / xa);            
            double y1 = absPhiRad + rho1;
            
            // Get the arc - circle intersection; of the two points, choose the one with larger x
            Point2D.Double[] ipts = Circles.getIntersectionPoints(
                x0, 0, rho0,
                0, y1, rho1
                );
            
            // Any result other than exactly two intersection points ends the transform with null.
            if (ipts == null || ipts.length != 2) {
               return null;
            }
            
            // The intersection with the larger x is taken as the point in the quadrant being
            // built.
            if (ipts[0].x > ipts[1].x) {
               x = ipts[0].x;
               y = ipts[0].y;
            } else {
               x = ipts[1].x;
               y = ipts[1].y;           
            }
         }
      }

      // Account for negative lambdas
      if (lambdaRad < 0) {
         // Mirror back into the western and southern halves.
         x = -x;
      }
      
      if (phiRad < 0) {
         y = -y;
      }

      
      // Scale by rS_ and shift to the map centre; y is subtracted because pixel rows grow
      // downward, so north lands above the centre.
      x = outCenterX_ + x * rS_;
      y = outCenterY_ - y * rS_;
          
      return new Point2D.Double(x,y);
   }

  
  /**
   * Transforms between x and y in the projection to 
   * longitude and latitude in the projection.  
   * @param xx  x-coordinate within the projection
   * @param yy  y-coordinate within the projection
   * 
   */
  @Override
  public PointLL transformXY2LL(double xx, double yy) {

    // Offsets from the map centre, with y flipped so it grows northward.
    double x = xx - outCenterX_;
    double y = outCenterY_ - yy;
    double absX = Math.abs(x);
    double absY = Math.abs(y);

    // Pixel not in the map.
    if (absX > dxMax_ || absY > dyMax_) {
      // dxMax_ and dyMax_ bound the offset from the centre, so anything beyond them is off the
      // map.
      return null;
    }

    // Back to unscaled units so the same first-quadrant solver serves calculateInverseArray.
    double xOverRS = absX * invRS_;
    double yOverRS = absY * invRS_;

    double[] lambdaPhi = transformUnscaledXYtoLambdaPhi(xOverRS, yOverRS);
    if (lambdaPhi == null) {
       return null;
    }

    double phiRad = lambdaPhi[1];
    // A NaN comes from a failed square root in the iteration, and values above π/2 lie past the
    // pole; both count as off the map.
    if (Double.isNaN(phiRad) || phiRad > Math.PI / 2) {
       return null;
    } else {
        double lambdaRad = lambdaPhi[0];
        
        // Convert to degrees
        double lambda = Math.toDegrees(lambdaRad);
        double phi = Math.toDegrees(phiRad);
        
        // Account for negative lambdas
        if (x < 0) {
           lambda = -lambda;
        }

        if (y < 0) {
           phi = -phi;
        }
        
        // The solved longitude is relative to lambdaC_, so adding it gives the geographic value.
        return new PointLL(lambdaC_ + lambda, phi);
    }
  }

  /**
   * Fills one quadrant of the inverse lookup, sampling each pixel at its centre (ix + 0.5, iy +
   * 0.5). Each result is copied to the mirrored pixels of the other three quadrants, all under
   * this object's lock.
   */
  @Override
  protected void calculateInverseArray(){
    synchronized (this) {
      for (int iy = 0; iy < dyMax_; iy++) {
        double y = (double) iy + 0.5;
        
        double yOverRS = Math.abs(y * invRS_);
        
        for (int ix = 0; ix < dxMax_; ix++) {
          
          double x = (double) ix + 0.5;
          
          double xOverRS = Math.abs(x * invRS_);
                   
          double[] lambdaPhi = transformUnscaledXYtoLambdaPhi(xOverRS, yOverRS);
          if (lambdaPhi == null) {
               // Below π/2, or right of the outer arc's centre, a null means the rest of the row
               // is off the map too, so the row stops. Above π/2 near the axis the pole is passed,
               // but the lobe still rises to 5π/8 further right, so scanning continues.
               if (yOverRS < Math.PI / 2 || xOverRS > THREE_PI_OVER_8) {
                  break;
               }
          } else {
             double lambdaRad = lambdaPhi[0];
             double phiRad = lambdaPhi[1];
             
             // Pixels past the pole or with a failed iteration are left unset.
             if (Double.isNaN(phiRad) || phiRad > Math.PI / 2) {
                // Outside defined range
             } else {
               // Set four symmetric points
               set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));
             }
          }
        }
      }
    }
  }

  /**
   * Transforms x and y coordinates (with *Unscaled* dimensions) into lambda Phi,
   * in radians.  Returns null if outside lobe.  Returns NaN phiRad if the
   * transform gave an invalid point (sins and cosines too large).
   */
  private double[] transformUnscaledXYtoLambdaPhi(double x, double y) {
     
     
     // Easily identified points that do not exist.
     if (x > Math.PI || y > HEIGHT_FACTOR) {
        // First-quadrant inverse in unscaled units. Points beyond the box x ≤ π, y ≤ 5π/8 fail at
        // once.
        return null;
     }
     
     // Check if outside base of lobe
     double dzx = x - LOBE_X_UNSCALED;
     // Points outside the outer arc's circle, radius 5π/8 about (3π/8, 0), are outside the lobe.
     double ySq = y * y;
     if (dzx * dzx + ySq > HEIGHT_FACTOR * HEIGHT_FACTOR) {
        return null;
     }
     
     if (x < (1/1e10)) {
        // On the central axis latitude equals y, up to the pole at π/2.
        if (y > Math.PI / 2) {
           return null;
        }
        return new double[]{x,y};
     } else if (y < (1/1e10)) {
        return new double[]{x,y};
     }

     double xSq = x * x;
     double xSqPlusYSq =  xSq + ySq;

     // Center and radius of the meridian arc through (x, y)
     double x0 = (1/(2*x)) * (xSqPlusYSq - Math.PI * Math.PI/4);
     // The meridian circle through (x, y) and the pole (0, π/2) has its centre at (x0, 0), found
     // from (x - x0)² + y² = x0² + π²/4. Its equator crossing x0 + rho0 is the longitude, as
     // theta0 is in the forward transform. Any point with x² + y² = π²/4 gives x0 = 0 and lambda =
     // π/2.
     double rho0Sq = x0*x0 + Math.PI * Math.PI/4;
     double rho0 =  Math.sqrt(rho0Sq);
     double lambdaRad = x0 + rho0;
     
     if (Double.isNaN(lambdaRad)) {
        return null;
     } else if (lambdaRad > Math.PI) {
        // A crossing beyond π lies outside the ±180 meridian.
        return null;
     } else {
        // No NaN, check for phi
        double phiRad = (3/4.0) * y;
        // Starts at 0.75·y and refines for at most 33 passes; the last estimate is returned
        // whether or not the step tolerance was met.
        int MAX_ITERATIONS = 33;
        for (int i = 0; i < MAX_ITERATIONS; i++) {
           double thetaRad = phiRad * TWO_OUTER_ARC_OVER_PI;
           double dthetaDphi = TWO_OUTER_ARC_OVER_PI;
           
           double cosTheta = Math.cos(thetaRad);
           double sinTheta = Math.sin(thetaRad);
           
           // The point where we attach the other arc
           double xa = LOBE_X_UNSCALED + HEIGHT_FACTOR * cosTheta;
           double ya = HEIGHT_FACTOR * sinTheta;
        
           // If the outer-arc point lies left of x, this parallel cannot reach x. The guess is
           // lowered by one degree, which shrinks the arc angle and moves that point right.
           if (xa < x) {
              phiRad = phiRad - Math.toRadians(1);
           } else { 
              // Newton step
              double aa = xa;
              double bb = ya - phiRad;
              double aSqPlusBSq = aa * aa + bb * bb;
              
              // rp is the parallel circle's radius, built as rho1 is in the forward transform,
              // with aa in place of xa.
              double rp = (1/(2.0*bb)) * aSqPlusBSq;
              double rpSqMinusXSq = rp * rp - x * x;
              
              double sqrtRp2MinusX2 = Math.sqrt(rpSqMinusXSq);
              // Chain rule through theta = phi·2R/π; dbDphi carries -1 because bb subtracts
              // phiRad.
              double daDphi = - HEIGHT_FACTOR * sinTheta * dthetaDphi;
              double dbDphi = HEIGHT_FACTOR * cosTheta * dthetaDphi - 1;
          
              // Derivative of rp (yup, messy).
              double drpDphi = 0.5 * (1/bb) * 
                    (
                          2 * (aa * daDphi + bb * dbDphi)
                          - (1/bb) * aSqPlusBSq * dbDphi
                    );
              
              // func is zero when the parallel circle, centred at phiRad + rp, passes through (x,
              // y) on its lower side, whose height at offset x is phiRad + rp - √(rp² - x²). If rp
              // < x the root is NaN, which callers reject.
              double func = phiRad + rp - sqrtRp2MinusX2 - y;
              // Derivative of func: 1 + drp - (rp/√(rp² - x²))·drp.
              double dfunc = 1 + (1 - (1/2.0) * (1/sqrtRp2MinusX2) * (2*rp)) * drpDphi;
              double dphiRad = - func / dfunc;
              phiRad = phiRad + dphiRad;
              
              // Stop once a step is smaller than 1e-5 radians.
              if (Math.abs(dphiRad) < 1e-5) {
                 break;
              }
           }
        }
        
        // Don't check phiRad<pi/2 -- we can do that when turning into point.        
        return new double[]{lambdaRad, phiRad};
     }
  }
  
  
  
  
  
  /**
   * Draws the border as four circular arcs, each fitted through three projected points: the 90°
   * parallel across the top, the +180 meridian down the east side, the -90° parallel across the
   * bottom and the -180 meridian up the west side. Longitudes of ±179.99999 keep the east and west
   * points on opposite sides.
   */
  @Override
  protected void drawBorderLines(Graphics2D g2d) {

    // Recall that the edge goes from left edge (lambdaC - 180), through
    // the top, then back down to the other edge lambdaC + 180, then
    // across the bottom to to the left edge again.
    
    Point2D.Double dotNW = transformLL2XY(lambdaC_ - 179.99999, 90);
    Point2D.Double dotN = transformLL2XY(lambdaC_, 90);
    Point2D.Double dotNE = transformLL2XY(lambdaC_ + 179.99999, 90);

    Point2D.Double dotE = transformLL2XY(lambdaC_ + 179.99999, 0);
    Point2D.Double dotSE = transformLL2XY(lambdaC_ + 179.99999, -90);
    Point2D.Double dotS = transformLL2XY(lambdaC_, -90);
    Point2D.Double dotSW = transformLL2XY(lambdaC_ - 179.99999, -90);
    Point2D.Double dotW = transformLL2XY(lambdaC_ - 179.99999, 0);
    
    GraphicUtils.drawCircularArc(g2d, dotNW, dotN, dotNE);
    GraphicUtils.drawCircularArc(g2d, dotNE, dotE, dotSE);
    GraphicUtils.drawCircularArc(g2d, dotSE, dotS, dotSW);
    GraphicUtils.drawCircularArc(g2d, dotSW, dotW, dotNW);
  }
 
  @Override
  protected void drawParallel(Graphics2D g2d, double lat, String label) {
    // The equator is straight, from x = -π to π in unscaled units.
    if (Math.abs(lat) < .00001) {
      // draw equator
      GraphicUtils.drawLine(g2d,
          outCenterX_ - Math.PI * rS_, outCenterY_,
          outCenterX_ + Math.PI * rS_, outCenterY_);
    } else {
      // Other parallels are arcs fitted through their west edge, central meridian and east edge
      // points.
      double lon1 = lambdaC_ - 179.99999;
      double lon2 = lambdaC_;
      double lon3 = lambdaC_ + 179.99999;
      Point2D.Double dot1 = transformLL2XY(lon1, lat);
      Point2D.Double dot2 = transformLL2XY(lon2, lat);
      Point2D.Double dot3 = transformLL2XY(lon3, lat);
      GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
    }
  }

  
  @Override
  protected void drawMeridian(Graphics2D g2d, double lon, String label) {
    
    // Longitude is measured from lambdaC_ and wrapped by MapUtils.normalizeMP180 before it is
    // tested.
    double absLambda = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));
    // The central meridian is a straight segment from pole to pole, ±π/2 in unscaled units.
    if (absLambda < .00001) {
      // draw prime meridian (or central meridian)
      GraphicUtils.drawLine(g2d,
          outCenterX_, outCenterY_ - .5 * Math.PI * rS_,
          outCenterX_, outCenterY_ + .5 * Math.PI * rS_);
    } else {
      // The ±180 meridians coincide with the border and are left to drawBorderLines.
      if (absLambda > 179.99999) {
        return;
      }
      // non-prime meridian
      Point2D.Double dot1 = transformLL2XY(lon, 90);
      // Other meridians are arcs fitted through their north pole, equator and south pole points.
      Point2D.Double dot2 = transformLL2XY(lon, 0);
      Point2D.Double dot3 = transformLL2XY(lon, -90);
      GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
    }
  }
  
}
