/*
 * Maps longitude and latitude onto two lobes drawn side by side: the half of the globe within 90°
 * of the central meridian goes on the left lobe, and the opposite half goes on the right lobe,
 * shifted by 180°. Inside each lobe, the projection uses a radius alpha that depends only on
 * latitude and an angle beta that grows with longitude. x is alpha·sin(beta) and y is cotPhi1_ −
 * alpha·cos(beta), plus yshift_. prepareScaling computes yshift_ and the size factors, and
 * finishScaling computes the lobe centers. The forward transform, the inverse transform, the
 * inverse array and the drawing code all read these fields, so scaling must run before any of
 * them. Meridians and parallels are drawn by passing sample points through the forward transform.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Stabius-Werner I projection, drawn as two hemispheric lobes side by side.
 */
public class StabiusWerner1 extends AbstractProjection
{
    public static final String PROJECTION_NAME = "Stabius-Werner I";
    public static final int PROPERTIES = ProjProperties.TWO_HEMISPHERE | ProjProperties.PSEUDOCONIC;

    private static final double WIDTH_FACTOR = 1.;    // Nominal screen fraction for width.
    private static final double HEIGHT_FACTOR = 1.;   // Nominal screen fraction for height.
    /**
     * Because this constant equals π/2, one factor of it in prepareScaling and the Newton solvers
     * stands in for a longitude of π/2, the lobe edge. That is why those places use its square.
     */
    private static final double SW_SCALING = Math.PI /2.;          // Affects width.

    private double phi1_ = 90.;     // Standard parallel.
    private double phi1Rad_;
    /**
     * When phi1_ is 90, tan is huge and this is about 0, so alpha reduces to π/2 − phi, the
     * colatitude.
     */
    private double cotPhi1_;
    private double yshift_;         // Vertical shift, internal coords
    /**
     * prepareScaling sets this to 0 whenever no lobe tip is searched for or found.
     */
    private double lobeTipLat_;     // Latitude of tip of contiguous lobes

    /**
     * finishScaling fills these in; every forward and inverse mapping adds or subtracts them.
     */
    protected int leftCenterX_, rightCenterX_;  // Centers of hemispheres, output coords

      /** Constructor with zero margins. */
  public StabiusWerner1(int width, int height)
  {
    this(width, height, 0, 0);
  }
  
      /** Constructor using a Dimension object for output size and a Dimension
    *  object for the horizontal and vertical margins. */
  public StabiusWerner1(Dimension size, Dimension margin)
  {
    this(size.width, size.height, margin.width, margin.height);
  }
  
