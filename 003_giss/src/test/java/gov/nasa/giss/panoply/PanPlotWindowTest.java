package gov.nasa.giss.panoply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcTestFiles;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.panoply.action.dialog.PanCreatePlotDialog;
import gov.nasa.giss.panoply.data.PanData;
import gov.nasa.giss.panoply.menu.PanMenuBar;
import gov.nasa.giss.panoply.menu.PanWindowMenu;
import gov.nasa.giss.panoply.plot.PanLonLatPlot;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.plot.PanProjectionMeta;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.plotui.PanPlotHolder;
import gov.nasa.giss.panoply.sources.PanDnVPanel;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.ui.PanGuiUtils;
import gov.nasa.giss.panoply.util.PanCombinationType;
import gov.nasa.giss.ui.treetable.TreeTable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plot window, reached the way a user reaches it: a variable of a file opened in the Sources
 * window, Plot ▸ Create Plot, the dialog's Create. Then its size menus and the mouse on the map.
 */
class PanPlotWindowTest {

	@TempDir
	static Path dir_;

	private static PanSourcesFrame sframe_;
	private static NcDataset ncd_;

	@BeforeAll
	static void openFile() throws Exception {
		ncd_ = ViewerGui.open(NcTestFiles.gridLonLat(dir_).toFile());
		sframe_ = PanSourcesFrame.getSharedInstance();
	}

	private static NcVariable variable(String name) {
		return ViewerGui.variable(ncd_, name);
	}

	private static PanPlotFrame createPlot(String varName, String kind) {
		return ViewerGui.createPlot(variable(varName), kind);
	}

	/** Create-plot's action and its Plot menu item in the Sources window are both enabled. */
	private static boolean createPlotEnabled() {
		Action a = sframe_.getActionHash().get("create-plot");
		boolean item = ((PanMenuBar) sframe_.getJMenuBar()).getItemByName("plot-menu", "create-plot").isEnabled();
		return a.isEnabled() && item;
	}

	// ---------------------------------------------------------------------------------------

