/*
 * Projects a world map that blends an equal-area cylinder with a sinusoidal map by the weight
 * ceaWgt_. Here y = |φ|^sinW·sin|φ|^ceaW, and x is λ times a latitude factor built from the same
 * weights. The weight arrives through ceaParam_, and parameterChanged passes it to setCEAWeight,
 * which updates both weights and rescales. prepareScaling sets the height factor to match the
 * pole. transformXY2LL and calculateInverseArray recover latitude from y with a Newton solve, then
 * find longitude by dividing x by the row's factor. At weight 1 the grid and border are drawn as
 * straight lines.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * The parameterized Tobler G1 projection, weighting between CEA and sinusoidal forms.
 *
 */
public class ToblerG1 extends GlobalPseudocylindric {
  
  public static final String PROJECTION_NAME = "Tobler G1";

  private static final double WIDTH_FACTOR = Math.PI;
  
  /**
   * Height factor for the default weight 0.5: (π/2)^0.5 = √(π/2) ≈ 1.2533, the same value
   * prepareScaling computes.
   */
  private static final double HEIGHT_FACTOR = Math.sqrt(Math.PI/2.);
  
  private ProjDoubleParameter ceaParam_;
  
  private double ceaWgt_ = 0.5;
  
  /**
   * Always kept equal to 1 − ceaWgt_ by setCEAWeight.
   */
  private double sinWgt_ = 1.-ceaWgt_;
  
  public ToblerG1(int width, int height) {
    this(width, height, 0, 0);
  }
  
  
  public ToblerG1(Dimension size, Dimension margin) {
    this(size.width, size.height, margin.width, margin.height);
  }
  
  public ToblerG1(int width, int height, int xmargin, int ymargin) {
    super(PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, width, height, xmargin, ymargin,
        WIDTH_FACTOR, HEIGHT_FACTOR);
    ceaParam_ = new ProjDoubleParameter("Weighting of CEA projection",
        "CEA Wgt", "(0\u2264\u03b1\u22641)", 0.5, 0., 1., true, true);
    addParameter(ceaParam_);
  }
  
  /**
   * Processes changes to the CEA weight parameter.
   */
  @Override
  public void parameterChanged(ProjParameterEvent e) {
    ProjExtraParameter p = e == null ? null : (ProjExtraParameter) e.getSource();
    if (p != null && p != ceaParam_)
      throw new IllegalArgumentException("Unknown parameter");
    // A null event is accepted and simply re-reads the parameter value.
    setCEAWeight(ceaParam_.getValue());
  }
  
  public void setCEAWeight(double ceaWgt) {
    ceaWgt_ = ceaWgt;
    sinWgt_ = 1.-ceaWgt_;
    autoscale();
  }
  
  @Override
  protected void prepareScaling() {
    double yfactor = 1.;
    
    if (ceaWgt_ == 1.)
      yfactor = 1.; // Start boundary condition - complete CEA
    else if (ceaWgt_ == 0.)
      yfactor = Math.PI/2.;  // End boundary - sinusoidal curves
    else
      yfactor = Math.pow(Math.PI/2., sinWgt_);
    
    setSizeFactors(WIDTH_FACTOR, yfactor);
  }
  
  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
    if (Math.abs(lat) > 90.)
      throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
    
    double x;
    double y;
    double lambdaRad = lonToLambdaRad(lon);
    
    // At the equator sin φ and the denominator are both 0, so x falls back to λ directly.
    if (Math.abs(lat) < 1e-10) {
      x = lambdaRad;
      y = 0.;
    }
    else {
      double phiRad = Math.toRadians(lat);
      double absPhiRad = Math.abs(phiRad);
      double sinPhi = Math.sin(absPhiRad);
      double cosPhi = Math.cos(absPhiRad);
      y = Math.pow(absPhiRad, sinWgt_)*
          Math.pow(sinPhi, ceaWgt_);
      // Weight 1 gives x = λ·cosφ·φ/(φ·cosφ) = λ, a rectangle; weight 0 gives x = λ·cosφ·sinφ/sinφ
      // = λ·cosφ, the sinusoidal outline.
      x = lambdaRad*cosPhi*Math.pow(absPhiRad, ceaWgt_)*
          Math.pow(sinPhi, sinWgt_)/
          (sinWgt_*sinPhi+ceaWgt_*absPhiRad*cosPhi);
    }
    // Works on |φ| so the fractional powers never see a negative base, then restores the sign
    // here.
    if (lat < 0.)
      y = -y;
    
