/*
 * The tests drive the viewer through its menus and controls and check the effects in several
 * places: the shared preference objects, files written to a temporary folder, images painted from
 * components, and the JavaFX web view of the help. Every test calls ViewerGui.start and then works
 * on windows that the preferences and the viewer share across tests. For that reason, a test that
 * changes a favorite, a default or a check box sets it back before it ends. The helpers at the
 * bottom find components by name or text, poll a condition until it holds, and run callables on
 * the JavaFX thread while waiting for their results.
 */
package gov.nasa.giss.panoply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcTestFiles;
import gov.nasa.giss.data.nc.NcUnitUtils;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.graphics.GPrintable;
import gov.nasa.giss.graphics.PaperSize;
import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.map.proj.AbstractProjection;
import gov.nasa.giss.panoply.about.PanAboutFrame;
import gov.nasa.giss.panoply.colortable.PanColorTableFrame;
import gov.nasa.giss.panoply.help.PanHelpFrame;
import gov.nasa.giss.panoply.help.PanHelpFrameJFX;
import gov.nasa.giss.panoply.io.PanImageUtils;
import gov.nasa.giss.panoply.menu.PanMenuBar;
import gov.nasa.giss.panoply.overlay.PanOverlayFrame;
import gov.nasa.giss.panoply.overlay.PanOverlayPanel;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.prefs.PanColorTablePrefs;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.prefs.PanProjectionPrefs;
import gov.nasa.giss.panoply.prefsui.PanPreferencesFrame;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanConstants;
import gov.nasa.giss.panoply.util.PanPlotType;
import gov.nasa.giss.panoply.util.PanQuitHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The preferences, color-table, overlay, about and help windows and the Window menu.
 */
public class PanWindowsTest {

	/**
	 * JUnit gives each test a fresh temporary folder; the netCDF inputs and the saved PDF are
	 * written there, not in the user's folder.
	 */
	@TempDir
	Path dir;

