package gov.nasa.giss.data.nc;

import gov.nasa.giss.time.RelativeTime;
import gov.nasa.giss.time.TimeFormatter;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.dataset.VariableDS;
import ucar.units.Unit;

/**
 * Static helpers that read what a variable's attributes say about it:
 * names, units, time encodings, coordinates and grid mappings.
 */
public final class NcVarUtils {
	private final static Logger LOGGER = LoggerFactory
		.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Returns the names in the variable's "coordinates" attribute, or null
	 * if the variable is null or has no such attribute.
	 */
	public static String[] parseCoordinatesAttribute(Variable var) {
		if (var == null) {
			return null;
		}
		Attribute a = var.findAttribute("coordinates");
		if (a == null || !a.isString()) {
			return null;
		}
		String s = a.getStringValue().trim();
		if (s.isEmpty()) {
			return null;
		}
		return s.split("\\s+");
	}

	/** Returns the long_name attribute, else the standard_name, else the short name. */
	public static String getLongName(Variable var) {
		String s = getStringAttribute(var, "long_name");
		if (s == null || s.trim().isEmpty()) {
			s = getStringAttribute(var, "standard_name");
		}
		if (s == null || s.trim().isEmpty()) {
			s = var.getShortName();
		}
		return s.trim();
	}

	/** Returns the units string, or "" if there is none. Never null. */
	public static String getUnitsString(Variable var) {
		String s = var.getUnitsString();
		return (s == null) ? "" : s.trim();
	}

	/**
	 * Returns a formatter for "units since date" times, using the calendar
	 * attribute of the variable or, failing that, of the dataset.
	 *
	 * @throws Exception if the units are not a relative time unit
	 */
	public static TimeFormatter getRelativeTimeHandler(NcDataset ncd, Variable var) throws Exception {
		String calendar = getStringAttribute(var, "calendar");
		if (calendar == null && ncd != null) {
			calendar = ncd.getNjStringAttribute("calendar");
		}
		return new RelativeTime(getUnitsString(var), calendar);
	}

	/** True if at least one dimension has a length above 1. */
	public static boolean isGriddable1D(VariableDS varDS) {
		return countLongDimensions(varDS) >= 1;
	}

	/** True if at least two dimensions have a length above 1. */
	public static boolean isGriddable2D(VariableDS varDS) {
		return countLongDimensions(varDS) >= 2;
	}

	private static int countLongDimensions(Variable var) {
		int count = 0;
		for (int len : var.getShape()) {
			if (len > 1) {
				++count;
			}
		}
		return count;
	}

	/** Returns the position of the dimension in the variable, or -1. */
	public static int findDimensionIndex(Variable var, Dimension dim) {
		if (dim == null) {
			return -1;
		}
		int rank = var.getRank();
		for (int i = 0; i < rank; ++i) {
			if (dim.equals(var.getDimension(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the position of the dimension in the variable, or -1. */
	public static int findDimensionIndex(NcVariable ncvar, Dimension dim) {
		return findDimensionIndex((Variable)ncvar.getObject(), dim);
	}

	/** True for a 1D variable in degrees east or with standard name longitude. */
	public static boolean isLongitudeVar1D(Variable var) {
		return var.getRank() == 1
			&& (NcUnitUtils.isDegreesEast(getUnitsString(var))
				|| "longitude".equals(getStringAttribute(var, "standard_name")));
	}

	/** True for a 1D variable in degrees north or with standard name latitude. */
	public static boolean isLatitudeVar1D(Variable var) {
		return var.getRank() == 1
			&& (NcUnitUtils.isDegreesNorth(getUnitsString(var))
				|| "latitude".equals(getStringAttribute(var, "standard_name")));
	}

	/**
	 * True for a time given as "units since date" that can be read.
	 *
	 * @param ncd the dataset, for its calendar; may be null
	 */
	public static boolean isRelativeTimeVar(NcDataset ncd, Variable var) {
		if (!getUnitsString(var).contains(" since ")) {
			return false;
		}
		try {
			getRelativeTimeHandler(ncd, var);
			return true;
		} catch (Exception exc) {
			LOGGER.trace("Not a relative time: {}", exc.toString());
			return false;
		}
	}

	/** True for a Julian or Modified Julian date or day. */
	public static boolean isJulianTimeVar(Variable var) {
		String units = getUnitsString(var);
		return "Julian Date".equalsIgnoreCase(units)
			|| "Julian Day".equalsIgnoreCase(units)
			|| "True Julian Date".equalsIgnoreCase(units)
			|| "True Julian Day".equalsIgnoreCase(units)
			|| "Modified Julian Date".equalsIgnoreCase(units)
			|| "Modified Julian Day".equalsIgnoreCase(units);
	}

	/** True for an absolute time given as "unit as format", e.g. "day as %Y%m%d.%f". */
	public static boolean isAbsoluteTimeVar(Variable var) {
		return getUnitsString(var).indexOf(" as ") > 0;
	}

	/**
	 * Returns the variable named by the grid_mapping attribute, looked for
	 * in the variable's group and then as given; null if there is none.
	 */
	public static VariableDS findGridMappingVariable(NcDataset ncd, VariableDS varDS) {
		String gm = getStringAttribute(varDS, "grid_mapping");
		if (gm == null || gm.trim().isEmpty()) {
			return null;
		}
		// The extended form "crs: x y" names the mapping variable first.
		String name = gm.trim().split("[\\s:]+")[0];
		String fname = varDS.getFullName();
		int slash = fname.lastIndexOf('/');
		VariableDS gmVar = null;
		if (slash > -1) {
			gmVar = ncd.getNjVariable(fname.substring(0, slash + 1) + name);
		}
		if (gmVar == null) {
			gmVar = ncd.getNjVariable(name);
		}
		return gmVar;
	}

	/** Returns the grid_mapping_name attribute, or null. */
	public static String getGridMappingName(Variable var) {
		String s = getStringAttribute(var, "grid_mapping_name");
		return (s == null) ? null : s.trim();
	}

	/** True if the units are a pressure. */
	public static boolean isPressure(VariableDS varDS) {
		return isCompatibleUnits(varDS, "Pa");
	}

	/** True for a length that is positive up, or named height or altitude. */
	public static boolean isHeight(VariableDS varDS) {
		if (!isCompatibleUnits(varDS, "m")) {
			return false;
		}
		String positive = getStringAttribute(varDS, "positive");
		String stdName = getStringAttribute(varDS, "standard_name");
		return "up".equalsIgnoreCase(positive)
			|| "height".equals(stdName) || "altitude".equals(stdName);
	}

	/** True for a length that is positive down, or named depth. */
	public static boolean isDepth(VariableDS varDS) {
		if (!isCompatibleUnits(varDS, "m")) {
			return false;
		}
		String positive = getStringAttribute(varDS, "positive");
		String stdName = getStringAttribute(varDS, "standard_name");
		return "down".equalsIgnoreCase(positive) || "depth".equals(stdName);
	}

	private static boolean isCompatibleUnits(Variable var, String unitsStr) {
		try {
			Unit unit = NcUnitUtils.parse(getUnitsString(var));
			return unit != null && unit.isCompatible(NcUnitUtils.parse(unitsStr));
		} catch (Exception exc) {
			return false;
		}
	}

	private static String getStringAttribute(Variable var, String name) {
		Attribute a = var.findAttributeIgnoreCase(name);
		if (a == null || !a.isString()) {
			return null;
		}
		return a.getStringValue();
	}

	private NcVarUtils() {}
}
