/*
 * Converts longitude/latitude to pixels with two bivariate polynomials, equation17 for x and
 * equation18 for y, both in rS_ units, and inverts them with the Newton-Raphson solver
 * iterateXY2LL. transformXY2LL and calculateInverseArray both fold each pixel into the positive
 * quadrant before solving. That works because equation17 is odd in longitude and even in latitude,
 * and equation18 the reverse. The coefficients also reappear as literal multiples in the solver's
 * derivatives.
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
public class CantersPolyconicW12 extends ConcavePoleProjection {
  /** Projection name. */
  public static final String PROJECTION_NAME = "Canters Polyconic W12";
  public static final int PROPERTIES = ProjProperties.POLYCONIC;

  // From Frank Canters
  private final static double C2  =  0.8202;
  /**
   * The unprimed constants shape x and the primed ones shape y; iterateXY2LL repeats them as
   * multiples (-0.259 is 2*C9), so a changed coefficient must be edited in both places.
   */
  private final static double C9  = -0.1295;
  private final static double C18 = -0.0091;
  private final static double C20 =  0.0358;
  private final static double C3P =  1.0101;
  private final static double C8P =  0.0398;
  private final static double C10P= -0.0165;
  private final static double C17P=  0.0001;
  private final static double C19P= -0.0118;
  private final static double C21P= -0.0071;

  /**
   * Half-width in rS_ units: at φ = 0, x is C2*λ, so 0.8202*π ≈ 2.577.
   */
  private static final double WIDTH_FACTOR  = equation17(Math.PI, 0);
  /**
   * Half-height in rS_ units, taken at the pole on the outer meridian, where the polar y is
   * largest for these coefficients; it works out to about 1.636.
   */
  private static final double HEIGHT_FACTOR = equation18(Math.PI, .5*Math.PI);

  /** Constructor.<br>
   * Properties: {@value #PROPERTIES}
   * @param outWidth output maximum width in pixels.
   * @param outHeight output maximum height in pixels.  */
  public CantersPolyconicW12(int outWidth, int outHeight) {
    this(outWidth, outHeight, 0, 0);
  }

  /** Constructor.<br>
   * Properties: {@value #PROPERTIES}
   * @param mapSize output maximum width and height in pixels.
   * @param map_gutter width and height in pixels of the margins. */
  public CantersPolyconicW12(Dimension mapSize, Dimension map_gutter) {
    this(mapSize.width, mapSize.height, map_gutter.width, map_gutter.height);
  }

  /** Constructor.<br>
   * Properties: {@value #PROPERTIES}
   * @param outWidth output maximum width in pixels.
   * @param outHeight output maximum height in pixels.
   * @param marginWidth width in pixels of margin around left and right sides of map.
   * @param marginHeight height in pixels of margins around top and bottom of map. */
  public CantersPolyconicW12(int outWidth, int outHeight, int marginWidth, int marginHeight) {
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
    // Screen rows grow downward, so northward y is subtracted from the center row.
    outy = outCenterY_ -  outy*rS_;

    return new Point2D.Double(outx, outy);
  }

  @Override
  public PointLL transformXY2LL(double inX0, double inY0) {
    double lambdaRad, phiRad;
    // Relative distance from central meridian and 0 latitude.
    final double x = inX0-outCenterX_, y = outCenterY_-inY0;
    // This is only a bounding-box rejection; pixels inside the box but off the map outline fail
    // later in iterateXY2LL.
    if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
      return null;
    }

    final double xOverRS = Math.abs(x);
    final double yOverRS = Math.abs(y);

    // Initial guess: latitude from the central meridian scale, or just below the pole.
    phiRad = (yOverRS < C3P*Math.PI/2 * rS_) ? yOverRS*invRS_ / C3P : Math.PI/2 - .00001;
    // The latitude guess on the line before inverts y ≈ C3P*φ; past C3P*π/2*rS_ pixels that guess
    // would overshoot the pole, so the start is set just below 90°. Longitude starts at 0.75π
    // whatever x is.
    lambdaRad = Math.PI * 0.75;

    final double[] lambdaPhi = iterateXY2LL(xOverRS, yOverRS, lambdaRad, phiRad);
    if (lambdaPhi == null) {
      return null;
    }
    double latDeg2 = Math.toDegrees(lambdaPhi[1]);
    double lonDeg2 = Math.toDegrees(lambdaPhi[0]);
    // Restore the signs dropped by Math.abs, using the map's mirror symmetry about both axes.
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
      // Pixel height where the linear latitude guess reaches π/2 (about 1.587*rS_); the
      // central-meridian pole itself lies near 1.455*rS_.
      final double yLimit = C3P*Math.PI/2 * rS_;

      for (int iy = 0; iy < dyMax_; iy++) {
        final double y = iy + .5;
        final double yOverRS = y*invRS_;
        if (y < yLimit) {
          lambdaRad = 0;
          phiRad = yOverRS / C3P;
        } else {
          lambdaRad = Math.PI/2;
          phiRad = Math.PI/2 - .00001;
        }
        for (int ix = 0; ix < dxMax_; ix++) {
          final double x = ix + .5;
          final double[] lambdaPhi = iterateXY2LL(x,y, lambdaRad, phiRad);
          // Unsolved pixels are skipped and the start longitude is kept; the row ends early only
          // once that longitude exceeds π.
          if (lambdaPhi == null) {
            if (lambdaRad > Math.PI) {
              break;
            }
            continue;
          }
          // Warm start: the next pixel outward begins just past this longitude, while latitude
          // keeps the row's initial guess.
          lambdaRad = lambdaPhi[0] + .00001;
          final double latDeg2 = Math.toDegrees(lambdaPhi[1]);
          final double lonDeg2 = Math.toDegrees(lambdaPhi[0]);
          this.set4SymmetricPoints(ix, iy, lonDeg2, latDeg2);
        }
      }
    }
  }

  /**
   * Solves equation17 = x*invRS_ and equation18 = y*invRS_ by Newton-Raphson from the given start.
   * Returns {λ, φ} in radians, or null if both corrections do not fall below 1e-5 within 33 steps,
   * or if the root lies beyond |φ| = π/2 or |λ| = π.
   */
  private double [] iterateXY2LL(double x, double y, double lambdaRad0, double phiRad) {
    double lambdaRad = lambdaRad0;
    final double yOverRS = y*invRS_;
    final double xOverRS = x*invRS_;

    final double latEps = .00001; // convergence tolerance in radians

    double dphi, dlambda;
    boolean isConverged = false;
    for (int iter = 0; iter < 33; iter++) {
      final double lambdaeq2  = lambdaRad*lambdaRad;
      final double phieq2     = phiRad*phiRad;
      final double phieq4     = phieq2*phieq2;
      // Solve for equation 17 and 18 to be zero.
      final double feq17      = equation17(lambdaRad, phiRad)    - xOverRS;
      final double feq18      = equation18(lambdaRad, phiRad)    - yOverRS;
      // The partials are written out by hand: ∂x/∂φ = λφ(2*C9 + 2*C18*λ² + 4*C20*φ²), and ∂x/∂λ
      // uses 3*C18.
      final double dFeq17dphi = lambdaRad*phiRad*(-0.259 - 0.0182*lambdaeq2 +  0.1432*phieq2);
      final double dFeq17dlam = C2 + phieq2*(C9 + -0.0273*lambdaeq2 + C20*phieq2);
      // ∂y/∂φ carries 3*C10P, 5*C21P and 3*C19P; ∂y/∂λ uses 2*C8P, 4*C17P and 2*C19P.
      final double dFeq18dphi = 1.0101 + -0.0495*phieq2 + -0.035500000000000004*phieq4
          + lambdaeq2*(C8P + C17P*lambdaeq2 + -0.0354*phieq2);
      final double dFeq18dlam = phiRad*lambdaRad*(0.0796 + 0.0004*lambdaeq2 - 0.0236*phieq2);

      // Newton Raphson Coefficients
      dphi     = (feq17*dFeq18dlam - feq18*dFeq17dlam) / (dFeq17dphi*dFeq18dlam - dFeq18dphi*dFeq17dlam);
      // Cramer's rule for J*(dφ, dλ) = (f17, f18); both steps share the Jacobian determinant.
      dlambda  = (feq18*dFeq17dphi - feq17*dFeq18dphi) / (dFeq17dphi*dFeq18dlam - dFeq18dphi*dFeq17dlam);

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

    // Example: λ = π/2, φ = π/4 gives 1.5708*(0.8202 + 0.6169*(-0.1295 - 0.0225 + 0.0221)) ≈
    // 1.163.
    return lambdaRad*(C2 + phiSq*(C9 + C18*lambdaSq + C20*phiSq));
  }

  /** Formula 18 in Canter's paper: y = <i>&phi;</i>(C3P + C10P<i>&phi;</i><sup>2</sup> + C21P<i>&phi;</i><sup>4</sup>
   *                                              + C8P<i>&lambda;</i><sup>2</sup> + C17P<i>&lambda;</i><sup>4</sup>
   *                                              + C19P<i>&lambda;</i><sup>2</sup><i>&phi;</i><sup>2</sup>).
   * @param lambdaRad longitude from the central meridian in radians.
   * @param phiRad latitude in radians.
   * @return dimensionless y. */
  private static double equation18(double lambdaRad, double phiRad) {
    final double lambdaSq = lambdaRad*lambdaRad;
    final double phiSq = phiRad*phiRad;
    final double phiPow4 = phiSq*phiSq;

    // At the pole on the central meridian this gives π/2*(1.0101 - 0.0407 - 0.0432) ≈ 1.455.
    return phiRad*(C3P + C10P*phiSq + C21P*phiPow4
        +lambdaSq*(C8P + C17P*lambdaSq + C19P*phiSq));
  }
}
