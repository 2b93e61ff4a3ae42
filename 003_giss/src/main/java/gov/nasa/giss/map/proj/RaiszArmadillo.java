/*
 * Maps longitude/latitude to pixels and back for a tilted projection: each point is placed by
 * closed-form sine/cosine formulas, and the inverse is found with a two-variable Newton iteration.
 * Setting the tilt caches its sine, cosine and tangent and rescales; finishScaling then derives
 * the vertical shift and the central-meridian and horn limits, which both inverse paths use to
 * classify a row and seed their first guess. The border is built lazily from Bezier curves through
 * forward-projected edge points, and the cache is cleared whenever scaling is redone. With tilt
 * the map loses symmetry about the equator, and the region beyond a per-longitude latitude limit
 * is left blank.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 The Raisz Armadillo projection.  It is bi-symmetric for the case of zero tilt.
 */
public class RaiszArmadillo
extends BiSymmetricProjection
{
  public static final String PROJECTION_NAME = "Raisz Armadillo";
  public static final int PROPERTIES = ProjProperties.ORTHOAPSIDAL;

  // Default tilt angle.
  private static final double DEFAULT_TILT = 20.;
  private static final double MAX_TILT = 90.;

  // Natural dimensions are factors times rS_ for total width and height.
  private static final double WIDTH_FACTOR = 2.;
  private static final double HEIGHT_FACTOR = 1.2071067811865475;

  // Angle that projection is tilted downward; degrees.  This may range from
  // -MAX_TILT to +MAX_TILT.
  private double tilt_;

  // Computations are required with some of it repeated many times for the
  // same parameters, so keep some one-time computed values on hand.
  private double cosTilt_, sinTilt_, tanTilt_;

  // Vertical shift that centers the shape, in units of rS_.  It is zero if
  // 'tilt_' is zero.
  private double yshift_;

  // For determining boundaries of the map range, it is useful to know the
  // most extreme latitudes reached along the central meridian.
  private double latMin_;      // lowest latitude on central meridian
  private double latMax_;      // highest latitude on central meridian
  private double ycentMin_; // y of latMin_, origin at center, up positive
  private double ycentMax_; // y of latMax_, origin at center, up positive
  private double yhornMin_; // lower horn limit, origin at center
  private double yhornMax_; // upper horn limit, origin at center

  private Bezier[] borderCurves_;

  /**
   * Its range of -90 to 90 matches MAX_TILT, so values from the parameter always pass the check in
   * setTiltAngle.
   */
  private ProjDoubleParameter tiltParam_ =
      new ProjDoubleParameter(
          "Angle that shape is tilted downward", "Tilt Angle", "\u00b0",
          DEFAULT_TILT, -90, 90);

  public RaiszArmadillo(int widthG, int heightG)
  {
    this(widthG, heightG, 0, 0);
  }

  public RaiszArmadillo(Dimension output, Dimension margins)
  {
    this(output.width, output.height, margins.width, margins.height);
  }

  public RaiszArmadillo(int widthIn, int heightIn, int widthMargin, int heightMargin)
  {
    super(PROJECTION_NAME, PROPERTIES, widthIn, heightIn,
          widthMargin, heightMargin, WIDTH_FACTOR, HEIGHT_FACTOR);
    // The parameter is registered before autoscale so the scaling pass sees the complete parameter
    // set.
    addParameter(tiltParam_);

    setTiltAngle(tiltParam_.getValue());
  }

  /*
   Implement callback to detect parameter changes.
  */
  public void parameterChanged(ProjParameterEvent e)
  {
    // A null event is accepted and simply reapplies the current tilt; an event from any other
    // parameter is rejected.
    ProjExtraParameter p = e == null? null: (ProjExtraParameter) e.getSource();
    if (p != null && p != tiltParam_)
      throw new IllegalArgumentException("Unknown parameter");
    setTiltAngle(tiltParam_.getValue());
  }

  /**
   Set tilt of projection in degrees.  The magnitude may not exceed 90
   degrees.  The projection is specified differently if positive or negative
   values are specified.
   */
  public void setTiltAngle(double tilt)
  {
    if (Math.abs(tilt) > MAX_TILT)
      throw new IllegalArgumentException("Specified tilt outside valid range");

    tilt_ = tilt;
    // The tangent is cached for findLatLimit, which divides by it; at zero tilt that division
    // gives an infinite ratio, but every caller tests the sign of tilt_ before using the limit.
    double brads = Math.toRadians(tilt_);
    cosTilt_ = Math.cos(brads);
    sinTilt_ = Math.sin(brads);
    tanTilt_ = Math.tan(brads);

    autoscale();
  }

  /*
   Provide the size factors for the projection.
  */
  protected void prepareScaling()
  {
    // The 1e-5 threshold for treating tilt as zero also appears in finishScaling, drawBorderLines
    // and makeBorderBezier, so all four must change together.
    if (Math.abs(tilt_) < 1e-5)
    {
      // No tilt; the equator becomes the middle.
      setSizeFactors(WIDTH_FACTOR, cosTilt_);
    }
    else
    {
      // The height of the shape depends on the tilt.
      double y1 = tilt_ > 0? cosTilt_: -cosTilt_;
      // For tilt 20 the top is cos20 = 0.9397 and the bottom, at the latitude limit on the central
      // meridian, is -1-sin20 = -1.3420, so the height factor is 0.5*2.2817 = 1.1408; a negative
      // tilt mirrors both ends and gives the same height.
      double y2 = (tilt_ > 0? -1: 1) - sinTilt_;
      setSizeFactors(WIDTH_FACTOR, 0.5*Math.abs(y1-y2));
    }
  }

  /*
   Adjust scaling for projection-specific rules and determine the bounds of
   the projection for later use.
  */
protected final void finishScaling()
{
  // Determine shift, zero when tilt = zero.
  if (Math.abs(tilt_) < 1e-5)
  {
    yshift_ = 0;
  }
  else if (tilt_ > 0)
  {
    // This centers the range [-1-sin, cos] on zero; for tilt 20, 0.5*(0.3420-0.9397+1) = 0.2012,
    // the negative of the midpoint (0.9397-1.3420)/2.
    yshift_ = 0.5 * (sinTilt_ - cosTilt_ + 1);
  }
  else
  {
    yshift_ = 0.5 * (sinTilt_ + cosTilt_ - 1);
  }

  // Starting and finishing latitude along the central meridian 'lambdaC_'.
  latMin_ = tilt_ > 0? -90+tilt_+0.01: -90;
  latMax_ = tilt_ < 0?  90+tilt_-0.01: 90;
  // These calls need yshift_ already set, because the forward transform adds it to every y.
  ycentMin_ = transformLL2XYIgnoreMargins(lambdaC_, latMin_).y;
  ycentMax_ = transformLL2XYIgnoreMargins(lambdaC_, latMax_).y;

  // Also determine the limits of the horns, found at the poles along the
  // meridian opposite 'lambdaC_'.
  yhornMin_ = tilt_ > 0? ycentMax_: transformLL2XYIgnoreMargins(lambdaC_+180, -90).y;
  yhornMax_ = tilt_ < 0? ycentMin_: transformLL2XYIgnoreMargins(lambdaC_+180,  90).y;

  // Change to the vertical model, where the middle of the vertical is zero
  // and N is positive.  These are in units of screen pixels.
  ycentMin_ = -(ycentMin_ - outCenterY_);
  ycentMax_ = -(ycentMax_ - outCenterY_);
  yhornMin_ = -(yhornMin_ - outCenterY_);
  yhornMax_ = -(yhornMax_ - outCenterY_);

  // Clear lines
  borderCurves_ = null;
}

  /**
   Transform from lat/lon to the coordinates x,y.  This is not presumed to
   require rotation or to be symmetric.  Origin is ul.
  */
  public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
  {
    if (Math.abs(lat) > 90.)
      throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");

    double d_lon = lonToLambda(lon);

    // Points beyond the latitude limit for this longitude are not shown.
    double ylim = this.findLatLimit(d_lon);
    // A positive tilt hides latitudes south of the limit and a negative tilt hides those north of
    // it; a null return is what the border builders use to detect the blank region.
    if ((tilt_ > 0 && lat < ylim) || (tilt_ < 0 && lat > ylim))
      return null;

    double phi = Math.toRadians(lat);
    double c_phi = Math.cos(phi);
    double s_phi = Math.sin(phi);
    double one_e = 1+c_phi;
    double lam_2 = Math.toRadians(0.5*d_lon);

    // x depends only on the longitude offset and is never negative for offsets up to 180, so the
    // west half comes from the sign of the offset.
    double x = one_e * Math.sin(lam_2);
    // The tilt mixes the vertical term sin(phi) with the horizontal term cos(lambda/2); with zero
    // tilt y reduces to sin(phi) and is odd in latitude.
    double y = yshift_ + cosTilt_ * s_phi - sinTilt_ * one_e * Math.cos(lam_2);

    // Scale up.
    x = outCenterX_ + x*rS_;
    y = outCenterY_ - y*rS_;
    return new Point2D.Double(x, y);
  }

  /**
   Invert the transformation from x,y to lon/lat using Newton's method.
   */
  public PointLL transformXY2LL(double xx, double yy)
  {
    // Shift origin.
    double x = xx - outCenterX_;
    // y is flipped so north is positive, matching the frame of ycentMin_ and the other limits.
    double y = outCenterY_ - yy;

    // Start with whether coordinate is outside the box.
    double ax = Math.abs(x);
    if (ax > dxMax_ || Math.abs(y) > dyMax_)
      return null;

    // Okay, it's within the rectangle; are we actually in the non-shaded area?
    // We also need to be able to determine a close first guess.
    double lrad_g = 1e-5;  // rad
    double phi_g = 1e-5;  // rad
    // Rows inside the central-meridian span get a linear latitude guess from the row's position
    // between latMin_ and latMax_.
    if (y >= ycentMin_ && y <= ycentMax_)
    {
      // We appear to be in the middle section.
      lrad_g = 1e-5;
      phi_g = latMin_ + (y-ycentMin_) / (ycentMax_-ycentMin_) * (latMax_-latMin_);
      phi_g *= Math.PI/180.;
    }
    else if (y > yhornMin_ && y < yhornMax_)
    {
      // We appear to be in a horn section.
      if (tilt_ > 0)
      {
        // Setting phi to 90 in the forward y formula and solving cos(lambda/2) =
        // (yshift+cos-y)/sin gives the longitude where the pole curve reaches this row, which
        // seeds the horn solve.
        lrad_g = 2*Math.acos((yshift_+cosTilt_-y*invRS_)/sinTilt_);
        phi_g = Math.toRadians(89);
      }
      else if (tilt_ < 0)
      {
        lrad_g = 2*Math.acos((yshift_-cosTilt_-y*invRS_)/sinTilt_);
        phi_g = Math.toRadians(-89);
      }
      else
      {
        lrad_g = 135*Math.PI/180.;
        phi_g = 0;
      }

      // Check the actual horizontal limits.
      int xmin = (int)(0.5 + rS_*Math.sin(0.5*lrad_g));
      if (ax < xmin)
        return null;
    }
    else
      return null;

    // Use the guesses above and do the Newton's method.
    double[] llrads = iterateXY2LL(ax, y, lrad_g, phi_g);
    if (llrads == null || Math.abs(llrads[1]) > Math.PI/2)
      return null;

    // Get answer and replace sign if west of CM.
    double lon = Math.toDegrees(llrads[0]);
    double lat = Math.toDegrees(llrads[1]);
    // The result is lambdaC_ plus a signed offset and is not wrapped into any range here.
    lon *= (x < 0? -1: 1);

    return new PointLL(lambdaC_+lon, lat);
  }

  /**
   Fill the inverse array, using each solution as the guess for the next
   pixel in the row.
  */
  protected void calculateInverseArray()
  {
    synchronized (this)
    {
      // y counts pixels from the center with north positive, the same frame as the stored limits;
      // 0.5 is added to sample pixel centers.
      for (int y=-dyMax_; y<dyMax_; y++)
      {
        double yy = y+0.5;
        double lrad_g;  // rad
        double phi_g;  // rad
        int xmin;
        if (yy >= ycentMin_ && yy <= ycentMax_)
        {
          // We appear to be in the middle section.
          lrad_g = 1e-5;
          phi_g = latMin_ + (yy-ycentMin_) / (ycentMax_-ycentMin_) * (latMax_-latMin_);
          phi_g *= Math.PI/180.;  // to rads
          // Middle rows are solved outward from the central meridian, starting near zero
          // longitude.
          xmin = 0;
        }
        else if (yy > yhornMin_ && yy < yhornMax_)
        {
          // We appear to be in a horn section.
          if (tilt_ > 0)
          {
            lrad_g = 2*Math.acos((yshift_+cosTilt_-yy*invRS_)/sinTilt_);
            phi_g = Math.toRadians(89);
          }
          else if (tilt_ < 0)
          {
            lrad_g = 2*Math.acos((yshift_-cosTilt_-yy*invRS_)/sinTilt_);
            phi_g = Math.toRadians(-89);
          }
          else
          {
            lrad_g = 0;
            phi_g = 0;
          }

          // Horn rows start at the pole curve, since every pixel inside it is blank.
          xmin = (int)(0.5 + rS_*Math.sin(0.5*lrad_g));
        }
        else
          continue;

        // Only x at or right of the center is solved; each solution is handed to
        // set2SymmetricPoints along with the pixel.
        for (int x=xmin; x<dxMax_; x++)
        {
          double xx = x+0.5;

          // Make a new guess.
          lrad_g += 1e-5;
          phi_g += 1e-5;

          // do Newton's.
          double[] pt = iterateXY2LL(xx, yy, lrad_g, phi_g);
          // The first failure ends the row, as the solvable span is taken to be contiguous from
          // xmin outward.
          if (pt == null)
            break;
          lrad_g = pt[0];
          phi_g = pt[1];

          // Save, move to next x
          set2SymmetricPoints(x, y, Math.toDegrees(lrad_g), Math.toDegrees(phi_g));
        }
      }
    }
  }

  /**
   Calculate the limit on latitude for a longitude offset, in degrees.
   */
  private double findLatLimit(double dlam)
  {
    // With cos(dlam/2)/tan(tilt) the limit runs from -70 at the central meridian (tilt 20) to 0 at
    // the edge meridian, where the cosine vanishes; negative tilts give the mirrored positive
    // limits.
    double phi = -Math.atan(Math.cos(0.5*Math.toRadians(dlam))/tanTilt_);
    return Math.toDegrees(phi);
  }

  /**
   Use Newton's method, taking guesses for both lamda and phi to get a better
   match for coordinates.  If convergence cannot be achieved, return null.
   */
  private double[] iterateXY2LL(double ax, double y, double lam0_g, double phi0_g)
  {
    double ax_rS = ax * invRS_;
    double y_rS = y * invRS_;
    double lrad_g = lam0_g;
    double phi_g = phi0_g;

    boolean match = false;
    // The loop stops after 33 steps at most; without convergence the result is null.
    for (int i=0; i<33; i++)
    {
      double lrad_2 = 0.5*lrad_g;
      double c_2lrad = Math.cos(lrad_2);
      double s_2lrad = Math.sin(lrad_2);
      double c_phig = Math.cos(phi_g);
      double s_phig = Math.sin(phi_g);
      double one_p = 1 + Math.cos(phi_g);

      // Function to solve has two parts; iterate in x and y for lrad and phi.
      double f = one_p*s_2lrad - ax_rS;
      // f and g are the forward x and y formulas in units of rS_ minus the target, so both are
      // zero at the solution.
      double g = yshift_ + cosTilt_*s_phig - sinTilt_*one_p*c_2lrad - y_rS;

      // Compute partial derivatives.
      double df_dphi = -s_2lrad*s_phig;
      double df_dlam = 0.5*one_p*c_2lrad;
      double dg_dphi = cosTilt_*c_phig + sinTilt_*c_2lrad*s_phig;
      double dg_dlam = 0.5*sinTilt_*one_p*s_2lrad;

      // Solve the linear system for the corrections.
      double d = df_dphi*dg_dlam - dg_dphi*df_dlam;
      double dphi = (f*dg_dlam - g*df_dlam)/d;
      double dlam = (g*df_dphi - f*dg_dphi)/d;
      phi_g -= dphi;
      lrad_g -= dlam;

      // Both corrections must be below 1e-5 radians at once.
      if (Math.abs(dphi) < 1e-5 && Math.abs(dlam) < 1e-5)
      {
        match = true;
        break;
      }
    }

    if (!match)
      return null;

    // Restrict answers to the central hemisphere.
    if (lrad_g > Math.PI)
      return null;

    // Check against latitude limit.
    double lat = Math.toDegrees(phi_g);
    double ylim = this.findLatLimit(Math.toDegrees(lrad_g));
    // A converged point can still lie in the blank region, so the same limit test as the forward
    // transform is applied.
    if ((tilt_ > 0 && lat < ylim) || (tilt_ < 0 && lat > ylim))
      return null;

    return new double[]{lrad_g, phi_g};
  }

  /**
   Draw the edge of the projection using Bezier curves.
   */
  protected void drawBorderLines(Graphics2D g2D)
  {
    // Curves are built once per scaling; finishScaling resets the cache to null.
    if (borderCurves_ == null)
      borderCurves_ = makeBorderBezier();
    for (Bezier b: borderCurves_)
      if (b != null)
        b.draw(g2D);

    // No tilt; also draw the top and bottom lines.
    if (Math.abs(tilt_) < 1e-5)
    {
      // The tiny offset keeps the point just short of the edge meridian, on one definite side; the
      // lines join each pole point to its mirror across the center, top and bottom.
      double lon = lambdaC_+180-0.00001;
      Point2D.Double pd = transformLL2XY(lon, 90);
      Line2D.Double l1 = new Line2D.Double(pd.x, pd.y, 2*outCenterX_-pd.x, pd.y);
      g2D.draw(l1);
      Line2D.Double l5 = new Line2D.Double
          (pd.x, 2*outCenterY_-pd.y, 2*outCenterX_-pd.x, 2*outCenterY_-pd.y);
      g2D.draw(l5);
    }
  }

  /**
   Make the border curves: the edge meridian on each side, the horn edges
   along the latitude limit on each side, and the curve along the pole.
  */
  private Bezier[] makeBorderBezier()
  {
    // Zero tilt gets its own builder because the map is then symmetric top to bottom and has no
    // latitude limit.
    if (Math.abs(tilt_) < 1e-5)
      return makeBorderBezier0();

    // The initial series of points are those along the edge meridian.
    ArrayList<Point2D.Double> aList1 = new ArrayList<>(100);
    ArrayList<Point2D.Double> aList2 = new ArrayList<>(100);

    // The other series of points are associated with the horn section.
    ArrayList<Point2D.Double> aList3 = new ArrayList<>(100);
    ArrayList<Point2D.Double> aList4 = new ArrayList<>(100);

    // Points along the edge meridian, east and west sides.
    int np = 60;  // 3-deg segments
    double npfact = 3.;
    double lon = lambdaC_ + 180;
    Point2D.Double pt, ptlat;
    ptlat = null;
    // Points run from one pole toward the other in 3 degree steps and stop at the first hidden
    // point, leaving ptlat as the last visible edge point.
    for (int j=0; j<=np; j++)
    {
      double lat = 90 - j*npfact;
      if (tilt_ < 0)
        lat *= -1;
      pt = transformLL2XY(lon-1e-3, lat);
      if (pt == null)
        break;
      aList1.add(new Point2D.Double(pt.x, pt.y));
      // The west side is the mirror image across outCenterX_.
      aList2.add(new Point2D.Double(2*outCenterX_-pt.x, pt.y));
      ptlat = pt;
    }

    // Continue from the last edge point along the latitude limit toward the
    // horns, keeping only points not beyond it horizontally.
    if (ptlat != null)
    {
      aList3.add(new Point2D.Double(ptlat.x, ptlat.y));
      aList4.add(new Point2D.Double(2*outCenterX_-ptlat.x, ptlat.y));
    }
    for (double dlon=0.; dlon<180.; )
    {
      // Steps are fine where the limit curve bends most: 0.001, then 0.05 up to 1, 0.4 up to 5,
      // then 1, 2 and 3 degrees; tilts under 1 degree instead step by half the tilt until dlon
      // reaches ten times the tilt.
      if (dlon == 0)
        dlon = 1e-3;
      else if (Math.abs(tilt_) < 1 && dlon < 10*Math.abs(tilt_))
        dlon += 0.5*Math.abs(tilt_);
      else if (dlon < 1)
        dlon += 0.05;
      else if (dlon < 5)
        dlon += 0.4;
      else if (dlon < 30)
        dlon += 1.;
      else if (dlon < 60)
        dlon += 2.;
      else
        dlon += 3.;

      // For the current value of 'dlon', find the limiting latitude.
      double dlon1 = Math.max(180-dlon, 0);
      double plat = this.findLatLimit(dlon1) + (tilt_ > 0? 0.01: -0.01);
      pt = transformLL2XY(lambdaC_+dlon1-1e-2, plat);
      // Points further out than the end of the edge meridian would overlap it and are skipped.
      if (pt == null || pt.x > ptlat.x)
        continue;
      aList3.add(new Point2D.Double(pt.x, pt.y));
      aList4.add(new Point2D.Double(2*outCenterX_-pt.x, pt.y));
    }

    // Make the curve along the pole latitude, from west to east.
    int ew = 60;
    double ewfact = 3.;
    // 89.9 stays just inside the pole so each point lands on the visible side.
    double plat = tilt_ > 0? 89.9: -89.9;
    Point2D.Double[] aPts = new Point2D.Double[2*ew+1];
    for (int i=0; i<=ew; i++)
    {
      double dlon = i*ewfact;
      if (i == ew)
        dlon -= 0.1;  // stay just inside the edge meridian
      pt = transformLL2XY(lambdaC_+dlon, plat);
      // Index ew holds the central meridian, with one side filling lower indices and its mirror
      // higher ones, so the curve runs continuously across.
      aPts[ew-i] = new Point2D.Double(pt.x, pt.y);
      aPts[ew+i] = new Point2D.Double(2*outCenterX_-pt.x, pt.y);
    }

    // Complete.
    Bezier[] theBezs = new Bezier[5];
    theBezs[0] = new Bezier(false, aList1);
    theBezs[1] = new Bezier(false, aList2);
    theBezs[2] = new Bezier(false, aList3);
    theBezs[3] = new Bezier(false, aList4);
    theBezs[4] = new Bezier(false, aPts);

    return theBezs;
  }

  protected Bezier[] makeBorderBezier0()
  {
    // Zero-tilt version.  Make curves for the east and west edges.
    double lon = lambdaC_ + 180-0.00001;
    int np = 30;
    double fact = 3.;
    // Index np is the equator; the southern half is the mirror across outCenterY_, valid because y
    // is odd in latitude at zero tilt.
    Point2D.Double[] aPtsE = new Point2D.Double[2*np+1];
    Point2D.Double[] aPtsW = new Point2D.Double[2*np+1];
    for (int j=0; j<=np; j++)
    {
      double lat = j * fact;
      Point2D.Double pt = transformLL2XY(lon, lat);
      aPtsE[np-j] = new Point2D.Double(pt.x, pt.y);
      aPtsE[np+j] = new Point2D.Double(pt.x, 2*outCenterY_-pt.y);
      aPtsW[np-j] = new Point2D.Double(2*outCenterX_-pt.x, pt.y);
      aPtsW[np+j] = new Point2D.Double(2*outCenterX_-pt.x, 2*outCenterY_-pt.y);
    }

    // The array is sized five like the tilted case, but only two slots are filled; drawBorderLines
    // skips the null entries.
    Bezier[] theBezs = new Bezier[5];
    theBezs[0] = new Bezier(false, aPtsE);
    theBezs[1] = new Bezier(false, aPtsW);
    return theBezs;
  }

  /**
   Override offered just to avoid drawing the edge meridian.
  */
  protected void drawMeridian(Graphics2D g2D, double lon, String label)
  {
    double ddlon = MapUtils.normalize360(lon-lambdaC_);
    // The edge meridian is already drawn as part of the border, so it is skipped here.
    if (Math.abs(ddlon - 180) < 1e-5)
      return;
    super.drawMeridian(g2D, lon, label);
  }

}
