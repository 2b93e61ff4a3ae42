package gov.nasa.giss.map.proj;

import java.awt.Dimension;

/**
 * Tobler's first world cylindrical projection.
 *
 */
public class ToblerCylindrical1 extends PolynomialCylindrical {
  
  public static final String PROJECTION_NAME = "Tobler Cylindrical I";
  
  private final static double C1 = 1.;
  
  private final static double C3 = 1./6.;
      
  public ToblerCylindrical1(int width, int height) {
    this(width, height, 0, 0);
  }
  
  
  public ToblerCylindrical1(Dimension size, Dimension margin) {
    this(size.width, size.height, margin.width, margin.height);
  }

  public ToblerCylindrical1(int width, int height, int xmargin, int ymargin) {
    super(PROJECTION_NAME, width, height, xmargin, ymargin);
    // Differs from Tobler Cylindrical II only in the zero last coefficient.
    setPolynomialConstants(C1, C1, C3, 0.);
  }

}