	/** Create Plot opens a window with the map (the window path); its size, width and height items resize it. */
	@Test
	void createPlotOpensWindowWithMapAndSizeItemsResizeIt() {
		PanPlotFrame pf = createPlot("temp", "LON_LAT");
		try {
			assertTrue(pf.getTitle().startsWith("temp"), pf.getTitle());
			assertTrue(ViewerGui.onEdt(() -> Arrays.asList(PanGuiUtils.getPlotFrames()).contains(pf)));
			// The Window menu (of any window) lists it.
			assertTrue(ViewerGui.onEdt(() -> {
				PanWindowMenu wm = (PanWindowMenu) ((PanMenuBar) sframe_.getJMenuBar()).getMenuByName("window-menu");
				wm.refresh();
				for (int i = 0; i < wm.getItemCount(); i++) {
					if (wm.getItem(i) != null && pf.getTitle().equals(wm.getItem(i).getText())) return true;
				}
				return false;
			}), "the Window menu lacks " + pf.getTitle());
			PanLonLatPlot plot = (PanLonLatPlot) pf.getPlot();
			PanPlotMeta pmeta = pf.getMeta();
			PanPlotHolder holder = pf.getPlotHolder();

			// The holder shows the map: the cells' colours follow the data (slice time 0, level 0:
			// 200 + 0.1 * (row * 8 + col), the cell at row 0, col 7 missing).
			BufferedImage img = ViewerGui.paint(holder);
			Point loc = ViewerGui.onEdt(() -> plot.getLocation());
			Rectangle area = plotArea(pmeta);
			Color invalids = pmeta.getColor("scale.invalids");
			int missing = cellColor(img, plot, loc, area, 7, 0);
			assertEquals(invalids.getRGB() & 0xFFFFFF, missing & 0xFFFFFF, "missing-value cell colour");
			int low = cellColor(img, plot, loc, area, 0, 0);
			int high = cellColor(img, plot, loc, area, 6, 4);
			assertNotEquals(low & 0xFFFFFF, high & 0xFFFFFF, "lowest and highest cells look alike");
			assertNotEquals(missing & 0xFFFFFF, low & 0xFFFFFF);
			int lowExpected = ViewerGui.onEdt(() -> pmeta.getScaleMeta().rgbaForValue(200.0));
			assertColorNear(lowExpected, low, "lowest cell colour");
			int highExpected = ViewerGui.onEdt(() -> pmeta.getScaleMeta().rgbaForValue(200.0 + 0.1 * 38));
			assertColorNear(highExpected, high, "highest cell colour");

			// Size: the whole plot and its title grow with the size factor.
			Dimension size0 = ViewerGui.onEdt(() -> holder.getPreferredSize());
			int factor0 = pmeta.getInt("size.factor");
			int title0 = textHeight(img, loc, (Rectangle) pmeta.getLayout().getParam("bounds.title"));
			ViewerGui.clickMenu(pf, "view-menu", "size-140");
			ViewerGui.waitFor(() -> pmeta.getInt("size.factor") == 140, "size factor 140");
			ViewerGui.waitFor(() -> holder.getWidth() > size0.width, "the holder to grow");
			Dimension size1 = ViewerGui.onEdt(() -> holder.getPreferredSize());
			double ratio = 140.0 / factor0;
			assertEquals(size0.width * ratio, size1.width, 0.03 * size1.width, "plot width at size 140");
			assertEquals(size0.height * ratio, size1.height, 0.03 * size1.height, "plot height at size 140");
			BufferedImage img1 = ViewerGui.paint(holder);
			Point loc1 = ViewerGui.onEdt(() -> plot.getLocation());
			int title1 = textHeight(img1, loc1, (Rectangle) pmeta.getLayout().getParam("bounds.title"));
			assertEquals(title0 * ratio, title1, Math.max(2, 0.2 * title1), "title text height at size 140");

			// Width: the map narrows within the same window width.
			Rectangle area1 = plotArea(pmeta);
			ViewerGui.clickMenu(pf, "view-menu", "width-050");
			ViewerGui.waitFor(() -> pmeta.getInt("size.width.pct") == 50, "width 50%");
			Rectangle area2 = plotArea(pmeta);
			assertEquals(area1.width / 2.0, area2.width, 2.0, "map width at 50%");
			ViewerGui.paint(holder);
			assertNotNull(ViewerGui.onEdt(() -> plot.transformXY2LL(area2.x + area2.width / 2, area2.y + area2.height / 2)));
			assertNull(ViewerGui.onEdt(() -> plot.transformXY2LL(area2.x + area2.width + 20, area2.y + area2.height / 2)),
				"the narrowed map still reaches past its new width");

			// Height: the map and the window's plot grow taller.
			ViewerGui.clickMenu(pf, "view-menu", "height-150");
			ViewerGui.waitFor(() -> pmeta.getInt("size.height.pct") == 150, "height 150%");
			Rectangle area3 = plotArea(pmeta);
			assertEquals(area2.height * 1.5, area3.height, 2.0, "map height at 150%");
			ViewerGui.waitFor(() -> holder.getHeight() >= size1.height + area3.height - area2.height - 2,
				"the holder to grow taller");
		} finally {
			ViewerGui.close(pf);
		}
	}

