package gov.nasa.giss.data.nc.gridder;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.array.NcArrayLonLat;

/**
 * Puts the values of a lon-lat array onto a regular global lon-lat grid,
 * looking up the array's cell at the centre of each grid cell.
 */
public abstract class NcGridder {

	/**
	 * Returns the values on a grid of numLons by numLats equal cells
	 * covering the globe, as [lat][lon] with row 0 at the south and column 0
	 * at 180°W. Grid cells that fall in no array cell, or on a missing
	 * value, are NaN.
	 */
	public double[][] regrid(NcArray nca, int numLons, int numLats) {
		NcArrayLonLat llArray = (NcArrayLonLat)nca;
		double[][] grid = new double[numLats][numLons];
		double dlon = 360.0 / numLons;
		double dlat = 180.0 / numLats;
		for (int j = 0; j < numLats; ++j) {
			double lat = -90.0 + (j + 0.5) * dlat;
			for (int i = 0; i < numLons; ++i) {
				double lon = -180.0 + (i + 0.5) * dlon;
				int[] cell = llArray.getEnclosingCell(lon, lat);
				double value = (cell == null) ? Double.NaN : cellValue(nca, cell);
				grid[j][i] = nca.isMissingOrInvalid(value) ? Double.NaN : value;
			}
		}
		return grid;
	}

	/** Returns the value of the array at a cell found by getEnclosingCell. */
	protected abstract double cellValue(NcArray nca, int[] cell);
}
