/*
 * Maps longitude and latitude to pixels and back for a pseudocylindrical world map. Its y is
 * CY·tan(φ/2), and its x is the longitude times a latitude-dependent factor, 0.74482 −
 * 0.34588·sin²(π/4·tan(φ/2)). Scale comes from the parent's rS_ and invRS_, and finishScaling
 * caches invCyRS_ from them. transformXY2LL inverts one pixel at a time, while
 * calculateInverseArray fills the inverse table row by row from pixel centres.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Times Atlas World projection.
 *
 */
public class TimesAtlas extends GlobalPseudocylindric {
  
  public static final String PROJECTION_NAME = "Times Atlas";
  
  private static final double TWO_PLUS_SQRT2 = 3.414213562373095;
  
  private static final double CY = 1.7071067811865475;
  
  private static final double INV_CY = 0.585786437626905;
  
  private static final double WIDTH_FACTOR = 2.33992104024675;
  
  /**
   * tan(45°) is 1, so this equals CY, the y of a pole where tan(φ/2) is 1.
   */
  private static final double HEIGHT_FACTOR = CY*Math.tan(Math.toRadians(45.));
  
  double invCyRS_ = INV_CY;
  
  public TimesAtlas(int width, int height) {
    this(width, height, 0, 0);
  }
  
  public TimesAtlas(Dimension size, Dimension margin) {
    this(size.width, size.height, margin.width, margin.height);
  }

  public TimesAtlas(int width, int height, int xmargin, int ymargin) {
    super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, width, height, xmargin, ymargin,
        WIDTH_FACTOR, HEIGHT_FACTOR);
    // Field initializers run only after super returns, so scaling is redone here; otherwise
    // invCyRS_ would still hold the unscaled INV_CY.
    finishScaling();
  }
  
  @Override
  protected void finishScaling() {
    invCyRS_ = INV_CY*invRS_;
  }

  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
    if (Math.abs(lat) > 90.)
      throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
      
    double phiRad = Math.toRadians(lat);
    double tanHalfPhi = Math.tan(0.5*phiRad);
    double lambdaRad = lonToLambdaRad(lon);
    double sinTerm = Math.sin(0.25*Math.PI*tanHalfPhi);
    
    // At the equator sinTerm is 0, so x is λ·0.74482; at a pole sinTerm² is 0.5 and the factor
    // shrinks to 0.57188.
    double x = lambdaRad*(0.74482-0.34588*sinTerm*sinTerm);
    double y = CY*tanHalfPhi;
    
    x = outCenterX_+x*rS_;
    // Subtracted because pixel rows grow downward.
    y = outCenterY_-y*rS_;
    return new Point2D.Double(x,y);
  }

  @Override
  public PointLL transformXY2LL(double xx, double yy) {
    double x = xx-outCenterX_;
    double y = outCenterY_-yy;
    
    if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
      return null;
    
    // Inverse of y = CY·tan(φ/2); 2·atan can approach π for large y, so the next test rejects
    // points past the poles.
    double phiRad = 2.*Math.atan(y*invCyRS_);
    if (Math.abs(phiRad) > Math.PI/2.)
      return null;

    double tanHalfPhi = Math.tan(0.5*phiRad);
    double sinTerm = Math.sin(0.25*Math.PI*tanHalfPhi);
    double lambdaRad = x*invRS_/(0.74482-0.34588*sinTerm*sinTerm);
    // A longitude beyond ±180° lies outside the curved edge for this row.
    if (Math.abs(lambdaRad) > Math.PI)
      return null;
      
    double phi = Math.toDegrees(phiRad);
    double lambda = Math.toDegrees(lambdaRad);
    
    return new PointLL(lambdaC_+lambda,phi);
  }
  
  @Override
  protected void calculateInverseArray() {
    synchronized(this) {
      for (int iy = 0; iy < dyMax_; iy++) {
        // Baseline calculation for x calculations on this (and opposite) row.
        double y = iy+0.5;
        double phiRad = 2.*Math.atan(y*invCyRS_);
        if (phiRad > Math.PI/2.)
          break;
        
        double phi = Math.toDegrees(phiRad);
        double tanHalfPhi = Math.tan(0.5*phiRad);
        double sinTerm = Math.sin(0.25*Math.PI*tanHalfPhi);
        double xFactor = invRS_/(0.74482-0.34588*sinTerm*sinTerm);
  
        for (int ix = 0; ix < dxMax_; ix++) {
          double x = ix+0.5;
          double lambdaRad = x*xFactor;
          // φ grows with iy and λ grows with ix, so the first pixel past the pole or past 180°
          // ends its loop.
          if (lambdaRad > Math.PI)
            break;
          
          set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi);
        }
      }
    }
  }
}