	/** No create-plot for a scalar or a text variable; cancel creates nothing. */
	@Test
	void unplottableVariablesHaveNoCreatePlotAndCancelCreatesNothing() throws Exception {
		for (String name : new String[] {"crs", "title_text"}) {
			NcVariable ncvar = variable(name);
			ViewerGui.onEdt(() -> ((PanDnVPanel) sframe_.getSubpanel(PanSourcesFrame.Subpanel.DATASETS)).setSelectedNode(ncvar));
			ViewerGui.waitFor(() -> sframe_.getSelectedNode() == ncvar, "the selection of " + name);
			ViewerGui.waitFor(() -> !createPlotEnabled(), "create-plot disabled for " + name);
		}

		int frames = ViewerGui.onEdt(() -> PanGuiUtils.getPlotFrames().length);
		PanCreatePlotDialog dialog = ViewerGui.openCreatePlotDialog(variable("temp"));
		// The dialog offers the kinds the dimensions allow: a map and its zonal average, the
		// other 2D kinds and a line.
		for (String kind : new String[] {"LON_LAT", "LON_LAT_ZONAL", "GENERAL_2D", "LINE"}) {
			ViewerGui.find(dialog, JRadioButton.class, b -> kind.equals(b.getName()));
		}
		ViewerGui.click(ViewerGui.find(dialog, JButton.class, b -> "cancel".equals(b.getName())));
		ViewerGui.waitFor(() -> !dialog.isShowing(), "the dialog to close");
		Thread.sleep(500);
		assertEquals(frames, (int) ViewerGui.onEdt(() -> PanGuiUtils.getPlotFrames().length));
	}

