package gov.nasa.giss.data.nc.gridder;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.array.NcArrayLonLatCubedSphereCAMSE;

/**
 * Gridder for CAM-SE cubed-sphere arrays: the value of an element is the
 * mean of the valid values at its four corner nodes.
 */
public class NcGridderLonLatCubedSphereCAMSE extends NcGridder {

	@Override
	protected double cellValue(NcArray nca, int[] cell) {
		NcArrayLonLatCubedSphereCAMSE csArray = (NcArrayLonLatCubedSphereCAMSE)nca;
		double sum = 0;
		int n = 0;
		for (int node : csArray.getElementCorners(cell[0])) {
			double value = csArray.valueAt(node);
			if (!nca.isMissingOrInvalid(value)) {
				sum += value;
				++n;
			}
		}
		return (n == 0) ? Double.NaN : sum / n;
	}
}
