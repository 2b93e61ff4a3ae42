/*
 * Maps longitude and latitude for a pseudocylindrical layout that follows Mercator y up to
 * JOIN_LAT. Above that latitude it switches to another y formula and narrows x, and it can split
 * the map into gores given by an interruption setting. The constructor sets the latitude limit and
 * the default interruption, then computes joinYRS_, the scaled y of the join. transformXY2LL and
 * calculateInverseArray compare against joinYRS_ to pick a branch: below it the inverse is closed
 * form, and above it latitude comes from Newton iteration and longitude from getLongitudeForX. A
 * NaN longitude is treated as no point.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/** 
 * Baker Dinomic projection.
 */

public class BakerDinomic extends InterruptedPseudocylindric {
  
  public static final String PROJECTION_NAME = "Baker Dinomic";
  public static final int PROPERTIES = ProjProperties.INTERRUPTED | ProjProperties.PSEUDOCYLINDRIC | ProjProperties.FUSION;
  private static final double JOIN_LAT =  45.0;
  private static final double WIDTH_FACTOR = Math.PI;
  private static final double HEIGHT_FACTOR = 2.221441469079183;
  
  /**
   * Set only in finishScaling; the inverse methods compare it with a scaled |y| to choose a
   * branch.
   */
  private double joinYRS_;
  
  
  public BakerDinomic(int width, int height) { this(width, height, 0, 0); }

  public BakerDinomic(Dimension size, Dimension margin) {
    this(size.width, size.height, margin.width, margin.height);
  }

