/*
 * Maps longitude and latitude to screen points with x = sec φ′ sin λ′ and y = tan φ′ cos λ′. Here
 * λ′ and φ′ come from rotMatrices_, which setCenter keeps in step with the map centre.
 * transformXY2LL and calculateInverseArray solve the same formulas in closed form and then rotate
 * back. fillCorners_ is set from the boolean parameter and followed by autoscale; it decides
 * whether points beyond 60° rotated latitude are dropped or the bounding rectangle is filled.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.LonLatRotator;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public class Littrow extends BiSymmetricProjection {

	public static final String PROJECTION_NAME = "Littrow";
	public static final int PROPERTIES = ProjProperties.OBLIQUE | ProjProperties.CONFORMAL | ProjProperties.RETROAZIMUTHAL;
	
	private static final double WIDTH_FACTOR_2  = 2.0; 
	private static final double HEIGHT_FACTOR_2 = 1.7320508075688772; 

	protected double cosPhiC_, sinPhiC_;
	private ProjBooleanParameter fillParam_;
	private boolean fillCorners_;
	private LonLatRotator rotMatrices_ = new LonLatRotator(lambdaC_, phiC_);
	
	public Littrow(int globeWidth, int globeHeight) {
		this(globeWidth, globeHeight, 0, 0);
	}

	public Littrow(Dimension globe, Dimension margin) {
		this(globe.width, globe.height, margin.width, margin.height);
	}

	public Littrow(int globeWidth, int globeHeight, int marginX, int marginY) {
		super(PROJECTION_NAME, PROPERTIES, globeWidth, globeHeight,
				marginX, marginY,
				WIDTH_FACTOR_2, HEIGHT_FACTOR_2);

		fillParam_ = new ProjBooleanParameter("Map is not limited to purely circular area", "Fill corners", false);
		addParameter(fillParam_);
		// Null stands for the initial state, so fillCorners_ is set and the map autoscaled once
		// during construction.
		parameterChanged(null);
	}

	@Override
	public void parameterChanged(ProjParameterEvent e) {
		ProjExtraParameter p = (e == null) ? null : (ProjExtraParameter)e.getSource();
		// Only this class's own fill parameter is accepted; an event from any other source is an
		// error rather than being ignored.
		if (! (p == null || p == fillParam_))
			throw new IllegalArgumentException("Unknown parameter");

		setFillCorners(fillParam_.isSelected());
	}

	public void setFillCorners(boolean fillCorners) {
		fillCorners_ = fillCorners;
		autoscale();
	}
	
	@Override
	public void setCenter(double lam0, double phi0) {
		super.setCenter(lam0, phi0);
		cosPhiC_ = Math.cos(phiCRad_);
		sinPhiC_ = Math.sin(phiCRad_);
		// rotMatrices_ is still null if this runs before the field initializer, which Java
		// executes only after the superclass constructor returns.
		if (rotMatrices_ != null)
			rotMatrices_.setAngles(lam0, phi0);

	}




	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lambda, double phi) {
		if (Math.abs(phi) > 90.0)
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		
		
		double phiP;
		double[] rCoords;
		
		rCoords = rotMatrices_.rotate(lambda, phi);
		phiP = rCoords[1];
		
		// Without filled corners the map is limited to |latitude| <= 60 in the rotated frame
		if (! fillCorners_) {
			if (Math.abs(phiP) > 60.0)
				return null;
		}
		
		double lambdaP = rCoords[0];
		
		
		double lambdaPRad = Math.toRadians(lambdaP);
		// Points 90° or more from the rotated central meridian are not drawn.
		if (Math.abs(lambdaPRad) >= Math.PI / 2.0)
			return null;
		
		double cosLambdaP = Math.cos(lambdaPRad);
		
		// Works on |φ′| and restores the sign afterwards. Example: λ′ = 30° and φ′ = 45° give y =
		// cos 30° · tan 45° ≈ 0.866 and x = sec 45° · sin 30° ≈ 0.707. Both are then scaled by rS_
		// about the centre, with y subtracted because screen y grows downward.
		double phiPRad = Math.toRadians(Math.abs(phiP));
		double cosPhiP = Math.cos(phiPRad);

		
		double secPhiP = 1 / cosPhiP;
		double sinPhiP = Math.sin(phiPRad);
		double tanPhiP = sinPhiP * secPhiP;
		double y = cosLambdaP * tanPhiP;
		if (y < 0) 
			return null;
		if (phiP < 0.0)
			y = -y;
		
		double sinLambdaP = Math.sin(lambdaPRad);
		
		double x = secPhiP * sinLambdaP;
		
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;
		
		return new Point2D.Double(x, y);
	}
	
	@Override
	public PointLL transformXY2LL(double rx, double ry) {
		double rdx = rx - outCenterX_;
		double rdy = outCenterY_- ry;
		

		if (Math.abs(rdx) > dxMax_ || Math.abs(rdy) > dyMax_)
			return null;
		
		double dxRS = rdx * invRS_;
		double dyRS = rdy * invRS_;
		double phi, phiRad, lambda, lambdaRad, dyRSSq, x, cosPhiSq, cosPhi;
		phiRad = 0.0;
		lambdaRad = 0.0;
		phi = Math.toDegrees(phiRad);
		lambda = Math.toDegrees(lambdaRad);

		// The general formula divides by x², so the axes get their own branches. On the equator λ′
		// = asin(x), and points past x = ±1, where the ±90° meridians fold onto the axis, are
		// rejected. On the central meridian φ′ = acos(1/√(y² + 1)), which inverts y = tan φ′.
		if (dyRS == 0.0) {
			if (Math.abs(dxRS) > 1.0)
				return null;
			phiRad = 0.0;
			lambdaRad = Math.asin(dxRS);
			phi = Math.toDegrees(phiRad);
			lambda = Math.toDegrees(lambdaRad);
		}
		else if (dxRS == 0.0) {
			lambdaRad = 0.0;
			phiRad = Math.acos(1.0 / Math.sqrt(dyRS * dyRS + 1));
			phi = Math.toDegrees(phiRad);
			lambda = Math.toDegrees(lambdaRad);
		}
		else {
			// Eliminating λ′ gives cos²φ′ = (s − √(s² − 4x²))/(2x²) with s = x² + y² + 1. From the
			// forward example, x = 0.707 and y = 0.866 give s = 2.25 and √(5.0625 − 2) = 1.75, so
			// cos²φ′ = 0.5. That makes φ′ = 45° and λ′ = asin(0.707 · 0.707) = 30°.
			dyRSSq = dyRS * dyRS;
			x = dxRS * dxRS + dyRSSq + 1;
			cosPhiSq = 0.5 * ( ( x ) - Math.sqrt( x * x  - 4.0 * dxRS * dxRS) ) / (dxRS * dxRS);
			
			cosPhi = Math.sqrt(cosPhiSq);
			phiRad = Math.acos(cosPhi);
			lambdaRad = Math.asin(dxRS * Math.cos(phiRad));
			phi = Math.toDegrees(phiRad);
			if (!fillCorners_	&& phi > 60)
				return null;
			lambda = Math.toDegrees(lambdaRad);
		}


		try {
			// Any exception from the inverse rotation gives null.
			double[] ll  = rotMatrices_.inverse(lambda, Math.copySign(phi, dyRS));
			return new PointLL(ll[0], ll[1]);
			
		} catch (Exception e) {
			return null;
		}
		
	}
	
	
	
	@Override
	protected void calculateInverseArray() {
		synchronized (this) {
		
			
	
			// Walks the pixel centres of one half. Each solved (λ′, φ′) is rotated back twice,
			// with +φ′ for row iy and −φ′ for row −iy − 1, because the rotation breaks north–south
			// symmetry. Longitudes are stored relative to lambdaC_.
			for (int iy = 0; iy < dyMax_; iy++) {
				double dy = iy + 0.5;
				double dyRS = dy * invRS_;
				
				for (int ix = 0; ix < dxMax_; ix++) {
					
					
					double dx = ix + 0.5;
					double dxRS = dx * invRS_;
					                                           
				
					double xPrimeRS = dxRS;
					double yPrimeRS = dyRS;

					double cosPhiSq = 0.5 * ((xPrimeRS * xPrimeRS + yPrimeRS * yPrimeRS + 1) - Math.sqrt( (xPrimeRS * xPrimeRS + yPrimeRS * yPrimeRS + 1) * (xPrimeRS * xPrimeRS + yPrimeRS * yPrimeRS + 1) - 4.0 * (xPrimeRS * xPrimeRS)))/(xPrimeRS * xPrimeRS);
					
					double cosPhiP = Math.sqrt(cosPhiSq);
					double phiPRad = Math.acos(cosPhiP);
					double lambdaPRad = Math.asin(xPrimeRS * Math.cos(phiPRad));
					
					double phiPRadD = Math.toDegrees(phiPRad);
					// The first pixel past 60° ends the row, leaving the rest of it unset.
					if (!fillCorners_  && phiPRadD > 60.0) 
						break;
						
					double lambdapPRadD = Math.toDegrees(lambdaPRad);
					
	
					double[] ll  = rotMatrices_.inverse(lambdapPRadD, phiPRadD);
					set2SymmetricPoints(ix, iy, ll[0] - lambdaC_, ll[1]);
	
					ll  = rotMatrices_.inverse(lambdapPRadD, -phiPRadD);					
					set2SymmetricPoints(ix, -iy - 1, ll[0] - lambdaC_, ll[1]);
				}
			}
		}
	}

	

	
	@Override
	protected void drawBorderLines(Graphics2D g2d) {
		// The filled map is outlined by its bounding rectangle, otherwise by an ellipse sized by
		// xmRS_ and ymRS_. Both cases draw the equator from half of xmRS_ outward.
		if (fillCorners_) {
			double minX = outCenterX_ - dxMax_;
			double minY = outCenterY_ - dyMax_;
			ProjectionUtils.drawRect(g2d, minX, minY, 2 * dxMax_, 2 * dyMax_);
			
			GraphicUtils.drawLine(g2d, outCenterX_ + 0.5 * xmRS_, outCenterY_, outCenterX_ + dxMax_, outCenterY_);
			GraphicUtils.drawLine(g2d, outCenterX_ - dxMax_, outCenterY_, outCenterX_ - 0.5 * xmRS_, outCenterY_);
						
		} else {
			ProjectionUtils.drawEllipse(g2d, outCenterX_, outCenterY_, xmRS_, ymRS_);
			GraphicUtils.drawLine(g2d, outCenterX_ + 0.5 * xmRS_, outCenterY_, outCenterX_ + xmRS_, outCenterY_);
			GraphicUtils.drawLine(g2d, outCenterX_ - xmRS_, outCenterY_, outCenterX_ - 0.5 * xmRS_, outCenterY_);

		}
	}

		
}
