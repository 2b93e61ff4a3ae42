/*
 * Writes the settings of a plot frame to a user-chosen file as a "pancl" script. The suggested
 * file name is kept between runs: it starts as the frame title and then becomes the root of the
 * last chosen file.
 */
package gov.nasa.giss.panoply.action;

import gov.nasa.giss.io.FileUtils;
import gov.nasa.giss.panoply.cl.PCLWriter;
import gov.nasa.giss.panoply.io.PanFileUtils;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.util.PanProperties;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.invoke.MethodHandles;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports the settings of a plot frame as a PCL script.
 */
public class PanExportCLScriptAction extends AbstractAction {
	private static final Logger LOGGER = LoggerFactory.getLogger( MethodHandles.lookup().lookupClass() );
	private static final String ACTION_NAME = PanProperties.MENU_PROPS.getString("export-cl-script");
	
	private final PanPlotFrame parent_;
	private String fnameRoot_;
	private File outputFile_;
	
	public PanExportCLScriptAction(PanPlotFrame parent) {
		super(ACTION_NAME);
		parent_ = parent;
	}
	
	/** Allows clients to acquire the file after the action has run. */
	public File getFile() { return outputFile_; }
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		if( fnameRoot_ == null ) {
			fnameRoot_ = parent_.getTitle();
		}
		// Whitespace becomes underscores, so a title of "Plot 1" is suggested as "Plot_1".
		fnameRoot_ = fnameRoot_.replaceAll("\\s", "_");

		final String pcl = "pancl";
		File file = PanFileUtils.showSingleTypeSaveFileChooser(parent_,"Export script as…", pcl, fnameRoot_, pcl);
		// A null result from the chooser ends the action without writing anything.
		if( file == null ) return;
		fnameRoot_ = FileUtils.extractFnameRoot(file);
		// This is set before the write is attempted, so getFile returns the chosen file even if
		// writing fails.
		outputFile_ = file;
		
		try {
				new PCLWriter(parent_.getMeta()).exportCLJavaScript(outputFile_);
			
		}
		catch(Exception exc) {
			// A write failure shows a message and logs the error. The stack trace is printed only
			// when trace logging is on.
			GuiUtils.showSlowMessage(parent_, "File Error", "Unable to write PCL script.");
			LOGGER.error(exc.toString());
			if( LOGGER.isTraceEnabled() ) {
				exc.printStackTrace();
			}
		}
		
		// Bring the plot frame back to front.
		parent_.toFront();
	}

}
