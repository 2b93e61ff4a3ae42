/*
 * Maps longitude/latitude to screen pixels with the American Polyconic formulas and maps pixels
 * back, over a user-chosen angular height of the globe, with the center latitude phiCRad_ placed
 * at the output center. transformLL2XYIgnoreMargins applies the forward formulas and scales by rS_
 * about outCenterX_/outCenterY_. transformXY2LL and calculateInverseArray fold a pixel into the
 * positive quadrant, solve for latitude with Newton's method in iterateXY2LL, and restore the
 * signs. prepareScaling turns height_ into size factors, so setHeight stores the height before
 * calling autoscale. drawBorderLines clips the output rectangle to the outer meridians, using
 * findBorderX and findBorderY to find where those meridians cross the rectangle's edges.
 */
package gov.nasa.giss.map.proj;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.tan;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

public class AmericanPolyconic extends BiSymmetricProjection {
  public static final String PROJECTION_NAME = "American Polyconic";
  public static final int PROPERTIES = ProjProperties.OBLIQUE | ProjProperties.POLYCONIC;
  
  private static final double LOBE_LAT = 40.9091798673;
  private static final double WIDTH_FACTOR = Math.PI;
  private static final double HEIGHT_FACTOR = 2.407633359663;
  private static final double DEFAULT_HEIGHT = 45d;
  
  /**
   * Angular height in degrees between the top and bottom center of the map; prepareScaling reads
   * it.
   */
  private double height_ = DEFAULT_HEIGHT;
  
  /**
   * The height shown to the user, limited to 0.002–180 degrees; parameterChanged copies its value
   * into setHeight.
   */
  private ProjDoubleParameter hghtParam_ = 
    new ProjDoubleParameter(
      "Angular distance between top and bottom center of map",
      "Height", "\u00b0", DEFAULT_HEIGHT, 0.002, 180.0, true, true
    );
  
  public AmericanPolyconic(int wdth, int hght) {
    this(wdth, hght, 0, 0);
  }
  
  public AmericanPolyconic(Dimension siz, Dimension marginSiz) {
    this(siz.width, siz.height, marginSiz.width, marginSiz.height);
  }
  
  public AmericanPolyconic(int wdth, int hght, int marginWdth, int marginHght) {
    super(PROJECTION_NAME, PROPERTIES, wdth, hght, marginWdth, marginHght, WIDTH_FACTOR, HEIGHT_FACTOR);
    
    addParameter(hghtParam_);
  }
  
  @Override
  public void parameterChanged(ProjParameterEvent ev) {
    // A null event is handled as a refresh from the height parameter.
    ProjExtraParameter prm = (ev == null)? null : (ProjExtraParameter)ev.getSource();
    
    if(prm == null || prm == hghtParam_) {
      setHeight(hghtParam_.getValue());
    } else {
      // Only hghtParam_ is registered in the constructor, so any other source is rejected.
      throw new IllegalArgumentException("Unknown parameter");
    }
    
  }
  
  //////////////////////////
  // Scaling region basics
  //////////////////////////
  
  /**
   * This sets how much of the globe the projection shows; not the size of the output bitmap.
   * 
   * @param hght angular height of the region in degrees, measured between top and bottom center of the map
   */
  public void setHeight(double hght) {
    // Must be stored before autoscale, because prepareScaling reads height_.
    height_ = hght;
    autoscale();
  }
  
