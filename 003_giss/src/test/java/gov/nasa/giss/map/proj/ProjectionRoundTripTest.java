package gov.nasa.giss.map.proj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Every projection the factory lists, at two view sizes and two centre longitudes: a point taken
 * to its pixel and back lands on the same pixel, a pixel of the view or far outside it that is
 * off the map gives no point, and the per-pixel inverse table that paintMap builds agrees with
 * transformXY2LL.
 */
class ProjectionRoundTripTest
{
	/** View sizes {width, height, xmargin, ymargin}. */
	private static final int[][] VIEWS = { { 360, 180, 0, 0 }, { 521, 283, 9, 6 } };
	private static final double[] CENTER_LONS = { 0.0, 30.0 };

	static String[] names()
	{
		return ProjectionFactory.getNames();
	}

	@ParameterizedTest
	@MethodSource("names")
	void roundTripsAndInverseTable(String name)
	{
		List<String> faults = new ArrayList<String>();
		for (int[] v : VIEWS)
		{
			for (double lon0 : CENTER_LONS)
			{
				AbstractProjection proj = ProjectionFactory.create(name, v[0], v[1], v[2], v[3]);
				proj.setCenter(lon0, 0.0);
				String where = v[0] + "x" + v[1] + " lon0 " + lon0 + ": ";
				checkRoundTrip(proj, where, faults);
				checkViewPixels(proj, where, faults);
				if (proj.transformXY2LL(-2.0 * v[0], -2.0 * v[1]) != null)
					faults.add(where + "pixel far off the view is on the map");
				checkInverseTable(proj, where, faults);
			}
		}
		assertTrue(faults.isEmpty(), name + ": " + faults.size() + " faults, first: "
				+ faults.subList(0, Math.min(5, faults.size())));
	}

	/**
	 * Points where a formula meets 0/0 or a root of a hair below zero: the poles, the equator, the
	 * central meridian, a flipped orientation, and the outline of a map that must fill its view.
	 */
	@Test
	void polesCentreLinesAndExtentsLandWhereTheyBelong()
	{
		AbstractProjection nicolosi = ProjectionFactory.create("Nicolosi Globular", 360, 180, 0, 0);
		Point2D.Double pole = nicolosi.transformLL2XY(45.0, 90.0);
		assertEquals(nicolosi.outCenterY_ - 0.5 * Math.PI * nicolosi.rS_, pole.y, 1e-9);
		assertEquals(nicolosi.outCenterX_, pole.x, 1e-9);

		AbstractProjection guyou = ProjectionFactory.create("Guyou", 360, 180, 0, 0);
		assertFalse(Double.isNaN(guyou.transformLL2XY(-60.0, 0.0).y), "Guyou's equator");
		assertFalse(Double.isNaN(guyou.transformLL2XY(90.0, -60.0).y), "Guyou's hemisphere edge");

		AbstractProjection hill = ProjectionFactory.create("Hill Eucyclic", 360, 180, 0, 0);
		((ProjBooleanParameter) hill.getParameter(1)).setSelected(false);
		for (double lat : new double[] { 90.0, -90.0 })
			assertTrue(hill.transformLL2XY(0.0, lat).distance(hill.transformLL2XY(0.0, 0.999 * lat)) < 1.0, "Hill's pole " + lat);

		for (String name : new String[] { "Maurer SNo. 160 Apparent Globular", "Maurer SNo. 187 All-Globular" })
		{
			AbstractProjection maurer = ProjectionFactory.create(name, 360, 180, 0, 0);
			assertEquals(Math.toDegrees(50 * maurer.invRS_), maurer.transformXY2LL(maurer.outCenterX_ + 50, maurer.outCenterY_).getLon(), 1e-9, name);
		}

		AbstractProjection rectPoly = ProjectionFactory.create("Rectangular Polyconic", 360, 180, 0, 0);
		assertEquals(12.5, rectPoly.transformXY2LL(180, 40).getLat(), 1e-6);
		assertEquals(-25.0, rectPoly.transformXY2LL(80, 90).getLon(), 1e-6);

		AbstractProjection vdg2 = ProjectionFactory.create("Van der Grinten II", 360, 180, 0, 0);
		PointLL meridian = vdg2.transformXY2LL(vdg2.outCenterX_, vdg2.outCenterY_ - 40);
		assertEquals(vdg2.outCenterY_ - 40, vdg2.transformLL2XY(meridian.getLon(), meridian.getLat()).y, 1e-6);

		AbstractProjection mbt2 = ProjectionFactory.create("McBryde-Thomas II", 360, 180, 0, 0);
		assertEquals(0.0, mbt2.transformLL2XY(-180.0, 0.0).x, 0.01);
		assertEquals(mbt2.outCenterY_ - mbt2.ymRS_, mbt2.transformLL2XY(0.0, 90.0).y, 0.01);
	}