  public BakerDinomic(int width, int height, int xmargin, int ymargin) {
    super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
          WIDTH_FACTOR, HEIGHT_FACTOR);
    // Latitudes above this limit use the upper y formula and the narrowing x factor.
    cylindricLatLimit_ = JOIN_LAT;
    ProjListParameter interrupt = (ProjListParameter) getParameter(0);
    interrupt.setDefault(Interruption.CONTINENTS_BAKER.toString());
    interrupt.setValue(Interruption.CONTINENTS_BAKER.toString());
    this.parameterChanged(null);
    // joinYRS_ depends on rS_, so it is computed after the superclass constructor and the
    // parameter update.
    finishScaling();
  }
  

  protected final void finishScaling() {
    double yy = Math.log(Math.tan(1.1780972450961724));
    joinYRS_ = yy*rS_;
  }
  
  public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
    double absLat = Math.abs(lat);
    if (absLat > 90.0) {
      throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
    }
    double phiRad = Math.toRadians(lat);
    double absPhiRad = Math.abs(phiRad);
    // There's no y-interruption.
    double y = 0;
    // Latitudes this small are mapped straight to y=0.
    if (absPhiRad < 0.00001) {
      y = 0;
    } else if (absPhiRad <= FOURTH_PI) {
      // Mercator y for |φ|≤45°; for example, φ=30° gives ln tan 60° ≈ 0.549.
      y = Math.log(Math.tan(0.5*absPhiRad + FOURTH_PI));
    } else {
      // At φ=45°, ln(1/tan 22.5°) equals ln tan 67.5° and the linear term is zero, so the two
      // branches meet at the join.
      y = Math.log(1 / Math.tan(0.5*absPhiRad)) +
           TWO_SQRT_TWO*(absPhiRad - FOURTH_PI);
    }
    // Both branches work on |φ|, and the south mirrors the north.
    if (phiRad < 0.0) { y = -y; }
      
    double x;
    
    if (isShowingInterrupted()) {
      // gore[1] is used as the centre longitude. A longitude above gore[2] is shifted by −360° so
      // that dlon stays measured from that centre.
      double[] gore = getGore(lon, lat);
      double clon = gore[1]; 
      double dlon = (MapUtils.normalizeMP180(lon) - clon);
      if (MapUtils.normalizeMP180(lon) > gore[2]) { dlon -= 360.0; }
      double dx = Math.toRadians(dlon);
      if (absLat > JOIN_LAT) {
        // Above the join, offsets from the gore centre shrink by cosφ·(TWO_SQRT_TWO − 1/sinφ).
        dx *= Math.cos(absPhiRad)*(TWO_SQRT_TWO - 1/Math.sin(absPhiRad));
      }
      double cx = lonToLambdaRad(clon);
      x = cx + dx;
    } else {
      // Without interruption, x is λ in radians, narrowed by the same factor above the join.
      x = lonToLambdaRad(lon);
      if (absLat > JOIN_LAT) {
        x *= Math.cos(absPhiRad)*(TWO_SQRT_TWO - 1/Math.sin(absPhiRad));
      }
    }
    
    // Implement outside scaling parameters.
    x = outCenterX_ + x*rS_;
    y = outCenterY_ - y*rS_;
    
    return new Point2D.Double(x, y);
  }

  public PointLL transformXY2LL(double xx, double yy) {
    // Makes x and y relative to the map centre, with y pointing north.
    double x = xx - outCenterX_;
    double y = outCenterY_ - yy;
    if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_)) { return null; }
  
    double absY = Math.abs(y);
    double xOverRS = x*invRS_;
    double yOverRS = absY*invRS_;
    
    double lambdaRad = 0;
    double phiRad = 0;
    
    // Below the join, φ comes from inverse Mercator and λ is x/rS, both in closed form; ±π is the
    // side edge.
    if (absY <= joinYRS_) {
      // There's no y-interruption.
      phiRad = 2.0*Math.atan(Math.exp(yOverRS)) - HALF_PI;
      lambdaRad = xOverRS;
      if (Math.abs(lambdaRad) > Math.PI) { return null; }
      if (y < 0) { phiRad = -phiRad; } ;

      // Convert back to degrees and adjust to output coordinates.
      double lambda = Math.toDegrees(lambdaRad);
      double phi = Math.toDegrees(phiRad);
      return new PointLL(lambdaC_+lambda, phi);      
    }
    
    // Solve for the latitude by Newton iteration.
    phiRad = FOURTH_PI;
    for (int iter=0; iter<33; iter++) {
      double cosHalfPhi = Math.cos(0.5*phiRad);
      double tanHalfPhi = Math.tan(0.5*phiRad);
      double dphiRad = -(TWO_SQRT_TWO*(phiRad - FOURTH_PI) -
                     Math.log(tanHalfPhi) - yOverRS)
                    /(TWO_SQRT_TWO - 0.5*cosHalfPhi*cosHalfPhi/tanHalfPhi);
      phiRad += dphiRad;
      if (Math.abs(dphiRad) < 0.00001) { break; }
    }
    if (phiRad > HALF_PI) { return null; }
    
    // Undoes the forward narrowing factor for this latitude.
    double xFactor = invRS_ / 
        (Math.cos(phiRad)*(TWO_SQRT_TWO - 1/Math.sin(phiRad)));
    
    // Longitude is recovered through the gore layout; a NaN result means no point is returned.
    double lon = getLongitudeForX(x, xFactor, invRS_, (y>0));
  
    if (Double.isNaN(lon)) { return null; }
    
    if (y < 0) { phiRad = -phiRad; }
    double phi = Math.toDegrees(phiRad);
    return new PointLL(lon, phi);
  }
      
  protected void calculateInverseArray() {
    synchronized(this) {
      // There's no y-interruption for smaller latitudes.
      double phiRad = 0.0;
      // Fills rows outward from the equator and writes each result to row iy and, with −φ, to row
      // −iy. Columns span the full width because gores need not be symmetric in x.
      for (int iy = 0; iy < dyMax_; iy++) {
        double y = iy + 0.5;
        double yOverRS = y*invRS_;
  
        if (y <= joinYRS_) {
          phiRad = 2.0*Math.atan(Math.exp(yOverRS)) - HALF_PI;
          if (y < 0) { phiRad = -phiRad; }
          double phi = Math.toDegrees(phiRad);
  
          // There's no x-interruption.
          for (int ix = -dxMax_; ix < dxMax_; ix++) {
            double x = ix + 0.5;
            double lambdaRad = x*invRS_;
  
            if (lambdaRad > Math.PI) { break; }
            double lambda = Math.toDegrees(lambdaRad);
            setPoint(ix, iy, lambdaC_+lambda, phi);
            setPoint(ix, -iy-1, lambdaC_+lambda, -phi);
          }
        } else {
          // phiRad carries over from the previous row as the Newton start, nudged slightly upward.
          // The first row above the join therefore starts from the last Mercator latitude.
          phiRad += 0.00001;
          for (int iter=0; iter<33; iter++) {
            double cosHalfPhi = Math.cos(0.5*phiRad);
            double tanHalfPhi = Math.tan(0.5*phiRad);
            double dphiRad = -(TWO_SQRT_TWO*(phiRad - FOURTH_PI) -
                           Math.log(tanHalfPhi) - yOverRS)
                          /(TWO_SQRT_TWO - 0.5*cosHalfPhi*cosHalfPhi/tanHalfPhi);
            phiRad += dphiRad;
            if (Math.abs(dphiRad) < 0.00001) { break; }
          }
          if (phiRad > HALF_PI) {
            // This is the last one; no need to calculate for next.
            break;
          }
          double phi = Math.toDegrees(phiRad);
          double xFactor = invRS_ /
              (Math.cos(phiRad)*(TWO_SQRT_TWO - 1/Math.sin(phiRad)));
          for (int ix = -dxMax_; ix < dxMax_; ix++) {
            double x = ix + 0.5;
            // The north row and its southern mirror call with opposite flags. Cells that return
            // NaN are not written.
            double lambda = getLongitudeForX(x, xFactor, invRS_, (phiRad>0));
            if (!Double.isNaN(lambda)) { setPoint(ix, iy, lambda, phi); }
            lambda = getLongitudeForX(x, xFactor, invRS_, (phiRad<0));
            if (!Double.isNaN(lambda)) { setPoint(ix, -iy-1, lambda, -phi); }
          }
        }
      }
    }
  }
    
}
