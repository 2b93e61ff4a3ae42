/*
 * Maps longitude and latitude to Mayr map coordinates and back, scaled by the superclass's rS_ and
 * centred on outCenterX_ and outCenterY_. The forward transform keeps x proportional to longitude
 * times the square root of cos(latitude). It takes y from incomplete elliptic integrals, or from a
 * polynomial series when USE_ELLIPTIC is false. Because that y has no closed-form inverse,
 * transformXY2LL and calculateInverseArray both call iterateAbsYToPhiRad, a Newton iteration, to
 * recover the latitude for a y value. The two validate methods only log the elliptic and series
 * results side by side at trace level.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.Elliptic;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Mayr projection.
 *
 * <p>The Y coordinate is computed from incomplete elliptic integrals; a
 * power series approximation is kept for comparison.
 * </p>
 */
public class Mayr extends GlobalPseudocylindric
  {
  /** Logger **/
  private static final Logger LOGGER =
     LoggerFactory.getLogger( MethodHandles.lookup().lookupClass() );
  /**
   * Name of projection.
   */
  public static final String PROJECTION_NAME = "Mayr";
 
  /** Use elliptic functions. **/
  private static final boolean USE_ELLIPTIC = true;
  /** Compare series approx with the elliptic function. **/
  private static final boolean TEST_VALIDATE = false;
  
  /**
   * HEIGHT_FACTOR is the y, in units of rS_, that the forward transform gives at either pole. The
   * inverse also uses it to seed its iteration.
   */
  private static final double WIDTH_FACTOR = Math.PI;
  private static final double HEIGHT_FACTOR = 1.198140234716017;
  
  // Series coefficients
  private static final double A1 = -1/12d;
  /**
   * The coefficients multiply phi squared up to phi to the tenth, so the series is y ≈ phi·(1 −
   * phi²/12 − phi⁴/480 − …). Near the equator y is therefore close to phi.
   */
  private static final double A2 = -1/480d;
  private static final double A3 = -0.00047123015873015874;
  private static final double A4 = -9.627838403880071e-05;
  private static final double A5 = -2.2815424833654e-05;

  /** Math for elliptic integral **/
  private static final double MODULUS = 0.7071067811865476;
  /**
   * MODULUS2 is MODULUS squared (0.7071² ≈ 0.5). It is the value passed as the second argument of
   * every Elliptic call.
   */
  private static final double MODULUS2 = 0.5000000000000001;
  
  /**
   * Construct a projection with no margins.
   * @param width world map width in points
   * @param height world map height in points
   */
  public Mayr( int width, int height )
    { this( width, height, 0, 0 ); }
  
  /**
   * Construct a projection.
   * @param dim size of output view
   * @param margin margins of output view in points
   */
  public Mayr( Dimension dim, Dimension margin )
    { this( dim.width, dim.height, margin.width, margin.height ); }

  /**
   * Construct a projection.
   * @param width world map width in points
   * @param height world map height in points
   * @param xmargin margins in X in points
   * @param ymargin margins in Y in points
   */
  public Mayr( int width, int height, int xmargin, int ymargin )
    {
    super( PROJECTION_NAME, ProjProperties.PSEUDOCYLINDRIC, width, height, xmargin, ymargin,
        WIDTH_FACTOR, HEIGHT_FACTOR );
    }


  @Override
  public Point2D.Double transformLL2XYIgnoreMargins( double lon, double lat )
    {
    // Latitudes beyond ±90 throw, but longitude is not range-checked here and is handed to
    // lonToLambdaRad as given.
    double absLat = Math.abs( lat );
    if ( absLat > 90 )
      throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
    double x;
    double y;
    final double lam = lonToLambdaRad( lon );
    // Within 1e-5 degrees of the equator, sqrt(cos 0) = 1, so x equals lambda and y is exactly 0
    // without evaluating the integrals.
    if ( absLat < 1.0e-5 )
      {
      x = lam;
      y = 0.0;
      }
    else if ( ( 90 - absLat ) < 1.0e-5 )
      {
      // At the pole sqrt(cos 90°) is 0, so every longitude collapses to x = 0 and y takes the
      // fixed pole value.
      x = 0;
      y = ( lat > 0 ) ? HEIGHT_FACTOR : -HEIGHT_FACTOR;
      }
    else
      {
      // The integrals are evaluated on the absolute latitude, and the sign is applied afterwards,
      // so both hemispheres share one computation.
      final double phi = Math.toRadians( absLat );
      if ( USE_ELLIPTIC )
        {
        // For phi in (0, 90°), √2·sin(phi/2) stays below 1, so asin is defined. At 90° it reaches
        // exactly 1, val becomes π/2, and E and F become complete integrals.
        final double val = Math.asin( Math.sqrt( 2 ) * Math.sin( .5 * phi ) );
        final double e = Elliptic.ellipticE( val, MODULUS2 );
        final double f = Elliptic.ellipticF( val, MODULUS2 );
        y = 2 * Math.sqrt( 2 ) * ( e - .5 * f );
        }
      else
        {
        final double phi2 = phi * phi;
        final double phi4 = phi2 * phi2;
        final double phi6 = phi4 * phi2;
        final double phi8 = phi4 * phi4;
        final double phi10 = phi6 * phi4;
        y = phi * ( 1 + A1 * phi2 + A2 * phi4 + A3 * phi6 + A4 * phi8 + A5 * phi10 );
        }
      if ( lat < 0 )
        y = -y;
      // For example, at 60° latitude sqrt(cos) ≈ 0.707, so longitude 180° lands at about
      // 0.707π·rS_ from the centre.
      x = lam * Math.sqrt( Math.cos( phi ) );
      }

    // Screen y grows downward, so y is subtracted from the centre while x is added.
    x = outCenterX_ + x * rS_;
    y = outCenterY_ - y * rS_;
    return new Point2D.Double( x, y );
    }

  @Override
  public PointLL transformXY2LL( double xx, double yy )
    {
    // Converts to offsets from the map centre with y pointing up, which is the inverse of the
    // final step of the forward transform.
    final double x = xx - outCenterX_;
    final double y = outCenterY_ - yy;
    if ( ( Math.abs( x ) > dxMax_ ) || ( Math.abs( y ) > dyMax_ ) )
      return null;
    double absY = Math.abs( y );
    // An |y| larger than ymRS_ is treated as off the map, so the iteration is never started for
    // it.
    if ( absY > ymRS_ )
      return null; 
    // Any exception thrown during the iteration is logged at debug level and turned into a null
    // result, as is a NaN latitude.
    double phi = Double.NaN; 
    try
      { phi = iterateAbsYToPhiRad( absY ); }
    catch ( Exception exc )
      {
      LOGGER.debug("{}", exc.toString() );
      LOGGER.debug("y/RS {}", y * invRS_ );
      return null;
      }
    if ( Double.isNaN( phi ) )
      return null;
    if ( y < 0 )
      phi = -phi;
    // This rejects latitudes that the iteration pushed past a pole.
    if ( Math.abs( phi ) > .5 * Math.PI )
      return null;
    final double c = Math.cos( phi );
    final double xRs = x * invRS_;
    // The longitude comes from dividing out sqrt(cos phi). For example, x/rS_ = 1 at 60° gives
    // lambda ≈ 1.414 rad ≈ 81°. When cos is 0 the division is skipped and lambda is set to 0.
    final double lam = ( c > 0 ) ? xRs / Math.sqrt( c )  :  0;
    // Points whose recovered longitude exceeds ±180° lie outside the map outline, so the method
    // returns null.
    if ( Math.abs( lam ) > Math.PI )
      return null;
    double lat = Math.toDegrees( phi );
    double lon = Math.toDegrees( lam );    
    // The longitude computed so far is relative, so lambdaC_ is added back to it.
    return new PointLL( lambdaC_ + lon, lat );
    }


  /**
   * Fills the inverse lookup for one quadrant only, using pixel centres (index + 0.5).
   * set4SymmetricPoints places each value at its mirrored positions. Each row stops at the first
   * pixel whose longitude passes π, and the scan stops at the first row past ymRS_ or past the
   * pole.
   */
  @Override
  protected void calculateInverseArray()
    {
    synchronized ( this )
      {
      for ( int iy = 0; iy < dyMax_; iy++ )
        {
        double y = ( iy + .5 );
        if ( y > ymRS_ )
          break;
        double phi = iterateAbsYToPhiRad( y );
        if ( Double.isNaN( phi ) )
          continue;
        if ( phi > .5 * Math.PI )
          break;
        double lat = Math.toDegrees( phi );
        // The per-row factor is computed once because it depends only on latitude, so each pixel
        // needs just one multiply.
        double xfactor = invRS_ / Math.sqrt( Math.cos( phi ) );
        for ( int ix = 0; ix < dxMax_; ix++ )
          {
          double x = ( ix + .5 );
          double lam = x * xfactor;
          if ( lam > Math.PI )
            break;
          double lon = Math.toDegrees( lam );
          set4SymmetricPoints( ix, iy, lon, lat );
          }
        }
      }
    }
  
  
  /**
   * Newton's method for phi given |y|. It starts from a guess linear in y, where y/rS_ = 0.599
   * seeds about π/4. The derivative of y with respect to phi is sqrt(cos phi). The loop stops when
   * a step is under 1e-5 rad, or after 33 iterations, and returns the last estimate either way.
   */
  private double iterateAbsYToPhiRad( double absY )
    {
    if ( absY < 1.0e-10 )
      return 0;
    double yOverRS = absY * invRS_;
    // This may not be quite the right condition, but it avoids a
    // pointless iteration (threshold is just below HEIGHT_FACTOR)
    if ( yOverRS > 1.198130234716017 )
      return .5 * Math.PI;
    double phi = .5 * Math.PI * ( yOverRS / HEIGHT_FACTOR );
    for ( int iter = 0; iter < 33; iter++ )
      {
      double c = Math.cos( phi );
      double yEllipse;
      if ( USE_ELLIPTIC )
        {
        final double val = Math.asin( Math.sqrt( 2 ) * Math.sin( .5 * phi ) );
        final double e = Elliptic.ellipticE( val, MODULUS2 );
        final double f = Elliptic.ellipticF( val, MODULUS2 );
        yEllipse = 2 * Math.sqrt( 2 ) * ( e - .5 * f );
        }
      else
        {
        final double phi2 = phi * phi;
        final double phi4 = phi2 * phi2;
        final double phi6 = phi4 * phi2;
        final double phi8 = phi4 * phi4;
        final double phi10 = phi6 * phi4;
        yEllipse = phi * ( 1 + A1 * phi2 + A2 * phi4 + A3 * phi6 + A4 * phi8 + A5 * phi10 );
        }
      double yDiff = yEllipse - yOverRS;
      double yPrime = Math.sqrt( c );
      double dphi = -yDiff / yPrime;
      phi += dphi;
      if ( Math.abs( dphi ) < 1.0e-5 )
        break;
      }
    return phi;
    }
  

  
  /**
   * Logs the elliptic and series y values side by side at every 5° from 0 to 90°.
   */
  private void validateForward()
    {
    for ( int i = 0; i <= 90; i += 5 )
      {
      final double phi = Math.toRadians( i );
      final double val = Math.asin( Math.sqrt( 2 ) * Math.sin( .5 * phi ) );
      final double e = Elliptic.ellipticE( val, MODULUS2 );
      final double f = Elliptic.ellipticF( val, MODULUS2 );
      final double yE = 2 * Math.sqrt( 2 ) * ( e - .5 * f );
      
      final double phi2 = phi * phi;
      final double phi4 = phi2 * phi2;
      final double phi6 = phi4 * phi2;
      final double phi8 = phi4 * phi4;
      final double phi10 = phi6 * phi4;
      final double yM = phi * ( 1 + A1 * phi2 + A2 * phi4 + A3 * phi6 + A4 * phi8 + A5 * phi10 );
      LOGGER.trace("phi {}, yE {}, yM {}", i, yE, yM );
      }
    }
  

  /**
   * Runs the same Newton inversion with the elliptic form and with the series, for y/rS_ from 0.05
   * to 1.15 in steps of 0.1, and logs both latitudes.
   */
  private void validateInverse()
    {
    for ( int i = 5; i < 120; i += 10 )
      {
      double y = .01 * i;
      
      double phiE = y / HEIGHT_FACTOR * ( .5 * Math.PI );
      for ( int iter = 0; iter < 33; iter++ )
        {
        double c = Math.cos( phiE );
        final double val = Math.asin( Math.sqrt( 2 ) * Math.sin( .5 * phiE ) );
        final double e = Elliptic.ellipticE( val, MODULUS2 );
        final double f = Elliptic.ellipticF( val, MODULUS2 );
        final double yE = 2 * Math.sqrt( 2 ) * ( e - .5 * f );
        double yDiff = yE - y;
        double yPrime = Math.sqrt( c );
        double dphi = -yDiff / yPrime;
        phiE += dphi;
        if ( Math.abs( dphi ) < 1.0e-5 )
          break;
        }
      
      double phiM = y / HEIGHT_FACTOR * ( .5 * Math.PI );
      for ( int iter = 0; iter < 33; iter++ )
        {
        final double phi2 = phiM * phiM;
        final double phi4 = phi2 * phi2;
        final double phi6 = phi4 * phi2;
        final double phi8 = phi4 * phi4;
        final double phi10 = phi6 * phi4;
        final double yE = phiM * ( 1 + A1 * phi2 + A2 * phi4 + A3 * phi6 + A4 * phi8 + A5 * phi10 );
        double yDiff = yE - y;
        // The series path uses the exact term-by-term derivative of the polynomial, rather than
        // sqrt(cos phi).
        double yPrime = 1.0 + 3 * A1 * phi2 + 5 * A2 * phi4 + 7 * A3 * phi6 + 9 * A4 * phi8 + 11 * A5 * phi10;
        double dphi = -yDiff / yPrime;
        phiM += dphi;
        if ( Math.abs( dphi ) < 1.0e-5 )
          break;
        }
      LOGGER.trace("i {}, phiE {}, phiM {}", i, phiE, phiM );
      }
    }
  
  
  }
