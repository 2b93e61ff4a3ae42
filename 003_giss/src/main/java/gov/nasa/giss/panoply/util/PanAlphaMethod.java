/*
 * Lists the ways alpha can be assigned, each with display text and the number of alpha values it
 * uses: one for CONSTANT and two for every other method.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.util.DescribedItem;

public enum PanAlphaMethod implements DescribedItem {
    
    CONSTANT("Constant", 1),
    SATURATION("Based on Color Saturation", 2),
    BRIGHTNESS("Based on Color Brightness", 2),
    DARKNESS("Based on Color Darkness", 2),
    MINMAX("Min to Max", 2),
    MAXMIN("Max to Min", 2),
    DIVERGE("Divergent", 2);
    
    private final String description_;
    private final int alphaCount_;
    
    private PanAlphaMethod(String description, int alphaCount) {
        description_ = description;
        alphaCount_ = alphaCount;
    }
    
    @Override
    public String getDescription() {
        return description_;
    }
    
    @Override
    public String toString() {
        return description_;
    }
    
    public int getAlphaCount() {
        return alphaCount_;
    }
    
    /**
     * Matches either the constant name or the display text, ignoring case; null text matches
     * neither.
     */
    @Override
    public boolean matches(String text) {
        return name().equalsIgnoreCase(text) ||
                description_.equalsIgnoreCase(text);
    }
    
    /**
     * Returns the first method in declaration order that matches, or null when none does,
     * including for null input.
     */
    public static PanAlphaMethod matching(String s) {
        for (PanAlphaMethod item : PanAlphaMethod.values())
            if (item.matches(s))
                return item;
        return null;
    }

}
