/*
 * Maps longitude and latitude to pixels and back for the Hill Eucyclic projection, and draws its
 * outline. setKRatio turns K into derived constants that the transforms, the inverse table and the
 * border drawing all read, then calls autoscale; setNorthOrientation only flips the sign of
 * latitude and y and rescales. The forward transform solves for an angle θ by Newton iteration and
 * places the point in polar form around (0, rho0_), with the spread angle scaled by longitude; the
 * inverse undoes this in closed form. finishScaling derives the centre and radius of the bend arcs
 * that drawBorderLines uses.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

/**
 * <p>
 * Title: JAVAMap
 * </p>
 *
 * <p>
 * Description: Hill Eucyclic projection.
 * </p>
 */

public class HillEucyclic
extends BiSymmetricProjection {

  /** Hill Eucyclic. */
  public static final String PROJECTION_NAME = "Hill Eucyclic";

  /**
   * Passed to the superclass constructor together with the name and size factors.
   */
  public static final int PROPERTIES = ProjProperties.PSEUDOCONIC;

  /**
   * Horizontal size factor; prepareScaling passes it again unchanged, while the vertical factor is
   * recomputed from K.
   */
  private final static double WIDTH_FACTOR = 4 * Math.PI / Math.sqrt(22.43597501544853);
  private final static double HEIGHT_FACTOR = Math.PI / 2;

  /**
   * Used as the parameter's initial value and again when parameterChanged gets a null event or
   * source.
   */
  private final static double DEFAULT_K = 1.0;

  /** Snyder's K ratio. */
  private ProjDoubleParameter ratioParam_;
  /**
   * parameterChanged copies this parameter's state into northOrientation_.
   */
  private ProjBooleanParameter northParam_;

  /**
   * The derived fields below are written only by setKRatio and hold Java's default zero until it
   * runs; the transforms read them without recomputing.
   */
  private double k_;
  private double onePlusK_;
  private double sqrOnePlusK_;
  private double twoOnePlusK_;
  /**
   * asin(1/(1+K)): π/6 ≈ 0.5236 for K = 1, π/2 for K = 0.
   */
  private double beta_;
  private double k2Beta_;
  private double a_;
  /**
   * 1/a², used by the inverse to turn ρ² back into cos θ.
   */
  private double invA2_;
  /**
   * a_ in pixels, set in finishScaling; the radius of both bend arcs.
   */
  private double aRS_;

  /**
   * Vertical position of the polar centre: the forward map uses y = rho0_ − ρ cos ω.
   */
  private double rho0_;
  /**
   * Total that the right-hand side of the θ equation scales by (1 − sin φ)/2.
   */
  private double piPlusFourBetaOnePlusK_;

  /**
   * When false, latitude and y are negated in every transform, so the map is flipped vertically.
   */
  private boolean northOrientation_ = true;

  /** Center point between the bend points. */
  private Point2D.Double c2_;

  /**
   * One shared arc, reset and drawn twice per border draw; each set must be followed by its draw
   * before the next set.
   */
  private final Arc2D.Double arc_ = new Arc2D.Double(Arc2D.OPEN);

  public HillEucyclic(int width, int height) {
    this(width, height, 0, 0);
  }

  public HillEucyclic(Dimension size, Dimension margin) {
    this(size.width, size.height, margin.width, margin.height);
  }

  /**
   * Registers the K and orientation parameters; none of the K-derived fields is computed here.
   */
  public HillEucyclic(int width, int height,
                      int xmargin, int ymargin) {
    super(PROJECTION_NAME, PROPERTIES,
          width, height, xmargin, ymargin,
          WIDTH_FACTOR, HEIGHT_FACTOR);

    ratioParam_ = new ProjDoubleParameter(
            "Snyder's radial ratio K", "K ratio", "(K\u22650)", DEFAULT_K, 0.0, Double.POSITIVE_INFINITY, true, true);
    northParam_ = new ProjBooleanParameter(
            "Show oriented to display all of northern hemisphere", "North orientation", true);

    addParameter(ratioParam_);
    addParameter(northParam_);
  }

  /**
   * Sets the K ratio.
   *
   * @param e ProjParameterEvent
   */
  @Override
  public void parameterChanged(ProjParameterEvent e) {
    // Superclass handling runs first; a null event or source then resets K and orientation to
    // their defaults, each setter rescaling in turn.
    super.parameterChanged(e);

    if (e == null || e.getSource() == null) {
      setKRatio(DEFAULT_K);
      setNorthOrientation(true);
    }
    else if (e.getSource() == ratioParam_)
      setKRatio(ratioParam_.getValue());
    else if (e.getSource() == northParam_)
      setNorthOrientation(northParam_.isSelected());
  }

  /**
   * Precomputes every K-dependent term. For K = 1: β = asin(0.5) ≈ 0.5236, a = 2√(π/(π +
   * 4·0.5236·2)) ≈ 1.3093, rho0_ = 0.5·1.3093·(2 + √3) ≈ 2.4431. For −1 < K < 0 the asin argument
   * exceeds 1, which the parameter's lower bound of 0 keeps out.
   */
  public void setKRatio(final double k) {
    k_ = k;
    onePlusK_ = 1.0+k_;
    sqrOnePlusK_ = onePlusK_ * onePlusK_;
    twoOnePlusK_ = 2.0*onePlusK_;
    beta_ = Math.asin(1/onePlusK_);
    k2Beta_ = k_ * k_ * beta_;
    a_ = 2.0 * Math.sqrt(Math.PI / (Math.PI + 4*beta_*onePlusK_));
    invA2_ = 1.0 / (a_*a_);
    rho0_ = 0.5 * a_ * (onePlusK_ + Math.sqrt(k_ * (2.0 + k_ )));

    piPlusFourBetaOnePlusK_ = Math.PI + 4.0 * beta_ * onePlusK_;

    // autoscale runs last so the scaling hooks see the new a_ and rho0_.
    autoscale();
  }

  public void setNorthOrientation(final boolean b) {
    northOrientation_ = b;
    // Rescales so finishScaling recomputes the bend centre, whose y depends on the orientation.
    autoscale();
  }

  @Override
  protected void prepareScaling() {
    // ρ at the south pole (θ = π); on the central meridian ω = 0, so the pole lies at y = rho0_ −
    // ρ. For K = 1: |2.4431 − 3·1.3093| ≈ 1.485.
    double rho = a_ * (k_ + 2.0);

    setSizeFactors(WIDTH_FACTOR,
                   Math.abs(Math.abs(rho0_) - rho));
  }

  @Override
  protected final void finishScaling() {
    // Needs rS_ and the output centre already set, since the transform calls below use them.
    aRS_ = a_ * rS_;

    // The bend points are the poles placed just inside +180° from the centre, so they pass the
    // forward transform's |λ| ≤ π test; c2_ is their midpoint on the eastern edge.
    Point2D.Double nBend = transformLL2XYIgnoreMargins(lambdaC_+ (180-1e-5), 90);
    Point2D.Double sBend = transformLL2XYIgnoreMargins(lambdaC_+ (180-1e-5), -90);

    c2_ = new Point2D.Double(0.5 * (nBend.x+sBend.x), 0.5 * (nBend.y+sBend.y));
  }

  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(final double lon,
                                                    final double lat ) {
    if (Math.abs(lat) > 90.)
      throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");

    double lambdaRad = lonToLambdaRad(lon);

    // Lambda is outside the [-180,180] range?
    if (Math.abs(lambdaRad) > Math.PI)
      return null; // TODO: Annotated exception?

    double phiRad = Math.toRadians(lat);
    // Latitude is mirrored here for south orientation, and y is mirrored again after projection.
    if (!northOrientation_)
      phiRad = -phiRad;


    // Radius and angle factor of the point
    double rho;
    double beta1;
    // The poles are set directly: they match θ = 0 (ρ = aK) and θ = π (ρ = a(K+2)), where the
    // Newton derivative 2(1+K) sin θ (β+β1) is zero.
    if ((northOrientation_ ? lat : -lat) == 90.0) {
       rho = a_ * k_;
       beta1 = 0.0;
    }
    else if ((northOrientation_ ? lat : -lat) != -90.0) {
      final double sinPhi = Math.sin(phiRad);

      // Right-hand side of the θ equation: 0 at φ = 90° and the full piPlusFourBetaOnePlusK_ at φ
      // = −90°.
      final double lastTerm
        = 0.5 * (1.0 - sinPhi) * piPlusFourBetaOnePlusK_;

      // Newton iteration to find theta
      double thetaRad = Math.PI / 2 - phiRad;
      // Starts at θ = π/2 − φ and takes at most 33 Newton steps, leaving early only if θ itself
      // drops below 1e-5.
      for (int iter=0; iter<33; ++iter) {
        final double cosTheta = Math.cos(thetaRad);
        final double sinTheta = Math.sin(thetaRad);
        // atan2 rather than atan keeps β1 correct when 1+K − cos θ nears zero.
        final double beta11 = Math.atan2(sinTheta, onePlusK_ - cosTheta);
        final double betaPlusBeta1 = beta_ + beta11;

        // f(θ) = θ − K²β − (1+K) sin θ + (ρ/a)²(β+β1) − lastTerm, with (ρ/a)² written out as 1 +
        // (1+K)² − 2(1+K) cos θ.
        final double func
          = thetaRad
          - k2Beta_
          - onePlusK_ * sinTheta
          + (1.0 + sqrOnePlusK_ - twoOnePlusK_ * cosTheta) * betaPlusBeta1
          - lastTerm;

        // Derivative used for the Newton step; it vanishes at θ = 0 and θ = π, which is why the
        // poles bypass this loop.
        final double dfunc
          = twoOnePlusK_
          * sinTheta
          * betaPlusBeta1
          ;

        final double dthetaRad = -func / dfunc;

        thetaRad += dthetaRad;

        if (Math.abs(thetaRad) < 1.0e-5)
          break;
      }

      final double cosTheta = Math.cos(thetaRad);
      final double sinTheta = Math.sin(thetaRad);
      // Law of cosines; for K = 1 and θ = π/2 this gives ρ = a√5 ≈ 2.928.
      rho = a_ * Math.sqrt(1.0 + sqrOnePlusK_ - twoOnePlusK_ * cosTheta);
      beta1 = Math.atan2(sinTheta, onePlusK_ - cosTheta);
    }
    else { // mirrored lat == -90.0
      rho = a_ * (k_ + 2.0);
      beta1 = 0.0;
    }

    // Longitude spreads each parallel over ω in [−(β+β1), β+β1]; ρ is fixed along a parallel, so
    // parallels are circular arcs about (0, rho0_).
    final double omegaRad = lambdaRad * (beta1 + beta_) * (1/Math.PI);

    double x =   rho * Math.sin(omegaRad);
    // For K = 1 at the north pole on the central meridian: ρ = a ≈ 1.3093, ω = 0, so y ≈ 2.4431 −
    // 1.3093 ≈ 1.134 before scaling.
    double y = rho0_ - rho * Math.cos(omegaRad);

    if (!northOrientation_)
      y = -y;

    // Scale to pixels and move to the output centre; screen y grows downward, hence the
    // subtraction.
    x = outCenterX_ + (x * rS_);
    y = outCenterY_ - (y * rS_);

    return new Point2D.Double (x, y) ;
  }

  @Override
  public PointLL transformXY2LL(final double xx, final double yy) {
    double x = xx - outCenterX_;
    double y = outCenterY_ - yy;

    // Point visible?
    if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
      return null; // TODO: Annotated exception?

    if (!northOrientation_)
      y = -y;

    double xOverRs = x * invRS_;
    double yOverRs = y * invRS_;
    final double yOverRsMinusRho0 = yOverRs - rho0_;
    // Squared distance from the polar centre (0, rho0_) in unit coordinates.
    final double rho2 = xOverRs*xOverRs + yOverRsMinusRho0*yOverRsMinusRho0;
    final double rho = Math.sqrt(rho2);

    // asin keeps ω within ±π/2 and carries the sign of x, so western points give negative λ.
    final double omegaRad
      = Math.asin(xOverRs / rho);


    final double rho2OverA2 = rho2*invA2_;
    // Law of cosines solved for cos θ; outside [−1, 1] the acos below yields NaN, which the λ test
    // then turns into a null result.
    final double cosTheta
      = (1.0 + sqrOnePlusK_ - rho2OverA2) / twoOnePlusK_;

    final double thetaRad = Math.acos(cosTheta);

    final double sinTheta = Math.sin(thetaRad);

    // All information present in sin(theta) and cos(theta).
    // Compute beta1 using atan2(), sorry, no tan()
    final double beta1 = Math.atan2(sinTheta, onePlusK_ - cosTheta);
    final double betaPlusBeta1 = beta_ + beta1;

    // Inverts ω = λ(β+β1)/π.
    final double lambdaRad = omegaRad * Math.PI / betaPlusBeta1;

    if (Double.isNaN(lambdaRad) || Math.abs(lambdaRad) > Math.PI)
      return null; // TODO: Annotated exception?

    // Left side of the forward equation without lastTerm; setting it equal to (1 − sin φ)/2 ·
    // piPlusFourBetaOnePlusK_ gives sin φ directly, so no iteration is needed.
    final double fleft
      = thetaRad
      - k2Beta_
      - onePlusK_ * sinTheta
      + (1.0 + sqrOnePlusK_ - twoOnePlusK_ * cosTheta) * betaPlusBeta1
      ;

    final double sinPhi = 1.0 - 2.0 * fleft / piPlusFourBetaOnePlusK_;

    final double phiRad = Math.asin(sinPhi);
    double phi = Math.toDegrees(phiRad);
    double lambda = Math.toDegrees(lambdaRad);

    // Undoes the latitude mirror applied for south orientation.
    if (!northOrientation_)
      phi = -phi;

    return new PointLL(lambdaC_ + lambda, phi);
  }

  /**
   * Calculates arrays that invert pixel coordinates to lat/lon.
   */
  @Override
  protected void calculateInverseArray() {
    // Fills the lookup table under this object's lock. Rows run from −dyMax_ to dyMax_−1 because
    // the shape is not symmetric about the equator; columns run only over ix ≥ 0, each result
    // going to set2SymmetricPoints.
    synchronized(this) {
      for (int iy=-dyMax_; iy<dyMax_; ++iy) {
        // Pixel centres sit at half-integers, e.g. iy = −1 gives y = −0.5.
        double y = iy + 0.5;

        // From transformXY2LL
        if (!northOrientation_)
          y = -y;

        final double yOverRs = y * invRS_;
        final double yOverRsMinusRho0 = yOverRs - rho0_;
        final double sqrYOverRsMinusRho0 = yOverRsMinusRho0*yOverRsMinusRho0;

        for (int ix=0; ix<dxMax_; ++ix) {
          double x = ix + 0.5;

          // From transformXY2LL
          final double xOverRs = x * invRS_;
          final double rho2 = xOverRs*xOverRs + sqrYOverRsMinusRho0;
          double rho = Math.sqrt(rho2);

          // Unlike transformXY2LL this uses acos, which gives ω in [0, π] for these non-negative
          // columns.
          final double omegaRad
            = Math.acos(-yOverRsMinusRho0 / rho);

          final double rho2OverA2 = rho2*invA2_;
          final double cosTheta
            = (1.0 + sqrOnePlusK_ - rho2OverA2) / twoOnePlusK_;

          final double thetaRad = Math.acos(cosTheta);

          final double sinTheta = Math.sin(thetaRad);

          // All information present in sin(theta) and cos(theta).
          // Compute beta1 using atan2(), sorry, no tan()
          final double beta1 = Math.atan2(sinTheta, onePlusK_ - cosTheta);
          final double betaPlusBeta1 = beta_ + beta1;

          final double lambdaRad = omegaRad * Math.PI / betaPlusBeta1;

          // Off-map pixels are skipped without a call to set2SymmetricPoints.
          if (Double.isNaN(lambdaRad) || lambdaRad > Math.PI)
            continue;

          final double fleft
            = thetaRad
            - k2Beta_
            - onePlusK_ * sinTheta
            + (1.0 + sqrOnePlusK_ - twoOnePlusK_ * cosTheta) * betaPlusBeta1
            ;

          final double sinPhi = 1.0 - 2.0 * fleft / piPlusFourBetaOnePlusK_;

          final double phiRad = Math.asin(sinPhi);

          if (Math.abs(phiRad) > Math.PI / 2)
            continue;

          // South orientation stores the negated latitude, matching the mirror in transformXY2LL.
          if (northOrientation_)
            set2SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));
          else
            set2SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), -Math.toDegrees(phiRad));
        }
      }
    }
  }

  /**
   * Draws remaining border lines, bends at lon +/- 180&#176; parallels.
   * @param g2d Graphics2D
   */
  @Override
  protected void drawBorderLines(final Graphics2D g2d) {
    // Latitude parallels.
    drawParallel(g2d, 90.0, null);
    // With the north-pole parallel above, closes the top and bottom edges.
    drawParallel(g2d, -90.0, null);

    // Bend parallels.
    double startAngle = Math.toDegrees(beta_);
    // Eastern bend arc: centred on c2_ with radius aRS_, sweeping 180° from 270° + β; south
    // orientation mirrors the start angle about the horizontal and reverses the sweep.
    if (northOrientation_)
      arc_.setArcByCenter(
          c2_.x, c2_.y,
          aRS_, 270.0 + startAngle, 180.0,
          Arc2D.OPEN);
    else
      arc_.setArcByCenter(
          c2_.x, c2_.y,
          aRS_, 90.0 - startAngle, -180.0,
          Arc2D.OPEN);
    g2d.draw(arc_);

    // Western arc: centre reflected across the vertical line through outCenterX_, with the start
    // angle mirrored to match.
    if (northOrientation_)
      arc_.setArcByCenter(
          2.0 * outCenterX_ - c2_.x, c2_.y,
          aRS_, 90.0 - startAngle, 180.0,
          Arc2D.OPEN);
    else
      arc_.setArcByCenter(
          2.0 * outCenterX_ - c2_.x, c2_.y,
          aRS_, 270.0 + startAngle, -180.0,
          Arc2D.OPEN);
    g2d.draw(arc_);
  }

  /**
   * Draws latitude parallel through three points around lambdaC_.
   *
   * @param g2d Graphics2D
   * @param lat Latitude
   * @param label String
   */
  @Override
  protected void drawParallel(Graphics2D g2d, double lat, String label) {
    // The outer longitudes stay 1e-5° inside ±180° so the points fall within the range the
    // transform accepts.
    final double lon1, lon2, lon3;
    double diff = -(180-1e-5);
    lon1 = lambdaC_ + diff;
    lon2 = lambdaC_;
    lon3 = lambdaC_ + (180-1e-5);

    final Point2D.Double dot1 = transformLL2XY(lon1, lat);
    final Point2D.Double dot2 = transformLL2XY(lon2, lat);
    final Point2D.Double dot3 = transformLL2XY(lon3, lat);

    // ρ is constant along a parallel, so the three points fix a circular arc about the polar
    // centre; at K ≥ 5000 the straight chord from dot1 to dot3 is drawn instead.
    if (k_ < 5000.0)
      GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
    else
      GraphicUtils.drawLine(g2d, dot1, dot3);
  }

  /**
   * Draws meridian, except if abs(lambda) exceeds 180&#176;.
   * @param g2d Graphics2D
   * @param lon double
   * @param label String
   */
  @Override
  protected void drawMeridian(Graphics2D g2d, double lon, String label) {
    // No meridians with abs(lambda) = 180&#176;.
    double absLambda = Math.abs(MapUtils.normalizeMP180(lon-lambdaC_));
    // Meridians within 1e-5° of the ±180° edge are skipped; that edge comes from the bend arcs in
    // drawBorderLines.
    if (absLambda > (180-1e-5)) return;

    super.drawMeridian(g2d, lon, label);
  }

}
