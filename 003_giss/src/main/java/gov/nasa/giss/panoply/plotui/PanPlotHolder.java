package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.graphics.plot.PlotHolder;
import gov.nasa.giss.panoply.plot.PanPlot;
import gov.nasa.giss.panoply.ui.PanGuiConstants;
import gov.nasa.giss.ui.cursor.CursorUtils;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * A PlotHolder for a PanPlot which buffers its painting and can show
 * a focus border, e.g. while something is dragged over the plot.
 */

public class PanPlotHolder extends PlotHolder
{	
	// Borders for plot drop
	
	public static final Border focusedBorder_ = new CompoundBorder(
		BorderFactory.createEmptyBorder(6,  6, 6, 6),
		BorderFactory.createLineBorder(PanGuiConstants.FOCUS_COLOR, 2));
	
	/**
	 * Both borders take 8 px per side (6 empty + 2 line), so toggling keeps the insets and the
	 * plot does not shift.
	 */
	public static final Border unfocusedBorder_ = 
		BorderFactory.createEmptyBorder(8, 8, 8, 8);

	// instance variables

	private final PanPlot plot_;

	/* Buffering is used in paintComponent(). Sized to the
	 * size of the holder itself. */
	
	private BufferedImage buffer_;
	private int bWidth_, bHeight_;


	public PanPlotHolder(PanPlot plot)
	{
		super(plot);
		plot_ = plot;
		setBorder(unfocusedBorder_);
		setFocusable(false);
		setOpaque(false);
	}
	
	/**
	 * Reports focusable even though the constructor calls setFocusable(false).
	 */
	@Override
	public boolean isFocusable()
	{
		return true;
	}

	/*
	 * paint() is overridden here so that we can set a wait cursor at the
	 * outermost level, before and whether or not we start buffering.
	 */

	@Override
	public void paint(Graphics g)
	{
		Cursor oldCursor = null;
		// The cursor is only changed on the event dispatch thread, where Swing components may be
		// touched.
		if (EventQueue.isDispatchThread())
		{
			oldCursor = getCursor();
			CursorUtils.setWaitCursor(this);
		}
		super.paint(g);
		if (oldCursor != null && EventQueue.isDispatchThread()) setCursor(oldCursor);
	}
	
	/*
	 * The plot is painted into an off-screen buffer, which is only redrawn
	 * when the size changes or the plot needs repainting.
	 */
	
	@Override
	public void paintComponent(Graphics g)
	{
		int w = getWidth(), h = getHeight();
		// A size change discards the old buffer, so the plot is fully redrawn.
		boolean newBuffer = (buffer_ == null || w != bWidth_ || h != bHeight_);
		
		if (newBuffer)
		{
			// ARGB keeps transparency, matching setOpaque(false).
			buffer_ = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			bWidth_ = w;
			bHeight_ = h;
		}
		
		// Otherwise the cached image is reused, and plot changes only appear once the plot reports
		// needsRepaint.
		if (newBuffer || plot_.needsRepaint())
		{
			Graphics2D g2d = buffer_.createGraphics();
			super.paintComponent(g2d);
			g2d.dispose();
		}
		
		g.drawImage(buffer_, 0, 0, this);
	}
	
	/**
	 * Transform from the x, y values on the PlotHolder component to the data's
	 * grid coordinates, if possible.
	 * 
	 * @param pt Point on the PlotHolder component
	 * @return Point in data grid coordinates
	 */
	public Point2D.Double transformXY2GridCoords(Point pt)
	{
		return transformXY2GridCoords(pt.x, pt.y);
	}
	
	/**
	 * Transform from the x, y values on the PlotHolder component to the data's
	 * grid coordinates, if possible.
	 * 
	 * @param x X coord on the PlotHolder component
	 * @param y Y coord on the PlotHolder component
	 * @return Grid coords on the data frame
	 */
	public Point2D.Double transformXY2GridCoords(int x, int y)
	{
		PanPlot plot = (PanPlot) getPlot();
		Point p = plot.getLocation();
		// Returns null while the plot has no location; callers must handle null.
		if (p == null) return null;
		// Shifts to the plot's own origin. A plot at (10, 20) clicked at (110, 70) receives (100,
		// 50).
		return plot.transformXY2GridCoords(x - p.x, y - p.y);
	}

	/**
	 * Describe the point at x, y in plot frame coordinates.
	 * 
	 * @param x X coord on the PlotHolder component
	 * @param y Y coord on the PlotHolder component
	 * @return Description of values at point
	 */
	
	public String describePoint(int x, int y)
	{
		PanPlot plot = (PanPlot) getPlot();
		Point p = plot.getLocation();
		if (p == null) return null;
		return plot.describePoint(x - p.x, y - p.y);
	}

	/*
	 * Switch between the focused and unfocused border and paint it
	 * immediately.
	 */

	public void toggleBorderActive(boolean active)
	{
		if (active)
		{
			setBorder(focusedBorder_);
		}
		else
		{
			setBorder(unfocusedBorder_);
		}
		// The border is painted at once rather than on the next repaint, so the highlight shows
		// while a drag is in progress.
		Graphics g = getGraphics();
		getBorder().paintBorder(this, g, 0, 0, getWidth(), getHeight());
		g.dispose();
	}
	
	/**
	 * Remove all key and mouse listeners and all child components.
	 */
	public void flush()
	{
		// Locking on this only keeps two flush calls from interleaving.
		synchronized(this)
		{
			for (KeyListener kl : getKeyListeners()) removeKeyListener(kl);
			for (MouseListener ml : getMouseListeners()) removeMouseListener(ml);
			for (MouseMotionListener mml : getMouseMotionListeners()) 
			{
				removeMouseMotionListener(mml);
			}
			removeAll();
		}
	}
	   
}
