package gov.nasa.giss.panoply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.data.nc.NcTestFiles;
import gov.nasa.giss.data.nc.NcTransferableVariable;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.map.proj.ProjListParameter;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.panoply.action.dialog.PanCombinePlotDialog;
import gov.nasa.giss.panoply.action.dialog.PanLinkDimensionsDialog;
import gov.nasa.giss.panoply.data.PanData;
import gov.nasa.giss.panoply.overlay.PanMaskOverlay;
import gov.nasa.giss.panoply.overlay.PanOverlayFrame;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.plotui.PanArrayControls;
import gov.nasa.giss.panoply.plotui.PanArraySlicer;
import gov.nasa.giss.panoply.plotui.PanControlsTabbedPane;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanCombinationType;
import gov.nasa.giss.panoply.util.PanScaleMethod;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The control tabs under a plot, reached the way a user reaches them: a variable of a file opened
 * in the Sources window, Plot ▸ Create Plot, then the tabs of the new plot window.
 */
class PanPlotControlsTest {

	@TempDir
	static Path dir_;

	private static PanSourcesFrame sframe_;
	private static NcDataset grid_;
	private static NcDataset reduced_;
	private static NcDataset camse_;

	@BeforeAll
	static void openFiles() throws Exception {
		sframe_ = ViewerGui.start();
		grid_ = ViewerGui.open(NcTestFiles.gridLonLat(dir_).toFile());
		reduced_ = ViewerGui.open(NcTestFiles.reducedCF(dir_).toFile());
		camse_ = ViewerGui.open(NcTestFiles.camse(dir_).toFile());
	}

	// ---------------------------------------------------------------------------------------

