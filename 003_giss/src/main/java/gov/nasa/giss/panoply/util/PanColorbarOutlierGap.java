/*
 * Gives three sizes for the gap between a color map's edge and its outlier cell; each is shown by
 * its description and found by that text or by its constant name.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.util.DescribedItem;

/**
 * Color map endpoint (gap between edge and outlier cell)
 *
 */
public enum PanColorbarOutlierGap implements DescribedItem {

    /**
     * The description and the name differ only in case, and matching ignores case, so either
     * spelling finds this value.
     */
    NONE("None"),
    THIN("Thin"),
    WIDE("Wide");
    
    private final String description_;
    
    private PanColorbarOutlierGap(String description) {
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
     * Returns null when nothing matches, unlike PanColorbarOutlierSide, which falls back to a
     * default.
     */
    public static PanColorbarOutlierGap matching(String s) {
        for (PanColorbarOutlierGap item : PanColorbarOutlierGap.values())
            if (item.matches(s))
                return item;
        return null;
    }
    
}
