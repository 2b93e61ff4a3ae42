package gov.nasa.giss.data.nc.gridder;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.array.NcArray2D;

/**
 * Gridder for curvilinear arrays with auxiliary 2D or 3D lon and lat.
 */
public class NcGridderLonLatAuxiliary extends NcGridder {

	@Override
	protected double cellValue(NcArray nca, int[] cell) {
		return ((NcArray2D)nca).valueAt(cell[0], cell[1]);
	}
}
