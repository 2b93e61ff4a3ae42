package gov.nasa.giss.data.nc.gridder;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.array.NcArrayDiscreteTrajectory;
import gov.nasa.giss.math.PointLL;

import java.util.ArrayList;
import java.util.List;

/**
 * Gridder for trajectories: gives the points as they are, limited to a
 * range of the element axis.
 */
public class NcGridderFeatureTypeTrajectory extends NcGridder {

	private double bound1_;
	private double bound2_;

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

	@Override
	protected double cellValue(NcArray nca, int[] cell) {
		return ((NcArrayDiscreteTrajectory)nca).valueAt(cell[0]);
	}
}
