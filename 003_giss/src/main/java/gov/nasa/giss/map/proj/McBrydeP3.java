/*
 * Maps longitude and latitude to McBryde P3 coordinates and back, with two formulas that meet at
 * JOIN_LAT. Below the join y follows √(3π)·sin(phi/3). Above it y comes from an auxiliary angle
 * theta, and YSHIFT moves it toward the equator so the two pieces line up. The x scale depends on
 * latitude through 2cos(2phi/3) − 1 or 2cos(2theta/3) − 1. When interrupted, each point is placed
 * relative to its gore's central longitude. finishScaling caches products of rS_ that the inverse
 * methods read, so it must run before they are used.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Implementation of the McBryde P3 projection.
 *
 * <p>Below JOIN_LAT a parabolic formula in sin(phi/3) is used; above it a
 * flat-polar formula is used, shifted in Y by YSHIFT so the two parts meet.
 * The projection can be shown interrupted.
 * </p>
 */
public class McBrydeP3 extends InterruptedPseudocylindric
  {
  /** Name of projection. */
  public static final String PROJECTION_NAME = "McBryde P3";
  
  /** Projection properties. */
  public static final int PROPERTIES = ProjProperties.INTERRUPTED | ProjProperties.PSEUDOCYLINDRIC | ProjProperties.FUSION;

  
  /**
   * JOIN_LAT is given in degrees. The forward transform compares |lat| with it, while the inverse
   * compares |y| with joinYRS_, which is derived from it.
   */
  private static final double JOIN_LAT = 49.3393888889;
  private static final double JOIN_LAT_RAD =  Math.toRadians( JOIN_LAT );
  /**
   * YSHIFT is subtracted from |y| in the forward upper branch and added back in the inverse.
   */
  private static final double YSHIFT = 0.035509;
  private static final double SQRT_3PI = 3.0699801238394655;
  private static final double SQRT_3OVERPI = 0.9772050238058397;
  private static final double THREE_SQRT6 = 3.0 * Math.sqrt( 6.0 );
  private static final double SQRT_6OVER7 = Math.sqrt( 6.0 / 7.0 );
  private static final double SQRT_7OVER6 = 1.0 / SQRT_6OVER7;
  private static final double NINE_OVER_SQRT7 = 9.0 / Math.sqrt( 7.0 );
  private static final double WIDTH_FACTOR = SQRT_3PI;
  /**
   * This is the upper formula at 90°, where sin theta = 7/(3√6) ≈ 0.953, minus YSHIFT. It is the
   * pole's y in units of rS_.
   */
  private static final double HEIGHT_FACTOR = NINE_OVER_SQRT7
      * Math.sin( Math.asin( 7.0 / THREE_SQRT6 ) / 3.0 )
      - YSHIFT;

  /** set for finishScaling */
  private double rSSqrt3OverPi_;
  private double invRSSqrt3Pi_;
  private double sqrt7Over6OverRs_;
  private double xFactor0_;
  /** abs y of the join between the two formulas */
  private double joinYRS_;
  

    
  /**
   * Construct a projection with no margins.
   * @param width world map width in points
   * @param height world map height in points
   */
  public McBrydeP3( int width, int height )
    { this( width, height, 0, 0 ); }

  
  /**
   * Construct a projection.
   * @param dim size of output view
   * @param margin margins of output view in points
   */
  public McBrydeP3( Dimension dim, Dimension margin )
    { this( dim.width, dim.height, margin.width, margin.height ); }
    
  /**
   * Construct a projection.
   * @param width world map width in points
   * @param height world map height in points
   * @param xmargin margins in X in points
   * @param ymargin margins in Y in points
   */
  public McBrydeP3( int width, int height, int xmargin, int ymargin )
    {
    super( PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
        WIDTH_FACTOR, HEIGHT_FACTOR );
    
    // Parameter 0 is cast to a list parameter and set to the McBryde continent interruption.
    // parameterChanged applies it, and finishScaling is called last so the cached values match the
    // final rS_.
    ProjListParameter interrupt = ( (ProjListParameter)getParameter(0) );
    interrupt.setDefault( Interruption.CONTINENTS_MCBRYDE.toString() );
    interrupt.setValue( Interruption.CONTINENTS_MCBRYDE.toString() );
    parameterChanged( null );
    finishScaling();
    }


  @Override
  protected final void finishScaling()
    {
    rSSqrt3OverPi_ = rS_ * SQRT_3OVERPI;
    invRSSqrt3Pi_ = 1 / ( rS_ * SQRT_3PI );
    sqrt7Over6OverRs_ = SQRT_7OVER6 * invRS_;
    xFactor0_ = 1.0 / rSSqrt3OverPi_;
    // The join height is taken from the lower formula at JOIN_LAT, so |y| above joinYRS_ selects
    // the upper inverse branch.
    final double yy = SQRT_3PI * Math.sin( JOIN_LAT_RAD / 3 );
    joinYRS_ = yy * rS_;    
    }
  

  @Override
  public Point2D.Double transformLL2XYIgnoreMargins( double lon, double lat )
    {
    double absLat = Math.abs( lat );
    if ( absLat > 90 )
      throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
    // On the equator 2cos(0) − 1 = 1, so x reduces to SQRT_3OVERPI·lambda. Interrupted maps skip
    // this shortcut because they need the gore offset.
    if ( ( lat == 0 ) && ! isShowingInterrupted() )
      {
      double x = SQRT_3OVERPI * lonToLambdaRad( lon );
      double y = 0;
      x = outCenterX_ + x * rS_;
      y = outCenterY_ - y * rS_;
      return new Point2D.Double( x, y );      
      }

    double phi = Math.toRadians( lat );
    double theta = 0;
    double phi3 = 0;
    double y;
    if ( absLat > JOIN_LAT  )
      {
      theta = Math.asin( 7 * Math.sin( phi ) / THREE_SQRT6 );
      y = NINE_OVER_SQRT7 * Math.sin( theta / 3 );
      if ( lat > 0 )
        y -= YSHIFT;
      else
        y += YSHIFT;
      }
    else
      {
      phi3 = phi / 3;
      y = SQRT_3PI * Math.sin( phi3 );
      }

    double x;
    if ( isShowingInterrupted() )
      {
      // getGore is read with gore[1] as the central longitude and gore[2] as an upper bound. A
      // longitude beyond gore[2] is wrapped by subtracting 360 before taking its offset from the
      // centre.
      final double[] gore = getGore( lon, lat );
      final double clon = gore[1];
      double dlon = MapUtils.normalizeMP180( lon ) - clon;
      if ( MapUtils.normalizeMP180( lon ) > gore[2] )
        dlon -= 360;
      double dx = Math.toRadians( dlon );
      if ( absLat > JOIN_LAT  )
        {
        // Only the offset from the gore centre is scaled with latitude, using the same factor as
        // the uninterrupted branch.
        dx *= SQRT_6OVER7 * ( 2 * Math.cos( theta * 2 / 3 ) - 1 );
        }
      else
        {
        dx *= SQRT_3OVERPI * ( 2 * Math.cos( phi3 * 2 ) - 1 );
        }
      // The gore centre is placed at its equatorial x, so each gore is drawn around its own
      // central meridian.
      double cx = SQRT_3OVERPI * lonToLambdaRad( clon );

      x = ( cx + dx );        
      }
    else
      {
      x = lonToLambdaRad( lon );
      if ( absLat > JOIN_LAT  )
        {
        x *= SQRT_6OVER7 * ( 2 * Math.cos( theta * 2 / 3 ) - 1 );
        }
      else
        {
        x *= SQRT_3OVERPI * ( 2 * Math.cos( phi3 * 2 ) - 1 );
        }
      }

    x = outCenterX_ + x * rS_;
    y = outCenterY_ - y * rS_;
    return new Point2D.Double( x, y );
    }


  @Override
  public PointLL transformXY2LL( double xx, double yy )
    {
    final double x = xx - outCenterX_ ;
    final double y = outCenterY_ - yy;
    if ( ( Math.abs( x ) > dxMax_ ) || ( Math.abs( y ) > dyMax_ ) )
      return null;
    double phi;
    double xFactor;
    if ( Math.abs( y ) > joinYRS_ )
      {
      // Adding YSHIFT undoes the forward shift. theta then inverts y = (9/√7)·sin(theta/3), and
      // phi inverts sin theta = 7·sin phi/(3√6).
      final double yOverRS = Math.abs( y ) * invRS_ + YSHIFT;
      final double theta = 3 * Math.asin( yOverRS / NINE_OVER_SQRT7 );
      final double sin = Math.sin( theta );
      phi = Math.asin( sin * THREE_SQRT6 / 7 );
      if ( Double.isNaN( phi ) || phi > .5 * Math.PI )
        return null;
      if ( y < 0 )
        phi = 0.0 - phi;
      // This is the reciprocal of the forward x scale for the row, already divided by rS_.
      xFactor = sqrt7Over6OverRs_ / ( 2 * Math.cos( theta * 2 / 3 ) - 1 );
      }
    else
      {
      // The lower branch works on signed y, so phi comes out with its sign directly, with no
      // separate negation.
      phi = 3 * Math.asin( y * invRSSqrt3Pi_ );
      xFactor = 1 / ( rSSqrt3OverPi_ * ( 2 * Math.cos( phi * 2 / 3 ) - 1 ) );
      }
    // getLongitudeForX receives the row's factor, the equator factor and the hemisphere. A NaN
    // result means x falls outside the map, and null is returned.
    final double lon = getLongitudeForX( x, xFactor, xFactor0_, ( phi > 0 ) );
    if ( Double.isNaN( lon ) )
      return null;
    final double lat = Math.toDegrees( phi );
    return new PointLL( lon, lat );
    }


  /**
   * Scans every pixel centre in both signs of x and y and stores each one with setPoint, rather
   * than mirroring a quadrant.
   */
  @Override
  protected void calculateInverseArray()
    {
    synchronized ( this )
      {
      for ( int iy = -dyMax_; iy < dyMax_; iy++ )
        {
        final double y = ( iy + .5 );
        final double phi;
        final double xFactor;
        if ( Math.abs( y ) > joinYRS_ )
          {
          // In the upper rows YSHIFT is applied away from zero according to the sign of y, so
          // southern rows get the shift with the opposite sign to northern ones.
          double yOverRS = y * invRS_;
          if ( y > 0 )
            yOverRS += YSHIFT;
          else
            yOverRS -= YSHIFT;
          final double theta = 3 * Math.asin( yOverRS / NINE_OVER_SQRT7 );
          final double sin = Math.sin( theta );
          phi = Math.asin( sin * THREE_SQRT6 / 7 );
          if ( phi > .5 * Math.PI )
            continue;
          xFactor = sqrt7Over6OverRs_ / ( 2 * Math.cos( theta * 2 / 3 ) - 1 );
          }
        else
          {
          phi = 3 * Math.asin( y * invRSSqrt3Pi_ );
          xFactor = 1 / ( rSSqrt3OverPi_ * ( 2 * Math.cos( phi * 2 / 3 ) - 1 ) );
          }
        final double lat = Math.toDegrees( phi );
        for ( int ix = -dxMax_; ix < dxMax_; ix++ )
          {
          final double x = ( ix + .5 );
          final double lon = getLongitudeForX( x, xFactor, xFactor0_, ( phi > 0 ) );
          if ( ! Double.isNaN( lon ) )
            setPoint( ix, iy, lon, lat );
          }
        }
      }
    }
  
  
  
  }
