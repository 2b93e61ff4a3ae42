package gov.nasa.giss.graphics;

import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Something that can draw itself at its own size into any Graphics2D: on screen, into an image,
 * or into a PDF or PostScript page.
 */
public interface GPrintable {

	/** Size of the drawing, in pixels (points on a page). */
	Dimension getSize();

	/** Draw through the normal rendering path (images may stand for parts of the drawing). */
	void paint(Graphics2D g2d);

	/** Draw with every part as vectors, for fully vectorized PDF and PostScript output. */
	void print(Graphics2D g2d);
}
