package gov.nasa.giss.data.nc.array;

import gov.nasa.giss.data.nc.NcDataGrouping;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcUnitUtils;
import gov.nasa.giss.data.nc.NcVarUtils;
import gov.nasa.giss.data.nc.gridder.NcGridderUtils;
import gov.nasa.giss.map.LonLatBounds;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.dataset.CoordinateSystem;
import ucar.nc2.dataset.VariableDS;

/**
 * A lon-lat array whose cell centres are given by auxiliary longitude and
 * latitude variables over two dimensions of the variable (a curvilinear
 * grid), rather than by one coordinate variable per dimension.
 */
public interface NcArrayLonLatAuxiliary extends NcArrayLonLat {

	/** Longitude of the centre of a cell. */
	double longitudeAt(int col, int row);

	/** Latitude of the centre of a cell, NaN if it is bad. */
	double latitudeAt(int col, int row);

	/** True if the two cells share an edge. */
	boolean doCellsAbut(int col1, int row1, int col2, int row2);

	/** True if the two cells share any corner. */
	boolean doCellsShareCorner(int col1, int row1, int col2, int row2);

	/**
	 * Returns the four corners of a cell as {lon, lat} pairs, counter-clockwise
	 * from the bottom left, or null if the cell has no position.
	 */
	double[][] getCellCornerLonLats(int col, int row);

	/**
	 * Returns {col, row} of the cell whose corners enclose a point, looked for in the given cell
	 * (that of the centre nearest the point) and then in the cells around it; null if none does.
	 * Near the poles the cell may lie columns away from the nearest centre: the search then steps
	 * towards the point by the slope of the centres around the cell, and looks again.
	 */
	default int[] getEnclosingCellNear(double lon, double lat, int col, int row) {
		for (int step = 0; step < 8; ++step) {
			for (int k = -1; k < 9; ++k) {
				int c = (k < 0) ? col : col + k % 3 - 1;
				int r = (k < 0) ? row : row + k / 3 - 1;
				if (c < 0 || r < 0 || c >= getColumnCount() || r >= getRowCount()) {
					continue;
				}
				double[][] corners = getCellCornerLonLats(c, r);
				if (corners != null && NcGridderUtils.isPointInQuadrilateral(lon, lat,
						corners[0][0], corners[0][1], corners[1][0], corners[1][1],
						corners[2][0], corners[2][1], corners[3][0], corners[3][1])) {
					return new int[] {c, r};
				}
			}
			int c0 = Math.max(0, col - 1);
			int c1 = Math.min(getColumnCount() - 1, col + 1);
			int r0 = Math.max(0, row - 1);
			int r1 = Math.min(getRowCount() - 1, row + 1);
			double cos = Math.cos(Math.toRadians(latitudeAt(col, row)));
			double ax = turn(longitudeAt(c1, row) - longitudeAt(c0, row)) * cos;
			double ay = latitudeAt(c1, row) - latitudeAt(c0, row);
			double bx = turn(longitudeAt(col, r1) - longitudeAt(col, r0)) * cos;
			double by = latitudeAt(col, r1) - latitudeAt(col, r0);
			double px = turn(lon - longitudeAt(col, row)) * cos;
			double py = lat - latitudeAt(col, row);
			double det = ax * by - ay * bx;
			int dc = (int)Math.round((px * by - py * bx) / det * (c1 - c0));
			int dr = (int)Math.round((ax * py - ay * px) / det * (r1 - r0));
			// A step past the grid's edge goes on at its other side, round the globe near a pole.
			int c = Math.floorMod(col + dc, getColumnCount());
			int r = Math.floorMod(row + dr, getRowCount());
			if (c == col && r == row) {
				break;
			}
			col = c;
			row = r;
		}
		return null;
	}

	/** A longitude difference brought within half a turn. */
	private static double turn(double dlon) {
		return dlon - 360.0 * Math.round(dlon / 360.0);
	}

	int getColumnCount();

	int getRowCount();

	/**
	 * Returns the region spanned by the cell centres. Longitudes are taken
	 * in -180 to 180 or, where that gives the narrower span (a grid across
	 * the dateline), in 0 to 360.
	 */
	@Override
	default LonLatBounds getLonLatBounds() {
		double west1 = Double.POSITIVE_INFINITY;
		double east1 = Double.NEGATIVE_INFINITY;
		double west2 = Double.POSITIVE_INFINITY;
		double east2 = Double.NEGATIVE_INFINITY;
		double south = Double.POSITIVE_INFINITY;
		double north = Double.NEGATIVE_INFINITY;
		for (int col = 0; col < getColumnCount(); ++col) {
			for (int row = 0; row < getRowCount(); ++row) {
				double lon = longitudeAt(col, row);
				double lat = latitudeAt(col, row);
				if (NcArrayLonLat.isBadLonLat(lon, lat)) {
					continue;
				}
				double lon1 = lon - 360.0 * Math.floor((lon + 180.0) / 360.0);
				double lon2 = lon - 360.0 * Math.floor(lon / 360.0);
				west1 = Math.min(west1, lon1);
				east1 = Math.max(east1, lon1);
				west2 = Math.min(west2, lon2);
				east2 = Math.max(east2, lon2);
				south = Math.min(south, lat);
				north = Math.max(north, lat);
			}
		}
		if (south > north) {
			return null;
		}
		if (east2 - west2 < east1 - west1) {
			return new LonLatBounds(west2, north, east2, south);
		}
		return new LonLatBounds(west1, north, east1, south);
	}

