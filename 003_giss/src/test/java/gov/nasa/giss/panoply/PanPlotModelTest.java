/*
 * Tests the data and scale model behind plots without opening a window. Each test writes the
 * sample lon-lat grid into the temporary directory, opens it with NcDataset and builds a
 * PanPlotMeta for one variable. It then checks cell values, slicing and its events, extrema,
 * two-array combinations, zonal averages, the plot kinds each variable allows and colour mapping.
 * The helper temp recomputes the expected grid values so the assertions compare against arithmetic
 * rather than the file. The last test checks that a projection keeps a stored parameter across a
 * switch.
 */
package gov.nasa.giss.panoply;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcDataNode;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.data.nc.NcTestFiles;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.map.proj.ProjDoubleParameter;
import gov.nasa.giss.panoply.data.PanDataGeneral2D;
import gov.nasa.giss.panoply.data.PanDataLonLat;
import gov.nasa.giss.panoply.data.PanGridArray;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.plot.PanProjectionMeta;
import gov.nasa.giss.panoply.plot.PanScaleMeta;
import gov.nasa.giss.panoply.plot.PanScaleTick;
import gov.nasa.giss.panoply.util.PanCombinationType;
import gov.nasa.giss.panoply.util.PanPlotType;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ucar.unidata.geoloc.LatLonPoint;
import ucar.unidata.geoloc.projection.LambertConformal;

/**
 * The rules the plots' drawing rests on, without a window: slices and the data event, extrema and
 * the combination of two arrays, zonal row averages, the plot kinds a variable allows, and the
 * value-to-colour mapping of each scale method.
 */
class PanPlotModelTest {

	/**
	 * JUnit gives each test a fresh directory, and NcTestFiles writes the grid file into it.
	 */
	@TempDir
	Path dir;

	/**
	 * Searches the dataset's direct children only. An unknown name fails the test with its name
	 * instead of causing a ClassCastException or a null later.
	 */
	private static NcVariable variable(NcDataset ncd, String name) {
		for (int i = 0; i < ncd.getChildCount(); ++i) {
			NcDataNode node = (NcDataNode)ncd.getChildAt(i);
			if (node instanceof NcVariable && node.getName().equals(name)) return (NcVariable)node;
		}
		throw new AssertionError("no variable " + name);
	}

	/**
	 * Searches only the array's free dimensions. The id it returns indexes that array's dimensions
	 * for setSlice and getSlice.
	 */
	private static int dimId(NcArray nca, String name) {
		for (NcDimension d : nca.getFreeDimensions()) {
			if (d.getName().equals(name)) return nca.getDimensionId(d);
		}
		throw new AssertionError("no free dimension " + name);
	}

	/** temp(time,lev,lat,lon) of the test grid: 200 + 0.1 i, missing where i % 40 == 7. */
	private static double temp(int t, int l, int y, int x) {
		// Row-major flat index over 3 levels, 5 latitudes and 8 longitudes; for example, t=2, l=0,
		// y=2, x=3 gives ((6+0)*5+2)*8+3 = 259, so the value is 225.9.
		int i = ((t * 3 + l) * 5 + y) * 8 + x;
		// Rounding through float keeps the expected value at single precision. In slice t=0, l=0,
		// only i=7 (y=0, x=7) is missing.
		return (i % 40 == 7) ? Double.NaN : (float)(200 + i * 0.1);
	}