	/**
	 * A change in each panel of the Preferences window takes effect where its key is read
	 * and is stored at quit; favorites unmarked there drop out of the favorites.
	 */
	@Test
	public void preferencesTakeEffectAndAreStored() throws Exception {
		PanSourcesFrame sframe = ViewerGui.start();
		PanPreferences prefs = PanPreferences.getSharedInstance();
		// Menus and items are picked by component name ("window-menu", "show-preferences-2"), not
		// by their shown text.
		ViewerGui.clickMenu(sframe, "window-menu", "show-preferences-2");
		PanPreferencesFrame pf = (PanPreferencesFrame) ViewerGui.window(w -> w instanceof PanPreferencesFrame);

		// Launch / Open: the open dialog at launch and GRIB strict mode (applied at once).
		boolean launch = prefs.getBoolean("files:launch.dialog");
		// clickBox toggles the box. The wait compares against the value read just before the
		// click, so it holds whichever way the box started.
		clickBox(pf, "Show open-file dialog at launch");
		ViewerGui.waitFor(() -> prefs.getBoolean("files:launch.dialog") != launch, "files:launch.dialog stored");
		// The strict flag is read from the GRIB library before the click. The wait then needs both
		// the library flag and the stored key to differ from it, which shows the change is applied
		// at once as well as stored.
		boolean strict = ucar.nc2.grib.grib1.tables.Grib1ParamTables.isStrict();
		clickBox(pf, "Open GRIB-1 datasets in strict mode");
		ViewerGui.waitFor(() -> ucar.nc2.grib.grib1.tables.Grib1ParamTables.isStrict() != strict
				&& prefs.getBoolean("files:grib.strict") != strict, "GRIB-1 strict mode switched");

		// Save: vector output and paper size, as a PDF save reads them.
		boolean vector = prefs.getBoolean("files:save.pspdf.vectorized");
		clickBox(pf, "Save PS and PDF plot graphics fully vectorized");
		ViewerGui.waitFor(() -> prefs.getBoolean("files:save.pspdf.vectorized") != vector, "vectorized stored");
		@SuppressWarnings("unchecked")
		JComboBox<Object> paper = ViewerGui.find(pf, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof PaperSize);
		// Picks whichever of A4 and LETTER is not the stored paper, so the selection is always a
		// real change: a stored A4 gives LETTER, anything else gives A4.
		PaperSize other = PaperSize.matching(prefs.getString("files:save.pspdf.paper")) == PaperSize.A4 ? PaperSize.LETTER : PaperSize.A4;
		ViewerGui.onEdt(() -> paper.setSelectedItem(other));
		// paint clears the flag and print sets it, so after the save the flag tells which of the
		// two drawing paths the PDF writer used.
		AtomicBoolean printed = new AtomicBoolean();
		GPrintable tall = new GPrintable() {
			public Dimension getSize() { return new Dimension(100, 200); }
			public void paint(Graphics2D g) { printed.set(false); g.fillRect(0, 0, 10, 10); }
			public void print(Graphics2D g) { printed.set(true); g.fillRect(0, 0, 10, 10); }
		};
		File pdf = dir.resolve("page.pdf").toFile();
		// The content is 100 by 200; the page must still take the preferred paper's size, not the
		// content's.
		assertTrue(PanImageUtils.saveAsPdf(pdf, tall));
		try (PDDocument doc = PDDocument.load(pdf)) {
			PDRectangle box = doc.getPage(0).getMediaBox();
			// Media box sizes are in points and compared with a tolerance of half a point.
			assertEquals(other.widthPts(), box.getWidth(), 0.5f, "paper width");
			assertEquals(other.heightPts(), box.getHeight(), 0.5f, "paper height");
		}
		// vector is the value before the click, so !vector is the current preference: print is
		// expected exactly when vectorized output is now on.
		assertEquals(!vector, printed.get(), "vector output follows the preference");

		// Units: "C" read as Celsius once the box is checked.
		JCheckBox celsius = box(pf, "Interpret units \"C\"");
		// If the box is already checked, it is unchecked first, so the test sees the switch from
		// coulomb to Celsius. Only as Celsius is "C" compatible with "K".
		if (ViewerGui.onEdt(() -> celsius.isSelected())) clickBox(pf, "Interpret units \"C\"");
		ViewerGui.waitFor(() -> !NcUnitUtils.parse("C").isCompatible(NcUnitUtils.parse("K")), "C as coulomb");
		clickBox(pf, "Interpret units \"C\"");
		ViewerGui.waitFor(() -> NcUnitUtils.parse("C").isCompatible(NcUnitUtils.parse("K")), "C as Celsius");

		// New plots: default color table and projection of the next plot.
		String ctable = prefs.getString("plot:lonlat.colortable");
		String proj = prefs.getString("plot:lonlat.proj.name");
		// Chooses a table that differs from the current default; the comparison ignores case, as
		// selectIn's wait does.
		String newTable = ctable.equalsIgnoreCase("GMT_jet") ? "GMT_hot" : "GMT_jet";
		// Chooses the third projection name, or the fourth if the third is already the default.
		String newProj = ProjectionFactory.getNames()[2].equals(proj) ? ProjectionFactory.getNames()[3] : ProjectionFactory.getNames()[2];
		selectIn(pf, "default-colortable", newTable);
		selectIn(pf, "default-projection", newProj);
		// A fresh plot meta reads the new defaults at creation, so both selections are checked
		// where a new lon-lat plot takes them.
		NcDataset ncd = new NcDataset(NcTestFiles.gridLonLat(dir).toString());
		PanPlotMeta pmeta = new PanPlotMeta(PanPlotType.LON_LAT, new NcVariable(ncd, null, ncd.getNjVariable("ps")));
		assertEquals(newTable, ((AbstractColorTable) pmeta.get("scale.colorbar")).getName());
		assertEquals(newProj, pmeta.getString("lonlat.proj.name"));

		// Favorites: unmarking a color table and a projection in their tables.
		setFavorite(pf, "colortable-favorites", "GMT_seis", false);
		setFavorite(pf, "projection-favorites", newProj, false);
		// Both the single lookup and the full favorites list are checked, since unmarking must
		// remove the name from each.
		assertFalse(PanColorTablePrefs.getSharedInstance().isFavorite("GMT_seis"));
		assertFalse(java.util.Arrays.asList(PanColorTablePrefs.getSharedInstance().getFavorites()).contains("GMT_seis"));
		assertFalse(java.util.Arrays.asList(PanProjectionPrefs.getSharedInstance().getFavorites()).contains(newProj));

		// Stored at quit, favorites too.
		PanQuitHandler.saveAll();
		File stored = PanPreferences.getDefaultStoreFile();
		// Reading the written file into a new preferences object stands in for the next start.
		PanPreferences next = new PanPreferences(stored);
		assertEquals(newTable, next.getString("plot:lonlat.colortable"));
		assertEquals(other.name(), next.getString("files:save.pspdf.paper"));
		assertTrue(next.getBoolean("units:c_is_celsius"));
		String text = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
		// (?s) lets .* run across line breaks, so the ctable element may sit anywhere in the
		// stored text.
		assertTrue(text.matches("(?s).*<ctable name=\"GMT_seis\" favorite=\"false\".*"), "color table favorite stored");

		// Put back what other tests rely on.
		setFavorite(pf, "colortable-favorites", "GMT_seis", true);
		setFavorite(pf, "projection-favorites", newProj, true);
		selectIn(pf, "default-colortable", ctable);
		selectIn(pf, "default-projection", proj);
		// Each of these three boxes was clicked once above, so one more click returns it to its
		// first state.
		clickBox(pf, "Show open-file dialog at launch");
		clickBox(pf, "Save PS and PDF plot graphics fully vectorized");
		clickBox(pf, "Open GRIB-1 datasets in strict mode");
		ViewerGui.onEdt(() -> pf.setVisible(false));
	}

