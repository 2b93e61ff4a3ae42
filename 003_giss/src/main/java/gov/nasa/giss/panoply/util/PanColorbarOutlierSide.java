/*
 * Picks which sides of a color bar show outlier cells: both, left only, right only, or none. Each
 * choice carries display text that also works as a lookup key alongside the constant name.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.util.DescribedItem;

/**
 * Color map outlier display style
 *
 */
public enum PanColorbarOutlierSide implements DescribedItem {

    BOTH("Both Sides"),
    LEFT("Left Side Only"),
    RIGHT("Right Side Only"),
    NONE("None");
    
    private final String description_;
    
    private PanColorbarOutlierSide(String description) {
        description_ = description;
    }
    
    @Override
    public String getDescription() {
        return description_;
    }
    
    @Override
    public String toString() {
        return description_;
    }
    
    @Override
    public boolean matches(String text) {
        return name().equalsIgnoreCase(text) ||
                description_.equalsIgnoreCase(text);
    }
    
    /**
     * Falls back to BOTH for any text that matches no constant, including null, so this lookup
     * never returns null.
     */
    public static PanColorbarOutlierSide matching(String s) {
        for (PanColorbarOutlierSide item : PanColorbarOutlierSide.values())
            if (item.matches(s))
                return item;
        return BOTH;
    }
    
}