	@Test
	void sliceStepFiresEventAndUpdatesValuesExtremaAndSubtitle() throws Exception {
		NcDataset ncd = new NcDataset(NcTestFiles.gridLonLat(dir).toString());
		PanPlotMeta pmeta = new PanPlotMeta(PanPlotType.LON_LAT, variable(ncd, "temp"));
		PanDataLonLat data = (PanDataLonLat)pmeta.getData();
		// Columns run along longitude (8) and rows along latitude (5); valueAt takes the column
		// first.
		assertEquals(8, data.getColumnCount());
		assertEquals(5, data.getRowCount());
		// Column 3, row 2 is i = 19, which is 201.9.
		assertEquals(temp(0, 0, 2, 3), data.valueAt(3, 2), 1e-6);
		assertTrue(Double.isNaN(data.valueAt(7, 0)), "missing value");
		// Longitudes wrap: 157.5°W is the column centred on 202.5°E.
		assertEquals(data.valueAt(4, 3), data.valueAtLonLat(-157.5, 36), 1e-9);

		// Collects data events so the test can count how many one slice change fires.
		List<Object> events = new ArrayList<>();
		List<String> props = new ArrayList<>();
		data.addDataListener(events::add);
		pmeta.addPlotPropertyListener(e -> props.add(e.getMessage()));
		String subtitle0 = pmeta.getString("subtitle.text");
		int timeId = dimId(data.getArray(0), "time");

		// Moves array 0 to time index 2; exactly one data event must follow.
		data.setSlice(0, timeId, 2);
		assertEquals(1, events.size());
		assertEquals(2, data.getSlice(0, timeId));
		assertEquals(temp(2, 0, 2, 3), data.valueAt(3, 2), 1e-6);
		assertTrue(props.contains("subtitle.text"));
		assertNotEquals(subtitle0, pmeta.getString("subtitle.text"));
		assertTrue(pmeta.getString("subtitle.text").contains("2000-03-15"), pmeta.getString("subtitle.text"));
		// Extrema of the valid values of the new slice: i = 240..279 without the missing 247.
		assertEquals(temp(2, 0, 0, 0), data.getMinValue(), 1e-6);
		// The slice's largest index is ((2*3)*5+4)*8+7 = 279, which is 227.9; its smallest is 240,
		// which is 224.0.
		assertEquals(temp(2, 0, 4, 7), data.getMaxValue(), 1e-6);
	}

	@Test
	void combinationOfTwoArrays() throws Exception {
		NcDataset ncd = new NcDataset(NcTestFiles.gridLonLat(dir).toString());
		NcVariable var = variable(ncd, "temp");
		PanPlotMeta pmeta = new PanPlotMeta(PanPlotType.LON_LAT, var);
		PanDataLonLat data = (PanDataLonLat)pmeta.getData();
		// With only one array there is no second array to show, so A2_ONLY is refused.
		assertThrows(IllegalArgumentException.class, () -> data.setCombinationType(PanCombinationType.A2_ONLY));

		int timeId = dimId(data.getArray(0), "time");
		data.setSlice(0, timeId, 2);
		// The second array is a fresh one at time 0 while array 0 stays at time 2, and adding it
		// switches the combination to a difference by default.
		data.setArray(1, PanPlotType.LON_LAT.createArray(var));
		assertEquals(PanCombinationType.DIFFERENCE, data.getCombinationType());
		assertEquals(temp(2, 0, 2, 3) - temp(0, 0, 2, 3), data.valueAt(3, 2), 1e-4);
		// Cell (7,0) is missing in both operands: 247 % 40 and 7 % 40 both equal 7.
		assertTrue(Double.isNaN(data.valueAt(7, 0)));
		// Every cell's index differs by 240 between times 2 and 0, so the difference is 24
		// everywhere and the minimum equals the maximum.
		assertEquals(24.0, data.getMinValue(), 1e-3);
		assertEquals(24.0, data.getMaxValue(), 1e-3);

		data.setCombinationType(PanCombinationType.A2_ONLY);
		assertEquals(temp(0, 0, 2, 3), data.valueAt(3, 2), 1e-6);
		data.setCombinationType(PanCombinationType.REVERSE_DIFFERENCE);
		assertEquals(-24.0, data.valueAt(3, 2), 1e-3);
		data.setCombinationType(PanCombinationType.SUM);
		assertEquals(temp(2, 0, 2, 3) + temp(0, 0, 2, 3), data.valueAt(3, 2), 1e-4);
		// Changes only the second operand, so the sum now uses times 2 and 1.
		data.setSlice(1, timeId, 1);
		assertEquals(temp(2, 0, 2, 3) + temp(1, 0, 2, 3), data.valueAt(3, 2), 1e-4);
	}

