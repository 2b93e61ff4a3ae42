package gov.nasa.giss.map.proj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.ProjectionFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * A projection paints its map, then its grid and its border into an image, in the order the
 * overlay preview uses.
 */
class ProjectionDrawingTest
{
	private static final Color BACKGROUND = new Color(238, 238, 238);
	private static final Color GRID = Color.BLUE;
	private static final Color BORDER = Color.RED;
	private static final Color LAND = Color.GREEN;

	static String[] names()
	{
		return ProjectionFactory.getNames();
	}

	static BufferedImage draw(AbstractProjection proj, int w, int h)
	{
		BufferedImage src = new BufferedImage(72, 36, BufferedImage.TYPE_INT_RGB);
		Graphics2D sg = src.createGraphics();
		sg.setColor(LAND);
		sg.fillRect(0, 0, 72, 36);
		sg.dispose();

		proj.setBackground(BACKGROUND);
		proj.setGridColor(GRID);
		proj.setBorderColor(BORDER);
		proj.setGridSpacing(30.0);
		proj.setSourceImage(src);

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = img.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		proj.paintMap(g2d);
		proj.drawGrid(g2d);
		proj.drawBorder(g2d);
		g2d.dispose();
		return img;
	}

	private static int count(BufferedImage img, Color c)
	{
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if (img.getRGB(x, y) == c.getRGB())
					n++;
		return n;
	}

	@ParameterizedTest
	@MethodSource("names")
	void drawsMapGridAndBorder(String name)
	{
		AbstractProjection proj = ProjectionFactory.create(name, 400, 220, 6, 6);
		BufferedImage img = draw(proj, 400, 220);
		int land = count(img, LAND);
		assertTrue(land > 1000, name + " map");
		assertTrue(count(img, GRID) > 100, name + " grid");
		// A regional map that fills the whole inset frame has no outline of its own.
		if (land < 0.95 * (400 - 12) * (220 - 12))
			assertTrue(count(img, BORDER) > 100, name + " border");
	}

	@Test
	void hammerOutlineIsTheEllipseAndTheGridCrossesAtTheCentre()
	{
		AbstractProjection proj = ProjectionFactory.create("Hammer", 400, 220, 6, 6);
		BufferedImage img = draw(proj, 400, 220);
		int cx = proj.outCenterX_;
		int cy = proj.outCenterY_;
		int r = (int)Math.round(proj.xmRS_);
		// The ends of the long axis are border; the corners are off the map; the equator and the
		// central meridian cross at the centre.
		boolean border = false;
		for (int dx = -1; dx <= 1; dx++)
			for (int dy = -1; dy <= 1; dy++)
				border |= img.getRGB(cx - r + dx, cy + dy) == BORDER.getRGB();
		assertTrue(border);
		assertEquals(BACKGROUND.getRGB(), img.getRGB(2, 2));
		assertEquals(GRID.getRGB(), img.getRGB(cx, cy - 20));
		assertEquals(LAND.getRGB(), img.getRGB(cx + 20, cy - 20));
	}
}
