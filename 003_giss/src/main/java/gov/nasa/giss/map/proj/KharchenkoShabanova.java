/*
 * Defines a fixed cylindrical projection by handing one set of constants to PolynomialCylindrical;
 * the class adds no transform code of its own.
 */
package gov.nasa.giss.map.proj;

import java.awt.Dimension;

/**
 * <p>
 * Title: JAVAMap
 * </p>
 *
 * <p>
 * Description: Kharchenko-Shabanova projection, a special case of
 * PolynomialCylindrical.
 * </p>
 */
public class KharchenkoShabanova
extends PolynomialCylindrical {

  /** Kharchenko-Shabanova. */
  public static final String PROJECTION_NAME = "Kharchenko-Shabanova";


  private final static double COS10 = Math.cos(Math.toRadians(10.0));

  // Polynomial coefficients.
  private final static double C1 = 0.99;
  private final static double C3 = 0.0026263;
  private final static double C5 = 0.10734;

  public KharchenkoShabanova(final int width, final int height) {
    this(width, height, 0, 0);
  }

  public KharchenkoShabanova(final Dimension size, final Dimension margin) {
    this(size.width, size.height, margin.width, margin.height);
  }

  public KharchenkoShabanova(final int width, final int height,
                             final int xmargin, final int ymargin) {
    super(PROJECTION_NAME, width, height, xmargin, ymargin);

    // Sets the constants once, at construction: cos 10° ≈ 0.9848 is passed first, then C1, C3 and
    // C5.
    setPolynomialConstants(COS10, C1, C3, C5);
  }
}
