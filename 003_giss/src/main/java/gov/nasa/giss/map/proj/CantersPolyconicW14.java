/*
 * Maps longitude/latitude to pixels by evaluating equation17 for x and equation18 for y and
 * scaling by the inherited rS_. Pixels map back through a Newton-Raphson solve in iterateXY2LL.
 * transformXY2LL solves single pixels from a fixed seed, while calculateInverseArray sweeps the
 * positive quadrant with warm starts. Both rely on x being odd in longitude and y being odd in
 * latitude.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/** An interrupted minimum-error polynomial projection after Canters.
 * It is based on Equation 17 and 18.<br>
 * Some inverse polynomals are not analytical, but instead the inverse coordinates are determined iteratively
 * from the forward cartesian coordinates.
 */
public class CantersPolyconicW14 extends ConcavePoleProjection {
  /** Projection name. */
  public static final String PROJECTION_NAME = "Canters Polyconic W14";
  public static final int PROPERTIES = ProjProperties.POLYCONIC;

  // From Frank Canters
  private final static double C2  =  0.9305;
  /**
   * Unprimed constants shape x and primed ones shape y; C2 equals C3P, so the scale near the
   * origin is the same along both axes. The solver's literals are multiples of these, for example
   * -0.3936 = 2*C9.
   */
  private final static double C9  = -0.1968;
  private final static double C18 = -0.0067;
  private final static double C20 =  0.0076;
  private final static double C3P =  0.9305;
  private final static double C8P =  0.0394;
  private final static double C17P=  0.0005;
  private final static double C19P= -0.0115;

  /**
   * Half-width C2*π ≈ 2.923 in rS_ units.
   */
  private static final double WIDTH_FACTOR  = equation17(Math.PI, 0);
  /**
   * Half-height at the pole on the outer meridian, about 1.709 in rS_ units.
   */
  private static final double HEIGHT_FACTOR = equation18(Math.PI, .5*Math.PI);

  /** Constructor.<br>
   * Properties: {@value #PROPERTIES}
   * @param outWidth output maximum width in pixels.
   * @param outHeight output maximum height in pixels.  */
  public CantersPolyconicW14(int outWidth, int outHeight) {
    this(outWidth, outHeight, 0, 0);
  }

  /** Constructor.<br>
   * Properties: {@value #PROPERTIES}
   * @param mapSize output maximum width and height in pixels.
   * @param map_gutter width and height in pixels of the margins. */
  public CantersPolyconicW14(Dimension mapSize, Dimension map_gutter) {
    this(mapSize.width, mapSize.height, map_gutter.width, map_gutter.height);
  }

  /** Constructor.<br>
   * Properties: {@value #PROPERTIES}
   * @param outWidth output maximum width in pixels.
   * @param outHeight output maximum height in pixels.
   * @param marginWidth width in pixels of margin around left and right sides of map.
   * @param marginHeight height in pixels of margins around top and bottom of map. */
  public CantersPolyconicW14(int outWidth, int outHeight, int marginWidth, int marginHeight) {
    super(PROJECTION_NAME, PROPERTIES, outWidth, outHeight, marginWidth, marginHeight, WIDTH_FACTOR, HEIGHT_FACTOR);
  }

  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(double lonDeg, double latDeg) {
    // Only latitude is validated; longitude is passed on unchecked.
    if (Math.abs(latDeg) > 90) {
      throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
    }
    final double latRad, lonRad;
    double outx, outy;

    lonRad = lonToLambdaRad(lonDeg); // relative to the center meridian.
    latRad = Math.toRadians(latDeg);

    outx = equation17(lonRad, latRad);
    outy = equation18(lonRad, latRad);

    outx = outCenterX_ + outx*rS_;
    outy = outCenterY_ -  outy*rS_;

    return new Point2D.Double(outx, outy);
  }

