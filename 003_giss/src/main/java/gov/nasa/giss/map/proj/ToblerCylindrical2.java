/*
 * Sets up Tobler Cylindrical II by handing the coefficients 1, 1, 1/6 and 1/24 to
 * PolynomialCylindrical, which holds all the transform code; the Dimension constructor unpacks
 * width and height from size and margin.
 */
package gov.nasa.giss.map.proj;

import java.awt.Dimension;

/**
 * Tobler's second world cylindrical projection.
 *
 */
public class ToblerCylindrical2 extends PolynomialCylindrical {
  
  public static final String PROJECTION_NAME = "Tobler Cylindrical II";
  
  private final static double C1 = 1.;
  
  private final static double C3 = 1./6.;
  
  private final static double C5 = 1./24.;
      
  public ToblerCylindrical2(int width, int height) {
    this(width, height, 0, 0);
  }
  
  
  public ToblerCylindrical2(Dimension size, Dimension margin) {
    this(size.width, size.height, margin.width, margin.height);
  }

  public ToblerCylindrical2(int width, int height, int xmargin, int ymargin) {
    super(PROJECTION_NAME, width, height, xmargin, ymargin);
    setPolynomialConstants(C1, C1, C3, C5);
  }

}
