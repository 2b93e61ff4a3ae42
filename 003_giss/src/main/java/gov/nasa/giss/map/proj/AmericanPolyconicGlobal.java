/*
 * Global form of the American Polyconic projection, with the equator at the output center and no
 * height parameter or center-latitude shift. The forward formulas and the Newton inversion in
 * iterateXY2LL follow AmericanPolyconic. With no shift the map is symmetric in both axes, so
 * transformXY2LL folds a pixel into the positive quadrant, and calculateInverseArray solves only
 * that quadrant and passes each result to set4SymmetricPoints.
 */
package gov.nasa.giss.map.proj;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.tan;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

public class AmericanPolyconicGlobal extends PointPoleProjection {
  public static final String PROJECTION_NAME = "American Polyconic (Global)";
  public static final int PROPERTIES = ProjProperties.POLYCONIC;
  
  private static final double WIDTH_FACTOR = Math.PI;
  private static final double HEIGHT_FACTOR = 2.407633359663;
  
  public AmericanPolyconicGlobal(int wdth, int hght) {
    this(wdth, hght, 0, 0);
  }
  
  public AmericanPolyconicGlobal(Dimension siz, Dimension marginSiz) {
    this(siz.width, siz.height, marginSiz.width, marginSiz.height);
  }
  
  public AmericanPolyconicGlobal(int wdth, int hght, int marginWdth, int marginHght) {
    super(PROJECTION_NAME, PROPERTIES, wdth, hght, marginWdth, marginHght, WIDTH_FACTOR, HEIGHT_FACTOR);
    
  }
  
  ///////////////////////
  // Coordinate transformation
  ///////////////////////
  
  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
    if(abs(lat) > 90) {
      throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");        
    }
    double lambdaRad = lonToLambdaRad(lon);
    double phiRad = Math.toRadians(lat);
    
    double xx = 0;
    double yy = 0;
    
    // The central meridian is checked first to avoid an infinite cotangent times zero at the
    // origin. On the equator the limit gives x = lambda.
    if(lambdaRad == 0) {
      yy = phiRad;
    } else if(lat == 0) {
      xx = lambdaRad;
    } else {
      double sinPhi = sin(phiRad);
      double tanPhi = tan(phiRad);
      double cotPhi = 1 / tanPhi;
      
      double thetaRad = lambdaRad*sinPhi;
      xx = cotPhi*sin(thetaRad);
      yy = phiRad + cotPhi*(1-cos(thetaRad));
    }  
    