	/**
	 * The Color Tables window lists the shipped tables and one put in the user's folder,
	 * shows the chosen one, and a favorite set there shows in the preferences.
	 */
	@Test
	public void colorTableWindowListsShowsAndSetsFavorites() throws Exception {
		PanSourcesFrame sframe = ViewerGui.start();
		// The user's color tables live under .giss/colorbars in ViewerGui.home(). The file has
		// three RGB rows: red, green, blue.
		File folder = new File(ViewerGui.home(), ".giss/colorbars");
		folder.mkdirs();
		Files.write(new File(folder, "my_rgb.rgb").toPath(), "255 0 0\n0 255 0\n0 0 255\n".getBytes(StandardCharsets.US_ASCII));

		ViewerGui.clickMenu(sframe, "window-menu", "show-colorbar-window");
		PanColorTableFrame cf = (PanColorTableFrame) ViewerGui.window(w -> w instanceof PanColorTableFrame);
		@SuppressWarnings("unchecked")
		JList<String> list = ViewerGui.find(cf, JList.class, l -> "colortable-list".equals(l.getName()));
		// Waits for each name, not a single assert, so the listing has time to appear.
		for (String name : new String[] {"GMT_globe", "GMT_haxby", "GMT_hot", "GMT_jet", "GMT_polar", "GMT_seis", "my_rgb"}) {
			ViewerGui.waitFor(() -> indexOf(list, name) >= 0, "color table " + name + " listed");
		}

		ViewerGui.onEdt(() -> list.setSelectedIndex(indexOf(list, "my_rgb")));
		JComponent sample = ViewerGui.find(cf, JComponent.class, c -> "colortable-sample".equals(c.getName()));
		ViewerGui.waitFor(() -> cf.getSelectedColorTable() != null && cf.getSelectedColorTable().getName().equals("my_rgb"), "my_rgb shown");
		BufferedImage img = ViewerGui.paint(sample);
		int w = img.getWidth(), h = img.getHeight() / 2;
		// Samples at one sixth, one half and five sixths of the width, at mid-height. These are
		// the middles of three equal bands, for example x = 50, 150 and 250 for a 300-pixel
		// sample. Masking with 0xffffff drops the alpha byte.
		assertEquals(0xff0000, img.getRGB(w / 6, h) & 0xffffff);
		assertEquals(0x00ff00, img.getRGB(w / 2, h) & 0xffffff);
		assertEquals(0x0000ff, img.getRGB(5 * w / 6, h) & 0xffffff);
		assertTrue(labels(cf).contains("Source: library folder"), "shown as from the user's folder");
		ViewerGui.onEdt(() -> list.setSelectedIndex(indexOf(list, "GMT_globe")));
		// Choosing a shipped table must replace the shown details with its own range.
		ViewerGui.waitFor(() -> labels(cf).contains("Range: -10000.0 to 10000.0"), "the range of GMT_globe");
		ViewerGui.onEdt(() -> list.setSelectedIndex(indexOf(list, "my_rgb")));

		// Unmark it in the preferences, then mark it in this window: the preferences show it.
		PanPreferencesFrame pf = ViewerGui.onEdt(() -> PanPreferencesFrame.getSharedInstance());
		// The favorite is unmarked through the Preferences window first, so the later click in
		// this window is a real change. The window's box and the list's star (U+2605) must both
		// follow it.
		setFavorite(pf, "colortable-favorites", "my_rgb", false);
		JCheckBox fave = ViewerGui.find(cf, JCheckBox.class, b -> "colortable-favorite".equals(b.getName()));
		ViewerGui.waitFor(() -> !fave.isSelected() && !rendered(list, "my_rgb").startsWith("\u2605"), "unmarked in the window");
		ViewerGui.click(fave);
		ViewerGui.waitFor(() -> PanColorTablePrefs.getSharedInstance().isFavorite("my_rgb"), "my_rgb favorite");
		JTable faves = ViewerGui.find(pf, JTable.class, t -> "colortable-favorites".equals(t.getName()));
		// Column 0 of the favorites table holds the flag, so the mark set in the Color Tables
		// window must show there too.
		ViewerGui.waitFor(() -> Boolean.TRUE.equals(faves.getValueAt(rowOf(faves, "my_rgb"), 0)), "favorite shown in the preferences");
		assertTrue(ViewerGui.onEdt(() -> rendered(list, "my_rgb")).startsWith("\u2605"), "favorite marked in the list");
		ViewerGui.onEdt(() -> cf.setVisible(false));
	}

