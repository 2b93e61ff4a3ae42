/*
 * Shows the bundled HTML help pages in one shared Swing window built around a non-editable
 * JEditorPane. The constructor builds the layout and loads index.html from the resources folder
 * beside this class, or an inline error page if that load fails. Activated links are routed by URL
 * scheme: web, ftp and file links go to the external browser, mailto links to the mail client, and
 * links to pages of this help (in the jar or a class folder) load in this pane. Every time a page
 * has loaded, the pane's "page" property change calls changedUpdate, which copies the page title
 * into the window title.
 */
package gov.nasa.giss.panoply.help;

import gov.nasa.giss.io.FileUtils;
import gov.nasa.giss.panoply.menu.PanMenuBar;
import gov.nasa.giss.panoply.ui.PanFrame;
import gov.nasa.giss.panoply.ui.PanGuiConstants;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.lang.invoke.MethodHandles;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Help frame that shows the HTML help pages in a JEditorPane.
 * Implements HyperlinkListener and DocumentListener for hyperlink handling and title updates.
 * Web, ftp and file links are opened in the browser, mailto links in the mail client, and
 * links to pages of this help are loaded in this frame. The frame title follows the
 * title of the current page.
 */
public final class PanHelpFrame extends PanFrame implements DocumentListener, HyperlinkListener {

	/**
	 * Only its trace level is read, to decide whether stack traces of load failures are printed.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	/**
	 * Relative to this class's package; page names passed to setPage(String) are appended to it.
	 */
	private static final String HELP_PATH = "resources/";
	private static final String START_PAGE = "index.html";
	private static final String ERROR_PAGE = "error404.html";
	
	private static final int INIT_WIDTH = 640;
	private static final int INIT_HEIGHT = 480;
	private static final int MIN_WIDTH = 200;
	private static final int MIN_HEIGHT = 200;
	
	private JPanel contentBox_;
	private JEditorPane editorPane_;
		
	/**
	 * Holder class: the JVM creates INSTANCE once, on the first call to getSharedInstance, with no
	 * explicit locking.
	 */
	private static class Singleton {
		private static final PanHelpFrame INSTANCE = new PanHelpFrame();
	}
	
	public static PanHelpFrame getSharedInstance() {
		return Singleton.INSTANCE;
	}
	
	/**
	 * create and configure frame
	 */
	private PanHelpFrame() {

		super("Help"); 	// sets the name which appears on the title bar of the window
		// The component name keeps the plain title even after the Windows prefix is added below.
		setName(this.getTitle());
		if (PlatformUtils.isWindows()) {
			this.setTitle("Panoply: " + this.getTitle());		// on Windows use a specific term for the window title
		}
		this.setResizable(true);
		// Closing only hides the window, so the shared instance keeps its current page and can be
		// shown again.
		this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		this.setPanMenuBar(new PanMenuBar(this));
		this.createLayout();
		this.placeOnScreen();
	}

	private final void createLayout() {
		
		String rpath = HELP_PATH + START_PAGE;
		// getResource resolves the path against this class's package and gives null if the page is
		// absent.
		URL url = PanHelpFrame.class.getResource(rpath);
		
		try {
			// On a null or unreadable URL the constructor throws; the exception is swallowed so
			// editorPane_ stays null and the inline page below is used.
			editorPane_ = new JEditorPane(url);
		}
		catch (Exception exc) {
			// fall back to an error page below
		}

		if (editorPane_ == null) {
			editorPane_ = new JEditorPane("text/html", "<html><head><title>Error</title><head><body><p>Could not load start page.</p><pre></pre></body></html>");
		}
		editorPane_.setEditable(false);
		
		editorPane_.addHyperlinkListener(this);
		// The cast holds in both branches because the content is HTML; the listener lets
		// changedUpdate follow the page title.
		HTMLDocument doc = (HTMLDocument)editorPane_.getDocument();
		doc.addDocumentListener(this);
		// A page loads into a new document, so the title is also taken once each page has loaded.
		editorPane_.addPropertyChangeListener("page", e -> changedUpdate(null));
		
		Rectangle rr = GuiUtils.getActiveScreenBounds();
		if (rr == null) {
			editorPane_.setPreferredSize(new Dimension(400, 460));
		}
		else {
			// The width is two thirds of the screen, capped at 720, and the height is two thirds;
			// a 1920x1080 screen gives 720x720.
			editorPane_.setPreferredSize(new Dimension(Math.min(2*rr.width/3, 720), 2*rr.height/3));
		}
		
		JScrollPane scrollPane = new JScrollPane(editorPane_);
		scrollPane.setBorder(PanGuiConstants.NO_BORDER);
		
		if (PlatformUtils.isMacintosh()) {
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		}
		contentBox_ = new JPanel();
		contentBox_.setLayout(new BoxLayout(contentBox_, BoxLayout.Y_AXIS));
		contentBox_.setBorder(PanGuiConstants.NO_BORDER);
		
		contentBox_.add(scrollPane);
		contentBox_.add(this.getStatusBar());
		contentBox_.setPreferredSize(new Dimension(INIT_WIDTH, INIT_HEIGHT));
		
		this.getContentPane().add(contentBox_);
		// pack sizes the frame from the preferred sizes set above, before the minimum size is
		// applied.
		pack();
		this.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
		this.setPreferredSize(new Dimension(INIT_WIDTH, INIT_HEIGHT));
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
		
		// A missing resource gives a null URL, which setPage(URL) turns into the inline error
		// page.
		URL url = PanHelpFrame.class.getResource(HELP_PATH + fname);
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

		try {
			editorPane_.setPage(url);
		}
		catch (Exception exc) {
			if (LOGGER.isTraceEnabled()) {
				exc.printStackTrace();
			}
			this.displayExcMessage(exc.toString());
		}
	}

