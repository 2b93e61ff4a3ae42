/*
 * Gives how often grid lines get labels, as a step count from 0 for none to 5 for every fifth
 * line. A step can be found from its name, its text or its number.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.util.DescribedItem;

public enum PanGridLabelStep implements DescribedItem {
    
    NONE(0, "None"),
    EVERY(1, "Every grid line"),
    SECOND(2, "Every other grid line"),
    THIRD(3, "Every third grid line"),
    FOURTH(4, "Every fourth grid line"),
    FIFTH(5, "Every fifth grid line");
    
    private final int step_;
    private final String description_;
    
    private PanGridLabelStep(int step, String description) {
        step_ = step;
        description_ = description;
    }
    
    public int getStep() {
        return step_;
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
        // Text is first compared with the name and the description. Failing that, it is parsed as
        // an integer, so "3" matches THIRD. Text that is not a number, or null, makes the parse
        // throw and yields false.
        if (name().equalsIgnoreCase(text) ||
                description_.equalsIgnoreCase(text))
            return true;
        
        try {
            int ii = Integer.valueOf(text);
            return matches(ii);
        } catch (Exception e) {
            return false;
        }
    }
    
    public boolean matches(int step) {
        return step == step_;
    }
    
    /**
     * Steps outside 0 to 5, such as 7 or -1, give NONE rather than null.
     */
    public static PanGridLabelStep matching(int step) {
        for (PanGridLabelStep item : PanGridLabelStep.values())
            if (item.matches(step))
                return item;
        return NONE; // default value if outside of range
    }

}
