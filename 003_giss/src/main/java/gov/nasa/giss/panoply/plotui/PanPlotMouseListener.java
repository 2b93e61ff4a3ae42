/*
 * Turns mouse and key input over a plot holder into plot navigation, drawing feedback on the
 * frame's glass pane. A modifier snapshot from getModifiers picks the action: shift recenters and
 * shows crosshairs, the shortcut key zooms in, alt describes a point, and shortcut plus alt zooms
 * out. A press starts a drag frame that mouseDragged grows and keeps inside the plot, and a
 * release with only the shortcut key held zooms to it. The constructor registers the instance as a
 * global key dispatcher, and flush must be called to remove it.
 */
package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.panoply.plot.PanPlot;
import gov.nasa.giss.ui.cursor.CursorUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanPlotMouseListener extends MouseInputAdapter implements KeyEventDispatcher, KeyListener {

	private static final Logger LOGGER =
		LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	protected final static int SHORTCUT_MASK = 
			Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

	/**
	 * True where the menu shortcut key is Meta; getModifiers then reads Meta instead of Control as
	 * the shortcut.
	 */
	protected final static boolean META_IS_SHORTCUT =  SHORTCUT_MASK == InputEvent.META_MASK;
	
	// Internal modifier flags, as built by getModifiers()
	protected static final int SHORTCUT_LIT = 0x1000;
	protected static final int ALT_LIT = 0x10;
	protected static final int SHIFT_LIT = 0x1;
	protected static final int	ZOOM_IN = SHORTCUT_LIT;
	protected static final int ZOOM_OUT = ALT_LIT | ZOOM_IN; 
	/**
	 * The drag fields hold this state: currentRect_ is the press point in glass-pane coordinates
	 * with a signed size, rectToDraw_ is its normalized and clipped form, and pressPt_/releasePt_
	 * are in holder coordinates.
	 */
	protected final PanPlotFrame pframe_;
	protected PanPlotHolder pholder_;
	private PanPlot plot_;
	private PanZoomableGridControls gridControls_;
	protected Rectangle currentRect_;
	protected Rectangle rectToDraw_;
	protected Rectangle previousRectDrawn_ = new Rectangle();
	protected boolean dragInProgress_;
	protected Point pressPt_;
	protected Point releasePt_;
	
	public PanPlotMouseListener(PanPlotFrame frame) {
		pframe_ = frame;
		pholder_ = frame.getPlotHolder();
		// Registration is global and stays until flush runs, so the frame stays reachable until
		// then.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
	}
	
	
	public void flush() {
		synchronized(this) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
		}
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		/*
		 * Don't handle unless window visible and has focus.
		 */
		if(!pframe_.isFocused()) {
			return false;
		}
		
		if(!pholder_.isVisible()) {	
			return false;
		}
		
		/*
		 * ... and is inside frame
		 */
		Point framePt = pframe_.getMousePosition(true);
		
		/*
		 * Out of frame
		 */
		if(framePt == null) {
			return false;
		}
		
		// getComponentAt returns the frame's direct child under the pointer, so keys are skipped
		// when that child is the holder itself.
		if(pframe_.getComponentAt(framePt) == pholder_) {
			return false;
		}
				
		if(pholder_.isFocusOwner()) {
			return false;
		}
		
		if(e.getID() == KeyEvent.KEY_PRESSED) {
			keyPressed(e);
		} else
		if(e.getID() == KeyEvent.KEY_RELEASED) {
			keyReleased(e);
		}
		
		return false;
	}
	
	public void keyPressed(KeyEvent e) {
		handleKeyEvent(e);

	}

	public void keyReleased(KeyEvent e) {
		handleKeyEvent(e);
	}

	public void keyTyped(KeyEvent e) {}
	
	
	public void mouseClicked(MouseEvent e) {
		Component c = e.getComponent();
		if(!(c instanceof PanPlotHolder)) {
			return;
		}
		
		if(!pholder_.isVisible()) {
			return;
		}
		
		// The overlay is cleared and the cursor reset before the popup check, so even a popup
		// click removes crosshairs or an earlier description box.
		pholder_.requestFocusInWindow();
		
		PanPlotGlass glass = (PanPlotGlass) pframe_.getGlassPane();
		glass.clear();
		glass.repaint();
		CursorUtils.setDefaultCursor(pholder_);
		
		if(e.isPopupTrigger()) {
			return;
		}
		
		int keyModifiers = getModifiers(e);
			
		Point eventPt = e.getPoint();
		
		Point2D.Double p2d = pholder_.transformXY2GridCoords(eventPt);
		// A null grid point means the click fell outside the plotted area, so no action runs.
		if(p2d == null) {
			return;
		}

		if(keyModifiers == SHIFT_LIT) {
			getGridControls().recenter(p2d.x, p2d.y);
		} else if(keyModifiers == ZOOM_IN) {
			getGridControls().zoomIn(p2d.x, p2d.y);
		} else if(keyModifiers == ALT_LIT) {
			// Show a description of the clicked point
			Point glassPt = SwingUtilities.convertPoint(pholder_, eventPt, glass);
			String text = pholder_.describePoint(eventPt.x, eventPt.y);
			if(text == null || text.isEmpty()) {
				glass.setContentType(PanPlotGlass.ContentType.NONE);
				glass.setVisible(false);
			} else {	
				glass.setPoint(glassPt);
				glass.setText(text); 
				glass.setContentType(PanPlotGlass.ContentType.TEXT_BOX);
				glass.setVisible(true);
				glass.repaint();
			}

		} else if(keyModifiers == ZOOM_OUT) {
			getGridControls().zoomOut(p2d.x, p2d.y);
		}

		updateCursor(e);
		
	}


	public void mouseEntered(MouseEvent e) {
		// During a drag the overlay shows the drag frame, so entering must not replace it with
		// crosshairs.
		if(!dragInProgress_) {
	
			/*
			 * At least update the cursor. will either be default or in-image shortcut
			 */
			updateCursor(e);

			Component c = e.getComponent();
			if(!(c instanceof PanPlotHolder)) {
				return;
			}	
			
			PanPlotHolder ph = (PanPlotHolder) c;
			
			PanPlotGlass glass = (PanPlotGlass) pframe_.getGlassPane();
			
			Point eventPt = e.getPoint();
			Point glassPt = SwingUtilities.convertPoint(ph, eventPt, glass);
			int keyModifiers = getModifiers(e);
			if(keyModifiers == SHIFT_LIT) {
				 glass.setPoint(glassPt);
				 glass.setContentType(PanPlotGlass.ContentType.CROSSHAIRS);
				 glass.setVisible(true);
				 glass.repaint();
			} else {
				 glass.setContentType(PanPlotGlass.ContentType.NONE);
				 glass.setVisible(false);
			}
		}
	}


	public void mouseExited(MouseEvent e) {
		CursorUtils.setDefaultCursor(pframe_);
		// The drag frame stays visible when the pointer leaves, because mouseDragged still
		// receives events and keeps it inside the plot.
		if(!dragInProgress_) {
			PanPlotGlass glass = (PanPlotGlass) pframe_.getGlassPane();
			glass.setContentType(PanPlotGlass.ContentType.NONE);
			glass.setVisible(false);
		}		
	}


	public void mousePressed(MouseEvent e) {
		
		pholder_.requestFocusInWindow();
		pressPt_ = e.getPoint();
		PanPlotGlass glass = (PanPlotGlass) pframe_.getGlassPane();
		
		Point glassPt = SwingUtilities.convertPoint(pholder_, pressPt_, glass);
		// The frame starts as a zero-size rectangle at the press point; the drag frame is shown
		// whatever keys are held, but only a release with the shortcut key alone zooms.
		currentRect_ = new Rectangle(glassPt.x, glassPt.y, 0, 0);
		
		updateDrawableRect(glass);
		
		
		glass.setRectangle(rectToDraw_);
		glass.setContentType(PanPlotGlass.ContentType.DRAG_FRAME);
		glass.setVisible(true);
		glass.repaint();
		dragInProgress_ = true;
		
	}


	public void mouseReleased(MouseEvent e) {
		dragInProgress_ = false;
		
		int keyModifiers = getModifiers(e);
		
		if(keyModifiers == ZOOM_IN) {
			// Runs the drag update once more with the release event, so releasePt_ holds the
			// release point snapped into the plot.
			updateDragRect(e);
			// Frames of at most one pixel in both directions count as clicks, so no zoom runs.
			if(rectToDraw_ != null && (rectToDraw_.width > 1 || rectToDraw_.height > 1)) {
				Point releasePt = e.getPoint();
				Point2D.Double coords1 = pholder_.transformXY2GridCoords(pressPt_);
				Point2D.Double coords2 = pholder_.transformXY2GridCoords(releasePt_);
				if(coords2 == null) {
					LOGGER.trace("BAD? release {},{}", releasePt, coords2);
				}
				
				if(coords1 != null && coords2 != null) {
					// The centre and the corners use the snapped releasePt_.
					Point centerPt = new Point((int)(0.5*(pressPt_.x + releasePt_.x)), (int)(0.5*(pressPt_.y+releasePt_.y)));
			
					Point2D.Double coordsC = pholder_.transformXY2GridCoords(centerPt);
					
					// The edges come from whichever point has the smaller pixel coordinate, so
					// drag direction does not matter: press (10,20) and release (50,5) give l from
					// the press point, r from the release point, t from the release point and b
					// from the press point.
					double l = (pressPt_.x < releasePt.x) ? coords1.x : coords2.x;
					double t = (pressPt_.y < releasePt.y) ? coords1.y : coords2.y;
					
					double r = (pressPt_.x < releasePt.x) ? coords2.x : coords1.x;
					double b = (pressPt_.y < releasePt.y) ? coords2.y : coords1.y;
					
					getGridControls().dragZoom(coordsC.x, coordsC.y, l,t,r,b);
				} else {
					LOGGER.trace("Still BAD? release {},{}", releasePt, coords2);
					
				}
			}
		}
		CursorUtils.setDefaultCursor(pholder_);
		
		PanPlotGlass glass = (PanPlotGlass) pframe_.getGlassPane();
		glass.setContentType(PanPlotGlass.ContentType.NONE);
		glass.setVisible(false);
	}


	public void mouseDragged(MouseEvent e) {
		// The shortcut or alt keys held mid-drag do not stop the frame growing.
		updateDragRect(e);
		
	}


	public void mouseMoved(MouseEvent e) {
		/*
		 * Update the cursor, and show crosshairs while shift is held.
		 */
		updateCursor(e);
		
		Component c = e.getComponent();
		if(!(c instanceof PanPlotHolder)) {
			return;
		}
		PanPlotHolder ph = (PanPlotHolder) c;
		PanPlotGlass glass = (PanPlotGlass) pframe_.getGlassPane();

		Point eventPt = e.getPoint();
		Point glassPt = SwingUtilities.convertPoint(ph, eventPt, glass);
		int keyModifiers = getModifiers(e);
		if(keyModifiers == SHIFT_LIT) {
			 glass.setPoint(glassPt);
			 glass.setContentType(PanPlotGlass.ContentType.CROSSHAIRS);
			 glass.setVisible(true);
			 glass.repaint();
		} else {
			 glass.setVisible(false);
			 glass.setContentType(PanPlotGlass.ContentType.NONE);
		}
	}
	
	protected void handleKeyEvent(KeyEvent e) {
		
		if(!pholder_.isVisible()) {
			return;
		}
		
		Component c = e.getComponent();
		
		// While dragging, a key change only switches the cursor: a zoom cursor if the zoom keys
		// are held, otherwise a resize arrow for the direction the frame grows.
		if(dragInProgress_) {
			int keyModifiers = getModifiers(e);
			int crw = currentRect_.width;
			int crh = currentRect_.height;
			if(keyModifiers == ZOOM_IN || keyModifiers == ZOOM_OUT) {
				CursorUtils.setZoomInCursor(pholder_);
			} else {
				if(crw < 0 && crh < 0) {
					c.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
				} else if(crw >= 0 && crh < 0) {
					c.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
				} else if(crw < 0 && crh >= 0) {
					c.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
				} else {
					c.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
				}		
			}
		} else {
			updateCursor(e);	
		}
	}
	
	protected void updateCursor(InputEvent e) {
		// Uses the frame's current pointer position instead of the event's point, so key events,
		// which carry no pointer location, can also update the cursor.
		Point framePt = pframe_.getMousePosition(true);
		
		/*
		 * Out of frame
		 */
		if(framePt == null) {
			CursorUtils.setDefaultCursor(pholder_);
			return;
		}
		
		Point phPt = SwingUtilities.convertPoint(pframe_, framePt, pholder_);

		Point2D.Double p2d = pholder_.transformXY2GridCoords(phPt.x, phPt.y);
		
		/*
		 * ... Out of plot
		 */
		if(p2d == null) {
			CursorUtils.setDefaultCursor(pholder_);
			return;
		}
			
		int keyModifiers = getModifiers(e);
		if(keyModifiers == SHIFT_LIT) {
			CursorUtils.setCrosshairCursor(pholder_);
		} else if(keyModifiers == ZOOM_IN) {
			CursorUtils.setZoomInCursor(pholder_);
		} else if(keyModifiers == ALT_LIT) {
			CursorUtils.setHelpCursor(pholder_);
		} else if(keyModifiers == ZOOM_OUT) {
			CursorUtils.setZoomOutCursor(pholder_);
		} else {
			CursorUtils.setDefaultCursor(pholder_);
		}
		
	}

	private final void updateDragRect(MouseEvent e) {
		// A click event clears the drawable frame instead of resizing it.
		if(e.getID() == MouseEvent.MOUSE_CLICKED) {
			rectToDraw_ = null;
			return;
		}
		Point eventPt = new Point(e.getPoint());
		
		/*
		 * Keep drag within plot.
		 */
		Point2D.Double p2d = pholder_.transformXY2GridCoords(eventPt);
		if(p2d == null) {
			/*
			 * Out of plot. Snap event back to in-plot
			 */
			LOGGER.trace("Drag out of plot; adjusting.");
			// Each axis is snapped on its own, scanning from the drag position back toward the
			// press point along the press row for x and the press column for y. For a press at
			// (100,100) dragged to (300,50) where plot columns end at 250, x scans 300, 299 and so
			// on down to 250. If no in-plot pixel is found, that coordinate falls back to the
			// press point.
			boolean posX = eventPt.x > pressPt_.x;
			boolean posY = eventPt.y > pressPt_.y;
			int goodx = pressPt_.x;
			int goody = pressPt_.y;
			if(posX) {
				for(int i = eventPt.x; i > pressPt_.x; i--) {
					p2d = pholder_.transformXY2GridCoords(new Point(i, pressPt_.y));
					if(p2d != null) {
						goodx = i;
						break;
					}
				}
			} else {
				for(int i = eventPt.x; i < pressPt_.x; i++) {
					p2d = pholder_.transformXY2GridCoords(new Point(i, pressPt_.y));
					if(p2d != null) {
						goodx = i;
						break;
					}
				}				
			}
			
			if(posY) {
				for(int i = eventPt.y; i > pressPt_.y; i--) {
					p2d = pholder_.transformXY2GridCoords(new Point(pressPt_.x,i));
					if(p2d != null) {
						goody = i;
						break;
					}
				}
			} else {
				for(int i = eventPt.y; i < pressPt_.y; i++) {
					p2d = pholder_.transformXY2GridCoords(new Point(pressPt_.x,i));
					if(p2d != null) {
						goody = i;
						break;
					}
				}				
			}
			eventPt = new Point(goodx, goody);
		}
		
		releasePt_ = new Point(eventPt.x, eventPt.y);
		
		PanPlotGlass glass = (PanPlotGlass) pframe_.getGlassPane();
		Point glassPt = SwingUtilities.convertPoint(pholder_, eventPt, glass);
		if(glassPt == null) {
			return;
		}
		
		// The size is the signed distance from the press point and goes negative when dragging up
		// or left; updateDrawableRect normalizes it.
		currentRect_.setSize(glassPt.x - currentRect_.x, glassPt.y - currentRect_.y);
		updateDrawableRect(glass);
		
		// Repaints only the area covering both the old and new frames, padded by three pixels on
		// each side, so the old outline is erased without a full repaint.
		Rectangle repaintRect = rectToDraw_.union(previousRectDrawn_);
		// pad by widest line+1+jitter
		repaintRect.x -= 3;
		repaintRect.y -= 3;
		repaintRect.width += 6;
		repaintRect.height += 6;
		
		glass.setRectangle(rectToDraw_);
		glass.setContentType(PanPlotGlass.ContentType.DRAG_FRAME);
		glass.setVisible(true);
		
		glass.repaint(repaintRect.x, repaintRect.y, repaintRect.width, repaintRect.height);

		Component c = e.getComponent();
		
		// Handle the case where zoom keys are held while dragging:
		int keyModifiers = getModifiers(e);
		if(keyModifiers == ZOOM_IN || keyModifiers == ZOOM_OUT) {
			CursorUtils.setZoomInCursor(pholder_);
		} else {
			int crw = currentRect_.width;
			int crh = currentRect_.height;
			// The resize arrow follows the drag direction: negative width and height, a drag up
			// and left, gives the north-west cursor.
			if(crw < 0 && crh < 0) {
				c.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
			} else if(crw >= 0 && crh < 0) {
				c.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
			} else if(crw < 0 && crh >= 0) {
				c.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
			} else {
				c.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
			}		
		}
	}
	
	
	protected void updateDrawableRect(Component c) {
		updateDrawableRect(c.getWidth(), c.getHeight());
	}
	
	/**
	 * Turns the signed currentRect_ into a rectangle with non-negative size, clipped to the given
	 * component size, and stores the prior one in previousRectDrawn_ for repaint.
	 */
	protected void updateDrawableRect(int compWidth, int compHeight) {
		int x = currentRect_.x;
		int y = currentRect_.y;
		int width = currentRect_.width;
		int height = currentRect_.height;
		
		// Make width and height non-negative and clip to the component.
		if(width < 0) {
			width = 0 - width;
			// Flips a negative width: x=100 with width -30 gives width 30 and x 71; a left edge
			// below zero is then cut back to zero with the width shortened to match.
			x = x - width + 1;
			if(x < 0) {
				width += x;
				x = 0;
			}
		}
		if(height < 0) {
			height = 0 - height;
			y = y - height + 1;
			if(y < 0) {
				height += y;
				y = 0;
			}
		}
		
		// The right and bottom edges are clipped to the component size after the flip, so the
		// frame never extends past the glass pane.
		if(x + width > compWidth) {
			width = compWidth - x;
		}
		if(y + height > compHeight) {
			height = compHeight - y;
		}
		
		
		// The existing rectToDraw_ object is updated in place after copying its bounds into
		// previousRectDrawn_; only the first call creates it.
		if (rectToDraw_ != null) {
			previousRectDrawn_.setBounds(rectToDraw_.x, rectToDraw_.y,
								rectToDraw_.width, rectToDraw_.height);
			rectToDraw_.setBounds(x,y,width,height);
		} else {
			rectToDraw_ = new Rectangle(x, y, width, height);
		}
	}
	
	
	/**
	 * Builds the internal modifier bits: Control and Alt give SHORTCUT_LIT|ALT_LIT (0x1010), equal
	 * to ZOOM_OUT, on platforms where Control is the shortcut.
	 */
	protected int getModifiers(InputEvent e) {
		int result = 0;
		
		if(META_IS_SHORTCUT) {
			if(e.isMetaDown()) {
				result |= SHORTCUT_LIT;
			}
		} else {
			if(e.isControlDown()) {
				result |= SHORTCUT_LIT;
			}
		}
			
		if(e.isShiftDown()) {
			result |= SHIFT_LIT;
		}
		
		if(e.isAltDown()) {
			result |= ALT_LIT;
		}
		
		return result;

	}


	
	/**
	 * Found by component name on first use and cached; the cast assumes the component with that
	 * name is grid controls.
	 */
	private PanZoomableGridControls getGridControls() {
		
		if(gridControls_==null) {
			gridControls_ = (PanZoomableGridControls) pframe_.findComponentNamed("grid-controls");
		}
		return gridControls_;
	}
	
	protected PanPlot getPlot() {
		if(plot_ == null) {
			plot_ = pframe_.getPlot();
		}
		return plot_;
	}

}
