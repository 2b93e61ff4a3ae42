/*
 * Builds fixture files with NcTestFiles, wraps one variable in the array class for its kind of
 * grid or trajectory and checks cell lookup, values, cell descriptions, bounds, extrema and
 * regridding against numbers that follow from the fixture formulas. open stores the dataset in a
 * field that the after-each hook closes, so every test must call open once before using it.
 */
package gov.nasa.giss.data.nc.array;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.data.nc.NcDataNode;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcTestFiles;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.data.nc.gridder.NcGridderFeatureTypeTrajectory;
import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.text.PrintfFormat;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Read each special kind of grid as a lon-lat array: the cell and value
 * at a lon/lat, its description, bounds, extrema and regridding.
 */
class NcArrayLonLatTest {

	/**
	 * Formats the values and coordinates that describeCell writes into the expected description
	 * strings.
	 */
	private static final PrintfFormat FMT = new PrintfFormat("%.4G");

	@TempDir
	Path dir;

	private NcDataset ncd_;

	@AfterEach
	void close() throws Exception {
		ncd_.getNjDataset().close();
	}

	/**
	 * Searches the children by name only and casts the match, so a name that is missing fails the
	 * test with that name.
	 */
	private NcVariable open(Path file, String name) throws Exception {
		ncd_ = new NcDataset(file.toString());
		for (int i = 0; i < ncd_.getChildCount(); ++i) {
			NcDataNode node = (NcDataNode)ncd_.getChildAt(i);
			if (node.getName().equals(name)) {
				return (NcVariable)node;
			}
		}
		throw new AssertionError(name);
	}

	private static String describe(gov.nasa.giss.data.nc.NcArray nca, int[] cell) {
		StringBuilder sb = new StringBuilder();
		nca.describeCell(sb, FMT, cell);
		return sb.toString();
	}

	private static List<String> names(List<NcDimension> dims) {
		return dims.stream().map(NcDimension::getName).toList();
	}

	@Test
	void reducedCF() throws Exception {
		NcArrayLonLatReducedCF nca = new NcArrayLonLatReducedCF(open(NcTestFiles.reducedCF(dir), "t2m"));
		assertEquals(24, nca.getLength());
		assertEquals(4, nca.getYAxis().getLength());
		// Row 1 is the 20°S row of 8 points; rows hold 4, 8, 8 and 4 points, 24 in all.
		assertEquals(8, nca.getXAxis(1).getLength());
		assertEquals(List.of("time"), names(nca.getFreeDimensions()));

		// 100E, 55S lies in the 60S row, in the cell around 90E (45E to 135E).
		assertArrayEquals(new int[] {1}, nca.getEnclosingCell(100, -55));
		// -30 is 330°E, which lies in the 60°S row's cell centred on 0° (315° to 45°), index 0.
		assertArrayEquals(new int[] {0}, nca.getEnclosingCell(-30, -55));
		assertEquals(1.0, nca.valueAt(1));
		// 85°S lies south of every row, so no cell is returned.
		assertNull(nca.getEnclosingCell(0, -85));

		nca.setSliceIndex(0, 1);
		assertEquals(101.0, nca.valueAt(1));
		// At time 1, row 1 starts at point 4, so (1, 1) is point 5 and holds 100 + 5 = 105.
		assertEquals(105.0, nca.valueAt(1, 1));
		assertEquals(100.0, nca.getMinimum());
		assertEquals(123.0, nca.getMaximum());

		double[][] grid = nca.getGridder().regrid(nca, 36, 18);
		// Grid cell 95E-105E, 60S-50S; and the pole cell lies in no row.
		assertEquals(101.0, grid[3][27]);
		assertTrue(Double.isNaN(grid[0][0]));
	}

	@Test
	void reducedISCCP() throws Exception {
		// 40°S falls in the 45°S row of 3 cells centred at 60°, 180° and 300°, so 170°E is in the
		// middle cell, index 1, whose description numbers it from 1.
		NcArrayLonLatReducedISCCP nca = new NcArrayLonLatReducedISCCP(open(NcTestFiles.isccp(dir), "cldamt"));
		int[] cell = nca.getEnclosingCell(170, -40);
		assertArrayEquals(new int[] {1}, cell);
		assertEquals("Cell [2] at [180\u00b0 45\u00b0S], value = 1", describe(nca, cell));
		// Points 9 to 11 form the third row, 3 + 6 points on.
		assertEquals(45.0, nca.getReducedLatitudeAt(9));
		assertEquals("Pt apparently outside data bounds", describe(nca, new int[] {-1}));
	}

