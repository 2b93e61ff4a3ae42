/*
 * Names three axis methods, each shown by its description and found again from either that text or
 * the constant name.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.util.DescribedItem;

public enum PanAxisMethod implements DescribedItem {
    
    SCALAR("Scalar"),
    /**
     * The description is written with Unicode escapes, so text matching needs those exact
     * characters, or else the name LOG10.
     */
    LOG10("Log\u2081\u2080"),
    INDEX("Grid Point Index");
    
    private final String description_;
    
    private PanAxisMethod(String description) {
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
     * Returns null when no method matches, including for null input, so callers must choose their
     * own default.
     */
    public static PanAxisMethod matching(String s) {
        for (PanAxisMethod item : PanAxisMethod.values())
            if (item.matches(s))
                return item;
        return null;
    }

}