	@Test
	void zonalRowAverages() throws Exception {
		NcDataset ncd = new NcDataset(NcTestFiles.gridLonLat(dir).toString());
		PanPlotMeta pmeta = new PanPlotMeta(PanPlotType.LON_LAT_ZONAL, variable(ncd, "temp"));
		PanDataLonLat data = (PanDataLonLat)pmeta.getData();
		for (int row = 0; row < 5; ++row) {
			double sum = 0;
			int n = 0;
			for (int col = 0; col < 8; ++col) {
				double v = temp(0, 0, row, col);
				// Skipping missing cells mirrors how a row average leaves out invalid values.
				if (Double.isNaN(v)) continue;
				sum += v;
				++n;
			}
			assertEquals(sum / n, data.getRowAverage(row), 1e-4, "row " + row);
		}
		// A zonal plot scales to the row averages, not to the cells; row 0 lacks its missing
		// cell, so its average is that of seven values.
		PanScaleMeta smeta = pmeta.getScaleMeta();
		// Row 0 averages 200.0 to 200.6 without the missing 200.7, which gives 200.3, the lowest
		// row average.
		assertEquals(200.3, smeta.getDataMinimum(), 1e-4);
		// Row 4 holds i = 32..39 with none missing, so its mean is 203.55.
		assertEquals(203.55, smeta.getScaleMaximum(), 1e-4);
	}

	@Test
	void plotKindsAVariableAllows() throws Exception {
		NcDataset ncd = new NcDataset(NcTestFiles.gridLonLat(dir).toString());
		// temp has time, level, lat and lon, so it allows maps, the 2D kinds and a line.
		assertArrayEquals(new PanPlotType[] {PanPlotType.LON_LAT, PanPlotType.LON_LAT_ZONAL,
			PanPlotType.GENERAL_2D, PanPlotType.X_TIME, PanPlotType.TIME_Y, PanPlotType.LINE},
			PanPlotType.getAllowedTypes(variable(ncd, "temp")));
		assertArrayEquals(new PanPlotType[] {PanPlotType.LINE},
			PanPlotType.getAllowedTypes(variable(ncd, "region_area")));
		// A map needs a lon-lat grid, so creating one for region_area must throw.
		assertThrows(Exception.class, () -> PanPlotType.LON_LAT.createArray(variable(ncd, "region_area")));

		// X-time puts latitude along x, north at the left.
		PanDataGeneral2D xt = (PanDataGeneral2D)new PanPlotMeta(PanPlotType.X_TIME,
			variable(ncd, "temp")).getData();
		assertEquals(90.0, xt.getGridLeft());
		assertEquals(-90.0, xt.getGridRight());

		// A CF Lambert grid is a map only, its cells found through the projection.
		NcDataset lcc = new NcDataset(NcTestFiles.projLambert(dir).toString());
		NcVariable tas = variable(lcc, "tas");
		assertArrayEquals(new PanPlotType[] {PanPlotType.LON_LAT, PanPlotType.LON_LAT_ZONAL},
			PanPlotType.getAllowedTypes(tas));
		PanGridArray pga = (PanGridArray)PanPlotType.LON_LAT.createArray(tas);
		// x = 50 km, y = 0 km is the centre of cell (3, 2).
		LatLonPoint ll = new LambertConformal(25, 265, 25, 25).projToLatLon(50, 0);
		assertArrayEquals(new int[] {3, 2}, pga.getEnclosingCell(ll.getLongitude(), ll.getLatitude()));
	}