	@Test
	void reducedRowsNorthToSouth() throws Exception {
		NcArrayLonLatReducedISCCP nca = new NcArrayLonLatReducedISCCP(open(NcTestFiles.isccp(dir, true), "cldamt"));
		// With rows reversed, the 45°S row starts at index 9, so the same point is now index 10;
		// 10°E, 40°N is the first cell of the first row.
		assertArrayEquals(new int[] {10}, nca.getEnclosingCell(170, -40));
		assertArrayEquals(new int[] {0}, nca.getEnclosingCell(10, 40));
	}

	@Test
	void reduced2D() throws Exception {
		NcArrayLonLatReduced2D nca = new NcArrayLonLatReduced2D(open(NcTestFiles.reduced2D(dir), "lai"));
		assertEquals(List.of("time"), names(nca.getFreeDimensions()));
		// Cell (nj=1, ni=2) at 5W, 42N is stored 5th; (nj=0, ni=3) is not stored.
		assertArrayEquals(new int[] {1, 2}, nca.getEnclosingCell(-5.2, 42.3));
		// Cell (1, 2) is flat index 7, stored at position 4 of land, so at time 0 it holds 4.
		assertEquals(4.0, nca.valueAt(1, 2));
		assertTrue(Double.isNaN(nca.valueAt(0, 3)));
		assertEquals(new PointLL(-5, 42).toString(), nca.lonLatAt(1, 2).toString());
		// (1, 3) is the next column in the same row; (3, 2) is two rows away.
		assertTrue(nca.doCellsAbut(1, 2, 1, 3));
		assertFalse(nca.doCellsAbut(1, 2, 3, 2));

		// Far outside the grid no cell holds the point.
		assertNull(nca.getEnclosingCell(100, -30));
		assertNull(nca.getEnclosingCell(-5, 60));

		nca.setSliceIndex(0, 1);
		assertEquals(10.0, nca.getMinimum());
		assertEquals(17.0, nca.getMaximum());
		double[][] grid = nca.getGridder().regrid(nca, 360, 180);
		// Grid cell 5W-4W, 42N-43N: the value of (nj=1, ni=2).
		assertEquals(14.0, grid[132][175]);
		assertTrue(Double.isNaN(grid[90][0]));
	}

	@Test
	void auxiliary2DAcrossDateline() throws Exception {
		NcArrayLonLatAuxiliary2D nca = new NcArrayLonLatAuxiliary2D(open(NcTestFiles.aux2d(dir), "sst"));
		assertEquals(6, nca.getColumnCount());
		assertEquals(5, nca.getRowCount());
		assertEquals(List.of("time"), names(nca.getFreeDimensions()));

		int[] cell = nca.getEnclosingCell(-178.8, 20.3);
		// Columns are centred 175°E + 2° per column, so column 3 is 179°W with corners from 180°
		// to 178°W, and row 1 covers 19°N to 21°N; sst at time 0 is 10 * 1 + 3 = 13.
		assertArrayEquals(new int[] {3, 1}, cell);
		assertEquals(13.0, nca.valueAt(3, 1));
		assertEquals("Cell [4,2] at [179\u00b0W 20\u00b0N], value = 13 degC", describe(nca, cell));
		assertArrayEquals(new int[] {0, 0}, nca.getEnclosingCell(174.5, 17.5));
		assertNull(nca.getEnclosingCell(0, 0));
		// The eastmost column ends at 174°W, so 160°W is outside.
		assertNull(nca.getEnclosingCell(-160, 20));

		assertTrue(nca.doCellsAbut(3, 1, 4, 1));
		assertTrue(nca.doCellsAbut(3, 1, 3, 2));
		assertFalse(nca.doCellsAbut(3, 1, 5, 1));
		assertTrue(nca.doCellsShareCorner(2, 1, 3, 2));

		LonLatBounds b = nca.getLonLatBounds();
		// The bounds follow the cell centres, from 175° to 185° unwrapped across the dateline and
		// from 18°N to 26°N, not the corner bounds.
		assertEquals("[175.0, 26.0, 185.0, 18.0]", b.toString());
		assertEquals(0.0, nca.getMinimum());
		// The maximum at time 0 is 44 because the cell at y = 4, x = 5, which would hold 45, is
		// the fill value.
		assertEquals(44.0, nca.getMaximum());

		double[][] grid = nca.getGridder().regrid(nca, 360, 180);
		// Grid cell 179W-178W, 20N-21N.
		assertEquals(13.0, grid[110][1]);
		assertTrue(Double.isNaN(grid[110][10]));
	}

