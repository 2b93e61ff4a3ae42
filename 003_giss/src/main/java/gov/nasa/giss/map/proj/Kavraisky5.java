/*
 * Converts between longitude/latitude and pixels for a pseudocylindrical layout in which y =
 * P·sin(φ/C) and each parallel's half-length scales with cos φ / cos(φ/C). The forward transform,
 * the inverse and the inverse table share the same constants and the superclass's scale and
 * centre. The table fills one quadrant and passes each point to set4SymmetricPoints.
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
 * Description: Kavraisky Vth projection
 * </p>
 */
public class Kavraisky5
extends GlobalPseudocylindric {

  /** Kavraisky V. */
  public static final String PROJECTION_NAME = "Kavraisky V";

  /**
   * C ≈ 0.6109 / 0.4510 ≈ 1.3544, so φ/C stays below π/2 over the whole latitude range.
   */
  private static final double CONST_C = Math.toRadians(35.0) / Math.acos(0.9);
  private static final double Q_OVER_P = 0.9;
  private static final double P_OVER_Q = 1.0 / Q_OVER_P;

  // Derived constants.
  private static final double CONST_P = P_OVER_Q * CONST_C;

  private static final double WIDTH_FACTOR = 2.827433388230814;

  /**
   * Height at the pole: P ≈ 1.505 and sin(1.1597) ≈ 0.9168, giving about 1.380.
   */
  private static final double HEIGHT_FACTOR = CONST_P * Math.sin((Math.PI / 2) / CONST_C);


  public Kavraisky5(final int width, final int height) {
    this(width, height, 0, 0);
  }
  public Kavraisky5(final Dimension size, final Dimension margin) {
    this(size.width, size.height, margin.width, margin.height);
  }
  public Kavraisky5(final int width, final int height,
                     final int xmargin, final int ymargin) {
    super(PROJECTION_NAME,
          ProjProperties.PSEUDOCYLINDRIC,
          width, height, xmargin, ymargin,
          WIDTH_FACTOR, HEIGHT_FACTOR);

      }

  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(final double lon,
                                                final double lat ) {
    if (Math.abs(lat) > 90.0)
      throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");

    double phiRad = Math.toRadians(lat);

    final double phiOverQ = phiRad / CONST_C;

    // At the pole cos φ = 0, so the pole maps to a single point; at the equator x = 0.9·λ.
    double x = Q_OVER_P * lonToLambdaRad(lon) * Math.cos(phiRad) / Math.cos(phiOverQ);
    double y = CONST_P * Math.sin(phiOverQ);


    // Scale & translate
    x = outCenterX_ + (x * rS_);
    y = outCenterY_ - (y * rS_);

    return new Point2D.Double(x, y);
  }

  @Override
  public PointLL transformXY2LL(final double xx, final double yy) {
    final double x = xx - outCenterX_;
    final double y = outCenterY_ - yy;

    // Point visible?
    if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
      return null; // TODO: Annotated exception?

    final double invPRS = invRS_ / CONST_P;

    // Inverse of y = P sin(φ/C).
    final double phiRad = CONST_C * Math.asin(y*invPRS);
    if (Math.abs(phiRad) > Math.PI / 2)
      return null; // TODO: Annotated exception?

    final double phi = Math.toDegrees(phiRad);

    final double pOverQRS = P_OVER_Q * invRS_;

    // Undoes x = (q/p)·λ·cos φ / cos(φ/C) for the latitude just found.
    final double lambdaRad = x * pOverQRS * Math.cos(phiRad / CONST_C) / Math.cos(phiRad);

    if (Math.abs(lambdaRad) > Math.PI)
      return null; // TODO: Annotated exception?

    final double lambda = Math.toDegrees(lambdaRad);

    return new PointLL(lambdaC_ + lambda, phi);
  }

  /**
   * Calculates arrays that invert pixel coordinates to lat/lon. This method is
   * generic, except for the transformations from (x,y) to lambda, phi. So,
   * when writing your own pseudocylindrical equal-area projection, only
   * override this method!
   */
  @Override
  protected void calculateInverseArray() {
    synchronized(this) {
      // Both factors depend only on the scale, so they are taken out of the loops.
      final double invPRS = invRS_ / CONST_P;

      final double pOverQRS = P_OVER_Q * invRS_;

      for (int iy=0; iy<dyMax_; ++iy) {
        // Find latitude for row iy, phi between 90 and 0 degrees.
        // Center pixel.
        final double y = iy + 0.5;

        // From transformXY2LL
        final double phiRad = CONST_C * Math.asin(y*invPRS);

        // Odd phi? Shouldn't break but 'continue'...
        if (phiRad > Math.PI / 2)
          break;

        // Within a row λ is x times a row constant, computed once below.
        final double phi = Math.toDegrees(phiRad);

        // From transformXY2LL
        final double xFactor = pOverQRS * Math.cos(phiRad / CONST_C) / Math.cos(phiRad);

        // Columns run outward from the centre; λ grows with x, so the first column past π ends the
        // row.
        for (int ix=0; ix<dxMax_; ++ix) {
          // From transformXY2LL
          final double x = ix + 0.5;

          final double lambdaRad = x * xFactor;

          // Odd lambda? Shouldn't break but 'continue'...
          if (lambdaRad > Math.PI)
            break;

          final double lambda = Math.toDegrees(lambdaRad);
          set4SymmetricPoints(ix, iy, lambda, phi);
        }
      }
    }
  }

}
