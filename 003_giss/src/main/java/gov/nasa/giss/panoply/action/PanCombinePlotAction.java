/*
 * Adds the selected variable to an existing plot window that the user picks by title. The action
 * opens a dialog to get the target window's title, finds the open plot frame with that exact
 * title, and gives that frame a new combine task for the variable. The last task created is kept
 * so that isBusy can report whether it is still running.
 */
package gov.nasa.giss.panoply.action;

import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.panoply.action.dialog.PanCombinePlotDialog;
import gov.nasa.giss.panoply.action.task.PanCombinePlotTask;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.ui.PanGuiUtils;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;
import java.lang.invoke.MethodHandles;
import java.util.Objects;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanCombinePlotAction extends AbstractAction {
	private static final Logger LOGGER = LoggerFactory.getLogger( MethodHandles.lookup().lookupClass() );

	private final PanSourcesFrame parent_;
	/**
	 * Replaced on every successful combine, so it only ever tracks the most recent task.
	 */
	private PanCombinePlotTask combiner_;
	
	public PanCombinePlotAction(PanSourcesFrame f) {
		super(PanProperties.SOURCES_PROPS.getString("combine-plot"));
		parent_ = f;
	}
	
	public boolean isBusy() {
		return combiner_ != null && combiner_.isBusy();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		PanCombinePlotDialog cpd = new PanCombinePlotDialog(parent_);
		cpd.setVisible(true);
		// The target title is read straight after setVisible returns, so nothing happens if the
		// dialog reports no success.
		if( !cpd.isSuccessful() ) return;
		addToExistingPlot(cpd.getTarget());
	}
	
	public void addToExistingPlot( String target ) {
		
		// A null title throws NullPointerException. A selection that is not an NcVariable, or a
		// title that matches no frame, just returns.
		Objects.requireNonNull(target, "Target frame title cannot be null.");
		
		/* what did the user select? */
		Object node = parent_.getSelectedNode();
		if( !(node instanceof NcVariable) ) return;
		
		PanPlotFrame pframe = null;
		// Titles must match exactly, and the first matching frame is used.
		for( PanPlotFrame frame : PanGuiUtils.getPlotFrames() ) {
			if( frame.getTitle().equals(target) ) {
				pframe = frame;
				break;
			}
		}
		if( pframe == null ) {
			LOGGER.debug("Could not find plot frame with title '{}'", target);
			return;
		}
		
		// Create the combiner and hand it to the target frame.
		NcVariable ncvar = (NcVariable) node;
		combiner_ = new PanCombinePlotTask(pframe, ncvar);
		pframe.addTask(combiner_);
		
		parent_.refresh();
	}

}