	@Test
	void unsignedBytesAndTheirFillValue() throws Exception {
		NcArrayLonLatAuxiliary2D nca = new NcArrayLonLatAuxiliary2D(open(NcTestFiles.aux2d(dir), "flag"));
		// Byte 201 is stored as a negative signed byte and is read back as 201 because of
		// _Unsigned; cell (0, 0) holds -1, the fill value 255.
		assertEquals(201.0, nca.valueAt(1, 0));
		assertTrue(nca.isMissingOrInvalid(nca.valueAt(0, 0)));
		// The largest stored flag is 200 + 29 at the last cell.
		assertEquals(229.0, nca.getMaximum());
	}

	@Test
	void auxiliary3DFollowsTheSlice() throws Exception {
		NcVariable ncv = open(NcTestFiles.aux3d(dir), "rad");
		NcArrayLonLatAuxiliary3D nca = new NcArrayLonLatAuxiliary3D(ncv);
		nca.setSliceIndex(0, 1);
		// At time 1 the swath lon is -100 + 5 * x + 20, so x = 0 is at 80°W; 60°W, 36°N is then x
		// = 4, y = 3, with rad 100 + 30 + 4 = 134.
		assertEquals(-80.0, nca.longitudeAt(0, 0));
		assertArrayEquals(new int[] {4, 3}, nca.getEnclosingCell(-60, 36));
		assertEquals(134.0, nca.valueAt(4, 3));

		// The same data with time between y and x.
		NcVariable ncv2 = null;
		for (int i = 0; i < ncd_.getChildCount(); ++i) {
			if (((NcDataNode)ncd_.getChildAt(i)).getName().equals("rad_yx_t")) {
				ncv2 = (NcVariable)ncd_.getChildAt(i);
			}
		}
		NcArrayLonLatAuxiliary3D nca2 = new NcArrayLonLatAuxiliary3D(ncv2);
		// In rad_yx_t time is the second dimension, so the slice index set is 1 rather than 0.
		nca2.setSliceIndex(1, 1);
		assertEquals(-80.0, nca2.longitudeAt(0, 0));
		assertEquals(32.0, nca2.latitudeAt(0, 1));
		assertEquals(-60.0, nca2.longitudeAt(4, 3));
		assertArrayEquals(new int[] {4, 3}, nca2.getEnclosingCell(-60, 36));
		assertEquals(134.0, nca2.valueAt(4, 3));
		assertEquals("Cell [5,4] at [60\u00b0W 36\u00b0N] , value = 134 W m-2", describe(nca2, new int[] {4, 3}));
	}

	@Test
	void camseCubedSphere() throws Exception {
		NcArrayLonLatCubedSphereCAMSE nca = new NcArrayLonLatCubedSphereCAMSE(open(NcTestFiles.camse(dir), "PS"));
		// 30 × 30 elements with 4 GLL points per edge give 90 × 90 sub-cells on each face: 6 ×
		// 8100 = 48600 sub-cells and, once shared points are merged, 48600 + 2 nodes.
		assertEquals(48602, nca.getNumCorners());
		assertEquals(48600, nca.getNumElements());

		int[] cell = nca.getEnclosingCell(100, 30);
		PointLL centre = nca.getElementLonLatAt(cell[0]);
		assertEquals(100, centre.getLon(), 1.0);
		assertEquals(30, centre.getLat(), 1.0);
		// The description gives the element, its centre and the value at its first corner (1000 + lat).
		String s = describe(nca, cell);
		assertTrue(s.matches("Grid pt \\[\\d+\\] at \\[(\\d+(\\.\\d+)?)\u00b0E (\\d+(\\.\\d+)?)\u00b0N\\], value = \\d+(\\.\\d+)? hPa"), s);
		double lat = Double.parseDouble(s.replaceAll(".*E (\\S+)\u00b0N.*", "$1"));
		double value = Double.parseDouble(s.replaceAll(".*value = (\\S+) hPa", "$1"));
		assertEquals(30, lat, 1.5);
		assertEquals(1000 + lat, value, 1.0);

		double[][] grid = nca.getGridder().regrid(nca, 12, 6);
		for (int j = 0; j < 6; ++j) {
			// Columns of 30° rows are centred at -75° + 30° * j, and PS is 1000 + lat, so each row
			// holds about 925 + 30 * j.
			assertEquals(1000 - 75 + 30 * j, grid[j][5], 3.0);
		}
		assertEquals(LonLatBounds.ENTIRE_GLOBE, nca.getLonLatBounds());
	}

