package gov.nasa.giss.panoply.plot;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A piece of a plot: the plot itself, a label, a note or the colorbar. A piece is a JComponent
 * for its bounds, visibility, background and opacity, but is never added to a Swing container:
 * its parent piece paints it, and a PlotHolder paints the outermost piece.
 * <p>
 * Painting runs prepareToPaint (layout), fills the background when opaque, calls paintPiece and
 * then paints each visible attached piece at its own location. Property changes reach
 * parameterChangedSelf of this piece and then of every attached piece.
 */
public class PanPlotPiece extends JComponent
{
	private static final long serialVersionUID = 1L;

	protected PanPlotMeta pmeta_;

	private final List<PanPlotPiece> pieces_ = new ArrayList<>();

	public PanPlotPiece()
	{
		setOpaque(false);
	}

	public PanPlotPiece(PanPlotMeta pmeta)
	{
		this();
		pmeta_ = pmeta;
	}

	public PanPlotMeta getMeta()
	{
		return pmeta_;
	}

	/** Adds a piece that is painted over this one, at the piece's location within this one. */
	public void attach(PanPlotPiece piece)
	{
		pieces_.add(piece);
	}

	/** Removes an attached piece. */
	public void detach(PanPlotPiece piece)
	{
		pieces_.remove(piece);
	}

	/** Returns the attached pieces in painting order. */
	public List<PanPlotPiece> getPieces()
	{
		return new ArrayList<>(pieces_);
	}

	/** Layout hook run at the start of each paint, before anything is drawn. */
	protected void prepareToPaint()
	{
	}

	/**
	 * Draws this piece's own content in its own coordinates (0,0 at its top left), after the
	 * background and before the attached pieces. Does nothing here.
	 */
	protected void paintPiece(Graphics2D g2d)
	{
	}

	/** Paints this piece and its attached pieces, with 0,0 at this piece's top left. */
	public void paint(Graphics2D g2d)
	{
		prepareToPaint();
		if (isOpaque()) {
			Color bg = getBackground();
			if (bg != null) {
				g2d.setColor(bg);
				g2d.fillRect(0, 0, getWidth(), getHeight());
			}
		}
		paintPiece(g2d);
		for (PanPlotPiece piece : pieces_) {
			if (!piece.isVisible()) continue;
			Point p = piece.getLocation();
			Graphics2D g2 = (Graphics2D)g2d.create();
			g2.translate(p.x, p.y);
			piece.paint(g2);
			g2.dispose();
		}
	}

	@Override
	public void paint(Graphics g)
	{
		paint((Graphics2D)g);
	}

	@Override
	public void print(Graphics g)
	{
		paint((Graphics2D)g);
	}

	/** Paints this piece into an image, with 0,0 at the image's top left. */
	public void paint(BufferedImage img)
	{
		Graphics2D g2d = img.createGraphics();
		paint(g2d);
		g2d.dispose();
	}

	/**
	 * Returns an image of this piece at its current size, transparent where the piece draws
	 * nothing.
	 */
	public BufferedImage getImage()
	{
		BufferedImage img = new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()),
			BufferedImage.TYPE_INT_ARGB);
		paint(img);
		return img;
	}

	/**
	 * Passes a property change (a key, or null or "all" for every property) to this piece and
	 * then to the attached pieces.
	 */
	public void parameterChanged(String pname)
	{
		parameterChangedSelf(pname);
		for (PanPlotPiece piece : pieces_) {
			piece.parameterChanged(pname);
		}
	}

	/** Reacts to a property change of this piece only. Does nothing here. */
	protected void parameterChangedSelf(String pname)
	{
	}
}
