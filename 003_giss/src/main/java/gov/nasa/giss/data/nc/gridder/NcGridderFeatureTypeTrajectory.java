package gov.nasa.giss.data.nc.gridder;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.array.NcArrayDiscreteTrajectory;
import gov.nasa.giss.math.PointLL;

import java.util.ArrayList;
import java.util.List;

/**
 * Gridder for trajectories. The points can be had as they are, limited to a
 * range of the element axis (regridAsIs), or averaged into the cells of a
 * regular lon-lat grid (regrid).
 */
public class NcGridderFeatureTypeTrajectory extends NcGridder {

	private double bound1_ = Double.NEGATIVE_INFINITY;
	private double bound2_ = Double.POSITIVE_INFINITY;

	/** Limit the points to those whose element axis value lies between the two bounds. */
	public void setBounds(double bound1, double bound2) {
		bound1_ = Math.min(bound1, bound2);
		bound2_ = Math.max(bound1, bound2);
	}

	/**
	 * Returns one row {lon, lat, value} per point within the bounds that has a
	 * position, in element order. Missing values are NaN.
	 */
	public double[][] regridAsIs(NcArray nca) {
		NcArrayDiscreteTrajectory traj = (NcArrayDiscreteTrajectory)nca;
		NcAxis axis = traj.getAxis();
		List<double[]> rows = new ArrayList<>();
		for (int i = 0; i < traj.getLength(); ++i) {
			double a = axis.valueAt(i);
			if (a < bound1_ || a > bound2_) {
				continue;
			}
			PointLL ll = traj.lonLatAt(i);
			if (ll == null) {
				continue;
			}
			double value = traj.valueAt(i);
			if (nca.isMissingOrInvalid(value)) {
				value = Double.NaN;
			}
			rows.add(new double[] {ll.getLon(), ll.getLat(), value});
		}
		return rows.toArray(new double[rows.size()][]);
	}

	/** Each grid cell gets the mean of the valid values of the points within it. */
	@Override
	public double[][] regrid(NcArray nca, int numLons, int numLats) {
		double[][] sums = new double[numLats][numLons];
		int[][] counts = new int[numLats][numLons];
		for (double[] p : regridAsIs(nca)) {
			if (Double.isNaN(p[2])) {
				continue;
			}
			double lon = p[0] - 360.0 * Math.floor((p[0] + 180.0) / 360.0);
			int i = Math.min((int)((lon + 180.0) / 360.0 * numLons), numLons - 1);
			int j = Math.min((int)((p[1] + 90.0) / 180.0 * numLats), numLats - 1);
			if (j < 0) {
				continue;
			}
			sums[j][i] += p[2];
			++counts[j][i];
		}
		for (int j = 0; j < numLats; ++j) {
			for (int i = 0; i < numLons; ++i) {
				sums[j][i] = (counts[j][i] == 0) ? Double.NaN : sums[j][i] / counts[j][i];
			}
		}
		return sums;
	}

	@Override
	protected double cellValue(NcArray nca, int[] cell) {
		return ((NcArrayDiscreteTrajectory)nca).valueAt(cell[0]);
	}
}
