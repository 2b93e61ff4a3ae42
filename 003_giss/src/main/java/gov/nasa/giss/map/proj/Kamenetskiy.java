/*
 * Maps between longitude/latitude and pixels with a cylindrical layout: x is longitude scaled by
 * cos 55°, and y is tan(φ/2) scaled by 1 + cos 55°. The forward and inverse transforms share the
 * superclass's output centre and scale. calculateInverseArray repeats the inverse for one quadrant
 * of pixels and passes each result to set4SymmetricPoints.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * <p>
 * Title: JAVAMap
 * </p>
 *
 * <p>
 * Description: Kamenetskiy projection.
 * </p>
 */

public class Kamenetskiy
extends GlobalCylindric {

  /** Kamenetskiy. */
  public static final String PROJECTION_NAME = "Kamenetskiy";

  // Standard parallel for Kamenetskiy projection.
  private final static double COS_PHI_SP
    = Math.cos(Math.toRadians(55.0));

  // Height factor.
  private final static double ONE_PLUS_COS_PHI_SP
    = 1.0 + COS_PHI_SP;

  /**
   * Half-width at λ = π: cos 55° · π ≈ 0.5736 · 3.1416 ≈ 1.802.
   */
  private final static double WIDTH_FACTOR = COS_PHI_SP * Math.PI;
  /**
   * Half-height: at the pole tan(45°) = 1, so y = 1 + cos 55° ≈ 1.574.
   */
  private final static double HEIGHT_FACTOR = ONE_PLUS_COS_PHI_SP;

  public Kamenetskiy(int width, int height) {
    this(width, height, 0, 0);
  }

  public Kamenetskiy(Dimension size, Dimension margin) {
    this(size.width, size.height, margin.width, margin.height);
  }

  public Kamenetskiy(int width, int height,
                            int xmargin, int ymargin) {
    super(PROJECTION_NAME, ProjProperties.CYLINDRIC,
          width, height, xmargin, ymargin,
          WIDTH_FACTOR, HEIGHT_FACTOR);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(final double lon,
                                                final double lat ) {
    if (Math.abs(lat) > 90.0)
      throw new IllegalArgumentException(
        "Latitude must be in range [-90,90]&#176;.");

    double x = COS_PHI_SP * lonToLambdaRad(lon);
    double y = ONE_PLUS_COS_PHI_SP * Math.tan(0.5 * Math.toRadians(lat));

    // Scale & translate
    x = outCenterX_ + (x * rS_);

    // Negate y since Graphics uses a top-left origin.
    y = outCenterY_ - (y * rS_);

    return new Point2D.Double (x, y);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PointLL transformXY2LL (final double xx, final double yy) {
    // Move to 0,0 origin.
    final double x = xx - outCenterX_;
    final double y = outCenterY_ - yy;

    if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
      return null;

    // Inverse of y = (1 + cos 55°) tan(φ/2); 2·atan spans (−π, π), so rows beyond the pole height
    // give |φ| > 90° and are rejected next.
    final double phiRad = 2.0 * Math.atan(y*invRS_ / ONE_PLUS_COS_PHI_SP);

    // In case atan() failed due to y/rS_ ~ PI / (2 * ONE_PLUS_COS_PHI_SP)
    if (Math.abs(phiRad) > Math.PI / 2)
      return null;

    // Longitude depends only on x, so each column has a single λ whatever the row.
    final double lambdaRad = x * invRS_ / COS_PHI_SP;

    if (Math.abs(lambdaRad) > Math.PI)
      return null;

    double phi = Math.toDegrees(phiRad);
    double lambda = Math.toDegrees(lambdaRad);
    return new PointLL(lambdaC_ + lambda, phi);
  }

  /**
   * Calculates arrays that invert pixel coordinates to lat/lon. This method is
   * very generic, except for the transformation from (x,y) to lambda, phi. So,
   * when writing your own class for a different projection, only override this
   * method!
   */
  @Override
  protected void calculateInverseArray() {
    synchronized(this) {
      // Covers the upper-right quadrant only. φ depends only on the row, so it is computed once
      // per row, and both loops stop at the first value past the limit, since φ and λ only grow
      // with iy and ix.
      for (int iy=0; iy<dyMax_; ++iy) {
        // Find latitude for row iy, phi between 90 and 0 degrees.
        // Center pixel.
        double y = iy + 0.5;

         // From transformXY2LL
        final double phiRad
          = 2.0 * Math.atan(y*invRS_ / ONE_PLUS_COS_PHI_SP);

        // In case atan() failed due to y/rS_ ~ PI / (2 * ONE_PLUS_COS_PHI_SP)
        if (phiRad > Math.PI / 2)
          break;

        final double phi = Math.toDegrees(phiRad);

        for (int ix=0; ix<dxMax_; ++ix) {
          // From transformXY2LL
          double x = ix + 0.5;

          final double lambdaRad = x * invRS_ / COS_PHI_SP;

          if (lambdaRad > Math.PI)
            break;

          final double lambda = Math.toDegrees(lambdaRad);
          set4SymmetricPoints(ix, iy, lambda, phi);
        }
      }
    }
  }

}