	@Test
	void scaleMethodsMapValuesToColours() throws Exception {
		NcDataset ncd = new NcDataset(NcTestFiles.gridLonLat(dir).toString());
		PanPlotMeta pmeta = new PanPlotMeta(PanPlotType.LON_LAT, variable(ncd, "temp"));
		PanScaleMeta smeta = pmeta.getScaleMeta();
		AbstractColorTable ct = (AbstractColorTable)pmeta.get("scale.colorbar");
		assertNotNull(ct, "default colour table");
		int n = ct.getColorCount();
		// Turning autofit off keeps the scale limits set below from being replaced by the data's
		// extrema.
		pmeta.setBoolean("scale.autofit", false);
		pmeta.setColor("scale.invalids", new Color(0x123456));

		pmeta.setDouble("scale.min", 0);
		pmeta.setDouble("scale.max", 10);
		pmeta.setString("scale.method", "SCALAR");
		smeta.prepareColorTable(false);
		// The value sits at fraction 0.25 of 0..10, so the index is that fraction of n, truncated;
		// for example, n = 20 gives index 5.
		assertEquals(ct.getRgbAt((int)(2.5 * n / 10), false), smeta.rgbaForValue(2.5));
		// Cells are drawn with the colour's alpha: valid values must come out opaque.
		assertEquals(0xff, smeta.rgbaForValue(2.5) >>> 24, "alpha of a valid value");
		assertEquals(0xff, smeta.rgbaForValue(11) >>> 24, "alpha of an outlier");
		// The upper limit maps to the last entry, n-1, not to n.
		assertEquals(ct.getRgbAt(n - 1, false), smeta.rgbaForValue(10));
		assertEquals(ct.getMinOutlierRgb(false), smeta.rgbaForValue(-1));
		assertEquals(ct.getMaxOutlierRgb(false), smeta.rgbaForValue(11));
		// Invalid values take the invalids colour at full alpha.
		assertEquals(0xff123456, smeta.rgbaForValue(Double.NaN));
		pmeta.setBoolean("scale.reverse", true);
		// Passing true makes invalid values fully transparent (alpha 0), and scale.reverse maps
		// low values to index 0 of the reversed table.
		smeta.prepareColorTable(true);
		assertEquals(ct.getRgbAt(0, true), smeta.rgbaForValue(0.1));
		assertEquals(0x00123456, smeta.rgbaForValue(Double.NaN), "knocked-out invalids");
		// Restores normal direction before the log tests, whose expectations assume it.
		pmeta.setBoolean("scale.reverse", false);

		pmeta.setDouble("scale.min", 1);
		pmeta.setDouble("scale.max", 1000);
		// On 1..1000 the log range is 0..3, and log10(100.001) lies just above 2. That fraction of
		// slightly over 2/3 yields index 2n/3, and the extra .001 keeps rounding off the boundary.
		// Each decade is a major tick.
		for (String method : new String[] {"LOG10", "LOG10_ABS"}) {
			pmeta.setString("scale.method", method);
			smeta.prepareColorTable(false);
			assertEquals(ct.getRgbAt(2 * n / 3, false), smeta.rgbaForValue(100.001), method);
			List<Double> majors = new ArrayList<>();
			for (PanScaleTick t : smeta.getTicks()) {
				if (t.getType() == PanScaleTick.TickType.MAJOR) majors.add(t.getValue());
			}
			assertEquals(List.of(1.0, 10.0, 100.0, 1000.0), majors, method);
		}
		// Log10 of the absolute value: -10 takes the colour of 10; plain log10 refuses it.
		assertEquals(ct.getRgbAt(n / 3, false), smeta.rgbaForValue(-10.0001));
		// Plain LOG10 has no logarithm for -10, so that value falls to the invalids colour.
		pmeta.setString("scale.method", "LOG10");
		smeta.prepareColorTable(false);
		assertEquals(0xff123456, smeta.rgbaForValue(-10));

		// With limits 1 and e³, ln(e*1.0001) is just over 1, a third of the range, which gives
		// index n/3.
		pmeta.setString("scale.method", "LOG_E");
		pmeta.setDouble("scale.max", Math.exp(3));
		smeta.prepareColorTable(false);
		assertEquals(ct.getRgbAt(n / 3, false), smeta.rgbaForValue(Math.E * 1.0001));
		// Zero has no logarithm, so it is treated as invalid.
		assertEquals(0xff123456, smeta.rgbaForValue(0));
	}

	@Test
	void projectionSwitchRestoresEveryStoredParameter() {
		PanProjectionMeta pm = new PanProjectionMeta();
		pm.setProjection("Equirectangular Regional");
		pm.setSize(400, 200);
		// The call returns true when the regional projection accepts parameter 1.
		assertTrue(pm.setExtraParameter(1, 60.0));
		pm.setProjection("Equirectangular");
		// Switching back must restore the stored 60 rather than a default.
		pm.setProjection("Equirectangular Regional");
		assertEquals(60.0, ((ProjDoubleParameter)pm.getProjection().getParameter(1)).getValue(), 1e-9);
	}
}
