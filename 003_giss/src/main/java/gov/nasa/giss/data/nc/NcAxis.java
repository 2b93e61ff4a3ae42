package gov.nasa.giss.data.nc;

/**
 * The values along one axis of an array, such as the longitudes of the
 * columns of a map. An axis made from a length only is an index axis
 * with the values 1 to length.
 */
public class NcAxis {

	private final double[] values_;

	/** Axis with the given values; the type and name are not kept. */
	public NcAxis(NcAxisType type, String name, double[] values) {
		values_ = values;
	}

	/** Index axis of the given length, with the values 1 to length. */
	public NcAxis(NcAxisType type, String name, int length) {
		values_ = new double[length];
		for (int i = 0; i < length; ++i) {
			values_[i] = i + 1;
		}
	}

	public int getLength() {
		return values_.length;
	}

	public double valueAt(int index) {
		return values_[index];
	}

	/**
	 * Returns the [length][2] bounds of the cells around the values: the
	 * midpoints between neighbouring values, with the end cells reaching
	 * half a step beyond the first and last values.
	 */
	public double[][] getBounds() {
		int n = values_.length;
		double[][] bounds = new double[n][2];
		if (n == 1) {
			bounds[0][0] = values_[0] - 0.5;
			bounds[0][1] = values_[0] + 0.5;
			return bounds;
		}
		for (int i = 0; i < n; ++i) {
			bounds[i][0] = (i == 0)
				? values_[0] - 0.5 * (values_[1] - values_[0])
				: 0.5 * (values_[i - 1] + values_[i]);
			bounds[i][1] = (i == n - 1)
				? values_[n - 1] + 0.5 * (values_[n - 1] - values_[n - 2])
				: 0.5 * (values_[i] + values_[i + 1]);
		}
		return bounds;
	}
}