    public StabiusWerner1(int width, int height, int xmargin, int ymargin)
    {
        super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
                                                  WIDTH_FACTOR, HEIGHT_FACTOR);
        // The constructor fixes the standard parallel at 90; setStandardParallel is private and
        // has no other caller.
        setStandardParallel(90.);
        autoscale();
    }

  private void setStandardParallel(double lat)
  {
    if (Math.abs(lat) > 90)
      throw new IllegalArgumentException("Reference latitude out of valid range");
    
    phi1_ = lat;
    
    // A zero latitude would make tan zero and cot infinite, so it is nudged to a tiny positive
    // value.
    if (phi1_ == 0)
      phi1_ = 0.000001;
      
    phi1Rad_ = Math.toRadians(phi1_);
    cotPhi1_ = 1./Math.tan(phi1Rad_);
    
    autoscale();
  }

    /** Prepare for autoscaling; estimate best width and height internal values. */
    protected void prepareScaling()
    {
    /* Width: use the latitude at which the curve is widest. */
    double latX = latitudeOfMaxX();
    // Width is measured at the lobe edge, longitude π/2, at the latitude that latitudeOfMaxX
    // picks.
    double phiRad = Math.toRadians(latX);
    double alphaRad = cotPhi1_ + phi1Rad_ - phiRad;
    double betaRad = SW_SCALING * SW_SCALING * Math.cos(phiRad) / alphaRad;
    double widthFactor = alphaRad * Math.sin(betaRad);

    /* Vertical position of the pole on the standard parallel's side. */
    double phiRad1 = (phi1_ > 0.0) ? Math.PI/2. : -Math.PI/2.;
    double alphaRad1 = cotPhi1_ + phi1Rad_ - phiRad1;
    // At the pole beta is zero and cos(beta) is 1, so y is cotPhi1_ − alpha. For phi1_ = 90, alpha
    // is 0 and y1 is 0.
    double y1 = cotPhi1_ - alphaRad1;

    /* Vertical position of the opposite pole. */
    double phiRad2 = (phi1_ > 0.0) ? -Math.PI/2. : Math.PI/2.;
    double alphaRad2 = cotPhi1_ + phi1Rad_ - phiRad2;
    // For phi1_ = 90, alpha is π here, so y2 is −π.
    double y2 = cotPhi1_ - alphaRad2;

    /* The tip of the contiguous lobe is only checked when the
     * standard parallel is above this threshold.
     */
    double yy;
    // Below this magnitude of standard parallel, the pole is taken as the top and no lobe tip is
    // searched for.
    if (Math.abs(phi1_) > 11.5232593818)
    {
      lobeTipLat_ = latitudeOfLobeMaxY();

      // A NaN from the solver falls back to using the pole as the top.
      if (Double.isNaN(lobeTipLat_))
      {
        lobeTipLat_ = 0;
        yy = y1;
      }
      else
      {
        double phiRad3 = Math.toRadians(lobeTipLat_);
        double alphaRad3 = cotPhi1_ + phi1Rad_ - phiRad3;
        double betaRad1 = SW_SCALING * SW_SCALING * Math.cos(phiRad3) / alphaRad3;
        // This is y at the lobe edge, longitude π/2, for the tip latitude; it is compared with the
        // pole's y below.
        yy = cotPhi1_ - alphaRad3 * Math.cos(betaRad1);
      }
    }
    else
    {
      lobeTipLat_ = 0;
      yy = y1;
    }

    // Keep the larger of the two
    if (Math.abs(y1) > Math.abs(yy))
      yy = y1;

    /* Find the vertical shift. */
    yshift_ = -0.5 * (yy + y2);

    // Find the height
    double heightFactor = 0.5 * Math.abs(yy - y2);

    // Both factors are in internal units, before the scale rS_ is applied.
    setSizeFactors(2.1*widthFactor, heightFactor);     // 2.1 lets it be a bit wider
  }

  protected final void finishScaling()
  {
      Insets ins = getInsets();
      // Each lobe center sits halfway across its half of the output. For example, outCenterX_ =
      // 400 with zero insets and outWidth_ = 800 gives 200 and 600.
      leftCenterX_ = (int)(0.5*(outCenterX_ + ins.left));
      rightCenterX_ = (int)(0.5*(outCenterX_ + outWidth_ - ins.right));
  }

    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
    {
        if (Math.abs(lat) > 90.0)
          throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");

        double lambdaRad = lonToLambdaRad(lon);
        // Points more than 90° from the central meridian belong to the right lobe.
        boolean rightside = (Math.abs(lambdaRad) > Math.PI/2.); // 'rightside' means the opposite side.
        double altLon = MapUtils.normalizeMP180(lon);

        if (rightside)
        {
          // The longitude is moved 180° toward zero, so it stays in [−180, 180]; for example, 170
          // becomes −10.
          if (altLon < 0.) altLon += 180.;
          else altLon -= 180.;
        }

        Point2D.Double altXY = transformAltLL2XYIgnoreMargins(altLon, lat);

        // Null means the shifted longitude still falls outside the lobe.
        if (altXY == null) return null;

        // The lobe transform returns x relative to the lobe center, so the chosen lobe's center is
        // added here.
        double x = (rightside) ? altXY.x + rightCenterX_ : altXY.x + leftCenterX_;
        double y = altXY.y;
        return new Point2D.Double(x, y);
    }

    /** Transforms with no regard to central meridian or margins. Returns null if
      *  the longitude of the point is out of range. */
    private Point2D.Double transformAltLL2XYIgnoreMargins(double lon, double lat)
    {
        if (Math.abs(lat)> 90.)
          throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");

        double lambdaRad = lonToLambdaRad(lon);
        // Longitudes beyond the lobe edge have no point on this lobe.
        if (Math.abs(lambdaRad) > Math.PI/2.) return null;
        double phiRad = Math.toRadians(lat);

        double x, y;

        // On the central meridian or at a pole, beta is zero, so x is 0 and cos(beta) is 1. This
        // skips the general formula.
        if (lambdaRad == 0 || Math.abs(phiRad) == Math.PI/2)
        {
            double alphaRad = cotPhi1_ + phi1Rad_ - phiRad;
            x = 0;
            y = yshift_ + cotPhi1_ - alphaRad;
        }
        else
        {
            double alphaRad = cotPhi1_ + phi1Rad_ - phiRad;

            // Avoid division by a near-zero alpha
            if (Math.abs(alphaRad)< 0.00001)
            {
              // Alpha reaches zero only where phi equals cotPhi1_ + phi1Rad_. For phi1_ = 90, that
              // is the north pole.
              return new Point2D.Double(0, outCenterY_ - yshift_*rS_);
            }

            double betaRad = lambdaRad * SW_SCALING * Math.cos(phiRad) / alphaRad;
            x = alphaRad * Math.sin(betaRad);
            y = yshift_ + cotPhi1_ - alphaRad * Math.cos(betaRad);
        }

        // Convert from plotter to map coordinates.
        x *= rS_;
        // Screen y grows downward, so internal y is subtracted from the center row.
        y = outCenterY_ - y*rS_;

        return new Point2D.Double(x, y);
    }

    public PointLL transformXY2LL(double x, double y)
    {
        // The side of the output center decides the lobe, mirroring the forward transform.
        boolean leftside = (x < outCenterX_);
        if (leftside) x -= leftCenterX_;
        else x -= rightCenterX_;
        y = outCenterY_ - y;

        // dxMax_ and dyMax_ bound one lobe's half-extent in pixels; anything beyond them has no
        // inverse.
        if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) return null;

        double xOverRS = x * invRS_;
        // The forward transform added yshift_, so it is removed before inverting.
        double yOverRS = y * invRS_ - yshift_;

        double y1 = cotPhi1_ - yOverRS;
        double pmFac = (phi1_ < 0.0)? -1.0 : 1.0;
        // For a southern standard parallel the radius is taken as negative, and atan2 gets
        // sign-flipped arguments to match.
        double alphaRad = pmFac * Math.hypot(xOverRS, y1);
        double phiRad = cotPhi1_ + phi1Rad_ - alphaRad;
        // A recovered latitude beyond ±90° means the pixel is off the map.
        if (Math.abs(phiRad) > Math.PI/2.) return null;
        double betaRad = Math.atan2(pmFac * xOverRS, pmFac * y1);
        double lambdaRad = betaRad * alphaRad / Math.cos(phiRad) / SW_SCALING;
        if (Math.abs(lambdaRad) > Math.PI/2.) return null;

        // The right lobe holds the opposite hemisphere, so 180° is added back.
        if (!leftside) lambdaRad += Math.PI;

        double lambda = Math.toDegrees(lambdaRad);
        double phi = Math.toDegrees(phiRad);
        return new PointLL(lambdaC_ + lambda, phi);
    }

    protected void calculateInverseArray()
    {
        synchronized(this)
        {
            // Compute one quadrant per lobe and mirror it via setFourPoints.
            double pmFac = (phi1_ < 0.0)? -1.0 : 1.0;
            // The loop covers every row but only the right half of each lobe, at pixel centers
            // (+0.5). setFourPoints mirrors each result to the left half and to the other lobe.
            for (int iy = -dyMax_; iy < dyMax_; iy++)
            {
                double y = iy + 0.5;
                double yOverRS = y * invRS_ - yshift_;
                double y1 = cotPhi1_ - yOverRS;
                for (int ix = 0; ix < 2*dxMax_; ix++)
                {
                    double x = ix + 0.5;
                    double xOverRS = x * invRS_;

                    double alphaRad = pmFac * Math.hypot(xOverRS, y1);
                    double phiRad = cotPhi1_ + phi1Rad_ - alphaRad;
                    if (Math.abs(phiRad) > Math.PI/2.) continue;
                    double betaRad = Math.atan2(pmFac * xOverRS, pmFac * y1);
                    double lambdaRad = betaRad * alphaRad / Math.cos(phiRad) / SW_SCALING;
                    // ix is never negative, so only the positive lobe edge needs checking.
                    if (lambdaRad > Math.PI/2.)
                    {
                      // Beyond the lobe edge; with a low standard parallel the
                      // rest of the row is outside as well.
                      if (Math.abs(phi1_) < 11.5232593818)
                        break;
                      // With a higher standard parallel, the edge can curve back in further along
                      // the row, so only this pixel is skipped.
                      continue;
                    }
                    setFourPoints(ix, iy, Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));
                } // end for iX
            } // end for iY
        } // end synch(this)
    }

    private void setFourPoints(int ix, int iy, double lambdaP, double phiP)
    {
        setPoint(true, ix, iy, lambdaC_ + lambdaP, phiP);
        // Column −ix−1 mirrors ix about the center line between two pixels; for example, ix = 0
        // pairs with −1.
        setPoint(true, -ix-1, iy, lambdaC_ - lambdaP, phiP);
        // The right lobe's pixels get the same offsets, with 180° added to the longitude.
        setPoint(false, ix, iy, lambdaC_ + lambdaP + 180., phiP);
        setPoint(false, -ix-1, iy, lambdaC_ - lambdaP + 180., phiP);
    }

    /*
    ** This method is called 4 times for each pair of projected data, once
    **  for each point.
    ** Args are in degrees.
    */

    private void setPoint(boolean leftside, int ix, int iy, double dlambda, double phi)
    {
        int col = (leftside) ? leftCenterX_ + ix :  rightCenterX_ + ix;
        // iy = 0 maps to the row just above outCenterY_, and iy = −1 maps to outCenterY_ itself.
        int row = (outCenterY_ - iy) - 1;

        // Mirrored points that fall outside the output image are dropped.
        if (row < 0 || row >= outHeight_ || col < 0 || col >= outWidth_) return;

        double lon = dlambda;

        int index = row * outWidth_ + col;

        // Set invArrayLat_ and invArrayLon_ (in degrees).
        invArrayLon_[index] = MapUtils.normalize360(lon);
        invArrayLat_[index] = phi;

        // Get the invArray_ index, if it's valid.
        int srcY = getSrcPixelY(phi);
        // A negative result from getSrcPixelY or getSrcPixelX leaves invArray_ unchanged for this
        // pixel, while the lat/lon arrays are still written.
        if (srcY > -1)
        {
            int srcX = getSrcPixelX(lon);
            if (srcX > -1)
            {
                // The source image is indexed row-major.
                invArray_[index] = srcY*srcWidth_ + srcX;
            }
        }
    }

    /** The lobes meet at the meridians 90° from the centre. */
    @Override
    protected double[] getCuts()
    {
        return new double[] {-90., 90.};
    }

    protected void drawBorderLines(Graphics2D g2d)
    {
        // The 1e-10 offsets keep each lobe edge meridian strictly inside the ±90° test of its own
        // lobe.
        Bezier bcurve = makeBezier(lambdaC_ + 90. -1.e-10);
        if (bcurve != null) bcurve.draw(g2d);

        Bezier bcurve1 = makeBezier(lambdaC_ -90. +1.e-10);
        if (bcurve1 != null) bcurve1.draw(g2d);

        Bezier bcurve2 = makeBezier(lambdaC_ +180. +90. -1.e-10);
        if (bcurve2 != null) bcurve2.draw(g2d);

        Bezier bcurve3 = makeBezier(lambdaC_ +180. -90. +1.e-10);
        if (bcurve3 != null) bcurve3.draw(g2d);
    }

    protected void drawParallel(Graphics2D g2d, double lat, String label)
    {
        // At a fixed latitude, alpha is constant, so each lobe's parallel is a circular arc. Three
        // points, at both edges and at the lobe's central meridian, define that arc.
        for (int i=0; i<2; i++)
        {
            double lonc = (i == 0)? lambdaC_ : lambdaC_ + 180.;

            double lon1 = lonc - 90. +1.e-10;
            double lon2 = lonc;
            double lon3 = lonc + 90. -1.e-10;

            Point2D.Double dot1 = transformLL2XY(lon1, lat);
            Point2D.Double dot2 = transformLL2XY(lon2, lat);
            Point2D.Double dot3 = transformLL2XY(lon3, lat);

            GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
        }
    }

    protected void drawMeridian(Graphics2D g2d, double lon, String label)
    {
        // Edge meridians are skipped here because drawBorderLines already draws them.
        double dlon = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));

        // If normalized lon is within 1e-5 of the lobe edge (90), don't draw it
        if (Math.abs(dlon - 90.) < 1.e-5) return;

        Bezier bcurve = makeBezier(lon);
        if (bcurve != null) bcurve.draw(g2d);
    }

    private Bezier makeBezier(double lon)
    {
        ArrayList<Point2D.Double> ptlist = new ArrayList<>(100);

        double lat = -90.;
        double nextlat = 0.;

        // The loop samples from the south pole northward and stops at the first null point,
        // keeping what it has collected so far.
        while (lat <= 90.)
        {
            Point2D.Double dot = transformLL2XY(lon, lat);

            if (dot == null)
            {
                if (ptlist.size() < 2) return null;
                return new Bezier(false, ptlist);
            }

            ptlist.add(new Point2D.Double(dot.x, dot.y));

            // Do smaller increments of lat as needed to make a nice smooth line.
            nextlat = 0;
            double absLat = Math.abs(lat);
            // The step is 0.5° below 85°, 0.25° up to 89°, and 0.1° near the poles, where the
            // curve bends most.
            if (absLat >= 89.)
                nextlat = lat + 0.1;
                else if (absLat >= 85.)
                    nextlat = lat + 0.25;
                else nextlat = lat + 0.5;
            // The last step is snapped to exactly 90 so the pole is included; after that, lat
            // stays at 90, the next step exceeds 90 and the loop ends.
            if (lat < 90. && nextlat > (90. -1.e-10)) nextlat = 90.;
            lat = nextlat;
        }

        if (ptlist.size() < 2) return null;
        return new Bezier(false, ptlist);
    }

  /*
  **------------------------------------------------------------------------
  ** Find the latitude at which the lobe is widest for the given
  ** standard parallel using Newton's iterative method.
  **--------------------------------------------------------------------------
  */

  private double latitudeOfMaxX()
  {
    if (phi1_ == 0)
      return 0;

    double maxIter = 33;
    double tolerance = 1.e-05;

    // Initial guess: minus half the standard parallel.
    double phiRad = -Math.toRadians(0.5*phi1_);

    /*
    **      beta = (Math.PI/2)^2 * Math.cos(PHI) / (cotPhi1 + phi1 - PHI)
    **  alpha(PHI) = cotPhi1 + phi1 - PHI
    **        X(PHI) = alpha*Math.sin(beta)
    */
    for (int iter = 0; iter < maxIter; iter++)
    {
      double sinPhi = Math.sin(phiRad);
      double cosPhi = Math.cos(phiRad);

      // ALPHA and derivs
      double alphaRad = cotPhi1_ + phi1Rad_ - phiRad;

      double betaRad = SW_SCALING * SW_SCALING * cosPhi / alphaRad;
      double sinBeta = Math.sin(betaRad);
      double cosBeta = Math.cos(betaRad);
      double dbetaRad = (-M_PI2OVER4 * sinPhi + betaRad) /
                                                         alphaRad;  // part of the deriv formula

      double dsinBeta = cosBeta * dbetaRad;    // derivative wrt PHI
      double dcosBeta = - sinBeta * dbetaRad;

      // Function and its derivative wrt PHI
      double func = - sinBeta + alphaRad*dsinBeta;
      double dfunc = alphaRad * dcosBeta * dbetaRad -
                           cosBeta*SW_SCALING*SW_SCALING*cosPhi;

      double dphiRad = -func/dfunc;
      phiRad += dphiRad;

      // Check for convergence.
      if (Math.abs(dphiRad) < tolerance)
        break;
    }

    return Math.toDegrees(phiRad);
  }

  /*
  **------------------------------------------------------------------------
  **      Find the latitude of the vertical tip of the contiguous lobes.
  **--------------------------------------------------------------------------
  */

  private double latitudeOfLobeMaxY()
  {
    // prepareScaling treats this NaN as having no lobe tip and uses the pole instead.
    if (Math.abs(phi1_) <= 11.5232593818)
      return Double.NaN;

    double maxIter = 33;
    double tolerance = 1.e-05;

    // Initial guess:  Set PHI to 45 degrees or -45 degrees.
    double phiRad = Math.toRadians(45.);
    // The starting guess is placed in the same hemisphere as the standard parallel.
    if (phi1_ < 0) phiRad = -phiRad;

    for (int iter = 0; iter < maxIter; iter++)
    {
      double sinPhi = Math.sin(phiRad);
      double cosPhi = Math.cos(phiRad);

      // ALPHA and derivs
      double alphaRad = cotPhi1_ + phi1Rad_ - phiRad;

      double betaRad = SW_SCALING*SW_SCALING*cosPhi / alphaRad;
      double sinBeta = Math.sin(betaRad);
      double cosBeta = Math.cos(betaRad);
      double dbetaRad = (-M_PI2OVER4 * sinPhi + betaRad) /
                                                         alphaRad;  // part of the deriv formula

      double dsinBeta = cosBeta * dbetaRad;    // derivative wrt PHI
      double dcosBeta = - sinBeta * dbetaRad;

      // Function and its derivative wrt PHI
      double func = cosBeta - alphaRad*dcosBeta;
      double dfunc = alphaRad * dsinBeta * dbetaRad -
                           sinBeta*SW_SCALING*SW_SCALING*cosPhi;
      double dphiRad = -func/dfunc;
      phiRad += dphiRad;

      //Check for convergence.
      if (Math.abs(dphiRad) < tolerance)
        break;
   }

   // The result is returned in degrees without any range check; prepareScaling uses it directly.
   return Math.toDegrees(phiRad);
}
}
