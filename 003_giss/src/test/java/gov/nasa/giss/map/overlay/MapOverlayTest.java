/*
 * Checks that MapOverlay keeps its bounds as west, north, east and south with east carried past
 * west, refuses invalid bounds while keeping the ones it had, and takes its name from the
 * identifier. The bounds helper reads the edges back in the same order that setBounds takes them.
 */
package gov.nasa.giss.map.overlay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gov.nasa.giss.map.LonLatBounds;

import org.junit.jupiter.api.Test;

class MapOverlayTest
{
	/**
	 * Returns the edges in setBounds order so they can be compared as one array.
	 */
	private static double[] bounds(MapOverlay mo)
	{
		LonLatBounds b = mo.getBounds();
		return new double[] {b.getWest(), b.getNorth(), b.getEast(), b.getSouth()};
	}


	@Test
	void boundsAreNormalizedWithEastBeyondWest()
	{
		MapOverlay mo = new MapOverlay();
		// A new overlay covers the whole globe.
		assertArrayEquals(new double[] {-180.0, 90.0, 180.0, -90.0}, bounds(mo));

		// Across the date line east is carried past 180.
		mo.setBounds(170.0, 10.0, -170.0, -10.0);
		assertArrayEquals(new double[] {170.0, 10.0, 190.0, -10.0}, bounds(mo));

		// Both longitudes lie a full turn out, so they come back as -10 and 10.
		mo.setBounds(new double[] {350.0, 60.0, 370.0, 30.0});
		assertArrayEquals(new double[] {-10.0, 60.0, 10.0, 30.0}, bounds(mo));

		mo.setBounds(new LonLatBounds(-180.0, 90.0, 180.0, -90.0));
		assertArrayEquals(new double[] {-180.0, 90.0, 180.0, -90.0}, bounds(mo));
	}


	@Test
	void badBoundsAreRefusedAndKeepThePreviousOnes()
	{
		MapOverlay mo = new MapOverlay();
		mo.setBounds(0.0, 50.0, 40.0, 20.0);

		double[][] bad = {
			{0.0, 20.0, 40.0, 20.0},	// south not below north
			{0.0, 91.0, 40.0, 20.0},
			{0.0, 50.0, 40.0, -90.5},
			{-721.0, 50.0, -700.0, 20.0},
			{0.0, 50.0, 361.0, 20.0},	// wider than the globe
			{30.0, 50.0, 30.0, 20.0},	// same meridian
			{390.0, 50.0, 30.0, 20.0}};	// same meridian, a turn apart
		// Every refusal must leave the bounds set above untouched, which is checked after the
		// loop.
		for (double[] bb : bad)
			assertThrows(IllegalArgumentException.class, () -> mo.setBounds(bb));
		// An array of only three values is refused as well.
		assertThrows(IllegalArgumentException.class, () -> mo.setBounds(new double[3]));

		assertArrayEquals(new double[] {0.0, 50.0, 40.0, 20.0}, bounds(mo));
	}


	@Test
	void nameIsTheIdentifierWithoutItsDirectories()
	{
		MapOverlay mo = new MapOverlay();
		mo.setIdentifier("file:/data/overlays/rivers.gmt");
		// The name is whatever follows the last slash.
		assertEquals("rivers.gmt", mo.getName());
		mo.setIdentifier("rivers.gmt");
		// toString gives the same name.
		assertEquals("rivers.gmt", mo.toString());
	}
}