	@Test
	void gmaoCubedSphere() throws Exception {
		NcArrayLonLatCubedSphereGMAO nca = new NcArrayLonLatCubedSphereGMAO(open(NcTestFiles.gmao(dir), "T"));
		assertEquals(List.of("time"), names(nca.getFreeDimensions()));
		double lon = nca.longitudeAt(4, 1, 2);
		double lat = nca.latitudeAt(4, 1, 2);
		// A 1° shift stays well inside a cell, about 22.5° across, so the same face, row and
		// column come back.
		assertArrayEquals(new int[] {4, 1, 2}, nca.getEnclosingCell(lon + 1, lat - 1));
		assertEquals(1000 + lat, nca.valueAt(4, 1, 2), 1e-3);
		double[][] grid = nca.getGridder().regrid(nca, 8, 4);
		for (int j = 0; j < 4; ++j) {
			// The wide 25 tolerance allows for 45° rows being filled from the few cell centres of
			// a 4 × 4 face.
			assertEquals(1000 - 67.5 + 45 * j, grid[j][3], 25.0);
		}
	}

	@Test
	void singleTrajectory() throws Exception {
		NcArrayDiscreteTrajectory nca = new NcArrayDiscreteTrajectory(open(NcTestFiles.trajectorySingle(dir), "O3"));
		assertEquals(10, nca.getLength());
		assertEquals(13.0, nca.lonLatAt(3).getLon());
		assertEquals(26.0, nca.lonLatAt(3).getLat());
		// timeAt formats seconds since the start time, so point 1 at 3600 s is one hour on.
		assertEquals("2010-01-01 01:00:00", nca.timeAt(1));
		assertEquals(32.0, nca.valueAt(2));
		// Index 10 is past the last of the 10 points, so there is no position.
		assertNull(nca.lonLatAt(10));

		NcGridderFeatureTypeTrajectory gridder = (NcGridderFeatureTypeTrajectory)nca.getGridder();
		double[][] bounds = nca.getAxis().getBounds();
		// Using the first point's start bound and the last point's end bound includes every point.
		gridder.setBounds(bounds[0][0], bounds[9][1]);
		assertEquals(10, gridder.regridAsIs(nca).length);
		gridder.setBounds(2.5, 4.5);
		// Each row is the lon, lat and value of one kept point; these are points 2 and 3.
		assertArrayEquals(new double[][] {{12, 24, 32}, {13, 26, 33}}, gridder.regridAsIs(nca));
	}

	@Test
	void multipleTrajectories() throws Exception {
		NcArrayDiscreteTrajectory nca = new NcArrayDiscreteTrajectory(open(NcTestFiles.trajectoryMulti(dir), "T"));
		assertEquals(15, nca.getLength());
		assertEquals(List.of("trajectory"), names(nca.getFreeDimensions()));
		assertEquals(4.0, nca.lonLatAt(4).getLon());
		nca.setSliceIndex(0, 2);
		// With trajectory index 2, lon is 200 + 4 and lat 20 + 4; time is 60 minutes × 4, four
		// hours.
		assertEquals(204.0, nca.lonLatAt(4).getLon());
		assertEquals(24.0, nca.lonLatAt(4).getLat());
		assertEquals(204.0, nca.valueAt(4));
		assertEquals("2010-01-01 04:00:00", nca.timeAt(4));
	}

	@Test
	void arraysRejectVariablesOfAnotherKind() throws Exception {
		NcVariable ncv = open(NcTestFiles.reducedCF(dir), "t2m");
		// t2m is a reduced CF variable, so every other array constructor throws NcException.
		assertThrows(NcException.class, () -> new NcArrayLonLatReduced2D(ncv));
		assertThrows(NcException.class, () -> new NcArrayLonLatReducedISCCP(ncv));
		assertThrows(NcException.class, () -> new NcArrayLonLatAuxiliary2D(ncv));
		assertThrows(NcException.class, () -> new NcArrayLonLatAuxiliary3D(ncv));
		assertThrows(NcException.class, () -> new NcArrayLonLatCubedSphereCAMSE(ncv));
		assertThrows(NcException.class, () -> new NcArrayLonLatCubedSphereGMAO(ncv));
		assertThrows(NcException.class, () -> new NcArrayDiscreteTrajectory(ncv));
	}
}
