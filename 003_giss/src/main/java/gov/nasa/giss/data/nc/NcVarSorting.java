package gov.nasa.giss.data.nc;

/**
 * Order in which nodes are listed in the sources tree.
 */
public enum NcVarSorting {
	/** Sorted by name, ignoring case. */
	ALPHA,
	/** In the order they were added (file order). */
	NONE;

	/** True if the string (e.g. a saved preference) names this sorting, ignoring case. */
	public boolean matches(String s) {
		return name().equalsIgnoreCase(s);
	}
}
