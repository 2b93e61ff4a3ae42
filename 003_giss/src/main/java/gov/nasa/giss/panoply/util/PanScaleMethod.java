/*
 * Lists the transforms a scale can apply. Each constant has a display description that `toString`
 * returns, and that description serves with the constant name as a case-insensitive lookup key.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.util.DescribedItem;

public enum PanScaleMethod 
implements DescribedItem {
	
	SCALAR ("Scalar"),
	LOG10 ("Log\u2081\u2080"),
	LOG10_ABS ("Log\u2081\u2080-Abs"),
	LOG_E ("Natural Log");
	
	public String getDescription() {return description_;}
	
	public String toString() {return description_;}
	
	public boolean matches(String text) {
		return name().equalsIgnoreCase(text) ||
				description_.equalsIgnoreCase(text);
	}
	
	/**
	 * Returns null for null or unmatched text. For example, "log10" matches LOG10 by its name.
	 */
	public static PanScaleMethod matching(String s) {
		for (PanScaleMethod item : PanScaleMethod.values()) {
			if (item.matches(s)) return item;
		}
		return null;
	}

	PanScaleMethod(String description) {
		description_ = description;
	}
	
	private final String description_;

}