	/**
	 * Sample the globe at the centres of a 2.5-degree grid, which keeps the points off the edges
	 * and poles, where the outline itself is ambiguous to a fraction of a pixel.
	 */
	private static void checkRoundTrip(AbstractProjection proj, String where, List<String> faults)
	{
		for (double lat = -88.75; lat < 90.0; lat += 2.5)
		{
			for (double lon = -178.75; lon < 180.0; lon += 2.5)
			{
				Point2D.Double xy = proj.transformLL2XY(lon, lat);
				if (xy == null || Double.isNaN(xy.x) || Double.isNaN(xy.y))
					continue;
				// The inverses first reject pixels outside the whole-pixel box dxMax_, dyMax_;
				// points in the sliver of the map beyond it are not invertible by design.
				if (Math.abs(xy.x - proj.outCenterX_) > proj.dxMax_
						|| Math.abs(proj.outCenterY_ - xy.y) > proj.dyMax_)
					continue;
				PointLL ll = proj.transformXY2LL(xy.x, xy.y);
				if (ll == null || !(Math.abs(ll.getLat()) <= 90.0))
				{
					faults.add(where + "(" + lon + ", " + lat + ") -> " + ll);
					continue;
				}
				Point2D.Double xy2 = proj.transformLL2XY(ll.getLon(), ll.getLat());
				if (xy2 == null || !(xy2.distance(xy) < 1.0))
					faults.add(where + "(" + lon + ", " + lat + ") -> " + ll);
			}
		}
	}

	/**
	 * Every pixel centre of the view that transformXY2LL puts on the map goes forward to within a
	 * pixel of itself, so a pixel beyond the outline that wrongly gets a point shows up. A centre
	 * that lies on a cut (a gore edge, the date line) to within rounding belongs to both sides,
	 * and the forward transform sends it to one; it passes if a hair east or west of its point
	 * lands on it.
	 */
	private static void checkViewPixels(AbstractProjection proj, String where, List<String> faults)
	{
		for (int row = 0; row < proj.outHeight_; row++)
		{
			for (int col = 0; col < proj.outWidth_; col++)
			{
				PointLL ll = proj.transformXY2LL(col + 0.5, row + 0.5);
				if (ll != null && !onPixel(proj, ll.getLon(), ll.getLat(), col, row)
						&& !onPixel(proj, ll.getLon() - 1e-9, ll.getLat(), col, row)
						&& !onPixel(proj, ll.getLon() + 1e-9, ll.getLat(), col, row))
					faults.add(where + "pixel " + col + "," + row + " off the map gives " + ll);
				// A mouse position, a whole pixel, gives a point on the globe or none.
				PointLL corner = proj.transformXY2LL(col, row);
				if (corner != null && !(Math.abs(corner.getLat()) <= 90.0 && Math.abs(corner.getLon()) < 1e3))
					faults.add(where + "pixel corner " + col + "," + row + " gives " + corner);
			}
		}
	}

	private static void checkInverseTable(AbstractProjection proj, String where, List<String> faults)
	{
		proj.setSourceImage(new BufferedImage(72, 36, BufferedImage.TYPE_INT_RGB));
		BufferedImage out = new BufferedImage(proj.outWidth_, proj.outHeight_,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = out.createGraphics();
		proj.paintMap(g2d);
		g2d.dispose();

		int w = proj.outWidth_;
		// Degrees of arc per pixel at the nominal scale.
		double tol = Math.toDegrees(proj.invRS_);
		for (int row = 0; row < proj.outHeight_; row++)
		{
			for (int col = 0; col < w; col++)
			{
				int i = row * w + col;
				double lon = proj.invArrayLon_[i];
				double lat = proj.invArrayLat_[i];
				PointLL ll = proj.transformXY2LL(col + 0.5, row + 0.5);
				if (Double.isNaN(lat))
				{
					if (ll != null && onPixel(proj, ll.getLon(), ll.getLat(), col, row))
						faults.add(where + "table lacks pixel " + col + "," + row + " = " + ll);
					continue;
				}
				if (ll == null || !near(lon, lat, ll, tol))
					faults.add(where + "pixel " + col + "," + row + " table " + lon + "," + lat
							+ " but XY gives " + ll);
				else if (proj.invArray_[i] < 0)
					faults.add(where + "pixel " + col + "," + row + " has no source pixel");
			}
		}
	}

	/** Whether two points are less than tol degrees of arc apart along each axis. */
	private static boolean near(double lon, double lat, PointLL ll, double tol)
	{
		double dlon = Math.abs(lon - ll.getLon()) % 360.0;
		dlon = Math.min(dlon, 360.0 - dlon) * Math.cos(Math.toRadians(lat));
		return Math.abs(lat - ll.getLat()) < tol && dlon < tol;
	}

	/** Whether a point projects within one pixel of the centre of a pixel. */
	private static boolean onPixel(AbstractProjection proj, double lon, double lat, int col, int row)
	{
		if (!(Math.abs(lat) <= 90.0))
			return false;
		Point2D.Double xy = proj.transformLL2XY(lon, lat);
		return xy != null && xy.distance(col + 0.5, row + 0.5) < 1.0;
	}
}
