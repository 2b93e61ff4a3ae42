/*
 * Converts between longitude/latitude and pixel positions with y = P·tan(φ/2) and x =
 * (Q/P)·λ·cosφ·cos²(φ/2), where P = √π and Q = 2, so meridians meet at the poles. Both directions
 * work on offsets from the inherited center scaled by rS_. calculateInverseArray applies the
 * inverse to each pixel of the positive quadrant and passes every result to set4SymmetricPoints.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Implementation of the Foucaut Stereographic projection in spherical general 
 * case.
 */
public class FoucautStereographic extends GlobalPseudocylindric {

  public final static String PROJECTION_NAME = "Foucaut Stereographic";
  private static final double HALF_PI = 0.5 * Math.PI;
  // P = sqrt(pi), Q = 2
  private static final double CONST_P = 1.772453850905516;
  private static final double CONST_C = 2.0;
  /**
   * INV_P, Q_OVER_P and P_OVER_Q are 1/√π, 2/√π and √π/2.
   */
  private static final double INV_P = 0.5641895835477563;
  private static final double INV_Q = 0.5;
  private static final double Q_OVER_P = INV_P * CONST_C;
  private static final double P_OVER_Q = 0.886226925452758;
  //
  private static final double WIDTH_FACTOR= 3.5449077018110318;
  private static final double HEIGHT_FACTOR = CONST_P * Math.tan(INV_Q * 
                              (Math.PI - HALF_PI)); 

  //----------------------------------------------------------------------------
  public FoucautStereographic(int width, int height) {
    this(width, height, 0, 0);
  }
  //----------------------------------------------------------------------------
  public FoucautStereographic(Dimension size, Dimension margin) {
    this(size.width, size.height, margin.width, margin.height);
  }
  //----------------------------------------------------------------------------
  public FoucautStereographic(int width, int height, int xmargin, int ymargin) {
    super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC,
          width, height, xmargin, ymargin,
          WIDTH_FACTOR, HEIGHT_FACTOR);
  }
  //----------------------------------------------------------------------------
  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
    if (Math.abs(lat) > 90.0)
      throw new IllegalArgumentException(
        "Latitude must be in range [-90,90]&#176;.");
    double phiRad = Math.toRadians(lat);
    double phiOverQ = phiRad * INV_Q;
    double cosPhiOverQ = Math.cos(phiOverQ);
    // At 60°, cos60° = 0.5 and cos²30° = 0.75, so x ≈ 1.1284·λ·0.375 ≈ 0.4231·λ, and y ≈
    // 1.7725·0.5774 ≈ 1.0233.
    double x = Q_OVER_P * lonToLambdaRad(lon) * Math.cos(phiRad) * 
               cosPhiOverQ*cosPhiOverQ;
    double y = CONST_P * Math.tan(phiOverQ);
    x = outCenterX_ + x * rS_;
    y = outCenterY_ - y * rS_;
    return new Point2D.Double(x, y);
  }
  //----------------------------------------------------------------------------
  @Override
  public PointLL transformXY2LL(double xx, double yy) {
    double x = xx - outCenterX_;
    double y = outCenterY_ - yy;
    if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
      return null;
    // phi = 2 * arctan(y / P)
    double phiRad = 2.0 * Math.atan(y*invRS_*INV_P);
    // An atan argument above 1 means a point beyond the pole.
    if (Math.abs(phiRad) > HALF_PI)
      return null;
    // The central longitude is returned here because cosφ would be about 0 in the λ division
    // below.
    if (phiRad == HALF_PI)
      return new PointLL(lambdaC_, 90.0);
    if (phiRad == HALF_PI)
      return new PointLL(lambdaC_, -90.0);
    double lambdaRad;
    double cosPhiOverQ = Math.cos(phiRad*INV_Q);
    // Undoes the forward x scaling; points outside the outline give |λ| > π.
    lambdaRad = x*invRS_*P_OVER_Q / Math.cos(phiRad) / (cosPhiOverQ*cosPhiOverQ); 
    if (Math.abs(lambdaRad) > Math.PI)
      return null;
    double phi = Math.toDegrees(phiRad);
    double lambda = Math.toDegrees(lambdaRad);
    return new PointLL(lambdaC_+lambda, phi);
  }
  //----------------------------------------------------------------------------
  @Override
  protected void calculateInverseArray() {
    synchronized(this) {
      for(int iy=0; iy < dyMax_; iy++) {
        double y = 0.5 + iy;
        double phiRad = 2.0 * Math.atan(y*invRS_*INV_P);
        // Once φ passes 90°, no higher row lies inside the map.
        if (phiRad > HALF_PI)
          break;
        double xFactor;
        // At exactly 90° the factor is 0, which avoids dividing by cos90°, so the whole row maps
        // to λ = 0.
        if (phiRad < HALF_PI) {
          double cosPhiOverQ = Math.cos(phiRad*INV_Q);
          xFactor = invRS_*P_OVER_Q / Math.cos(phiRad) / (cosPhiOverQ*cosPhiOverQ); 
        } else {
          xFactor = 0;
        }
        double phi = Math.toDegrees(phiRad);
        for(int ix=0; ix < dxMax_; ix++) {
          double x = 0.5+ix;
          double lambdaRad = x*xFactor;
          // λ rises with ix, so the first column past π ends the row.
          if (lambdaRad > Math.PI)
            break;
          double lambda = Math.toDegrees(lambdaRad);
          set4SymmetricPoints(ix, iy, lambda, phi);
        }
      }
    }
  }
  //----------------------------------------------------------------------------
}
