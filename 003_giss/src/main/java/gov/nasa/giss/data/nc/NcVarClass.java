package gov.nasa.giss.data.nc;

/**
 * Which variables of a dataset are shown in the sources tree.
 */
public enum NcVarClass {
	/** Only variables that can be plotted on a map. */
	GEOREFERENCED,
	/** Only variables that can be plotted in some way. */
	GRIDDABLE,
	/** Every variable. */
	ALL;

	/** True if the string (e.g. a saved preference) names this class, ignoring case. */
	public boolean matches(String s) {
		return name().equalsIgnoreCase(s);
	}

	/** True if a variable of the given type belongs to this class. */
	public boolean accepts(NcVarType vtype) {
		switch (this) {
			case GEOREFERENCED:
				return vtype.isGeoreferenced();
			case GRIDDABLE:
				return vtype.isGriddable();
			default:
				return true;
		}
	}
}
