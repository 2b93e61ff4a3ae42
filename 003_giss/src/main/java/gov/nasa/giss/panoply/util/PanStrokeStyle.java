/*
 * Lists line stroke styles. Each style has a description and an optional dash pattern, and NONE
 * and SOLID carry no pattern. Lookup by name or description ignores case and falls back to a
 * default style.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.util.DescribedItem;

public enum PanStrokeStyle 
implements DescribedItem {
	
	NONE ("None", (float[]) null),
	SOLID ("Solid", (float[]) null),
	LONGDASHES ("Long Dashes", 10f, 4f),
	SHORTDASHES ("Short Dashes", 5f, 3f),
	MIXEDDASHES ("Mixed Dashes", 10f, 3f, 5f, 3f),
	DOTS ("Dots", 2.5f, 2.5f),
	DOTDASH ("Dot-Dash", 5f, 2.5f, 2.5f, 2.5f);
	
	public String getDescription() {return description_;}
	
	/**
	 * Hands out a fresh copy, so a caller that edits the array cannot change the pattern shared by
	 * the constant. Returns null for NONE and SOLID.
	 */
	public float [] getDashPattern() {
		if (dashPattern_ == null) return null;
		float [] pcopy = new float[dashPattern_.length];
		for (int i=0; i<dashPattern_.length; i++) {
			pcopy[i] = dashPattern_[i];
		}
		return pcopy;
	}
	
	public String toString() {return description_;}
	
	public boolean matches(String text) {
		return name().equalsIgnoreCase(text) ||
			description_.equalsIgnoreCase(text);
	}
	
	/**
	 * Unlike the other lookups, unmatched or null text yields SHORTDASHES rather than null.
	 */
	public static PanStrokeStyle matching(String s) {
		for (PanStrokeStyle item : PanStrokeStyle.values()) {
			if (item.matches(s)) return item;
		}
		return SHORTDASHES;
	}

	/**
	 * The varargs array is stored as given. The `(float[]) null` casts on NONE and SOLID make it
	 * null rather than an empty array.
	 */
	PanStrokeStyle(String description, float... dashPattern) {
		description_ = description;
		dashPattern_ = dashPattern;
	}
	
	private final String description_;
	private final float [] dashPattern_;

}
