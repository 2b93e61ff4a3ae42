/*
 * Turns mouse and key input on a lon/lat plot into map actions and into overlays drawn on the
 * frame's glass pane. Each handler converts the pointer from holder coordinates to lon/lat through
 * transformXY2LL and treats a null result as a point off the map. A click recenters, zooms or
 * shows a text box, depending on the modifier code. Press, drag and release draw a rubber-band
 * frame, and a release with ZOOM_IN turns that frame into a box zoom through the map controls,
 * which are found by component name. The inherited dragInProgress_ flag is set on press and
 * cleared on release, and it decides how moves, drags and key events behave.
 */
package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.panoply.plot.PanLonLatPlot;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.plot.PanProjectionMeta;
import gov.nasa.giss.ui.cursor.CursorUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
* A MouseAdapter for PanPlotHolder encapsulating the user interface
* for longitude/latitude map Plots.
*/
public class PanPlotMouseListenerLonLat
extends PanPlotMouseListener
{
	/**
	 * Taken once at construction; asked whether a further zoom in or out is allowed, both when
	 * clicking and when choosing the cursor.
	 */
	private final PanProjectionMeta projmeta_;

	/**
	* Create a new PanPlotMouseListenerLonLat for the given
	* PanPlotFrame and PanPlotMeta.
	*/
	public PanPlotMouseListenerLonLat(PanPlotFrame frame, PanPlotMeta pmeta)
	{
		super(frame);
		projmeta_ = pmeta.getProjectionMeta();
	}




	/**
	 * The click action depends on the modifier code from getModifiers. SHIFT_LIT recenters,
	 * ZOOM_IN zooms in, ALT_LIT shows a text box describing the point and ZOOM_OUT zooms out. Any
	 * other code only refreshes the cursor.
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		Component c = e.getComponent();
		if(! (c instanceof PanPlotHolder)) return;
		PanPlotHolder ph = (PanPlotHolder)c;

		// Gives the holder focus, so later modifier-key changes can reach handleKeyEvent and
		// update the cursor.
		ph.requestFocusInWindow();
		PanPlotGlass glass = (PanPlotGlass)pframe_.getGlassPane();
		// Any overlay left by an earlier click or by the crosshairs is cleared first, so an
		// ALT_LIT text box lasts only until the next click.
		glass.setContentType(PanPlotGlass.ContentType.NONE);
		glass.setVisible(false);

		PanLonLatPlot llplot = (PanLonLatPlot)getPlot();
		if(! llplot.isMap())
		{
			CursorUtils.setDefaultCursor(pholder_);
			return;
		}
		// Popup-trigger clicks take no map action.
		if(e.isPopupTrigger()) return;

		Point eventPt = e.getPoint();
		// A click off the projected map does nothing except refresh the cursor.
		PointLL ll = transformXY2LL(eventPt);
		if(ll == null)
		{
			updateCursor(e);
			return;
		}

		// Zoom?
		int keyModifiers = getModifiers(e);
		if(keyModifiers == SHIFT_LIT)
		{
			getMapControls().recenter(ll.getLon(), ll.getLat());
		}
		else	if(keyModifiers == ZOOM_IN)
		{
			// At the projection's zoom limit the click does nothing except the cursor update at
			// the end.
			if(projmeta_.canZoomIn())
			{
				getMapControls().zoomIn(ll.getLon(), ll.getLat());
			}
		}
		else	if(keyModifiers == ALT_LIT)
		{
			// The text box is placed in glass-pane coordinates, but describePoint takes holder
			// coordinates, so both forms of the point are kept.
			Point glassPt = SwingUtilities.convertPoint(ph, eventPt, glass);
			String text = ph.describePoint(eventPt.x, eventPt.y);
			if(text == null || text.isEmpty())
			{
				glass.setContentType(PanPlotGlass.ContentType.NONE);
				glass.setVisible(false);
			}
			else
			{
				glass.setPoint(glassPt);
				glass.setText(text);
				glass.setContentType(PanPlotGlass.ContentType.TEXT_BOX);
				glass.setVisible(true);
				glass.repaint();
			}
		}
		else	if(keyModifiers == ZOOM_OUT)
		{
			if(projmeta_.canZoomOut())
			{
				getMapControls().zoomOut(ll.getLon(), ll.getLat());
			}
		}

		// The cursor is refreshed after every action, because recentering or zooming changes what
		// lies under the pointer.
		updateCursor(e);
	}




	/**
	 * Starts a rubber-band drag only on a zoomable map and only when the press lands on the map;
	 * otherwise dragInProgress_ is left as it was. The frame starts as a zero-size rectangle at
	 * the press point.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		pholder_.requestFocusInWindow();
		PanLonLatPlot llplot = (PanLonLatPlot)getPlot();
		if(! llplot.isZoomableMap())
		{
			CursorUtils.setDefaultCursor(pholder_);
			return;
		}

		pressPt_ = e.getPoint();
		PointLL ll = transformXY2LL(pressPt_);
		if(ll == null) return;

		PanPlotGlass glass = (PanPlotGlass)pframe_.getGlassPane();
		Point glassPt = SwingUtilities.convertPoint(pholder_, pressPt_, glass);
		// currentRect_ is anchored at the press point in glass coordinates. updateDragRect later
		// sets its size as signed offsets, so its width and height can be negative.
		currentRect_ = new Rectangle(glassPt.x, glassPt.y, 0, 0);
		updateDrawableRect(glass);
		glass.setRectangle(rectToDraw_);
		glass.setContentType(PanPlotGlass.ContentType.DRAG_FRAME);
		glass.setVisible(true);
		glass.repaint();

		// Read by mouseDragged, mouseMoved, handleKeyEvent and mouseReleased.
		dragInProgress_ = true;
	}




	@Override
	public void mouseReleased(MouseEvent e)
	{
		// The flag is cleared before any test, so the drag ends even when no zoom is applied.
		boolean wasDragging = dragInProgress_;
		dragInProgress_ = false;
		int keyModifiers = getModifiers(e);

		PanLonLatPlot llplot = (PanLonLatPlot)getPlot();
		// Only a release with ZOOM_IN applies the box zoom; every release hides the overlay.
		if(wasDragging && llplot.isZoomableMap() && (keyModifiers == ZOOM_IN))
		{
			updateDragRect(e);
			// A frame no larger than one pixel each way counts as no drag, so a press and release
			// in place does not zoom.
			if((rectToDraw_ != null) && ((rectToDraw_.width > 1) || (rectToDraw_.height > 1)))
			{
				Point releasePt = e.getPoint();
				// Midpoint in holder coordinates: a press at (100,40) and a release at (300,140)
				// give (200,90), and its lon/lat becomes the zoom center.
				Point centerPt = new Point((int)(0.5*(pressPt_.x + releasePt.x)), (int)(0.5*(pressPt_.y + releasePt.y)));
				PointLL ll0 = transformXY2LL(centerPt);
				PointLL ll1 = transformXY2LL(pressPt_);
				PointLL ll2 = transformXY2LL(releasePt);
				if(ll0 != null && ll1 != null && ll2 != null)
				{
					// The left and top edges come from whichever point has the smaller x or y.
					// Dragging from (300,140) to (100,40) therefore takes both l and t from the
					// release point.
					double l = pressPt_.x < releasePt.x ? ll1.getLon() : ll2.getLon();
					double t = pressPt_.y < releasePt.y ? ll1.getLat() : ll2.getLat();
					double r = pressPt_.x < releasePt.x ? ll2.getLon() : ll1.getLon();
					double b = pressPt_.y < releasePt.y ? ll2.getLat() : ll1.getLat();
					// A box that crosses the 180-degree line gives a right longitude below the
					// left one. For example, l=170 and r=-170 become l=170 and r=190, so r stays
					// greater than l.
					if(r < l) r += 360;
					getMapControls().dragZoom(ll0.getLon(), ll0.getLat(), l, t, r, b);
				}
			}
		}
		CursorUtils.setDefaultCursor(pholder_);
		PanPlotGlass glass = (PanPlotGlass)pframe_.getGlassPane();
		glass.setVisible(false);
		glass.setContentType(PanPlotGlass.ContentType.NONE);
	}




	/**
	 * The frame grows only during a drag that began on a zoomable map; any other drag just resets
	 * the cursor.
	 */
	@Override
	public void mouseDragged(MouseEvent e)
	{
		PanLonLatPlot llplot = (PanLonLatPlot)getPlot();
		if(llplot.isZoomableMap() && dragInProgress_) updateDragRect(e);
		else	CursorUtils.setDefaultCursor(pholder_);
	}




	@Override
	public void mouseMoved(MouseEvent e)
	{
		if(dragInProgress_) return;

		updateCursor(e);
		Component c = e.getComponent();
		if(! (c instanceof PanPlotHolder)) return;
		PanPlotHolder ph = (PanPlotHolder)c;

		PanPlotGlass glass = (PanPlotGlass)pframe_.getGlassPane();
		Point eventPt = e.getPoint();
		Point glassPt = SwingUtilities.convertPoint(ph, eventPt, glass);
		int keyModifiers = getModifiers(e);
		// SHIFT_LIT shows crosshairs that follow the pointer; any other code hides the overlay.
		if(keyModifiers == SHIFT_LIT)
		{
			glass.setPoint(glassPt);
			glass.setContentType(PanPlotGlass.ContentType.CROSSHAIRS);
			glass.setVisible(true);
			glass.repaint();
		}
		else
		{
			glass.setVisible(false);
			glass.setContentType(PanPlotGlass.ContentType.NONE);
		}
	}




	/**
	 * Lets a change in modifier keys update the cursor without moving the mouse.
	 */
	@Override
	protected void handleKeyEvent(KeyEvent e)
	{
		if(! pholder_.isVisible()) return;
		PanLonLatPlot llplot = (PanLonLatPlot)getPlot();
		if(! llplot.isMap()) return;

		// While dragging, ZOOM_IN and ZOOM_OUT show the zoom-in cursor. Otherwise the resize corner
		// follows the drag direction: negative width means leftward and negative height means
		// upward.
		if(dragInProgress_)
		{
			int keyModifiers = getModifiers(e);
			// currentRect_ is set whenever dragInProgress_ is true, because mousePressed creates
			// it before setting the flag.
			int crw = currentRect_.width;
			int crh = currentRect_.height;
			Component c = e.getComponent();
			if(keyModifiers == ZOOM_IN || keyModifiers == ZOOM_OUT)
			{
				CursorUtils.setZoomInCursor(pholder_);
			}
			else	if(crw < 0 && crh < 0)
				c.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
			else	if(crw >= 0 && crh < 0)
				c.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
			else	if(crw < 0 && crh >= 0)
				c.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
			else
				c.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
		}
		else
		{
			updateCursor(e);
		}
	}




	/**
	 * A KeyEvent carries no pointer position, so the pointer is read from the frame rather than
	 * from the event.
	 */
	@Override
	protected void updateCursor(InputEvent e)
	{
		PanLonLatPlot llplot = (PanLonLatPlot)getPlot();
		if(! llplot.isMap())
		{
			CursorUtils.setDefaultCursor(pholder_);
			return;
		}

		// Returns null when the pointer is outside the frame; the argument true also counts
		// positions over child components.
		Point framePt = pframe_.getMousePosition(true);
		if(framePt == null)
		{
			CursorUtils.setDefaultCursor(pholder_);
			return;
		}

		Point phPt = SwingUtilities.convertPoint(pframe_, framePt, pholder_);
		PointLL ll = transformXY2LL(phPt);
		if(ll == null)
		{
			CursorUtils.setDefaultCursor(pholder_);
			return;
		}

		int keyModifiers = getModifiers(e);
		if(keyModifiers == SHIFT_LIT)
		{
			CursorUtils.setCrosshairCursor(pholder_);
		}
		else	if(keyModifiers == ZOOM_IN)
		{
			// A non-zoomable map shows the default cursor, and a zoomable map already at its limit
			// shows the no-zoom cursor.
			if(llplot.isZoomableMap())
			{
				if(projmeta_.canZoomIn())
					CursorUtils.setZoomInCursor(pholder_);
				else
					CursorUtils.setNoZoomCursor(pholder_);
			}
			else
				CursorUtils.setDefaultCursor(pholder_);
		}
		else	if(keyModifiers == ALT_LIT)
		{
			CursorUtils.setHelpCursor(pholder_);
		}
		else	if(keyModifiers == ZOOM_OUT)
		{
			if(llplot.isZoomableMap())
			{
				if(projmeta_.canZoomOut())
					CursorUtils.setZoomOutCursor(pholder_);
				else
					CursorUtils.setNoZoomCursor(pholder_);
			}
			else
				CursorUtils.setDefaultCursor(pholder_);
		}
		else
		{
			CursorUtils.setDefaultCursor(pholder_);
		}
	}




	/**
	 * Resizes the frame to the event point, repaints only the area the old and new frames cover,
	 * and picks a cursor for the drag direction.
	 */
	private final void updateDragRect(MouseEvent e)
	{
		// A click event clears rectToDraw_, which makes the size test in mouseReleased skip the
		// zoom.
		if(e.getID() == MouseEvent.MOUSE_CLICKED)
		{
			rectToDraw_ = null;	
			return;
		}

		Point eventPt = new Point(e.getPoint());
		PointLL ll = transformXY2LL(eventPt);
		// A drag point off the map leaves the frame at its last valid size.
		if(ll == null) return;

		PanPlotGlass glass = (PanPlotGlass)pframe_.getGlassPane();
		Point glassPt = SwingUtilities.convertPoint(pholder_, eventPt, glass);
		if(glassPt == null) return;

		// OK, repaint
		currentRect_.setSize(glassPt.x - currentRect_.x, glassPt.y - currentRect_.y);
		updateDrawableRect(glass);
		// The union of the new frame and the one drawn before is grown by one pixel on every side,
		// so the old frame's edge strokes are erased too.
		Rectangle repaintRect = rectToDraw_.union(previousRectDrawn_);
		repaintRect.x--;
		repaintRect.y--;
		repaintRect.width += 2;
		repaintRect.height += 2;
		glass.setRectangle(rectToDraw_);
		glass.setContentType(PanPlotGlass.ContentType.DRAG_FRAME);
		glass.setVisible(true);
		glass.repaint(repaintRect.x, repaintRect.y, repaintRect.width, repaintRect.height);

		int keyModifiers = getModifiers(e);
		if(keyModifiers == ZOOM_IN || keyModifiers == ZOOM_OUT)
		{
			CursorUtils.setZoomInCursor(pframe_);
		}
		else	{
			int crw = currentRect_.width;
			int crh = currentRect_.height;
			if(crw < 0 && crh < 0)
				pframe_.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
			else	if(crw >= 0 && crh < 0)
				pframe_.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
			else	if(crw < 0 && crh >= 0)
				pframe_.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
			else
				pframe_.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
		}
	}

	



	/**
	 * Subtracts the plot's location to turn a holder point into a plot-local one before asking the
	 * plot for lon/lat. Callers treat null as off the map.
	 */
	private PointLL transformXY2LL(Point pt)
	{
		PanLonLatPlot llplot = (PanLonLatPlot)getPlot();
		return llplot.transformXY2LL(pt.x - llplot.getLocation().x, pt.y - llplot.getLocation().y);
	}




	/**
	 * The controls are looked up by name on each call and cast, with no caching.
	 */
	private PanLonLatMapControls getMapControls()
	{
		return (PanLonLatMapControls)pframe_.findComponentNamed("grid-controls");
	}





}