	/** Readout, zoom in and out by click and drag within limits, recentre. */
	@Test
	void mouseReadsOutZoomsAndRecentres() {
		PanPlotFrame pf = createPlot("temp", "LON_LAT");
		try {
			PanLonLatPlot plot = (PanLonLatPlot) pf.getPlot();
			PanPlotMeta pmeta = pf.getMeta();
			PanProjectionMeta pm = pmeta.getProjectionMeta();
			PanPlotHolder holder = pf.getPlotHolder();
			ViewerGui.paint(holder);
			Point loc = ViewerGui.onEdt(() -> plot.getLocation());
			Rectangle area = plotArea(pmeta);

			// Readout: the cell at row 3 (lat 18..54), col 2 (lon 90..135) holds 202.6.
			Point p = ViewerGui.pixelFor(plot, area, 115.0, 40.0);
			PointLL ll = ViewerGui.onEdt(() -> plot.transformXY2LL(p.x, p.y));
			mouse(holder, MouseEvent.MOUSE_MOVED, p, loc, 0);
			String text = ViewerGui.onEdt(() -> pf.getStatusText());
			assertTrue(numbers(text).stream().anyMatch(v -> Math.abs(v - 202.6) <= 0.5),
				"readout lacks the value 202.6: " + text);
			List<Double> nums = numbers(text);
			double lat = Math.abs(ll.getLat());
			double lon = Math.abs(((ll.getLon() + 540) % 360) - 180);
			assertTrue(nums.stream().anyMatch(v -> Math.abs(v - lat) < 0.05), "readout lacks the latitude " + lat + ": " + text);
			assertTrue(nums.stream().anyMatch(v -> Math.abs(v - lon) < 0.05), "readout lacks the longitude " + lon + ": " + text);

			// Zoom in about the clicked point.
			LonLatBounds b0 = ViewerGui.onEdt(() -> pm.getBounds());
			assertFalse(ViewerGui.onEdt(() -> pm.canZoomOut()));
			mouse(holder, MouseEvent.MOUSE_CLICKED, p, loc, InputEvent.CTRL_DOWN_MASK);
			LonLatBounds b1 = ViewerGui.onEdt(() -> pm.getBounds());
			assertEquals(span(b0) / 2, span(b1), 1.0, "zoomed-in longitude span " + b1);
			assertTrue(contains(b1, ll), b1 + " lacks the clicked point " + ll.getLon() + "," + ll.getLat());
			assertTrue(ViewerGui.onEdt(() -> pm.canZoomOut()));

			// Zoom in at the top edge of the map: the extent halves and stays short of the pole.
			ViewerGui.paint(holder);
			mouse(holder, MouseEvent.MOUSE_CLICKED, new Point(area.x + area.width / 2, area.y + 1), loc, InputEvent.CTRL_DOWN_MASK);
			LonLatBounds b2 = ViewerGui.onEdt(() -> pm.getBounds());
			assertEquals(span(b1) / 2, span(b2), 1.0, "zoom-in at the top edge: " + b2);
			assertTrue(b2.getSouth() >= -90.0 - 1e-6 && b2.getNorth() <= 90.0 + 1e-6, "beyond a pole: " + b2);

			// Zoom out grows the extent, up to the whole globe, and no further.
			Point c = new Point(area.x + area.width / 2, area.y + area.height / 2);
			ViewerGui.paint(holder);
			mouse(holder, MouseEvent.MOUSE_CLICKED, c, loc, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
			assertTrue(span(ViewerGui.onEdt(() -> pm.getBounds())) > span(b2) + 1, "zoom out from " + b2);
			for (int i = 0; i < 30 && ViewerGui.onEdt(() -> pm.canZoomOut()); i++) {
				ViewerGui.paint(holder);
				mouse(holder, MouseEvent.MOUSE_CLICKED, c, loc, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
			}
			LonLatBounds bMax = ViewerGui.onEdt(() -> pm.getBounds());
			assertFalse(ViewerGui.onEdt(() -> pm.canZoomOut()), "no zoom-out limit reached: " + bMax);
			assertTrue(span(bMax) <= 360.0 + 1e-6 && bMax.getSouth() >= -90.0 - 1e-6 && bMax.getNorth() <= 90.0 + 1e-6,
				"zoomed out past the globe: " + bMax);
			ViewerGui.paint(holder);
			mouse(holder, MouseEvent.MOUSE_CLICKED, c, loc, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
			assertEquals(span(bMax), span(ViewerGui.onEdt(() -> pm.getBounds())), 1e-6, "zoom out of the whole globe");

			// Drag zoom: shortcut-drag a box; the map shows about that box.
			ViewerGui.paint(holder);
			Point p1 = ViewerGui.pixelFor(plot, area, -60.0, 50.0);
			Point p2 = ViewerGui.pixelFor(plot, area, 30.0, 0.0);
			mouse(holder, MouseEvent.MOUSE_PRESSED, p1, loc, InputEvent.CTRL_DOWN_MASK);
			mouse(holder, MouseEvent.MOUSE_DRAGGED, new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2), loc, InputEvent.CTRL_DOWN_MASK);
			mouse(holder, MouseEvent.MOUSE_DRAGGED, p2, loc, InputEvent.CTRL_DOWN_MASK);
			mouse(holder, MouseEvent.MOUSE_RELEASED, p2, loc, InputEvent.CTRL_DOWN_MASK);
			LonLatBounds b3 = ViewerGui.onEdt(() -> pm.getBounds());
			assertEquals(90.0, b3.getEast() - b3.getWest(), 5.0, "dragged box's longitude span: " + b3);
			assertEquals(50.0, b3.getNorth() - b3.getSouth(), 5.0, "dragged box's latitude span: " + b3);
			assertEquals(-15.0, 0.5 * (b3.getEast() + b3.getWest()), 5.0, "dragged box's centre: " + b3);
			// The box isn't 2:1, so the map leaves margins beside it, blank: no coastline or grid line there.
			BufferedImage zoomed = ViewerGui.paint(holder);
			Set<Integer> offMap = ViewerGui.onEdt(() -> {
				Set<Integer> colors = new HashSet<>();
				for (int y = area.y; y < area.y + area.height; y++)
					for (int x = area.x; x < area.x + area.width; x++)
						if (plot.transformXY2LL(x, y) == null) colors.add(zoomed.getRGB(x + loc.x, y + loc.y));
				return colors;
			});
			assertEquals(1, offMap.size(), "colours beside the map");
			// A press beside the map starts no frame, also when the drag goes on into the map.
			Point beside = ViewerGui.onEdt(() -> {
				for (int x = area.x; x < area.x + area.width; x++)
					if (plot.transformXY2LL(x, c.y) == null) return new Point(x, c.y);
				return null;
			});
			mouse(holder, MouseEvent.MOUSE_PRESSED, beside, loc, InputEvent.CTRL_DOWN_MASK);
			mouse(holder, MouseEvent.MOUSE_DRAGGED, c, loc, InputEvent.CTRL_DOWN_MASK);
			assertFalse(ViewerGui.onEdt(() -> pf.getGlassPane().isVisible()), "a frame from beside the map");
			mouse(holder, MouseEvent.MOUSE_RELEASED, c, loc, InputEvent.CTRL_DOWN_MASK);

			// Recentre: shift-click moves the map's centre to the clicked point.
			ViewerGui.paint(holder);
			Point r = ViewerGui.pixelFor(plot, area, 0.0, 10.0);
			PointLL rll = ViewerGui.onEdt(() -> plot.transformXY2LL(r.x, r.y));
			mouse(holder, MouseEvent.MOUSE_CLICKED, r, loc, InputEvent.SHIFT_DOWN_MASK);
			PointLL center = ViewerGui.onEdt(() -> pm.getProjection().getCenter());
			assertEquals(rll.getLon(), center.getLon(), 0.5, "recentred longitude");
			assertEquals(rll.getLat(), center.getLat(), 0.5, "recentred latitude");
		} finally {
			ViewerGui.close(pf);
		}
	}

	/**
	 * A variable's row dragged with the mouse from the Datasets table onto the plot of
	 * temp. region_area shares no grid with it: refused with a message. ps (time, lat, lon)
	 * becomes array 2, shown as temp - ps, as Combine Plot does.
	 */
	@Test
	void dragVariableRowOntoPlotCombinesIt() throws Exception {
		PanPlotFrame pf = createPlot("temp", "LON_LAT");
		try {
			PanData data = pf.getData();
			dragRow(variable("region_area"), pf);
			String message = ViewerGui.answerMessage();
			assertTrue(message.contains("does not allow"), message);
			assertEquals(1, (int) ViewerGui.onEdt(() -> data.getArrayCount()));

			dragRow(variable("ps"), pf);
			ViewerGui.waitFor(() -> data.getArrayCount() == 2, "ps as array 2");
			assertEquals("ps", data.getArray(1).getShortName());
			assertEquals(PanCombinationType.DIFFERENCE, data.getCombinationType());
			assertEquals(200.0 - 1000.0, data.getMaxValue(), 1e-3);
		} finally {
			ViewerGui.close(pf);
		}
	}

	// ---------------------------------------------------------------------------------------

	/** Drags the variable's row, with the robot's mouse, from the Sources window to the plot beside it. */
	private static void dragRow(NcVariable ncvar, PanPlotFrame pf) throws Exception {
		ViewerGui.select(ncvar);
		TreeTable table = ViewerGui.find(sframe_, TreeTable.class, t -> "datasets-table".equals(t.getName()));
		// Without a window manager a window may report a place other than the one the X server shows
		// it at, and a move to the reported place changes nothing; each window is moved through
		// another place first.
		ViewerGui.onEdt(() -> {
			sframe_.setLocation(10, 10);
			pf.setLocation(sframe_.getWidth() + 20, 10);
		});
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		robot.waitForIdle();
		robot.delay(300);
		ViewerGui.onEdt(() -> {
			sframe_.setLocation(0, 0);
			pf.setLocation(sframe_.getWidth() + 10, 0);
			pf.toFront();
			sframe_.toFront();
		});
		// The windows are placed on the screen before the robot reads where they are.
		robot.waitForIdle();
		robot.delay(300);
		Point[] ends = ViewerGui.onEdt(() -> {
			Rectangle r = table.getCellRect(table.getSelectedRow(), 1, true);
			Point from = table.getLocationOnScreen();
			from.translate(r.x + 20, r.y + r.height / 2);
			Rectangle v = pf.getPlotHolder().getVisibleRect();
			Point to = pf.getPlotHolder().getLocationOnScreen();
			to.translate(v.x + v.width / 2, v.y + v.height / 2);
			return new Point[] {from, to};
		});
		robot.mouseMove(ends[0].x, ends[0].y);
		robot.waitForIdle();
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++) {
			robot.mouseMove(ends[0].x + (ends[1].x - ends[0].x) * i / 20, ends[0].y + (ends[1].y - ends[0].y) * i / 20);
		}
		robot.waitForIdle();
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	private static Rectangle plotArea(PanPlotMeta pmeta) {
		return ViewerGui.onEdt(() -> new Rectangle((Rectangle) pmeta.getLayout().getParam("bounds.plot")));
	}

	/** Sends a mouse event to the holder at a point given in plot coordinates. */
	private static void mouse(PanPlotHolder holder, int id, Point plotPt, Point loc, int modifiers) {
		ViewerGui.onEdt(() -> holder.dispatchEvent(new MouseEvent(holder, id, System.currentTimeMillis(), modifiers,
			plotPt.x + loc.x, plotPt.y + loc.y, id == MouseEvent.MOUSE_CLICKED ? 1 : 0, false, MouseEvent.BUTTON1)));
	}

	/** The commonest colour around the centre of a data cell (45 by 36 degrees) of the image. */
	private static int cellColor(BufferedImage img, PanLonLatPlot plot, Point loc, Rectangle area, int col, int row) {
		double lon = 22.5 + 45 * col + 8;
		double lat = -72 + 36 * row + 8;
		Point p = ViewerGui.pixelFor(plot, area, lon, lat);
		Map<Integer, Integer> counts = new HashMap<>();
		for (int dy = -3; dy <= 3; dy++) {
			for (int dx = -3; dx <= 3; dx++) {
				counts.merge(img.getRGB(p.x + loc.x + dx, p.y + loc.y + dy), 1, Integer::sum);
			}
		}
		return counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
	}

	private static void assertColorNear(int expected, int actual, String what) {
		for (int shift = 0; shift <= 16; shift += 8) {
			int e = (expected >> shift) & 0xFF;
			int a = (actual >> shift) & 0xFF;
			assertEquals(e, a, 6, what + String.format(": expected #%06X, was #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF));
		}
	}

	/** Height of the dark text within a rectangle (plot coordinates) of the holder's image. */
	private static int textHeight(BufferedImage img, Point loc, Rectangle r) {
		int top = -1, bottom = -1;
		for (int y = r.y; y < r.y + r.height; y++) {
			for (int x = r.x; x < r.x + r.width; x++) {
				int px = x + loc.x, py = y + loc.y;
				if (px < 0 || py < 0 || px >= img.getWidth() || py >= img.getHeight()) continue;
				int rgb = img.getRGB(px, py);
				int lum = ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF);
				if (lum < 200) {
					if (top < 0) top = y;
					bottom = y;
					break;
				}
			}
		}
		assertTrue(top >= 0, "no text in " + r);
		return bottom - top + 1;
	}

	private static List<Double> numbers(String text) {
		List<Double> list = new java.util.ArrayList<>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?\\d+(\\.\\d+)?").matcher(text);
		while (m.find()) list.add(Double.valueOf(m.group()));
		return list;
	}

	private static double span(LonLatBounds b) {
		return b.getEast() - b.getWest();
	}

	private static boolean contains(LonLatBounds b, PointLL ll) {
		double lon = ll.getLon();
		while (lon < b.getWest()) lon += 360;
		while (lon > b.getWest() + 360) lon -= 360;
		return lon <= b.getEast() && ll.getLat() >= b.getSouth() && ll.getLat() <= b.getNorth();
	}
}