	/** Stepping time and level shows that slice: subtitle, values and pixels. */
	@Test
	void slicersStepTimeAndLevel() {
		withPlot(ViewerGui.variable(grid_, "temp"), "LON_LAT", pf -> {
			PanData data = pf.getData();
			PanPlotMeta pmeta = pf.getMeta();
			NcArray nca = data.getArray(0);
			int timeId = nca.findDimensionIndex("time");
			int levId = nca.findDimensionIndex("lev");
			NcDimension time = dimension(nca, "time");
			NcDimension lev = dimension(nca, "lev");
			PanArrayControls ac = arrayControls(pf);

			// A fixed colour scale, 200 .. 240 (not fitted to each slice), so other values show
			// other colours.
			type(named(fixScale(pf), JTextField.class, "scale-max"), "240");
			String sub0 = pmeta.getString("subtitle.text");
			BufferedImage img0 = ViewerGui.paint(pf.getPlotHolder());
			assertEquals(200.0, data.getMinValue(), 1e-3, "slice time 0, lev 0");
			assertTrue(countCellColors(img0, pf) > 1000, "the map shows no cells of the slice");

			// Time index 2 (the spinner counts from 1): values 200 + 0.1 * (240 + cell).
			spin(slicer(ac, "time"), 3);
			ViewerGui.waitFor(() -> data.getSlice(0, timeId) == 2, "time slice 2");
			String sub1 = pmeta.getString("subtitle.text");
			assertNotEquals(sub0, sub1);
			assertTrue(sub1.contains(time.formattedValueAt(2)), sub1);
			assertEquals(224.0, data.getMinValue(), 1e-3, "slice time 2, lev 0");
			BufferedImage img1 = ViewerGui.paint(pf.getPlotHolder());
			assertTrue(differingPixels(img0, img1, mapArea(pf)) > 100, "the map didn't change with the time slice");

			// Level index 1: 200 + 0.1 * (280 + cell); the cell 287 is missing.
			spin(slicer(ac, "lev"), 2);
			ViewerGui.waitFor(() -> data.getSlice(0, levId) == 1, "lev slice 1");
			String sub2 = pmeta.getString("subtitle.text");
			assertTrue(sub2.contains(lev.formattedValueAt(1)) && sub2.contains(time.formattedValueAt(2)), sub2);
			assertEquals(228.0, data.getMinValue(), 1e-3);
			assertEquals(231.9, data.getMaxValue(), 1e-3);
			BufferedImage img2 = ViewerGui.paint(pf.getPlotHolder());
			assertTrue(differingPixels(img1, img2, mapArea(pf)) > 100, "the map didn't change with the level slice");
		});
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Typed range (a bad number refused), scale methods, ticks and format, fit to
	 * data, another colour table and fit to its range, reversed, outlier ends.
	 */
	@Test
	void scaleControlsChangeTheColourScale() {
		withPlot(ViewerGui.variable(grid_, "temp"), "LON_LAT", pf -> {
			PanPlotMeta pmeta = pf.getMeta();
			Container sc = fixScale(pf);
			assertFalse(pmeta.getBoolean("scale.autofit"));

			// A typed range changes the colours: cells 200 .. 203.9 against 200 .. 250.
			JTextField min = named(sc, JTextField.class, "scale-min");
			JTextField max = named(sc, JTextField.class, "scale-max");
			BufferedImage img0 = ViewerGui.paint(pf.getPlotHolder());
			type(max, "250");
			assertEquals(250.0, pmeta.getDouble("scale.max"), 0.0);
			type(min, "190");
			assertEquals(190.0, pmeta.getDouble("scale.min"), 0.0);
			BufferedImage img1 = ViewerGui.paint(pf.getPlotHolder());
			assertTrue(differingPixels(img0, img1, mapArea(pf)) > 100, "the range didn't change the map");
			int rgb = ViewerGui.onEdt(() -> pmeta.getScaleMeta().rgbaForValue(200.0));
			assertTrue(countColorNear(img1, mapArea(pf), rgb, 6) > 20, "no cell drawn in the colour of 200 within 190 .. 250");

			// An unreadable or empty number is refused; the old value stays.
			type(min, "abc");
			assertEquals(190.0, pmeta.getDouble("scale.min"), 0.0);
			assertEquals("190", ViewerGui.onEdt(() -> min.getText()));
			type(max, "");
			assertEquals(250.0, pmeta.getDouble("scale.max"), 0.0);
			assertEquals("250", ViewerGui.onEdt(() -> max.getText()));

			// Each scale method can be chosen and changes the map.
			@SuppressWarnings("unchecked")
			JComboBox<PanScaleMethod> method = named(sc, JComboBox.class, "scale-method");
			for (PanScaleMethod m : PanScaleMethod.values()) {
				ViewerGui.onEdt(() -> method.setSelectedItem(m));
				assertSame(m, PanScaleMethod.matching(pmeta.getString("scale.method")));
				ViewerGui.paint(pf.getPlotHolder());
			}
			ViewerGui.onEdt(() -> method.setSelectedItem(PanScaleMethod.LOG10));
			BufferedImage imgLog = ViewerGui.paint(pf.getPlotHolder());
			ViewerGui.onEdt(() -> method.setSelectedItem(PanScaleMethod.SCALAR));
			assertTrue(differingPixels(imgLog, ViewerGui.paint(pf.getPlotHolder()), mapArea(pf)) > 100, "log scale looks linear");

			// Ticks and their format; a format that can't write a number is refused.
			JSpinner major = named(sc, JSpinner.class, "scale-div-major");
			ViewerGui.onEdt(() -> major.setValue(3));
			assertEquals(3, pmeta.getInt("scale.div.major"));
			JTextField format = named(sc, JTextField.class, "scale-tick-format");
			type(format, "%.1f");
			assertEquals("%.1f", pmeta.getString("scale.tick.format"));
			type(format, "%q");
			assertEquals("%.1f", pmeta.getString("scale.tick.format"));
			type(format, "abc");
			assertEquals("%.1f", pmeta.getString("scale.tick.format"));

			// Fit to data: the current slice's extrema.
			ViewerGui.onEdt(() -> named(sc, JButton.class, "scale-fit-data").doClick());
			assertEquals(200.0, pmeta.getDouble("scale.min"), 1e-4);
			assertEquals(203.9, pmeta.getDouble("scale.max"), 1e-4);

			// Reversed.
			BufferedImage img2 = ViewerGui.paint(pf.getPlotHolder());
			ViewerGui.onEdt(() -> named(sc, JCheckBox.class, "scale-reverse").doClick());
			assertTrue(pmeta.getBoolean("scale.reverse"));
			assertTrue(differingPixels(img2, ViewerGui.paint(pf.getPlotHolder()), mapArea(pf)) > 100, "reversing changed nothing");

			// Another colour table; one with a range of its own, fitted to.
			@SuppressWarnings("unchecked")
			JComboBox<AbstractColorTable> clut = named(sc, JComboBox.class, "scale-colortable");
			AbstractColorTable globe = AbstractColorTable.get("GMT_globe");
			assertTrue(globe.hasRangeLimits());
			BufferedImage img3 = ViewerGui.paint(pf.getPlotHolder());
			ViewerGui.onEdt(() -> clut.setSelectedItem(globe));
			assertSame(globe, pmeta.get("scale.colorbar"));
			assertTrue(differingPixels(img3, ViewerGui.paint(pf.getPlotHolder()), mapArea(pf)) > 100, "the colour table didn't change the map");
			JButton fitClut = named(sc, JButton.class, "scale-fit-clut");
			assertTrue(ViewerGui.onEdt(() -> fitClut.isEnabled()));
			ViewerGui.onEdt(() -> fitClut.doClick());
			assertEquals(globe.getRangeMinimum(), pmeta.getDouble("scale.min"), 1e-6);
			assertEquals(globe.getRangeMaximum(), pmeta.getDouble("scale.max"), 1e-6);

			// Outlier ends.
			@SuppressWarnings("unchecked")
			JComboBox<Object> outliers = named(sc, JComboBox.class, "scale-outliers");
			BufferedImage img4 = ViewerGui.paint(pf.getPlotHolder());
			ViewerGui.onEdt(() -> outliers.setSelectedIndex(outliers.getItemCount() - 1));
			assertEquals("NONE", pmeta.getString("scale.outlier.side"));
			assertTrue(differingPixels(img4, ViewerGui.paint(pf.getPlotHolder()), null) > 10, "outlier ends didn't change");
		});
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Every projection can be chosen and draws; the centre and an extra
	 * parameter; grid spacing; an overlay from the user's overlays folder and a mask overlay.
	 */
	@Test
	void mapControlsChooseProjectionsCentreParametersAndOverlays() throws Exception {
		// The user's overlays folder: an outline (a box around 0..40E, 0..30N), which the Overlays
		// window adds to the overlays, and a mask whose western half is black.
		File odir = new File(new File(ViewerGui.home(), ".giss"), "overlays");
		odir.mkdirs();
		Files.write(new File(odir, "test_box.gmt").toPath(),
			Arrays.asList(">", "0 0", "40 0", "40 30", "0 30", "0 0"));
		BufferedImage maskImg = new BufferedImage(72, 36, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 36; y++) {
			for (int x = 0; x < 72; x++) {
				maskImg.setRGB(x, y, x < 36 ? 0x000000 : 0xFFFFFF);
			}
		}
		ImageIO.write(maskImg, "png", new File(odir, "test_west.png"));
		ViewerGui.clickMenu(sframe_, "window-menu", "show-overlay-window");
		Window of = ViewerGui.window(w -> w instanceof PanOverlayFrame);
		ViewerGui.onEdt(() -> of.setVisible(false));

		withPlot(ViewerGui.variable(grid_, "temp"), "LON_LAT", pf -> {
			PanPlotMeta pmeta = pf.getMeta();
			Container mc = tab(pf, "grid-controls");
			@SuppressWarnings("unchecked")
			JComboBox<String> proj = named(mc, JComboBox.class, "map-projection");

			// Every projection the factory knows is offered and draws.
			for (String name : ProjectionFactory.getNames()) {
				ViewerGui.onEdt(() -> proj.setSelectedItem(name));
				assertEquals(name, pmeta.getString("lonlat.proj.name"));
				assertEquals(name, ViewerGui.onEdt(() -> pmeta.getProjectionMeta().getProjection().getName()));
				BufferedImage img = ViewerGui.paint(pf.getPlotHolder());
				assertTrue(countCellColors(img, pf) > 200, name + " draws no data cells");
				Rectangle a = mapArea(pf);
				Rectangle2D m = ViewerGui.onEdt(() -> pmeta.getProjectionMeta().getProjection().getMapRect());
				if (name.equals("Raisz Armadillo")) {
					// The label of 150°E, at the map's right edge, is drawn whole: it runs past the map.
					int right = a.x + (int) Math.ceil(m.getMaxX()) + 2;
					assertTrue(countColorNear(img, new Rectangle(right, a.y, a.x + a.width - right, a.height), 0, 80) > 5, "label cut at the map's edge");
				} else if (name.equals("McBryde-Thomas Flat-Polar Quartic")) {
					// The label of 180°, on the map's left edge at the equator, is drawn.
					Rectangle label = new Rectangle(a.x + (int) m.getX() + 4, a.y + (int) m.getCenterY() - 12, 16, 8);
					assertTrue(countColorNear(img, label, 0, 80) > 5, "label lost at the map's edge");
				}
			}

			// Centre: the map moves.
			ViewerGui.onEdt(() -> proj.setSelectedItem("Equirectangular"));
			BufferedImage img0 = ViewerGui.paint(pf.getPlotHolder());
			double lon0 = ViewerGui.onEdt(() -> pmeta.getProjectionMeta().getProjection().getCenter().getLon());
			double lon1 = (Math.abs(lon0 - 90.0) < 1.0) ? -60.0 : 90.0;
			type(named(mc, JTextField.class, "map-center-lon"), String.valueOf(lon1));
			PointLL c = ViewerGui.onEdt(() -> pmeta.getProjectionMeta().getProjection().getCenter());
			assertEquals(lon1, c.getLon(), 1e-6);
			assertTrue(differingPixels(img0, ViewerGui.paint(pf.getPlotHolder()), mapArea(pf)) > 100, "recentring changed nothing");
			// A centre of more digits than the field shows stays as it is when the field is left as shown.
			JTextField lonField = named(mc, JTextField.class, "map-center-lon");
			type(lonField, "12.3456789");
			type(lonField, ViewerGui.onEdt(() -> lonField.getText()));
			assertEquals(12.3456789, ViewerGui.onEdt(() -> pmeta.getProjectionMeta().getProjection().getCenter().getLon()), 1e-12);
			type(named(mc, JTextField.class, "map-center-lat"), "95");
			assertEquals(0.0, ViewerGui.onEdt(() -> pmeta.getProjectionMeta().getProjection().getCenter().getLat()), 1e-6,
				"a latitude past the pole was taken");

			// An extra parameter: the gores of an interrupted projection.
			ViewerGui.onEdt(() -> proj.setSelectedItem("Sinusoidal"));
			@SuppressWarnings("unchecked")
			JComboBox<String> gores = named(mc, JComboBox.class, "map-param-0");
			BufferedImage img1 = ViewerGui.paint(pf.getPlotHolder());
			ViewerGui.onEdt(() -> gores.setSelectedIndex(1));
			String chosen = ViewerGui.onEdt(() -> (String) gores.getSelectedItem());
			assertEquals(chosen, ViewerGui.onEdt(() ->
				((ProjListParameter) pmeta.getProjectionMeta().getProjection().getParameter(0)).getValue()));
			assertTrue(differingPixels(img1, ViewerGui.paint(pf.getPlotHolder()), mapArea(pf)) > 100, "the gores changed nothing");

			// Grid spacing.
			@SuppressWarnings("unchecked")
			JComboBox<Object> spacing = named(mc, JComboBox.class, "map-grid-spacing");
			ViewerGui.onEdt(() -> spacing.setSelectedIndex(1));
			assertEquals(90f, pmeta.getFloat("lonlat.grid.spacing"), 1e-6f);

			// The outline from the user's folder.
			ViewerGui.onEdt(() -> proj.setSelectedItem("Equirectangular"));
			@SuppressWarnings("unchecked")
			JComboBox<Object> overlay = named(mc, JComboBox.class, "map-overlay");
			Object box = itemNamed(overlay, "test_box.gmt");
			BufferedImage img2 = ViewerGui.paint(pf.getPlotHolder());
			ViewerGui.onEdt(() -> overlay.setSelectedItem(box));
			assertSame(box, pmeta.get("lonlat.overlay.1.name"));
			assertTrue(differingPixels(img2, ViewerGui.paint(pf.getPlotHolder()), null) > 20, "the outline isn't drawn");

			// The mask: the western half of the globe in the overlay colour.
			@SuppressWarnings("unchecked")
			JComboBox<Object> mask = named(mc, JComboBox.class, "map-mask");
			Object west = itemNamed(mask, "test_west.png");
			assertTrue(west instanceof PanMaskOverlay);
			BufferedImage img3 = ViewerGui.paint(pf.getPlotHolder());
			ViewerGui.onEdt(() -> mask.setSelectedItem(west));
			assertSame(west, pmeta.get("lonlat.overlay.2.name"));
			BufferedImage img4 = ViewerGui.paint(pf.getPlotHolder());
			int maskRgb = pmeta.getColor("lonlat.overlay.color").getRGB();
			assertTrue(countColorNear(img4, null, maskRgb, 0) > countColorNear(img3, null, maskRgb, 0) + 1000, "the mask isn't drawn");
			ViewerGui.onEdt(() -> named(mc, JCheckBox.class, "map-mask-invert").doClick());
			assertTrue(pmeta.getBoolean("lonlat.overlay.2.invert"));
			assertTrue(differingPixels(img4, ViewerGui.paint(pf.getPlotHolder()), mapArea(pf)) > 1000, "inverting the mask changed nothing");
		});
	}

	// ---------------------------------------------------------------------------------------

	/** The table tab shows the slice of a 1D, 2D, reduced and CAM-SE array. */
	@Test
	void tableTabShowsCurrentSliceValues() {
		// 2D: temp(lat, lon) at time 0, lev 0 is 200 + 0.1 * (row * 8 + col).
		withPlot(ViewerGui.variable(grid_, "temp"), "LON_LAT", pf -> {
			JTable table = showTable(pf);
			assertEquals(5, rows(table));
			assertEquals(8, ViewerGui.onEdt(() -> table.getColumnCount()));
			assertEquals(203.4, cell(table, 4, 2), 1e-4);
			spin(slicer(arrayControls(pf), "time"), 2);
			ViewerGui.waitFor(() -> Math.abs(cell(table, 4, 2) - 215.4) < 1e-4, "the table to follow the time slice");
		});

		// 1D: a line along one dimension.
		withPlot(ViewerGui.variable(grid_, "region_area"), "LINE", pf -> {
			JTable table = showTable(pf);
			assertEquals(3, rows(table));
			for (int i = 0; i < 3; i++) assertEquals(i + 1.0, cell(table, i, 0), 1e-6);
		});

		// Reduced grid: point k of time t holds 100 * t + k, at its longitude and latitude.
		withPlot(ViewerGui.variable(reduced_, "t2m"), "LON_LAT", pf -> {
			JTable table = showTable(pf);
			assertEquals(24, rows(table));
			assertEquals(-20.0, cell(table, 5, 1), 1e-6);
			assertEquals(45.0, cell(table, 5, 0), 1e-6);
			assertEquals(5.0, cell(table, 5, 2), 1e-6);
			spin(slicer(arrayControls(pf), "time"), 2);
			ViewerGui.waitFor(() -> Math.abs(cell(table, 5, 2) - 105.0) < 1e-6, "the table to follow the time slice");
		});

		// CAM-SE: one row a corner (node), PS = 1000 + its latitude.
		withPlot(ViewerGui.variable(camse_, "PS"), "LON_LAT", pf -> {
			JTable table = showTable(pf);
			assertTrue(rows(table) > 48000, "rows: " + rows(table));
			for (int r : new int[] {0, 1234, rows(table) - 1}) {
				assertEquals(1000.0 + cell(table, r, 1), cell(table, r, 2), 1e-3, "row " + r);
			}
		});
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * A second variable by drag and from the Sources window; array 1, array 2 and
	 * their difference; linking dimensions (and the message when there are none to link); a
	 * colour table dropped on the plot.
	 */
	@Test
	void combineLinkAndDrop() throws Exception {
		PanPlotFrame pf = ViewerGui.createPlot(ViewerGui.variable(grid_, "temp"), "LON_LAT");
		PanPlotFrame pf2 = null;
		try {
			PanData data = pf.getData();
			PanArrayControls ac = arrayControls(pf);

			// Drag ps (time, lat, lon) onto the plot: array 2.
			drop(pf, new NcTransferableVariable(ViewerGui.variable(grid_, "ps")));
			ViewerGui.waitFor(() -> data.getArrayCount() == 2, "the dragged variable as array 2");
			ViewerGui.waitFor(() -> ac.getSlicePanel(1) != null, "array 2's slicers");
			assertEquals("ps", data.getArray(1).getShortName());

			// Array 1, array 2 and their difference: temp 200 .. 203.8, ps 1000 .. 1039.
			@SuppressWarnings("unchecked")
			JComboBox<PanCombinationType> comb = named(ac, JComboBox.class, "combination-type");
			ViewerGui.onEdt(() -> comb.setSelectedItem(PanCombinationType.A1_ONLY));
			assertEquals(200.0, data.getMinValue(), 1e-3);
			BufferedImage img1 = ViewerGui.paint(pf.getPlotHolder());
			ViewerGui.onEdt(() -> comb.setSelectedItem(PanCombinationType.A2_ONLY));
			assertEquals(1000.0, data.getMinValue(), 1e-3);
			assertEquals(1039.0, data.getMaxValue(), 1e-3);
			BufferedImage img2 = ViewerGui.paint(pf.getPlotHolder());
			ViewerGui.onEdt(() -> comb.setSelectedItem(PanCombinationType.DIFFERENCE));
			assertEquals(PanCombinationType.DIFFERENCE, data.getCombinationType());
			assertEquals(200.0 - 1000.0, data.getMaxValue(), 1e-3);
			assertEquals(200.0 + 3.9 - 1039.0, data.getMinValue(), 1e-3);
			BufferedImage img3 = ViewerGui.paint(pf.getPlotHolder());
			assertTrue(differingPixels(img1, img2, mapArea(pf)) > 100, "array 1 and array 2 look alike");
			assertTrue(differingPixels(img2, img3, mapArea(pf)) > 100, "array 2 and the difference look alike");

			// Link time of the two arrays, then step array 1's time: array 2 follows.
			ViewerGui.clickMenu(pf, "plot-menu", "link-dimensions");
			PanLinkDimensionsDialog ld = (PanLinkDimensionsDialog) ViewerGui.window(w -> w instanceof PanLinkDimensionsDialog);
			ViewerGui.click(ViewerGui.find(ld, JButton.class, b -> "Link".equals(b.getText())));
			ViewerGui.waitFor(() -> !ld.isShowing(), "the link dialog to close");
			PanArraySlicer time1 = slicer(ac, "time");
			ViewerGui.waitFor(() -> time1.getCompanion() != null, "the link");
			spin(time1, 4);
			int psTime = data.getArray(1).findDimensionIndex("time");
			ViewerGui.waitFor(() -> data.getSlice(1, psTime) == 3, "array 2's time to follow");

			// Combine from the Sources window: daily (date, lat, lon) onto a second plot. Its
			// dimensions match none of temp's in length: nothing to link.
			pf2 = ViewerGui.createPlot(ViewerGui.variable(grid_, "temp"), "LON_LAT");
			PanPlotFrame target = pf2;
			ViewerGui.select(ViewerGui.variable(grid_, "daily"));
			ViewerGui.waitFor(() -> sframe_.getActionHash().get("combine-plot").isEnabled(), "combine-plot enabled");
			ViewerGui.clickMenu(sframe_, "plot-menu", "combine-plot");
			PanCombinePlotDialog cd = (PanCombinePlotDialog) ViewerGui.window(w -> w instanceof PanCombinePlotDialog);
			@SuppressWarnings("unchecked")
			JComboBox<String> targets = ViewerGui.find(cd, JComboBox.class, b -> "combine-target".equals(b.getName()));
			ViewerGui.onEdt(() -> targets.setSelectedItem(target.getTitle()));
			ViewerGui.click(ViewerGui.find(cd, JButton.class, b -> "combine-ok".equals(b.getName())));
			ViewerGui.waitFor(() -> target.getData().getArrayCount() == 2, "daily as array 2 of the second plot");
			assertEquals("daily", target.getData().getArray(1).getShortName());
			ViewerGui.waitFor(() -> arrayControls(target).getSlicePanel(1) != null, "array 2's slicers");
			ViewerGui.clickMenu(pf2, "plot-menu", "link-dimensions");
			String message = ViewerGui.answerMessage();
			assertTrue(message.contains("no dimensions of the same length"), message);

			// A colour table file dropped on the plot becomes its colour table.
			File rgb = dir_.resolve("dropped_table.rgb").toFile();
			Files.write(rgb.toPath(), Arrays.asList("255 0 0", "0 255 0", "0 0 255"));
			drop(pf, new FileListTransferable(List.of(rgb)));
			ViewerGui.waitFor(() -> pf.getMeta().get("scale.colorbar") instanceof AbstractColorTable
				&& "dropped_table".equals(((AbstractColorTable) pf.getMeta().get("scale.colorbar")).getName()),
				"the dropped colour table on the plot");
		} finally {
			ViewerGui.close(pf);
			if (pf2 != null) ViewerGui.close(pf2);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Helpers

	/** Creates the plot of the variable, runs the checks on its window and closes the window. */
	private static void withPlot(NcVariable ncvar, String kind, Consumer<PanPlotFrame> checks) {
		PanPlotFrame pf = ViewerGui.createPlot(ncvar, kind);
		try {
			checks.accept(pf);
		} finally {
			ViewerGui.close(pf);
		}
	}

	private static <T extends Component> T named(Container root, Class<T> type, String name) {
		return ViewerGui.find(root, type, c -> name.equals(c.getName()));
	}

	/** Selects the control tab of that name, as a click on it does, and returns it. */
	private static Container tab(PanPlotFrame pf, String name) {
		PanControlsTabbedPane ct = pf.getControlsTabbedPane();
		return ViewerGui.onEdt(() -> {
			Container c = (Container) ct.getComponent(name);
			ct.setSelectedComponent(c);
			return c;
		});
	}

	/** Switches the scale tab's fit to each slice off, as a click does; returns the tab. */
	private static Container fixScale(PanPlotFrame pf) {
		Container sc = tab(pf, "scale-controls");
		JCheckBox autofit = named(sc, JCheckBox.class, "scale-autofit");
		if (ViewerGui.onEdt(() -> autofit.isSelected())) ViewerGui.onEdt(() -> autofit.doClick());
		return sc;
	}

	private static PanArrayControls arrayControls(PanPlotFrame pf) {
		return (PanArrayControls) tab(pf, "array-controls");
	}

	private static PanArraySlicer slicer(PanArrayControls ac, String dimName) {
		return named(ac, PanArraySlicer.class, "slicer-" + dimName);
	}

	/** Sets a slicer's spinner (counting from 1), as the user's arrow clicks do. */
	private static void spin(PanArraySlicer slicer, int value) {
		JSpinner sp = ViewerGui.find(slicer, JSpinner.class, s -> true);
		ViewerGui.onEdt(() -> sp.setValue(value));
	}

	private static NcDimension dimension(NcArray nca, String name) {
		for (NcDimension d : nca.getFreeDimensions()) {
			if (d.getName().equals(name)) return d;
		}
		throw new AssertionError("no free dimension " + name);
	}

	/** Types text into a field and presses Enter. */
	private static void type(JTextField field, String text) {
		ViewerGui.onEdt(() -> {
			field.setText(text);
			field.postActionEvent();
		});
	}

	private static Object itemNamed(JComboBox<Object> box, String name) {
		return ViewerGui.onEdt(() -> {
			for (int i = 0; i < box.getItemCount(); i++) {
				if (box.getItemAt(i).toString().equals(name)) return box.getItemAt(i);
			}
			throw new AssertionError("no item " + name + " in " + box.getName());
		});
	}

	private static JTable showTable(PanPlotFrame pf) {
		return named(tab(pf, "array-table"), JTable.class, "array-table-values");
	}

	private static int rows(JTable table) {
		return ViewerGui.onEdt(() -> table.getRowCount());
	}

	private static double cell(JTable table, int row, int col) {
		return Double.parseDouble(ViewerGui.onEdt(() -> (String) table.getValueAt(row, col)).trim());
	}

	/** Drops the transferable on the plot as a drag from another window or application would. */
	private static void drop(PanPlotFrame pf, Transferable t) {
		DropTarget dt = ViewerGui.onEdt(() -> pf.getPlotScrollPane().getDropTarget());
		assertNotNull(dt, "the plot takes no drops");
		boolean[] done = new boolean[1];
		ViewerGui.onEdt(() -> dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), new Point(20, 20),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			@Override
			public Transferable getTransferable() {
				return t;
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor f) {
				return t.isDataFlavorSupported(f);
			}

			@Override
			public DataFlavor[] getCurrentDataFlavors() {
				return t.getTransferDataFlavors();
			}

			@Override
			public void acceptDrop(int action) {
			}

			@Override
			public void rejectDrop() {
			}

			@Override
			public void dropComplete(boolean success) {
				done[0] = success;
			}
		}));
		assertTrue(done[0], "the drop failed");
	}

	private static final class FileListTransferable implements Transferable {
		private final List<File> files_;

		FileListTransferable(List<File> files) {
			files_ = files;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] {DataFlavor.javaFileListFlavor};
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.javaFileListFlavor.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) {
			return files_;
		}
	}

	/** Pixels of the area (all of the image if null) for which the test holds. */
	private static int count(BufferedImage img, Rectangle area, BiPredicate<Integer, Integer> test) {
		Rectangle r = new Rectangle(img.getWidth(), img.getHeight());
		if (area != null) r = r.intersection(area);
		int n = 0;
		for (int y = r.y; y < r.y + r.height; y++) {
			for (int x = r.x; x < r.x + r.width; x++) {
				if (test.test(x, y)) n++;
			}
		}
		return n;
	}

	/** Pixels of the area (all if null) whose colours differ; the images are of one size. */
	private static int differingPixels(BufferedImage a, BufferedImage b, Rectangle area) {
		return count(a, area, (x, y) -> (a.getRGB(x, y) & 0xFFFFFF) != (b.getRGB(x, y) & 0xFFFFFF));
	}

	/** Pixels of the area (all if null) within the tolerance of the colour in each channel. */
	private static int countColorNear(BufferedImage img, Rectangle area, int rgb, int tolerance) {
		return count(img, area, (x, y) -> {
			int p = img.getRGB(x, y);
			for (int s = 0; s <= 16; s += 8) {
				if (Math.abs(((p >> s) & 0xFF) - ((rgb >> s) & 0xFF)) > tolerance) return false;
			}
			return true;
		});
	}

	/** Pixels of the data area in the colour of one of the cells of temp at time 0, lev 0. */
	private static int countCellColors(BufferedImage img, PanPlotFrame pf) {
		Set<Integer> colors = new HashSet<>();
		for (int k = 0; k < 40; k++) {
			double v = 200.0 + 0.1 * k;
			colors.add(ViewerGui.onEdt(() -> pf.getMeta().getScaleMeta().rgbaForValue(v)) & 0xFFFFFF);
		}
		return count(img, mapArea(pf), (x, y) -> colors.contains(img.getRGB(x, y) & 0xFFFFFF));
	}

	/** The data area of the plot, in the holder's coordinates. */
	private static Rectangle mapArea(PanPlotFrame pf) {
		return ViewerGui.onEdt(() -> {
			Rectangle r = new Rectangle((Rectangle) pf.getMeta().getLayout().getParam("bounds.plot"));
			Point loc = pf.getPlot().getLocation();
			if (loc != null) r.translate(loc.x, loc.y);
			return r;
		});
	}
}
