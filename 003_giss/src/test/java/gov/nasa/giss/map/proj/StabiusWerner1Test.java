package gov.nasa.giss.map.proj;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

/**
 * Points a hair from the north pole, where the lobe formula divides by a radius near zero, land on
 * the pole of their own lobe.
 */
class StabiusWerner1Test
{
	@Test
	void nearPoleLandsOnItsLobesPole()
	{
		StabiusWerner1 proj = new StabiusWerner1(800, 400);
		for (double lon : new double[] { 10.0, 170.0 })
		{
			Point2D.Double pole = proj.transformLL2XY(lon, 90.0);
			Point2D.Double near = proj.transformLL2XY(lon, 89.9999);
			assertTrue(near.distance(pole) < 1.0, lon + ": " + near + " vs pole " + pole);
		}
	}
}
