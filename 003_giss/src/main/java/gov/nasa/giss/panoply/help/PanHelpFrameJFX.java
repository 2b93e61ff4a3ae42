/*
 * Shows the bundled HTML help pages in one shared Swing window that embeds a JavaFX WebView
 * through a JFXPanel and lets the user zoom the content. The constructor lays out the Swing side
 * and schedules creation of the WebView on the JavaFX thread. Until that task runs, the static
 * jfxWebView_ stays null. WebView work goes through Platform.runLater, and calls to the external
 * browser or mail client are posted back to the AWT event queue. After each completed page load,
 * click listeners are attached to every anchor, and zoom moves in steps of 0.1 between 0.4 and
 * 2.5.
 */
package gov.nasa.giss.panoply.help;

import gov.nasa.giss.io.FileUtils;
import gov.nasa.giss.panoply.menu.PanMenuBar;
import gov.nasa.giss.panoply.ui.PanZoomableFrame;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.lang.invoke.MethodHandles;
import java.net.URL;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.BoxLayout;
import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

/**
 * Help frame that shows the HTML help pages in an embedded JavaFX WebView,
 * with support for zooming the help content.
 * Once a page has loaded, web, ftp and file links on it (other than to pages of this help) are
 * opened in the browser and mailto links in the mail client.
 */
public final class PanHelpFrameJFX extends PanZoomableFrame {

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	private static final String HELP_PATH = "resources/";
	private static final String START_PAGE = "index.html";
	
	private static final int INIT_WIDTH = 640;
	private static final int INIT_HEIGHT = 480;
	private static final int MIN_WIDTH = 200;
	private static final int MIN_HEIGHT = 200;
	
	private static final double MAX_ZOOM = 2.50;
	private static final double MIN_ZOOM = 0.40;
	
	/**
	 * Set only by createWebView on the JavaFX thread; canZoomIn and canZoomOut check it for null
	 * because it stays unset until that task has run.
	 */
	private static WebView jfxWebView_;
		
	/**
	 * Holder class: the JVM creates INSTANCE once, on the first call to getSharedInstance, with no
	 * explicit locking.
	 */
	private static class Singleton {
		private static final PanHelpFrameJFX INSTANCE = new PanHelpFrameJFX();
	}
	
	public static PanHelpFrameJFX getSharedInstance() {
		return Singleton.INSTANCE;
	}
	
	/**
	 * create and configure frame
	 */
	private PanHelpFrameJFX() {

		super("Help"); 	// sets the name which appears on the title bar of the window
		// The component name keeps the plain title even after the Windows prefix is added below.
		setName(this.getTitle());
		if (PlatformUtils.isWindows()) {
			this.setTitle("Panoply: " + this.getTitle());		// on Windows use a specific term for the window title
		}
		this.setResizable(true);
		this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		this.setPanMenuBar(new PanMenuBar(this));
		this.createLayout();
		this.placeOnScreen();
	}

