/*
 * Lists plot size factors from 80 to 300 percent of a 496-pixel base height. Some sizes carry a
 * label and an action ID, and the rest have a null ID. Sizes can be found by text or by factor.
 * fitsDisplay checks a factor against the active screen height minus room reserved for each
 * platform, and SIZE_120 is the standard size.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.util.DescribedItem;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Rectangle;

/**
 * Size of a geoplot relative to 496-pixel standard height
 */
public enum PanPlotSize implements DescribedItem {
    
    SIZE_080(80, "Size 80 - Extra Small", "size-080"),
    /**
     * Intermediate sizes have a null action ID, so they match only by name or by description.
     */
    SIZE_085(85, "Size 85", null),
    SIZE_090(90, "Size 90", null),
    SIZE_095(95, "Size 95", null),
    SIZE_100(100, "Size 100 - Small", "size-100"),
    SIZE_105(105, "Size 105", null),
    SIZE_110(110, "Size 110", null),
    SIZE_115(115, "Size 115", null),
    SIZE_120(120, "Size 120 - Standard", "size-120"),
    SIZE_130(130, "Size 130", null),
    SIZE_140(140, "Size 140 - Large", "size-140"),
    SIZE_150(150, "Size 150", null),
    SIZE_160(160, "Size 160 - Extra Large", "size-160"),
    SIZE_170(170, "Size 170", null),
    SIZE_180(180, "Size 180 - Jumbo", "size-180"),
    SIZE_190(190, "Size 190", null),
    SIZE_200(200, "Size 200 - Super Jumbo", "size-200"),
    SIZE_210(210, "Size 210", null),
    SIZE_220(220, "Size 220", null),
    SIZE_230(230, "Size 230", null),
    SIZE_240(240, "Size 240 - King", "size-240"),
    SIZE_250(250, "Size 250", null),
    SIZE_260(260, "Size 260", null),
    SIZE_270(270, "Size 270", null),
    SIZE_280(280, "Size 280", null),
    SIZE_290(290, "Size 290", null),
    SIZE_300(300, "Size 300 - Maximum", "size_300");
    
    private int factor_;
    private String description_;
    private String actionID_;
    
    private PanPlotSize(int factor, String description, String actionID) {
        factor_ = factor;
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
     * Size factor (percent)
     * @return size factor
     */
    public int getSizeFactor() {
        return factor_;
    }
    
    public String getActionID() {
        return actionID_;
    }
    
    @Override
    public boolean matches(String text) {
        // The null check on the action ID keeps intermediate sizes from throwing and lets them
        // fall back to the name and text tests.
        return name().equalsIgnoreCase(text) ||
                description_.equalsIgnoreCase(text) ||
                (actionID_ != null && actionID_.equalsIgnoreCase(text));
    }
    
    public static PanPlotSize matching(String s) {
        for (PanPlotSize item : PanPlotSize.values())
            if (item.matches(s))
                return item;
        return null;
    }
    
    /**
     * Exact match only; a factor such as 125, which lies between listed sizes, gives null.
     */
    public static PanPlotSize matching(int sizeFactor) {
        for (PanPlotSize item : PanPlotSize.values())
            if (item.getSizeFactor() == sizeFactor)
                return item;
        return null;
    }
    
    /**
     * Always returns true when there is no display. Otherwise the active screen height, less 290
     * pixels on Mac and on other systems or 318 on Windows, must be greater than the plot height
     * minus 4. For factor 120 on a 900-pixel Mac screen, needed is 496 times 1.2, truncated to
     * 595, less 4, which gives 591; available is 610, so it fits.
     */
    public static boolean fitsDisplay(int factor) {
        if (PlatformUtils.isHeadless())
            return true;
    
        Rectangle screenSize = GuiUtils.getActiveScreenBounds();
        int vertical = screenSize.height;
        
        // Subtract platform-specific space not available to the plot
        if (PlatformUtils.isMacintosh()) {
            vertical -= 22;
            vertical -= 268;
        } else if (PlatformUtils.isWindows()) {
            vertical -= 40;
            vertical -= 278;
        } else {
            vertical -= 290;
        }
        
        int needed = (int) (496 * (factor * .01)) - 4;
        
        return (vertical > needed);
    }
    
    /**
     * The standard size is SIZE_120, the entry labelled Standard.
     */
    public static PanPlotSize getStandardSize() {
        return SIZE_120;
    }
    
}
