/*
 * Converts between longitude/latitude and pixels for a pseudocylindrical layout with y equal to φ
 * in radians and x = CSUBX·λ·√(1 − φ²·THREE_OVER_PI2). The inverse reads φ straight from y and
 * gets λ by dividing out the same square root. calculateInverseArray repeats this for one quadrant
 * and passes each point to set4SymmetricPoints.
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
 * Description: Kavraisky VIIth projection
 * </p>
 */
public class Kavraisky7
extends GlobalPseudocylindric {

  /** Kavraisky VII. */
  public static final String PROJECTION_NAME = "Kavraisky VII";

  private static final double CSUBX = 0.8660254037844386;
  /**
   * Reciprocal of CSUBX, so the inverse multiplies instead of dividing.
   */
  private static final double INV_CSUBX = 1.1547005383792517;

  private static final double THREE_OVER_PI2 = 0.3039635509270133;

  private static final double WIDTH_FACTOR = 2.7206990463513265;
  /**
   * y is φ itself, so the pole sits at π/2.
   */
  private static final double HEIGHT_FACTOR = Math.PI / 2;


  public Kavraisky7(final int width, final int height) {
    this(width, height, 0, 0);
  }
  public Kavraisky7(final Dimension size, final Dimension margin) {
    this(size.width, size.height, margin.width, margin.height);
  }
  public Kavraisky7(final int width, final int height,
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

    double arad = Math.toRadians(lat);

    // At the pole the root is √(1 − 2.4674·0.30396) ≈ √0.25 = 0.5, so for the same λ the pole line
    // is half as long as the equator.
    double x = CSUBX * lonToLambdaRad(lon) * Math.sqrt(1.0 - arad * arad * THREE_OVER_PI2);
    double y = arad;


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

    // Latitude in radians is y over the scale; no trigonometry is needed.
    double phiRad = y * invRS_;

    if (Math.abs(phiRad) > Math.PI / 2)
      return null; // TODO: Annotated exception?

    // For |φ| ≤ π/2 the root is at least 0.5, so the division is well defined once the check above
    // passes.
    double lambdaRad = x * INV_CSUBX * invRS_ / Math.sqrt(1.0 - phiRad * phiRad * THREE_OVER_PI2);

    if (Math.abs(lambdaRad) > Math.PI)
      return null; // TODO: Annotated exception?

    double phi = Math.toDegrees(phiRad);
    double lambda = Math.toDegrees(lambdaRad);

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
      for (int iy=0; iy<dyMax_; ++iy) {
        // Find latitude for row iy, phi between 90 and 0 degrees.
        // Center pixel.
        final double y = iy + 0.5;

        // From transformXY2LL
        final double phiRad = y * invRS_;

        // Odd phi? Shouldn't break but 'continue'...
        if (phiRad > Math.PI / 2)
          break;

        // The x-to-λ factor depends only on the row and is computed once per row below.
        final double phi = Math.toDegrees(phiRad);

        // From transformXY2LL
        final double xFactor = INV_CSUBX * invRS_ / Math.sqrt(1.0 - phiRad * phiRad * THREE_OVER_PI2);

        // λ grows with x, so the first column past π ends the row.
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
