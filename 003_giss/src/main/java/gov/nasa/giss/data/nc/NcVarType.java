package gov.nasa.giss.data.nc;

/**
 * The kind of plottable thing a variable is, as found by NcVarTypeDetector.
 * <p>
 * The simple kinds are the constants here; gridded kinds are described by
 * the subclasses NcCartesianVarType, NcAltGriddingVarType and NcDiscreteVarType.
 */
public class NcVarType {

	/** A single value. */
	public static final NcVarType SCALAR = new NcVarType("Scalar", false, false);

	/** Nothing that can be plotted, e.g. text or an empty variable. */
	public static final NcVarType OTHER = new NcVarType("Other", false, false);

	/** A variable that can be plotted only as a line along one dimension. */
	public static final NcVarType ONED = new NcVarType("1D", true, false);

	private final String name_;
	private final boolean griddable_;
	private final boolean georeferenced_;

	protected NcVarType(String name, boolean griddable, boolean georeferenced) {
		name_ = name;
		griddable_ = griddable;
		georeferenced_ = georeferenced;
	}

	/** True if the variable can be plotted at all. */
	public boolean isGriddable() {
		return griddable_;
	}

	/** True if the variable can be plotted on a map. */
	public boolean isGeoreferenced() {
		return georeferenced_;
	}

	@Override
	public String toString() {
		return name_;
	}
}
