/*
 * Implements the same two-disk layout with a different single-disk formula: y = (π/2)·sinφ, and
 * each meridian is a circular arc through both poles. The forward path folds far-side longitudes
 * by 180° and shifts x to the left or right disk. The inverse finds latitude directly with asin
 * and finds longitude by Newton iteration. calculateInverseArray repeats that iteration over one
 * quadrant of pixel centres, starting each column from the previous column's result.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/** 
 * Bacon's Globular projection.
 * 
 * This is the ordinary two-hemisphered version.
 *
 */
public class BaconGlobular2H extends TwoHemisphereGlobularProjection {
  public static final String PROJECTION_NAME = "Bacon Globular (Two-Hemisphere)";
  public static final int PROPERTIES = ProjProperties.GLOBULAR | ProjProperties.TWO_HEMISPHERE | ProjProperties.PSEUDOCYLINDRIC;


  private static final double RADIUS_FACTOR = Math.PI/2;

  public BaconGlobular2H(int width, int height) {
    this(width, height, 0, 0);
  }

  public BaconGlobular2H(Dimension size, Dimension margin) {
    this(size.width, size.height, margin.width, margin.height);
  }

  public BaconGlobular2H(int width, int height, int xmargin, int ymargin) {
    super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
          RADIUS_FACTOR);   
  }
  
  
  
  /**
    * Convert from lat/lon to x and y, not allowing the projection
    *  margins but using the current <code>Projection</code> scaling factor.
    *  This method ignores the rotation angle, and should be implemented by subclasses.
    * 
    * @param lon longitude to project
    * @param lat latitude to project
    * @return <code>Point2D.Double</code> (x,y) or <code>null</code> if
    *           transformation calculation is not possible
    */
  public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
    if (Math.abs(lat) > 90.0) {
      throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
    }

    // Is this to the right side?
    double lambdaRad = lonToLambdaRad(lon);
    // Points more than 90° from the central meridian go to the right disk.
    boolean rightside = Math.abs(lambdaRad) > HALF_PI;
    double altLon = MapUtils.normalizeMP180(lon);
    if (rightside) {
      // A shift of ±180° moves a far-side longitude into the other hemisphere so the single-disk
      // formula applies.
      if (altLon < 0.0) { altLon += 180.0; }
      else { altLon -= 180.0; }
    }

    Point2D.Double altXY = transformAltLL2XYIgnoreMargins(altLon, lat);
    if (altXY == null) { return null; }

    // The disk-relative x is moved onto the left or right disk centre.
    double x = (rightside) ? altXY.x + rightCenterX_
                           : altXY.x + leftCenterX_;
    double y = altXY.y;
    return new Point2D.Double(x, y);
  }

  private Point2D.Double transformAltLL2XYIgnoreMargins(double lon, double lat) {
    if (Math.abs(lat) > 90.0) {
      throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
    }

    double lambdaRad = lonToLambdaRad(lon);
    double absLambdaRad = Math.abs(lambdaRad);
    if (absLambdaRad > HALF_PI) { return null; }
    double phiRad = Math.toRadians(lat);

    double x = 0.0;
    // Latitude sets y alone, so every parallel is a straight horizontal line.
    double y = HALF_PI * Math.sin(phiRad);

    // λ=0 is the central meridian, which stays at x=0; skipping it avoids dividing by zero in f.
    if (absLambdaRad != 0.0) {
      // Rearranged, (x−|λ|+f)²+y²=f², a circle of radius f that crosses the equator at x=|λ|. At
      // λ=π/2, f equals π/2, which gives the disk edge. For example, λ=π/4 and φ=30° give y≈0.785,
      // f≈1.963 and x≈0.621.
      double f = 0.5 * (absLambdaRad + (HALF_PI * HALF_PI)/absLambdaRad);
      x = absLambdaRad - f + Math.sqrt(f*f - y*y);
    }
    // The formula works on |λ|, and the west half mirrors the east.
    if (lambdaRad < 0) { x = -x; }

    x *= rS_;
    y = outCenterY_ - y*rS_;

    return new Point2D.Double(x, y);
  }

  public PointLL transformXY2LL(double xx, double yy) {
    boolean leftside = (xx < outCenterX_);
    double x = (leftside) ? xx - leftCenterX_ : xx - rightCenterX_;
    double y = this.outCenterY_ - yy;

    // Pixels beyond the disk's extent are rejected before any trigonometry.
    if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_)) { return null; }

    double yOverRS = y*invRS_;
    double arg = (2.0 / Math.PI)*yOverRS;
    // Inverts y=(π/2)·sinφ.
    double phiRad = Math.asin(arg);
    if (Double.isNaN(phiRad) || Math.abs(phiRad) > HALF_PI) { return null; }
    double y2OverR2S2 = yOverRS*yOverRS;

    double lambdaRad = 0.0;
    // On the central meridian λ stays 0, because the iteration would divide by zero there.
    if (x != 0.0) {
      double xOverRS = Math.abs(x)*invRS_;
      // The first guess is π/2, the disk edge; only the pole case starts from 3π/4.
      lambdaRad = (Math.abs(phiRad) < HALF_PI) ? (0.5 * Math.PI)
                                               : (0.75 * Math.PI);
      // Newton iteration on func(λ)=λ−f+sqrt(f²−y²)−|x|/rS, with dfunc its derivative. It stops
      // after 33 steps or once a step drops below 1e-5 radians, and keeps whatever value it has
      // reached. A result past π/2, or NaN (at the pole, a single point, for x other than 0), is
      // then rejected as outside the disk.
      for (int iter=0; iter<33; iter++) {
        double lambdaRad2 = lambdaRad * lambdaRad;
        double f = 0.5*(lambdaRad + (HALF_PI*HALF_PI)/lambdaRad);
        double sqrtTerm = Math.sqrt(f*f - y2OverR2S2);
        double dfDLambda = 0.5*(1.0 - (HALF_PI*HALF_PI) / lambdaRad2);
        double func = lambdaRad - f + sqrtTerm - xOverRS;
        double dfunc = 1.0 - dfDLambda + (f*dfDLambda) / sqrtTerm;
        double dlambdaRad = -func / dfunc;
        lambdaRad += dlambdaRad;
        if (Math.abs(dlambdaRad) < 0.00001) { break; }
      }

      // Check the validity of the result.
      if (Double.isNaN(lambdaRad) || lambdaRad > HALF_PI) { return null; }
      // The sign of x restores the west half.
      if (x < 0.0) { lambdaRad = -lambdaRad; }
    }

    // The right disk holds the far hemisphere, so its longitudes are offset by 180°.
    if (!leftside) { lambdaRad += Math.PI; }
    double phi = Math.toDegrees(phiRad);
    double lambda = Math.toDegrees(lambdaRad);
    return new PointLL(lambdaC_ + lambda, phi);
  }

  protected void calculateInverseArray() {
    synchronized(this) {
      // Walks pixel centres (offset 0.5) in the positive quadrant only; setEightPoints receives
      // each result.
      for (int iy = 0; iy < dyMax_; iy++) {
        double y = (double) iy + 0.5;
        double yOverRS = y*invRS_;
        double arg = (2.0 / Math.PI)*yOverRS; 
        double phiRad = Math.asin(arg);
        if (phiRad > HALF_PI) { break; }
        double phiP = Math.toDegrees(phiRad);
        double y2OverR2S2 = yOverRS*yOverRS;

        // Each row starts from a tiny positive λ, because λ=0 would divide by zero in f; the pole
        // row starts just past π/2.
        double lambdaRad = (phiP < 90.0) ? 0.00001
                                         : (HALF_PI + 0.00001);
        for (int ix = 0; ix < dxMax_; ix++) {
          double x = (double) ix + 0.5;
          double xOverRS = x*invRS_;
          // Within a row, the λ found for the previous column is the starting guess, which is
          // close because columns are one pixel apart.
          for (int iter=0; iter<33; iter++) {
            double lambdaRad2 = lambdaRad * lambdaRad;
            double f = 0.5*(lambdaRad + (HALF_PI*HALF_PI)/lambdaRad);
            double sqrtTerm = Math.sqrt(f*f - y2OverR2S2);
            double dfDLambda = 0.5*(1.0 - (HALF_PI*HALF_PI) / lambdaRad2);
            double func = lambdaRad - f + sqrtTerm - xOverRS;
            double dfunc = 1.0 - dfDLambda + (f*dfDLambda) / sqrtTerm;
            double dlambdaRad = -func / dfunc;
            lambdaRad += dlambdaRad;
            if (Math.abs(dlambdaRad) < 0.00001) { break; }
          }
          // Once λ passes π/2, the rest of the row lies outside the disk.
          if (lambdaRad > HALF_PI) { break; }
          double lambdaP = Math.toDegrees(lambdaRad);
          setEightPoints(ix,iy,lambdaP,phiP);
        }
      }
    }
  }

  // Drawing helpers.
  protected void drawParallel(Graphics2D g2d, double lat, String label) {
    for (int i=0; i<2; i++) {
      double lambdaCH = (i == 0) ? lambdaC_ : (lambdaC_ + 180.0);
      // The endpoints sit just inside ±90° of each hemisphere's centre, so each line stays on one
      // disk.
      java.awt.geom.Point2D.Double east = transformLL2XY(lambdaCH + 89.99999,
          lat);
      java.awt.geom.Point2D.Double west = transformLL2XY(lambdaCH + -89.99999,
          lat);
      // If a parallel is missing on the first disk, the method returns and the second disk is
      // skipped too.
      if (east == null && west == null) { return; }
      GraphicUtils.drawLine(g2d, west, east);
    }
  }

  protected void drawMeridian(Graphics2D g2d, double lon, String label) {
    double lambda = lonToLambda(lon);
    // A meridian exactly 90° from the centre is the disk boundary and is not drawn.
    if (Math.abs(lambda) == 90) { return; }
    super.drawMeridian(g2d, lon, label);
  }

}
