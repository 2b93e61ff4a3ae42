/*
 * Converts longitude/latitude to screen x/y in the HEALPix layout and back again. Between
 * ±JOIN_LAT there is an equatorial band where y is proportional to sin latitude. Beyond it each
 * polar cap is split into h triangular gores whose width shrinks by a factor sigma toward the
 * pole. A change to either extra parameter arrives in parameterChanged, goes to setH or
 * setRescale, and ends in autoscale. The forward transform, the point inverse and the inverse
 * table all read the precomputed h-dependent constants, so setH must refresh them before any
 * transform uses a new h.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HEALPix projection.
 * 
 * Provides an option to rescale in the vertical direction for a better fit.
 */
public class Healpix extends QuadSymmetricProjection {
	private static final Logger LOGGER  = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** Human-readable descriptor */
	public static final String PROJECTION_NAME = "HEALPix";

	/** Properties of the projection */
	public static final int PROPERTIES = ProjProperties.INTERRUPTED | ProjProperties.PSEUDOCYLINDRIC | ProjProperties.FUSION;

	// Healpix parameters
	private static final double WIDTH_FACTOR = Math.PI;
	private static final double HEIGHT_FACTOR = 1.;
	/**
	 * Latitude where sin phi = 2/3 (about 41.81°), the seam between band and cap. Both formulas
	 * give y = pi/h there: 3pi/(2h)·2/3 = pi/h, and sigma = sqrt(3·(1/3)) = 1 gives pi/h·(2-1).
	 */
	private static final double JOIN_LAT_RAD = Math.asin(2. / 3.);
	private static final double JOIN_LAT = Math.toDegrees(JOIN_LAT_RAD);

	// fields
	private boolean yRescaled_; //Y rescaling for better fit
	/**
	 * Only applied to y when yRescaled_ is set.
	 */
	private double yScaling_ = 1.;
	private int h_ = 4;
	/**
	 * The starting 90 matches the default h_ = 4; setH recomputes it as 360/h.
	 */
	private double fwidth_ = 90.;		// fixed-width angle: lon span (in deg) of square gores on sphere
	private double fhwidth_ = fwidth_ * .5;
	private double fhwidthRad_ = 1.;
	// precomputed numbers - the h_-dependent ones will be updated in setH()
	private double piOverH_ = 1.;
	private double twoPiOverH_ = 1.;
	private double hOverPi_ = 1.;
	private double hOver2Pi_ = 1.;
	private double threePiOver2H_ = 1.;

	// parameters
	/** Number of gores on equator; must be >= 1 */
	private ProjIntegerParameter hParam_ = new ProjIntegerParameter( "H parameter",
			"H", "", 4, 1, 36);

	private ProjBooleanParameter rescaleParam_ = new ProjBooleanParameter( "Scale for better fit",
		"Rescale", false);

	public Healpix(final Dimension size, final Dimension margin) {
		this(size.width, size.height, margin.width, margin.height);
	}

	public Healpix(final int width, final int height, final int xmargin,
			final int ymargin) {
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
				WIDTH_FACTOR, HEIGHT_FACTOR);
		