	/**
	 * Returns {lon, lat}, the longitude and latitude variables of the given
	 * rank for a variable: the axes of its first coordinate system or else
	 * the variables named in its coordinates attribute (looked for in the
	 * grouping's group first). Both must lie on the same dimensions, all of
	 * which must be dimensions of the variable. Null if there are none.
	 *
	 * @param ncg the grouping of the variable; null for the root group
	 */
	static VariableDS[] getCoordinateVars(NcDataset ncd, NcDataGrouping ncg, VariableDS varDS, int rank) {
		VariableDS lonVar = null;
		VariableDS latVar = null;

		List<CoordinateSystem> csList = varDS.getCoordinateSystems();
		if (csList != null && !csList.isEmpty()) {
			lonVar = csList.get(0).getLonAxis();
			latVar = csList.get(0).getLatAxis();
		}
		if (lonVar == null || latVar == null || lonVar.getRank() != rank || latVar.getRank() != rank) {
			lonVar = null;
			latVar = null;
			String[] tokens = NcVarUtils.parseCoordinatesAttribute(varDS);
			if (tokens == null) {
				return null;
			}
			Group grp = (ncg != null) ? (Group)ncg.getObject() : varDS.getParentGroup();
			String prefix = (grp == null || grp.getFullName().isEmpty()) ? "" : grp.getFullName() + "/";
			for (String token : tokens) {
				VariableDS tokenVar = ncd.getNjVariable(prefix + token);
				if (tokenVar == null) {
					tokenVar = ncd.getNjVariable(token);
				}
				if (tokenVar == null || tokenVar.getRank() != rank || !tokenVar.getDataType().isNumeric()) {
					continue;
				}
				String unitsStr = NcVarUtils.getUnitsString(tokenVar);
				Attribute sn = tokenVar.findAttribute("standard_name");
				String stdName = (sn == null || sn.getDataType() != DataType.STRING) ? "" : sn.getStringValue();
				if (NcUnitUtils.isDegreesEast(unitsStr) || stdName.equals("longitude")) {
					lonVar = tokenVar;
				} else if (NcUnitUtils.isDegreesNorth(unitsStr) || stdName.equals("latitude")) {
					latVar = tokenVar;
				}
			}
			if (lonVar == null || latVar == null) {
				return null;
			}
		}

		for (int i = 0; i < rank; ++i) {
			Dimension d = lonVar.getDimension(i);
			if (!d.equals(latVar.getDimension(i))) {
				return null;
			}
			if (NcVarUtils.findDimensionIndex(varDS, d) < 0) {
				return null;
			}
		}
		return new VariableDS[] {lonVar, latVar};
	}

	/**
	 * Returns {gridDimA, gridDimB, otherDim}, the positions in a 3D lon
	 * variable of its two horizontal dimensions and of the other one: the
	 * dimension whose coordinate variable is a time or, failing that, the only
	 * dimension with a coordinate variable, or else the first dimension.
	 * Null if the variable is not 3D or the other dimension is ambiguous.
	 */
	static int[] getGridVarDimIndices3D(NcDataset ncd, VariableDS lonVar) {
		if (lonVar.getRank() != 3) {
			return null;
		}
		int other = -1;
		int withCV = -1;
		int numWithCV = 0;
		for (int i = 0; i < 3; ++i) {
			VariableDS cv = ncd.getNjCoordinateVariable(lonVar.getDimension(i));
			if (cv == null || cv.getRank() != 1) {
				continue;
			}
			if (NcVarUtils.isRelativeTimeVar(ncd, cv) || NcVarUtils.isJulianTimeVar(cv)
				|| NcVarUtils.isAbsoluteTimeVar(cv)) {
				if (other >= 0) {
					return null;
				}
				other = i;
			}
			withCV = i;
			++numWithCV;
		}
		if (other < 0) {
			if (numWithCV > 1) {
				return null;
			}
			other = (numWithCV == 1) ? withCV : 0;
		}
		int a = (other == 0) ? 1 : 0;
		int b = (other == 2) ? 1 : 2;
		return new int[] {a, b, other};
	}
}