	private void displayExcMessage(String excMessage) {
		
		// Replaces the pane content with an inline page whose pre block holds the exception text.
		editorPane_.setText("<html><head><title>Error</title><head><body><p>Could not load page.</p><pre>" + excMessage + "</pre></body></html>");
	}
	
	@Override
	public void changedUpdate(DocumentEvent e) {

		Document doc = editorPane_.getDocument();
		if (doc instanceof HTMLDocument) {
			// The title property comes from the page's title element and is null for a page
			// without one.
			this.setTitle((String)((HTMLDocument)doc).getProperty("title"));
		}
		else if (PlatformUtils.isWindows()) {
			this.setTitle("Panoply: Help");
		}
		else {
			this.setTitle("Help");
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e) { }

	@Override
	public void removeUpdate(DocumentEvent e) { }

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {

		// Only clicks are acted on; hover enter and exit events fall through here.
		if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
			return;
		}
		
		if (e instanceof HTMLFrameHyperlinkEvent) {
			return;
		}
	
		try {
			String s = e.getURL().toString();
			// Pages of this help, in the jar or in a class folder, stay in this pane.
			String start = PanHelpFrame.class.getResource(HELP_PATH + START_PAGE).toString();
			boolean helpPage = s.startsWith("jar:file:") || s.startsWith(start.substring(0, start.length() - START_PAGE.length()));
			
			// Schemes are tested in order, and a URL matching none of the three tests is ignored.
			if (!helpPage && s.matches("(http|https|ftp|file):.*")) {
				FileUtils.openBrowserURL(s);
			}
			else if (s.startsWith("mailto:")) {
				FileUtils.openMailtoURL(s);
			}
			else if (helpPage) {
				// The pane loads a page in the background and drops a failure silently, so the
				// page is opened here first: one that can't be opened reaches the error page below.
				e.getURL().openStream().close();
				this.setPage(e.getURL());
			}
		}
		catch (Exception exc) {
			if (LOGGER.isTraceEnabled()) {
				exc.printStackTrace();
			}

			try {
				// Any failure shows the bundled error404 page, and a failure while doing so is
				// dropped.
				URL url = PanHelpFrame.class.getResource(HELP_PATH + ERROR_PAGE);
				this.setPage(url);
			}
			catch (Exception e1) { }
		}
	}
	
	@Override
	public void resizeToFitDisplay() {
		
		// Before createLayout has run, contentBox_ is null and nothing is resized.
		if (contentBox_ == null) {
			LOGGER.trace("sp is null");
			return;
		}

		Dimension dd = this.getSize();
		
		// Uses the screen that holds the frame once it is shown, otherwise the active screen.
		Rectangle rr = isVisible() ? GuiUtils.getFrameScreenBounds(this) : GuiUtils.getActiveScreenBounds();
		Insets ins   = isVisible() ? GuiUtils.getFrameScreenInsets(this) : GuiUtils.getActiveScreenInsets();
		
		int insW = Math.max(24, ins.left + ins.right);			// minimum = 12px at each edge
		int insH = Math.max(24, ins.top  + ins.bottom);
		
		int availW = rr.width - insW;
		int availH = rr.height - insH;
		
		// Overflow beyond the usable screen: a 700-high frame on a 720-high screen with 24 of
		// insets gives excessH 700-696=4.
		int excessW = Math.max(0, dd.width - availW);
		int excessH = Math.max(0, dd.height - availH);	
		
		// The overflow is taken off the content box rather than the frame, and pack then derives
		// the frame size from it.
		Dimension bbSize = contentBox_.getSize();
		bbSize.width -= excessW;
		bbSize.height -= excessH;
		contentBox_.setPreferredSize(bbSize);
		contentBox_.invalidate();
		contentBox_.validate();
		pack();
		repaint();
	}
}
