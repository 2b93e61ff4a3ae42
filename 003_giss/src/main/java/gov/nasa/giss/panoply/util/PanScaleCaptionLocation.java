/*
 * Lists where a scale caption can sit relative to the colorbar. Each constant has a display
 * description that `toString` returns, and lookups match either that description or the constant
 * name, ignoring case.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.util.DescribedItem;

public enum PanScaleCaptionLocation 
implements DescribedItem {
	
	ABOVE ("Above colorbar"),
	BELOW ("Below colorbar"),
	NONE ("None");
	
	public String getDescription() {return description_;}
	
	public String toString() {return description_;}
	
	public boolean matches(String text) {
		return name().equalsIgnoreCase(text) ||
			description_.equalsIgnoreCase(text);
	}
	
	/**
	 * Returns null when no constant matches, and also for null text, since
	 * `equalsIgnoreCase(null)` is false.
	 */
	public static PanScaleCaptionLocation matching(String s) {
		for (PanScaleCaptionLocation item : PanScaleCaptionLocation.values()) {
			if (item.matches(s)) return item;
		}
		return null;
	}

	PanScaleCaptionLocation(String description) {
		description_ = description;
	}
	
	private final String description_;

}