    x = outCenterX_+x*rS_;
    y = outCenterY_-y*rS_;
    return new Point2D.Double(x,y);
  }
  
  @Override
  public PointLL transformXY2LL(double xx, double yy) {
    double x = xx-outCenterX_;
    double y = outCenterY_-yy;
    double absY = Math.abs(y);
    
    if (Math.abs(x) > dxMax_ || absY > dyMax_)
      return null;
    
    if (absY > ymRS_)
      return null;
    
    // Centerline special condition
    if (absY < 1e-5) {
      double phi = 0.;
      double lambda = Math.toDegrees(x*invRS_);
      return new PointLL(lambdaC_+lambda, phi);
    }
    
    // Solves for the latitude with Newton's method.
    double absPhiRad = iterateAbsYToPhiRad(absY); 
    
    double sinPhi = Math.sin(absPhiRad);
    double cosPhi = Math.cos(absPhiRad);
    
    double phiTerm = cosPhi*Math.pow(absPhiRad, ceaWgt_)*
          Math.pow(sinPhi, sinWgt_)/
          (sinWgt_*sinPhi+ceaWgt_*absPhiRad*cosPhi);
    
    // Same latitude factor as the forward x formula, evaluated at the solved latitude.
    double lambdaRad = x*invRS_/phiTerm;
    
    if (Math.abs(lambdaRad) > Math.PI)
      return null;
    
    // Sign is taken from y because the solver only handles |y|.
    double phiRad = (y > 0.) ? absPhiRad : -absPhiRad;
    double phi = Math.toDegrees(phiRad);
    double lambda = Math.toDegrees(lambdaRad);
    
    return new PointLL(lambdaC_+lambda,phi);
  }
  
  @Override
  protected void calculateInverseArray() {
    synchronized(this) {
      
      double phi;
      double phiRad = 0.;
      double sinPhi;
      double cosPhi;
      double phiTerm;
      double yOverRS;
      double lambdaRad;
      
      for (int iy = 0; iy < dyMax_; iy++) {
        // Baseline calculation for x calculations on this (and opposite) row.
        
        yOverRS = iy+0.5;
        if (yOverRS > ymRS_)
          break;
        
        phiRad = iterateAbsYToPhiRad(yOverRS); 
        if (phiRad > Math.PI/2.)
          break;
        
        phi = Math.toDegrees(phiRad);
        
        sinPhi = Math.sin(phiRad);
        cosPhi = Math.cos(phiRad);
        
        // Computed once per row since the x factor depends only on latitude; each column then
        // needs one division.
        phiTerm = cosPhi*Math.pow(phiRad, ceaWgt_)*
              Math.pow(sinPhi, sinWgt_)/
              (sinWgt_*sinPhi+ceaWgt_*phiRad*cosPhi);
        
        for (int ix = 0; ix < dxMax_; ix++) {
          double x = ix+0.5;
          lambdaRad = x*invRS_/phiTerm;
          // λ grows with ix, so the first column past 180° ends the row.
          if (lambdaRad > Math.PI)
            break;
    
          double lam2 = Math.toDegrees(lambdaRad);
          set4SymmetricPoints(ix, iy, lam2, phi);
        }
      }
    }
  }
  
  /**
   * Solves phi^sinW * sin(phi)^ceaW = absY/RS for phi (radians) using Newton's method.
   * @param absY absolute vertical distance from the center line
   * @return phiRad
   */
  private double iterateAbsYToPhiRad(double absY) {
    // We need to find the parallel given a y distance.  This is calculated iteratively
    // using phi(n+1) = phi(n) - f(phi(n))/f'(phi(n)), where
    // f(phi) = phi^sinW * sin(phi)^ceaW - y, and
    // f'(phi) = sinW * phi^(sinW-1) * sin(phi)^ceaW + phi^sinW * ceaW * sin(phi)^(ceaW-1).

    double yOverRS = absY*invRS_;

    // Returns the equator directly, since at φ = 0 the derivative term φ^(sinW−1) is infinite for
    // any CEA weight above 0.
    if (yOverRS < 1e-10)
      return 0.;

    // Initial guess, scaled linearly from the vertical extent.
    double phiRad = (Math.PI/2.)*yOverRS/ymRS_;
    // Clamps the start just below π/2 so the first step begins inside the valid latitude range.
    if (phiRad > Math.PI/2.)
      phiRad = 1.4707963267948965;
    
    final double convergenceValue = 1e-5;
    final double convergenceMaxIterations = 33;
    
    for (int i = 0; i < convergenceMaxIterations; i++) {
      // Constants for this step.
      double sinPhi = Math.sin(phiRad);
      double left = Math.pow(phiRad, sinWgt_);
      double right = Math.pow(sinPhi, ceaWgt_);
      double dleft = sinWgt_*Math.pow(phiRad, sinWgt_-1.);
      double dright = ceaWgt_*Math.pow(sinPhi, ceaWgt_-1.);
      
      double func = left*right-yOverRS;
      double dfunc = dleft*right + left*dright;
      
      // Newton step; the loop ends once a step is under 1e-5 rad or after 33 steps, and the last
      // estimate is returned either way.
      double dphiRad = -func/dfunc;
      phiRad += dphiRad;
      
      if (Math.abs(dphiRad) < convergenceValue)
        break;
    }
    
    return phiRad;
    
  }
  
  /**
   * Draws border lines.  When the CEA weight is 1, the border is a rectangle.
   */
  @Override
  protected void drawBorderLines(Graphics2D g2d) {
    // Below weight 1 the parent draws the curved outline; at 1 the border is the rectangle ±dxMax_
    // by ±dyMax_ around the centre.
    if (ceaWgt_ < 1.)
      super.drawBorderLines(g2d);
    else
      ProjectionUtils.drawRectBorder(g2d, outCenterX_-dxMax_, outCenterY_-dyMax_, 2.*dxMax_, 2.*dyMax_);
  }
  
  /**
   * Draws latitude lines; straight lines when the CEA weight is 1.
   */
  @Override
  protected void drawParallel(Graphics2D g2d, double lat, String label) {
    if (ceaWgt_ < 1.)
      super.drawParallel(g2d, lat, label);
    else {
      // Endpoints sit just inside ±180° from the centre meridian.
      double llon = lambdaC_+-179.99999;
      double rlon = lambdaC_+179.99999;
      Point2D.Double dot1 = transformLL2XY(llon, lat);
      Point2D.Double dot2 = transformLL2XY(rlon, lat);
      if (dot1 == null || dot2 == null)
        return;
  
      GraphicUtils.drawLine(g2d, dot1, dot2);
    }
  }
  
  /**
   * Draws meridians; vertical lines when the CEA weight is 1.
   */
  @Override
  protected void drawMeridian(Graphics2D g2d, double lon, String label) {
    if (ceaWgt_ < 1.)
      super.drawMeridian(g2d, lon, label);
    else {
      double dlon = MapUtils.normalize360(lon-lambdaC_);
      // Skips the meridian 180° from the centre, whose x is the map edge at λ = ±π.
      if (Math.abs(dlon-180.) < 0.00001)
        return;
  
      // With weight 1, x does not depend on latitude, so the equator point fixes the whole
      // vertical line.
      Point2D.Double dot = transformLL2XY(lon, 0.);
      if (dot == null)
        return;
      
      float top = (float) (outCenterY_-dyMax_);
      float bottom = (float) (outCenterY_+dyMax_);
      
      GraphicUtils.drawLine(g2d, dot.x, top, dot.x, bottom);
    }
  }
}
