/*
 * Each constant shows its description as its text, and matches a string equal, ignoring case, to
 * either its constant name or that description.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.util.DescribedItem;

/**
 * Which scale ticks a contour plot draws contour lines at.
 */
public enum PanContourLocation implements DescribedItem {

	MAJOR ("Major ticks"),
	MINOR ("Major and minor ticks");

	private final String description_;

	PanContourLocation(String description) {
		description_ = description;
	}

	@Override
	public String getDescription() {return description_;}

	@Override
	public String toString() {return description_;}

	@Override
	public boolean matches(String text) {
		// For example, "minor" and "MAJOR AND MINOR TICKS" both match MINOR.
		return name().equalsIgnoreCase(text) || description_.equalsIgnoreCase(text);
	}
}
