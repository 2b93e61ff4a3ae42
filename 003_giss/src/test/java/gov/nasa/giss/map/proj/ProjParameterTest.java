/*
 * Checks the extra parameters of projections made by ProjectionFactory: list, boolean, double and
 * integer kinds. listen attaches a listener that collects events, so each test can count them
 * after a change. A new value must change the projected points and give exactly one event; the
 * same value again, or a refused one, must give none, and a refused one must raise
 * IllegalArgumentException.
 */
package gov.nasa.giss.map.proj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.ProjectionFactory;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Extra parameters: a new value changes the projection and is told to the listeners; an unchanged
 * or refused value is not.
 */
class ProjParameterTest
{
	/**
	 * The listener adds each event to the returned list, so the list's size is the number of
	 * changes reported.
	 */
	private static List<ProjParameterEvent> listen(ProjExtraParameter p)
	{
		List<ProjParameterEvent> events = new ArrayList<ProjParameterEvent>();
		p.addParameterListener(events::add);
		return events;
	}

	@Test
	void goreLayoutMovesThePointsAndTellsListeners()
	{
		// 720x360 pixels with no margins; parameter 0 is the gore layout.
		AbstractProjection proj = ProjectionFactory.create("Sinusoidal", 720, 360, 0, 0);
		ProjListParameter gores = (ProjListParameter)proj.getParameter(0);
		List<ProjParameterEvent> events = listen(gores);
		Point2D.Double whole = proj.transformLL2XY(-170.0, 60.0);

		gores.setValue(Interruption.CONTINENTS_MCBRYDE.toString());
		assertEquals(1, events.size());
		assertSame(gores, events.get(0).getSource());
		// In McBryde's layout (-170, 60) lies in the northern gore centred on 100W.
		Point2D.Double cut = proj.transformLL2XY(-170.0, 60.0);
		// Pixels per radian: 720 / 2π ≈ 114.59, so the whole equator is 720 pixels wide.
		double rS = 720 / (2 * Math.PI);
		// -170 is 70 degrees west of the gore's 100W centre, shrunk by cos 60 to 35, so x = 360 +
		// 720 * (-135 / 360) = 90.
		assertEquals(360 + rS * Math.toRadians(-100 - 70 * 0.5), cut.x, 1e-9);
		// The interruption changes only x, never y.
		assertEquals(whole.y, cut.y, 1e-9);
		// A pixel between two southern gores is off the map.
		Point2D.Double edge = proj.transformLL2XY(-99.0, -60.0);
		// Five pixels west of (-99, -60) falls in the gap, so the inverse gives null.
		assertEquals(null, proj.transformXY2LL(edge.x - 5, edge.y));

		// The index is the enum's ordinal, so the list must be in the order of Interruption.
		gores.setIndex(Interruption.NONE.ordinal());
		assertEquals(2, events.size());
		assertEquals(whole.x, proj.transformLL2XY(-170.0, 60.0).x, 1e-9);

		// The same entry again, or one not in the list, tells nobody.
		gores.setIndex(Interruption.NONE.ordinal());
		// A refused value adds no event either.
		assertThrows(IllegalArgumentException.class, () -> gores.setValue("No such layout"));
		assertEquals(2, events.size());
	}

	@Test
	void bakerAndMcBrydeStartInterrupted()
	{
		for (String name : new String[] { "Baker Dinomic", "McBryde P3" })
		{
			AbstractProjection proj = ProjectionFactory.create(name, 720, 360, 0, 0);
			ProjListParameter gores = (ProjListParameter)proj.getParameter(0);
			// Both projections start with a layout other than NONE, and reset must restore the
			// default.
			assertNotEquals(Interruption.NONE.toString(), gores.getValueObject(), name);
			gores.reset();
			assertEquals(gores.getDefaultObject(), gores.getValueObject(), name);
		}
	}

	@Test
	void booleanAndDoubleParametersRescaleTheMap()
	{
		AbstractProjection fournier = ProjectionFactory.create("Fournier Globular I", 720, 360, 0, 0);
		ProjBooleanParameter global = (ProjBooleanParameter)fournier.getParameter(0);
		List<ProjParameterEvent> events = listen(global);
		// The package-private scale is read directly to compare widths.
		double globalWidth = fournier.xmRS_;
		global.setSelected(false);
		assertEquals(1, events.size());
		// A hemisphere is a circle as high as the view: half as wide as the whole globe.
		assertEquals(0.5 * globalWidth, fournier.xmRS_, 1e-9);
		// Setting the same value again tells nobody.
		global.setSelected(false);
		assertEquals(1, events.size());
		// "maybe" is not a boolean value, so it is refused.
		assertThrows(IllegalArgumentException.class, () -> global.setValue("maybe"));

		AbstractProjection bonne = ProjectionFactory.create("Bonne", 720, 360, 0, 0);
		ProjDoubleParameter phi1 = (ProjDoubleParameter)bonne.getParameter(0);
		Point2D.Double before = bonne.transformLL2XY(60.0, 45.0);
		// Halving the standard parallel must move (60, 45) by more than a pixel.
		phi1.setValue(phi1.getValue() / 2);
		Point2D.Double after = bonne.transformLL2XY(60.0, 45.0);
		assertTrue(before.distance(after) > 1.0);
		// The scale must stay positive after the change.
		assertTrue(bonne.rS_ > 0);
		// A value above the maximum is refused.
		assertThrows(IllegalArgumentException.class, () -> phi1.setValue(phi1.getMaximum() + 1));
	}

	@Test
	void integerParameterChangesHealpixGores()
	{
		AbstractProjection healpix = ProjectionFactory.create("HEALPix", 720, 360, 0, 0);
		ProjIntegerParameter h = (ProjIntegerParameter)healpix.getParameter(0);
		List<ProjParameterEvent> events = listen(h);
		Point2D.Double before = healpix.transformLL2XY(100.0, 80.0);
		// Raising the integer by one must move a point near the pole by more than a pixel.
		h.setValue(h.getValue() + 1);
		assertEquals(1, events.size());
		assertTrue(before.distance(healpix.transformLL2XY(100.0, 80.0)) > 1.0);
		// A value below the minimum is refused, and the count stays at one.
		assertThrows(IllegalArgumentException.class, () -> h.setValue(h.getMinimum() - 1));
		assertEquals(1, events.size());
	}
}
