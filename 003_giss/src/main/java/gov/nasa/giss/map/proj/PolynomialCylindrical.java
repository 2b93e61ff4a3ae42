/*
 * Base for cylindric projections where x = a1*lambda and y is an odd polynomial in latitude with
 * coefficients c1 to c9. Subclasses supply the coefficients through setPolynomialConstants, which
 * precomputes the derivative coefficients and then calls autoscale. prepareScaling sizes the map
 * from the polynomial's value at the edges. The forward transform evaluates the polynomial in
 * Horner form, and both inverse paths solve it for latitude with Newton-Raphson.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class
PolynomialCylindrical
extends
GlobalCylindric
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private double a1_ = 1.0;
	/**
	 * With the defaults c1 = 1 and the other coefficients 0, y is simply phi until constants are
	 * set.
	 */
	private double c1_ = 1.0, c3_, c5_, c7_, c9_;
	/**
	 * Derivative coefficients, so that dy/dphi = c1 + 3*c3*phi^2 + 5*c5*phi^4 + 7*c7*phi^6 +
	 * 9*c9*phi^8.
	 */
	private double threeC3_, fiveC5_, sevenC7_, nineC9_;
	private boolean maxNIs5_;
	
	public PolynomialCylindrical(String name, int width, int height, int xmargin,
			int ymargin)
	{
		super(name, ProjProperties.CYLINDRIC, width, height, xmargin, ymargin,
				M_PI, M_PI_2);
	}

	/**
	 * At least one constant is required, because polyConstants[0] is read unconditionally; more
	 * than five throws. Coefficients beyond those given keep their earlier values.
	 */
	protected final void setPolynomialConstants(double a1, double ... polyConstants)
	{
		if (polyConstants.length > 5)
		{
			LOGGER.error("Too many polynomial constants.");
			throw new RuntimeException("We are not yet coded to handle constants beyond C9");
		}
		
		a1_ = a1;
		c1_ = polyConstants[0];
		if (polyConstants.length > 1)
		{
			c3_ = polyConstants[1];
			if (polyConstants.length > 2)
			{
				c5_ = polyConstants[2];
				if (polyConstants.length > 3)
				{
					c7_ = polyConstants[3];
					if (polyConstants.length > 4)
					{
						c9_ = polyConstants[4];
					}
				}
			}
		}
		maxNIs5_ = (c7_ == 0 && c9_ == 0);
		
		threeC3_ = 3*c3_;
		fiveC5_ = 5*c5_;
		sevenC7_ = 7*c7_;
		nineC9_ = 9*c9_;
		
		maxNIs5_ = false;

		// autoscale runs last, after all coefficients and derived values are in place.
		autoscale();
	}
	
	@Override
	protected void prepareScaling()
	{
		// The width factor is x at lambda = pi; the height factor uses the forward y's Horner form
		// with phiRad replaced by M_PI_2 and phiRad2 by M_PI2OVER4.
		double wfactor = a1_*M_PI;
		
		double hfactor;
		if (maxNIs5_)
			hfactor = M_PI_2*(c1_ + M_PI2OVER4*(c3_ + c5_*M_PI2OVER4));
		else
			hfactor = M_PI_2*(c1_ + M_PI2OVER4*(c3_ + M_PI2OVER4*(c5_ + M_PI2OVER4*
					(c7_ + c9_*M_PI2OVER4))));
		
		setSizeFactors(wfactor, hfactor);
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
	   if (Math.abs(lat) > 90)
	      throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
	
	   double phiRad = Math.toRadians(lat);
	   double phiRad2 = phiRad*phiRad;
	   
	   // x is linear in longitude, so its inverse below needs no iteration.
	   double x = a1_*lonToLambdaRad(lon);
	
		double y;
		if (maxNIs5_)
			y = phiRad*(c1_ + phiRad2*(c3_ + c5_*phiRad2));
		else
			y = phiRad*(c1_ + phiRad2*(c3_ + phiRad2*(c5_ + phiRad2*(c7_ + c9_*phiRad2))));
			
	   x = outCenterX_ + x*rS_;
	   y = outCenterY_ - y*rS_;
	
	   return new Point2D.Double(x, y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
			return null;
		
		double lambdaRad = x*invRS_/a1_;
		if (Math.abs(lambdaRad) > M_PI)
			return null;
		
		// Use Newton-Raphson to invert the transform.
		double dphiRad;
		double yOverRS = y*invRS_;
		// The starting guess is linear in y and maps y = ymRS_ to pi/2.
		double phiRad = M_PI_2*y/ymRS_;
		double phiRad2, func, dfunc;
		// Integer division makes this 33 iterations.
		final int NITER = 1000/30;
		for (int iter = 0; iter < NITER; iter++)
		{
			phiRad2 = phiRad*phiRad;
			
			if (maxNIs5_)
			{
				func = phiRad*(c1_ + phiRad2*(c3_ + c5_*phiRad2)) - yOverRS;
				dfunc = c1_ + phiRad2*(threeC3_ + phiRad2*fiveC5_);
			}
			else
			{
				func = phiRad*(c1_ + phiRad2*(c3_ + phiRad2*(c5_ + phiRad2*(c7_ + c9_*phiRad2))))
						- yOverRS;
				dfunc = c1_ + phiRad2*(threeC3_ + phiRad2*(fiveC5_ + phiRad2*
						(sevenC7_ + nineC9_*phiRad2)));
			}
			// A Newton step divides by dfunc, so a coefficient set whose derivative vanishes in
			// range gives infinite or NaN steps.
			dphiRad = -func/dfunc;
			phiRad += dphiRad;
			if (Math.abs(dphiRad) < 1.e-5)
				break;
		}
		
		// Rows past a pole are rejected only after solving for latitude.
		if (Math.abs(phiRad) > M_PI_2)
			return null;
		
		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);
		return new PointLL(lambdaC_ + lambda, phi);
	}

	@Override
	protected void calculateInverseArray()
	{
		final double fuzz = 1.e-5;
		
		// Use Newton-Raphson to invert the transform.
		double dphiRad;
		double phiRad, phiRad2, func, dfunc;
		double yOverRS;
		final int NITER = 1000/30;
		// Each row's Newton search starts from the previous row's solution, nudged by fuzz; the
		// first row starts at 2*fuzz.
		phiRad = fuzz;
		
		synchronized (this)
		{
			for (int iy = 0; iy < dyMax_; iy++)
			{
				double y = iy + 0.5;
				yOverRS = y*invRS_;
				phiRad += fuzz;
				
				for (int iter = 0; iter < NITER; iter++)
				{
					phiRad2 = phiRad*phiRad;
					
					if (maxNIs5_)
					{
						func = phiRad*(c1_ + phiRad2*(c3_ + c5_*phiRad2)) - yOverRS;
						dfunc = c1_ + phiRad2*(threeC3_ + phiRad2*fiveC5_);
					}
					else
					{
						func = phiRad*(c1_ + phiRad2*(c3_ + phiRad2*(c5_ + phiRad2*(c7_ + c9_*phiRad2))))
								- yOverRS;
						dfunc = c1_ + phiRad2*(threeC3_ + phiRad2*(fiveC5_ + phiRad2*
								(sevenC7_ + nineC9_*phiRad2)));
					}
					dphiRad = -func/dfunc;
					phiRad += dphiRad;
					if (Math.abs(dphiRad) < fuzz)
						break;
				}
				
				// Rows go outward from the equator, so the first latitude past pi/2 ends the
				// table.
				if (phiRad > M_PI_2)
					break;
				double phi = Math.toDegrees(phiRad);
				for (int ix = 0; ix < dxMax_; ix++)
				{
					double x = ix + 0.5;
					// lambda depends only on ix and grows with it, so the first column past pi
					// ends the row.
					double lambdaRad = x*invRS_/a1_;
					if (lambdaRad > M_PI)
						break;
					set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi);
				}
			}
		}
	}
}