	/**
	 * The Overlays window lists the shipped overlay and one in the user's overlays folder
	 * and draws the chosen one on a map.
	 */
	@Test
	public void overlayWindowListsAndDrawsOverlays() throws Exception {
		PanSourcesFrame sframe = ViewerGui.start();
		File folder = new File(ViewerGui.home(), ".giss/overlays");
		folder.mkdirs();
		// A box from lon -60 to 60 and lat -30 to 30, only its corners: each long step is drawn along its way.
		String box = "> box\n-60 -30\n60 -30\n60 30\n-60 30\n-60 -30\n";
		// Written before the Overlays window opens, so the listing can include it.
		Files.write(new File(folder, "my_box.gmt").toPath(), box.getBytes(StandardCharsets.US_ASCII));

		ViewerGui.clickMenu(sframe, "window-menu", "show-overlay-window");
		PanOverlayFrame of = (PanOverlayFrame) ViewerGui.window(w -> w instanceof PanOverlayFrame);
		@SuppressWarnings("unchecked")
		JList<String> list = ViewerGui.find(of, JList.class, l -> "overlay-list".equals(l.getName()));
		ViewerGui.waitFor(() -> indexOf(list, "world_coast.gmt") >= 0, "the shipped overlay listed");
		ViewerGui.waitFor(() -> indexOf(list, "my_box.gmt") >= 0, "the user's overlay listed");

		@SuppressWarnings("unchecked")
		JComboBox<String> proj = ViewerGui.find(of, JComboBox.class, c -> "overlay-projection".equals(c.getName()));
		// An equirectangular map keeps lines of constant longitude straight, so the box's west and
		// east edges run straight up and down.
		ViewerGui.onEdt(() -> proj.setSelectedItem("Equirectangular"));
		ViewerGui.onEdt(() -> list.setSelectedIndex(indexOf(list, "my_box.gmt")));
		PanOverlayPanel panel = ViewerGui.find(of, PanOverlayPanel.class, p -> true);
		ViewerGui.waitFor(() -> panel.getProjection().getName().equals("Equirectangular"), "equirectangular map");
		BufferedImage img = ViewerGui.paint(panel);
		AbstractProjection mapProj = panel.getProjection();
		// The projection's coordinates lie inside the panel's border, so the insets are added to
		// turn them into image pixels.
		Insets ins = panel.getInsets();
		// The box's west and east edges (lon -60, 60) are drawn dark from lat -20 to 20; inside it nothing is.
		for (int lat = -20; lat <= 20; lat += 10) {
			// Five latitudes times two longitudes gives ten points that must lie on a drawn edge.
			for (int lon : new int[] {-60, 60}) {
				Point2D.Double xy = mapProj.transformLL2XY(lon, lat);
				assertTrue(darkNear(img, ins.left + (int) Math.round(xy.x), ins.top + (int) Math.round(xy.y)),
						"box edge drawn at lon " + lon + " lat " + lat);
			}
		}
		// (20, 15) lies well inside the box and more than two pixels from its edges, so darkNear
		// must find nothing there.
		Point2D.Double inside = mapProj.transformLL2XY(20, 15);
		assertFalse(darkNear(img, ins.left + (int) Math.round(inside.x), ins.top + (int) Math.round(inside.y)), "nothing drawn inside the box");
		ViewerGui.onEdt(() -> of.setVisible(false));
	}

