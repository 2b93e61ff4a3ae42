package gov.nasa.giss.data.nc;

/**
 * A variable sampled along a discrete geometry, such as a trajectory.
 */
public class NcDiscreteVarType extends NcVarType {

	private final NcGeometryType geometry_;

	public NcDiscreteVarType(NcGeometryType geometry) {
		super("Discrete", true, true);
		geometry_ = geometry;
	}

	@Override
	public String toString() {
		return super.toString() + "(" + geometry_ + ")";
	}
}
