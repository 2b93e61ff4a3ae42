package gov.nasa.giss.panoply.util;

/**
 * Keys naming plot-creation settings; no values are attached here.
 */
public enum PanCreatePlotOption {

    /** Plot type to create */
    PLOT_TYPE,
    
    /** Plot size to create */
    PLOT_SIZE,
    
    /** First axis settings */
    AXIS_INFO_1,
    
    /** Second axis settings */
    AXIS_INFO_2;
    
}
