package gov.nasa.giss.panoply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcTestFiles;
import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.panoply.action.PanExportAnimationAction;
import gov.nasa.giss.panoply.action.dialog.PanExportAnimationDialog;
import gov.nasa.giss.panoply.menu.PanMenuBar;
import gov.nasa.giss.panoply.plot.PanLonLatPlot;
import gov.nasa.giss.panoply.plotui.PanLonLatMapControls;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.util.PanAnimationFormat;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plot window's saves and exports, each through its File menu item on a lon-lat
 * map made with create-plot.
 */
class PanExportTest {

	@TempDir
	static Path dir_;

	private static NcDataset ncd_;
	private static PanPlotFrame pframe_;

	@BeforeAll
	static void createPlot() throws Exception {
		ncd_ = ViewerGui.open(NcTestFiles.gridLonLat(dir_).toFile());
		pframe_ = ViewerGui.createPlot(ViewerGui.variable(ncd_, "temp"), "LON_LAT");
	}

	@AfterAll
	static void closePlot() {
		ViewerGui.close(pframe_);
	}

	private static void save(File file) {
		save(pframe_, file);
	}

	private static void save(PanPlotFrame pf, File file) {
		ViewerGui.clickMenu(pf, "file-menu", "save-image");
		ViewerGui.chooseFile(file);
	}

	/** Each still format reads back at the plot's size with the map's pixels. */
	@Test
	void savesImagesInEachFormat() throws Exception {
		Dimension size = ViewerGui.onEdt(() -> pframe_.getPrintable().getSize());
		BufferedImage shown = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		ViewerGui.onEdt(() -> pframe_.getPrintable().paint(shown.createGraphics()));
		// A pixel in the middle of the map, where the data are drawn.
		int x = size.width / 2, y = size.height / 2;
		for (String ext : new String[] {"png", "jpg", "gif", "tif"}) {
			File f = dir_.resolve("plot." + ext).toFile();
			save(f);
			ViewerGui.waitFor(() -> f.length() > 0, "the " + ext + " file");
			BufferedImage img = ImageIO.read(f);
			assertNotNull(img, ext);
			assertEquals(size.width, img.getWidth(), ext);
			assertEquals(size.height, img.getHeight(), ext);
			int tolerance = ext.equals("png") || ext.equals("tif") ? 0 : 40;
			assertColorNear(shown.getRGB(x, y), img.getRGB(x, y), tolerance, ext);
		}
		String tiff = new String(Files.readAllBytes(dir_.resolve("plot.tif")), StandardCharsets.ISO_8859_1);
		assertTrue(tiff.contains("GISS netCDF viewer"), "the TIFF's software tag");
	}

	/** PDF and PostScript on the preferences' paper size; a failed save says so and why. */
	@Test
	void savesPdfAndPostScriptOnThePaperSizeAndReportsFailures() throws Exception {
		PanPreferences.getSharedInstance().set("files:save.pspdf.paper", "A4");
		File pdf = dir_.resolve("plot.pdf").toFile();
		save(pdf);
		ViewerGui.waitFor(() -> pdf.length() > 0, "the PDF file");
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(1, doc.getNumberOfPages());
			PDRectangle box = doc.getPage(0).getMediaBox();
			// The map is wider than tall, so A4 is turned to landscape.
			assertEquals(842f, box.getWidth(), 1f);
			assertEquals(595f, box.getHeight(), 1f);
		}
		File ps = dir_.resolve("plot.ps").toFile();
		save(ps);
		ViewerGui.waitFor(() -> ps.length() > 0, "the PostScript file");
		String text = Files.readString(ps.toPath(), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%!PS-Adobe-3.0\n%%Title: GISS netCDF viewer"), "PostScript header with the title");
		assertTrue(text.contains("%%BoundingBox: 0 0 842 595"), "page of the paper size");
		assertTrue(text.contains("showpage") && text.trim().endsWith("%%EOF"), "a whole page");

		// A folder that can't be written, even by root: its path runs through a plain file.
		File locked = Files.writeString(dir_.resolve("not-a-folder"), "").toFile();
		for (String ext : new String[] {"png", "pdf", "ps"}) {
			save(new File(locked, "plot." + ext));
			String message = ViewerGui.answerMessage();
			assertTrue(message.contains("Unable to save image") && message.contains("Not a directory"), ext + ": " + message);
		}
	}