	private final void createLayout() {
		
		final String rpath = HELP_PATH + START_PAGE;
		final URL url = PanHelpFrameJFX.class.getResource(rpath);
		
		// Creating a JFXPanel starts the JavaFX runtime, which the Platform.runLater call below
		// relies on.
		JFXPanel jfxPanel = new JFXPanel();
		jfxPanel.setMinimumSize(new Dimension(INIT_WIDTH, INIT_HEIGHT));
		jfxPanel.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));

		Container contentPane = this.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		
		contentPane.add(jfxPanel);
		contentPane.add(this.getStatusBar());
		
		// The WebView has to be built on the JavaFX application thread, so it does not yet exist
		// when pack runs below.
		Platform.runLater(() -> {
			createWebView(jfxPanel, url); });
		
		pack();
		// The frame minimum is the initial 640x480, larger than the 200x200 that doLayout
		// enforces.
		this.setMinimumSize(new Dimension(INIT_WIDTH, INIT_HEIGHT));
	}
	
	private final void createWebView(JFXPanel jfxPanel, URL url) {
		
		jfxWebView_ = new WebView();
		// Turns off the WebView's built-in right-click menu.
		jfxWebView_.setContextMenuEnabled(false);

		jfxPanel.setScene(new Scene(jfxWebView_));
		final WebEngine engine = jfxWebView_.getEngine();
		
		engine.load(url.toString());
		
		// hook the links each time a page has finished loading
		ChangeListener<Worker.State> listener = new ChangeListener<Worker.State>() {
			public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) {
				if (newState == Worker.State.SUCCEEDED) {
					attachHyperlinkListeners(engine);
				}
			}
		};
		// The listener stays on the engine's load worker, so links are hooked on every later page
		// as well as on the start page.
		engine.getLoadWorker().stateProperty().addListener(listener);
	}
	
	private final void attachHyperlinkListeners(WebEngine engine) {
    
		final EventListener listener = new EventListener() {

			public void handleEvent(Event e) {
				// currentTarget is the anchor the listener was added to, so the cast holds even
				// when the click lands on a child element.
				final String href = ((HTMLAnchorElement) e.getCurrentTarget()).getHref();
				
				// preventDefault stops the WebView from navigating, and the URL is opened from the
				// AWT thread instead; links with any other scheme are not intercepted and load in
				// the view as usual.
				// Pages of this help, in the jar or in a class folder, load in the view (the view
				// writes file URLs as file:///).
				String start = PanHelpFrameJFX.class.getResource(HELP_PATH + START_PAGE).toString();
				boolean helpPage = href.replaceFirst("^file:///", "file:/")
					.startsWith(start.substring(0, start.length() - START_PAGE.length()));
				if (!helpPage && href.matches("(http|https|ftp|file):.*")) {
					e.preventDefault();
					EventQueue.invokeLater(() -> {
						try {
							FileUtils.openBrowserURL(href);
						}
						catch (Exception exc) {
							displayExcMessage(exc.toString());
						}
					});
						
				}
				else if (href.matches("(mailto):.*")) {
					e.preventDefault();
					EventQueue.invokeLater(() -> {
						try {
							FileUtils.openMailtoURL(href);
						}
						catch (Exception exc) {
							displayExcMessage(exc.toString());
						}
					});
				}
			}
		};

		Document doc = engine.getDocument();
		// Only anchors present when loading succeeds are hooked, and all of them share one
		// listener in the bubbling phase.
		NodeList anchors = doc.getElementsByTagName("a");
		for (int i=0; i < anchors.getLength(); i++ ) {
			((EventTarget)anchors.item(i))
				.addEventListener("click", listener, false);
		}
	}
	
	/**
	 * Enforce minimum size.
	 */
	@Override
	public void doLayout() {
		// Grows the frame to at least 200x200 before laying out; for example, 150x300 becomes
		// 200x300.
		if (getWidth() < MIN_WIDTH || getHeight() < MIN_HEIGHT) {
			int w = Math.max(getWidth(), MIN_WIDTH);
			int h = Math.max(getHeight(), MIN_HEIGHT);
			this.setSize(new Dimension(w, h));
		}
		super.doLayout();
	}
	
	/**
	 * Load designated page in frame.
	 */
	public void setPage(String fname) {
		
		// Resolves the name against the resources folder beside this class; a missing page gives
		// null.
		URL url = PanHelpFrameJFX.class.getResource(HELP_PATH + fname);

		try {
			this.setPage(url);
		}
		catch (Exception exc) {
			if (LOGGER.isTraceEnabled()) {
				exc.printStackTrace();
			}
			this.displayExcMessage(exc.toString());
		}
	}
	
	/**
	 * Load designated page in frame.
	 */
	public void setPage(URL url) {

		// The load is queued on the JavaFX thread and this returns at once; the state listener
		// hooks the new page's links when the load finishes.
		final String spec = url.toString();
		Platform.runLater(() -> {
			jfxWebView_.getEngine().load(spec);
		});
	}

	private void displayExcMessage(String excMessage) {
	
		Platform.runLater(() -> {
			// loadContent shows an inline error page with the exception text in a pre block.
			jfxWebView_.getEngine().loadContent("<html><head><title>Error</title><head><body><p>Could not load page.</p><pre>" + 
					excMessage + "</pre></body></html>");
		});

	}

	
	@Override
	public boolean canZoomIn() {
		
		// False until createWebView has run on the JavaFX thread.
		if (jfxWebView_ == null) {
			return false;
		}
		double zoom = jfxWebView_.getZoom();
		// At a zoom of 2.45 this still returns true, and zoomIn then clamps the next step to 2.5.
		return (zoom < MAX_ZOOM);
	}

	@Override
	public boolean canZoomOut() {
		
		if (jfxWebView_ == null) {
			return false;
		}
		double zoom = jfxWebView_.getZoom();
		return (zoom > MIN_ZOOM);
	}

	@Override
	public void zoomReset() {
		
		 // A zoom of 1.0 shows the content at its unscaled size.
		 Platform.runLater(() -> jfxWebView_.setZoom(1.0));
	}

	@Override
	public void zoomIn() {
	
		// The new zoom is computed here from the current value but applied on the JavaFX thread;
		// for example, 2.45 + 0.1 is clamped to 2.5.
		final double zoom = Math.min(MAX_ZOOM, (jfxWebView_.getZoom() + 0.1));
			Platform.runLater(() -> jfxWebView_.setZoom(zoom));
	}

	@Override
	public void zoomOut() {
	
		// For example, 0.45 - 0.1 is clamped to 0.4.
		final double zoom = Math.max(MIN_ZOOM, (jfxWebView_.getZoom() - 0.1));
			Platform.runLater(() -> jfxWebView_.setZoom(zoom));
	}
	
	@Override
	public void resizeToFitDisplay() {
		// Only repacks to the preferred sizes; the screen bounds are not checked here.
		pack();
		repaint();
	}
}
