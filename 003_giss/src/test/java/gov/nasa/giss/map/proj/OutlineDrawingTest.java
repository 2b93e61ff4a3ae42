/*
 * Draws the shipped coastline on projections and checks the result pixel by pixel. readCoast loads
 * the outline once for all tests, createProjection sets up a projection over a plain white source
 * image, and isDark and darkNear test pixels. The first test paints map, outline, grid and border
 * on an Equirectangular map centred on 30E and checks that the coastline, sea, grid, border and
 * margin appear where expected, with no line wrapping across Antarctica. The second test checks
 * that every outline pixel on an interrupted or regional map lies near a map pixel.
 */
package gov.nasa.giss.map.proj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.OverlayFactory;
import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.map.overlay.OutlineOverlay;
import gov.nasa.giss.math.PointLL;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A projection draws the shipped coastline, its grid and its border as the overlay preview does:
 * a 540x270 map with 6-pixel margins, painted map first, then outline, grid and border.
 */
class OutlineDrawingTest
{
	/**
	 * Width 552 is the 540-pixel map plus two 6-pixel margins; height 282 is 270 plus 12.
	 */
	private static final int W = 552;
	private static final int H = 282;
	private static final int MARGIN = 6;
	/**
	 * The color outside the map, which the margin pixel is checked against.
	 */
	private static final Color BACKGROUND = new Color(238, 238, 238);

	private static OutlineOverlay coast_;


	@BeforeAll
	static void readCoast() throws Exception
	{
		coast_ = (OutlineOverlay) OverlayFactory.open(
				new File(OutlineDrawingTest.class.getResource("/gov/nasa/giss/map/overlay/resources/world_coast.gmt").toURI()));
	}


	private static AbstractProjection createProjection(String name, double lon0)
	{
		// The margin is passed for both axes.
		AbstractProjection proj = ProjectionFactory.create(name, W, H, MARGIN, MARGIN);
		proj.setCenter(lon0, 0.0);
		proj.setBackground(BACKGROUND);
		proj.setBorderColor(Color.BLACK);
		proj.setPathColor(Color.BLACK);
		proj.setGridSpacing(30.0);
		proj.setGridColor(Color.LIGHT_GRAY);

		// The source image is exactly the 540x270 map area and is all white, so map pixels are
		// white unless something is drawn over them.
		BufferedImage src = new BufferedImage(W - 2 * MARGIN, H - 2 * MARGIN, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = src.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, src.getWidth(), src.getHeight());
		g.dispose();
		proj.setSourceImage(src);
		return proj;
	}


	/**
	 * Black sums to 0, LIGHT_GRAY to 576 and white to 765, so only the outline and border count as
	 * dark; a fully transparent pixel never counts.
	 */
	private static boolean isDark(int rgb)
	{
		Color c = new Color(rgb, true);
		return c.getAlpha() > 0 && c.getRed() + c.getGreen() + c.getBlue() < 200;
	}


	/**
	 * Scans the (2r+1) by (2r+1) square around the truncated point, 3x3 for r = 1, and skips
	 * pixels outside the image.
	 */
	private static boolean darkNear(BufferedImage img, double x, double y, int r)
	{
		for (int i = (int)x - r; i <= (int)x + r; i++)
			for (int j = (int)y - r; j <= (int)y + r; j++)
				if (i >= 0 && j >= 0 && i < W && j < H && isDark(img.getRGB(i, j)))
					return true;
		return false;
	}


	@Test
	void drawsCoastlineGridAndBorderOverTheMap()
	{
		// Centred on 30E, the map's edges fall at 150W, where the date line is no longer the cut.
		AbstractProjection proj = createProjection("Equirectangular", 30.0);
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = img.createGraphics();
		proj.paintMap(g2d);
		proj.drawOutline(g2d, coast_);
		proj.drawGrid(g2d);
		proj.drawBorder(g2d);
		g2d.dispose();

		// The coastline passes by its points.
		int n = 0, drawn = 0;
		// Counts every coastline point, and those with a dark pixel within one pixel of where they
		// project.
		for (int i = 0; i < coast_.getArea().size(); i++)
		{
			for (PointLL p : coast_.getArea().getSegment(i).getPoints())
			{
				Point2D.Double xy = proj.transformLL2XY(p.getLon(), p.getLat());
				n++;
				if (darkNear(img, xy.x, xy.y, 1))
					drawn++;
			}
		}
		// Up to 3 percent of the points may lack a dark neighbour.
		assertTrue(drawn > 0.97 * n, drawn + " of " + n);

		// Open sea shows the map (white), a grid line over it is grey, and the border is black.
		Point2D.Double sea = proj.transformLL2XY(-140.0, 15.0);
		assertEquals(Color.WHITE.getRGB(), img.getRGB((int)sea.x, (int)sea.y));
		Point2D.Double equator = proj.transformLL2XY(-140.0, 0.0);
		assertEquals(Color.LIGHT_GRAY.getRGB(), img.getRGB((int)equator.x, (int)equator.y));
		// 30 - 179.99 = -149.99 lies just inside the western edge, where the border runs.
		Point2D.Double edge = proj.transformLL2XY(30.0 - 179.99, 15.0);
		assertTrue(darkNear(img, edge.x, edge.y, 1));
		// Pixel (2, 2) is inside the 6-pixel margin, so it keeps the background.
		assertEquals(BACKGROUND.getRGB(), img.getRGB(2, 2));

		// Where the coast of Antarctica wraps around at 150W no line runs across the map.
		for (double lat = -72.0; lat > -89.0; lat -= 0.5)
		{
			// The central meridian from 72S to 88.5S: a segment joining the two ends of
			// Antarctica's coast across the map would darken one of these pixels.
			Point2D.Double inland = proj.transformLL2XY(30.0, lat);
			assertTrue(!isDark(img.getRGB((int)inland.x, (int)inland.y)), "line at " + lat);
		}
	}


	@Test
	void outlineStaysOnInterruptedAndRegionalMaps()
	{
		// One interrupted map and one regional map, each of which has pixels that are not on the
		// map inside its frame.
		for (String name : new String[] {"Baker Dinomic", "Snyder GS50"})
		{
			// The painted map shows which pixels are on the map; the outline is drawn alone.
			AbstractProjection proj = createProjection(name, 0.0);
			// The map is painted alone, so any pixel that is not BACKGROUND there marks a place on
			// the map.
			BufferedImage map = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = map.createGraphics();
			proj.paintMap(g2d);
			g2d.dispose();
			BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
			g2d = img.createGraphics();
			proj.drawOutline(g2d, coast_);
			g2d.dispose();

			int drawn = 0;
			for (int x = 0; x < W; x++)
			{
				for (int y = 0; y < H; y++)
				{
					// 0 is the untouched transparent pixel of a new ARGB image, where nothing was
					// drawn.
					if (img.getRGB(x, y) == 0)
						continue;
					drawn++;
					boolean onMap = false;
					// A 5x5 window allows an outline pixel to lie up to two pixels off the painted
					// map.
					for (int i = x - 2; i <= x + 2 && !onMap; i++)
						for (int j = y - 2; j <= y + 2 && !onMap; j++)
							onMap = i >= 0 && j >= 0 && i < W && j < H && map.getRGB(i, j) != BACKGROUND.getRGB();
					assertTrue(onMap, name + ": drawn off the map at " + x + "," + y);
				}
			}
			// More than 1000 drawn pixels, so an empty drawing cannot pass.
			assertTrue(drawn > 1000, name + ": " + drawn);
		}
	}
}