    xx = outCenterX_ + xx*rS_;
    // Screen y grows downward, so the map y is subtracted.
    yy = outCenterY_ - yy*rS_;
    return new Point2D.Double(xx, yy);
  }
  
  @Override
  public PointLL transformXY2LL(double xxx, double yyy) {
    double xx = xxx - outCenterX_;
    double yy = outCenterY_ - yyy;
    
    // Pixels outside the map's half-extent are rejected before any solving.
    if(abs(xx)>dxMax_ || abs(yy)>dyMax_) {
      return null;
    }
    
    // Works on absolute values, and the signs are restored once lambda and phi are found.
    double xA = abs(xx);
    double yA = abs(yy);
    double xC = xA * invRS_;
    double yC = yA * invRS_;
    
    // Special cases
    if(yy == 0) {
      return abs(xC) > Math.PI ? null : new PointLL(lambdaC_+Math.toDegrees(xx < 0 ? -xC : xC), 0);
    }
    if(xx == 0) {
      return abs(yC) > Math.PI/2 ? null : new PointLL(lambdaC_, Math.toDegrees(yy < 0 ? -yC : yC));
    }
    
    // General case
    double phiRad0 = yA < Math.PI/2*rS_ ?
        yC :
        Math.PI/2 - Math.toRadians(41*(yC-Math.PI/2)/(HEIGHT_FACTOR-Math.PI/2)); 
    
    // Starting guess: y itself below pi/2, then falling linearly from 90° at pi/2 toward 49° at
    // HEIGHT_FACTOR.
    double[] llRad = iterateXY2LL(xA, yA, phiRad0);
    if(llRad == null) {
      return null;
    }
    double lamRad = llRad[0];
    double lat = Math.toDegrees(llRad[1]);
    
    // Return to original coordinations
    double lam = Math.toDegrees(lamRad);
    if(xx < 0) {
      lam = -lam;
    }
    if(yy < 0) {
      lat = -lat;
    }
    double lon = lambdaC_+lam;
    
    // There is no round-trip check here, so any root that passes iterateXY2LL is returned.
    return new PointLL(lon, lat);
  }
  
  @Override
  protected void calculateInverseArray() {
    synchronized(this) {
      double yyy = Math.PI/2*rS_; 
      // Rows start at zero because only the first quadrant is solved.
      for(int y=0; y<dyMax_; y++) {
        double yy = y + 0.5;
        double phiRad;
        double yyyC = yy * invRS_;
        
        if(yy < yyy) {
          phiRad = yyyC;
        } else {
          phiRad =  Math.PI/2 - Math.toRadians(41*(yyyC-Math.PI/2)/(HEIGHT_FACTOR-Math.PI/2));
        }
        for(int x=0; x<dxMax_; x++) {
          double xx = x + 0.5;
          double[] llRad = iterateXY2LL(xx, yy, phiRad);
          if(llRad == null) {
            continue;
          }
          double lamRad = llRad[0];
          // The solved latitude becomes the starting guess for the next column.
          phiRad = llRad[1];
          set4SymmetricPoints(x, y, Math.toDegrees(lamRad), Math.toDegrees(phiRad));
        }
      }
    }
  }
  
  /**
   * Same Newton solve as in AmericanPolyconic: non-negative pixel offsets in, {lambda, phi} in
   * radians out, or null on failure or off-map roots.
   */
  private double[] iterateXY2LL(double xx, double yy, double phiRad) {
    xx *= invRS_;
    yy *= invRS_;
    double yyyC = yy;
    double sumXYC2 = xx*xx + yy*yy;
    double yC = 2*yyyC;
    
    // Iterate with Newton's method on
    // F(phi) = 2*y*(phi*tan(phi) + 1) - 2*phi - (phi^2 + x^2 + y^2)*tan(phi)
    
    boolean converged = false;
    
    // At most 33 steps, with convergence at a step below 1e-5 rad.
    for(int i=0; i<33; i++) { // limit convergence to some reasonable number, especially with bad guess
      double twoPhi = 2*phiRad;
      double phiSq = phiRad*phiRad;
      
      double tanPhi = tan(phiRad);
      double phiTanPhi = phiRad * tanPhi;
      double sec2Phi = 1+tanPhi*tanPhi;
      
      double Fdiff = yC * (phiTanPhi + 1)
          - twoPhi
          - (phiSq + sumXYC2)*tanPhi;
      
      double Fprime = yC * (tanPhi + phiRad*sec2Phi)
          - 2
          - twoPhi*tanPhi
          - (phiSq + sumXYC2)*sec2Phi;
      
      double delta = -Fdiff/Fprime;
      phiRad += delta;
      
      if(Math.abs(delta) < 0.00001) {
        converged = true;
        break;
      } 
    }
    
    if(!converged) {
      return null;
    }
    if(abs(phiRad) > Math.PI/2) {
      return null;
    }
    
    double tanPhi = tan(phiRad);
    // From y = phi + cot(phi)(1 − cos theta). acos keeps theta in [0, pi], matching the folded
    // quadrant.
    double thetaArg = 1 - (yyyC - phiRad)*tanPhi;
    double thetaRad = Math.acos(thetaArg);
    double sinPhi = sin(phiRad); 
    double lamRad = (thetaRad)/sinPhi;
    
    // A lambda beyond pi lies past the outer meridian.
    if(abs(lamRad) > Math.PI) { 
      return null;
    }
    
    return new double[] {lamRad, phiRad};
    
  }
  
}
