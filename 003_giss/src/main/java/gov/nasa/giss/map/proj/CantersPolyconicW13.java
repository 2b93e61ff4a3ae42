/*
 * Converts longitude/latitude to pixels through the polynomials equation17 (x) and equation18 (y),
 * scaled by the inherited rS_. It recovers longitude/latitude by Newton-Raphson in iterateXY2LL.
 * The inverse and the table fill both work in the positive quadrant, since x is odd in longitude
 * and y is odd in latitude. Starts above 88° are allowed ten times the usual iteration count.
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
public class CantersPolyconicW13 extends ConcavePoleProjection {

  /** Projection name. */
  public static final String PROJECTION_NAME = "Canters Polyconic W13";
  public static final int PROPERTIES = ProjProperties.POLYCONIC;

  // From Frank Canters
  private final static double C2  =  0.8478;
  /**
   * The unprimed constants belong to x and the primed ones to y; iterateXY2LL repeats them as
   * literal multiples, such as -0.3404 = 2*C9.
   */
  private final static double C9  = -0.1702;
  private final static double C18 = -0.0062;
  private final static double C20 =  0.0036;
  private final static double C3P =  0.9964;
  private final static double C8P =  0.0313;
  private final static double C17P=  0.0009;
  private final static double C19P= -0.0100;

  /**
   * Half-width in rS_ units: on the equator x = C2*λ, so C2*π ≈ 2.663.
   */
  private static final double WIDTH_FACTOR  = equation17(Math.PI, 0);
  /**
   * Half-height in rS_ units, taken at the pole on the outer meridian; at about 1.806 it is the
   * largest y for these coefficients.
   */
  private static final double HEIGHT_FACTOR = equation18(Math.PI, .5*Math.PI);

  /** Constructor.<br>
   * Properties: {@value #PROPERTIES}
   * @param outWidth output maximum width in pixels.
   * @param outHeight output maximum height in pixels.  */
  public CantersPolyconicW13(int outWidth, int outHeight) {
    this(outWidth, outHeight, 0, 0);
  }

  /** Constructor.<br>
   * Properties: {@value #PROPERTIES}
   * @param mapSize output maximum width and height in pixels.
   * @param map_gutter width and height in pixels of the margins. */
  public CantersPolyconicW13(Dimension mapSize, Dimension map_gutter) {
    this(mapSize.width, mapSize.height, map_gutter.width, map_gutter.height);
  }

  /** Constructor.<br>
   * Properties: {@value #PROPERTIES}
   * @param outWidth output maximum width in pixels.
   * @param outHeight output maximum height in pixels.
   * @param marginWidth width in pixels of margin around left and right sides of map.
   * @param marginHeight height in pixels of margins around top and bottom of map. */
  public CantersPolyconicW13(int outWidth, int outHeight, int marginWidth, int marginHeight) {
    super(PROJECTION_NAME, PROPERTIES, outWidth, outHeight, marginWidth, marginHeight, WIDTH_FACTOR, HEIGHT_FACTOR);
  }

  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(double lonDeg, double latDeg) {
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
    // Only a bounding-box test; points off the outline fail inside iterateXY2LL.
    if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
      return null;
    }

    final double xOverRS = Math.abs(x);
    final double yOverRS = Math.abs(y);

    // Initial guess: latitude from the central meridian scale, or near the pole.
    phiRad = (yOverRS < C3P*Math.PI/2 * rS_) ? yOverRS*invRS_ / C3P : Math.toRadians(89);
    // Because equation18 is exactly C3P*φ at λ = 0, the latitude guess on the line before is exact
    // on the central meridian, and its limit is the pole's height there. Higher pixels start at
    // 89°, and longitude always starts at 0.8π.
    lambdaRad = Math.PI * 0.8;

    final double[] lambdaPhi = iterateXY2LL(xOverRS, yOverRS, lambdaRad, phiRad);
    if (lambdaPhi == null) {
      return null;
    }
    double latDeg2 = Math.toDegrees(lambdaPhi[1]);
    double lonDeg2 = Math.toDegrees(lambdaPhi[0]);
    if (x < 0) {
      lonDeg2 = -lonDeg2;
    }
    if (y < 0) {
      latDeg2 = -latDeg2;
    }
    // lambdaC_ turns the meridian-relative longitude into absolute degrees; no wrapping is applied
    // here.
    return new PointLL(lambdaC_ + lonDeg2, latDeg2);
  }

  @Override
  protected void calculateInverseArray() {
    synchronized (this) {
      double lambdaRad, phiRad;
      final double yLimit = C3P*Math.PI/2 * rS_;

      for (int iy = 0; iy < dyMax_; iy++) {
        final double y = iy + .5;
        final double yOverRS = y*invRS_;
        // Rows below the pole line start on the central meridian with the exact latitude.
        if (y < yLimit) {
          lambdaRad = 0;
          phiRad = yOverRS / C3P;
        } else {
          // Rows above it start at 89° and 160° longitude; the 89° start also makes iterateXY2LL
          // allow 330 steps.
          phiRad = Math.toRadians(89);
          lambdaRad = Math.toRadians(160);
        }
        for (int ix = 0; ix < dxMax_; ix++) {
          final double x = ix + .5;
          final double[] lambdaPhi = iterateXY2LL(x,y, lambdaRad, phiRad);
          if (lambdaPhi == null) {
            // A failed pixel keeps the previous start longitude; the row stops only once that
            // longitude exceeds π in magnitude.
            if (Math.abs(lambdaRad) > Math.PI) {
              break;
            }
            continue;
          }
          // Warm start: the next pixel outward begins just past this longitude, while latitude
          // stays at the row's guess.
          lambdaRad = lambdaPhi[0] + .00001;
          final double latDeg2 = Math.toDegrees(lambdaPhi[1]);
          final double lonDeg2 = Math.toDegrees(lambdaPhi[0]);
          this.set4SymmetricPoints(ix, iy, lonDeg2, latDeg2);
        }
      }
    }
  }

  /**
   * Newton-Raphson for equation17 = x*invRS_ and equation18 = y*invRS_ from the given start.
   * Returns {λ, φ} in radians, or null on non-convergence or when the root has |φ| > π/2 or |λ| >
   * π.
   */
  private double[] iterateXY2LL(double x, double y, double lambdaRad0, double phiRad0) {
    double lambdaRad, phiRad;
    final double yOverRS = y*invRS_;
    final double xOverRS = x*invRS_;

    lambdaRad = lambdaRad0;
    phiRad = phiRad0;
    final double latEps = .00001; // convergence tolerance in radians

    boolean isConverged = false;
    // Starting points close to the pole need more iterations.
    final double itermax;
    // Any start above 88° gets 330 steps, for example 89° from the polar rows or an 88.5° linear
    // guess.
    if (phiRad0 > Math.toRadians(88)) {
      itermax = 330;
    } else {
      itermax = 33;
    }
    for (int iter = 0; iter < itermax; iter++) {
      final double lambdaeq2, phieq2;
      lambdaeq2  = lambdaRad*lambdaRad;    phieq2     = phiRad*phiRad;

      // Solve for equation 17 and 18 to be zero.
      final double feq17, feq18, dFeq17dphi, dFeq17dlam, dFeq18dphi, dFeq18dlam;
      final double dphi, dlambda;
      feq17      = equation17(lambdaRad, phiRad)    - xOverRS; // should be zero;
      feq18      = equation18(lambdaRad, phiRad)    - yOverRS; // should be zero;

      // ∂x/∂φ = λφ(2*C9 + 2*C18*λ² + 4*C20*φ²); ∂x/∂λ uses 3*C18, hence -0.0186.
      dFeq17dphi = lambdaRad*phiRad*(-0.3404 - 0.0124*lambdaeq2 + 0.0144*phieq2);
      dFeq17dlam = C2 + phieq2*(C9 + -0.0186*lambdaeq2 + C20*phieq2);
      // ∂y/∂φ has 3*C19P = -0.03; ∂y/∂λ = φλ(2*C8P + 4*C17P*λ² + 2*C19P*φ²).
      dFeq18dphi = C3P + lambdaeq2*(C8P + C17P*lambdaeq2 + -0.03*phieq2);
      dFeq18dlam = phiRad*lambdaRad*(0.0626 + 0.0036*lambdaeq2 - 0.02*phieq2);

      // Newton Raphson Coefficients
      dphi = (feq17*dFeq18dlam - feq18*dFeq17dlam) / (dFeq17dphi*dFeq18dlam - dFeq18dphi*dFeq17dlam);
      // Cramer's rule on the 2x2 Jacobian system J*(dφ, dλ) = (f17, f18).
      dlambda = (-feq17*dFeq18dphi + feq18*dFeq17dphi) / (dFeq17dphi*dFeq18dlam - dFeq18dphi*dFeq17dlam);

      phiRad    = phiRad    - dphi;
      lambdaRad = lambdaRad - dlambda;
      // Check for convergence ****************************************************
      if (Math.abs(dphi) < latEps && Math.abs(dlambda) < latEps) {
        isConverged = true;
        break;
      }
    } // iterations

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

    // At the pole x stays nonzero: φ = π/2, λ = π/2 gives about 0.647, so the pole is drawn as a
    // line.
    return lambdaRad*(C2 + phiSq*(C9 + C18*lambdaSq + C20*phiSq));
  }

  /** Formula 18 in Canter's paper: y = <i>&phi;</i>(C3P + C8P<i>&lambda;</i><sup>2</sup> + C17P<i>&lambda;</i><sup>4</sup> + C19P<i>&lambda;</i><sup>2</sup><i>&phi;</i><sup>2</sup>).
   * @param lambdaRad longitude from the central meridian in radians.
   * @param phiRad latitude in radians.
   * @return dimensionless y. */
  private static double equation18(double lambdaRad, double phiRad) {
    final double lambdaSq = lambdaRad*lambdaRad;
    final double phiSq = phiRad*phiRad;

    // There are no pure-latitude terms, so at λ = 0 this is exactly C3P*φ.
    return phiRad*(C3P + lambdaSq*(C8P + C17P*lambdaSq + C19P*phiSq));
  }
}
