/*
 * Lists the styles for drawing vectors. Each style has a description that is used for display and,
 * with the constant name, for case-insensitive lookup.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.util.DescribedItem;

public enum PanVectorStyle 
implements DescribedItem {
	
	NONE ("None"),
	ARROW ("Arrow"),
	UPDOT ("Upstream Dot");
	
	public String getDescription() {return description_;}
	
	public String toString() {return description_;}
	
	public boolean matches(String text) {
		return name().equalsIgnoreCase(text) ||
				description_.equalsIgnoreCase(text);
	}
	
	/**
	 * Returns null when no constant matches.
	 */
	public static PanVectorStyle matching(String s) {
		for (PanVectorStyle item : PanVectorStyle.values()) {
			if (item.matches(s)) return item;
		}
		return null;
	}

	PanVectorStyle(String description) {
		description_ = description;
	}
	
	private final String description_;

}
