package gov.nasa.giss.data.nc.gridder;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.array.NcArrayLonLatReduced;

/**
 * Gridder for reduced lon-lat arrays (CF compressed and ISCCP equal-area),
 * whose cells are points along one dimension.
 */
public class NcGridderLonLatReducedCF extends NcGridder {

	@Override
	protected double cellValue(NcArray nca, int[] cell) {
		return ((NcArrayLonLatReduced)nca).valueAt(cell[0]);
	}
}
