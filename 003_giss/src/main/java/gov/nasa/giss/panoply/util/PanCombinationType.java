package gov.nasa.giss.panoply.util;

import gov.nasa.giss.util.DescribedItem;

/**
 * How a plot of two arrays shows them: one of the two, their difference or sum, or (for
 * trajectories) both side by side.
 */
public enum PanCombinationType implements DescribedItem {

	A1_ONLY ("Array 1"),
	A2_ONLY ("Array 2"),
	/** Array 1 minus array 2. */
	DIFFERENCE ("Array 1 - Array 2"),
	/** Array 2 minus array 1. */
	REVERSE_DIFFERENCE ("Array 2 - Array 1"),
	SUM ("Array 1 + Array 2"),
	/** Both arrays drawn as they are, e.g. two trajectories on one map. */
	COMPARE ("Compare");

	private final String description_;

	PanCombinationType(String description) {
		description_ = description;
	}

	@Override
	public String getDescription() {return description_;}

	@Override
	public String toString() {return description_;}

	@Override
	public boolean matches(String text) {
		return name().equalsIgnoreCase(text) || description_.equalsIgnoreCase(text);
	}

	/** True if values of both arrays go into each plotted value. */
	public boolean isCombined() {
		return this == DIFFERENCE || this == REVERSE_DIFFERENCE || this == SUM;
	}
}