  @Override
  public PointLL transformXY2LL(double inX0, double inY0) {
    double lambdaRad, phiRad;
    // Relative distance from central meridian and 0 latitude.
    final double x = (inX0-outCenterX_), y = (outCenterY_-inY0);
    // Bounding-box test only; off-outline points fail in the solver.
    if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
      return null;
    }

    final double xOverRS = Math.abs(x);
    final double yOverRS = Math.abs(y);

    // Initial guess: latitude from the central meridian scale, or just below the pole.
    phiRad = (yOverRS < C3P*Math.PI/2 * rS_) ? yOverRS*invRS_ / C3P : Math.PI/2 - .00001;
    // At λ = 0, y is exactly C3P*φ, so the guess on the line before is exact on the central
    // meridian up to the pole height C3P*π/2*rS_. Higher pixels start 0.00001 rad below 90°, and
    // longitude starts at 0.75π.
    lambdaRad = Math.PI * 0.75;

    final double[] lambdaPhi = iterateXY2LL(xOverRS, yOverRS, lambdaRad, phiRad);
    if (lambdaPhi == null) {
      return null;
    }
    double latDeg2 = Math.toDegrees(lambdaPhi[1]);
    double lonDeg2 = Math.toDegrees(lambdaPhi[0]);
    // Mirror symmetry restores the signs dropped by Math.abs.
    if (x < 0) {
      lonDeg2 = -lonDeg2;
    }
    if (y < 0) {
      latDeg2 = -latDeg2;
    }
    return new PointLL(lambdaC_ + lonDeg2, latDeg2);
  }

  @Override
  protected void calculateInverseArray() {
    synchronized (this) {
      double lambdaRad, phiRad;
      // Pole height on the central meridian, about 1.462*rS_.
      final double yLimit = C3P*Math.PI/2 * rS_;

      for (int iy = 0; iy < dyMax_; iy++) {
        final double y = iy + .5;
        final double yOverRS = y*invRS_;
        if (y < yLimit) {
          lambdaRad = 0;
          phiRad = yOverRS / C3P;
        } else {
          // Rows above it seed near the pole at λ = π/2.
          phiRad = Math.PI/2 - .00001;
          lambdaRad = Math.PI/2;
        }
        for (int ix = 0; ix < dxMax_; ix++) {
          final double x = ix + .5;
          final double[] lambdaPhi = iterateXY2LL(x,y, lambdaRad, phiRad);
          if (lambdaPhi == null) {
            // Unsolved pixels are skipped; the row ends once the carried start longitude exceeds
            // π.
            if (Math.abs(lambdaRad) > Math.PI) {
              break;
            }
            continue;
          }
          // The next pixel outward starts just past this longitude; latitude keeps the row's seed.
          lambdaRad = lambdaPhi[0] + .00001;
          final double latDeg2 = Math.toDegrees(lambdaPhi[1]);
          final double lonDeg2 = Math.toDegrees(lambdaPhi[0]);
          this.set4SymmetricPoints(ix, iy, lonDeg2, latDeg2);
        }
      }
    }
  }

  /**
   * Newton-Raphson for equation17 = x*invRS_ and equation18 = y*invRS_. Returns {λ, φ} in radians,
   * or null if both steps are not under 1e-5 rad within 33 iterations or if the root leaves |φ| ≤
   * π/2, |λ| ≤ π.
   */
  private double [] iterateXY2LL(double x, double y, double lambdaRad0, double phiRad0) {
    double lambdaRad, phiRad;
    final double yOverRS = y*invRS_;
    final double xOverRS = x*invRS_;

    lambdaRad = lambdaRad0;
    phiRad = phiRad0;
    final double latEps = .00001; // convergence tolerance in radians

    boolean isConverged = false;
    for (int iter = 0; iter < 33; iter++) {
      final double lambdaeq2, phieq2;
      phieq2     = phiRad*phiRad;      lambdaeq2  = lambdaRad*lambdaRad;

      // Solve for equation 17 and 18 to be zero.
      final double feq17, feq18, dFeq17dphi, dFeq17dlam, dFeq18dphi, dFeq18dlam;
      final double dphi, dlambda;
      feq17      = equation17(lambdaRad, phiRad)    - xOverRS; // should be zero;
      feq18      = equation18(lambdaRad, phiRad)    - yOverRS; // should be zero;

      // ∂x/∂φ = λφ(2*C9 + 2*C18*λ² + 4*C20*φ²); ∂x/∂λ uses 3*C18 = -0.0201.
      dFeq17dphi = lambdaRad*phiRad*(-0.3936 - 0.0134*lambdaeq2 + 0.0304*phieq2);
      dFeq17dlam = C2 + phieq2*(C9 + -0.0201*lambdaeq2 + C20*phieq2);
      // ∂y/∂φ has 3*C19P = -0.0345; ∂y/∂λ uses 2*C8P, 4*C17P and 2*C19P.
      dFeq18dphi = C3P + lambdaeq2*(C8P + C17P*lambdaeq2 + -0.0345*phieq2);
      dFeq18dlam = phiRad*lambdaRad*(0.0788 + 0.0020*lambdaeq2 - 0.0230*phieq2);

      // Newton Raphson Coefficients
      dphi     = (feq17*dFeq18dlam - feq18*dFeq17dlam) / (dFeq17dphi*dFeq18dlam - dFeq18dphi*dFeq17dlam);
      // Cramer's rule on J*(dφ, dλ) = (f17, f18).
      dlambda  = (feq18*dFeq17dphi - feq17*dFeq18dphi) / (dFeq17dphi*dFeq18dlam - dFeq18dphi*dFeq17dlam);

      // Steps are applied before the test, so a converged result includes the last step.
      phiRad    -= dphi;
      lambdaRad -= dlambda;
      // Check for convergence ****************************************************
      if (Math.abs(dphi) < latEps && Math.abs(dlambda) < latEps) {
        isConverged = true;
        break;
      }
    }  // iterations

    if (!isConverged) {
      return null;
    }
    if (Math.abs(phiRad) > Math.PI/2) {
      return null;
    }
    if (Math.abs(lambdaRad) > Math.PI) {
      return null;
    }
    return new double [] {lambdaRad, phiRad};
  }

  /** Formula 17 in Canter's paper: x = <i>&lambda;</i>(C2 + C9<i>&phi;</i><sup>2</sup> + C18<i>&lambda;</i><sup>2</sup><i>&phi;</i><sup>2</sup> + C20<i>&phi;</i><sup>4</sup>).
   * @param lambdaRad longitude from the central meridian in radians.
   * @param phiRad latitude in radians.
   * @return dimensionless x. */
  private static double equation17(double lambdaRad, double phiRad) {
    final double lambdaSq = lambdaRad*lambdaRad;
    final double phiSq = phiRad*phiRad;

    // At the pole the outer meridian still has x ≈ 1.031, so the pole is a line roughly 35% of the
    // equator's length.
    return lambdaRad*(C2 + phiSq*(C9 + C18*lambdaSq + C20*phiSq));
  }

  /** Formula 18 in Canter's paper: y = <i>&phi;</i>(C3P + C8P<i>&lambda;</i><sup>2</sup> + C17P<i>&lambda;</i><sup>4</sup> + C19P<i>&lambda;</i><sup>2</sup><i>&phi;</i><sup>2</sup>).
   * @param lambdaRad longitude from the central meridian in radians.
   * @param phiRad latitude in radians.
   * @return dimensionless y. */
  private static double equation18(double lambdaRad, double phiRad) {
    final double lambdaSq = lambdaRad*lambdaRad;
    final double phiSq = phiRad*phiRad;

    // There are no pure-latitude terms, so y = C3P*φ at λ = 0.
    return phiRad*(C3P + lambdaSq*(C8P + C17P*lambdaSq + C19P*phiSq));
  }
}
