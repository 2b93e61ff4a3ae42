/*
 * Maps longitude and latitude to pixel positions on a Winkel Tripel map and back, and draws the
 * map's outer border. The forward transform is a closed formula scaled by rS_ about the output
 * centre. The inverse transforms solve the same formula by Newton iteration in iterateXY2LL, used
 * both for single points and for filling the lookup grid one quadrant at a time. The check box
 * parameter switches cosPhi1_ between two standard parallels, and because the map's width depends
 * on cosPhi1_, every switch rescales the map.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 A class implementing the Winkel Tripel compromise projection.
 
*/

public class WinkelTripel
extends QuadSymmetricProjection

{


public final static String PROJECTION_NAME = "Winkel Tripel";


public final static int PROPERTIES = ProjProperties.POLYCONIC;
    

/**
 * Cosine of the default standard parallel; with the Bartholomew option the cosine of 40 degrees is
 * used instead.
 */
private final static double COS_PHI1 = 0.6366197723675814; // = 2 / PI
private final static double COS_PHI1_B = Math.cos(Math.toRadians(40));
private final static double WIDTH_FACTOR = 0.5*Math.PI*(1.0 + COS_PHI1_B);
private final static double HEIGHT_FACTOR = 0.5*Math.PI;

/**
 * Read by the forward formula, the Newton equations and prepareScaling, so all three always agree
 * on the current parallel.
 */
private double cosPhi1_ = COS_PHI1;

private ProjBooleanParameter bartParam_ = new ProjBooleanParameter("Apply Bartholomew's scaling",
    "Apply Bartholomew's scaling", false);

/**
   Constructor with specified width and height and no margins.
*/

public WinkelTripel
     (  int width, int height
     )

    {this(width, height, 0, 0);}
    

public WinkelTripel
     (  Dimension size,
        Dimension margin
     )

    {this(size.width, size.height, margin.width, margin.height);}
    

/**
   Constructor with specified width and height and margin (x and y).
*/

public WinkelTripel
     (  int width, int height,
        int xmargin, int ymargin
     )

    {super(PROJECTION_NAME,PROPERTIES,width,height,
        xmargin,ymargin,WIDTH_FACTOR,HEIGHT_FACTOR);
        
     addParameter(bartParam_);
     // Applies the check box's starting state; the event argument is never read, so null is
     // accepted.
     parameterChanged(null);
    }
    
public void parameterChanged(ProjParameterEvent e)

    {setBartholomewVariant(bartParam_.isSelected());
    }


public void setBartholomewVariant(boolean b)

    {
    if (b) {cosPhi1_ = COS_PHI1_B;}
    else {
        cosPhi1_ = COS_PHI1;
    }
    // The map's half width is 0.5*PI*(1 + cosPhi1_), so the scaling must be redone after every
    // switch.
    autoscale(); 
    }
    

protected void prepareScaling()

    {
    // Half extents in projection units: bigdim is x at the equator at 180 degrees from the centre,
    // and smldim is y at a pole (PI/2).
    double bigdim = 0.5 * (Math.PI + Math.PI * cosPhi1_);
    double smldim = 0.5 * Math.PI;

    setSizeFactors(bigdim,smldim);
    }


public Point2D.Double transformLL2XYIgnoreMargins
     (  final double lon, 
        final double lat
     )

    {
    double xx = 0.0, yy = 0.0;

    if (Math.abs(lat) > 90.)
        {throw new IllegalArgumentException(
            "Latitude must be in range [-90,90]&#176;.");
        }
        
    double lambda = lonToLambdaRad(lon);
    double lambdaHalf = 0.5 * lambda;
    double phi = Math.toRadians(lat);

    double cosPhi = Math.cos(phi);
    // Alpha is the angular distance used by the Aitoff half of the formula; x1 below is
    // alpha/sin(alpha), which is 0/0 at alpha = 0.
    double alpha = Math.acos(cosPhi*Math.cos(lambdaHalf));

    // Points within 1e-5 radians of the map centre keep xx = yy = 0 and land exactly on the
    // centre. Example: lat 0, lambda PI/2 gives alpha PI/4, x1 1.1107, x2 0.7854, xx
    // 0.5*(1.5708*0.6366 + 1.5708) = 1.2854, yy 0.
    if (Math.abs(alpha) > 1.0e-5) 
        {double x1 = alpha / Math.sin(alpha);
         double x2 = x1 * cosPhi * Math.sin(lambdaHalf);
         // Averages the equirectangular x (lambda*cosPhi1_) with the Aitoff x (2*x2).
         xx = 0.5 * (lambda * cosPhi1_ + 2.0*x2);

         double y1 = x1 * Math.sin(phi);
         yy = 0.5 * (phi + y1);
        }

    xx = outCenterX_ + xx * rS_;
    // Screen y grows downward, so the northern latitudes are subtracted from the centre.
    yy = outCenterY_ - yy * rS_;
    return new Point2D.Double(xx,yy);
    }


public PointLL transformXY2LL(double xx, double yy)
    
    {
    //Lose the margins:
    double x = xx - outCenterX_;
    double y = outCenterY_ - yy;

    //Check if we are within the outer bounds
    //of the projection:

    if ( Math.abs( x ) > dxMax_ || Math.abs( y ) > dyMax_ )
        {return null;}
    // At the centre, where alpha/sin(alpha) is 0/0 and the iteration gives NaN, return the centre.
    if (x == 0.0 && y == 0.0) return new PointLL(lambdaC_, 0.0);

    //iterate for the solution:

    double[] s = iterateXY2LL(x, y, (Math.PI)/2, (Math.PI)/2.*y/ymRS_);

    if (s == null) return null;

    double lambda = Math.toDegrees(s[0]);
    double phi    = Math.toDegrees(s[1]);

    // The centre longitude is added back without wrapping into [-180, 180].
    return new PointLL(lambdaC_+lambda,phi);

    }

    
/**
  Calculate the array of phi, lambda vs x, y
  for this projection.
*/

protected void calculateInverseArray()

    {synchronized(this)
        {final double tole = 1.e-5;

         double y, lambda, phi, x;

         // Covers a single quadrant, sampling pixel centres (index + 0.5) counted from the map
         // centre.
         for (int iy = 0 ; iy < dyMax_ ; ++iy)
             {y = (double)iy + 0.5;
                phi = invRS_*y;
                lambda = 0.0;  //Start fresh for new row.
                for (int ix = 0 ; ix < dxMax_ ; ++ix)
                    {x = (double)ix + 0.5;
                    // Each pixel starts from the previous pixel's solution, nudged by tole so that
                    // the start never repeats a point exactly.
                    phi += tole; //Help solution from previous x.
                    lambda += tole; //Help solution from previous x.
                    double[] s = iterateXY2LL(x, y, lambda, phi);
                    // The first pixel with no solution ends the row, since every pixel further out
                    // lies beyond the map edge.
                    if ( s == null ) break;
                    lambda = s[0];
                    phi = s[1];
                    set4SymmetricPoints(ix, iy,
                        Math.toDegrees(lambda), Math.toDegrees(phi));
                }
            }
        }
    }
    
/**
   Newton iteration for the inverse transform, starting from the
   given lambda and phi (radians). Returns {lambda, phi} or null.
*/

private double[] iterateXY2LL(double x, double y, double lambda, double phi)

    {final int maxIter = 33;
    final double tole = 1.0e-5;
    
    //  Return null if no reverse transform:
    if (Math.abs(y) > ymRS_) return null;
    
    // Solves in projection units, so the residuals below compare directly with the forward
    // formula.
    double x_ = x*invRS_;
    double y_ = y*invRS_;
    double b, c, f1, f2, denom;
    double df1dl, df1dp, df2dl, df2dp, dphi, dl;
    double alpha, alpha2A, alpha1A;

    for (int iter = 0 ; iter < maxIter ; ++iter)
        {
        b = 0.5 * lambda;
        c = Math.cos(phi);
        double s = Math.sin(phi);
        double s_2 = Math.sin(2.0*phi);
        final double c2 = c * c;
        final double s2 = s * s;
        double s_lambda = Math.sin(lambda);
        double c_half_lambda = Math.cos(b);
        double s_half_lambda = Math.sin(b);
        final double cosAlpha = c * Math.cos(b);
        alpha = Math.acos(cosAlpha);
        alpha2A = 1.0 - cosAlpha * cosAlpha;
        alpha1A = 1.0 / alpha2A;
        // f1 and f2 hold sin(alpha) and 1/sin(alpha) here and are overwritten below with the
        // residuals.
        f1 = Math.sqrt(alpha2A);
        f2 = 1. / f1;
        final double alphaf = alpha*f2;
        final double alphaf3 = alphaf * alpha1A;
        df1dp = alpha1A * (0.25*s_lambda*s_2 - alphaf*s*s_half_lambda);
        df1dl = 0.5 * ( c2*s_half_lambda*s_half_lambda*alpha1A
                        + alphaf3 * c*c_half_lambda*s2 + cosPhi1_ );
        df2dp = 0.5 * ( s2*c_half_lambda*alpha1A
                        + alphaf3 * (1.0 - c_half_lambda*c_half_lambda)*c + 1.0 );
        df2dl = 0.125 * alpha1A * (s_2*s_half_lambda
                  - alphaf*c2*s*s_lambda);
        // The residuals are the forward x and y for the current estimate minus the target point.
        f1 = b*cosPhi1_ + alphaf*c*s_half_lambda - x_;
        f2 = 0.5*(alphaf*s + phi) - y_;
        // The two by two Newton step is solved by Cramer's rule, with denom as the Jacobian's
        // determinant.
        denom = df1dp * df2dl - df2dp * df1dl;
        phi += ( dphi  = -(f1 * df2dl - f2 * df1dl)/denom );
        lambda += ( dl = -(f2 * df1dp - f1 * df2dp)/denom );
        // If 33 iterations pass without converging, the last estimate is still returned when it is
        // in range.
        if ( Math.abs(dphi) < tole && Math.abs(dl) < tole )
            {break;}
        }

   //Make sure that the solution is not out of range:

   if (Math.abs(phi) > Math.PI/2) return null;

   if (Math.abs(lambda) > Math.PI) return null;
   
   return new double[]{lambda,phi};
   }


/**
   Draw a meridian on the base image.
*/

protected void drawMeridian
         (  Graphics2D g2d,
            double lambdaDeg,
            String legend
         )

    {
    double d = Math.abs(MapUtils.normalizeMP180(lambdaDeg - lambdaC_));
    // Meridians within 1e-5 degrees of the antimeridian lie on the outer border, which
    // drawBorderLines draws.
    if (d > 179.99999) return;
    
    super.drawMeridian(g2d,lambdaDeg,legend);
    }
    

    
/**
   Outer border lines for this projection.
*/

protected void drawBorderLines(Graphics2D g2d)

    {
    double lambdaDeg = lambdaC_ + 179.99999;
    // The edge meridian is sampled every 90/105, about 0.857, degrees from the equator to the
    // pole.
    final int np = 105;
    double fact = 90./np;

    Point2D.Double q;

    Point2D.Double[] dotsE = new Point2D.Double[2*np+1];
    Point2D.Double[] dotsW = new Point2D.Double[2*np+1];


    for (int j = 0 ; j <= np ; ++j)
        {double pj = fact*j;

         q = transformLL2XY(lambdaDeg,pj);
         // Index np - j runs from the equator (np) up to the north pole (0), and np + j, mirrored
         // about outCenterY_, runs down to the south pole (2np), so each array traces one curve
         // from pole to pole.
         dotsE[np - j] = new Point2D.Double(q.x,q.y);
         dotsE[np + j] = new Point2D.Double(q.x,2*outCenterY_ - q.y);

         // The west edge is the east edge mirrored about outCenterX_.
         dotsW[np - j] = new Point2D.Double(2*outCenterX_ - q.x,q.y);
         dotsW[np + j] = new Point2D.Double(2*outCenterX_ - q.x,
            2*outCenterY_ - q.y);

         }

    Bezier b;

    b = new Bezier(false,dotsE);
    b.draw(g2d);
    
    b = new Bezier(false,dotsW);
    b.draw(g2d);

    // The poles are straight lines of half length 0.5*PI*cosPhi1_, joined here between the two
    // edge curves at top and bottom.
    q = transformLL2XY(lambdaC_ + 180.,90.); 

    g2d.draw(new Line2D.Double(q.x,q.y,
        2*outCenterX_ - q.x,q.y));
        
    g2d.draw(new Line2D.Double(q.x,2*outCenterY_ - q.y,
        2*outCenterX_ - q.x,2*outCenterY_ - q.y));
        
    }

}