		addParameter(hParam_);
		addParameter(rescaleParam_);
		autoscale();
	}

	@Override
	public void parameterChanged(ProjParameterEvent e) {
		// A null event means initialization, so both parameters are pushed into the fields.
		ProjExtraParameter p = (e == null ? null : (ProjExtraParameter)e.getSource());
		LOGGER.trace("param {}", p);
		if (p == null) { // initialize
			setH(hParam_.getValue());
			setRescale(rescaleParam_.isSelected());
		}
		else if (p == hParam_) {
			setH(hParam_.getValue());
		}
		else if (p == rescaleParam_) {
			setRescale(rescaleParam_.isSelected());
		} 
		else {
			throw new IllegalArgumentException("Unknown parameter");
		}
	}
	
	/**
	 * Sets the H parameter (number of gores around the equator).
	 * 
	 * @param h
	 */
	public void setH(final int h) {
		h_ = h;
		final double invH = 1. / h;

		// For example, h = 4 gives fwidth 90°, fhwidth 45°, piOverH ≈ 0.785 and threePiOver2H ≈
		// 1.178.
		fwidth_ = 360. * invH;
		fhwidth_ = .5 * fwidth_;
		fhwidthRad_ = Math.toRadians(fhwidth_);
		piOverH_ = Math.PI * invH;
		twoPiOverH_ = 2. * piOverH_;
		hOverPi_ = h * (1. / Math.PI);
		hOver2Pi_ = .5 * hOverPi_;
		threePiOver2H_ = 1.5 * Math.PI * invH;

		// Runs last because the scaling chosen in prepareScaling reads twoPiOverH_ and h_.
		autoscale();
	}

	/**
	 * Rescale on map edges for better fit
	 * @param rescale
	 */
	public void setRescale(boolean rescale) {
		yRescaled_ = rescale;
		autoscale();
	}
	
	/**
	 * The polar caps are cut between their gores.
	 */
	@Override
	protected double[] getCuts() {
		double[] cuts = new double[h_];
		for (int i = 0; i < h_; i++) {
			cuts[i] = -180. + i * fwidth_;
		}
		return cuts;
	}

	@Override
	protected void prepareScaling() {
		if (yRescaled_) {
			// Stretches y by h/4 so the height factor stays pi/2 for any h. With h = 8 the plain
			// height factor is pi/4 and the scaling is 2; with h = 4 both settings match.
			yScaling_ = h_ / 4.;
			setSizeFactors(Math.PI, Math.PI / 2.);
		}
		else { 
			yScaling_ = 1.;
			setSizeFactors(Math.PI, twoPiOverH_);
		}
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, final double lat) {
		final double absLat = Math.abs(lat);
		// Only latitude is checked here.
		if (absLat > 90.) {
			throw new IllegalArgumentException("Latitude must be in range [-90,90]&#176;.");
		}

		double x, y;
		final double lambdaRad = lonToLambdaRad(lon);
		double phiRad = Math.toRadians(lat);

		final double sinPhi = Math.sin(phiRad);
		if (absLat <= JOIN_LAT) { //equatorial region
			x = lonToLambdaRad(lon);
			// Equatorial band: y = 3pi/(2h)·sin phi, reaching pi/h at the seam.
			y = threePiOver2H_ * sinPhi;
		}
		else { //polar triangular region
			// sigma falls from 1 at the seam to 0 at the pole.
			final double sigmaRad = Math.sqrt(3. * (1. - Math.abs(sinPhi)));
			
			x = lonToLambdaRad(lon);
			// Goes from pi/h at the seam to 2pi/h at the pole. x is then pulled toward its gore
			// center by sigma, so each cap gore becomes a triangle whose apex lies on the gore
			// center line.
			y = piOverH_ * (2. - sigmaRad);
			if (lat < 0) y = -y;

			// Gore center lambda of the gore containing lambda,
			// gores being equal intervals on the equator along [-pi,pi]
			final double goreCRad = getGoreCenterLambdaRad(lambdaRad);
			
			//distance from gore center scales by sigma
			x = goreCRad + (lambdaRad - goreCRad) * sigmaRad;
		}
		// Applied after both branches so the band and the caps stretch alike.
		if (yRescaled_) y *= yScaling_;

		x = outCenterX_ + (x * rS_);
		// Subtracted because screen y grows downward.
		y = outCenterY_ - (y * rS_);
		return new Point2D.Double( x, y);
	}

	@Override
	public PointLL transformXY2LL(final double xx, final double yy) {
		final double x = xx - outCenterX_;
		// Flipped so that y is positive north, matching the forward transform.
		double y = outCenterY_ - yy;

		// The rescale is undone before any test against dyMax_ or any inverse formula.
		if (yRescaled_) y /= yScaling_;
		
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
			return null;
		}
		// calculate lat
		// sin phi of the equatorial region: full size (y / rS) divided by three pi / 2h.
		double sinPhi = y * invRS_ / threePiOver2H_;
		
		// Bounding latitude at sin phi = 2/3; beyond this the polar
		// formulas below are used
		double phiRad;
		// Past the seam the value is a placeholder; the polar branch below recomputes phi.
		if (Math.abs(sinPhi) <= 0.666666666667) phiRad = Math.asin(sinPhi);
		else phiRad = Math.PI / 2;
		if (Double.isNaN(phiRad)) return null;

		// calculate lon
		// full size (x / rS)
		double lambdaRad = x * invRS_;

		// Correct for polar regions as derived in transform.
		if (Math.abs(sinPhi) > 0.66666666667) {
			final double absYOverRS = Math.abs(y * invRS_);
			// Inverts y = pi/h·(2 - sigma), giving sigma = 2 - (h/pi)·|y|.
			final double sigmaRad = 2. - hOverPi_ * absYOverRS;
			// sin phi = 1 - sigma^2 / 3;
			sinPhi = 1. - (sigmaRad * sigmaRad) / 3.;
			final double absPhiRad = Math.asin(sinPhi); 
			phiRad = (y > 0) ? absPhiRad : -absPhiRad;

			// correct lambda using gore center lambda
			final double goreCRad = getGoreCenterLambdaRad(lambdaRad);
			// Multiplying by 1/sigma, rounded as the table does it, undoes the forward shrink toward
			// the gore center, so both agree on gore edges. At the pole, where sigma is 0, the gore's
			// apex lies on its center line and stays there rather than giving 0/0.
			if (lambdaRad != goreCRad) lambdaRad = goreCRad + (lambdaRad - goreCRad) * (1. / sigmaRad);

			//discard points not on the map
			if (Math.abs(lambdaRad - goreCRad) > fhwidthRad_) { 
				// The point lies outside the triangular gore, between gores.
				return null;
			}
		}

		final double phi = Math.toDegrees(phiRad);
		final double lambda = Math.toDegrees(lambdaRad);

		try {
			// Adds the central longitude back; any failure building the point is logged and yields
			// null.
			return new PointLL(lambdaC_ + lambda, phi);
		}
		catch (final Exception exc) {
			LOGGER.debug("exc for {}, {}", lambda, phi);
			return null;
		}
	}
	
	@Override
	protected void calculateInverseArray() {
		// Walks only non-negative pixel offsets from the center and hands each one to
		// set4SymmetricPoints.
		synchronized(this) {
			double sigmaRad = 1;
			double invSigmaRad = 1;
			for (int iy = 0; iy < dyMax_; iy++) {
				// the inverse uses midpoints of the pixels for accuracy
				double y = iy + .5;
				if (yRescaled_) y /= yScaling_;
	
				// calculate phi
				// full size (y / rS), divided by 3pi/2h
				final double yOverRS = y * invRS_;
				double sinPhi = yOverRS / threePiOver2H_;
				
				double phiRad;
				// speed up by not calculating arcsines everywhere
				if (sinPhi <= 0.666666666667) phiRad = Math.asin(sinPhi);
				else phiRad = Math.PI / 2;
				
				// Despite the name, this is true for the polar rows. sigma and its inverse are
				// computed once per row and reused for every column.
				final boolean inMiddle = (phiRad > JOIN_LAT_RAD);
				if (inMiddle) {
					sigmaRad = 2. - hOverPi_ * yOverRS;
					invSigmaRad = 1. / sigmaRad;
					sinPhi = 1. - (sigmaRad * sigmaRad) / 3.;
					phiRad = Math.asin(sinPhi); 
				}
	
				final double phi = Math.toDegrees(phiRad);
				
				for (int ix = 0; ix < dxMax_; ix++) {
					final double x = ix + .5;
					// calculate lon
					// full size (x / rS)
					double lambdaRad = x * invRS_;
					// λ only grows with ix, so the rest of the row is off the map as well.
					if (lambdaRad > Math.PI) break;
	
					// Correct for polar regions as derived in transform.
					if (phiRad > JOIN_LAT_RAD) {
						// correct lambda using gore center lambda
						final double goreCRad = getGoreCenterLambdaRad(lambdaRad);
						lambdaRad = goreCRad + (lambdaRad - goreCRad) * invSigmaRad;
	
						if (Math.abs(lambdaRad - goreCRad) > fhwidthRad_) {
							// The pixel is between gores and is left unset.
							continue;
						}
					}

					final double lambda = Math.toDegrees(lambdaRad);
					set4SymmetricPoints(ix, iy, lambda, phi);
				}
			}
		}
	}

	/** 
	 * draws the map outline
	 **/
	@Override
	protected void drawBorderLines(Graphics2D g2d) {
		final Stroke oldstroke = g2d.getStroke();
		g2d.setStroke(ProjectionUtils.getSquareMiterStroke(oldstroke));
	    Path2D.Double path = new Path2D.Double();
	    
	    // Starts just inside -180° at the seam so the point stays in the first gore. The path
	    // climbs to each north gore apex and back down to the next gore boundary, then goes to the
	    // south seam and traces the south gores back.
	    double dlon = -179.99999;
	    Point2D.Double p2d = transformLL2XYIgnoreMargins(lambdaC_ + dlon, JOIN_LAT);
		path.moveTo(p2d.x, p2d.y);
		
	    for (int i = 0; i < h_; i++) {
	    	//vertical segment of upper gore
	    	dlon = -180. + i * fwidth_ + fhwidth_;
	    	p2d = transformLL2XYIgnoreMargins(lambdaC_ + dlon, 90.);
	    	path.lineTo(p2d.x, p2d.y);

	    	//Rectangular segment to next gore
	    	dlon = -180 + (i+1) * fwidth_ - .00001;
			p2d = transformLL2XYIgnoreMargins(lambdaC_ + dlon, JOIN_LAT);
	    	path.lineTo(p2d.x, p2d.y);
		}
		p2d = transformLL2XYIgnoreMargins(lambdaC_ + 179.99999, -JOIN_LAT);
		path.lineTo(p2d.x, p2d.y);

	    for (int i = 0; i < h_; i++) {
	    	//vertical segment of lower gore
	    	dlon = 180. - i * fwidth_ - fhwidth_;
	    	p2d = transformLL2XYIgnoreMargins(lambdaC_ + dlon, -90.);
	    	path.lineTo(p2d.x, p2d.y);

	    	//Rectangular segment to next gore
	    	dlon = 180. - (i+1) * fwidth_ + .00001;
			p2d = transformLL2XYIgnoreMargins(lambdaC_ + dlon, -JOIN_LAT);
	    	path.lineTo(p2d.x, p2d.y);
		}	
		path.closePath();
		
		g2d.draw(path);
		// Puts back the caller's stroke.
		g2d.setStroke(oldstroke);
	}

	@Override
	protected void drawParallel(final Graphics2D g2d, final double lat,
			final String label) {
		// In the band a parallel is one horizontal line from edge to edge; dot1.y is used at both
		// ends to keep it level.
		if (Math.abs(lat) <= JOIN_LAT) {
			Point2D.Double dot1 = transformLL2XY(lambdaC_ - 179.99999, lat);
			Point2D.Double dot2 = transformLL2XY(lambdaC_ + 179.99999, lat);
			GraphicUtils.drawLine(g2d, dot1.x, dot1.y, dot2.x, dot1.y);
			return;
		}
		// Cap parallels are drawn per gore.
		for (int i = 0; i < h_; i++) {
			final double llon = lambdaC_ -180 + i * fwidth_ + .00001;
			final double rlon = lambdaC_ + 180 + (i+1) * fwidth_ - .00001;
		
			Point2D.Double dot1 = transformLL2XY(llon, lat);
			Point2D.Double dot2 = transformLL2XY(rlon, lat);
			GraphicUtils.drawLine(g2d, dot1.x, dot1.y, dot2.x, dot1.y);
		}
	}

	@Override
	protected void drawMeridian(final Graphics2D g2d, final double lon,
			final String label) {
		final double dlon = MapUtils.normalize360(lon - lambdaC_);
		// A meridian 180° from the center lies on the map edge and is skipped.
		if (Math.abs(dlon - 180) < 1E-5) { //at the map edge
			return; 			
		}
		Point2D.Double dot = transformLL2XY(lon, 0);
		if (dot == null) {
			return;
		}
		
	    // Straight segments are exact here. In a cap x = c + (λ-c)·sigma and y = pi/h·(2 - sigma)
	    // are both linear in sigma, so each cap piece is a line from the seam to the apex.
	    Path2D.Double path = new Path2D.Double();
	    Point2D.Double p2d = transformLL2XYIgnoreMargins(lon, 90.);
		path.moveTo(p2d.x, p2d.y);
		p2d = transformLL2XYIgnoreMargins(lon, JOIN_LAT);
		path.lineTo(p2d.x, p2d.y);
		p2d = transformLL2XYIgnoreMargins(lon, -JOIN_LAT);
		path.lineTo(p2d.x, p2d.y);
		p2d = transformLL2XYIgnoreMargins(lon, -90.);
		path.lineTo(p2d.x, p2d.y);
	    g2d.draw(path);			
	}
	
	/**
	 * floor((λ+π)·h/(2π)) is the gore index k, and the center is -π + (2k+1)π/h. For example, h =
	 * 4 and λ = 0.5 give 2.318, so k = 2 and the center is -π + 5π/4 = π/4.
	 */
	private double getGoreCenterLambdaRad(final double lambdaRad) {
		return -Math.PI + 
			(1 + 2 * Math.floor((lambdaRad + Math.PI) * hOver2Pi_)) * piOverH_;
	}

}
