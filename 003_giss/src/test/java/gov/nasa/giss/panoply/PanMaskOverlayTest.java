/*
 * Checks the mask overlay's rule on a four-pixel PNG written to a temporary folder: in the plain
 * mask the two dark opaque pixels take the given colour and the white and transparent ones stay
 * fully transparent, and the inverted mask swaps the two groups.
 */
package gov.nasa.giss.panoply;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gov.nasa.giss.panoply.overlay.PanMaskOverlay;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mask overlay's rule: dark opaque pixels of the image take the mask colour, all others none. */
class PanMaskOverlayTest {

	/**
	 * JUnit gives the field a fresh temporary directory for this test.
	 */
	@TempDir
	Path dir_;

	@Test
	void darkOpaquePixelsBecomeTheMaskColourAndInvertingSwaps() throws Exception {
		BufferedImage img = new BufferedImage(4, 1, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, 0xFF000000);  // black: masked
		img.setRGB(1, 0, 0xFF404040);  // dark grey: masked
		img.setRGB(2, 0, 0xFFFFFFFF);  // white: open
		img.setRGB(3, 0, 0x00000000);  // transparent: open
		File f = dir_.resolve("mask.png").toFile();
		// Written to disk because the overlay is built from a File.
		ImageIO.write(img, "png", f);

		PanMaskOverlay mask = new PanMaskOverlay(f);
		Color c = new Color(200, 10, 20);
		BufferedImage m = mask.getMask(c);
		// Color.getRGB includes alpha 0xFF, so the masked pixel must be opaque and exactly this
		// colour.
		assertEquals(c.getRGB(), m.getRGB(0, 0));
		assertEquals(c.getRGB(), m.getRGB(1, 0));
		// Shifting right by 24 keeps only the alpha byte, so 0 means fully transparent whatever
		// the colour bits.
		assertEquals(0, m.getRGB(2, 0) >>> 24, "white stays open");
		assertEquals(0, m.getRGB(3, 0) >>> 24, "transparent stays open");

		BufferedImage inv = mask.getMask(c, true);
		assertEquals(0, inv.getRGB(0, 0) >>> 24);
		assertEquals(0, inv.getRGB(1, 0) >>> 24);
		assertEquals(c.getRGB(), inv.getRGB(2, 0));
		assertEquals(c.getRGB(), inv.getRGB(3, 0));
	}
}
