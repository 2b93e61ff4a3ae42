/*
 * Adds a variable as one more curve in an existing plot frame. beginTask builds an array from the
 * variable using the frame's plot metadata and stores either that array or an error message in
 * fields. finishTask, which is meant to run after beginTask, reads those fields and either adds
 * the array to the frame and brings it forward, or shows the error.
 */
package gov.nasa.giss.panoply.action.task;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.panoply.io.PanNcUtils;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.util.task.Task;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task which extracts an array from a variable and displays it as an additional curve 
 * in a plot window.
 */
public class PanCombinePlotTask extends Task 
{
    private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final PanPlotFrame frame_;
    private final NcVariable ncvar_;

    /**
     * Result of beginTask; while it is null, finishTask adds nothing.
     */
    private NcArray ncarray_;
    /**
     * Text shown to the user when building the array fails.
     */
    private String errorMsg_;
    
    public PanCombinePlotTask(PanPlotFrame frame, NcVariable ncvar) 
    {        
        super("Adding variable to plot");
        Objects.requireNonNull(frame, "Frame cannot be null.");
        Objects.requireNonNull(ncvar, "Variable cannot be null.");
        frame_ = frame;
        ncvar_ = ncvar;
    }
    
    @Override
    protected Object beginTask()
    {
        try
        {
            ncarray_ = PanNcUtils.createCompatibleArray(ncvar_, frame_.getMeta());
            if(ncarray_ == null)
            {
                LOGGER.error("Null array returned.");
                errorMsg_ = "Null array returned.";
                return null;
            }
        }
        catch (Exception exc)
        {
            LOGGER.error("There was an error preparing the data");
            LOGGER.error("{}", exc.toString());
            if(LOGGER.isTraceEnabled()) exc.printStackTrace();
            // The greedy pattern removes everything up to the last "Exception: " on the line, so
            // "java.io.IOException: file not found" becomes "file not found".
            errorMsg_ = exc.toString().replaceAll(".*Exception: ", "");
            ncarray_ = null;
        }
        
        return null;
    }
    
    @Override
    protected void finishTask()
    {
        // With no array nothing is added; a dialog appears only when an error text was recorded.
        if(ncarray_ == null) 
        {
            if(errorMsg_ != null) 
            {
                GuiUtils.showSlowMessage(frame_, "Data Error",
                    "There was an error preparing the data: " + errorMsg_);
            }
            return;
        }
        
        frame_.addArray(ncarray_);
        frame_.toFront();
    }
}