	/** About shows the program's name and version. */
	@Test
	public void aboutShowsNameAndVersion() {
		PanSourcesFrame sframe = ViewerGui.start();
		ViewerGui.clickMenu(sframe, "help-menu", "about");
		PanAboutFrame af = (PanAboutFrame) ViewerGui.window(w -> w instanceof PanAboutFrame);
		// labels joins the text of every label in the window, nested ones included.
		String text = labels(af);
		assertTrue(text.contains(PanConstants.NAME), text);
		assertTrue(text.contains("Version " + PanConstants.VERSION), text);
		ViewerGui.onEdt(() -> af.setVisible(false));
	}

	/**
	 * The help window opens the index; an internal link shows its page and the title
	 * follows; a missing page shows the error page. The JavaFX help opens the same pages and
	 * zooms.
	 */
	@Test
	public void helpWindowsShowPagesAndZoom() throws Exception {
		PanSourcesFrame sframe = ViewerGui.start();
		ViewerGui.clickMenu(sframe, "help-menu", "help");
		PanHelpFrame hf = (PanHelpFrame) ViewerGui.window(w -> w instanceof PanHelpFrame);
		JEditorPane pane = ViewerGui.find(hf, JEditorPane.class, p -> true);
		// The title follows the loaded page; "Help Contents" marks the index.
		ViewerGui.onEdt(() -> hf.setPage("index.html"));
		ViewerGui.waitFor(() -> hf.getTitle().equals("Help Contents"), "the index page");

		// Links are resolved against the index's resource URL, so each names a sibling page in the
		// same resource folder.
		URL base = PanHelpFrame.class.getResource("resources/index.html");
		// Firing an ACTIVATED event stands in for a click on the link in the pane.
		ViewerGui.onEdt(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, link(base, "colortables.html"))));
		ViewerGui.waitFor(() -> hf.getTitle().equals("Color Tables") && pageText(pane).contains("color palette tables"), "the linked page and its title");
		ViewerGui.onEdt(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, link(base, "no-such-page.html"))));
		// A link to a page that doesn't exist must load the error page, not leave the previous
		// one.
		ViewerGui.waitFor(() -> hf.getTitle().equals("Page Not Found"), "the error page for a missing page");
		ViewerGui.onEdt(() -> hf.setVisible(false));

		ViewerGui.clickMenu(sframe, "help-menu", "help-jfx");
		PanHelpFrameJFX jf = (PanHelpFrameJFX) ViewerGui.window(w -> w instanceof PanHelpFrameJFX);
		JFXPanel fxPanel = ViewerGui.find(jf, JFXPanel.class, p -> true);
		// canZoomIn is polled as the sign that the JavaFX view is ready.
		ViewerGui.waitFor(() -> jf.canZoomIn(), "the JavaFX view");
		waitForFx(() -> "Help Contents".equals(webView(fxPanel).getEngine().getTitle()), "the JavaFX index page");
		// The script clicks the anchor inside the page, so the navigation goes through the web
		// engine's own link handling.
		onFx(() -> webView(fxPanel).getEngine().executeScript("document.querySelector('a[href=\"plots.html\"]').click()"));
		waitForFx(() -> "Making Plots".equals(webView(fxPanel).getEngine().getTitle()), "the JavaFX linked page");
		ViewerGui.onEdt(() -> jf.setPage("windows.html"));
		waitForFx(() -> "Windows".equals(webView(fxPanel).getEngine().getTitle()), "the JavaFX page set");
		ViewerGui.clickMenu(jf, "view-menu", "zoom-in");
		// One zoom-in from 1.0 gives 1.1.
		waitForFx(() -> Math.abs(webView(fxPanel).getZoom() - 1.1) < 1e-6, "zoomed in");
		ViewerGui.clickMenu(jf, "view-menu", "zoom-out");
		ViewerGui.clickMenu(jf, "view-menu", "zoom-out");
		// Two zoom-outs from 1.1 give 0.9, so each step adds or removes 0.1 rather than
		// multiplying (1.1 / 1.1 / 1.1 would be about 0.909). The 1e-6 tolerance absorbs rounding
		// in those sums.
		waitForFx(() -> Math.abs(webView(fxPanel).getZoom() - 0.9) < 1e-6, "zoomed out");
		ViewerGui.clickMenu(jf, "view-menu", "zoom-reset");
		// Reset is compared exactly with 1.0.
		waitForFx(() -> webView(fxPanel).getZoom() == 1.0, "zoom reset");
		ViewerGui.onEdt(() -> jf.setVisible(false));
	}

	/**
	 * The Window menu lists the open windows, checks the one it is in, brings the chosen
	 * one to the front, and minimizes.
	 */
	@Test
	public void windowMenuListsChecksRevealsAndMinimizes() throws Exception {
		PanSourcesFrame sframe = ViewerGui.start();
		NcDataset ncd = ViewerGui.open(NcTestFiles.gridLonLat(dir).toFile());
		// A plot window is opened so that the Window menu has a non-core entry to list.
		PanPlotFrame plot = ViewerGui.createPlot(ViewerGui.variable(ncd, "ps"), "LON_LAT");

		ViewerGui.clickMenu(sframe, "window-menu", "show-colorbar-window");
		PanColorTableFrame cf = (PanColorTableFrame) ViewerGui.window(w -> w instanceof PanColorTableFrame);
		JMenu menu = ViewerGui.onEdt(() -> ((PanMenuBar) cf.getJMenuBar()).getMenuByName("window-menu"));
		ViewerGui.onEdt(() -> menu.setSelected(true));   // as opening it does: the menu refreshes
		ViewerGui.onEdt(() -> menu.setSelected(false));
		// The items every Window menu holds. Each is a check box item, and only the item for the
		// window owning the menu is checked.
		String[] core = {"show-sources-window", "show-colorbar-window", "show-overlay-window", "show-preferences-2", "show-about"};
		for (String name : core) {
			JCheckBoxMenuItem item = (JCheckBoxMenuItem) item(menu, name);
			assertEquals(name.equals("show-colorbar-window"), ViewerGui.onEdt(() -> item.isSelected()), name + " checked only in its own window");
		}
		// A plot's entry has no fixed name, so it is found by text equal to the plot window's
		// title.
		JMenuItem plotItem = ViewerGui.onEdt(() -> {
			for (Component c : menu.getMenuComponents())
				if (c instanceof JMenuItem && plot.getTitle().equals(((JMenuItem) c).getText())) return (JMenuItem) c;
			return null;
		});
		assertTrue(plotItem != null, "the plot window listed");

		ViewerGui.click(plotItem);
		// Focus moving to the plot shows the item brought that window forward.
		ViewerGui.waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() == plot, "the plot window brought to front");
		ViewerGui.clickMenu(plot, "window-menu", "show-overlay-window");
		PanOverlayFrame of = (PanOverlayFrame) ViewerGui.window(w -> w instanceof PanOverlayFrame);
		ViewerGui.waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() == of, "the overlays window brought to front");

		ViewerGui.clickMenu(of, "window-menu", "minimize-window");
		ViewerGui.waitFor(() -> (of.getExtendedState() & Frame.ICONIFIED) != 0, "the overlays window minimized");
		// Choosing a minimized window from another window's menu must de-iconify it as well as
		// show it.
		ViewerGui.clickMenu(cf, "window-menu", "show-overlay-window");
		ViewerGui.waitFor(() -> (of.getExtendedState() & Frame.ICONIFIED) == 0 && of.isShowing(), "the overlays window restored");

		ViewerGui.close(plot);
		ViewerGui.onEdt(() -> {
			of.setVisible(false);
			cf.setVisible(false);
		});
		// Removes the opened dataset from the Datasets panel, so later tests don't see it.
		ViewerGui.onEdt(() -> sframe.getSubpanel(PanSourcesFrame.Subpanel.DATASETS).removeNode(ncd));
	}

	// Helpers ~~~~~~~~~~~~~~~~~~~~~~~~~

	private static JCheckBox box(Window w, String textStart) {
		// Returns the first check box whose text starts with textStart; boxes with no text are
		// skipped.
		return ViewerGui.find(w, JCheckBox.class, b -> b.getText() != null && b.getText().startsWith(textStart));
	}

	private static void clickBox(Window w, String textStart) {
		JCheckBox b = box(w, textStart);
		// doClick fires the box's listeners as a user click would, so the preference code runs as
		// in use.
		ViewerGui.onEdt(() -> b.doClick());
	}

	/**
	 * Only two combo names are known. "default-colortable" maps to the color-table key, and any
	 * other name is treated as the projection combo.
	 */
	private static void selectIn(Window w, String name, String item) {
		@SuppressWarnings("unchecked")
		JComboBox<String> combo = ViewerGui.find(w, JComboBox.class, c -> name.equals(c.getName()));
		ViewerGui.onEdt(() -> combo.setSelectedItem(item));
		String key = name.equals("default-colortable") ? "plot:lonlat.colortable" : "plot:lonlat.proj.name";
		// Waits until the stored value matches, ignoring case, so later reads of the key see the
		// selection.
		ViewerGui.waitFor(() -> item.equalsIgnoreCase(PanPreferences.getSharedInstance().getString(key)), key + " stored");
	}

	/** Sets a favorite check box of a favorites table as a click in it does. */
	private static void setFavorite(PanPreferencesFrame pf, String table, String name, boolean fave) {
		// Waits for the row to appear, then sets column 0. The row is looked up again at each step
		// rather than kept.
		JTable t = ViewerGui.find(pf, JTable.class, tt -> table.equals(tt.getName()));
		ViewerGui.waitFor(() -> rowOf(t, name) >= 0, name + " in " + table);
		ViewerGui.onEdt(() -> t.setValueAt(Boolean.valueOf(fave), rowOf(t, name), 0));
		ViewerGui.waitFor(() -> Boolean.valueOf(fave).equals(t.getValueAt(rowOf(t, name), 0)), name + " favorite " + fave);
	}

	private static int rowOf(JTable t, String name) {
		for (int r = 0; r < t.getRowCount(); r++) {
			// Column 1 holds the name and column 0 the favorite flag. Returns -1 when no row
			// matches.
			if (name.equals(t.getValueAt(r, 1))) return r;
		}
		return -1;
	}

	private static int indexOf(JList<String> list, String name) {
		for (int i = 0; i < list.getModel().getSize(); i++) {
			// Returns -1 when the name is absent. Passed to setSelectedIndex, -1 clears the
			// selection.
			if (name.equals(list.getModel().getElementAt(i))) return i;
		}
		return -1;
	}

	/** The text the list's renderer shows for an entry. */
	private static String rendered(JList<String> list, String name) {
		int i = indexOf(list, name);
		// Asks the renderer as for an unselected, unfocused cell. The cast needs the renderer to
		// return a JLabel.
		Component c = list.getCellRenderer().getListCellRendererComponent(list, name, i, false, false);
		return ((JLabel) c).getText();
	}

	private static String labels(Window w) {
		return ViewerGui.onEdt(() -> {
			StringBuilder sb = new StringBuilder();
			appendLabels(w, sb);
			return sb.toString();
		});
	}

	private static void appendLabels(java.awt.Container c, StringBuilder sb) {
		for (Component child : c.getComponents()) {
			// A JLabel is also a Container, so the recursion goes on into it. Each text ends with
			// a newline, and a null text is appended as "null".
			if (child instanceof JLabel) sb.append(((JLabel) child).getText()).append('\n');
			if (child instanceof java.awt.Container) appendLabels((java.awt.Container) child, sb);
		}
	}

	private static JMenuItem item(JMenu menu, String name) {
		return ViewerGui.onEdt(() -> {
			// Matches by component name. AssertionError is thrown when no item matches.
			for (Component c : menu.getMenuComponents())
				if (name.equals(c.getName())) return (JMenuItem) c;
			throw new AssertionError("no item " + name);
		});
	}

	private static boolean darkNear(BufferedImage img, int x, int y) {
		// Scans a 5-by-5 block around the point, so a line one or two pixels off after rounding
		// still counts. The point must lie at least two pixels inside the image, or getRGB throws.
		for (int dx = -2; dx <= 2; dx++) {
			for (int dy = -2; dy <= 2; dy++) {
				Color c = new Color(img.getRGB(x + dx, y + dy), true);
				// Dark means nearly opaque (alpha above 200) with an RGB sum under 500 of the
				// possible 765.
				if (c.getAlpha() > 200 && c.getRed() + c.getGreen() + c.getBlue() < 500) return true;
			}
		}
		return false;
	}

	private static URL link(URL base, String page) {
		try {
			// The checked URL exception is rethrown unchecked, so the call can sit inside lambdas.
			return new URL(base, page);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String pageText(JEditorPane pane) {
		try {
			HTMLDocument doc = (HTMLDocument) pane.getDocument();
			return doc.getText(0, doc.getLength());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Holds the last view that webView returned, so the timeout message in waitForFx can name the
	 * page shown.
	 */
	private static WebView webView0;

	private static WebView webView(JFXPanel panel) {
		// The JavaFX help's scene root is a WebView, as the cast requires.
		webView0 = (WebView) panel.getScene().getRoot();
		return webView0;
	}

	/** As ViewerGui.waitFor, for a condition read on the JavaFX thread (the event thread stays free). */
	private static void waitForFx(java.util.concurrent.Callable<Boolean> condition, String what) {
		// Polls every 50 ms for up to 15 seconds, and each check runs on the JavaFX thread through
		// onFx.
		long end = System.currentTimeMillis() + 15000;
		while (!onFx(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (page " + onFx(() -> webView0.getEngine().getLocation()) + ")");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Queues the callable with Platform.runLater and blocks up to 10 seconds for its result. A
	 * failure in the callable or a timeout comes back wrapped in a RuntimeException. It must not
	 * be called on the JavaFX thread itself, which would block waiting for a task queued behind
	 * it.
	 */
	private static <T> T onFx(java.util.concurrent.Callable<T> c) {
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				f.complete(c.call());
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		try {
			return f.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
