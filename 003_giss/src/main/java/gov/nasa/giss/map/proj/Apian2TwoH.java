/*
 * Maps longitude and latitude onto two circular hemisphere disks placed side by side, and maps
 * them back. The disks are centred at leftCenterX_ and rightCenterX_ and share outCenterY_. In the
 * forward direction, a longitude on the far side is folded by 180° into the near hemisphere,
 * projected with a single-disk formula, and then shifted to the matching disk. The inverse chooses
 * the disk by which side of outCenterX_ the point falls on. calculateInverseArray fills one
 * quadrant of pixel centres through setEightPoints.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Apian II projection in two-sided form.
 * 
 */
public class Apian2TwoH extends TwoHemisphereGlobularProjection {
  public static final String PROJECTION_NAME = "Apian II (Two-Hemisphere)";
  public static final int PROPERTIES = ProjProperties.GLOBULAR | ProjProperties.TWO_HEMISPHERE | ProjProperties.PSEUDOCYLINDRIC;
  /**
   * Passed to the superclass as the radius factor; in transformAltLL2XYIgnoreMargins the edge
   * meridian of each disk is a circle of radius π/2 in unscaled units.
   */
  private static final double RADIUS_FACTOR = Math.PI / 2;

  public Apian2TwoH(int width, int height) {
    this(width, height, 0, 0);
  }

  public Apian2TwoH(Dimension size, Dimension margin) {
    this(size.width, size.height, margin.width, margin.height);
  }
  
  public Apian2TwoH(int width, int height, int xmargin, int ymargin) {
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
    // A shift of ±180° moves a far-side longitude into the opposite hemisphere so the single-disk
    // formula can handle it; for example, a normalised 120° becomes -60°.
    if (rightside) {
      if (altLon < 0.0) { altLon += 180.0; }
      else { altLon -= 180.0; }
    }

    Point2D.Double altXY = transformAltLL2XYIgnoreMargins(altLon, lat);
    if (altXY == null) { return null; }

    double x = (rightside) ? altXY.x + rightCenterX_
                           : altXY.x + leftCenterX_;
    double y = altXY.y;
    return new Point2D.Double(x, y);
  }

  private Point2D.Double transformAltLL2XYIgnoreMargins(double lon, double lat) {
    double lambdaRad = lonToLambdaRad(lon);
    // Rejects longitudes that still lie outside the disk after folding.
    if (Math.abs(lambdaRad) > HALF_PI) { return null; }
    double phiRad = Math.toRadians(lat);
    // Since 4·HALF_PI² equals π², x = λ·sqrt(π²−4φ²)/π. On the equator x equals λ, and at λ=π/2
    // the points trace a circle of radius π/2. For example, φ=45° and λ=π/2 give
    // sqrt(π²−π²/4)≈2.721 and x≈1.360.
    double x = (1.0 / Math.PI) * lambdaRad
                           * Math.sqrt(4 * HALF_PI * HALF_PI - 4.0 * phiRad * phiRad);
    double y = phiRad;

    x *= rS_;
    // Screen y grows downward, so northern latitudes get smaller y.
    y = outCenterY_ - y*rS_;

    return new Point2D.Double(x, y);
  }

  public PointLL transformXY2LL(double xx, double yy) {
    boolean leftside = (xx < outCenterX_);
    // Makes the coordinates relative to the chosen disk centre, with y flipped so it points north.
    double x = (leftside) ? xx - leftCenterX_ : xx - rightCenterX_;
    double y = outCenterY_ - yy;

    if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_)) { return null; }

    double phiRad = y*invRS_;
    if (Math.abs(phiRad) > HALF_PI) { return null; }
    // Inverts the forward x formula for this row's latitude. On the central meridian λ is 0, also
    // at the pole, where the formula would give 0/0.
    double lambdaRad = (x == 0.0) ? 0.0 : x * Math.PI * invRS_ /
        Math.sqrt(4.0*HALF_PI*HALF_PI - 4.0 * phiRad*phiRad);

    if (Math.abs(lambdaRad) > HALF_PI) { return null; }
    // The right disk holds the far hemisphere, so its longitudes are offset by 180°.
    if (!leftside) { lambdaRad += Math.PI; } 

    double phi = Math.toDegrees(phiRad);
    double lambda = Math.toDegrees(lambdaRad);
    return new PointLL(lambdaC_ + lambda, phi); 
  }

  protected void calculateInverseArray() {
    synchronized(this) {
      // Walks pixel centres (offset 0.5) in the positive quadrant only. Each row and column stops
      // once latitude or longitude passes 90°, because later pixels lie further outside the disk.
      for (int iy = 0; iy < dyMax_; iy++) {
        double y = (double) iy + 0.5;
        double phiRad = y * invRS_;
        if (phiRad > HALF_PI) { break; }
        double phiP = Math.toDegrees(phiRad);
        double xFactor = Math.PI * invRS_ / Math.sqrt(4.0 * HALF_PI*HALF_PI - 4.0 * phiRad*phiRad);

        for (int ix = 0; ix < dxMax_; ix++) {
          double x = (double) ix + 0.5;
          double lambdaRad = x * xFactor;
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
      // The endpoints sit just inside ±90° of each hemisphere's centre, so both land on the same
      // disk. One straight line suffices because y depends only on latitude.
      java.awt.geom.Point2D.Double east = transformLL2XY(lambdaCH + 89.99999,
          lat);
      java.awt.geom.Point2D.Double west = transformLL2XY(lambdaCH + -89.99999,
          lat);
      // If a parallel is missing on the first disk, the method returns and the second disk is
      // skipped as well.
      if (east == null && west == null) { return; }
      GraphicUtils.drawLine(g2d, west, east);
    }
  }

  protected void drawMeridian(Graphics2D g2d, double lon, String label) {
    double lambda = lonToLambda(lon);
    // A meridian exactly 90° from the centre lies on the disk boundary and is not drawn.
    if (Math.abs(lambda) == 90) { return; }
    super.drawMeridian(g2d, lon, label);
  }

}
