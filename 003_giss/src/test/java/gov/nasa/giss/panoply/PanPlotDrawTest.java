package gov.nasa.giss.panoply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcTestFiles;
import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.map.overlay.OutlineOverlay;
import gov.nasa.giss.map.proj.AbstractProjection;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.panoply.data.PanData;
import gov.nasa.giss.panoply.data.PanDataGeneral2D;
import gov.nasa.giss.panoply.data.PanGridArray;
import gov.nasa.giss.panoply.plot.PanLonLatPlot;
import gov.nasa.giss.panoply.plot.PanMinMaxNote;
import gov.nasa.giss.panoply.plot.PanPlot;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.plot.PanScaleMeta;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleUnaryOperator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The drawing of each kind of plot, reached as a user reaches it: a variable of a file opened in
 * the Sources window, Plot ▸ Create Plot, the kind chosen in the dialog. The pixels of the window's
 * plot are checked against the values in the file.
 */
class PanPlotDrawTest {

	@TempDir
	static Path dir_;

	private static final Map<String, NcDataset> DATASETS = new HashMap<>();

	@BeforeAll
	static void openFiles() throws Exception {
		for (Path f : new Path[] {NcTestFiles.gridLonLat(dir_), NcTestFiles.projLambert(dir_),
				NcTestFiles.reducedCF(dir_), NcTestFiles.aux2d(dir_), NcTestFiles.camse(dir_),
				NcTestFiles.trajectorySingle(dir_), NcTestFiles.curvilinear(dir_), NcTestFiles.regional(dir_)}) {
			DATASETS.put(f.getFileName().toString(), ViewerGui.open(f.toFile()));
		}
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * The map of a variable with time and level, at a slice other than the first:
	 * cells in the colours of their values, the missing cell in the missing-value colour, the
	 * coastline and the grid over them, title and subtitle, the colorbar with its colours, ticks
	 * and caption, and the min/max note.
	 */
	@Test
	void mapOfSliceShowsDataColorbarTitlesGridAndCoast() {
		PanPlotFrame pf = createPlot("grid_lonlat.nc", "temp", "LON_LAT");
		try {
			PanPlotMeta pmeta = pf.getMeta();
			PanData data = pmeta.getData();
			// Slice time index 2, level index 1: temp = 228 + 0.8 * row + 0.1 * col there.
			ViewerGui.onEdt(() -> {
				data.setSlice(0, 0, 2);
				data.setSlice(0, 1, 1);
			});
			Painted pp = new Painted(pf);
			PanScaleMeta smeta = pmeta.getScaleMeta();

			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < 8; col++) {
					Point p = pp.pixelFor(22.5 + 45 * col + 8, -72 + 36 * row + 8);
					int actual = pp.commonest(p.x, p.y, 3);
					double v = 228 + 0.8 * row + 0.1 * col;
					int expected = (row == 0 && col == 7) ? pmeta.getColor("scale.invalids").getRGB()
						: ViewerGui.onEdt(() -> smeta.rgbaForValue(v));
					assertColorNear(expected, actual, "cell row " + row + " col " + col);
				}
			}
			assertNotEquals(colorOfValue(smeta, 228.0) & 0xFFFFFF, colorOfValue(smeta, 231.9) & 0xFFFFFF,
				"lowest and highest values look alike");

			// The grid: the meridian at 150°W and the parallel at 30°N cross the Pacific cells.
			int pacific = colorOfValue(smeta, 228 + 0.8 * 2 + 0.1 * 4);
			Point m = pp.pixelFor(-150.0, 10.0);
			assertTrue(pp.darkest(m.x, m.y, 1) < 0.7 * lum(pacific), "no meridian at 150°W");
			Point q = pp.pixelFor(-140.0, 30.0);
			assertTrue(pp.darkest(q.x, q.y, 1) < 0.7 * lum(colorOfValue(smeta, 228 + 0.8 * 3 + 0.1 * 4)),
				"no parallel at 30°N");

			// The coastline: points of the shipped outline are drawn dark over the cells.
			Object overlay = pmeta.get("lonlat.overlay.1.name");
			assertTrue(overlay instanceof OutlineOverlay, "no coastline overlay: " + overlay);
			AbstractProjection proj = pmeta.getProjectionMeta().getProjection();
			int tried = 0;
			int found = 0;
			OutlineOverlay coast = (OutlineOverlay) overlay;
			for (int s = 0; s < coast.getArea().size() && tried < 60; s += 7) {
				PointLL[] pts = coast.getArea().getSegment(s).getPoints();
				PointLL p = pts[pts.length / 2];
				double lon = ((p.getLon() % 360) + 360) % 360;
				double lat = p.getLat();
				// Away from cell edges and grid lines, where the colour underneath is known.
				if (Math.abs(lat) > 85 || near(lon, 45, 2) || near(lat + 90, 36, 2) || near(lon, 30, 2) || near(lat, 30, 2)) continue;
				Point2D.Double xy = ViewerGui.onEdt(() -> proj.transformLL2XY(p.getLon(), p.getLat()));
				if (xy == null) continue;
				int row = (int) ((lat + 90) / 36);
				int col = (int) (lon / 45);
				int under = (row == 0 && col == 7) ? pmeta.getColor("scale.invalids").getRGB()
					: colorOfValue(smeta, 228 + 0.8 * row + 0.1 * col);
				tried++;
				if (pp.darkest((int) xy.x + pp.area.x, (int) xy.y + pp.area.y, 1) < 0.65 * lum(under)) found++;
			}
			assertTrue(tried >= 10 && found >= 0.8 * tried, "coastline drawn at " + found + " of " + tried + " points");

			// Title (the variable's long name) and subtitle (the slice) are set and drawn.
			assertEquals("temp", pmeta.getString("title.text"));
			String subtitle = pmeta.getString("subtitle.text");
			assertTrue(subtitle.contains("lev = 850") && subtitle.contains("2000-03-15"), subtitle);
			assertTrue(pp.darkCount(layoutRect(pmeta, "bounds.title")) > 20, "no title drawn");
			assertTrue(pp.darkCount(layoutRect(pmeta, "bounds.subtitle")) > 20, "no subtitle drawn");

			// The colorbar: the table's colours from left to right, the outliers, ticks and caption.
			Rectangle bar = layoutRect(pmeta, "bounds.colorbar");
			AbstractColorTable ctable = (AbstractColorTable) pmeta.get("scale.colorbar");
			int n = ctable.getColorCount();
			int midY = bar.y + bar.height / 2;
			for (int i : new int[] {0, n / 3, 2 * n / 3, n - 1}) {
				int x = bar.x + (int) ((i + 0.5) * bar.width / n);
				assertColorNear(ctable.getRgbAt(i, false), pp.rgb(x, midY), "colorbar cell " + i);
			}
			assertColorNear(ctable.getMinOutlierRgb(false), pp.rgb(bar.x - 5, midY), "low outlier");
			assertColorNear(ctable.getMaxOutlierRgb(false), pp.rgb(bar.x + bar.width + 5, midY), "high outlier");
			int ticks = 0;
			for (int k = 0; k <= 10; k++) {
				if (pp.darkest(bar.x + Math.round(k * bar.width / 10f), bar.y + bar.height + 2, 1) < 200) ticks++;
			}
			assertEquals(11, ticks, "ticks under the colorbar");
			Rectangle below = new Rectangle(bar.x, bar.y + bar.height + 6, bar.width, 30);
			assertTrue(pp.darkCount(below) > 40, "no tick labels or caption under the colorbar");
			Rectangle caption = new Rectangle(bar.x + bar.width / 2 - 12, bar.y + bar.height + 20, 24, 16);
			assertTrue(pp.darkCount(caption) > 5, "no caption (units) under the colorbar");

			// The min/max note gives the slice's extrema and is drawn.
			String note = ViewerGui.onEdt(() -> new PanMinMaxNote(pmeta, data).getText());
			assertTrue(note.contains("228") && note.contains("232"), note);
			assertTrue(pp.darkCount(layoutRect(pmeta, "bounds.note.center")) > 20, "no min/max note drawn");
		} finally {
			ViewerGui.close(pf);
		}
	}

	/**
	 * The special arrays drawn on the map (a CF Lambert grid, a CF reduced grid,
	 * a curvilinear grid with 2D lon/lat, a CAM-SE cubed sphere) and a trajectory's track.
	 */
	@Test
	void specialGridsAndTrajectoryAreDrawnOnTheMap() {
		// CF Lambert conformal grid: tas = 280 + 6 * row + col; a cell's centre shows its colour
		// or, where the map's 1° sampling falls across a cell edge, a neighbour's.
		checkPlot("proj_lcc.nc", "tas", "LON_LAT", pp -> {
			PanPlotMeta pmeta = pp.pmeta;
			PanGridArray pga = (PanGridArray) pmeta.getData().getArray(0);
			int[] seen = new int[2];
			for (int[] cell : new int[][] {{1, 1}, {4, 3}}) {
				double[] ll = pga.getCellCenterLonLat(cell[0], cell[1]);
				Point p = pp.pixelFor(ll[0], ll[1]);
				int actual = pp.rgb(p.x, p.y);
				boolean ok = false;
				for (int dj = -1; dj <= 1 && !ok; dj++) {
					for (int di = -1; di <= 1 && !ok; di++) {
						ok = near(actual, colorOfValue(pmeta.getScaleMeta(), 280 + 6 * (cell[1] + dj) + cell[0] + di));
					}
				}
				assertTrue(ok, String.format("Lambert cell %d,%d at %.2f,%.2f: #%06X", cell[0], cell[1], ll[0], ll[1], actual & 0xFFFFFF));
				seen[cell[0] == 1 ? 0 : 1] = actual;
			}
			assertNotEquals(seen[0], seen[1], "Lambert cells 1,1 and 4,3 look alike");
			Point far = pp.pixelFor(-135.0, -45.0);
			assertColorNear(pmeta.getColor("scale.invalids").getRGB(), pp.rgb(far.x, far.y), "off the Lambert grid");
		});

		// CF reduced grid: t2m = point index; the cells of points (90,-60), (90,-20) and (90,60),
		// 1, 6 and 21, reach (100,-50), (100,-15) and (120,50).
		checkLonLatColors("reduced_cf.nc", "t2m", 3, new double[][] {{100, -50, 1}, {100, -15, 6}, {120, 50, 21}}, v -> 0.0);

		// Curvilinear grid with 2D lon/lat across the dateline: sst = 10 * y + x.
		checkLonLatColors("aux2d_curvilinear.nc", "sst", 0, new double[][] {{175.5, 22.5, 20}, {-176.5, 20.5, 14}}, v -> 0.0);

		// CAM-SE ne30 cubed sphere: PS = 1000 + lat, within the size of a cell.
		checkLonLatColors("camse_ne30np4.nc", "PS", 0, new double[][] {{-40, 45, 1045}, {-125, -35, 965}, {80, -15, 985}}, v -> 1.5);

		// Trajectory: the track's last point (19°E, 38°N) in the colour of O3 = 39, its first
		// (10°E, 20°N, partly under the next point) in that of 30.
		checkPlot("traj_single.nc", "O3", "LON_LAT", pp -> {
			PanPlotMeta pmeta = pp.pmeta;
			AbstractProjection proj = pmeta.getProjectionMeta().getProjection();
			Point2D.Double last = ViewerGui.onEdt(() -> proj.transformLL2XY(19, 38));
			assertColorNear(colorOfValue(pmeta.getScaleMeta(), 39), pp.rgb((int) last.x + pp.area.x, (int) last.y + pp.area.y), "last track point");
			Point2D.Double first = ViewerGui.onEdt(() -> proj.transformLL2XY(10, 20));
			Point2D.Double second = ViewerGui.onEdt(() -> proj.transformLL2XY(11, 22));
			double dx = first.x - second.x;
			double dy = first.y - second.y;
			double d = Math.hypot(dx, dy);
			int fx = (int) Math.round(first.x + 2 * dx / d) + pp.area.x;
			int fy = (int) Math.round(first.y + 2 * dy / d) + pp.area.y;
			assertColorNear(colorOfValue(pmeta.getScaleMeta(), 30), pp.rgb(fx, fy), "first track point");
		});
	}

	/**
	 * The maps of a curvilinear global grid of 360 × 240 cells (2D lon2d, lat2d)
	 * and of a regional one of 200 × 150 are made in a time of the order of the CAM-SE map's. The
	 * global map has each 30° band in its colour and no missing-value pixel inside the grid, near
	 * the poles too, but in its block of _FillValue (about 20-60°E, 30°S-0°); the regional map has
	 * each block in its colour and the missing-value colour outside the grid.
	 */
	@Test
	void curvilinearMapIsMadeQuicklyWithoutHoles() {
		long t0 = System.nanoTime();
		checkPlot("camse_ne30np4.nc", "PS", "LON_LAT", pp -> { });
		long camse = System.nanoTime() - t0;
		long t1 = System.nanoTime();
		checkPlot("regional.nc", "tas", "LON_LAT", pp -> {
			long regional = System.nanoTime() - t1;
			assertTrue(regional < 3 * camse + 2e9, "regional map " + regional / 1e6 + " ms, CAM-SE " + camse / 1e6 + " ms");
			double[][] blocks = {{-5, 40}, {10, 45}, {25, 45}, {2, 56}, {12, 53}, {25, 55}};
			for (int block = 0; block < 6; block++) {
				Point p = pp.pixelFor(blocks[block][0], blocks[block][1]);
				assertColorNear(colorOfValue(pp.pmeta.getScaleMeta(), block), pp.commonest(p.x, p.y, 3), "block " + block);
			}
			int missing = pp.pmeta.getColor("scale.invalids").getRGB();
			for (double[] ll : new double[][] {{100, -40}, {-40, 50}, {10, 20}}) {
				Point p = pp.pixelFor(ll[0], ll[1]);
				assertColorNear(missing, pp.rgb(p.x, p.y), "outside the grid at " + ll[0] + "," + ll[1]);
			}
		});
		long t2 = System.nanoTime();
		checkPlot("curvilinear.nc", "tv", "LON_LAT", pp -> {
			long curvilinear = System.nanoTime() - t2;
			assertTrue(curvilinear < 3 * camse + 2e9, "curvilinear map " + curvilinear / 1e6 + " ms, CAM-SE " + camse / 1e6 + " ms");
			for (int band = 0; band < 6; band++) {
				Point p = pp.pixelFor(-95 + 40 * band, -73 + 30 * band);
				assertColorNear(colorOfValue(pp.pmeta.getScaleMeta(), band), pp.commonest(p.x, p.y, 3), "band " + band);
			}
			int missing = pp.pmeta.getColor("scale.invalids").getRGB();
			Point block = pp.pixelFor(40, -15);
			assertColorNear(missing, pp.rgb(block.x, block.y), "the _FillValue block");
			// Exactly the missing colour: the coast's edges on the white band are grey too.
			PanLonLatPlot plot = (PanLonLatPlot) pp.plot;
			int holes = ViewerGui.onEdt(() -> {
				int n = 0;
				for (int y = pp.area.y; y < pp.area.y + pp.area.height; y++) {
					for (int x = pp.area.x; x < pp.area.x + pp.area.width; x++) {
						PointLL ll = plot.transformXY2LL(x, y);
						if (ll != null && Math.abs(ll.getLon()) < 177 && Math.abs(ll.getLat()) < 89.5 && pp.rgb(x, y) == missing
								&& !(ll.getLon() > 17 && ll.getLon() < 63 && ll.getLat() > -33 && ll.getLat() < 3)) n++;
					}
				}
				return n;
			});
			assertEquals(0, holes, "missing-value pixels inside the grid");
		});
	}

	/**
	 * The zonal average as a line, a line plot of a 1D variable, and the general 2D
	 * kinds: latitude against level, latitude against time (X-time) and time against latitude
	 * (time-Y), whose time axis gives dates.
	 */
	@Test
	void zonalLineAndGeneral2DPlotsFollowTheData() {
		// Zonal average of temp (time 0, level 0): row 0 lacks its missing cell, so its mean is
		// 200.3; rows 1 to 4 have 200.35 + 0.8 * row.
		checkPlot("grid_lonlat.nc", "temp", "LON_LAT_ZONAL", pp -> {
			Rectangle a = pp.area;
			double min = 200.3;
			double max = 200.35 + 0.8 * 4;
			Point[] pts = new Point[5];
			for (int row = 0; row < 5; row++) {
				double avg = (row == 0) ? 200.3 : 200.35 + 0.8 * row;
				pts[row] = new Point(a.x + (int) Math.round((avg - min) / (max - min) * a.width),
					a.y + a.height - (int) Math.round((-72 + 36 * row + 90) / 180.0 * a.height));
				assertTrue(pp.darkest(pts[row].x, pts[row].y, 2) < 250, "zonal line misses row " + row);
			}
			Point mid = new Point((pts[1].x + pts[2].x) / 2, (pts[1].y + pts[2].y) / 2);
			assertTrue(pp.darkest(mid.x, mid.y, 2) < 250, "zonal line not drawn between rows 1 and 2");
			assertTrue(pp.darkest(mid.x + 25, mid.y, 2) > 600, "zonal line drawn off its place");
		});

		// Line plot of region_area (1, 2, 3 along region): the line runs corner to corner.
		checkPlot("grid_lonlat.nc", "region_area", "LINE", pp -> {
			Rectangle a = pp.area;
			assertTrue(pp.darkest(a.x + a.width / 2, a.y + a.height / 2, 2) < 250, "line misses the middle point (2, 2)");
			assertTrue(pp.darkest(a.x + a.width / 4, a.y + 3 * a.height / 4, 2) < 250, "line misses (1.5, 1.5)");
			assertTrue(pp.darkest(a.x + a.width / 4, a.y + a.height / 4, 2) > 600, "line drawn off its place");
		});

		// General 2D, latitude (x) against level (y), time 0 and lon 0: temp = 200 + 4 * lev + 0.8 * row.
		check2D("GENERAL_2D", (row, other) -> 200 + 4 * other + 0.8 * row, 3, null);
		// X-time, latitude (x) against time (y), level 0 and lon 0: temp = 200 + 12 * time + 0.8 * row.
		check2D("X_TIME", (row, other) -> 200 + 12 * other + 0.8 * row, 4, "2000-02-15");
		// Time-Y: time (x) against latitude (y).
		check2D("TIME_Y", (row, other) -> 200 + 12 * other + 0.8 * row, 4, "2000-02-15");
	}

	private interface CellValue {
		double at(int latRow, int other);
	}

	/**
	 * Checks a 2D plot of temp over latitude and another dimension (level or time): each cell's
	 * centre has the colour of its value; for a time axis the description of a point gives its
	 * date.
	 */
	private static void check2D(String kind, CellValue value, int otherCount, String date) {
		checkPlot("grid_lonlat.nc", "temp", kind, pp -> {
			PanPlotMeta pmeta = pp.pmeta;
			PanDataGeneral2D d = (PanDataGeneral2D) pmeta.getData();
			Rectangle a = pp.area;
			boolean latOnX = !kind.equals("TIME_Y");
			double[] latEdges = latOnX ? d.getXEdges() : d.getYEdges();
			double[] otherEdges = latOnX ? d.getYEdges() : d.getXEdges();
			assertEquals(6, latEdges.length, kind + " latitude cells");
			assertEquals(otherCount + 1, otherEdges.length, kind + " other cells");
			for (int row = 0; row < 5; row++) {
				for (int k = 0; k < otherCount; k++) {
					double lat = 0.5 * (latEdges[row] + latEdges[row + 1]);
					double o = 0.5 * (otherEdges[k] + otherEdges[k + 1]);
					double xv = latOnX ? lat : o;
					double yv = latOnX ? o : lat;
					double fx = (xv - d.getGridLeft()) / (d.getGridRight() - d.getGridLeft());
					double fy = (yv - d.getGridBottom()) / (d.getGridTop() - d.getGridBottom());
					int px = a.x + (int) (fx * a.width);
					int py = a.y + a.height - (int) (fy * a.height);
					double v = value.at(row, k);
					assertColorNear(colorOfValue(pmeta.getScaleMeta(), v), pp.commonest(px, py, 2),
						kind + " cell lat " + row + ", " + k);
					if (date != null && k == 1 && row == 2) {
						String text = ViewerGui.onEdt(() -> pp.plot.describePoint(px, py));
						assertNotNull(text, kind + " describes no point");
						assertTrue(text.contains(date), kind + " point lacks its date: " + text);
					}
				}
			}
			// The axes carry tick labels left of and under the cells.
			assertTrue(pp.darkCount(new Rectangle(a.x - 45, a.y, 38, a.height)) > 40, kind + ": no labels left of the axes");
			assertTrue(pp.darkCount(new Rectangle(a.x, a.y + a.height + 6, a.width, 16)) > 40, kind + ": no labels under the axes");
		});
	}

	/**
	 * Maps a file's variable (first slice) and checks the commonest colour within r pixels of
	 * points {lon, lat, value}.
	 */
	private static void checkLonLatColors(String file, String var, int r, double[][] points, DoubleUnaryOperator tolerance) {
		checkPlot(file, var, "LON_LAT", pp -> {
			PanPlotMeta pmeta = pp.pmeta;
			for (double[] pt : points) {
				Point p = pp.pixelFor(pt[0], pt[1]);
				int actual = pp.commonest(p.x, p.y, r);
				double tol = tolerance.applyAsDouble(pt[2]);
				boolean ok = false;
				for (double dv = -tol; dv <= tol + 1e-9 && !ok; dv += Math.max(0.05, tol / 20)) {
					ok = near(actual, colorOfValue(pmeta.getScaleMeta(), pt[2] + dv));
				}
				assertTrue(ok, String.format("%s %s at %.1f,%.1f: #%06X, expected #%06X for %.1f", file, var, pt[0], pt[1],
					actual & 0xFFFFFF, colorOfValue(pmeta.getScaleMeta(), pt[2]) & 0xFFFFFF, pt[2]));
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// The way to a plot window

	/** Select the file's variable, Plot ▸ Create Plot, choose the kind, Create. */
	private static PanPlotFrame createPlot(String file, String varName, String kind) {
		return ViewerGui.createPlot(ViewerGui.variable(DATASETS.get(file), varName), kind);
	}

	/** Creates the plot, paints its window, runs the checks on the painting and closes the window. */
	private static void checkPlot(String file, String varName, String kind, Consumer<Painted> checks) {
		PanPlotFrame pf = createPlot(file, varName, kind);
		try {
			checks.accept(new Painted(pf));
		} finally {
			ViewerGui.close(pf);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Pixels

	private static Rectangle layoutRect(PanPlotMeta pmeta, String key) {
		return ViewerGui.onEdt(() -> new Rectangle((Rectangle) pmeta.getLayout().getParam(key)));
	}

	private static int colorOfValue(PanScaleMeta smeta, double v) {
		return ViewerGui.onEdt(() -> {
			smeta.prepareColorTable(false);
			return smeta.rgbaForValue(v);
		});
	}

	/**
	 * A plot window's plot painted: its settings, the image of the window's plot holder, the
	 * plot's place in it and its data area. Points are given in plot coordinates.
	 */
	private static final class Painted {
		final PanPlot plot;
		final PanPlotMeta pmeta;
		final BufferedImage img;
		final Point loc;
		final Rectangle area;

		Painted(PanPlotFrame pf) {
			plot = pf.getPlot();
			pmeta = pf.getMeta();
			img = ViewerGui.paint(pf.getPlotHolder());
			loc = ViewerGui.onEdt(() -> plot.getLocation());
			area = layoutRect(pmeta, "bounds.plot");
		}

		int rgb(int x, int y) {
			return img.getRGB(x + loc.x, y + loc.y);
		}

		/** The pixel of the data area nearest to a longitude and latitude. */
		Point pixelFor(double lon, double lat) {
			return ViewerGui.pixelFor((PanLonLatPlot) plot, area, lon, lat);
		}

		/** The commonest colour within r pixels of a point. */
		int commonest(int x, int y, int r) {
			Map<Integer, Integer> counts = new HashMap<>();
			for (int dy = -r; dy <= r; dy++) {
				for (int dx = -r; dx <= r; dx++) {
					counts.merge(rgb(x + dx, y + dy), 1, Integer::sum);
				}
			}
			return counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
		}

		/** The lowest sum of red, green and blue within r pixels of a point. */
		int darkest(int x, int y, int r) {
			int min = Integer.MAX_VALUE;
			for (int dy = -r; dy <= r; dy++) {
				for (int dx = -r; dx <= r; dx++) {
					min = Math.min(min, lum(rgb(x + dx, y + dy)));
				}
			}
			return min;
		}

		/** Number of dark (text) pixels within a rectangle. */
		int darkCount(Rectangle r) {
			int n = 0;
			for (int y = r.y; y < r.y + r.height; y++) {
				for (int x = r.x; x < r.x + r.width; x++) {
					int px = x + loc.x;
					int py = y + loc.y;
					if (px >= 0 && py >= 0 && px < img.getWidth() && py < img.getHeight() && lum(img.getRGB(px, py)) < 300) n++;
				}
			}
			return n;
		}
	}

	private static int lum(int rgb) {
		return ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF);
	}

	private static boolean near(double v, double step, double tol) {
		double m = ((v % step) + step) % step;
		return m < tol || m > step - tol;
	}

	private static boolean near(int expected, int actual) {
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) > 6) return false;
		}
		return true;
	}

	private static void assertColorNear(int expected, int actual, String what) {
		assertTrue(near(expected, actual), what + String.format(": expected #%06X, was #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF));
	}
}
