/*
 * Chooses whether axis ticks take the border color or the grid color; the display text and the
 * constant name both work as lookup keys.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.util.DescribedItem;

public enum PanAxisTickColor implements DescribedItem {

    BORDER("Same as Border"),
    GRID("Same as Grid");
    
    private final String description_;
    
    private PanAxisTickColor(String description) {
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
     * Checks both choices in order and returns null for unknown or null text, so callers must
     * supply their own default.
     */
    public static PanAxisTickColor matching(String s) {
        for (PanAxisTickColor item : PanAxisTickColor.values())
            if (item.matches(s))
                return item;
        return null;
    }
    
}
