/*
 * Tests how NcDimension reports coordinate values, bounds, units and long names for a small
 * latitude-longitude grid opened before each test and closed after it, and how NcUnitUtils parses
 * unit strings with its alternative spellings on and off. Dimensions come either straight from the
 * dataset by name or through a variable, as the arrays get them.
 */
package gov.nasa.giss.data.nc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.data.nc.ui.NcDimensionListModel;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ucar.units.Unit;

/**
 * The coordinate values and bounds of dimensions as the slicer shows
 * them, and units with and without the alternative spellings.
 */
class NcDimensionTest {

	@TempDir
	Path dir;

	private NcDataset ncd_;

	@BeforeEach
	void open() throws Exception {
		// The dataset is opened from a file under this test's own temporary directory, so no test
		// sees another's file.
		ncd_ = new NcDataset(NcTestFiles.gridLonLat(dir).toString());
	}

	@AfterEach
	void close() throws Exception {
		// Closing the netCDF-Java dataset releases the file before JUnit deletes the temporary
		// directory.
		ncd_.getNjDataset().close();
	}

	private NcDimension dimension(String name) {
		// A null in place of the variable gives the dimension as the dataset alone defines it.
		return new NcDimension(ncd_, null, ncd_.getNjDimension(name));
	}

	@Test
	void timeDimensions() {
		// Through the variable, as the arrays get their free dimensions.
		NcDimension time = NcVarTypeDetectorTest.variable(ncd_, "temp").getDimension(0);
		assertEquals("Time", time.getLongName());
		assertEquals("", time.getUnitsString());
		assertEquals(4, time.getLength());
		assertEquals("2000-01-16 12:00:00", time.formattedValueAt(0));
		assertEquals(15.5, time.valueAt(0));
		assertTrue(time.hasBounds());
		// The second time cell runs from 2000-02-01 to 2000-03-01, its two bounds joined by an em
		// dash.
		assertEquals("2000-02-01 00:00:00 \u2014 2000-03-01 00:00:00", time.formattedBoundsAt(1));

		NcDimension jday = dimension("jday");
		assertEquals("Julian Day", jday.getUnitsString());
		assertEquals("2000-01-02 00:00:00", jday.formattedValueAt(1));
		NcDimension mjday = dimension("mjday");
		// The raw value stays the modified Julian day 51544, while the formatted value is its
		// date, 2000-01-01.
		assertEquals(51544, mjday.valueAt(0));
		assertEquals("2000-01-01 00:00:00", mjday.formattedValueAt(0));

		NcDimension date = NcVarTypeDetectorTest.variable(ncd_, "daily").getDimension(0);
		assertEquals("day", date.getUnitsString());
		assertEquals("2000-01-02 06:00:00", date.formattedValueAt(1));
		assertFalse(date.hasBounds());
	}

	@Test
	void spaceAndLabelDimensions() {
		NcDimension lon = dimension("lon");
		assertEquals("\u00b0E", lon.getUnitsString());
		assertEquals("Longitude", lon.getLongName());
		assertEquals("67.5", lon.formattedValueAt(1));
		// Bounds 360-405 and 405-450 are shown through the modulo.
		assertEquals("0 \u2014 45", lon.formattedBoundsAt(0));
		assertEquals("45 \u2014 90", lon.formattedBoundsAt(1));

		NcDimension lat = dimension("lat");
		assertEquals("\u00b0N", lat.getUnitsString());
		assertEquals("-72", lat.formattedValueAt(0));
		assertEquals("-54 \u2014 -18", lat.formattedBoundsAt(1));

		NcDimension lev = dimension("lev");
		assertEquals("hPa", lev.getUnitsString());
		assertEquals("1000", lev.formattedValueAt(0));
		// A dimension without bounds gives null here, not an empty string.
		assertNull(lev.formattedBoundsAt(0));

		NcDimension region = NcVarTypeDetectorTest.variable(ncd_, "region_area").getDimension(0);
		assertTrue(region.hasFormatting());
		assertEquals("tropics", region.formattedValueAt(1));
		NcDimensionListModel model = new NcDimensionListModel(region);
		// The list model holds one element per region label, three here, each shown as its label
		// text.
		assertEquals(3, model.getSize());
		assertEquals("south", model.getElementAt(2));

		// A dimension without a coordinate variable counts its positions.
		NcDimension nv = dimension("nv");
		assertFalse(nv.hasFormatting());
		// valueAt gives the one-based position out of the length, while formattedValueAt gives
		// only the position.
		assertEquals("2 of 2", nv.valueAt(1));
		assertEquals("2", nv.formattedValueAt(1));
		assertEquals("Nv", nv.getLongName());
	}

	@Test
	void alternativeUnits() throws Exception {
		Unit kelvin = NcUnitUtils.parse("K");
		Unit pascal = NcUnitUtils.parse("Pa");
		Unit percent = NcUnitUtils.parse("percent");
		assertNull(NcUnitUtils.parse(""));
		assertNull(NcUnitUtils.parse("NoUnits"));
		// Text that cannot be parsed throws NcException, unlike empty text or NoUnits, which give
		// null.
		assertThrows(NcException.class, () -> NcUnitUtils.parse("no such unit ]"));
		assertThrows(NcException.class, () -> NcUnitUtils.addAlternative("x", "no such unit ]"));

		NcUnitUtils.addAlternative("C", "celsius");
		NcUnitUtils.addAlternative("mb", "millibar");
		NcUnitUtils.addAlternative("fraction", "percent");
		// The viewer's tests share this JVM and may have turned the alternatives on.
		NcUnitUtils.setAltEnabled(false);
		try {
			// Off: C is coulomb and fraction femto-"raction" (1e-15 of 1). (Once netCDF-Java has
			// opened a dataset, mb is already a millibar.)
			assertFalse(NcUnitUtils.parse("C").isCompatible(kelvin));
			assertFalse(NcUnitUtils.parse("fraction").isCompatible(percent));

			NcUnitUtils.setAltEnabled(true);
			// With alternatives on, C reads as celsius, so 0 converts to 273.15 K.
			assertEquals(273.15, NcUnitUtils.parse("C").getConverterTo(kelvin).convert(0), 1e-5);
			// 850 mb is 850 millibar, which converts to 85000 Pa.
			assertEquals(85000.0, NcUnitUtils.parse("mb").getConverterTo(pascal).convert(850), 1e-6);
			// fraction now means percent itself, so 50 converts to 50.
			assertEquals(50.0, NcUnitUtils.parse("fraction").getConverterTo(percent).convert(50), 1e-9);

			// removeAlternative returns the spelling it dropped, and C reads as coulomb again even
			// with alternatives on.
			assertEquals("celsius", NcUnitUtils.removeAlternative("C"));
			assertFalse(NcUnitUtils.parse("C").isCompatible(kelvin));
		} finally {
			NcUnitUtils.setAltEnabled(false);
			// Turning alternatives off and dropping all three leaves the plain unit parsing for
			// other tests in this JVM.
			NcUnitUtils.removeAlternative("C");
			NcUnitUtils.removeAlternative("mb");
			NcUnitUtils.removeAlternative("fraction");
		}
		assertTrue(NcUnitUtils.isDegreesEast("degrees_E"));
		// The east test depends on the letter's case: degrees_E passes but degrees_e does not.
		assertFalse(NcUnitUtils.isDegreesEast("degrees_e"));
		assertTrue(NcUnitUtils.isDegreesSouth("deg_s"));
	}
}
