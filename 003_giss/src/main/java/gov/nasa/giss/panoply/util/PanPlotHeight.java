/*
 * Lists plot heights from 25 to 200 percent of the standard height, each with display text and an
 * action ID. A height can be found by text or by percentage.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.util.DescribedItem;

/**
 * Height of a geoplot relative to 496-pixel standard height
 */
public enum PanPlotHeight implements DescribedItem {
    
    HEIGHT_025(25, "Height 25%", "height-025"),
    HEIGHT_050(50, "Height 50%", "height-050"),
    HEIGHT_075(75, "Height 75%", "height-075"),
    HEIGHT_100(100, "Height 100%", "height-100"),
    HEIGHT_150(150, "Height 150%", "height-150"),
    HEIGHT_200(200, "Height 200%", "height-200");
    
    /**
     * These three fields are set once in the constructor and read only through the getters.
     */
    private int ratio_;
    private String description_;
    private String actionID_;
    
    private PanPlotHeight(int ratio, String description, String actionID) {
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
     * Height factor (percent)
     * @return height factor
     */
    public int getHeightFactor() {
        return ratio_;
    }
    
    public String getActionID() {
        return actionID_;
    }
    
    @Override
    public boolean matches(String text) {
        // Accepts the constant name, the display text or the action ID, all ignoring case; for
        // example, height-050 finds HEIGHT_050.
        return name().equalsIgnoreCase(text) ||
                description_.equalsIgnoreCase(text) ||
                (actionID_ != null && actionID_.equalsIgnoreCase(text));
    }
    
    /**
     * Returns the first height that matches in declaration order, or null for unknown or null
     * text.
     */
    public static PanPlotHeight matching(String s) {
        for (PanPlotHeight item : PanPlotHeight.values())
            if (item.matches(s))
                return item;
        return null;
    }
    
    /**
     * Needs an exact percentage: 50 finds HEIGHT_050, while 60 or any other unlisted value gives
     * null.
     */
    public static PanPlotHeight matching(int hratio) {
        for (PanPlotHeight item : PanPlotHeight.values())
            if (item.getHeightFactor() == hratio)
                return item;
        return null;
    }
    
}
