package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.graphics.plot.PlotPaintable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * A piece of a plot: the plot itself, a label, a note or the colorbar. A piece has bounds,
 * visibility, a background and opacity, but it is not an AWT component: no AWT lock is taken
 * while it is laid out or painted, so a plot may be painted on any thread (e.g. into the frames
 * of an animation) while the window shows it. Its parent piece paints it, and a PlotHolder paints
 * the outermost piece.
 * <p>
 * Painting runs prepareToPaint (layout), fills the background when opaque, calls paintPiece and
 * then paints each visible attached piece at its own location. Property changes reach
 * parameterChangedSelf of this piece and then of every attached piece.
 */
public class PanPlotPiece implements PlotPaintable
{
	protected PanPlotMeta pmeta_;

	private final List<PanPlotPiece> pieces_ = new ArrayList<>();

	private int x_;
	private int y_;
	private int width_;
	private int height_;
	private boolean visible_ = true;
	private boolean opaque_ = false;
	private Color background_;
	/** Set while the piece is printed rather than painted. */
	protected boolean printing_;

	public PanPlotPiece()
	{
	}

	public PanPlotPiece(PanPlotMeta pmeta)
	{
		pmeta_ = pmeta;
	}

	public PanPlotMeta getMeta()
	{
		return pmeta_;
	}

	// ---------------------------------------------------------------------------------------
	// Bounds and appearance

	@Override
	public void setLocation(int x, int y)
	{
		x_ = x;
		y_ = y;
	}

	/** Returns a copy of the location within the parent piece (or the holder). */
	public Point getLocation()
	{
		return new Point(x_, y_);
	}

	public int getX()
	{
		return x_;
	}

	public int getY()
	{
		return y_;
	}

	public void setSize(int width, int height)
	{
		width_ = width;
		height_ = height;
	}

	@Override
	public Dimension getSize()
	{
		return new Dimension(width_, height_);
	}

	public int getWidth()
	{
		return width_;
	}

	public int getHeight()
	{
		return height_;
	}

	public void setBounds(Rectangle r)
	{
		setLocation(r.x, r.y);
		setSize(r.width, r.height);
	}

	public void setVisible(boolean visible)
	{
		visible_ = visible;
	}

	public boolean isVisible()
	{
		return visible_;
	}

	/** An opaque piece fills its bounds with its background before drawing. */
	public void setOpaque(boolean opaque)
	{
		opaque_ = opaque;
	}

	public boolean isOpaque()
	{
		return opaque_;
	}

	public void setBackground(Color c)
	{
		background_ = c;
	}

	public Color getBackground()
	{
		return background_;
	}

	// ---------------------------------------------------------------------------------------
	// Attached pieces

	/** Adds a piece that is painted over this one, at the piece's location within this one. */
	public void attach(PanPlotPiece piece)
	{
		pieces_.add(piece);
	}

	// ---------------------------------------------------------------------------------------
	// Painting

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
	@Override
	public void paint(Graphics2D g2d)
	{
		prepareToPaint();
		if (opaque_ && background_ != null) {
			g2d.setColor(background_);
			g2d.fillRect(0, 0, width_, height_);
		}
		paintPiece(g2d);
		for (PanPlotPiece piece : pieces_) {
			if (!piece.isVisible()) continue;
			Graphics2D g2 = (Graphics2D)g2d.create();
			g2.translate(piece.getX(), piece.getY());
			piece.paint(g2);
			g2.dispose();
		}
	}

	/**
	 * Paints with printing_ set, so that a piece that paints a part as an image (the data of a
	 * map) draws it as vector shapes instead.
	 */
	@Override
	public void print(Graphics2D g2d)
	{
		printing_ = true;
		try {
			paint(g2d);
		} finally {
			printing_ = false;
		}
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
		BufferedImage img = new BufferedImage(Math.max(1, width_), Math.max(1, height_),
			BufferedImage.TYPE_INT_ARGB);
		paint(img);
		return img;
	}

	// ---------------------------------------------------------------------------------------
	// Property changes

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
