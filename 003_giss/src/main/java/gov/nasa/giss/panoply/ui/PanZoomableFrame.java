package gov.nasa.giss.panoply.ui;

/**
 * A frame whose contents can be zoomed in and out (for example, the help pages); the zoom items
 * of the menus call these methods.
 */
public abstract class PanZoomableFrame extends PanFrame {

	public PanZoomableFrame(String title) {
		super(title);
	}

	public abstract boolean canZoomIn();

	public abstract boolean canZoomOut();

	/** Back to the normal size. */
	public abstract void zoomReset();

	public abstract void zoomIn();

	public abstract void zoomOut();
}