	/**
	 * With the Output preference "fully vectorized" on, the PDF of a map and of a 2D
	 * plot holds no image and shows the plot's colours, and the map's PostScript draws no image;
	 * with it off, the map's PDF holds its image as before. A map cut between two
	 * hemispheres along cell edges keeps the gap between them white. Adams World in a
	 * Square II fills its polar cells, and a drag-zoomed map's PDF draws no grid line in the margins.
	 * Nor does its PostScript, whose straight lines were written with no clip; Adams World
	 * in a Square I fills its corners.
	 */
	@Test
	void savesFullyVectorizedPdfAndPostScript() throws Exception {
		PanPreferences prefs = PanPreferences.getSharedInstance();
		PanPlotFrame general = ViewerGui.createPlot(ViewerGui.variable(ncd_, "temp"), "GENERAL_2D");
		PanPlotFrame twoH = ViewerGui.createPlot(ViewerGui.variable(ncd_, "temp"), "LON_LAT");
		PanPlotFrame adams = ViewerGui.createPlot(ViewerGui.variable(ncd_, "temp"), "LON_LAT");
		PanPlotFrame adams1 = ViewerGui.createPlot(ViewerGui.variable(ncd_, "temp"), "LON_LAT");
		PanPlotFrame zoomed = ViewerGui.createPlot(ViewerGui.variable(ncd_, "temp"), "LON_LAT");
		ViewerGui.onEdt(() -> {
			twoH.getMeta().setString("lonlat.proj.name", "Fournier Globular I (Two-Hemisphere)");
			twoH.getMeta().setDouble("lonlat.proj.lon0", 180.0);
			adams.getMeta().setString("lonlat.proj.name", "Adams World in a Square II");
			adams.getMeta().setString("lonlat.grid.style", "NONE");	// the meridians would hide the poles' cells
			adams1.getMeta().setString("lonlat.proj.name", "Adams World in a Square I");
			((PanLonLatMapControls) zoomed.findComponentNamed("grid-controls")).dragZoom(-15.0, 25.0, -60.0, 50.0, 30.0, 0.0);
		});
		try {
			BufferedImage zoomedShown = null;
			for (PanPlotFrame pf : new PanPlotFrame[] {pframe_, general, twoH, adams, adams1, zoomed}) {
				Dimension size = ViewerGui.onEdt(() -> pf.getPrintable().getSize());
				BufferedImage shown = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
				ViewerGui.onEdt(() -> pf.getPrintable().paint(shown.createGraphics()));
				if (pf == zoomed) zoomedShown = shown;
				for (boolean vector : new boolean[] {true, false}) {
					prefs.setBoolean("files:save.pspdf.vectorized", vector);
					File pdf = dir_.resolve("plot" + pf.hashCode() + vector + ".pdf").toFile();
					save(pf, pdf);
					ViewerGui.waitFor(() -> pdf.length() > 0, "the PDF file");
					try (PDDocument doc = PDDocument.load(pdf)) {
						boolean image = hasImage(doc.getPage(0).getResources());
						if (vector) {
							assertFalse(image, pdf.getName());
						} else if (pf == pframe_) {
							assertTrue(image, pdf.getName());
						}
						if (vector || pf == zoomed) assertPageShows(doc, shown, pdf.getName());
					}
				}
			}
			prefs.setBoolean("files:save.pspdf.vectorized", true);
			File ps = dir_.resolve("vector.ps").toFile();
			save(zoomed, ps);
			ViewerGui.waitFor(() -> ps.length() > 0, "the PostScript file");
			String text = Files.readString(ps.toPath(), StandardCharsets.ISO_8859_1);
			String page = text.substring(text.indexOf("%%Page:"));
			assertFalse(Pattern.compile("\\b(color)?image\\b").matcher(page).find(), "an image in the PostScript");
			assertPageShows(renderPs(ps, zoomedShown), zoomedShown, 4, ps.getName());	// its text's glyphs differ by a pixel
		} finally {
			prefs.setBoolean("files:save.pspdf.vectorized", false);
			ViewerGui.close(general);
			ViewerGui.close(twoH);
			ViewerGui.close(adams);
			ViewerGui.close(adams1);
			ViewerGui.close(zoomed);
		}
	}

	/** True if the resources, or those of a form they hold, hold an image. */
	private static boolean hasImage(PDResources res) throws Exception {
		for (COSName name : res.getXObjectNames()) {
			PDXObject x = res.getXObject(name);
			if (x instanceof PDImageXObject || x instanceof PDFormXObject && hasImage(((PDFormXObject) x).getResources())) return true;
		}
		return false;
	}

