package gov.nasa.giss.data.nc.gridder;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.array.NcArrayLonLatReduced2D;

/**
 * Gridder for gathered 2D lon-lat arrays; cells that are not stored are NaN.
 */
public class NcGridderLonLatReduced2D extends NcGridder {

	@Override
	protected double cellValue(NcArray nca, int[] cell) {
		return ((NcArrayLonLatReduced2D)nca).valueAt(cell[0], cell[1]);
	}
}