  @Override
  protected void prepareScaling() {
    // Set globe dimensions (unit tied to individual projection not output size so margin is not changed)
    double halfHeightRad = 0.5 * Math.toRadians(height_); // half height in radians
    
    // The left inset is counted for both sides and the top inset for top and bottom, so margins
    // are assumed symmetric.
    Insets insets = getInsets();
    double usableOutWdth = outWidth_ - 2*insets.left;
    double usableOutHght = outHeight_ - 2*insets.top;
    // Width in the same radian units, from the aspect ratio of the usable area, capped at pi.
    // Example: height 45° gives halfHeightRad ≈ 0.3927; a usable area of 800×400 gives 0.785,
    // while 4000×400 would give 3.93 and is capped at pi.
    double halfWidthRad = Math.min(Math.PI, halfHeightRad*usableOutWdth/usableOutHght);
    setSizeFactors(halfWidthRad, halfHeightRad);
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
    
    // The central meridian is handled first because at the origin cotPhi is infinite and sin(0) is
    // zero, which would give NaN. On the equator (next branch) cotPhi is also infinite, and the
    // limit gives x = lambda, y = 0.
    if(lambdaRad == 0) {
      yy = phiRad;
    } else if(lat == 0) {
      xx = lambdaRad;
      yy = 0;
    } else {
      double sinPhi = sin(phiRad);
      double tanPhi = tan(phiRad);
      double cotPhi = 1 / tanPhi;
      
      // Example: lambda 90°, phi 30° gives theta 45°, x = 1.732·0.707 ≈ 1.225 and y = 0.524 +
      // 1.732·0.293 ≈ 1.031.
      double thetaRad = lambdaRad*sinPhi;
      xx = cotPhi*sin(thetaRad);
      yy = phiRad + cotPhi*(1-cos(thetaRad));
    }  
    // Shifts by the center latitude so that phiCRad_ lands on outCenterY_.
    yy -= phiCRad_;
    
    xx = outCenterX_ + xx*rS_;
    // Screen y grows downward, so the map y is subtracted.
    yy = outCenterY_ - yy*rS_;
    return new Point2D.Double(xx, yy);
  }
  
  @Override
  public PointLL transformXY2LL(double xxx, double yyy) {
    double xx = xxx - outCenterX_;
    double yy = outCenterY_ - yyy;
    
    if(abs(xx)>dxMax_ || abs(yy)>dyMax_) {
      return null;
    }
    
    // Undoes the center-latitude shift, still in pixels, so that the equator is at y = 0 for the
    // symmetric solve.
    yy += phiCRad_*rS_;
    // Before the shift the projection is symmetric about the central meridian and the equator, so
    // the solve runs on absolute values and the signs are restored afterward.
    double xA = abs(xx);
    double yA = abs(yy);
    double xC = xA * invRS_;
    double yC = yA * invRS_;
    
    // Special cases
    if(yy == 0) {
      // On the equator x equals lambda, so anything beyond pi is off the map.
      return abs(xC) > Math.PI ? null : new PointLL(lambdaC_+Math.toDegrees(xx < 0 ? -xC : xC), 0);
    }
    if(xx == 0) {
      // On the central meridian y equals phi, so anything beyond pi/2 is off the map.
      return abs(yC) > Math.PI/2 ? null : new PointLL(lambdaC_, Math.toDegrees(yy < 0 ? -yC : yC));
    }
    
    // General case
    double phiRad0 = yA < Math.PI/2*rS_ ?
        yC :
        Math.PI/2 - Math.toRadians(LOBE_LAT*(yC-Math.PI/2)/(HEIGHT_FACTOR-Math.PI/2)); 
    
    // Starting guess for the line above: below y = pi/2 the latitude is taken as y. Above it, the
    // guess falls linearly from 90° at y = pi/2 to 90 − LOBE_LAT ≈ 49.09° at y = HEIGHT_FACTOR.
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
    
    Point2D.Double out = transformLL2XY(lon, lat);
    // Round trip: the result is kept only if it projects back within 5 pixels in both axes. This
    // rejects roots that do not reproduce the pixel, and also points for which transformLL2XY
    // returns null.
    if(out!=null && abs(out.x-xxx)<5 && abs(out.y-yyy)<5) {
      return new PointLL(lon, lat);
    }
    return null;
  }
  
  @Override
  protected void calculateInverseArray() {
    // Holds this object's lock for the whole fill.
    synchronized(this) {
      double yyy = Math.PI/2*rS_; 
      // Every row is solved because the center-latitude shift breaks north–south symmetry. Only
      // non-negative columns are solved, and each result goes to set2SymmetricPoints.
      for(int y=-dyMax_; y<dyMax_; y++) {
        // Samples pixel centers.
        double yAA = y + 0.5;
        double phiRad;
        double yy = yAA + phiCRad_*rS_;
        double yA = abs(yy);
        double yyyC = yA * invRS_;
        
        // Same starting-guess rule as transformXY2LL.
        if(yA < yyy) {
          phiRad = yyyC;
        } else {
          phiRad =  Math.PI/2 - Math.toRadians(LOBE_LAT*(yyyC-Math.PI/2)/(HEIGHT_FACTOR-Math.PI/2));
        }
        for(int x=0; x<dxMax_; x++) {
          double xx = x + 0.5;
          double[] llRad = iterateXY2LL(xx, yA, phiRad);
          if(llRad == null) {
            continue;
          }
          double lamRad = llRad[0];
          // The solved latitude becomes the starting guess for the next column in the row.
          phiRad = llRad[1];
          double phiOut = phiRad;
          if(yy < 0) {
            phiOut = -phiRad;
          }
          set2SymmetricPoints(x, y, Math.toDegrees(lamRad), Math.toDegrees(phiOut));
        }
      }
    }
  }
  
