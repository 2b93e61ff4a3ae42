/*
 * Draws short-lived feedback over a plot frame on a non-opaque component: crosshairs through a
 * point, a translucent dashed drag rectangle, or a multi-line tooltip box beside a point. Callers
 * set the point, rectangle or text and then choose a content type. paintComponent dispatches on
 * that type, and choosing NONE hides the component. Crosshair lines and tooltip placement are
 * bounded by the visible area of the parent's plot holder, converted into this component's
 * coordinates.
 */
package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.graphics.GraphicUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/*
 * A transparent overlay on a plot frame which draws crosshairs, a drag
 * frame, or a text box next to a point.
 */

public class PanPlotGlass extends JComponent
{
	/**
	 * NONE draws nothing, and each of the other constants selects one painting method.
	 */
	public static enum ContentType
	{
		NONE, CROSSHAIRS, DRAG_FRAME, TEXT_BOX
	};

	private static final Color DRAG_FRAME_COLOR = Color.WHITE;
	private static final Color DRAG_BACK_COLOR = Color.WHITE;
	private static final Color DATA_FRAME_COLOR = Color.GRAY;
	private static final Color DATA_TEXT_COLOR = Color.BLACK;
	private static final Color DATA_BACK_COLOR = new Color(255, 255, 221);

	private static final BasicStroke DATA_STROKE = new BasicStroke(1);
	/**
	 * Dashed stroke for the drag frame outline.
	 */
	private static final BasicStroke DRAG_STROKE = GraphicUtils.buttMiterStroke(
			100, new float[] { 3, 2, 3, 2 });
	
	private static final BasicStroke TARGET_STROKE = GraphicUtils.buttMiterStroke(
			100, new float[] { 3, 2, 3, 2 });
	
	/**
	 * Quarter-opacity source-over lets the plot show through the drag rectangle fill.
	 */
	private static final AlphaComposite DRAG_ALPHA = AlphaComposite.getInstance(
			AlphaComposite.SRC_OVER, 0.25f);
	
	/**
	 * Padding in pixels between the tooltip border and its text, horizontally and vertically.
	 */
	private static final int BOX_X_MARGIN = 5;
	private static final int BOX_Y_MARGIN = 3;
	
	
	private final PanPlotFrame parent_;
	private ContentType contentType_ = ContentType.NONE;
	private Rectangle rectangle_;
	private Point point_;
	private String text_;
	
	
	public PanPlotGlass(PanPlotFrame parent)
	{
		parent_ = parent;
		setOpaque(false);
		setFont(new Font("SansSerif", Font.PLAIN, 10));
	}

	// --------------------------------------------------------------------
	// Public methods
	// --------------------------------------------------------------------
	
	public void clear()
	{
		setContentType(ContentType.NONE);
		// Only the text is dropped; the point and rectangle stay as they were until set again.
		text_ = null;
	}
	
	public void setContentType(ContentType ct)
	{
		contentType_ = ct;
		setVisible(ct != ContentType.NONE);
	}

	public void setPoint(Point point)
	{
		point_ = point;
	}

	public void setRectangle(Rectangle rectangle)
	{
		rectangle_ = rectangle;
	}

	public void setText(String text)
	{
		text_ = text;
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		switch (contentType_)
		{
		case CROSSHAIRS:
			paintTarget(g);
			break;
		case DRAG_FRAME:
			paintDrag(g);
			break;
		case TEXT_BOX:
			paintText(g);
			break;
		default:
			break;
		}
	}
	
	private final void paintTarget(Graphics g)
	{
		// A point lying on either zero axis is taken as no point, and nothing is drawn.
		if (point_.x == 0 || point_.y==0) return;
		Graphics2D g2d = GraphicUtils.createAntialiasedGfx(g);
		g2d.setPaintMode();
		g2d.setColor(Color.GRAY);
		g2d.setStroke(TARGET_STROKE);
		Rectangle phr = getPlotHolderBounds();
		// The lines run across the whole visible plot holder. For example, point (120, 80) with
		// bounds (10, 20, 300, 200) gives a vertical line at x=120 from y 20 to 220 and a
		// horizontal line at y=80 from x 10 to 310.
		GraphicUtils.drawLine(g2d, point_.x, phr.y, 
			point_.x, phr.y + phr.height);
		GraphicUtils.drawLine(g2d, phr.x, point_.y, 
			phr.x + phr.width, point_.y);
		g2d.dispose();
	}
			
