/*
 * Lists four plot widths, from 25 to 100 percent of the standard width, each with display text and
 * an action ID. A width can be found by text or by percentage.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.util.DescribedItem;

/**
 * Width of a geoplot as a percentage of the standard width
 *
 */
public enum PanPlotWidth implements DescribedItem {
    
    WIDTH_025(25, "Width 25%", "width-025"),
    WIDTH_050(50, "Width 50%", "width-050"),
    WIDTH_075(75, "Width 75%", "width-075"),
    WIDTH_100(100, "Width 100%", "width-100");
    
    /**
     * These three fields are set once in the constructor and read only through the getters.
     */
    private int ratio_;
    private String description_;
    private String actionID_;
    
    private PanPlotWidth(int ratio, String description, String actionID) {
        ratio_ = ratio;
        description_ = description;
        actionID_ = actionID;
    }
    
    @Override
    public String getDescription() {
        return description_;
    }
    
    @Override
    public String toString() {
        return description_;
    }
    
    /**
     * Width factor (percent)
     * @return width factor
     */
    public int getWidthFactor() {
        return ratio_;
    }
    
    public String getActionID() {
        return actionID_;
    }
    
    /**
     * Case is ignored for the name, the text and the action ID, so WIDTH-075 and width 75% both
     * find WIDTH_075.
     */
    @Override
    public boolean matches(String text) {
        return name().equalsIgnoreCase(text) ||
                description_.equalsIgnoreCase(text) ||
                (actionID_ != null && actionID_.equalsIgnoreCase(text));
    }
    
    /**
     * Returns the first width that matches, or null for unknown or null text.
     */
    public static PanPlotWidth matching(String s) {
        for (PanPlotWidth item : PanPlotWidth.values())
            if (item.matches(s))
                return item;
        return null;
    }
    
    /**
     * Only the four listed percentages match: 100 gives WIDTH_100, and any other value, such as
     * 80, gives null.
     */
    public static PanPlotWidth matching(int wratio) {
        for (PanPlotWidth item : PanPlotWidth.values())
            if (item.getWidthFactor() == wratio)
                return item;
        return null;
    }

}