	/** The PDF's page, rendered with the shown plot's pixel size, shows it as assertPageShows below. */
	private static void assertPageShows(PDDocument doc, BufferedImage shown, String what) throws Exception {
		PDRectangle box = doc.getPage(0).getMediaBox();
		float scale = Math.min(1f, Math.min(box.getWidth() / shown.getWidth(), box.getHeight() / shown.getHeight()));
		PDFRenderer renderer = new PDFRenderer(doc);
		// Unsmoothed, so that the edge neighbouring cells share shows no seam.
		renderer.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF));
		assertPageShows(renderer.renderImage(0, 1f / scale), shown, 3, what);
	}

	/** The PostScript's page rendered by ghostscript, unsmoothed, with the shown plot's pixel size. */
	private static BufferedImage renderPs(File ps, BufferedImage shown) throws Exception {
		Matcher m = Pattern.compile("%%BoundingBox: 0 0 (\\d+) (\\d+)").matcher(Files.readString(ps.toPath(), StandardCharsets.ISO_8859_1));
		assertTrue(m.find(), "the page size");
		float scale = Math.min(1f, Math.min(Float.parseFloat(m.group(1)) / shown.getWidth(), Float.parseFloat(m.group(2)) / shown.getHeight()));
		File png = new File(ps.getPath() + ".png");
		Process gs = new ProcessBuilder("gs", "-q", "-dSAFER", "-dBATCH", "-dNOPAUSE", "-sDEVICE=png16m", "-r" + 72f / scale,
				"-sOutputFile=" + png, ps.getPath()).inheritIO().start();
		assertEquals(0, gs.waitFor(), "ghostscript");
		return ImageIO.read(png);
	}

	/** Where the shown plot is one colour reach pixels round a point, the rendered page has it there. */
	private static void assertPageShows(BufferedImage page, BufferedImage shown, int reach, String what) {
		int ox = Math.round(0.5f * (page.getWidth() - shown.getWidth()));
		int oy = Math.round(0.5f * (page.getHeight() - shown.getHeight()));
		int side = 2 * reach + 1;
		Set<Integer> colors = new HashSet<>();
		for (int y = reach; y < shown.getHeight() - reach; y++) {
			for (int x = reach; x < shown.getWidth() - reach; x++) {
				int rgb = shown.getRGB(x, y);
				boolean uniform = true;
				for (int k = 0; k < side * side; k++) uniform &= shown.getRGB(x - reach + k % side, y - reach + k / side) == rgb;
				if (!uniform) continue;
				assertColorNear(rgb, page.getRGB(ox + x, oy + y), 8, what + " at " + x + "," + y);
				colors.add(rgb);
			}
		}
		assertTrue(colors.size() > 10, what + ": too few colours");
	}

	/** The KMZ holds the KML, the map and the colorbar; its box is the map's bounds. */
	@Test
	void exportsKmz() throws Exception {
		ViewerGui.clickMenu(pframe_, "file-export-menu", "export-kmz");
		ViewerGui.answerMessage();	// the options, as they stand: all but the border
		File kmz = dir_.resolve("map.kmz").toFile();
		ViewerGui.chooseFile(kmz);
		ViewerGui.waitFor(() -> kmz.length() > 0, "the KMZ file");
		LonLatBounds bounds = ViewerGui.onEdt(() -> ((PanLonLatPlot) pframe_.getPlot()).getLonLatBounds());
		try (ZipFile zip = new ZipFile(kmz)) {
			assertEquals("map.kml", zip.entries().nextElement().getName());
			assertNotNull(zip.getEntry("map.png"));
			assertNotNull(ImageIO.read(zip.getInputStream(zip.getEntry("map.png"))));
			assertNotNull(ImageIO.read(zip.getInputStream(zip.getEntry("map_cbar.png"))), "the colorbar");
			String kml = new String(zip.getInputStream(zip.getEntry("map.kml")).readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(bounds.getWest(), number(kml, "west"), 1e-6);
			assertEquals(bounds.getEast(), number(kml, "east"), 1e-6);
			assertEquals(bounds.getNorth(), number(kml, "north"), 1e-6);
			assertEquals(bounds.getSouth(), number(kml, "south"), 1e-6);
		}
	}

	private static double number(String kml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(kml);
		assertTrue(m.find(), tag);
		return Double.parseDouble(m.group(1));
	}

	/** An MP4 with a frame per time step, still sequences, and a cancel. */
	@Test
	void exportsAnimations() throws Exception {
		File mp4 = dir_.resolve("anim.mp4").toFile();
		runAnimation(PanAnimationFormat.MP4, mp4);
		try (var channel = NIOUtils.readableChannel(mp4)) {
			assertEquals(4, MP4Demuxer.createMP4Demuxer(channel).getVideoTrack().getMeta().getTotalFrames());
		}
		Map<PanAnimationFormat, String> exts = new HashMap<>();
		exts.put(PanAnimationFormat.PNG, "png");
		exts.put(PanAnimationFormat.JPEG, "jpg");
		exts.put(PanAnimationFormat.TIFF, "tif");
		for (Map.Entry<PanAnimationFormat, String> e : exts.entrySet()) {
			runAnimation(e.getKey(), dir_.resolve("frames." + e.getValue()).toFile());
			for (int i = 1; i <= 4; i++) {
				File frame = dir_.resolve(String.format("frames_%05d.%s", i, e.getValue())).toFile();
				assertNotNull(ImageIO.read(frame), frame.getName());
			}
		}

		// Stills are numbered beside the chosen name: a file already of that name is kept.
		File kept = dir_.resolve("kept.png").toFile();
		Files.writeString(kept.toPath(), "kept");
		PanExportAnimationAction stills = startAnimation(PanAnimationFormat.PNG, kept);
		ViewerGui.answerMessage();
		File last = dir_.resolve("kept_00004.png").toFile();
		ViewerGui.waitFor(() -> last.exists() && stills.getTask().isDone() && !stills.getTask().isBusy(), "the stills beside a file");
		assertEquals("kept", Files.readString(kept.toPath()));

		// Cancelled once the video file is begun: the task stops, the file is gone and not held open.
		File cancelled = dir_.resolve("cancelled.mp4").toFile();
		PanExportAnimationAction action = startAnimation(PanAnimationFormat.MP4, cancelled);
		// Watched from this thread, not the event thread, which the frames' repaints keep busy.
		long end = System.currentTimeMillis() + 15000;
		while (!cancelled.exists() && System.currentTimeMillis() < end) Thread.sleep(5);
		assertTrue(cancelled.exists(), "the video file to begin");
		action.getTask().cancel(true);
		ViewerGui.waitFor(() -> action.getTask().isDone() && !action.getTask().isBusy(), "the cancelled export to end");
		ViewerGui.waitFor(() -> !cancelled.exists(), "the cancelled MP4 to go");
		try (var fds = Files.list(Path.of("/proc/self/fd"))) {
			assertFalse(fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().contains("cancelled.mp4");
				} catch (Exception e) {
					return false;
				}
			}), "the cancelled MP4 is still open");
		}
	}

	private static PanExportAnimationAction startAnimation(PanAnimationFormat format, File file) {
		ViewerGui.clickMenu(pframe_, "file-export-menu", "export-animation");
		PanExportAnimationDialog dialog = (PanExportAnimationDialog) ViewerGui.window(w -> w instanceof PanExportAnimationDialog);
		@SuppressWarnings("unchecked")
		JComboBox<Object> combo = ViewerGui.find(dialog, JComboBox.class, c -> c.getItemCount() == PanAnimationFormat.values().length);
		ViewerGui.onEdt(() -> combo.setSelectedItem(format));
		ViewerGui.click(ViewerGui.find(dialog, JButton.class, b -> "Okay".equals(b.getText())));
		ViewerGui.chooseFile(file);
		return (PanExportAnimationAction) ViewerGui.onEdt(() -> ((PanMenuBar) pframe_.getJMenuBar())
			.getItemByName("file-export-menu", "export-animation").getAction());
	}

	private static void runAnimation(PanAnimationFormat format, File file) {
		PanExportAnimationAction action = startAnimation(format, file);
		ViewerGui.waitFor(() -> action.getTask() != null && action.getTask().isDone() && !action.getTask().isBusy(),
			"the " + format + " export");
	}

	/** The script names the dataset, the variable, the slice, projection and scale. */
	@Test
	void exportsScript() throws Exception {
		ViewerGui.clickMenu(pframe_, "file-export-menu", "export-cl-script");
		File script = dir_.resolve("plot.pancl").toFile();
		ViewerGui.chooseFile(script);
		ViewerGui.waitFor(() -> script.length() > 0, "the script");
		String text = Files.readString(script.toPath());
		assertTrue(text.contains("openDataset ( \"file:" + dir_.resolve("grid_lonlat.nc")), text);
		assertTrue(text.contains("getVariable ( \"temp\" )"), text);
		assertTrue(text.contains("createPlot ( \"LON_LAT\", ncvar1 )"), text);
		int time = pframe_.getData().getSlice(0, 0);
		assertTrue(text.contains("setSlice ( 1, \"time\", " + (time + 1) + " )"), text);
		assertTrue(text.contains("myplot.set ( \"lonlat.proj.name\", \"" + pframe_.getMeta().getString("lonlat.proj.name") + "\" )"), text);
		assertTrue(text.contains("myplot.set ( \"scale.max\", " + pframe_.getMeta().getDouble("scale.max") + " )"), text);
		assertFalse(text.contains("null"), text);
	}

	private static void assertColorNear(int expected, int actual, int tolerance, String what) {
		for (int shift = 0; shift <= 16; shift += 8) {
			int e = (expected >> shift) & 0xFF, a = (actual >> shift) & 0xFF;
			assertTrue(Math.abs(e - a) <= tolerance,
				what + String.format(": expected #%06X, got #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF));
		}
	}
}