	private final void paintDrag(Graphics g)
	{
		// A zero-size rectangle, such as a click without dragging, draws nothing.
		if (rectangle_.width == 0 || rectangle_.height == 0) return;
		Graphics2D g2d = GraphicUtils.createAntialiasedGfx(g);
		g2d.setPaintMode();
		g2d.setColor(DRAG_FRAME_COLOR);
		g2d.setStroke(DRAG_STROKE);
		GraphicUtils.drawRect(g2d, rectangle_.x, rectangle_.y, 
			rectangle_.width, rectangle_.height);
		// The outline is drawn opaque first, then the same rectangle is filled at quarter alpha on
		// top of it.
		g2d.setComposite(DRAG_ALPHA);
		g2d.setColor(DRAG_BACK_COLOR);
		GraphicUtils.fillRect(g2d, rectangle_.x, rectangle_.y, 
			rectangle_.width, rectangle_.height);
		g2d.dispose();
	}
			
	private final void paintText(Graphics g)
	{
		if ( point_ == null || text_ == null || text_.isEmpty() ) return;
		Graphics2D g2d = GraphicUtils.createAntialiasedGfx(g);
		
		int x = point_.x;
		int y = point_.y;
		
		g2d.setColor(DATA_TEXT_COLOR);
		g2d.setStroke(DATA_STROKE);
		// A small plus sign, 7 pixels across, marks the exact point.
		g2d.drawLine(x - 3, y, x + 3, y);
		g2d.drawLine(x, y - 3, x, y + 3);

		g2d.setFont(getFont());
		FontMetrics fm = g2d.getFontMetrics(getFont());
		int lineHeight = fm.getHeight();
		int lineAscent = fm.getAscent();
		
		// Text is split at newlines. StringTokenizer skips empty tokens, so "a\n\nb" gives two
		// lines, not three.
		StringTokenizer t = new StringTokenizer(text_, "\n");
		int numLines = t.countTokens();
		String[] lines = new String[numLines];
		for (int i = 0; i < numLines; i++)
		{
			lines[i] = t.nextToken();
		}
		
		int twidth = 0;
		for (String line : lines)
		{
			twidth = Math.max(twidth, fm.stringWidth(line));
		}

		twidth += 2 * BOX_X_MARGIN;
		// For example, a longest line of 60 px and 2 lines of height 12 give a box of 70 by 30.
		int theight = (2 * BOX_Y_MARGIN) + numLines * lineHeight;
		
		// calc the tooltip box location
		// on the right of the point if possible, otherwise on the left;
		// below the point, shifted up if it would extend past the bottom
		
		Rectangle phr = getPlotHolderBounds();
		
		// For example, with point x=100 and the visible area from 0 to 150, 100+4+70=174 exceeds
		// 150. The box then moves left to x=28, ending 2 px left of the point.
		if (x + 4 + twidth <= phr.x + phr.width)
		{
			x += 2;
		}
		else
		{
			x -= (2 + twidth);
		}

		y += 2 + BOX_Y_MARGIN;

		// For example, with the box top at 205, a height of 30 and the visible bottom at 220,
		// toomuchY is 15 and the box is raised to 190. A box taller than the visible area can
		// still extend past its top.
		int toomuchY = y + theight - (phr.y + phr.height);
		if (toomuchY > 0)
		{
			y -= toomuchY;
		}
		
		// actually draw the box
		
		g2d.setColor(DATA_BACK_COLOR);
		GraphicUtils.fillRect(g2d, x, y, twidth, theight);
		g2d.setColor(DATA_FRAME_COLOR);
		g2d.setStroke(DATA_STROKE);
		GraphicUtils.drawRect(g2d, x, y, twidth, theight);

		// draw the text lines
		
		x += BOX_X_MARGIN;
		// The first baseline sits one margin plus the font ascent below the box top, and each
		// later line steps down by the line height.
		y += BOX_Y_MARGIN + lineAscent;

		g2d.setColor(DATA_TEXT_COLOR);
		for (int i = 0; i < numLines; i++, y += lineHeight)
		{
			g2d.drawString(lines[i], x, y);
		}

		g2d.dispose();
	}

	// ------------------------------------------------------------------------
	// Utility methods for calculation 
	// ------------------------------------------------------------------------

	/**
	 * getPlotHolderBounds() returns the visible rectangle of the plot holder,
	 * converted to PanPlotGlass's coordinate space.
	 */
	
	private Rectangle getPlotHolderBounds()
	{
		// The bounds are recomputed on every paint, so scrolling or resizing of the plot holder is
		// followed.
		PanPlotHolder ph = parent_.getPlotHolder();
		// Retrieve the visible portion of the plot holder
		Rectangle rr = ph.getVisibleRect();
		// Convert the plot holder's coordinates to the PlotGlass's coordinates
		return SwingUtilities.convertRectangle(ph, rr, this);
	}
	
}
