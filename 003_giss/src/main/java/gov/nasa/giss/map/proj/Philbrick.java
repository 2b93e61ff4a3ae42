/*
 * Maps longitude and latitude through a fusion projection: points are first rotated by
 * rotMatrices_, then the Mollweide formulas apply above JOIN_LAT and a formula with y = phi and x
 * = lambda*cos(phi) applies below it. The Mollweide part is raised by YSHIFT, and the whole map by
 * half of YSHIFT. transformXY2LL and calculateInverseArray reverse those steps and undo the
 * rotation with rotMatrices_.inverse. The lookup table covers the full height but only half the
 * width, because the shape is mirrored only across the central meridian. The border is drawn as
 * two Bezier curves built by the forward transform with rotation turned off.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.map.LonLatRotator;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Philbrick
extends BiSymmetricProjection
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	public static final String PROJECTION_NAME = "Philbrick Sinu-Mollweide";

	public static final int PROPERTIES = ProjProperties.FUSION;
		
	private static final double JOIN_LAT = -40.736666666666;

	private static final double JOIN_LAT_RAD = Math.toRadians(JOIN_LAT);

	private static final double YSHIFT = 0.0528;

	private static final double WIDTH_FACTOR = SQRT2 * 2;

	private static final double HEIGHT_FACTOR = M_PI_2;
		
	/**
	 * If the superclass constructor calls setCenter, this field is still null then, because field
	 * initializers run after super() returns; setCenter's null check covers that case.
	 */
	private LonLatRotator rotMatrices_ = new LonLatRotator(0, 0, 0);

	public Philbrick(int width, int height) {
		this(width, height, 0, 0);
	}

	public Philbrick(Dimension size, Dimension margin) {
		this(size.width, size.height, margin.width, margin.height);
	}

	public Philbrick(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
				WIDTH_FACTOR, HEIGHT_FACTOR);
		rotMatrices_.setAngles(0, 55);
	}
	
	/**
	 * The latitude goes only to the superclass; the rotation uses the new longitude and the fixed
	 * second angle 55.
	 */
	@Override
	public void setCenter(double lon, double lat)
	{
		super.setCenter(lon, lat);
		if (rotMatrices_ == null)
			rotMatrices_ = new LonLatRotator(0, 0, 0);
		rotMatrices_.setAngles(lon, 55);
	}
	
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		return transformLL2XYIgnoreMargins2(lon, lat, true);
	}

	/**
	 * With rotate false only lonToLambda is applied, and makeOuterBezier uses this to trace the
	 * edge meridian.
	 */
	private Point2D.Double transformLL2XYIgnoreMargins2(double lon, double lat, boolean rotate)
	{
		if (Math.abs(lat) > 90)
		   throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		
		double lonP, latP;
		if (rotate)
		{
	      double[] llP = rotMatrices_.rotate(lon, lat);
	      lonP = llP[0];
	      latP = llP[1];
		}
		else
		{
			lonP = lonToLambda(lon);
			latP = lat;
		}
		double lambdaRad = Math.toRadians(lonP);
		double phiRad = Math.toRadians(latP);
			
		double y, x;
		// Near the pole the Newton step would divide by 1 + cos(2*theta), which is zero at theta =
		// pi/2, so the Mollweide pole value y = SQRT2, x = 0 is used directly.
		if (latP > 89.99999)
		{
			y = SQRT2;
			x = 0;
			y += YSHIFT;
		}
		else if (latP > JOIN_LAT)
		{
			// Use Mollweide's formulas
			double piSinPhi = M_PI*Math.sin(phiRad);
			double thetaRad = phiRad;
			// Newton iteration for 2*theta + sin(2*theta) = pi*sin(phi), starting at theta = phi;
			// it stops after 33 steps or once a step is below 1e-5 radians.
			for (int iter = 0; iter < 33; iter++)
			{
				double twoThetaRad = 2*thetaRad;
				double dthetaRad = 0.5*(piSinPhi - twoThetaRad - Math.sin(twoThetaRad))/(1 +
						Math.cos(twoThetaRad));
				thetaRad += dthetaRad;
				if (Math.abs(dthetaRad) < 1.e-5)
					break;
			}
			y = SQRT2*Math.sin(thetaRad);
			x = lambdaRad*SQRT2*Math.cos(thetaRad)*M_2OVERPI;
			y += YSHIFT;
		}
		else
		{
			// Plate Carree
			y = phiRad;
			x = lambdaRad*Math.cos(phiRad);
		}
		
		// Applies to both branches, so the whole map is shifted by half of YSHIFT.
		y += 0.5*YSHIFT;
		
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

		// Converts to unit coordinates and removes the common half shift before the branch test,
		// so y is compared with JOIN_LAT_RAD in the units of the lower branch, where y equals phi.
		y *= invRS_;
		y -= 0.5*YSHIFT;
		
		double phiPRad, divisor;
		double lambdaPRad;
		if (y > JOIN_LAT_RAD)
		{
			// Use inverse Mollweide formula
			y -= YSHIFT;
			double sinTheta = y*M_1_SQRT2;
			// Only the upper bound needs a check, because this branch already requires y above
			// JOIN_LAT_RAD.
			if (sinTheta > 1)
				return null;
			double thetaRad = Math.asin(sinTheta);
			phiPRad = Math.asin((2*thetaRad + Math.sin(2*thetaRad))*M_1OVERPI);
			// Inverts x = lambda*SQRT2*cos(theta)*2/pi*rS_ for lambda, leaving the pixel x to be
			// multiplied in.
			divisor = M_PI_2*invRS_*M_1_SQRT2/Math.cos(thetaRad);
		}
		else
		{
			// Use inverse Plate Carree
			phiPRad = y;
			if (phiPRad < -M_PI_2)
				return null;
			// Inverts x = lambda*cos(phi)*rS_.
			divisor = invRS_/Math.cos(phiPRad);
		}
		
		lambdaPRad = x*divisor;
		if (Math.abs(lambdaPRad) > M_PI)
			return null;
			
		double lambdaP = Math.toDegrees(lambdaPRad);
		double phiP = Math.toDegrees(phiPRad);
	
		// The values are in the rotated frame; rotMatrices_.inverse reverses the rotate call made
		// by the forward transform.
		double[] ll = rotMatrices_.inverse(lambdaP, phiP);
		return new PointLL(ll[0], ll[1]);
	}

	@Override
	protected void calculateInverseArray()
	{
		synchronized (this)
		{
			// Rows span both hemispheres because the map is not symmetric in latitude.
			for (int iy = -dyMax_; iy < dyMax_; iy++)
			{
				double y = iy + 0.5;
				y *= invRS_;
				y -= 0.5*YSHIFT;
				
				double phiPRad, divisor;
				
				if (y > JOIN_LAT_RAD)
				{
					// Use inverse Mollweide formula
					y -= YSHIFT;
					double sinTheta = y*M_1_SQRT2;
					// y rises with iy, so once a row is above the top every later row is too; rows
					// below the bottom use continue because later rows may still be valid.
					if (sinTheta > 1)
						break;
					double thetaRad = Math.asin(sinTheta);
					phiPRad = Math.asin((2*thetaRad + Math.sin(2*thetaRad))*M_1OVERPI);
					divisor = M_PI_2*invRS_*M_1_SQRT2/Math.cos(thetaRad);
				}
				else
				{
					// Use inverse Plate Carree
					phiPRad = y;
					if (phiPRad < -M_PI_2)
						continue;
					divisor = invRS_/Math.cos(phiPRad);
				}
				double phiP = Math.toDegrees(phiPRad);
	
				for (int ix = 0; ix < dxMax_; ix++)
				{
					double x = ix + 0.5;
					double lambdaPRad = x*divisor;
					if (Math.abs(lambdaPRad) > M_PI)
						continue;

					double lambdaP = Math.toDegrees(lambdaPRad);
					double[] ll = rotMatrices_.inverse(lambdaP, phiP);
					// Subtracting lambdaC_ stores a longitude offset from the centre, like the
					// lambda-only values Parabolic stores.
					ll[0] -= lambdaC_;
					
					// Each point is stored for column ix and its mirror across the central
					// meridian.
					set2SymmetricPoints(ix, iy, ll[0], ll[1]);
				}
			}
		}
	}
	
	@Override
	protected void drawBorderLines(Graphics2D g2d)
	{
		Bezier[] curves = makeOuterBezier();
		if (curves != null)
		{
			curves[0].draw(g2d);
			curves[1].draw(g2d);
		}
	}
	
	/**
	 * Traces 271 points from -90 to 90 degrees in steps of 180/270 degrees along a longitude just
	 * inside 180 degrees from the centre; each west point is the east point mirrored about
	 * outCenterX_.
	 */
	protected Bezier[] makeOuterBezier()
	{
		double edgeLon = lambdaC_ + 179.99999;
		int np = 270;
		double fact = 180./(double)np;
		Point2D.Double[] dotsE = new Point2D.Double[np+1];
		Point2D.Double[] dotsW = new Point2D.Double[np+1];
		
		// Build arrays of endpoints
		for (int j = 0; j <= np; j++)
		{
			double lat = -90.0 + fact*j;
			Point2D.Double dot = transformLL2XYIgnoreMargins2(edgeLon, lat, false);
			if (dot == null)
			{
				LOGGER.debug("Got null XY for border lon {}, lat {}", edgeLon, lat);
				break;
			}
			dotsE[j] = new Point2D.Double(dot.x, dot.y);
			dot.x = 2*outCenterX_ - dot.x;
			dotsW[j] = new Point2D.Double(dot.x, dot.y);
		}
		
		Bezier[] curves = new Bezier[]
		{new Bezier(false, dotsE), new Bezier(false, dotsW)};
		
		return curves;
	}

	@Override
	protected void drawMeridian(Graphics2D g2d, double lon, String label)
	{
		// The meridian 180 degrees from the centre coincides with the border that drawBorderLines
		// already draws, so it is skipped.
		double absLambda = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));
		if (absLambda > 179.99999)
			return;
		super.drawMeridian(g2d, lon, label);
	}
}