  /**
   * Expects non-negative pixel offsets from the unshifted map origin. Returns {lambda, phi} in
   * radians, or null if the solve fails or the point falls off the map.
   */
  private double[] iterateXY2LL(double xx, double yy, double phiRad) {
    // Converts to units of the projection radius.
    xx *= invRS_;
    yy *= invRS_;
    double yyyC = yy;
    double sumXYC2 = xx*xx + yy*yy;
    // The 2y factor of F.
    double yC = 2*yyyC;
    
    // Iterate with Newton's method on
    // F(phi) = 2*y*(phi*tan(phi) + 1) - 2*phi - (phi^2 + x^2 + y^2)*tan(phi)
    
    boolean converged = false;
    
    // At most 33 Newton steps; a step below 1e-5 rad counts as converged.
    for(int i=0; i<33; i++) { // limit convergence to some reasonable number, especially with bad guess
      double twoPhi = 2*phiRad;
      double phiSq = phiRad*phiRad;
      
      double tanPhi = tan(phiRad);
      double phiTanPhi = phiRad * tanPhi;
      double sec2Phi = 1+tanPhi*tanPhi;
      
      double Fdiff = yC * (phiTanPhi + 1)
          - twoPhi
          - (phiSq + sumXYC2)*tanPhi;
      
      // F′(phi), the derivative of the function in the comment above, with sec² written as 1 +
      // tan².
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
    // A root beyond a pole is not a map point.
    if(abs(phiRad) > Math.PI/2) {
      return null;
    }
    
    double tanPhi = tan(phiRad);
    // Rearranging y = phi + cot(phi)(1 − cos theta) gives cos theta = 1 − (y − phi)·tan(phi). acos
    // returns theta in [0, pi], which matches the folded positive quadrant.
    double thetaArg = 1 - (yyyC - phiRad)*tanPhi;
    double thetaRad = Math.acos(thetaArg);
    double sinPhi = sin(phiRad); 
    // Inverts theta = lambda·sin(phi).
    double lamRad = (thetaRad)/sinPhi;
    
    // Beyond the outer meridian.
    if(abs(lamRad) > Math.PI) { 
      return null;
    }
    
    return new double[] {lamRad, phiRad};
    
  }
  
  ///////////////
  // Border lines
  ///////////////
  
  @Override
  protected void drawBorderLines(Graphics2D g2D) {
    Path2D.Double path = new Path2D.Double();
    // Check to see how much of borders we can see
    Insets ins = getInsets(); 
    // Inner edges of the output rectangle, with the same symmetric-inset assumption as
    // prepareScaling.
    double tt = ins.top;
    double rr = outWidth_ - ins.left;
    double bb = outHeight_ - ins.top;
    double ll = ins.left;

    // npole, spole, nlobe, slobe and equ report whether key points of the outline land on the
    // output. tr and br are true when that corner of the rectangle falls outside the map.
    boolean npole = transformLL2XY(lambdaC_, 90) != null;
    boolean spole = transformLL2XY(lambdaC_, -90) != null;
    boolean nlobe = transformLL2XY(lambdaC_ + 179.99999, LOBE_LAT) != null;
    boolean slobe = transformLL2XY(lambdaC_ + 179.99999, -LOBE_LAT) != null;
    boolean tr = transformXY2LL(rr, tt) == null;
    boolean br = transformXY2LL(rr, bb) == null;
    boolean equ = transformLL2XY(lambdaC_ + 179.99999, 0) != null;
    
    // Top border
    if(nlobe) {
      // Don't draw the rectangle border or top border
    } else if(npole || tr) {
      // The guess of 60° finds the crossing nearer the pole and 20° the crossing nearer the
      // corner. The left side is mirrored as outWidth_ − x.
      double llx =  npole? findBorderX(tt, 60) : Double.NaN;
      double rrx = tr? findBorderX(tt, 20) : Double.NaN;
      
      // Both crossings found: one segment between them on each side, leaving gaps over the pole
      // and at the corners.
      if(!Double.isNaN(llx) && !Double.isNaN(rrx)) {
        path.reset();
        path.moveTo(outWidth_ - rrx, tt);
        path.lineTo(outWidth_ - llx, tt);
        path.moveTo(llx, tt);
        path.lineTo(rrx, tt);
      } else if(Double.isNaN(rrx)) {
        path.reset();
        path.moveTo(ll, tt);
        path.lineTo(outWidth_ - llx, tt);
        path.moveTo(llx, tt);
        path.lineTo(rr, tt);
      } else if(Double.isNaN(llx)) {
        path.reset();
        path.moveTo(outWidth_ - rrx, tt);
        path.lineTo(rrx, tt);
      }
    } else {
      path.reset();
      path.moveTo(ll, tt);
      path.lineTo(rr, tt);
    }
    g2D.draw(path);
    
    // Left & right borders
    if(equ == false) {
      // The side edges are only handled when the equator end of the outer meridian lies outside
      // the output. If a corner is off the map, each side is drawn only between the crossing
      // points.
      if(tr || br) {
        // Guesses of +20° and −20° select the northern and southern crossings. The left edge
        // reuses the right edge's y values.
        double tty = tr? findBorderY(rr, 20) : Double.NaN;
        double bby = br? findBorderY(rr, -20) : Double.NaN;
        
        if(!Double.isNaN(tty) && !Double.isNaN(bby)) {
          path.reset();
          path.moveTo(rr, tty);
          path.lineTo(rr, bby);
          path.moveTo(ll, tty);
          path.lineTo(ll, bby);
        } else if(Double.isNaN(tty)) {
          path.reset();
          path.moveTo(rr, tt);
          path.lineTo(rr, bby);
          path.moveTo(ll, tt);
          path.lineTo(ll, bby);
        } else {
          path.reset();
          path.moveTo(rr, tty);
          path.lineTo(rr, bb);
          path.moveTo(ll, tty);
          path.lineTo(ll, bb);
        }
      } else {
        path.reset();
        path.moveTo(rr, tt);
        path.lineTo(rr, bb);
        path.moveTo(ll, bb);
        path.lineTo(ll, tt);
      }
      g2D.draw(path);
    }
    
    // Bottom border
    if(slobe) {
      // Don't draw the rectangle border or bottom border
    } else if(spole || br) {
      // Mirror of the top-border logic, using negative starting latitudes for the southern
      // crossings.
      double llx =  spole? findBorderX(bb, -60) : Double.NaN;
      double rrx = br? findBorderX(bb, -20) : Double.NaN;
      
      if(!Double.isNaN(llx) && !Double.isNaN(rrx)) {
        path.reset();
        path.moveTo(outWidth_ - rrx, bb);
        path.lineTo(outWidth_ - llx, bb);
        path.moveTo(llx, bb);
        path.lineTo(rrx, bb);
      } else if(Double.isNaN(rrx)) {
        path.reset();
        path.moveTo(ll, bb);
        path.lineTo(outWidth_ - llx, bb);
        path.moveTo(llx, bb);
        path.lineTo(rr, bb);
      } else if(Double.isNaN(llx)) {
        path.reset();
        path.moveTo(outWidth_ - rrx, bb);
        path.lineTo(rrx, bb);
      }
      
      g2D.draw(path);
    } else {
      path.reset();
      path.moveTo(ll, bb);
      path.lineTo(rr, bb);
      
      g2D.draw(path);
    }
    
    // When any part of the outline is visible, the outer meridians are drawn as the map's edge.
    if(npole || spole || tr || br) {
      // Draw caliper line
      Stroke oldstroke = g2D.getStroke();
      g2D.setStroke(ProjectionUtils.getButtRoundStroke(oldstroke));
      // Calls the superclass directly, because this class's drawMeridian skips these longitudes.
      super.drawMeridian(g2D, lambdaC_ + 179.99999, null);
      super.drawMeridian(g2D, lambdaC_ + -179.99999, null);
      g2D.setStroke(oldstroke);
    }
    
  }
  
  @Override
  protected void drawMeridian(Graphics2D g2d, double lon, String label) {
    // Skips meridians within 1e-5° of the outer edge; for example, with lambdaC_ = 0 and lon =
    // 180, lam = 180 and nothing is drawn. drawBorderLines draws that edge instead.
    double lam = abs(MapUtils.normalizeMP180(lon-lambdaC_));
    if(lam > 179.99999) {
      return;
    }
    
    super.drawMeridian(g2d, lon, label);
  }
  
  /**
   * Finds the screen x where the outer meridian (lambda = pi) crosses screen row yyy, starting
   * Newton's method at startPhi degrees. Returns NaN if it does not converge.
   */
  private double findBorderX(double yyy, double startPhi) {
    double yy = outCenterY_ - yyy;
    // Same center-latitude shift as transformXY2LL, then conversion to radius units.
    yy += phiCRad_ * rS_;
    yy *= invRS_;
    double phiRad = Math.toRadians(startPhi);
    
    // Rather than solving for y = f(x), we solve for x = f(y)
    // cot(phi) * [1 - cos(M*sin(phi))] + phi - y_hat = 0
    // F(phi) = cot(phi) * [1 - cos(M*sin(phi))] + phi - y_hat
    // F'(phi) = -csc(phi)^2 * [1 - cos(M*sin(phi))] 
    //           + cot(phi) * sin(M*sin(phi)) * M * cos(phi) + 1
    
    boolean converged = false;
    
    for(int i=0; i<33; i++) { // Limit convergence to some reasonable number, especially with bad guess
      double sinPhi = sin(phiRad);
      double cosPhi = cos(phiRad);
      double tanPhi = tan(phiRad);
      double cotPhi = 1/tanPhi;
      double cscPhi = 1/sinPhi;
      
      // On the outer meridian lambda is pi, so theta is pi·sin(phi).
      double thetaRad = Math.PI*sinPhi;
      double cosTheta = cos(thetaRad);
      double sinTheta = sin(thetaRad);
      double Fdiff = phiRad + cotPhi * (1 - cosTheta) - yy;
      double Fprime = 1 - cscPhi*cscPhi * (1 - cosTheta)
          + cotPhi * sinTheta * Math.PI * cosPhi;
      
      double delta = -Fdiff/Fprime;
      phiRad += delta;
      
      if(Math.abs(delta) < 0.00001) {
        converged = true;
        break;
      } 
    }
    
    // NaN tells drawBorderLines to treat this crossing as absent.
    if(!converged) {
      return Double.NaN;
    }
    
    double sinPhi = sin(phiRad);
    double tanPhi = tan(phiRad);
    double cotPhi = 1/tanPhi;
    double thetaRad = Math.PI*sinPhi;
    
    double xx = cotPhi*sin(thetaRad);
    xx = outCenterX_ + xx*rS_;
    return xx; 
  }
  
  /**
   * Finds the screen y where the outer meridian crosses screen column xxx, starting at startPhi
   * degrees so the sign of the guess selects the hemisphere. Returns NaN if it does not converge.
   */
  private double findBorderY(double xxx, double startPhi) {
    double xx = xxx - outCenterX_;
    xx *= invRS_;
    double phiRad = Math.toRadians(startPhi);
    
    // Rather than solving for y = f(x), we solve for x = f(y)
    // cot(phi) * sin(M*sin(phi)) - x_hat = 0
    // F(phi) = cot(phi) * sin(M*sin(phi)) - x_hat
    // F'(phi) = -csc(phi)^2 * sin(M*sin(phi)) 
    //           + cot(phi) * cos(M*sin(phi)) * M * cos(phi)
    
    boolean converged = false;
    
    for(int i=0; i<33; i++) { // Limit convergence to some reasonable number, especially with bad guess
      double sinPhi = sin(phiRad);
      double cosPhi = cos(phiRad);
      double tanPhi = tan(phiRad);
      double cotPhi = 1/tanPhi;
      double cscPhi = 1/sinPhi;
      
      double thetaRad = Math.PI*sinPhi;
      double cosTheta = cos(thetaRad);
      double sinTheta = sin(thetaRad);
      
      double Fdiff = cotPhi * sinTheta - xx;
      double Fprime = -cscPhi*cscPhi * sinTheta
          + cotPhi * cosTheta * Math.PI * cosPhi;
      
      double delta = -Fdiff/Fprime;
      phiRad += delta;
      
      if(Math.abs(delta) < 0.00001) {
        converged = true;
        break;
      } 
    }
    
    if(!converged) {
      return Double.NaN;
    }
    
    double sinPhi = sin(phiRad);
    double tanPhi = tan(phiRad);
    double cotPhi = 1/tanPhi;
    double thetaRad = Math.PI*sinPhi;
    
    // Applies the same center-latitude shift as the forward transform.
    double yy = phiRad-phiCRad_ + cotPhi * (1-cos(thetaRad));
    yy = outCenterY_ - yy*rS_;
    return yy;
  }
  
}
