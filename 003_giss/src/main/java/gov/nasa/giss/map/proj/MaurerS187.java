/*
 * Maps longitude and latitude to a globular map and maps pixels back. Every meridian is a circular
 * arc through both poles, cut into equal angles by latitude. The forward transform finds the
 * meridian circle from the longitude, then the angle z that circle sweeps from equator to pole,
 * and places the point at angle (2|phi|/π)·z along it. The inverse rebuilds the circle through the
 * point and the pole and reverses both steps in closed form. Both work on absolute values in the
 * first quadrant, and calculateInverseArray fills one pixel quadrant and mirrors it through
 * set4SymmetricPoints.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaurerS187 extends  QuadSymmetricProjection {

  private static final Logger LOGGER = 
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  
  public static final String PROJECTION_NAME = "Maurer SNo. 187 All-Globular";

  public static final int PROPERTIES = 0;
  
  /**
   * The equator spans x = -π to π in unscaled units. The ±180 meridian is the circle about (3π/8,
   * 0) with radius 5π/8, whose top at x = 3π/8 sets the map's height.
   */
  private final static double WIDTH_FACTOR = Math.PI;
  private final static double HEIGHT_FACTOR = 5 * Math.PI / 8;
  
  /**
   * Centre of the ±180 meridian circle, used to tell when a row of pixels has passed the lobe.
   */
  private final static double LOBE_X_UNSCALED = Math.PI / 8 * 3;

  
    /**
    * @param width  map width in pixels
    * @param height  map height in pixels
    */
   public MaurerS187(
      int width,
      int height) {
      
      this(width, height, 0, 0);
   }


  /**
   * 
   * @param imgDim  map dimensions in pixels
   * @param margin  map margins in pixels
   */
   public MaurerS187(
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
   public MaurerS187(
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
    * @return x,y coordinates in the initial map
    */
  @Override
   public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {

     if (Math.abs(lat) > 90.0) {
         throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
     }
     
       // Radian forms of input variables.
       double lambdaRad = lonToLambdaRad(lon);
       double phiRad = Math.toRadians(lat);

       double absLambdaRad = Math.abs(lambdaRad);
       double absPhiRad = Math.abs(phiRad);
       
       // Fraction of the way to the pole: 0 at the equator and 1 at 90°.
       double twoPhiRadOverPi = absPhiRad * (2 / Math.PI);
       
       // Including exact handling for points on the major axes.
      double x = 0;
      double y = 0;
      
      // On Major Axes
      if (absLambdaRad < 1e-5) {
         x = 0;
         // On the central meridian latitude maps linearly to y, so the pole is at π/2.
         y = absPhiRad;
      }
      else if (absPhiRad < 1e-5) {
         x = absLambdaRad;
         // On the equator longitude maps linearly to x.
         y = 0;
      }
      // Generic points
      else {
         // Poles map to a single point.
         if (absPhiRad > Math.PI / 2 - 1e-10) {
            // All meridians meet at (0, π/2), so the pole is placed directly.
            x = 0;
            y = Math.PI / 2;
            
         } else {
            double theta0 = absLambdaRad;

            // The meridian circle passes through (theta0, 0) and through both poles (0, ±π/2).
            double rho = (Math.PI * Math.PI + 4 * theta0 * theta0) / (8 * theta0); // radius of the meridian arc

            double x0 = theta0 - rho; // x-coordinate of the center of the meridian arc
            
            double zRad;
            // zRad is the angle at the circle's centre from the equator point to the pole. With
            // the centre left of the origin the pole comes within a quarter turn, so z =
            // asin((π/2)/rho). Otherwise the pole lies past the top and z = π - asin. For theta0 =
            // π: rho = 5π/8, x0 = 3π/8 and z = π - asin(0.8) ≈ 2.214.
            if (x0 < 0) {
               double sinZ = (Math.PI/2) / rho;
               zRad = Math.asin(sinZ);
            } else {
               double cosC = (Math.PI/2) / rho;
               double coZRad = Math.asin(cosC);
               zRad = Math.PI - coZRad;
            }
            
            // Equal latitude steps take equal angles along the meridian. For theta0 = π/2: rho =
            // π/2, x0 = 0 and z = π/2, so 45° gives c = π/4 and the point ≈ (1.111, 1.111).
            double cRad = twoPhiRadOverPi * zRad;  
            
            x = x0 + (rho * Math.cos(cRad));
            y = rho * Math.sin(cRad);
         }
      }  // Bottom of else for not on major axes.

      // Account for negative lambdas
      if (lambdaRad < 0) {
         x = -x;
      }
      
      if (phiRad < 0) {
         y = -y;
      }
      
      // Scale and shift to pixels; y is subtracted so north lands above the centre.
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
      // Offsets beyond dxMax_ or dyMax_ are off the map.
      return null;
    }

    // Unscaled first-quadrant coordinates for the shared solver.
    double xOverRS = absX * invRS_;
    double yOverRS = absY * invRS_;

    double[] lambdaPhi = transformUnscaledXYtoLambdaPhi(xOverRS, yOverRS);
    if (lambdaPhi == null) {
       return null;
    }
    
    double lambdaRad = lambdaPhi[0];
    double phiRad = lambdaPhi[1];
    
    // Convert to degrees
    double lambda = Math.toDegrees(lambdaRad);
    double phi = Math.toDegrees(phiRad);
    
    // Account for negative lambdas
    if (x < 0) {
       // Restore the quadrant from the signs of the offsets.
       lambda = -lambda;
    }

    if (y < 0) {
       phi = -phi;
    }
    
    // The solved longitude is relative to lambdaC_.
    return new PointLL(lambdaC_ + lambda, phi);
  }

  /**
   * Fills one quadrant of the inverse lookup at pixel centres and copies each result to the
   * mirrored pixels, under this object's lock.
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
               // Below π/2, or right of the ±180 circle's centre, a null means the rest of the row
               // is off the map, so the row stops. Above π/2 near the axis the lobe still rises to
               // 5π/8 further right, so scanning goes on.
               if (yOverRS < Math.PI / 2 || xOverRS > LOBE_X_UNSCALED) {
                  break;
               }
               // else point off the top
          } else {
             double lambdaRad = lambdaPhi[0];
             double phiRad = lambdaPhi[1];
             
               // Set four symmetric points
               set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));
          }
        }
      }
    }
  }

  /**
   * Transforms x and y coordinates (with *Unscaled* dimensions) into lambda Phi,
   * in radians.  Returns null if outside the map.
   */
  private double[] transformUnscaledXYtoLambdaPhi(double x, double y) {

    // Easily identified points that do not exist.
    if (x > Math.PI || y > HEIGHT_FACTOR) {
       // Points beyond the quadrant's bounding box fail at once.
       return null;
    }
     
     if (x < (1/1e10)) {
        // On the central axis latitude equals y, up to the pole at π/2.
        if (y > Math.PI / 2) {
           return null;
        }
        return new double[]{x,y};
     } else if (y < (1/1e10)) {
        return new double[]{x,0};
     }

     // Center and radius of the meridian arc through (x, y)
     double x0 = (1/(2*x)) * (x * x + y * y - Math.PI * Math.PI/4);

     // The circle through the point and the pole (0, π/2) follows from (x - x0)² + y² = x0² +
     // π²/4; its equator crossing x0 + rho0 is the longitude.
     double rho0Sq = x0*x0 + Math.PI * Math.PI/4;
     double rho0 =  Math.sqrt(rho0Sq);

     double lambdaRad = x0 + rho0;
     
     if (Double.isNaN(lambdaRad)) {
        return null;
     } else if (lambdaRad > Math.PI) {
        // A crossing beyond π lies outside the ±180 meridian.
        return null;
     } else {
        // No NaN, get phi.
        
        // Get z
        double zRad;
        // Same sweep angle z as in the forward transform.
        if (x0 < 0) {
           double sinZ = (Math.PI/2) / rho0;
           zRad = Math.asin(sinZ);
        } else {
           double cosC = (Math.PI/2) / rho0;
           double coZRad = Math.asin(cosC);
           zRad = Math.PI - coZRad;
        }
        
        // Reverse local property transformation.
        // Along the meridian arc: y = rho * sin(c)
        
        double sinC = y / rho0;
        // asin gives c only up to π/2. When the arc sweeps past its top (z > π/2) and the point
        // lies left of the centre, it is on the far side, so c becomes π - c.
        double cRad = Math.asin(sinC);
        // Correct for being in the second quadrant.
        if (zRad > Math.PI / 2 && x < x0) {
           cRad = Math.PI - cRad;
        }

        // Inverts c = (2phi/π)·z. For example, c = π/4 on the circle with z = π/2 gives phi = π/4,
        // or 45°.
        double twoPhiRadOverPi = cRad / zRad;   
        double phiRad = twoPhiRadOverPi * (Math.PI /2);
        return new double[]{lambdaRad, phiRad};
     }
  }
  
  
  
  
  
  /**
   * Draws the border as the two ±180 meridian arcs from pole to pole. Each pole projects to one
   * point, so lona serves for the pole ends of both arcs, and ±179.99999 keeps the two equator
   * points on opposite sides.
   */
  @Override
  protected void drawBorderLines(Graphics2D g2d) {

    // The edge is two arcs from the north pole to the south pole,
    // one through lambdaC + 180 and one through lambdaC - 180.
    
    double lona = lambdaC_ + 179.99999;
    double lonb = lambdaC_ + -179.99999;
    
    Point2D.Double dot1 = transformLL2XY(lona, 90);
    Point2D.Double dot2e = transformLL2XY(lona, 0);
    Point2D.Double dot2w = transformLL2XY(lonb, 0);
    Point2D.Double dot3 = transformLL2XY(lona, -90);    
    GraphicUtils.drawCircularArc(g2d, dot1, dot2e, dot3);
    GraphicUtils.drawCircularArc(g2d, dot1, dot2w, dot3);
  }

  
  @Override
  protected void drawMeridian(Graphics2D g2d, double lon, String label) {
    
     // Any exception while projecting or drawing is logged at debug level, and only this meridian
     // is skipped.
     try {
        Point2D.Double dot1 = transformLL2XY(lon, 90);
        Point2D.Double dot2 = transformLL2XY(lon, 0);
        Point2D.Double dot3 = transformLL2XY(lon, -90);
        
        double absLambda = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));
        // The central meridian is a straight segment between the two pole points.
        if (absLambda < .00001) {
           // draw prime meridian (or central meridian)
           GraphicUtils.drawLine(g2d,
               dot1.x, dot1.y,
               dot3.x, dot3.y);
        } else {
           // The ±180 meridians are the border, drawn by drawBorderLines.
           if (absLambda > 179.99999) {
              return;
           }
           
           // non-prime meridian
           GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
        }
     } catch (Exception exc) {
        LOGGER.debug("Unable to draw meridian {}, {}", lon, exc.toString());
     }
  }
  
}
