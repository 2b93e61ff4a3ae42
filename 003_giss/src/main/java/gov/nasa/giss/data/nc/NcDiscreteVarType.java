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

	public NcGeometryType getGeometry() {
		return geometry_;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof NcDiscreteVarType)
			&& ((NcDiscreteVarType)o).geometry_ == geometry_;
	}

	@Override
	public int hashCode() {
		return geometry_.hashCode();
	}

	@Override
	public String toString() {
		return super.toString() + "(" + geometry_ + ")";
	}
}
